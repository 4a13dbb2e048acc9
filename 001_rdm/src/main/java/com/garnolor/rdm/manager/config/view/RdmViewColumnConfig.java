package com.garnolor.rdm.manager.config.view;

/**
 * A column of a view: a column of the level's table, with an optional alias (the column name
 * otherwise), label and value presenter name.
 */
public class RdmViewColumnConfig {
	private String name;
	private String alias;
	private String label;
	private boolean readOnly;
	private String valuePresenter;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * No fallback here; the view column falls back to the alias.
	 */
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getValuePresenter() {
		return valuePresenter;
	}

	public void setValuePresenter(String valuePresenter) {
		this.valuePresenter = valuePresenter;
	}
}

/*
 * Configures one menu contributor: named derived variables with their expressions, the menu
 * entries it contributes, and the block label and separate-block flag that MenuContributionModel
 * also carries. Mutable bean with a setter for each field.
 */
package com.garnolor.rdm.manager.config.customizations.contributions;

@SuppressWarnings("unused")
public class RdmMenuContributorConfig {

	/**
	 * Name and expression pair; both stay null until set.
	 */
	public static class DerivedVariableConfig {
		private String name;
		private String expression;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getExpression() {
			return expression;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}
	}

	/**
	 * Both arrays start empty rather than null, so their getters return a zero-length array when
	 * nothing was configured; passing null to a setter replaces that.
	 */
	private DerivedVariableConfig[] derivedVariables = new DerivedVariableConfig[0];

	private RdmContributedMenuEntryConfig[] entries = new RdmContributedMenuEntryConfig[0];

	private String blockLabel;
	private boolean separateBlock;

	public RdmContributedMenuEntryConfig[] getEntries() {
		return entries;
	}

	public void setEntries(RdmContributedMenuEntryConfig[] entries) {
		this.entries = entries;
	}

	public DerivedVariableConfig[] getDerivedVariables() {
		return derivedVariables;
	}

	public void setDerivedVariables(DerivedVariableConfig[] derivedVariables) {
		this.derivedVariables = derivedVariables;
	}

	public String getBlockLabel() {
		return blockLabel;
	}

	public void setBlockLabel(String blockLabel) {
		this.blockLabel = blockLabel;
	}

	public boolean isSeparateBlock() {
		return separateBlock;
	}

	public void setSeparateBlock(boolean separateBlock) {
		this.separateBlock = separateBlock;
	}
}

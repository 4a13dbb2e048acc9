package com.garnolor.rdm.model.alterer.hints;

/**
 * Configuration bean of alter-hints.xml, read from a configuration next to the model. An entity
 * hint pairs a source (current) entity with a target (new) one, so a renamed entity keeps its
 * data; its column hints say which source column fills a target column and whose permissions the
 * target column takes over:
 * <pre>
 * &lt;alterHints&gt;
 *   &lt;entities&gt;
 *     &lt;entity source="Country" target="State"&gt;
 *       &lt;columns&gt;
 *         &lt;column source="iso" target="code" permissionsSource="iso"/&gt;
 *       &lt;/columns&gt;
 *     &lt;/entity&gt;
 *   &lt;/entities&gt;
 * &lt;/alterHints&gt;
 * </pre>
 */
public class RdmAlterHints {

	private RdmEntityHint[] entities = new RdmEntityHint[0];

	public RdmEntityHint[] getEntities() {
		return entities;
	}

	public void setEntities(RdmEntityHint[] entities) {
		this.entities = entities;
	}

	/**
	 * One entity hint; source and target may be the same name when only columns are mapped.
	 */
	public static class RdmEntityHint {
		private String source;
		private String target;
		private RdmColumnHint[] columns = new RdmColumnHint[0];

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public RdmColumnHint[] getColumns() {
			return columns;
		}

		public void setColumns(RdmColumnHint[] columns) {
			this.columns = columns;
		}
	}

	/**
	 * Target column filled from a source column. permissionsSource defaults to the source column.
	 */
	public static class RdmColumnHint {
		private String source;
		private String target;
		private String permissionsSource;

		public String getSource() {
			return source;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public String getTarget() {
			return target;
		}

		public void setTarget(String target) {
			this.target = target;
		}

		public String getPermissionsSource() {
			return permissionsSource;
		}

		public void setPermissionsSource(String permissionsSource) {
			this.permissionsSource = permissionsSource;
		}
	}
}

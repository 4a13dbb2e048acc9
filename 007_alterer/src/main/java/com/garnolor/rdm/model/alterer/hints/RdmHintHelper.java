package com.garnolor.rdm.model.alterer.hints;

/**
 * Turns the alter-hints.xml bean into the hints model.
 */
public final class RdmHintHelper {

	private RdmHintHelper() {
	}

	/**
	 * Adds every entity hint of the configuration, with its column hints, to the model.
	 *
	 * @throws IllegalArgumentException when a hint lacks a name or names an entity or column
	 *             already hinted
	 */
	public static void loadHints(RdmAlterHints config, AlterHintsModel model) {
		if (config.getEntities() == null) {
			return;
		}
		for (RdmAlterHints.RdmEntityHint e : config.getEntities()) {
			AlterHintsModel.EntityHintModel hint = model.addEntityHint(e.getSource(), e.getTarget());
			if (e.getColumns() != null) {
				for (RdmAlterHints.RdmColumnHint c : e.getColumns()) {
					hint.addColumnHint(c.getSource(), c.getTarget(), c.getPermissionsSource());
				}
			}
		}
	}
}

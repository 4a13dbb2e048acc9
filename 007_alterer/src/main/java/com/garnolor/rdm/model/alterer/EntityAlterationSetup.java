/*
 * Holds one source and target entity pairing for an alter task: both entity names, their maps from
 * a string key to lists of physical tables, and the entity hint, which may be null. The alterer
 * builds one for each identical or matched entity pair. Both maps are stored as given, so changes
 * made through them reach the maps of the original setup.
 */
package com.garnolor.rdm.model.alterer;

import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;

import java.util.List;
import java.util.Map;

public class EntityAlterationSetup<T> {

	private final String srcEntityName;
	private final String tgtEntityName;

	private final Map<String, List<PhysicalDbTableInfo<T>>> sourceTables;
	private final Map<String, List<PhysicalDbTableInfo<T>>> targetTables;

	private final AlterHintsModel.EntityHintModel hint;

	public EntityAlterationSetup(final String srcEntity, final Map<String, List<PhysicalDbTableInfo<T>>> srcTables,
			final String tgtEntity, final Map<String, List<PhysicalDbTableInfo<T>>> tgtTables,
			final AlterHintsModel.EntityHintModel hint) {
		this.srcEntityName = srcEntity;
		this.sourceTables = srcTables;

		this.tgtEntityName = tgtEntity;
		this.targetTables = tgtTables;

		this.hint = hint;
	}

	public AlterHintsModel.EntityHintModel getHint() {
		return hint;
	}

	public Map<String, List<PhysicalDbTableInfo<T>>> getSourceTables() {
		return sourceTables;
	}

	public Map<String, List<PhysicalDbTableInfo<T>>> getTargetTables() {
		return targetTables;
	}

	public String getSrcEntityName() {
		return srcEntityName;
	}

	public String getTgtEntityName() {
		return tgtEntityName;
	}

}

package com.garnolor.rdm.model.alterer.setup;

import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of an alteration: the entities of the source (current) model and of the target (new)
 * model, the versions both come from and the alter hints of the target model (may be null).
 */
public class AltererSetup<V, T> {

	private final V sourceVersion;
	private final V targetVersion;
	private final List<EntityAlterConfig<T>> sourceEntities = new ArrayList<>();
	private final List<EntityAlterConfig<T>> targetEntities = new ArrayList<>();
	private AlterHintsModel alterHints;

	public AltererSetup(V sourceVersion, V targetVersion) {
		this.sourceVersion = sourceVersion;
		this.targetVersion = targetVersion;
	}

	public V getSourceVersion() {
		return sourceVersion;
	}

	public V getTargetVersion() {
		return targetVersion;
	}

	public AlterHintsModel getAlterHints() {
		return alterHints;
	}

	public void setAlterHints(AlterHintsModel alterHints) {
		this.alterHints = alterHints;
	}

	public void addSourceEntity(EntityAlterConfig<T> entity) {
		sourceEntities.add(entity);
	}

	public void addTargetEntity(EntityAlterConfig<T> entity) {
		targetEntities.add(entity);
	}

	public List<EntityAlterConfig<T>> getSourceEntities() {
		return sourceEntities;
	}

	public List<EntityAlterConfig<T>> getTargetEntities() {
		return targetEntities;
	}
}

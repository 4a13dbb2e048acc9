/*
 * Computes alteration tasks between a source and a target entity setup and runs them in two
 * phases. The constructor can attach database table handles to source tables. calculateAlteration
 * pairs entities through the Synchronizer, keyed by hint ids or names, and fills the shared task
 * list and the list of used hints. execute first runs each task, rolling back the processed ones
 * on fatals or cancel; otherwise it calls aboutToDropSourceData, then finishes delete tasks before
 * the rest, and always calls dispose at the end. The visitor helpers read the same task list to
 * report entity and column name mappings.
 */
package com.garnolor.rdm.model.alterer;

import com.garnolor.dqc.commons.util.MultiHashMap;
import com.garnolor.dqc.commons.util.compare.Synchronizer;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.setup.AltererSetup;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;
import com.garnolor.rdm.model.alterer.tasks.AlterEntityAlterTask;
import com.garnolor.rdm.model.alterer.tasks.CreateEntityAlterTask;
import com.garnolor.rdm.model.alterer.tasks.DeleteEntityAlterTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Superclass responsible for calculating of differences setup and their actual execution.
 * IAlterModelTasks are calculated from the setup.
 * Execution is done in 3 steps.
 * 1. all IAlterModelTasks execute() is called (cannot do any change to original data)
 * 2. aboutToDropSourceData() is called.
 * ** DROP statement must executed from here if used.
 * 3. all IAlterModelTasks finish() is called.
 * In case of problem in step 1, rollback() of all processed IAlterModelTasks is called instead of steps 2 and 3.
 */
public abstract class AbstractModelAlterer<V extends Object, T extends Object> {

	/**
	 * Returned unchanged by getTableAlterPrefix, the same for every instance.
	 */
	private static final String ENTITY_ALTER_PFX = "t_t";

	private final AltererSetup<V, T> setup;
	/**
	 * Filled by calculateAlteration, and calling it again appends a second set of tasks; execute,
	 * getTasks and the name queries all read this list, so they see nothing until
	 * calculateAlteration has run.
	 */
	private final List<IAlterModelTask<T>> alters = new ArrayList<>();
	/**
	 * Hints found for entities during calculateAlteration; execute reports their column mappings,
	 * and getUsedHints returns this list itself.
	 */
	private final Collection<AlterHintsModel.EntityHintModel> usedHints = new ArrayList<>();
	private final ITableCreator<T> tableCreator;

	protected AbstractModelAlterer(final AltererSetup<V, T> setup, final ITableCreator<T> tableCreator,
			boolean setupTableStructureFromDb) throws SQLException {
		this.setup = setup;
		this.tableCreator = tableCreator;
		// Only source entities get handles here: each physical table of every source entity asks
		// tableCreator for a handle, and an SQLException aborts construction.
		if (setupTableStructureFromDb) {
			for (EntityAlterConfig<T> se : setup.getSourceEntities()) {
				for (Map.Entry<String, List<PhysicalDbTableInfo<T>>> ts : se.getTables().entrySet()) {
					for (PhysicalDbTableInfo<T> t : ts.getValue()) {
						ITableCreator.ITableHandle tableHandle = tableCreator.getTable(t);
						t.setTableHandle(tableHandle);
					}
				}
			}
		}
	}

	public V getSourceVersion() {
		return setup.getSourceVersion();
	}

	public V getTargetVersion() {
		return setup.getTargetVersion();
	}

	/**
	 * Turns the synchronization result into tasks in this order: identical and matched pairs
	 * become AlterEntityAlterTask, source-only entities become DeleteEntityAlterTask, and
	 * target-only ones become CreateEntityAlterTask.
	 */
	public void calculateAlteration() {
		final AlterHintsModel hints = setup.getAlterHints();
		final Synchronizer.SyncResult<EntityAlterConfig<T>, EntityAlterConfig<T>> res = synchronizeEntities(
				setup.getSourceEntities(), setup.getTargetEntities(), setup.getAlterHints());
		for (final java.util.Map.Entry<EntityAlterConfig<T>, EntityAlterConfig<T>> entry : res.getIdentical()
				.entrySet()) {
			final EntityAlterConfig<T> src = entry.getKey();
			final EntityAlterConfig<T> tgt = entry.getValue();

			AlterHintsModel.EntityHintModel hint = null;
			// Identical pairs look the hint up by source name, while matched pairs below look it
			// up by target name.
			if (hints != null) {
				hint = hints.getEntityHintForSource(entry.getKey().getName());
				if (hint != null) {
					usedHints.add(hint);
				}
			}

			// This local shadows the setup field for the rest of the loop body.
			final EntityAlterationSetup<T> setup = new EntityAlterationSetup<>(src.getName(), src.getTables(),
					tgt.getName(), tgt.getTables(), hint);

			alters.add(new AlterEntityAlterTask(setup, tableCreator));
		}

		for (final java.util.Map.Entry<EntityAlterConfig<T>, EntityAlterConfig<T>> entry : res.getMatched()
				.entrySet()) {
			AlterHintsModel.EntityHintModel hint = null;
			if (hints != null) {
				hint = hints.getEntityHintForTarget(entry.getValue().getName());
				if (hint != null) {
					usedHints.add(hint);
				}
			}
			EntityAlterConfig<T> src = entry.getKey();
			EntityAlterConfig<T> tgt = entry.getValue();
			EntityAlterationSetup<T> alterationSetup = new EntityAlterationSetup<T>(src.getName(), src.getTables(),
					tgt.getName(), tgt.getTables(), hint);
			alters.add(new AlterEntityAlterTask(alterationSetup, tableCreator));
		}

		for (final EntityAlterConfig<T> config : res.getOnlyLeft()) {
			alters.add(new DeleteEntityAlterTask(config));
		}

		for (final EntityAlterConfig<T> config : res.getOnlyRight()) {
			alters.add(new CreateEntityAlterTask(config));
		}

	}

	public Collection<AlterHintsModel.EntityHintModel> getUsedHints() {
		return usedHints;
	}

	/**
	 * @param alterHints:
	 *            will be applied for all entities matching given names
	 */
	private Synchronizer.SyncResult<EntityAlterConfig<T>, EntityAlterConfig<T>> synchronizeEntities(
			final List<EntityAlterConfig<T>> current, final List<EntityAlterConfig<T>> alter,
			final AlterHintsModel alterHints) {
		// Two entities match only if AlterUtils.compareNames accepts their names and no hint found
		// for either side reports different entity names; with no hints at all, accepted names are
		// enough.
		final Synchronizer.IIdentityMatcher<EntityAlterConfig<T>, EntityAlterConfig<T>> matcher = (
				final EntityAlterConfig<T> left, final EntityAlterConfig<T> right) -> {
			final boolean namesEqual = AlterUtils.compareNames(left.getName(), right.getName());
			if (!namesEqual) {
				return false;
			} else {
				if (alterHints != null) {
					AlterHintsModel.EntityHintModel hint = alterHints.getEntityHintForTarget(right.getName());
					if (hint != null && !hint.hasSameEntityNames()) {
						return false;
					}
					hint = alterHints.getEntityHintForSource(left.getName());
					if (hint != null && !hint.hasSameEntityNames()) {
						return false;
					}
					return true;
				} else {
					return true;
				}
			}
		};

		// Each key is the hint id when a hint exists for the entity's name, otherwise the plain
		// name; source entities are looked up by source name and target entities by target name.
		final Synchronizer.ISyncKey<EntityAlterConfig<T>, EntityAlterConfig<T>, String> syncKey = new Synchronizer.ISyncKey<EntityAlterConfig<T>, EntityAlterConfig<T>, String>() {
			@Override
			public String getLeftKey(final EntityAlterConfig<T> left) {
				if (alterHints != null) {
					final AlterHintsModel.EntityHintModel srcHint = alterHints.getEntityHintForSource(left.getName());
					if (srcHint != null) {
						return srcHint.getId();
					}
				}
				return left.getName();
			}

			@Override
			public String getRightKey(final EntityAlterConfig<T> right) {
				if (alterHints != null) {
					final AlterHintsModel.EntityHintModel tgtHint = alterHints.getEntityHintForTarget(right.getName());
					if (tgtHint != null) {
						return tgtHint.getId();
					}
				}
				return right.getName();
			}
		};

		final Synchronizer<EntityAlterConfig<T>, EntityAlterConfig<T>> sync = new Synchronizer<>(
				matcher, syncKey);
		return sync.synchronize(current, alter);
	}

	/**
	 * Returns a new list ordered deletes, creates, alters, then unchanged tasks; each group is
	 * sorted by source entity name, except creates, which are sorted by target entity name.
	 */
	public List<IAlterModelTask<T>> getTasks() {
		final Comparator<IAlterModelTask<T>> srcComp = Comparator.comparing(IAlterModelTask<T>::getSourceEntityName);
		final Comparator<IAlterModelTask<T>> tgtComp = Comparator.comparing(IAlterModelTask<T>::getTargetEntityName);

		// A TreeSet keeps only the first task of any pair whose compared names are equal, and
		// Comparator.comparing needs non-null names.
		final Set<IAlterModelTask<T>> deletes = new TreeSet<>(srcComp);
		final Set<IAlterModelTask<T>> inserts = new TreeSet<>(tgtComp);
		final Set<IAlterModelTask<T>> changed = new TreeSet<>(srcComp);
		final Set<IAlterModelTask<T>> unchanged = new TreeSet<>(srcComp);

		for (final IAlterModelTask<T> task : alters) {
			switch (task.getAlterType()) {
			case ADD:
				inserts.add(task);
				break;
			case DELETE:
				deletes.add(task);
				break;
			case ALTER:
				changed.add(task);
				break;
			// NO_CHANGE and any other value go to the unchanged group.
			case NO_CHANGE:
			default:
				unchanged.add(task);
				break;
			}
		}

		final List<IAlterModelTask<T>> out = new ArrayList<>();
		out.addAll(deletes);
		out.addAll(inserts);
		out.addAll(changed);
		out.addAll(unchanged);

		return out;
	}

	/**
	 * Returns true only when phase one ends without fatals or cancel; errors raised while
	 * finishing tasks are reported through the context but leave the result true.
	 */
	public boolean execute(final IAlterationMessagesReporter reporter) {
		final List<IAlterModelTask<T>> processed = new ArrayList<>();

		// Before any work, each column hint of every used hint is reported; for example, source A
		// with expression x and target B with column y gives "[A.x] -> [B.y]".
		if (!getUsedHints().isEmpty()) {
			reporter.info(null, null, "Following alteration hints will be used");
			StringBuilder msg = new StringBuilder();
			for (AlterHintsModel.EntityHintModel hint : getUsedHints()) {
				for (AlterHintsModel.ColumnHintModel colHint : hint.getColumnHints()) {
					// The builder is reused, so it is cleared for each column hint.
					msg.setLength(0);
					msg.append("[").append(hint.getSourceName()).append(".").append(colHint.getExpression()).append("]")
							.append(" -> ");
					msg.append("[").append(hint.getTargetName()).append(".").append(colHint.getTargetName()).append("]");
					reporter.info(null, null, msg.toString());
				}
			}
		}

		try {
			try {
				final AlteringContext<T> context = new AlteringContext<>(alters.size(), reporter, tableCreator);
				try {
					context.info(null, null, "Starting alteration phase1 (creating support structures & convert data)");
					for (final IAlterModelTask<T> task : alters) {
						task.execute(context);
						// A task is recorded only after its execute returns, so a task that throws
						// is not rolled back, while one that raises a fatal or cancels is recorded
						// before the loop stops.
						processed.add(task);
						if (context.isCanceled() || context.hasFatals()) {
							break;
						}
					}
				} catch (final Exception t) {
					// context.error sets the fatal flag, so any exception here leads into the
					// rollback branch below.
					context.error(null, null, "Uncaught problem during alteration", t);
				}

				// if failed, rollback all changes
				if (context.hasFatals() || context.isCanceled()) {
					context.info(null, null, "Rolling back all performed actions due to detected problems");
					// Rollback runs in execution order; a failing rollback is reported, and the
					// remaining tasks still roll back.
					for (final IAlterModelTask<T> task : processed) {
						try {
							task.rollback(context);
							context.info(task.getSourceEntityName(), null,
									"Alter phase1: alteration of the entity '" + task.getSourceEntityName()
											+ "' has been rolled back.");
						} catch (final Exception t) {
							context.error(task.getId(), task.getId(),
									"Error processing rollback of entity '" + task.getSourceEntityName() + "'", t);
						}
					}
					return false;
				}

				// Reached only after a clean phase one, so no rollback follows; an exception
				// thrown here goes to the outer catch and the method returns false.
				aboutToDropSourceData();

				context.info(null, null, "Starting alteration phase2 (replace old structures with the new ones)");
				// if passed do final steps & cleanup like DROP old structures
				// note: drops first

				final List<IAlterModelTask<T>> other = new ArrayList<>();
				// Delete tasks finish first, then all other tasks in their original list order.
				for (final IAlterModelTask<T> task : alters) {
					if (AlterType.DELETE.equals(task.getAlterType())) {
						finishTask(task, context);
					} else {
						other.add(task);
					}
				}

				for (final IAlterModelTask<T> task : other) {
					finishTask(task, context);
				}

				return true;
			} catch (final Exception e) {
				// Catches failures outside the per-task handlers, such as building the context or
				// aboutToDropSourceData.
				reporter.error(null, null, "Cannot create alteration environment", e);
				return false;
			}
		} finally {
			try {
				// Runs on every exit path, including the rollback return; a failure here is only
				// reported and does not change the result.
				dispose();
			} catch (final Exception t) {
				reporter.error(null, null, "Error disposing the alterer task", t);
			}
		}
	}

	/**
	 * Catches each task's own failure, so it is reported as a fatal error and the remaining tasks
	 * still finish.
	 */
	private void finishTask(final IAlterModelTask<T> task, final AlteringContext<T> context) {
		try {
			task.finish(context);

			context.info(task.getSourceEntityName(), null,
					"Alter phase2: alteration of '" + task.getSourceEntityName() + "' finished.");
		} catch (final Exception t) {
			context.error(task.getId(), task.getId(),
					"Problem finishing alter changes, DB data might be in inconsistent state", t);
		}
	}

	/**
	 * Called after all alters have been called (no problems detected during alteration steps,
	 * rollback() is NOT called after this point) but before called finish() on all IAlterModelTasks.
	 * This is the right place for DROP of source content.
	 */
	public abstract void aboutToDropSourceData();

	public abstract void dispose();

	/**
	 * Visits tasks that pass the optional type filter; when an input or output entity name is
	 * given, only the first task with exactly that name is visited, and giving both names is
	 * rejected; for example, inputName "A" visits the first task whose source entity is A, then
	 * returns.
	 */
	private void visitTasks(AlterType type, String inputName, String outputName, final IAlterVisitor<T> visitor) {
		if (inputName != null && outputName != null) {
			throw new IllegalStateException("Cannot provide both input and output column names");
		}
		for (final IAlterModelTask<T> task : alters) {
			// skip task if it's not matching the entity names or alter type
			if ((type != null && !type.equals(task.getAlterType())) ||
					(task.getSourceEntityName() == null && inputName != null) ||
					(inputName != null && !task.getSourceEntityName().equals(inputName)) ||
					(task.getTargetEntityName() == null && outputName != null) ||
					(outputName != null && !task.getTargetEntityName().equals(outputName))) {
				continue;
			}

			visitor.visit(task);

			if (inputName != null || outputName != null) {
				return;
			}
		}
	}

	/**
	 * Visits the column infos of the selected tasks whose alter type equals columnType; columnType
	 * must be non-null because equals is called on it.
	 */
	private void visitColumns(AlterType type, String inputName, String outputName, AlterType columnType,
			final IAlterColumnVisitor<T> columnVisitor) {

		visitTasks(type, inputName, outputName, task -> {
			for (final ColumnAlteringInfo<T> cai : task.getColumnAlteringInfos()) {
				if (columnType.equals(cai.getAlterType())) {
					columnVisitor.visit(cai);
				}
			}
		});
	}

	/**
	 * @param alterType - all alter types if null
	 * @return map with key = source entity name, and value = target entity name
	 */
	public MultiHashMap<String, String> getEntityNames(final AlterType alterType) {
		final MultiHashMap<String, String> out = new MultiHashMap<>();

		// A null alterType turns off the type filter, so every task adds its source and target
		// entity names.
		visitTasks(alterType, null, null, task -> out.put(task.getSourceEntityName(), task.getTargetEntityName()));

		return out;
	}

	public MultiHashMap<String, String> getEntityColumnNames(final String inputEntity, final String outputEntity,
			final AlterType alterType) {
		final MultiHashMap<String, String> out = new MultiHashMap<>();

		// Entity type is not filtered here; alterType filters columns, and only the first task
		// matching the given entity name is read.
		visitColumns(null, inputEntity, outputEntity, alterType,
				cai -> out.put(cai.getSourceColumnName(), cai.getTargetColumnName()));

		return out;
	}

	public MultiHashMap<String, String> getPermissionColumnNames(final String inputEntity, final String outputEntity,
			final AlterType entityAlterType, final AlterType columnAlterType) {
		final MultiHashMap<String, String> out = new MultiHashMap<>();

		// Only columns whose name changes or that carry a hint contribute; a hint supplies its
		// permissions source column in place of the source column name, and a null source name is
		// skipped.
		visitColumns(entityAlterType, inputEntity, outputEntity, columnAlterType, cai -> {
			if (!cai.hasNameAlter()) {
				return;
			}

			AlterHintsModel.ColumnHintModel hintModel = cai.getHintModel();
			String srcName = null;
			if (hintModel != null) {
				srcName = hintModel.getPermissionsSourceColumn();
			} else {
				srcName = cai.getSourceColumnName();
			}
			if (srcName != null) {
				out.put(srcName,
						cai.getTargetColumnName());
			}
		});

		return out;
	}

	public String getTableAlterPrefix() {
		return ENTITY_ALTER_PFX;
	}

	private static interface IAlterVisitor<T> {
		public void visit(IAlterModelTask<T> task);
	}


	private static interface IAlterColumnVisitor<T> {
		public void visit(ColumnAlteringInfo<T> columnInfo);
	}
}

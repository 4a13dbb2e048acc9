/*
 * Turns a target-only entity config into a three-phase task whose phases share one map from each
 * table description to the handle of its temporary table. Execute fills the map, rollback always
 * empties it, and finish empties it only when every rename succeeded. The column report is fixed
 * at construction and deduplicated by lower-cased name, while the tables cover every group of the
 * entity. Failures in any phase go to the context's error method under the entity name and are not
 * thrown.
 */
package com.garnolor.rdm.model.alterer.tasks;

import com.garnolor.rdm.model.alterer.AlterType;
import com.garnolor.rdm.model.alterer.AlteringContext;
import com.garnolor.rdm.model.alterer.ColumnAlteringInfo;
import com.garnolor.rdm.model.alterer.IAlterModelTask;
import com.garnolor.rdm.model.alterer.ITableColumn;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates an entity of the target model only. execute creates its tables under temporary names,
 * rollback drops them, finish gives them their names. All columns of the entity's default group
 * are reported as added, so the permission transfer gives them the system role.
 */
public class CreateEntityAlterTask<T> implements IAlterModelTask<T> {

	private final EntityAlterConfig<T> target;
	private final List<ColumnAlteringInfo<T>> columnInfos = new ArrayList<>();
	/**
	 * Insertion-ordered, so finish renames and rollback drops tables in the order execute created
	 * them; keyed by table description because finish uses it as the rename target.
	 */
	private final Map<PhysicalDbTableInfo<T>, ITableCreator.ITableHandle> created = new LinkedHashMap<>();

	public CreateEntityAlterTask(EntityAlterConfig<T> target) {
		this.target = target;
		Map<String, ColumnAlteringInfo<T>> columns = new LinkedHashMap<>();
		// A missing default group yields an empty column report, not an error.
		for (PhysicalDbTableInfo<T> t : target.getTables().getOrDefault(EntityAlterConfig.DEFAULT_GROUP, new ArrayList<>())) {
			for (ITableColumn<T> c : t.getColumns()) {
				// The key is lower-cased, so the first spelling wins: 'Name' in one table and
				// 'NAME' in another give a single ADD entry named 'Name'; the source-side fields
				// stay null.
				columns.putIfAbsent(c.getName().toLowerCase(), new ColumnAlteringInfo<>(null, null, null, c.getName(),
						c.getType(), c.getDbSizeType(), AlterType.ADD));
			}
		}
		columnInfos.addAll(columns.values());
	}

	@Override
	public void execute(AlteringContext<T> alteringContext) {
		try {
			for (List<PhysicalDbTableInfo<T>> tables : target.getTables().values()) {
				for (PhysicalDbTableInfo<T> t : tables) {
					// Each handle is stored as soon as its table exists, so if a later table
					// fails, the earlier ones are still in the map for rollback to drop.
					created.put(t, alteringContext.getTableCreator().createTmpTable(t));
				}
			}
		} catch (Exception e) {
			// The error is reported, not rethrown, and the loop stops at the first failing table.
			alteringContext.error(getId(), null, "Cannot create entity '" + getTargetEntityName() + "'", e);
		}
	}

	@Override
	public void rollback(AlteringContext<T> alteringContext) {
		for (ITableCreator.ITableHandle h : created.values()) {
			try {
				alteringContext.getTableCreator().dropTable(h);
			} catch (Exception e) {
				alteringContext.error(getId(), h.getName(), "Cannot drop temporary table", e);
			}
		}
		// Emptied, so a second rollback or a later finish finds nothing to do.
		created.clear();
	}

	@Override
	public void finish(AlteringContext<T> alteringContext) {
		try {
			for (Map.Entry<PhysicalDbTableInfo<T>, ITableCreator.ITableHandle> e : created.entrySet()) {
				alteringContext.getTableCreator().renameTable(e.getValue(), e.getKey());
			}
			// Reached only if every rename succeeded; if one throws, the map keeps all handles,
			// including those already renamed.
			created.clear();
		} catch (Exception e) {
			alteringContext.error(getId(), null, "Cannot finish creation of entity '" + getTargetEntityName() + "'", e);
		}
	}

	@Override
	public String getId() {
		// The entity name doubles as the task id in every error report.
		return getTargetEntityName();
	}

	@Override
	public String getSourceEntityName() {
		// Null because the entity has no counterpart in the source model.
		return null;
	}

	@Override
	public String getTargetEntityName() {
		return target.getName();
	}

	@Override
	public AlterType getAlterType() {
		return AlterType.ADD;
	}

	@Override
	public String getLabel() {
		return "Create entity '" + getTargetEntityName() + "'";
	}

	@Override
	public Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos() {
		return columnInfos;
	}

	@Override
	public boolean hasEntityAlter() {
		return false;
	}

	@Override
	public boolean hasColumnAlters() {
		return false;
	}
}

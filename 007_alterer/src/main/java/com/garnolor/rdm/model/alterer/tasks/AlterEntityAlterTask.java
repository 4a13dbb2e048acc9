package com.garnolor.rdm.model.alterer.tasks;

import com.garnolor.rdm.model.alterer.AlterType;
import com.garnolor.rdm.model.alterer.AlterUtils;
import com.garnolor.rdm.model.alterer.AlteringContext;
import com.garnolor.rdm.model.alterer.ColumnAlteringInfo;
import com.garnolor.rdm.model.alterer.EntityAlterationSetup;
import com.garnolor.rdm.model.alterer.IAlterModelTask;
import com.garnolor.rdm.model.alterer.ITableColumn;
import com.garnolor.rdm.model.alterer.ITableCreator;
import com.garnolor.rdm.model.alterer.PhysicalDbTableInfo;
import com.garnolor.rdm.model.alterer.hints.AlterHintsModel;
import com.garnolor.rdm.model.alterer.setup.EntityAlterConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Alters an entity that exists in both models. Tables are paired per group by the part of their
 * name after the entity name ("Country_h" with "State_h"). A changed pair is rebuilt: execute
 * creates the target structure under a temporary name and copies the rows of the paired columns
 * into it, rollback drops it, finish drops the source table and gives the temporary table the
 * target name. Unchanged pairs are left alone, source tables without a pair are dropped in finish,
 * target tables without a pair are created empty.
 */
public class AlterEntityAlterTask<T> implements IAlterModelTask<T> {

	private final EntityAlterationSetup<T> setup;
	private final ITableCreator<T> tableCreator;
	private final List<TablePair<T>> pairs = new ArrayList<>();
	/** Columns of the entity: those of its default group, one info per source/target name pair. */
	private final List<ColumnAlteringInfo<T>> columnInfos = new ArrayList<>();

	public AlterEntityAlterTask(EntityAlterationSetup<T> setup, ITableCreator<T> tableCreator) {
		this.setup = setup;
		this.tableCreator = tableCreator;
		Map<List<String>, ColumnAlteringInfo<T>> entityColumns = new LinkedHashMap<>();
		Set<String> groups = new TreeSet<>(setup.getSourceTables().keySet());
		groups.addAll(setup.getTargetTables().keySet());
		for (String group : groups) {
			pairTables(group, entityColumns);
		}
		columnInfos.addAll(entityColumns.values());
	}

	private void pairTables(String group, Map<List<String>, ColumnAlteringInfo<T>> entityColumns) {
		List<PhysicalDbTableInfo<T>> sources = new ArrayList<>(
				setup.getSourceTables().getOrDefault(group, Collections.emptyList()));
		for (PhysicalDbTableInfo<T> target : setup.getTargetTables().getOrDefault(group, Collections.emptyList())) {
			String suffix = suffix(target.getName(), setup.getTgtEntityName());
			PhysicalDbTableInfo<T> source = null;
			for (PhysicalDbTableInfo<T> s : sources) {
				if (AlterUtils.compareNames(suffix, suffix(s.getName(), setup.getSrcEntityName()))) {
					source = s;
					break;
				}
			}
			sources.remove(source);
			TablePair<T> pair = new TablePair<>(source, target);
			if (source != null) {
				diffColumns(pair);
				if (EntityAlterConfig.DEFAULT_GROUP.equals(group)) {
					for (ColumnAlteringInfo<T> c : pair.columns) {
						entityColumns.putIfAbsent(Arrays.asList(lower(c.getSourceColumnName()), lower(c.getTargetColumnName())), c);
					}
				}
			}
			pairs.add(pair);
		}
		for (PhysicalDbTableInfo<T> s : sources) {
			pairs.add(new TablePair<>(s, null));
		}
	}

	/**
	 * A hinted target column reads its hint's source column, any other target column the source
	 * column of its name. Same type and size is NO_CHANGE, otherwise ALTER; a target column
	 * without a source is ADD, a source column nothing reads is DELETE.
	 */
	private void diffColumns(TablePair<T> pair) {
		AlterHintsModel.EntityHintModel hint = setup.getHint();
		List<ITableColumn<T>> unread = new ArrayList<>(pair.source.getColumns());
		for (ITableColumn<T> t : pair.target.getColumns()) {
			AlterHintsModel.ColumnHintModel columnHint = hint == null ? null : hint.getColumnHintForTarget(t.getName());
			ITableColumn<T> s = find(pair.source.getColumns(), columnHint == null ? t.getName() : columnHint.getExpression());
			ColumnAlteringInfo<T> info;
			if (s == null) {
				info = new ColumnAlteringInfo<>(null, null, null, t.getName(), t.getType(), t.getDbSizeType(), AlterType.ADD);
			} else {
				unread.remove(s);
				pair.fromColumns.add(s.getName());
				pair.toColumns.add(t.getName());
				boolean same = columnHint == null && s.getType().equals(t.getType())
						&& Objects.equals(s.getDbSizeType(), t.getDbSizeType());
				info = new ColumnAlteringInfo<>(s.getName(), s.getType(), s.getDbSizeType(), t.getName(), t.getType(),
						t.getDbSizeType(), same ? AlterType.NO_CHANGE : AlterType.ALTER, columnHint);
			}
			pair.columns.add(info);
		}
		for (ITableColumn<T> s : unread) {
			pair.columns.add(new ColumnAlteringInfo<>(s.getName(), s.getType(), s.getDbSizeType(), null, null, null,
					AlterType.DELETE));
		}
		pair.changed = !pair.source.getName().equals(pair.target.getName())
				|| pair.columns.stream().anyMatch(c -> c.getAlterType() != AlterType.NO_CHANGE)
				|| !names(pair.source.getPkColumns()).equals(names(pair.target.getPkColumns()));
	}

	@Override
	public void execute(AlteringContext<T> alteringContext) {
		try {
			for (TablePair<T> pair : pairs) {
				if (pair.target == null || !pair.changed) {
					continue;
				}
				pair.sourceHandle = pair.source == null ? null : sourceHandle(pair.source);
				pair.tmp = tableCreator.createTmpTable(pair.target);
				if (pair.sourceHandle != null && !pair.toColumns.isEmpty()) {
					long rows = tableCreator.insertIntoTable(pair.tmp, pair.sourceHandle, pair.toColumns, pair.fromColumns);
					alteringContext.info(getSourceEntityName(), null,
							rows + " rows of table '" + pair.source.getName() + "' copied for '" + pair.target.getName() + "'");
				}
			}
		} catch (Exception e) {
			alteringContext.error(getId(), null, "Cannot alter entity '" + getSourceEntityName() + "'", e);
		}
	}

	/**
	 * Drops the temporary tables made so far; every table is tried even when one fails.
	 */
	@Override
	public void rollback(AlteringContext<T> alteringContext) {
		for (TablePair<T> pair : pairs) {
			if (pair.tmp != null) {
				try {
					tableCreator.dropTable(pair.tmp);
					pair.tmp = null;
				} catch (Exception e) {
					alteringContext.error(getId(), pair.target.getName(), "Cannot drop temporary table", e);
				}
			}
		}
	}

	/**
	 * Drops all replaced and unpaired source tables first, so a target may take the name of any
	 * of them, then renames the temporary tables.
	 */
	@Override
	public void finish(AlteringContext<T> alteringContext) {
		try {
			for (TablePair<T> pair : pairs) {
				if (pair.target == null) {
					ITableCreator.ITableHandle h = sourceHandle(pair.source);
					if (h != null) {
						tableCreator.dropTable(h);
					}
				} else if (pair.tmp != null && pair.sourceHandle != null) {
					tableCreator.dropTable(pair.sourceHandle);
				}
			}
			for (TablePair<T> pair : pairs) {
				if (pair.tmp != null) {
					tableCreator.renameTable(pair.tmp, pair.target);
					pair.tmp = null;
				}
			}
		} catch (Exception e) {
			alteringContext.error(getId(), null, "Cannot finish alteration of entity '" + getSourceEntityName() + "'", e);
		}
	}

	/**
	 * The handle the alterer read from the database, else looked up now; null when the table does
	 * not exist.
	 */
	private ITableCreator.ITableHandle sourceHandle(PhysicalDbTableInfo<T> source) throws SQLException {
		return source.getTableHandle() != null ? source.getTableHandle() : tableCreator.getTable(source);
	}

	@Override
	public String getId() {
		return getSourceEntityName();
	}

	@Override
	public String getSourceEntityName() {
		return setup.getSrcEntityName();
	}

	@Override
	public String getTargetEntityName() {
		return setup.getTgtEntityName();
	}

	/**
	 * ALTER when the entity is renamed or any table changes, is added or removed.
	 */
	@Override
	public AlterType getAlterType() {
		boolean changed = hasEntityAlter();
		for (TablePair<T> pair : pairs) {
			changed |= pair.changed;
		}
		return changed ? AlterType.ALTER : AlterType.NO_CHANGE;
	}

	@Override
	public String getLabel() {
		return hasEntityAlter() ? "Alter entity '" + getSourceEntityName() + "' to '" + getTargetEntityName() + "'"
				: "Alter entity '" + getSourceEntityName() + "'";
	}

	@Override
	public Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos() {
		return columnInfos;
	}

	/**
	 * True only for a rename: the permission transfer moves the roles of entities listed here
	 * and drops those left under the old name.
	 */
	@Override
	public boolean hasEntityAlter() {
		return !getSourceEntityName().equals(getTargetEntityName());
	}

	@Override
	public boolean hasColumnAlters() {
		return columnInfos.stream().anyMatch(c -> c.getAlterType() != AlterType.NO_CHANGE);
	}

	private static String suffix(String tableName, String entityName) {
		if (entityName != null && tableName.regionMatches(true, 0, entityName, 0, entityName.length())) {
			return tableName.substring(entityName.length());
		}
		return tableName;
	}

	private static <T> ITableColumn<T> find(List<? extends ITableColumn<T>> columns, String name) {
		for (ITableColumn<T> c : columns) {
			if (AlterUtils.compareNames(c.getName(), name)) {
				return c;
			}
		}
		return null;
	}

	private static <T> Set<String> names(Collection<ITableColumn<T>> columns) {
		Set<String> out = new TreeSet<>();
		for (ITableColumn<T> c : columns) {
			out.add(lower(c.getName()));
		}
		return out;
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	/**
	 * A source table and the target table it becomes; either may be null.
	 */
	private static final class TablePair<T> {
		private final PhysicalDbTableInfo<T> source;
		private final PhysicalDbTableInfo<T> target;
		private final List<ColumnAlteringInfo<T>> columns = new ArrayList<>();
		private final List<String> fromColumns = new ArrayList<>();
		private final List<String> toColumns = new ArrayList<>();
		/** Unpaired tables always change: they are created or dropped. */
		private boolean changed = true;
		private ITableCreator.ITableHandle sourceHandle;
		private ITableCreator.ITableHandle tmp;

		TablePair(PhysicalDbTableInfo<T> source, PhysicalDbTableInfo<T> target) {
			this.source = source;
			this.target = target;
		}
	}
}

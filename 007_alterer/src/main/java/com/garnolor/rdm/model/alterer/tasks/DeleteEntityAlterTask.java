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
 * Removes an entity of the source model only. Nothing happens until finish, which drops its
 * tables; the columns of its default group are reported as deleted.
 */
public class DeleteEntityAlterTask<T> implements IAlterModelTask<T> {

	private final EntityAlterConfig<T> source;
	private final List<ColumnAlteringInfo<T>> columnInfos = new ArrayList<>();

	public DeleteEntityAlterTask(EntityAlterConfig<T> source) {
		this.source = source;
		Map<String, ColumnAlteringInfo<T>> columns = new LinkedHashMap<>();
		for (PhysicalDbTableInfo<T> t : source.getTables().getOrDefault(EntityAlterConfig.DEFAULT_GROUP, new ArrayList<>())) {
			for (ITableColumn<T> c : t.getColumns()) {
				columns.putIfAbsent(c.getName().toLowerCase(), new ColumnAlteringInfo<>(c.getName(), c.getType(),
						c.getDbSizeType(), null, null, null, AlterType.DELETE));
			}
		}
		columnInfos.addAll(columns.values());
	}

	@Override
	public void execute(AlteringContext<T> alteringContext) {
		// the tables are dropped in finish, once no rollback can follow
	}

	@Override
	public void rollback(AlteringContext<T> alteringContext) {
		// execute changed nothing
	}

	/**
	 * Drops every table of the entity that exists; a failing drop does not stop the others.
	 */
	@Override
	public void finish(AlteringContext<T> alteringContext) {
		ITableCreator<T> creator = alteringContext.getTableCreator();
		for (List<PhysicalDbTableInfo<T>> tables : source.getTables().values()) {
			for (PhysicalDbTableInfo<T> t : tables) {
				try {
					ITableCreator.ITableHandle h = t.getTableHandle() != null ? t.getTableHandle() : creator.getTable(t);
					if (h != null) {
						creator.dropTable(h);
					}
				} catch (Exception e) {
					alteringContext.error(getId(), t.getName(), "Cannot drop table", e);
				}
			}
		}
	}

	@Override
	public String getId() {
		return getSourceEntityName();
	}

	@Override
	public String getSourceEntityName() {
		return source.getName();
	}

	@Override
	public String getTargetEntityName() {
		return null;
	}

	@Override
	public AlterType getAlterType() {
		return AlterType.DELETE;
	}

	@Override
	public String getLabel() {
		return "Delete entity '" + getSourceEntityName() + "'";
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

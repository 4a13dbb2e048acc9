/*
 * One unit of alteration for an entity. The alterer calls execute on each task, then either
 * rollback on the executed tasks or finish on all of them, and groups tasks by getAlterType.
 */
package com.garnolor.rdm.model.alterer;

import java.util.Collection;

public interface IAlterModelTask<T> {

	public abstract String getId();

	public abstract String getSourceEntityName();

	public abstract String getTargetEntityName();

	public abstract AlterType getAlterType();

	public abstract String getLabel();

	public abstract Collection<ColumnAlteringInfo<T>> getColumnAlteringInfos();

	public abstract void execute(AlteringContext<T> alteringContext);

	public abstract void finish(AlteringContext<T> alteringContext);

	public abstract void rollback(AlteringContext<T> alteringContext);

	public abstract boolean hasEntityAlter();

	public abstract boolean hasColumnAlters();

}

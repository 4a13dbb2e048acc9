/*
 * Hands out increasing long values above the current maximum of one key column. The maximum comes
 * from running maxSelect, whose result is read through the given column. next reads it once
 * outside any transaction on its first call, then counts up in memory. update reruns the same
 * select inside a transaction, so rows that transaction inserted push the counter up; it never
 * lowers the counter.
 */
package com.garnolor.rdm.dblayer.persistence.sequence;

import com.garnolor.rdm.dblayer.persistence.IRdmPersistenceLayer;
import com.garnolor.rdm.dblayer.persistence.IRdmRow;
import com.garnolor.rdm.dblayer.persistence.IRdmSelect;
import com.garnolor.rdm.dblayer.persistence.IRdmSqlBuilder;
import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;
import com.garnolor.rdm.dblayer.persistence.physical.IRdmTableNaturalColumn;

import java.util.List;

/**
 * Counter above max(column): the select returns that maximum as the column. It is read on the
 * first next(); update moves the counter above what a transaction has inserted itself.
 */
public class RdmSequence implements IRdmSequence {
	private final IRdmPersistenceLayer layer;
	private final IRdmSqlBuilder maxSelect;
	private final IRdmTableNaturalColumn column;
	/**
	 * Null until the maximum is first read or update sets it; after that, the last value handed
	 * out or the highest maximum seen.
	 */
	private Long current;

	public RdmSequence(IRdmPersistenceLayer layer, IRdmSqlBuilder maxSelect, IRdmTableNaturalColumn column) {
		this.layer = layer;
		this.maxSelect = maxSelect;
		this.column = column;
	}

	@Override
	public synchronized long next() {
		if (current == null) {
			current = readMax(layer.createSelect(maxSelect, new IRdmTableNaturalColumn[] { column }, null));
		}
		current = current + 1;
		return current;
	}

	@Override
	public void update(IRdmTransaction tran) {
		// The select runs before the lock is taken, so next() is not held up while the query runs.
		long max = readMax(tran.createSelect(maxSelect, new IRdmTableNaturalColumn[] { column }, null));
		synchronized (this) {
			if (current == null || current < max) {
				current = max;
			}
		}
	}

	private long readMax(IRdmSelect select) {
		List<IRdmRow> rows = select.select();
		// No row, or a value that is not a Number, counts as 0; e.g. on an empty table the first
		// next() returns 1.
		Object v = rows.isEmpty() ? null : rows.get(0).getValue(column);
		return v instanceof Number ? ((Number) v).longValue() : 0L;
	}
}

package com.garnolor.rdm.dblayer.persistence.generators;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

/**
 * Generates a column value inside the given transaction.
 */
public interface IRdmColumnValueGenerator {
	Object generate(IRdmTransaction tran);
}

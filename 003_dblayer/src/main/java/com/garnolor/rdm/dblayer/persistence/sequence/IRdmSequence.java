package com.garnolor.rdm.dblayer.persistence.sequence;

import com.garnolor.rdm.dblayer.persistence.IRdmTransaction;

/**
 * Application-side counter above the maximum of some key columns.
 */
public interface IRdmSequence {
	/**
	 * @return the next unused value
	 */
	long next();

	/**
	 * Moves the counter above the maximum seen inside the transaction (rows it inserted itself).
	 */
	void update(IRdmTransaction tran);
}

/*
 * Receives the payload bytes of each message-type frame decoded by RdmInteruptableInputStream.
 */
package com.garnolor.rdm.commons.communication;

public interface IRdmInterruptibleStreamListener {
	void received(byte[] message);
}

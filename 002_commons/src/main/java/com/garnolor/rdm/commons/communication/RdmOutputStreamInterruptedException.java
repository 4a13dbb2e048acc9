/*
 * IOException raised by RdmInteruptableInputStream when an exception frame arrives. Its message is
 * built from the frame's serialized RdmStepCommunicationErrorTO: the error text, a newline, then
 * the stack text, or nothing when the stack is null.
 */
package com.garnolor.rdm.commons.communication;

import com.garnolor.dqc.commons.util.reflect.BeanUtil;

import java.io.IOException;
import java.io.InputStream;

public class RdmOutputStreamInterruptedException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so only classes in this package create it.
	 */
	RdmOutputStreamInterruptedException(final InputStream is) {
		super(initMsg(is));
	}

	private static String initMsg(final InputStream is) {
		final RdmStepCommunicationWriter.RdmStepCommunicationErrorTO error = new RdmStepCommunicationWriter.RdmStepCommunicationErrorTO();
		try {
			BeanUtil.setUpBean(error, is);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		return error.getError() + "\n" + ((error.getStack() == null) ? "" : error.getStack());
	}

}

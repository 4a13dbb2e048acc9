/*
 * Holds an error message tied to a line number; toString ends with a newline so several errors can
 * be concatenated.
 */
package com.garnolor.rdm.manager.data;

public class RdmLineError {

	private final int lineNo;
	private final String msg;



	public int getLineNo() {
		return lineNo;
	}

	public String getMsg() {
		return msg;
	}

	public RdmLineError(int lineNo, String msg) {
		super();
		this.lineNo = lineNo;
		this.msg = msg;
	}

	@Override
	public String toString() {
		return "msg:'"+msg+"' line no:"+lineNo+"\n";
	}

}

package com.garnolor.rdm.sql.parser.compile;

import org.antlr.runtime.ANTLRStringStream;

/**
 * Lower-cases ASCII letters and treats all other unicode letters as one character for easier parsing.
 */
public class CaseInsensitiveLetterCharStream extends ANTLRStringStream {

	private static final char NALETTER = 1;

	public CaseInsensitiveLetterCharStream(String input) {
		super(input);
	}
	
	@Override
	public int LA(int i) {
		int c= super.LA(i);
		if (c==-1)
			return c;
		// ASCII A-Z is folded to a-z only in lookahead; the stream text keeps its case.
		if (c>=65 && c<=90){
			c = Character.toLowerCase((char)c);
		}
		if (c>=97 && c<=122)
			return c;

		// Every other letter maps to NALETTER.
		if (Character.isLetter((char)c))
			return NALETTER;
		return c;
	}
}

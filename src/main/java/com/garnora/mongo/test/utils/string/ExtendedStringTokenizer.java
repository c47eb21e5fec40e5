/*
 * Splits a string on a delimiter of any length and hands out the pieces one at a time. pos holds
 * the index where the next token starts, or -1 once the last token has been returned.
 */
package com.garnora.mongo.test.utils.string;

import java.util.NoSuchElementException;

/**
 * This class provides methods similar to the {@link java.util.StringTokenizer}.
 * The difference is that this class allows the separator String to
 * consist of multiple characters.
 */
public class ExtendedStringTokenizer {
	private String s;
	private String delim;
	private int pos = 0;

	/**
	 * Constructor
	 * 
	 * @param s String to parse
	 * @param delim delimiter String
	 */
	public ExtendedStringTokenizer(String s, String delim) {
		this.s = s;
		this.delim = delim;
		
		if ("".equals(s)) {
			// An empty input yields no tokens at all, not one empty token.
			pos = -1;
		} else {
			pos = 0;
		}
	}
	
	public boolean hasMoreTokens() {
		if (pos!=-1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the next token from the string
	 * 
	 * @throws NoSuchElementException if parse position is < 0
	 */
	public String nextToken() throws NoSuchElementException {
		if (pos==-1) {
			throw new NoSuchElementException();
		}
		
		// The search starts at pos, so adjacent delimiters give empty tokens: "a,,b" gives "a",
		// "", "b", and "a," ends with "".
		int nextDelimPos = s.indexOf(delim, pos);
		if (nextDelimPos==-1) {
			String retVal = s.substring(pos);
			pos = -1;
			return retVal;
		} else {
			String retVal = s.substring(pos, nextDelimPos);
			// The whole delimiter is skipped, which may be several characters.
			pos = nextDelimPos + delim.length();
			return retVal; 
		}
	}
}

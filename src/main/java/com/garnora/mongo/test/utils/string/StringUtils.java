/*
 * Converts plain text into HTML that shows the same characters: it escapes markup characters,
 * turns newlines into <br> and keeps leading indentation visible.
 */
package com.garnora.mongo.test.utils.string;

public class StringUtils {

	/**
	 * Encode a String in HTML
	 * 
	 * @param text text to encode
	 * @return HTML-encoded text
	 */
	public static String encodeInHTML(String text) {
		if (text!=null && text.length()>0) {
			StringBuffer buf = new StringBuffer(text.length());
			// The flag is true at the start of each line, and while it stays true spaces become
			// &nbsp; so that indentation survives HTML whitespace collapsing; "  a b" gives
			// "&nbsp;&nbsp;a b".
			boolean leadingSpace = true;
	
			for (int i=0, len=text.length(); i<len; i++) {
				char curChar = text.charAt(i);
				if (curChar==' ' && leadingSpace) {
					buf.append("&nbsp;");
				} else if (curChar==' ' && !leadingSpace) {
					buf.append(' ');
				} else if (curChar=='<') {
					buf.append("&lt;");
					leadingSpace = false;
	
				} else if (curChar=='>') {
					buf.append("&gt;");
					leadingSpace = false;
	
				} else if (curChar=='"') {
					buf.append("&quot;");
					leadingSpace = false;
	
				} else if (curChar=='&') {
					buf.append("&amp;");
					leadingSpace = false;
	
				} else if (curChar=='\n') {
					buf.append("<br>");
					leadingSpace = true;
	
				} else if (curChar=='\t') {
					buf.append("&nbsp;&nbsp;&nbsp; ");
					leadingSpace = false;
				} else {
					leadingSpace = false;
					int codePoint = text.codePointAt(i);
					// Characters from 160 upward are written as decimal references, so 'é' (233)
					// becomes "&#233;"; a surrogate pair gives one reference to its code point.
					if (codePoint < 160) {
						buf.append(curChar);
					} else {
						buf.append("&#");
						buf.append(codePoint);
						buf.append(';');
						i += Character.charCount(codePoint)-1;
					}
				}
			}
	
			return buf.toString();
		} else {
			// Null and empty input both give an empty string.
			return "";
		}
	}
}

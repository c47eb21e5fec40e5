/*
 * Pins down three helpers. ExtendedStringTokenizer splits on a whole multi-character delimiter and
 * keeps empty tokens. StringUtils.encodeInHTML escapes markup, non-ASCII characters, leading
 * spaces and newlines. The ServletUtils parameter getters fall back to their defaults on missing
 * or unusable values.
 */
package com.garnora.mongo.test.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garnora.mongo.test.utils.servlet.ServletUtils;
import com.garnora.mongo.test.utils.string.ExtendedStringTokenizer;
import com.garnora.mongo.test.utils.string.StringUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class UtilsRulesTest {

	/**
	 * Collects each token until hasMoreTokens turns false.
	 */
	private static List<String> tokens(String s, String delim) {
		List<String> tokens = new ArrayList<String>();
		ExtendedStringTokenizer st = new ExtendedStringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		return tokens;
	}

	@Test
	public void tokenizerSplitsOnWholeDelimiters() {
		// The single colon inside b:c is not a delimiter, because only the full "::" splits.
		assertEquals(List.of("a", "b:c", "d"), tokens("a::b:c::d", "::"));
		// "a,,b," yields an empty token between the commas and another after the trailing comma,
		// four tokens in all, while "" yields none.
		assertEquals(List.of("a", "", "b", ""), tokens("a,,b,", ","));
		assertFalse(new ExtendedStringTokenizer("", ",").hasMoreTokens());
	}

	@Test
	public void encodeInHtmlKeepsTextVisible() {
		// Leading spaces become &nbsp;, but a space between words stays as it is.
		assertEquals("&nbsp;&nbsp;a b", StringUtils.encodeInHTML("  a b"));
		assertEquals("&lt;b&gt;&quot;x&quot; &amp; y&lt;/b&gt;", StringUtils.encodeInHTML("<b>\"x\" & y</b>"));
		// Non-ASCII characters become decimal references: é is 233 and € is 8364.
		assertEquals("caf&#233; &#8364;", StringUtils.encodeInHTML("caf\u00e9 \u20ac"));
		// The newline becomes <br>, and the space after it counts as leading, so it becomes
		// &nbsp;.
		assertEquals("a<br>&nbsp;b", StringUtils.encodeInHTML("a\n b"));
		assertEquals("", StringUtils.encodeInHTML(null));
	}

	@Test
	public void parameterGettersFallBackToDefaults() {
		Map<String, String> values = Map.of("empty", "", "text", "abc", "real", "3.7", "negative", "-2.5");
		// The proxy answers any call with a one-element array holding the value for its first
		// argument, or null for a name not in the map.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> values.containsKey(args[0]) ? new String[] { values.get(args[0]) } : null);
		// Missing, empty and non-numeric values give the default 5. "3.7" gives 3 and "-2.5" gives
		// -2, so fractions are cut toward zero instead of falling back.
		assertEquals(5, ServletUtils.getParamInt(req, "missing", 5));
		assertEquals(5, ServletUtils.getParamInt(req, "empty", 5));
		assertEquals(5, ServletUtils.getParamInt(req, "text", 5));
		assertEquals(3, ServletUtils.getParamInt(req, "real", 5));
		assertEquals(-2, ServletUtils.getParamInt(req, "negative", 5));
		assertEquals(3.7, ServletUtils.getParamDouble(req, "real", 0), 0);
		assertEquals(1.5, ServletUtils.getParamDouble(req, "text", 1.5), 0);
		// An empty value counts as missing for strings too.
		assertEquals("d", ServletUtils.getParamString(req, "empty", "d"));
		assertEquals("abc", ServletUtils.getParamString(req, "text", "d"));
	}
}

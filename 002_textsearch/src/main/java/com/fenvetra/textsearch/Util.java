package com.fenvetra.textsearch;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * String and analysis helpers shared by the index, the results and the debugging tools.
 */
public class Util {

	private Util() { }

	/**
	 * Writes the string as a quoted string literal of the kernel's input syntax, escaping
	 * backslashes, quotes and control characters.
	 */
	public static void serializeStringTo(String str, Writer out) throws IOException {
		out.write('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"':
				out.write("\\\"");
				break;
			case '\\':
				out.write("\\\\");
				break;
			case '\n':
				out.write("\\n");
				break;
			case '\r':
				out.write("\\r");
				break;
			case '\t':
				out.write("\\t");
				break;
			default:
				if (c < ' ') {
					out.write(String.format("\\:%04x", (int) c));
				} else {
					out.write(c);
				}
			}
		}
		out.write('"');
	}

	/**
	 * Returns the string as a quoted string literal of the kernel's input syntax.
	 */
	public static String escapeString(String str) {
		StringWriter out = new StringWriter();
		try {
			serializeStringTo(str, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toString();
	}

	/**
	 * Maps each token that the analyzer makes of the query string in the given field to the
	 * substring of the query string it came from. The first occurrence of a token wins.
	 */
	public static Map<String, String> computeTokenMap(String queryString, Analyzer analyzer, String field) {
		Map<String, String> map = new HashMap<>();
		try (TokenStream ts = analyzer.tokenStream(field, queryString)) {
			CharTermAttribute termAttr = ts.addAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAttr = ts.addAttribute(OffsetAttribute.class);
			ts.reset();
			while (ts.incrementToken()) {
				map.putIfAbsent(termAttr.toString(),
						queryString.substring(offsetAttr.startOffset(), offsetAttr.endOffset()));
			}
			ts.end();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return map;
	}

	/**
	 * Removes the query parser's backslash escapes, so "a\:b" gives "a:b".
	 */
	public static String discardEscapeChar(String str) {
		return str.replaceAll("\\\\(.)", "$1");
	}

	/**
	 * The major version of the running Java: 8 for "1.8.0_x", 17 for "17.0.x".
	 */
	public static int getJavaVersion() {
		String version = System.getProperty("java.version");
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		return Integer.parseInt(version.split("[^0-9]", 2)[0]);
	}
}

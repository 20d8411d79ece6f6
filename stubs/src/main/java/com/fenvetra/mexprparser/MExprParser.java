// Stand-in for the kernel's expression parser (the kernel supplies the real one). It reads the
// part of the kernel's input syntax that index metadata, field definitions and weighting rules
// use: strings, integers, reals, symbols, f[...], {...}, <|...|>, ->, :>, negative numbers and
// (* comments *).
package com.fenvetra.mexprparser;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class MExprParser {

	private String text;
	private int pos;

	public MExpr generate(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		try {
			for (int n; (n = reader.read(buf)) != -1;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return generate(sb.toString());
	}

	/** Parses one whole expression; a syntax error throws IllegalArgumentException naming the position. */
	public MExpr generate(String input) {
		text = input;
		pos = 0;
		MExpr e = expression();
		skipSpace();
		if (pos < text.length()) {
			throw error("unexpected text");
		}
		return e;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException(what + " at position " + pos + " of the input");
	}

	/** A rule's right side binds to the right: a -> b -> c is a -> (b -> c). */
	private MExpr expression() {
		MExpr left = primary();
		skipSpace();
		String head = text.startsWith("->", pos) ? "Rule" : text.startsWith(":>", pos) ? "RuleDelayed" : null;
		if (head == null) {
			return left;
		}
		pos += 2;
		return new MNormal(new MSymbol(head), List.of(left, expression()));
	}

	private MExpr primary() {
		skipSpace();
		if (pos >= text.length()) {
			throw error("missing expression");
		}
		char c = text.charAt(pos);
		MExpr e;
		if (c == '"') {
			e = string();
		} else if (text.startsWith("<|", pos)) {
			pos += 2;
			e = new MNormal(new MSymbol("Association"), sequence("|>"));
		} else if (c == '{') {
			pos++;
			e = new MNormal(new MSymbol("List"), sequence("}"));
		} else if (c == '(') {
			pos++;
			e = expression();
			expect(")");
		} else if (Character.isDigit(c) || c == '.' || c == '-') {
			e = number();
		} else if (Character.isLetter(c) || c == '$' || c == '`') {
			int start = pos;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "$`".indexOf(text.charAt(pos)) >= 0)) {
				pos++;
			}
			e = new MSymbol(text.substring(start, pos));
		} else {
			throw error("unexpected '" + c + "'");
		}
		for (skipSpace(); pos < text.length() && text.charAt(pos) == '['; skipSpace()) {
			pos++;
			e = new MNormal(e, sequence("]"));
		}
		return e;
	}

	/** Comma-separated expressions up to the closing bracket, which it consumes. */
	private List<MExpr> sequence(String close) {
		List<MExpr> items = new ArrayList<>();
		skipSpace();
		if (text.startsWith(close, pos)) {
			pos += close.length();
			return items;
		}
		while (true) {
			items.add(expression());
			skipSpace();
			if (text.startsWith(close, pos)) {
				pos += close.length();
				return items;
			}
			expect(",");
		}
	}

	private void expect(String s) {
		skipSpace();
		if (!text.startsWith(s, pos)) {
			throw error("expected '" + s + "'");
		}
		pos += s.length();
	}

	/** An integer, or a real with optional precision marks (`, ``) and exponent (*^). */
	private MExpr number() {
		int start = pos;
		if (text.charAt(pos) == '-') {
			pos++;
			skipSpace();
			if (pos >= text.length() || !(Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				throw error("expected a number after '-'");
			}
		}
		String sign = start == pos ? "" : "-";
		int digitsStart = pos;
		boolean real = false;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
			real |= text.charAt(pos) == '.';
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '`') {
			real = true;
			pos++;
			if (pos < text.length() && text.charAt(pos) == '`') {
				pos++;
			}
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
		}
		if (text.startsWith("*^", pos)) {
			real = true;
			pos += 2;
			if (pos < text.length() && text.charAt(pos) == '-') {
				pos++;
			}
			int expStart = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			if (expStart == pos) {
				throw error("expected an exponent");
			}
		}
		String literal = sign + text.substring(digitsStart, pos);
		if (literal.replaceAll("[-.]", "").isEmpty()) {
			throw error("malformed number");
		}
		return real ? new MReal(literal) : new MInteger(literal);
	}

	private MExpr string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return new MString(sb.toString());
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char e = text.charAt(pos++);
			switch (e) {
				case 'n' -> sb.append('\n');
				case 't' -> sb.append('\t');
				case 'r' -> sb.append('\r');
				case 'b' -> sb.append('\b');
				case 'f' -> sb.append('\f');
				case ':' -> {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
				}
				default -> sb.append(e);
			}
		}
	}

	private void skipSpace() {
		while (pos < text.length()) {
			if (Character.isWhitespace(text.charAt(pos))) {
				pos++;
			} else if (text.startsWith("(*", pos)) {
				int depth = 0;
				do {
					if (pos >= text.length()) {
						throw error("unterminated comment");
					}
					if (text.startsWith("(*", pos)) {
						depth++;
						pos += 2;
					} else if (text.startsWith("*)", pos)) {
						depth--;
						pos += 2;
					} else {
						pos++;
					}
				} while (depth > 0);
			} else {
				return;
			}
		}
	}
}

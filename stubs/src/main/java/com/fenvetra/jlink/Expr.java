// Stand-in for the kernel's link API (the kernel supplies the real one): an expression value.
package com.fenvetra.jlink;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * An expression: an atom (integer, big integer, real, big decimal, string or symbol) or a normal
 * expression with a head and arguments. {@link #toString()} gives the kernel's input syntax.
 */
public final class Expr implements Iterable<Expr> {

	/**
	 * This stub has only these atom kinds, so it has no rational or complex atoms and no rationalQ
	 * or complexQ tests, unlike the kernel's own Expr, which has both.
	 */
	public static final int INTEGER = 1;
	public static final int REAL = 2;
	public static final int STRING = 3;
	public static final int SYMBOL = 4;
	public static final int BIGINTEGER = 5;
	public static final int BIGDECIMAL = 6;
	private static final int NORMAL = 0;

	public static final Expr SYM_NULL = new Expr(SYMBOL, "Null");
	public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
	public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");
	public static final Expr SYM_LIST = new Expr(SYMBOL, "List");

	private final int type;
	/** Long, BigInteger, Double, BigDecimal or String for atoms; null for normal expressions. */
	private final Object value;
	private final Expr head;
	private final Expr[] args;

	private Expr(int type, Object value, Expr head, Expr[] args) {
		this.type = type;
		this.value = value;
		this.head = head;
		this.args = args;
	}

	/** An atom of the given type from its text; INTEGER throws NumberFormatException past a long. */
	public Expr(int type, String text) {
		this(type, switch (type) {
			case INTEGER -> Long.valueOf(text);
			case BIGINTEGER -> new BigInteger(text);
			case REAL -> Double.valueOf(text);
			case BIGDECIMAL -> new BigDecimal(text);
			case STRING, SYMBOL -> Objects.requireNonNull(text);
			default -> throw new IllegalArgumentException("type " + type);
		}, null, new Expr[0]);
	}

	public Expr(long value) {
		this(INTEGER, value, null, new Expr[0]);
	}

	public Expr(double value) {
		this(REAL, value, null, new Expr[0]);
	}

	public Expr(String value) {
		this(STRING, value);
	}

	public Expr(BigDecimal value) {
		this(BIGDECIMAL, value, null, new Expr[0]);
	}

	public Expr(Expr head, Expr[] args) {
		this(NORMAL, null, Objects.requireNonNull(head), args.clone());
	}

	public Expr head() {
		return switch (type) {
			case INTEGER, BIGINTEGER -> new Expr(SYMBOL, "Integer");
			case REAL, BIGDECIMAL -> new Expr(SYMBOL, "Real");
			case STRING -> new Expr(SYMBOL, "String");
			case SYMBOL -> new Expr(SYMBOL, "Symbol");
			default -> head;
		};
	}

	public Expr[] args() {
		return args.clone();
	}

	public int length() {
		return args.length;
	}

	/** Part 0 is the head; parts 1 to length() are the arguments. */
	public Expr part(int i) {
		if (i == 0) {
			return head();
		}
		if (i < 0 || i > args.length) {
			throw new IllegalArgumentException("part " + i + " of " + this + " does not exist");
		}
		return args[i - 1];
	}

	public boolean atomQ() {
		return type != NORMAL;
	}

	public boolean stringQ() {
		return type == STRING;
	}

	public boolean symbolQ() {
		return type == SYMBOL;
	}

	public boolean integerQ() {
		return type == INTEGER || type == BIGINTEGER;
	}

	public boolean realQ() {
		return type == REAL || type == BIGDECIMAL;
	}

	public boolean numberQ() {
		return integerQ() || realQ();
	}

	public boolean listQ() {
		return type == NORMAL && head.equals(SYM_LIST);
	}

	public String asString() throws ExprFormatException {
		if (type != STRING && type != SYMBOL) {
			throw new ExprFormatException("not a string or symbol: " + this);
		}
		return (String) value;
	}

	public long asLong() throws ExprFormatException {
		if (!integerQ()) {
			throw new ExprFormatException("not an integer: " + this);
		}
		return ((Number) value).longValue();
	}

	public int asInt() throws ExprFormatException {
		return (int) asLong();
	}

	public double asDouble() throws ExprFormatException {
		if (!numberQ()) {
			throw new ExprFormatException("not a number: " + this);
		}
		return ((Number) value).doubleValue();
	}

	public BigDecimal asBigDecimal() throws ExprFormatException {
		if (!numberQ()) {
			throw new ExprFormatException("not a number: " + this);
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	@Override
	public Iterator<Expr> iterator() {
		return Arrays.asList(args).iterator();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Expr)) {
			return false;
		}
		Expr e = (Expr) o;
		return type == e.type && Objects.equals(value, e.value) && Objects.equals(head, e.head)
				&& Arrays.equals(args, e.args);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value, head, Arrays.hashCode(args));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	private void write(StringBuilder sb) {
		switch (type) {
			case STRING -> quote((String) value, sb);
			case REAL, BIGDECIMAL -> sb.append(realText());
			case NORMAL -> writeNormal(sb);
			default -> sb.append(value);
		}
	}

	/** Java's exponent "E" becomes the kernel's "*^". */
	private String realText() {
		String s = type == REAL ? value.toString() : ((BigDecimal) value).toString();
		if (type == REAL && (((Double) value).isInfinite() || ((Double) value).isNaN())) {
			return s.equals("NaN") ? "Indeterminate" : s.startsWith("-") ? "-Infinity" : "Infinity";
		}
		return s.replace("E", "*^");
	}

	private void writeNormal(StringBuilder sb) {
		String h = head.symbolQ() ? (String) head.value : "";
		if (h.equals("List") || h.equals("Association")) {
			sb.append(h.equals("List") ? "{" : "<|");
			writeArgs(sb, ", ");
			sb.append(h.equals("List") ? "}" : "|>");
		} else if ((h.equals("Rule") || h.equals("RuleDelayed")) && args.length == 2) {
			writeArgs(sb, h.equals("Rule") ? " -> " : " :> ");
		} else {
			head.write(sb);
			sb.append('[');
			writeArgs(sb, ", ");
			sb.append(']');
		}
	}

	private void writeArgs(StringBuilder sb, String separator) {
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			args[i].write(sb);
		}
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"' -> sb.append("\\\"");
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\t' -> sb.append("\\t");
				case '\r' -> sb.append("\\r");
				default -> sb.append(c);
			}
		}
		sb.append('"');
	}
}

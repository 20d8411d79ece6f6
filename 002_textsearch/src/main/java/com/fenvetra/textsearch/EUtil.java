package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;

import java.util.HashMap;
import java.util.Map;

/**
 * MathLink expression convenience methods and constants
 * 
 *
 */
public class EUtil {
	public static final Expr QSTRING = new Expr(Expr.SYMBOL, "qString");
	public static final Expr ALL = new Expr(Expr.SYMBOL, "All");
	public static final Expr ASSOC = new Expr(Expr.SYMBOL, "Association");
	public static final Expr TRUE = Expr.SYM_TRUE;
	public static final Expr FALSE = Expr.SYM_FALSE;
	public static final Expr RULE = new Expr(Expr.SYMBOL, "Rule");
	public static final Expr NONE = new Expr(Expr.SYMBOL, "None");
	
	private EUtil() { }
	
	/**
	 * Creates a new query expression for the given field name.
	 * @param fieldName The field name, or <code>null</code> to search across all fields.
	 * @param query the query to perform
	 * @return the query expression
	 */
	public static Expr newQStringExpr(String fieldName, String query) {
		// A null field name becomes the All symbol, meaning all fields.
		return EUtil.newExpr(
				QSTRING,
				fieldName == null ? ALL : newString(fieldName),
				newString(query));
	}
	
	public static Expr newExpr(Expr head, Expr... children) {
		return new Expr(head, children);
	}
	
	public static Expr newExpr(String headSymbolName, Expr... children) {
		return newExpr(new Expr(Expr.SYMBOL, headSymbolName), children);
	}
	
	public static Expr newString(String str) {
		return new Expr(Expr.STRING, str);
	}
	
	public static Expr assoc(String key, String value) {
		return assoc(key, newString(value));
	}
	
	public static Expr assoc(String key, Expr value) {
		return newExpr(ASSOC, newString(key), value);
	}
	
	public static Expr newRule(String key, String value) {
		return newExpr(RULE, newString(key), newString(value));
	}
	
	public static Expr newRule(String key, double value) {
		return newExpr(RULE, newString(key), new Expr(value));
	}
	
	public static Expr newRule(String key, Expr value) {
		return newExpr(RULE, newString(key), value);
	}
	
	/**
	 * Processes an Expr, which must be a list or an association, into a map.  Each entry
	 * that is a Rule contributes its left-hand-side as the key and its raw right-hand-side
	 * as the value; other entries are skipped.  Symbol keys are passed through
	 * <code>removeContext</code>.
	 * @see #removeContext
	 * @param expr
	 * @return the map of rules
	 * @throws ExprFormatException if error occurs
	 */
	public static Map<String, Expr> rulesToMap(Expr expr) throws ExprFormatException {
		// Null maps to null rather than to an empty map.
		if (expr == null) {
			return null;
		}
		// Anything other than a List or an Association is rejected before any part is read.
		if (!expr.listQ() && !expr.head().equals(EUtil.ASSOC)) {
			throw new IllegalArgumentException("not a list or an association: " + expr);
		}
		// Parts are 1-based; part 0 is the head.
		return optionsToMap(expr, 1);
	}
	
	/**
	 * Processes an Expr into a map.
	 * @param expr
	 * @param startingPart the part index to start at
	 * @return the map of rules
	 * @throws ExprFormatException if error occurs
	 */
	public static Map<String, Expr> optionsToMap(Expr expr, int startingPart)
			throws ExprFormatException {
		int length = expr.length();
		// Load factor 1 with twice the part count avoids rehashing even when every part is a rule.
		// For example, 5 parts ask for capacity 10.
		Map<String, Expr> m = new HashMap<>(length << 1, 1);
		for (int i = startingPart; i <= length; i++) {
			Expr rule = expr.part(i);
			if (rule.head().equals(RULE)) {
				Expr k = rule.part(1);
				// A later rule with the same key overwrites an earlier one. Stripping the context
				// makes the symbols TC`opt and opt the same key.
				m.put(k.symbolQ() ? removeContext(k.asString()) : k.asString(),
						rule.part(2));
			}
		}
		return m;
	}
	
	/**
	 * Removes the context from a symbol name, meaning everything up to and including the last
	 * backtick character.  If the symbol has no context, then it is unchanged. 
	 * @param str a symbol name, such as "TC`option"
	 * @return the result with no context, such as "option"
	 */
	public static String removeContext(String str) {
		int pos = str.lastIndexOf('`');
		// Only the last backtick counts; for example "A`B`c" gives "c".
		return pos == -1 ? str : str.substring(pos + 1);
	}
	
	public static boolean isNone(Expr expr) {
		return NONE.equals(expr);
	}
	
	public static boolean isInfinity(Expr expr) throws ExprFormatException {
		// Only the head is checked, not the direction argument.
		return expr.head().asString().equals("DirectedInfinity");
	}
	
	static boolean isSymbol(Expr expr, String symbolName) {
		try {
			return expr.symbolQ() && expr.asString().equals(symbolName);
		} catch (ExprFormatException e) {
			// Wraps the checked exception so callers can use this as a plain predicate.
			throw new RuntimeException(e);
		}
	}
	
	public static double exprToDouble(Expr expr) throws ExprFormatException {
		if (expr.numberQ()) {
			return expr.asDouble();
		} else if (isInfinity(expr)) {
			// The direction must be exactly -1 or 1; any other value, such as 0, is rejected.
			switch (expr.part(1).asInt()) {
			case -1:
				return Double.NEGATIVE_INFINITY;
			case 1:
				return Double.POSITIVE_INFINITY;
			default:
				throw new ExprFormatException(expr.toString());
			}
		} else {
			throw new ExprFormatException("Not a double: " + expr);
		}
	}
}

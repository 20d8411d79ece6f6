/*
 * Parses text from a UTF-8 file or a string with MExprParser and converts the resulting MExpr tree
 * into an Expr tree. toExpr works recursively: strings, integers, reals, symbols and normal
 * expressions each map to a matching Expr, and any other node type throws.
 */
package com.fenvetra.textsearch;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ExprFormatException;
import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexprparser.MExprParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public class WLParser {

	public static Expr parse(Path path) throws IOException {
		try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			MExprParser parser = new MExprParser();
			return toExpr(parser.generate(r));
		}
	}

	public static Expr parse(String input) {
			MExprParser parser = new MExprParser();
			return toExpr(parser.generate(input));
	}
	
	private static Expr toExpr(MExpr mexpr) {
		Objects.requireNonNull(mexpr);
		if (mexpr instanceof MString) {
			return new Expr(((MString) mexpr).toJavaString());
		} else if (mexpr instanceof MInteger) {
			try {
				// If building an INTEGER raises NumberFormatException, the same digits are kept as
				// a BIGINTEGER.
				return new Expr(Expr.INTEGER, ((MInteger) mexpr).getIntegerData());
			} catch (NumberFormatException e) {
				return new Expr(Expr.BIGINTEGER, ((MInteger) mexpr).getIntegerData());
			}
		} else if (mexpr instanceof MReal) {
			String str = mexpr.toString();
			// Strips precision marks made of a backtick with digits or dots, so "1.5`20" becomes
			// "1.5" and "2.`*^3" becomes "2.*^3".
			str = str.replaceAll("`[0-9.]*", "");
			int pos = str.indexOf("*^");
			int order;
			if (pos != -1) {
				// The exponent follows "*^": for "1.5*^-3", order is -3 and the mantissa string is
				// "1.5".
				order = Integer.parseInt(str.substring(pos+2));
				str = str.substring(0, pos);
			} else {
				order = 0;
			}
			Expr expr = new Expr(Expr.REAL, str);
			try {
				// A value too large for double precision is kept as a BigDecimal.
				if (expr.asDouble() == expr.asDouble() + 1.0) {
					expr = new Expr(Expr.BIGDECIMAL, str);
					if (order != 0) {
						// BigDecimal scaling applies the power of ten exactly.
						expr = new Expr(expr.asBigDecimal().scaleByPowerOfTen(order));
					}
				} else {
					if (order != 0) {
						expr = new Expr(expr.asDouble() * Math.pow(10, order));
					}
				}
			} catch (ExprFormatException e) {
				throw new RuntimeException(e);
			}
			return expr;
		} else if (mexpr instanceof MSymbol) {
			return new Expr(Expr.SYMBOL, ((MSymbol) mexpr).toRawString());
		} else if (mexpr instanceof MNormal) {
			MNormal n = (MNormal) mexpr;
			Expr[] args = new Expr[n.length()];
			// MNormal parts are 1-based, so part i goes to args[i-1]; f[x, 2] gives head f and
			// args x and 2.
			for (int i = 1; i <= n.length(); i++) {
				args[i-1] = toExpr(n.part(i));
			}
			return new Expr(toExpr(n.head()), args);
		}
		throw new UnsupportedOperationException(mexpr + " (" + mexpr.getClass().getSimpleName() + ')');
	}
	
}

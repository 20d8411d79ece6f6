/*
 * Checks that WLParser reads expression source into the Expr it denotes: strings with escapes,
 * comments, rules and delayed rules, context-qualified symbols, numbers with exponents and
 * precision marks, and values too large for a long or a double. Printing an Expr and parsing the
 * text again must give back an equal expression.
 */
package com.fenvetra.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.jlink.Expr;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class WLParserTest {

	private static Expr sym(String name) {
		// Builds a symbol Expr whose name may include a context, as TC`Opt does.
		return new Expr(Expr.SYMBOL, name);
	}

	@Test
	void readsNestedExpressionIntoTheExprItDenotes() throws Exception {
		Expr e = WLParser.parse("<|\"Synonyms\" -> {{\"tv\", \"a \\\"q\\\" \\\\ b\"}}, "
				+ "(* weights *) \"Boost\" -> -2.5*^-3, TC`Opt :> f[1, 1.5`20.]|>");
		Expr expected = EUtil.newExpr("Association",
				EUtil.newRule("Synonyms", EUtil.newExpr("List",
						EUtil.newExpr("List", new Expr("tv"), new Expr("a \"q\" \\ b")))),
				EUtil.newRule("Boost", -0.0025),
				EUtil.newExpr("RuleDelayed", sym("TC`Opt"), EUtil.newExpr("f", new Expr(1), new Expr(1.5))));
		assertEquals(expected, e);
		// What the link's expressions print reads back as the same expression.
		assertEquals(expected, WLParser.parse(expected.toString()));
	}

	@Test
	void integersPastALongBecomeBigIntegersAndLongMantissasBigDecimals() throws Exception {
		assertEquals(new BigInteger("123456789012345678901234567890"),
				WLParser.parse("123456789012345678901234567890").asBigDecimal().toBigIntegerExact());
		assertEquals(-7, WLParser.parse("-7").asLong());
		// The twenty-digit mantissa with *^3 becomes exactly 12345678901234567890.5E3 instead of a
		// rounded double.
		assertEquals(new java.math.BigDecimal("12345678901234567890.5E3"),
				WLParser.parse("12345678901234567890.5*^3").asBigDecimal());
	}

	@Test
	void syntaxErrorIsRefused() {
		// An unclosed list is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> WLParser.parse("{1, 2"));
	}
}

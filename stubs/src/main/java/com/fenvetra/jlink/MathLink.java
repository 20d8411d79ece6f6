// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** A link that expressions are sent over: a head with its argument count, then the arguments. */
public interface MathLink {

	void putFunction(String head, int argCount) throws MathLinkException;

	void put(String s) throws MathLinkException;

	void put(long i) throws MathLinkException;

	void put(double d) throws MathLinkException;

	/** An Integer, Long, Float, Double, BigDecimal, String, Expr or array (sent as a List). */
	void put(Object o) throws MathLinkException;

	void close();
}

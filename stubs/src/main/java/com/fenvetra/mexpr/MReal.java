// Stand-in for the kernel's expression parser (the kernel supplies the real one): a real literal.
package com.fenvetra.mexpr;

public final class MReal extends MExpr {

	private final String literal;

	public MReal(String literal) {
		this.literal = literal;
	}

	/** The literal as written, such as "1.5`20.*^3". */
	@Override
	public String toString() {
		return literal;
	}
}

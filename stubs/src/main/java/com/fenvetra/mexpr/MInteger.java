// Stand-in for the kernel's expression parser (the kernel supplies the real one): an integer literal.
package com.fenvetra.mexpr;

public final class MInteger extends MExpr {

	private final String digits;

	public MInteger(String digits) {
		this.digits = digits;
	}

	/** The integer as decimal text, of any size. */
	public String getIntegerData() {
		return digits;
	}

	@Override
	public String toString() {
		return digits;
	}
}

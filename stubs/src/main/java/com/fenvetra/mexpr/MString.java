// Stand-in for the kernel's expression parser (the kernel supplies the real one): a string literal.
package com.fenvetra.mexpr;

public final class MString extends MExpr {

	private final String value;

	public MString(String value) {
		this.value = value;
	}

	/** The string's characters, escapes resolved. */
	public String toJavaString() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}

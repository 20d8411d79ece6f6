// Stand-in for the kernel's expression parser (the kernel supplies the real one): a symbol.
package com.fenvetra.mexpr;

public final class MSymbol extends MExpr {

	private final String name;

	public MSymbol(String name) {
		this.name = name;
	}

	/** The name as written, with its context if it has one. */
	public String toRawString() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

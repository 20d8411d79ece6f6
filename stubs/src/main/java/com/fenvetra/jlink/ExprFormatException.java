// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** Thrown when an expression is read as a value of the wrong kind. */
public class ExprFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExprFormatException(String message) {
		super(message);
	}
}

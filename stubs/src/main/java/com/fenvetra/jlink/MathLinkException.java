// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** Thrown when a link cannot do what is asked of it. */
public class MathLinkException extends Exception {

	private static final long serialVersionUID = 1L;

	public MathLinkException(String message) {
		super(message);
	}
}

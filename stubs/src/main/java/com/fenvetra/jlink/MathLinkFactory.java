// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

public class MathLinkFactory {

	private MathLinkFactory() {
	}

	public static LoopbackLink createLoopbackLink() throws MathLinkException {
		return new ExprLink();
	}
}

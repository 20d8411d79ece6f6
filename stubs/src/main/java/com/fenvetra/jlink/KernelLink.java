// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** The link to the kernel that called into Java. */
public interface KernelLink extends MathLink {

	/** Announces that the answer is sent by hand, with put and putFunction. */
	void beginManual();

	void evaluate(String code) throws MathLinkException;

	void discardAnswer() throws MathLinkException;

	void print(String text);

	void message(String name, String... args);
}

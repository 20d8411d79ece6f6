// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** Holds the link of the kernel that called into Java, if there is one. */
public class StdLink {

	private static KernelLink link;

	private StdLink() {
	}

	/** The link the host installed, or null outside a kernel. */
	public static KernelLink getLink() {
		return link;
	}

	/** Installs the host's link (null removes it). */
	public static void setLink(KernelLink kernelLink) {
		link = kernelLink;
	}

	public static void requestTransaction() {
	}
}

// Stand-in for the kernel's link API (the kernel supplies the real one).
package com.fenvetra.jlink;

/** A link whose other end is in this same program. */
public interface LoopbackLink extends MathLink {
}

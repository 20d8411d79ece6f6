// Stand-in for the kernel's expression parser (the kernel supplies the real one): a parsed expression.
package com.fenvetra.mexpr;

public abstract class MExpr {
}

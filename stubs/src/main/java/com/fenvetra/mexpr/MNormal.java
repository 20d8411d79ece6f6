// Stand-in for the kernel's expression parser (the kernel supplies the real one): head[args...].
package com.fenvetra.mexpr;

import java.util.List;

public final class MNormal extends MExpr {

	private final MExpr head;
	private final List<MExpr> args;

	public MNormal(MExpr head, List<MExpr> args) {
		this.head = head;
		this.args = List.copyOf(args);
	}

	public MExpr head() {
		return head;
	}

	public int length() {
		return args.size();
	}

	/** Part 0 is the head; parts 1 to length() are the arguments. */
	public MExpr part(int i) {
		return i == 0 ? head : args.get(i - 1);
	}

	@Override
	public String toString() {
		return head + args.toString();
	}
}

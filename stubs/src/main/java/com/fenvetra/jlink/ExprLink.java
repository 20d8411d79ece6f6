// Stand-in for the kernel's link API (the kernel supplies the real one): the link that the host
// installs with StdLink.setLink, also used for loopback links. It assembles what is sent into
// expressions the host can take.
package com.fenvetra.jlink;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ExprLink implements KernelLink, LoopbackLink {

	/** An expression still waiting for some of its arguments. */
	private static final class Open {
		final Expr head;
		final int count;
		final List<Expr> args = new ArrayList<>();

		Open(Expr head, int count) {
			this.head = head;
			this.count = count;
		}
	}

	private final Deque<Open> open = new ArrayDeque<>();
	private final Deque<Expr> complete = new ArrayDeque<>();

	/** Takes the oldest expression that was sent whole. */
	public Expr takeExpr() throws MathLinkException {
		if (complete.isEmpty()) {
			throw new MathLinkException(open.isEmpty() ? "nothing was sent" : "the expression sent is incomplete");
		}
		return complete.removeFirst();
	}

	@Override
	public void putFunction(String head, int argCount) {
		open.push(new Open(new Expr(Expr.SYMBOL, head), argCount));
		finish();
	}

	private void add(Expr e) {
		if (open.isEmpty()) {
			complete.addLast(e);
			return;
		}
		open.peek().args.add(e);
		finish();
	}

	/** Closes every open expression that has all its arguments. */
	private void finish() {
		Open top = open.peek();
		if (top != null && top.args.size() == top.count) {
			open.pop();
			add(new Expr(top.head, top.args.toArray(new Expr[0])));
		}
	}

	@Override
	public void put(String s) {
		add(new Expr(s));
	}

	@Override
	public void put(long i) {
		add(new Expr(i));
	}

	@Override
	public void put(double d) {
		add(new Expr(d));
	}

	@Override
	public void put(Object o) {
		if (o == null) {
			add(Expr.SYM_NULL);
		} else if (o instanceof Expr) {
			add((Expr) o);
		} else if (o instanceof String) {
			put((String) o);
		} else if (o instanceof Boolean) {
			add((Boolean) o ? Expr.SYM_TRUE : Expr.SYM_FALSE);
		} else if (o instanceof BigDecimal) {
			add(new Expr((BigDecimal) o));
		} else if (o instanceof BigInteger) {
			add(new Expr(Expr.BIGINTEGER, o.toString()));
		} else if (o instanceof Float || o instanceof Double) {
			put(((Number) o).doubleValue());
		} else if (o instanceof Number) {
			put(((Number) o).longValue());
		} else if (o.getClass().isArray()) {
			int n = Array.getLength(o);
			putFunction("List", n);
			for (int i = 0; i < n; i++) {
				put(Array.get(o, i));
			}
		} else {
			throw new IllegalArgumentException("cannot send a " + o.getClass().getName());
		}
	}

	@Override
	public void beginManual() {
	}

	/** There is no kernel here to evaluate code. */
	@Override
	public void evaluate(String code) throws MathLinkException {
		throw new MathLinkException("no kernel to evaluate " + code);
	}

	@Override
	public void discardAnswer() {
	}

	@Override
	public void print(String text) {
		System.out.println(text);
	}

	@Override
	public void message(String name, String... args) {
		System.err.println(name + ": " + String.join(", ", args));
	}

	@Override
	public void close() {
	}
}

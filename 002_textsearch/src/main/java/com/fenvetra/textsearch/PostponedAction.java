package com.fenvetra.textsearch;

/**
 * A runnable action that can be called later from another thread after a delay.
 * This is useful for running after a given amount of inactivity:
 * each {@link #schedule()} call restarts the delay.
 * <p>The action is performed when either of the following happens:</p>
 * <ul>
 * <li>JVM is being terminated</li>
 * <li>The thread finishes sleeping for the duration
 * set by {@link #setActionDelay(int)} after the last {@link #schedule()} call</li>
 * </ul>
 */
class PostponedAction implements Runnable {

	/** The actual action, or wrapper that can determine whether or not to perform it. */
	private final Action action;

	/** Thread used to delay the action.
	 * @see #action */
	private volatile Thread thread;

	/**
	 * True while the shutdown hook is registered and an action is pending.
	 */
	private volatile boolean scheduled;

	/**
	 * True while the thread performs the action, which must not be interrupted: an interrupt
	 * would break the action's file I/O.
	 */
	private volatile boolean performing;

	/** Thread name. */
	private final String name;

	/** The duration of the delay from the last {@link #schedule()} until
	 * the action is scheduled to execute, in milliseconds. */
	private int actionDelay;

	/**
	 * Milliseconds the idle thread waits for a new schedule() before it exits.
	 */
	private final int threadKeepAlive;

	private Thread shutdownHook;

	/**
	 * Constructor with default timeouts:
	 * action delay 20 seconds, thread keep-alive 2 minutes.
	 * @param name nonnull thread name
	 * @param action action to perform
	 */
	public PostponedAction(String name, Action action) {
		// Action delay is 20000 ms and keep-alive is 120000 ms.
		this(name, 20*1000, 120*1000, action);
	}

	/**
	 * Constructor.
	 * @param name nonnull thread name
	 */
	public PostponedAction(String name, int actionDelay, int threadKeepAlive, Action action) {
		this.name = name;
		this.action = action;
		this.actionDelay = actionDelay;
		this.threadKeepAlive = threadKeepAlive;
	}

	synchronized void schedule() {
		// The hook is created once and reused. It is only added when not already scheduled,
		// because adding the same hook twice throws IllegalArgumentException.
		if (shutdownHook==null)
			shutdownHook = new Thread(() -> {
				try {
					action.perform();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		if (!scheduled)
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		scheduled = true;
		// An existing thread is interrupted so its sleep restarts, which pushes the action back by
		// a full delay. While it performs the action it is left alone and sleeps again afterwards.
		if (thread==null) {
			thread = new Thread(this, name);
			thread.start();
		}
		else if (!performing)
			thread.interrupt();
	}

	synchronized void cancel() {
		if (!scheduled)
			return;
		// Removing a hook during shutdown throws IllegalStateException, so the hook itself skips
		// it.
		if (Thread.currentThread()!=shutdownHook)
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		scheduled= false;
		if (thread!=null && !performing)
			thread.interrupt();
	}

	@Override
	public void run() {
		while (true) {
			boolean wasInterrupted;
			try {
				// The thread sleeps the action delay while scheduled; otherwise it idles for the
				// keep-alive time.
				Thread.sleep(scheduled? actionDelay: threadKeepAlive);
                wasInterrupted = false;
			}
			catch (InterruptedException e) {
                wasInterrupted = true;
			}
			if (scheduled) {
				while (true) {
					// An interrupt means schedule() or cancel() was called during the sleep, so
					// the thread sleeps again instead of acting.
					if (wasInterrupted)
						break;
					// Schedule has been called, so a delayed action is waiting
					// (it can be delayed indefinitely - the scheduler keeps pushing
					// the actual action ahead by a constant interval).
					try {
						// The hook is removed and the flag cleared before the action runs, so a
						// schedule() made during the action registers again and leads to another
						// run. An interrupt that came after the sleep ended sleeps again instead.
						synchronized (this) {
							if (Thread.interrupted())
								break;
							performing = true;
							Runtime.getRuntime().removeShutdownHook(shutdownHook);
							scheduled = false;
						}
						action.perform();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						performing = false;
					}
					break;
				}
			}
			else {
				synchronized (this) {
					// If the thread was interrupted during the sleep, or schedule() came after it,
					// keep it alive.
					if (wasInterrupted || scheduled)
						continue;
					// The thread ends here. This is synchronized so that the
					// thread field is up to date and schedule() knows
					// whether it needs a new thread.
					thread = null;
					break;
				}
			}
		}
	}

	/**
	 * @param actionDelay interval in milliseconds from the last {@link #schedule()}
	 *   call to the actual execution of the action
	 */
	public void setActionDelay(int actionDelay) {
		this.actionDelay = actionDelay;
	}

	@FunctionalInterface
	interface Action {
		void perform() throws Exception;
	}
}

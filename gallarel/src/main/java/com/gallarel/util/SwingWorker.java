package com.gallarel.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a background thread, then finished on the event thread. The value construct
 * returns is kept for get. Unlike SwingWorkerVariant there is no glass pane: the caller decides
 * what the user sees while the work runs.
 */
abstract public class SwingWorker {
	private Object value;
	private ThreadVar threadVar;

	private static class ThreadVar {
		private Thread thread;

		ThreadVar(Thread t) {
			thread = t;
		}

		synchronized Thread get() {
			return thread;
		}

		synchronized void clear() {
			thread = null;
		}
	}

	public SwingWorker() {
		final Runnable doFinished = new Runnable() {
			public void run() {
				finished();
			}
		};

		Runnable doConstruct = new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					// Cleared in finally, so isAlive is false once the work ends, even if
					// construct throws.
					threadVar.clear();
				}

				// finished is queued on the event thread only after construct has returned.
				SwingUtilities.invokeLater(doFinished);
			}
		};

		Thread t = new Thread(doConstruct);
		threadVar = new ThreadVar(t);
	}

	/**
	 * The work done on the background thread. Its result is what get returns.
	 */
	public abstract Object construct();

	/**
	 * Runs on the event thread after construct has returned. Does nothing unless overridden.
	 */
	public void finished() {
	}

	protected synchronized Object getValue() {
		return value;
	}

	private synchronized void setValue(Object x) {
		value = x;
	}

	/**
	 * Waits for construct to return and gives its value. Returns null when this thread is
	 * interrupted while waiting; the interrupt is kept on the thread.
	 */
	public Object get() {
		Thread t = threadVar.get();
		if (t != null) {
			try {
				// Returns at once for a worker that was never started.
				t.join();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return getValue();
	}

	/**
	 * Interrupts the background thread. The work stops only where construct checks for the
	 * interrupt or blocks; finished still runs when construct returns.
	 */
	public void interrupt() {
		Thread t = threadVar.get();
		if (t != null) {
			t.interrupt();
		}
		threadVar.clear();
	}

	/**
	 * True while the background thread has been started and construct has not yet returned.
	 */
	public boolean isAlive() {
		Thread t = threadVar.get();
		return t != null && t.isAlive();
	}

	public void start() {
		Thread t = threadVar.get();
		// After completion or interrupt the reference is null and start does nothing.
		if (t != null) {
			t.start();
		}
	}
}

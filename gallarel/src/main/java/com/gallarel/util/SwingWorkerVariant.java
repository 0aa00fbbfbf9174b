/*
 * Runs a subclass's non-UI work on a separate thread while a glass pane covers the given
 * component, then runs the subclass's UI update on the Swing event thread. The constructor only
 * builds the thread and start launches it. The worker shows the pane, calls doNonUILogic and
 * clears its thread reference. It then queues finished, which hides the pane, calls
 * doUIUpdateLogic and returns focus to the component.
 */
package com.gallarel.util;

import java.awt.Component;

import javax.swing.SwingUtilities;

abstract public class SwingWorkerVariant {
	private ThreadVar threadVar;
	private GlassPane glassPane;
	private Component aComponent;

	/**
	 * Holds the worker thread under a lock, so start, interrupt and getThread all see it once it
	 * is cleared at the end of the work or by interrupt.
	 */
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

	public SwingWorkerVariant(Component aComponent) {
		setAComponent(aComponent);
		Runnable doFinished = new Runnable() {
			public void run() {
				SwingWorkerVariant.this.finished();
			}
		};

		Runnable doConstruct = new Runnable() {
			public void run() {
				try {
					SwingWorkerVariant.this.construct();
				} finally {
					// Cleared in finally so the reference drops even if construct throws; after
					// that, start does nothing.
					SwingWorkerVariant.this.threadVar.clear();
				}

				SwingUtilities.invokeLater(doFinished);
			}
		};

		Thread t = new Thread(Thread.currentThread().getThreadGroup() , doConstruct);
		threadVar = new ThreadVar(t);
	}

	private void activateGlassPane() {
		GlassPane aPane = GlassPane.mount(this.getAComponent(), true);
		this.setGlassPane(aPane);
		if (this.getGlassPane() != null) {
			this.getGlassPane().setVisible(true);
		}  
	}
	private void construct() {
		activateGlassPane();
		try { doNonUILogic();} catch (RuntimeException e) { e.printStackTrace();}
	}

	private void deactivateGlassPane() {
		if (this.getGlassPane() != null) {
			this.getGlassPane().setVisible(false);
		}
	}

	protected abstract void doNonUILogic() throws RuntimeException;

	protected abstract void doUIUpdateLogic() throws RuntimeException;

	protected void finished() {
		try {
			deactivateGlassPane();
			doUIUpdateLogic();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		finally {
			if (this.getAComponent() != null) {
				this.getAComponent().requestFocusInWindow();
			}
		}
	}

	protected Component getAComponent() {
		return aComponent;
	}

	protected GlassPane getGlassPane() {
		return glassPane;
	}

	public Thread getThread() {
		return threadVar.get();
	}

	public void interrupt() {
		Thread t = threadVar.get();
		if (t != null) {
			t.interrupt();
		}
		threadVar.clear();
	}

	protected void setAComponent(Component newAComponent) {
		aComponent = newAComponent;
	}

	protected void setGlassPane(GlassPane newGlassPane) {
		glassPane = newGlassPane;
	}

	public void start() {
		Thread t = threadVar.get();
		if (t != null) {
			t.start();
		}
	}
}

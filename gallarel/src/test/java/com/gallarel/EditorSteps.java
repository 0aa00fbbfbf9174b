package com.gallarel;

import static com.gallarel.EditorFixture.TIMEOUT;
import static com.gallarel.EditorFixture.answer;
import static com.gallarel.EditorFixture.onEdt;

import com.gallarel.framework.Builder;
import com.gallarel.model.ProjectComponent;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Steps the page job tests take in the editor started by {@link EditorFixture}: running a job
 * while its dialogs are answered, selecting in the album tree, typing, waiting.
 */
public final class EditorSteps {

	/**
	 * Runs the job on the event thread while the answers press the dialogs' buttons. When an
	 * answer fails, or the job still waits on a dialog nobody answers, the dialogs are closed so
	 * that the job returns, and the failure is raised here.
	 */
	public static void answering(final Callable<?> answers, Runnable job) throws Exception {
		final Throwable[] failed = new Throwable[1];
		Thread t = answer(() -> {
			try {
				return answers.call();
			} catch (InterruptedException e) {
				throw e;
			} catch (Throwable e) {
				failed[0] = e;
				closeDialogs();
				return null;
			}
		});
		FutureTask<Object> task = new FutureTask<Object>(Executors.callable(job));
		SwingUtilities.invokeLater(task);
		try {
			task.get(2 * TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			List<String> open = closeDialogs();
			throw new AssertionError("the job still waits on the dialogs " + open, failed[0]);
		} catch (ExecutionException e) {
			throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
		} finally {
			t.interrupt();
		}
		if (failed[0] != null)
			throw new AssertionError("answering the dialogs failed", failed[0]);
	}

	/** Hides every dialog showing and hands back their titles. */
	private static List<String> closeDialogs() {
		final List<String> titles = new ArrayList<String>();
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing()) {
				titles.add(((Dialog) w).getTitle());
				SwingUtilities.invokeLater(() -> w.setVisible(false));
			}
		}
		return titles;
	}

	/** Selects the component's node in the album tree, as a click on it does. */
	public static void select(final ProjectComponent pc) throws Exception {
		onEdt(() -> {
			DefaultMutableTreeNode node = Builder.mainDialog.getProjTree().getTreeNode(pc);
			Builder.mainDialog.getProjTree().getJTree().setSelectionPath(new TreePath(node.getPath()));
		});
	}

	/** Types into a field as a user would: dialogs update their buttons when a key is released. */
	public static void type(JTextField field, String text) {
		field.setText(text);
		KeyEvent released = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
				KeyEvent.VK_UNDEFINED, text.charAt(text.length() - 1));
		for (KeyListener listener : field.getKeyListeners())
			listener.keyReleased(released);
	}

	/** Waits until the condition, checked on the event thread, holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}
}

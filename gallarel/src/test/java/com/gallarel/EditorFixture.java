package com.gallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.model.Project;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.CloseAlbumAction;
import com.gallarel.ui.actions.FromScratchAction;
import com.gallarel.ui.actions.ThemeWizardAction;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Res;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shared test fixture: starts the editor through its launcher in a fresh home folder, makes new
 * albums the way From Scratch and Start from a Theme do, and answers the program's dialogs from
 * another thread.
 */
public final class EditorFixture {

	/** How long a test waits for a window, in milliseconds. */
	public static final long TIMEOUT = 20000;

	private static boolean started;

	/**
	 * Starts the editor once per JVM in a temporary user.home, with the given command-line
	 * arguments, and closes the starting points.
	 */
	public static synchronized MainDialog start(final String... args) throws Exception {
		if (started) {
			return Builder.mainDialog;
		}
		File home = Files.createTempDirectory("gallarel-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		// Builder ends the process when the main window cannot be made, so it runs on its own
		// thread and the fixture waits for the window instead.
		Thread launcher = new Thread(() -> Gallarel.main(args), "launcher");
		launcher.setDaemon(true);
		launcher.start();
		long end = System.currentTimeMillis() + 6 * TIMEOUT;
		while (Builder.mainDialog == null || !Builder.mainDialog.getFrame().isShowing()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the main window did not come up");
			}
			Thread.sleep(200);
		}
		// The starting points come up once the window has opened with no album; they block
		// opening an album.
		findDialog(args.length == 0 ? 10000 : 0, Res.get("dialog.startingPoints.title"));
		onEdt(() -> Builder.mainDialog.closeStartingPoints());
		started = true;
		return Builder.mainDialog;
	}

	/**
	 * Makes a new album as From Scratch does, answering the new-album dialog (with the given
	 * name, or its default when null) and the page template dialog with OK. Returns the album.
	 */
	public static Project newAlbum(final String name) throws Exception {
		closeAlbum();
		Thread answers = answer(() -> {
			Dialog dlg = findDialog(TIMEOUT, Res.get("AppName"));
			if (name != null) {
				onEdt(() -> find(dlg, JTextField.class, f -> f.isEditable()).setText(name));
			}
			press(dlg, Res.get("OK"));
			press(findDialog(TIMEOUT, Res.get("TemplateSelect")), Res.get("OK"));
			return null;
		});
		onEdt(() -> ActionFactory.getAction(FromScratchAction.class).doAction());
		answers.interrupt();
		return Builder.mainDialog.getCommander().project;
	}

	/** Makes a new album from the named theme, as Start from a Theme does, and waits for its pages. */
	public static void albumFromTheme(final String theme, int pages) throws Exception {
		closeAlbum();
		Thread answers = answer(() -> {
			Dialog d = findDialog(TIMEOUT, Res.get("dialog.template.title"));
			// The theme list is built behind a glass pane, which selects its first row when done.
			long end = System.currentTimeMillis() + TIMEOUT;
			while (!onEdt(() -> {
				JTable table = find(d, JTable.class, t -> true);
				for (int row = 0; row < table.getRowCount(); row++) {
					if (theme.equals(table.getValueAt(row, 0))) {
						table.setRowSelectionInterval(row, row);
					}
				}
				return table.getSelectedRow() >= 0 && theme.equals(table.getValueAt(table.getSelectedRow(), 0))
						&& find(d, AbstractButton.class, b -> "Create".equals(b.getText())).isEnabled();
			})) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("no theme " + theme);
				}
				Thread.sleep(500);
			}
			press(d, "Create");
			return null;
		});
		onEdt(() -> ActionFactory.getAction(ThemeWizardAction.class).doAction());
		answers.join(TIMEOUT);
		// The theme's pages are made one by one, each drawn for its thumbnail.
		long end = System.currentTimeMillis() + 3 * TIMEOUT;
		while (Builder.mainDialog.getCommander().project == null
				|| Builder.mainDialog.getPageTable().getJList().getModel().getSize() < pages) {
			if (System.currentTimeMillis() > end) {
				fail("no album from the theme " + theme + ": " + Builder.mainDialog.getCommander().project);
			}
			Thread.sleep(200);
		}
		assertEquals(theme, Builder.mainDialog.getCommander().project.getPropertyValue("originalTheme"));
	}

	/**
	 * Closes the open album, if any, with CloseAlbumAction, answering its questions with Yes (save
	 * the changes, keep the new album) and its naming dialog with OK.
	 */
	public static void closeAlbum() throws Exception {
		AppCommander commander = start().getCommander();
		if (commander.project != null) {
			// Its questions are titled with the album's file name.
			String name = FileUtils.getFileNameExtensionRemoved(commander.projectFile.getName());
			answered(() -> ActionFactory.getAction(CloseAlbumAction.class).doAction(), name,
					UIManager.getString("OptionPane.yesButtonText"), Res.get("NewAlbumDlgTitle"), Res.get("OK"));
		}
	}

	/**
	 * Runs the job on the EDT while another thread answers its dialogs: whenever a dialog titled
	 * pairs[i] shows, it presses the button pairs[i + 1]. Returns the job's result.
	 */
	public static <T> T answered(Callable<T> job, final String... pairs) throws Exception {
		Thread answers = answer(() -> {
			while (true) {
				for (int i = 0; i < pairs.length; i += 2) {
					Dialog d = findDialog(0, pairs[i]);
					if (d != null) {
						press(d, pairs[i + 1]);
					}
				}
			}
		});
		try {
			return onEdt(job);
		} finally {
			answers.interrupt();
		}
	}

	/** Chooses the file in the file chooser of the given dialog, as a double-click would. */
	public static void choose(Dialog d, File file) throws Exception {
		onEdt(() -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Runs the answers (find dialogs, press buttons) on a thread of their own while the job runs. */
	public static Thread answer(final Callable<?> answers) {
		Thread t = new Thread(() -> {
			try {
				answers.call();
			} catch (InterruptedException e) {
				// the job ended first
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "answers");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Waits until a dialog with one of the given titles shows; returns it, or null after timeout ms. */
	public static Dialog findDialog(long timeout, String... titles) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		do {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()
						&& Arrays.asList(titles).contains(((Dialog) w).getTitle())) {
					return (Dialog) w;
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** Presses the window's button with the given text; returns once handled or a modal dialog is up. */
	public static void press(Window w, String text) throws Exception {
		if (w == null) {
			throw new IllegalStateException("no window to press " + text + " in; showing: "
					+ Arrays.stream(Window.getWindows()).filter(x -> x.isShowing() && x instanceof Dialog)
							.map(x -> ((Dialog) x).getTitle()).collect(Collectors.toList()));
		}
		AbstractButton b = onEdt(() -> find(w, AbstractButton.class, x -> text.equals(x.getText())));
		if (b == null) {
			throw new IllegalStateException("no button " + text + " in " + w);
		}
		SwingUtilities.invokeLater(() -> b.doClick());
		onEdt(() -> null);
	}

	/** Runs the task on the EDT, waits for it and hands back its result (or its exception). */
	public static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		FutureTask<T> f = new FutureTask<T>(task);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	/** Runs the task on the EDT and waits for it. */
	public static void onEdt(Runnable task) throws Exception {
		onEdt(Executors.callable(task));
	}

	/** Finds the first component of the given type under c that matches. */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && match.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for a message dialog with the given title; returns its option pane, or null after timeout ms. */
	public static JOptionPane findOptionPane(long timeout, String title) throws Exception {
		Dialog d = findDialog(timeout, title);
		return d == null ? null : onEdt(() -> find(d, JOptionPane.class, p -> true));
	}

	/** Answers an option pane as a click on its first button would. */
	public static void close(final JOptionPane pane) throws Exception {
		onEdt(() -> pane.setValue(pane.getOptions() == null ? Integer.valueOf(JOptionPane.OK_OPTION) : pane.getOptions()[0]));
	}

	/** The calls the rundll32 stand-in recorded so far (surefire names its record in RUNDLL32_LOG). */
	public static List<String> rundll32Calls() throws IOException {
		File log = new File(System.getenv("RUNDLL32_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
	}
}

package com.gallarel;

import static org.junit.Assert.fail;

import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.util.Res;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the editor once per test JVM as Gallarel.main does, finds the message dialogs it shows,
 * and reads what it handed to the rundll32 stand-in (the surefire configuration puts it on the
 * PATH with RUNDLL32_LOG naming its record).
 */
public final class EditorFixture {

    private EditorFixture() {}

    /**
     * The editor's main window, started as the launcher does (on its own thread, since Builder
     * ends the process when the window can't be made, with a fresh home folder for its settings)
     * unless it runs already. The starting points it offers at start are put away.
     */
    public static synchronized MainDialog start() throws Exception {
        if (Builder.mainDialog == null) {
            System.setProperty("user.home", Files.createTempDirectory("gallarel-home").toString());
            Thread launcher = new Thread(new Runnable() {
                public void run() {
                    Gallarel.main(new String[0]);
                }
            }, "launcher");
            launcher.setDaemon(true);
            launcher.start();
        }
        long end = System.currentTimeMillis() + 120000;
        while (Builder.mainDialog == null || !Builder.mainDialog.getFrame().isShowing()) {
            if (System.currentTimeMillis() > end) {
                fail("The editor's window did not show");
            }
            Thread.sleep(200);
        }
        final String startingPoints = Res.get("dialog.startingPoints.title");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window w : Builder.mainDialog.getFrame().getOwnedWindows()) {
                    if (w instanceof JDialog && startingPoints.equals(((JDialog) w).getTitle())) {
                        w.setVisible(false);
                    }
                }
            }
        });
        return Builder.mainDialog;
    }

    /** Waits for a showing window of the given class; fails naming the windows showing. */
    public static <T extends Window> T waitForWindow(Class<T> type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        fail("No " + type.getSimpleName() + " showing; showing " + showing());
        return null;
    }

    /** Clicks the button with the given text in a window, on the event thread. */
    public static void click(final Container window, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                AbstractButton button = findButton(window, text);
                if (button == null) {
                    fail("No button " + text);
                }
                button.doClick();
            }
        });
    }

    private static AbstractButton findButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton button = findButton((Container) child, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** Waits for a showing option pane dialog with the given title; fails naming those showing. */
    public static JOptionPane waitForOptionPane(String title, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    JOptionPane pane = find((JDialog) w);
                    if (pane != null) {
                        return pane;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("No dialog titled " + title + "; showing " + showing());
        return null;
    }

    /** The titles of the dialogs showing, with their messages. */
    private static List<String> showing() {
        List<String> showing = new ArrayList<String>();
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                JOptionPane pane = find((JDialog) w);
                showing.add(((JDialog) w).getTitle() + (pane == null ? "" : ": " + pane.getMessage()));
            }
        }
        return showing;
    }

    /** Answers an option pane's dialog, as a click on its first button would. */
    public static void close(final JOptionPane pane) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Object[] options = pane.getOptions();
                pane.setValue(options == null ? Integer.valueOf(JOptionPane.OK_OPTION) : options[0]);
            }
        });
    }

    private static JOptionPane find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JOptionPane) {
                return (JOptionPane) child;
            }
            if (child instanceof Container) {
                JOptionPane pane = find((Container) child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    /** The calls recorded by the rundll32 stand-in so far, one a line. */
    public static List<String> rundll32Calls() throws IOException {
        List<String> calls = new ArrayList<String>();
        File log = new File(System.getenv("RUNDLL32_LOG"));
        if (log.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(log));
            try {
                for (String line; (line = in.readLine()) != null;) {
                    calls.add(line);
                }
            } finally {
                in.close();
            }
        }
        return calls;
    }
}

// Stand-in for the wizard library (org.netbeans.spi.wizard), which no registry serves: the panel
// that WizardDisplayer installs, moving through a wizard's pages.
package org.netbeans.spi.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.netbeans.api.wizard.WizardResultReceiver;

/**
 * Shows one page of a wizard at a time, with the list of steps beside it, the page's problem
 * text under it, and Back, Next, Finish and Cancel. All pages share one settings map, which is
 * the result handed to the receiver on Finish.
 */
class WizardNavigator extends JPanel {

    private final Wizard wizard;
    private final WizardResultReceiver receiver;
    private final Map settings;
    /** Pages walked to reach the current one, which is the last. */
    private final List<WizardPage> history = new ArrayList<WizardPage>();
    private final Set<WizardPage> shown = new HashSet<WizardPage>();
    private List<WizardPage> path = new ArrayList<WizardPage>();
    private boolean pathComplete;
    private String problem;
    private boolean done;
    boolean busy;

    private final Dimension largestPage = new Dimension();
    private final JPanel pageArea = new JPanel(new BorderLayout()) {
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            return new Dimension(Math.max(d.width, largestPage.width), Math.max(d.height, largestPage.height));
        }
    };
    private final JLabel problemLabel = new JLabel(" ");
    private final JPanel steps = new JPanel();
    private final Font stepFont;
    private final JButton back = new JButton("< Back");
    private final JButton next = new JButton("Next >");
    private final JButton finish = new JButton("Finish");
    private final JButton cancel = new JButton("Cancel");

    WizardNavigator(Wizard wizard, Map initialProperties, WizardResultReceiver receiver) {
        super(new BorderLayout());
        this.wizard = wizard;
        this.receiver = receiver;
        settings = initialProperties == null ? new HashMap() : new HashMap(initialProperties);

        Color errorColor = UIManager.getColor("nb.errorColor");
        problemLabel.setForeground(errorColor != null ? errorColor : Color.RED);
        problemLabel.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
        JPanel center = new JPanel(new BorderLayout());
        center.add(pageArea, BorderLayout.CENTER);
        center.add(problemLabel, BorderLayout.SOUTH);
        add(center, BorderLayout.CENTER);

        stepFont = UIManager.getFont("Tree.font") != null ? UIManager.getFont("Tree.font") : getFont();
        add(new Sidebar(UIManager.get("wizard.sidebar.image")), BorderLayout.WEST);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
        back.setName("back");
        next.setName("next");
        finish.setName("finish");
        cancel.setName("cancel");
        for (JButton b : new JButton[] {back, next, finish, cancel}) {
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    navigate(e.getSource());
                }
            });
            buttons.add(b);
        }
        add(buttons, BorderLayout.SOUTH);
    }

    static String stepId(WizardPage page) {
        return page.getClass().getName();
    }

    /** Shows the first page; the pages known from the start give the page area its size. */
    void start() {
        computePath();
        for (WizardPage page : path) {
            grow(page.getPreferredSize());
        }
        if (!path.isEmpty()) {
            history.add(path.get(0));
            show(path.get(0));
        }
    }

    private WizardPage current() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    private void computePath() {
        List<WizardPage> p = new ArrayList<WizardPage>();
        pathComplete = wizard.appendPath(p, settings);
        path = p;
    }

    private void show(WizardPage page) {
        page.attach(settings);
        page.hook(page);
        if (!shown.add(page)) {
            page.recycle();
        }
        page.readNamedValues(page);

        JPanel holder = new JPanel(new BorderLayout());
        JLabel title = new JLabel(title(page));
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4));
        title.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        holder.add(title, BorderLayout.NORTH);
        holder.add(page, BorderLayout.CENTER);
        pageArea.removeAll();
        pageArea.add(holder, BorderLayout.CENTER);
        page.navigator = this;
        page.renderingPage();
        problem = page.validatePage(null, null);
        update();

        grow(holder.getPreferredSize());
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null && w.isShowing()) {
            Dimension want = w.getPreferredSize();
            Dimension have = w.getSize();
            if (want.width > have.width || want.height > have.height) {
                // A page grows the window as far as the screen allows, and the window stays on it.
                Rectangle screen = w.getGraphicsConfiguration().getBounds();
                w.setSize(Math.min(Math.max(want.width, have.width), screen.width),
                        Math.min(Math.max(want.height, have.height), screen.height));
                w.setLocation(Math.max(screen.x, Math.min(w.getX(), screen.x + screen.width - w.getWidth())),
                        Math.max(screen.y, Math.min(w.getY(), screen.y + screen.height - w.getHeight())));
                w.validate();
            }
        }
        pageArea.revalidate();
        pageArea.repaint();
    }

    private void grow(Dimension d) {
        largestPage.width = Math.max(largestPage.width, d.width);
        largestPage.height = Math.max(largestPage.height, d.height);
    }

    /** User input or new data on a page: validate it again if it is the one shown. */
    void pageChanged(final WizardPage page, final Component source, final Object event) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pageChanged(page, source, event);
                }
            });
            return;
        }
        if (page != current() || done) {
            return;
        }
        problem = page.validatePage(source, event);
        update();
    }

    private void navigate(Object button) {
        WizardPage page = current();
        if (busy || done || page == null) {
            return;
        }
        if (button == cancel) {
            cancel();
            return;
        }
        page.readNamedValues(page);
        if (button != back) {
            problem = page.validatePage(null, null);
            if (problem != null) {
                update();
                return;
            }
        }
        WizardPanelNavResult result;
        busy = true;
        try {
            if (button == back) {
                result = page.allowBack(stepId(page), settings, wizard);
            } else if (button == next) {
                result = page.allowNext(stepId(page), settings, wizard);
            } else {
                result = page.allowFinish(stepId(page), settings, wizard);
            }
        } finally {
            busy = false;
        }
        if (result != WizardPanelNavResult.PROCEED) {
            update();
            return;
        }
        if (button == finish) {
            done = true;
            page.navigator = null;
            update();
            if (receiver != null) {
                receiver.finished(settings);
            }
            return;
        }
        page.navigator = null;
        if (button == back) {
            history.remove(history.size() - 1);
        } else {
            computePath();
            if (history.size() >= path.size()) {
                update();
                return;
            }
            history.add(path.get(history.size()));
        }
        show(current());
    }

    void cancel() {
        if (done) {
            return;
        }
        done = true;
        if (current() != null) {
            current().navigator = null;
        }
        update();
        if (receiver != null) {
            receiver.cancelled(settings);
        }
    }

    /** Enables the buttons and redraws the steps for the current page and settings. */
    private void update() {
        computePath();
        int at = history.size();
        boolean valid = problem == null && !done;
        back.setEnabled(at > 1 && !done);
        next.setEnabled(valid && at < path.size());
        finish.setEnabled(valid && pathComplete && at == path.size());
        cancel.setEnabled(!done);
        problemLabel.setText(problem == null || problem.trim().length() == 0 ? " " : problem);

        steps.removeAll();
        List<WizardPage> all = new ArrayList<WizardPage>(history);
        if (at <= path.size()) {
            all.addAll(path.subList(at, path.size()));
        }
        for (int i = 0; i < all.size(); i++) {
            JLabel step = new JLabel((i + 1) + ". " + title(all.get(i)));
            step.setFont(stepFont.deriveFont(i == at - 1 ? Font.BOLD : Font.PLAIN));
            steps.add(step);
        }
        if (!pathComplete) {
            JLabel more = new JLabel("...");
            more.setFont(stepFont);
            steps.add(more);
        }
        steps.revalidate();
        steps.repaint();
    }

    /** A page's step title: its class's static getDescription(), as each page provides. */
    private static String title(WizardPage page) {
        try {
            Object d = page.getClass().getMethod("getDescription").invoke(page);
            if (d != null) {
                return d.toString();
            }
        } catch (ReflectiveOperationException e) {
            // no description: the class name stands for it
        }
        return page.getClass().getSimpleName();
    }

    /** The steps list painted over the sidebar image, if one is set. */
    private class Sidebar extends JPanel {
        private final Image image;

        Sidebar(Object image) {
            super(new BorderLayout());
            this.image = image instanceof Image ? (Image) image : null;
            steps.setLayout(new BoxLayout(steps, BoxLayout.Y_AXIS));
            steps.setOpaque(false);
            steps.setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10));
            add(steps, BorderLayout.NORTH);
            add(Box.createVerticalGlue(), BorderLayout.CENTER);
            setOpaque(this.image == null);
            if (this.image != null) {
                setPreferredSize(new Dimension(Math.max(this.image.getWidth(null), 150), this.image.getHeight(null)));
            }
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (image != null) {
                g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
            }
        }
    }
}

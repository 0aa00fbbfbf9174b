/*
 * Draws a half-transparent black layer over a window's layered pane and blocks input to what lies
 * beneath. The pane is fixed at construction: the owning JDialog's pane, or the main frame's.
 * setVisible(true) adds the layer at FADE_LAYER and starts listening for application-wide key
 * events and for pane resizes. setVisible(false) undoes these steps and returns focus to the main
 * frame. Escape pressed in the covered window, or in a window it owns, hides the layer either
 * directly or by starting the animator given to setAnimator.
 */
package com.gallarel.framework.ui;

import com.gallarel.framework.Builder;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;

public class FadePanel extends JComponent implements AWTEventListener, ComponentListener {

    AlphaComposite alpha = null;
    Animator hideAnimation = null;
    JLayeredPane layeredPane;
    boolean ignoreEscape = false;
    static Logger logger = Logger.getLogger(FadePanel.class);
    /**
     * Kept as an Integer because JLayeredPane takes an Integer constraint as the layer. It is read
     * on each showing, so a new value applies from the next setVisible(true).
     */
    public static Integer FADE_LAYER = JLayeredPane.POPUP_LAYER;

    public FadePanel(JDialog owner) {
        super();
        this.layeredPane = owner.getLayeredPane();
        initPanel();
    }

    public FadePanel() {
        super();
        // Needs Builder.mainDialog to already return a frame.
        this.layeredPane = Builder.mainDialog.getFrame().getLayeredPane();
        initPanel();
    }

    protected void initPanel() {
        this.setBackground(Color.BLACK);

        // empty listeners keep mouse and key input from reaching what lies underneath
        addMouseListener(new MouseAdapter() {
        });

        addKeyListener(new KeyAdapter() {
        });

        // The size is taken here and again when shown. While shown, componentResized keeps it matching the pane.
        setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
    }

    public void setAnimator(Animator pHideAnimation) {
        this.hideAnimation = pHideAnimation;
        // The target hides the panel when the animation ends; each call adds one more target to
        // the given animator.
        hideAnimation.addTarget(new DismissFadePanelTimingTarget());
    }

    public void setVisible(boolean visible) {
        if (visible) {
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
            layeredPane.addComponentListener(this);
            setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
            layeredPane.add(this, FADE_LAYER);
        } else {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            layeredPane.removeComponentListener(this);
            layeredPane.remove(this);
            // Repaints the freed area so the dimming disappears at once.
            layeredPane.repaint();
            Builder.mainDialog.getFrame().requestFocusInWindow();
        }
        // Runs after removal, so the componentHidden event a FadeDialog listens for arrives once
        // the panel has left the pane.
        super.setVisible(visible);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        Rectangle clip = g.getClipBounds();

        if (null == alpha) {
            // Black is blended in at 0.5, so a white pixel underneath is drawn at about half
            // brightness.
            alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        }
        Composite composite = g2.getComposite();

        g2.setComposite(alpha);
        g2.setColor(getBackground());

        g2.fillRect(clip.x, clip.y, clip.width, clip.height);
        // The old composite is restored so later painting with the same Graphics is not blended.
        g2.setComposite(composite);

    }

    @Override
    public void eventDispatched(AWTEvent event) {
        boolean sourceIsComponent = event.getSource() instanceof Component;
        if (event instanceof KeyEvent && sourceIsComponent) {
            KeyEvent keyEvent = (KeyEvent) event;
            Window eventWindow = SwingUtilities.getWindowAncestor((Component) event.getSource());
            Window fadeWindow = SwingUtilities.getWindowAncestor(layeredPane);
            // A window owned by the covered one, such as a FadeDialog shown over it, also counts,
            // so Escape there dismisses the layer too.
            boolean ownWindow = eventWindow != null && (eventWindow.equals(fadeWindow) || eventWindow.getOwner() == fadeWindow);
            // Only KEY_PRESSED is matched, so one keystroke acts once and not again on release.
            if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE && keyEvent.getID() == KeyEvent.KEY_PRESSED && !ignoreEscape && ownWindow) {
                handleEscape();
            }
            // key events aimed at the covered window, but not inside this panel, are swallowed
            if (eventWindow != null && eventWindow.equals(fadeWindow) && !isAncestorOf((Component) event.getSource())) {
                keyEvent.consume();
            }
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // The panel listens on the layered pane only while shown; for example, a pane resized to
        // 1024x768 makes the panel 1024x768.
        setSize(e.getComponent().getWidth(), e.getComponent().getHeight());
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    /**
     * When set, Escape no longer hides the layer, but key events to the covered window are still
     * consumed.
     */
    public void ignoreEscape(boolean pIgnoreEscape) {
        this.ignoreEscape = pIgnoreEscape;
    }

    private void handleEscape() {
        if (hideAnimation != null) {
            // A fade that is already running is not restarted when Escape is pressed again.
            if (!hideAnimation.isRunning()) {
                hideAnimation.start();
            }
        } else {
            setVisible(false);
        }
    }

    private class DismissFadePanelTimingTarget extends TimingTargetAdapter {

        @Override
        public void end() {
            FadePanel.this.setVisible(false);
        }
    }
}

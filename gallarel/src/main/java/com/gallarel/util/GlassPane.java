/*
 * Blocks user input to a window while work is in progress, by acting as that window's glass pane.
 * mount finds the root pane container above a component and returns its existing GlassPane, or
 * installs a new one. Showing the pane finds the owner window, sets a wait cursor and registers a
 * toolkit-wide key listener that consumes key events from that window. Hiding it removes the
 * listener and resets the top-level cursor.
 */
package com.gallarel.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

public class GlassPane extends JComponent implements AWTEventListener
{
    private Window ownerWindow;
    private Component targetComponent;

    /**
     * Even an empty mouse listener makes the visible pane receive mouse events, so they do not
     * reach the components beneath it.
     */
    protected GlassPane (Component targetComponent)
    {
        // mouse events
        addMouseListener (new MouseAdapter()
        {
        });

        // key events
        addKeyListener (new KeyAdapter()
        {
        });

        // Used only to find the owner window on the first show; that show replaces it with the
        // window's focus owner.
        this.targetComponent = targetComponent;
    }

    // can be used to prevent keyboard events going to other components
    public void eventDispatched(AWTEvent e)
    {
        Object source = e.getSource();
        boolean sourceIsComponent = (e.getSource() instanceof Component);

        if (e instanceof KeyEvent && sourceIsComponent)
        {
            // only consume key events aimed at the window this pane covers
            Window sourceWindow = SwingUtilities.windowForComponent((Component)source);
            // Key events from other windows pass through untouched, so only the covered window is
            // blocked.
            if (sourceWindow == ownerWindow)
            {
                ((KeyEvent)e).consume();
            }
        }
    }

    /**
     * Returns null when no root pane container is found, or when none has a GlassPane and create
     * is false.
     */
    public static synchronized GlassPane mount (Component target, boolean create)
    {
        // get root pane container
        RootPaneContainer rootPaneContainer = null;
        Component parent = target;

        // Stops at the first RootPaneContainer, or at the topmost ancestor if there is none.
        while ((parent.getParent() != null) && !(parent instanceof RootPaneContainer))
        {
            parent = parent.getParent();
        }

        if (parent instanceof RootPaneContainer)
        {
            rootPaneContainer = (RootPaneContainer)parent;
        }

        if (rootPaneContainer != null)
        {
            if (rootPaneContainer.getGlassPane() != null && rootPaneContainer.getGlassPane() instanceof GlassPane)
            {
                return (GlassPane)rootPaneContainer.getGlassPane();
            }
            else if (create)
            {
                GlassPane pane = new GlassPane (target);
                rootPaneContainer.setGlassPane (pane);
                return pane;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    @Override
    public void setVisible (boolean show)
    {
        if (show)
        {
            // Resolved once; a target that is itself a window with no enclosing window becomes the
            // owner.
            if (ownerWindow == null)
            {
                ownerWindow = SwingUtilities.windowForComponent (targetComponent);
                if (ownerWindow == null && targetComponent instanceof Window)
                {
                    ownerWindow = (Window)targetComponent;
                }
            }

            setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));

            targetComponent = ownerWindow.getFocusOwner();

            // Added on each show and removed on each hide, so the listener is only active while
            // the pane is visible.
            Toolkit.getDefaultToolkit().addAWTEventListener (this, AWTEvent.KEY_EVENT_MASK);

            requestFocus();

            super.setVisible (show);
        }
        else
        {
            Toolkit.getDefaultToolkit().removeAWTEventListener (this);

            super.setVisible (show);

            // The wait cursor sits on the pane, so this only clears any cursor set on the
            // top-level window.
            if (getTopLevelAncestor() != null)
                getTopLevelAncestor().setCursor (null);
        }
    }
}

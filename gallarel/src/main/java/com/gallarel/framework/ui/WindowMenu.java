package com.gallarel.framework.ui;

import com.gallarel.framework.DesktopPaneInterface;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Window menu whose items are rebuilt each time it opens, so the frame list always matches the
 * desktop.
 */
public class WindowMenu extends JMenu {

    private final DesktopPaneInterface desktop;
    private JMenuItem cascadeItem = new JMenuItem(Res.get("Item_Cascade"));
    private JMenuItem tileHorizItem = new JMenuItem(Res.get("Item_TileHoriz"));
    private JMenuItem tileVertItem = new JMenuItem(Res.get("Item_TileVert"));
    @InjectedResource(key = "MB_tileHoriz")
    ImageIcon tileHorizIcon;
    @InjectedResource(key = "MB_tileVert")
    ImageIcon tileVertIcon;
    @InjectedResource(key = "MB_tileCascade")
    ImageIcon cascadeIcon;

    /**
     * Creates the Window Menu.
     * @param desktop the desktop whose frames the menu manages
     */
    public WindowMenu(final DesktopPaneInterface desktop) {
        // Inject resources, then initialize class.
        ResourceInjector.get("images").inject(this);
        this.desktop = desktop;
        setText(Res.get("Menu.Window"));

        // The icon fields are filled only by the inject call above. Moving that call below these
        // lines would leave the icons null.
        cascadeItem.setIcon(cascadeIcon);
        // Add a listener for cascading the frames.
        cascadeItem.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent event) {
                WindowMenu.this.desktop.cascadeFrames();
            }
        });

        tileHorizItem.setIcon(tileHorizIcon);
        // Add a listener for tiling the frames horizontally.
        tileHorizItem.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent event) {
                WindowMenu.this.desktop.tileFrames(0);
            }
        });

        tileVertItem.setIcon(tileVertIcon);
        // Add a listener for tiling the frames vertically.
        tileVertItem.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(final ActionEvent event) {
                WindowMenu.this.desktop.tileFrames(1);
            }
        });

        // Add a menu listener to the windows menu. The Callback tells the menu to remove
        // all the current menu items and add the necessary items based on the
        // current state of the desktop.
        addMenuListener(new MenuListener() {

            @Override
            public final void menuCanceled(final MenuEvent event) {
                return;
            }

            @Override
            public final void menuDeselected(final MenuEvent event) {
                // Emptying the menu on close keeps the items from piling up, because menuSelected
                // adds them all again.
                removeAll();
            }

            @Override
            public final void menuSelected(final MenuEvent event) {
                FrameMenuItem item = null;
                final JInternalFrame[] frames = WindowMenu.this.desktop.getAllFrames();

                add(cascadeItem);
                add(tileHorizItem);
                add(tileVertItem);

                // The separator is added only when frame items follow it.
                if (frames.length > 0) {
                    addSeparator();
                }

                // Arranging is disabled when there are no frames or when the whole menu is
                // disabled.
                cascadeItem.setEnabled(frames.length > 0 && WindowMenu.this.isEnabled());
                tileHorizItem.setEnabled(frames.length > 0 && WindowMenu.this.isEnabled());
                tileVertItem.setEnabled(frames.length > 0 && WindowMenu.this.isEnabled());

                //now add the frames to the menu
                for (int innerIndex = 0; innerIndex < frames.length; innerIndex++) {
                    item = new FrameMenuItem(frames[innerIndex]);
                    // Only the selected frame is shown checked.
                    item.setState(frames[innerIndex].isSelected());
                    item.setEnabled(isEnabled());
                    item.addActionListener(new ActionListener() {

                        @Override
                        public final void actionPerformed(final ActionEvent event) {
                            //so we get the exact reference to what the menu item points to.
                            JInternalFrame frame = ((FrameMenuItem) event.getSource()).getFrame();
                            //use the moveToFront() method before a call to
                            //setSelected member function.
                            frame.moveToFront();
                            // Selection can be vetoed. The veto is reported and the frame stays in
                            // front, unselected.
                            try {
                                frame.setSelected(true);
                            } catch (PropertyVetoException ex) {
                                ErrorHandler.handleError(ex);
                            }
                        }
                    });

                    add(item);
                }
            }
        });

    }

    /**
     * This class assists the Window Menu create menu items for frames on
     * the desktop.
     */
    final class FrameMenuItem extends JCheckBoxMenuItem {

        /**
         * the frame to be associated with this menu.
         */
        private JInternalFrame frame;

        //create everything in the JCheckBoxMenuItem class with this frame's title
        /**
         * This method calls the superclass' constructor with the frame's title.
         * It also associates the item with the parameter frame.
         */
        public FrameMenuItem(final JInternalFrame frame) {
            // The title is read when the menu opens. Since the menu is rebuilt each time, a
            // renamed frame shows its new title the next time it opens.
            super(frame.getTitle());
            this.frame = frame;
        }

        /**
         * This method returns the frame associated with the menu item.
         */
        public final JInternalFrame getFrame() {
            return frame;
        }
    }
}

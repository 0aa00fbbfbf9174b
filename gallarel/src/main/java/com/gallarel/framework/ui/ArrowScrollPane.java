/*
 * Wraps a component in a scroll pane flanked by two painted arrow labels, up and down for a
 * vertical pane or left and right for any other orientation, which scroll the view while pressed.
 * Pressing an armed arrow moves the view one unit through ArrowButton.scrollBy, then starts a
 * shared Swing Timer whose ScrollListener keeps stepping the same way until release or until an
 * edge is reached. Every view move fires the viewport change listener, stateChanged, which arms an
 * arrow only while content remains on its side; a disarmed arrow paints nothing and ignores the
 * mouse. In a vertical pane, wheel scrolling goes through the same scrollBy path, and
 * ThinScrollBarUI can replace the real bar with an 8-pixel one.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.ErrorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ArrowScrollPane
    extends JPanel
    implements MouseWheelListener, ChangeListener
{

    static final Logger logger = Logger.getLogger(ArrowScrollPane.class);
    /**
     * The inner scroll pane; the nested classes reach it through their owner field to read and set
     * the view position.
     */
    protected JScrollPane scroll;
    /**
     * The scrolled component; its width or height is the far bound for every scroll step and arm
     * check.
     */
    Component content;


    /**
     * A single timer shared by all arrows: with the delays set in the constructor, holding an
     * arrow waits 300 ms after the first step and then steps every 60 ms.
     */
    protected Timer scrollTimer;
    /**
     * The one action listener of scrollTimer; each press overwrites its direction before the timer
     * restarts.
     */
    protected ScrollListener scrollListener;

    /**
     * The injected fields below are filled by ResourceInjector in the constructor; if injection
     * throws, the constructor supplies fallbacks.
     */
    @InjectedResource(key = "ArrowScrollPane.arrowColor")
    Color arrowColor;

    @InjectedResource(key = "ArrowScrollPane.arrowHighlightColor")
    Color arrowHighlightColor;

    @InjectedResource(key = "ArrowScrollPane.useThinScrollBarUI")
    boolean useThinScrollBarUI;

    /**
     * Multiplies the vertical arrow's half-width: the wing is the label's inner height times this
     * value.
     */
    @InjectedResource(key = "ArrowScrollPane.sizeScale")
    int sizeScale;

    /**
     * Only the pair matching the orientation is ever created; the other two stay null, so any code
     * touching them must branch on orientation first.
     */
    private ArrowButton upButton;
    private ArrowButton downButton;
    private ArrowButton leftButton;
    private ArrowButton rightButton;
    /**
     * SwingConstants.VERTICAL selects the up/down layout; every other value gives the left/right
     * layout.
     */
    private int orientation;

    /**
     * Constructor for ArrowScrollPane.
     * 
     * @param c
     *            Must be Component.
     * @param orientation
     *            SwingConstants.VERTICAL; any other value is treated as horizontal
     */

    public ArrowScrollPane(Component c,
                           int orientation)
    {

        // BorderLayout lets the arrows take two opposite edges while the scroll pane fills the
        // center.
        super(new BorderLayout());

        // On failure the error is reported and construction goes on: colors keep any value
        // injected before the throw or fall back to white and gray, the thin bar is forced on, and
        // sizeScale becomes 2 if still 0.
        try {
            ResourceInjector.get().inject(this);
        } catch (Throwable t) {
            ErrorHandler.handleError(t, "Error injecting ui resources, falling back to defaults.");
            arrowColor = (arrowColor != null ? arrowColor : Color.WHITE);
            arrowHighlightColor = (arrowHighlightColor != null ? arrowHighlightColor : Color.GRAY);
            useThinScrollBarUI = true;
            sizeScale = (sizeScale == 0 ? 2 : sizeScale);
        }

        content = c;
        this.orientation = orientation;
        // The current defaults are saved and restored after the JScrollPane is built, since a
        // JScrollPane reads these keys when its UI is installed in its constructor; only this
        // scroll pane gets the empty borders.
        Border scrollBorder = UIManager.getBorder( "ScrollPane.border" );
        Border viewportBorder = UIManager.getBorder( "ScrollPane.viewportBorder" );

        UIManager.put("ScrollPane.border", BorderFactory.createEmptyBorder());
        UIManager.put("ScrollPane.viewportBorder", BorderFactory.createEmptyBorder());

        scroll = new JScrollPane();
        scroll.getViewport().setView(content);
        // Both the scroll pane and the viewport are non-opaque, so this panel's background shows
        // behind the content.
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.addMouseWheelListener(this);
        // Every view-position change, from any source, calls stateChanged to refresh the arrows'
        // armed state.
        scroll.getViewport().addChangeListener(this);

        UIManager.put("ScrollPane.border", scrollBorder);
        UIManager.put("ScrollPane.viewportBorder", viewportBorder);

        scrollListener = new ScrollListener();
        scrollTimer = new Timer(60, scrollListener);
        scrollTimer.setInitialDelay(300);

        // Vertical gets no padding; the horizontal layout below gets a 2-pixel empty border on
        // each side.
        if (orientation == SwingConstants.VERTICAL) {

            setBorder(BorderFactory.createEmptyBorder());
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            if (useThinScrollBarUI == true) {
                JScrollBar vb = scroll.getVerticalScrollBar();
                vb.setUI(new ThinScrollBarUI());
            }

            // The texts "Up", "Down", "Left" and "Right" are read by paintComponent and
            // mousePressed to pick the arrow shape and the scroll sign, so changing them changes
            // behavior.
            upButton = new ArrowButton("Up", orientation);
            downButton = new ArrowButton("Down", orientation);
            upButton.setForeground(arrowColor);
            downButton.setForeground(arrowColor);

            add(upButton, BorderLayout.NORTH);
            add(scroll, BorderLayout.CENTER);
            add(downButton, BorderLayout.SOUTH);

        } else {

            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            if (useThinScrollBarUI == true) {
                JScrollBar hb = scroll.getHorizontalScrollBar();
                hb.setUI(new ThinScrollBarUI());
            }

            leftButton = new ArrowButton("Left", orientation);
            rightButton = new ArrowButton("Right", orientation);
            leftButton.setForeground(arrowColor);
            rightButton.setForeground(arrowColor);

            add(leftButton, BorderLayout.WEST);
            add(scroll, BorderLayout.CENTER);
            add(rightButton, BorderLayout.EAST);
        }
    }

    //-------------------------------------------------------------------------
    public void setUnitIncrement(int pixels)
    {
        // The unit increment is the step size that scrollBy and ScrollListener use per press,
        // wheel notch or timer tick; only the bar for the active orientation changes.
        if (orientation == SwingConstants.VERTICAL) {
            scroll.getVerticalScrollBar().setUnitIncrement(pixels);
        } else {
            scroll.getHorizontalScrollBar().setUnitIncrement(pixels);
        }
    }

    //-------------------------------------------------------------------------
    public void setBlockIncrement(int pixels)
    {
        // Stored on the active bar only; the arrows and the wheel handler here step by unit
        // increment, not block increment.
        if (orientation == SwingConstants.VERTICAL) {
            scroll.getVerticalScrollBar().setBlockIncrement(pixels);
        } else {
            scroll.getHorizontalScrollBar().setBlockIncrement(pixels);
        }
    }

    //-------------------------------------------------------------------------
    public void setScrollBarUI(ScrollBarUI scrollBarUI)
    {
        // Replaces the UI of the active bar only, including a ThinScrollBarUI installed by the
        // constructor.
        if (orientation == SwingConstants.VERTICAL) {
            scroll.getVerticalScrollBar().setUI(scrollBarUI);
        } else {
            scroll.getHorizontalScrollBar().setUI(scrollBarUI);
        }
    }

    //-------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
        // Adds the bar's thickness across the scroll axis, so room is reserved whether or not the
        // as-needed bar is showing; with the thin UI a vertical pane whose layout wants 100 pixels
        // of width reports 108.
        Dimension prefSize = super.getPreferredSize();
        if (orientation == SwingConstants.VERTICAL) {
            prefSize.width += scroll.getVerticalScrollBar().getPreferredSize().width;
        } else {
            prefSize.height += scroll.getHorizontalScrollBar().getPreferredSize().height;
        }
        return prefSize;
    }

    //-------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e)
    {

        JViewport viewport = scroll.getViewport();

        if (orientation == SwingConstants.VERTICAL) {

            // Any offset above zero means content lies above, so the up arrow is armed.
            int y = (int) viewport.getViewPosition().getY();
            upButton.setArmed(y > 0);
            // mouseExited ignores disarmed buttons, so a hand cursor and highlight set while the
            // button was armed would remain; they are reset here when the button disarms under the
            // pointer.
            if (upButton.armed == false) {
                if (upButton.getCursor() != Cursor.getDefaultCursor()) {
                    upButton.setCursor(Cursor.getDefaultCursor());
                    upButton.setForeground(arrowColor);
                }
            }
            // Down stays armed unless the viewport's bottom exactly equals the content height: y
            // 300, extent 200, content 500 gives 500 == 500, so it disarms.
            downButton.setArmed((y + viewport.getExtentSize().getHeight()) != content.getHeight());
            if (downButton.armed == false) {
                if (downButton.getCursor() != Cursor.getDefaultCursor()) {
                    downButton.setCursor(Cursor.getDefaultCursor());
                    downButton.setForeground(arrowColor);
                }
            }

        } else {

            // Horizontal mirror of the vertical case, using x, the extent width and the content
            // width.
            int x = (int) viewport.getViewPosition().getX();
            leftButton.setArmed(x > 0);
            if (leftButton.armed == false) {
                if (leftButton.getCursor() != Cursor.getDefaultCursor()) {
                    leftButton.setCursor(Cursor.getDefaultCursor());
                    leftButton.setForeground(arrowColor);
                }
            }
            rightButton.setArmed((x + viewport.getExtentSize().getWidth()) != content.getWidth());
            if (rightButton.armed == false) {
                if (rightButton.getCursor() != Cursor.getDefaultCursor()) {
                    rightButton.setCursor(Cursor.getDefaultCursor());
                    rightButton.setForeground(arrowColor);
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
     */
    public void mouseWheelMoved(MouseWheelEvent e)
    {

        // Only a vertical pane reacts here, and only to unit-type wheel scrolling; a horizontal
        // pane ignores the wheel in this method.
        if (orientation == SwingConstants.VERTICAL) {

            if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {

                // Only the sign of the rotation matters: scrollBy steps one unit increment
                // whatever the notch count, and a negative rotation goes up.
                int amt = e.getWheelRotation();
                int pos = scroll.getViewport().getViewPosition().y;
                if (amt < 0) {
                    upButton.scrollBy(amt);
                    upButton.setArmed(pos > 0);
                    upButton.repaint();
                } else {
                    downButton.scrollBy(amt);
                    // Same bottom-edge test as stateChanged: viewport bottom equal to the content
                    // height disarms the down arrow.
                    downButton.setArmed((pos + scroll.getViewport().getExtentSize().height) != content.getHeight());
                    downButton.repaint();
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    final class ArrowButton
        extends JLabel
        implements MouseListener
    {
        /**
         * True while content lies in this arrow's direction; when false the arrow is not painted
         * and presses, enters and exits are ignored.
         */
        private boolean             armed       = true;
        /**
         * Holds the pane's orientation, not the arrow's sense; which way it points comes from the
         * label text.
         */
        private int                 direction;

        // enclosing scroll pane
        private ArrowScrollPane     owner       = ArrowScrollPane.this;

        public ArrowButton(String text, int direction)
        {
            super(text);
            this.direction = direction;
            addMouseListener(this);
            // These 2-pixel insets are subtracted in all of the paint geometry below.
            setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        }

        public final void setArmed(boolean isArmed)
        {
            armed = isArmed;
            // Repainting immediately makes the arrow appear or vanish as soon as the armed state
            // flips.
            repaint();
        }

        //-----------------------------------------------------------------------------
        public final void paintComponent(Graphics g)
        {

            // super.paintComponent is never called, so the label text is never drawn; a disarmed
            // button paints nothing.
            if (armed == true) {

                Icon i;
                // A set icon replaces the triangle and is centered in the inset area: width 20
                // with 2-pixel insets gives inner width 16, center x 10, so an 8-wide icon is
                // drawn at x 6.
                if ((i = getIcon()) != null) {
                    int width = getWidth() - (getInsets().left + getInsets().right);
                    int x = getInsets().left + (width / 2);
                    int height = getHeight() - (getInsets().top + getInsets().bottom);
                    int y = getInsets().top + (height / 2);
                    i.paintIcon(this, g, x - (i.getIconWidth() / 2), y - (i.getIconHeight() / 2));
                    return;
                }

                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g.setColor(getForeground());

                if (direction == SwingConstants.VERTICAL) {
                    int width = getWidth() - (getInsets().left + getInsets().right);
                    int x = getInsets().left + (width / 2);
                    int height = getHeight() - (getInsets().top + getInsets().bottom);
                    int y = height;

                    // The triangle's base sits at y equal to the inner height and its apex at the
                    // top inset: a 20-high label gives inner height 16 and, with sizeScale 2, a
                    // wing of 32, so an up arrow has points (x-32,16), (x,2), (x+32,16).
                    int wing = height * owner.sizeScale;

                    // the label text tells which way the arrow points.
                    if ("Up".equals(getText())) {
                        // draw point-up arrow.
                        g.fillPolygon(new int[] { x - wing, x, x + wing }, new int[] { y, getInsets().top, y }, 3);
                    } else {
                        // draw point-down arrow.
                        g.fillPolygon(new int[] { x - wing, x, x + wing }, new int[] { getInsets().top, y, getInsets().top }, 3);
                    }

                } else {
                    int height = getHeight() - (getInsets().top + getInsets().bottom);
                    int y = getInsets().top + (height / 2);
                    // The wing is about 26% of the full label height and the triangle is 14 pixels
                    // deep from the inner edge: height 20 gives wing round(5.2)=5 and y 10, so a
                    // left arrow has points (16,5), (2,10), (16,15).
                    int wing = Math.round(0.26f * getHeight());

                    // the label text tells which way the arrow points.
                    if ("Left".equals(getText())) {
                        // draw point-left arrow.
                        g.fillPolygon(new int[] { getInsets().left + 14, getInsets().left, getInsets().left + 14 }, new int[] { y - wing,
                                                                                                                                y,
                                                                                                                                y + wing }, 3);
                    } else {
                        // draw point-right arrow.
                        g.fillPolygon(new int[] { getWidth() - (getInsets().right) - 14,
                                                 getWidth() - (getInsets().right),
                                                 getWidth() - (getInsets().right) - 14 }, new int[] { y - wing,
                                                                                                      y,
                                                                                                      y + wing }, 3);
                    }
                }
            }
        }

        /**
         * The sign of pixels picks the way; the distance is always the bar's unit increment, then
         * the position is clamped to the bar minimum or to content size minus extent.
         */
        protected final void scrollBy(int pixels)
        {

            Point p = owner.scroll.getViewport().getViewPosition();

            if (pixels < 0) {
                if (direction == SwingConstants.VERTICAL) {
                    p.y -= owner.scroll.getVerticalScrollBar().getUnitIncrement(pixels);
                    // Overshooting the start snaps to the scroll bar's minimum rather than leaving
                    // a negative offset.
                    if (p.y <= owner.scroll.getVerticalScrollBar().getMinimum()) {
                        p.y = owner.scroll.getVerticalScrollBar().getMinimum();
                    }
                } else {
                    p.x -= owner.scroll.getHorizontalScrollBar().getUnitIncrement(pixels);
                    if (p.x <= owner.scroll.getHorizontalScrollBar().getMinimum()) {
                        p.x = owner.scroll.getHorizontalScrollBar().getMinimum();
                    }
                }

            } else {
                if (direction == SwingConstants.VERTICAL) {
                    p.y += owner.scroll.getVerticalScrollBar().getUnitIncrement(pixels);
                    // Clamps at the far edge: content 500, extent 200, y 290 and unit 16 give 306,
                    // and 306+200 >= 500, so y becomes 300.
                    if ((p.y + owner.scroll.getViewport().getExtentSize().getHeight()) >= (owner.content.getHeight())) {
                        p.y = owner.content.getHeight() - owner.scroll.getViewport().getExtentSize().height;
                    }
                } else {
                    p.x += owner.scroll.getHorizontalScrollBar().getUnitIncrement(pixels);
                    if ((p.x + owner.scroll.getViewport().getExtentSize().getWidth()) >= (owner.content.getWidth())) {
                        p.x = owner.content.getWidth() - owner.scroll.getViewport().getExtentSize().width;
                    }
                }
            }

            // Setting the position fires the viewport change event, so stateChanged re-arms or
            // disarms the arrows after this step.
            owner.scroll.getViewport().setViewPosition(p);
        }

        /**
         * Scrolling is driven by press and release, so clicks need no handling.
         */
        public final void mouseClicked(MouseEvent e)
        {}

        public final void mousePressed(MouseEvent e)
        {

            // A disarmed arrow has nothing to scroll toward, so neither the single step nor the
            // timer starts.
            if (armed == false) {
                return;
            }

            if (!SwingUtilities.isLeftMouseButton(e)) {
                return;
            }

            // the scroll direction is derived from the label text.
            int amt = !getText().equals("Up") && !getText().equals("Left") ? 1 : -1;

            // move one click regardless
            scrollBy(amt);

            // ensure timer is not started already before sending listener
            owner.scrollTimer.stop();
            // The listener is shared, so the direction is set while the timer is stopped and no
            // tick runs with the previous press's sign.
            owner.scrollListener.setDirection(amt);
            // start up the timer for continuous scroll
            owner.scrollTimer.start();
        }

        //-----------------------------------------------------------------------------
        public final void mouseReleased(MouseEvent e)
        {
            // Any release stops the shared timer, whichever arrow started it.
            owner.scrollTimer.stop();
        }

        //-----------------------------------------------------------------------------
        public final void mouseEntered(MouseEvent e)
        {
            if (armed == false) {
                return;
            }

            // The source is this label; its arrow is repainted in a brightened highlight color
            // under a hand cursor.
            Component c = (Component) e.getSource();
            c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            c.setForeground(owner.arrowHighlightColor.brighter());
        }

        //-----------------------------------------------------------------------------
        public final void mouseExited(MouseEvent e)
        {
            // Disarmed buttons skip the reset here; stateChanged restores the cursor and color
            // when a button disarms.
            if (armed == false) {
                return;
            }

            Component c = (Component) e.getSource();
            c.setCursor(Cursor.getDefaultCursor());
            c.setForeground(owner.arrowColor);
        }
    }

    //-------------------------------------------------------------------------
    public class ScrollListener
        implements ActionListener
    {
        /**
         * The sign chooses the way; 0 moves nothing, but its tick still runs the minimum-edge
         * check and stops the timer only at that edge.
         */
        private int     direction   = 1;
        private ArrowScrollPane owner       = ArrowScrollPane.this;

        public ScrollListener()
        {
            direction = 1;
        }

        public ScrollListener(int dir)
        {
            direction = dir;
        }

        public void setDirection(int dir)
        {
            direction = dir;
        }

        public void actionPerformed(ActionEvent event)
        {

            // Each tick moves one unit increment along the pane's orientation, applies it, and
            // then checks whether an edge was reached.
            JViewport vp = owner.scroll.getViewport();
            JScrollBar vsb = owner.scroll.getVerticalScrollBar();
            JScrollBar hsb = owner.scroll.getHorizontalScrollBar();
            Point p = vp.getViewPosition();
            // Unlike scrollBy, no clamping happens before the position is set; the bound checks
            // below only stop the timer.
            if (direction < 0) {
                if (owner.orientation == SwingConstants.VERTICAL) {
                    p.y -= vsb.getUnitIncrement(direction);
                } else {
                    p.x -= hsb.getUnitIncrement(direction);
                }
            } else if (direction > 0) {
                if (owner.orientation == SwingConstants.VERTICAL) {
                    p.y += vsb.getUnitIncrement(direction);
                } else {
                    p.x += hsb.getUnitIncrement(direction);
                }
            }
            vp.setViewPosition(p);

            // out of bounds checking
            if (direction > 0) {
                if (owner.orientation == SwingConstants.VERTICAL) {
                    if ((vp.getViewPosition().getY() + vp.getExtentSize().getHeight()) >= (content.getHeight())) {
                        owner.scrollTimer.stop();
                    }
                } else {
                    if ((vp.getViewPosition().getX() + vp.getExtentSize().getWidth()) >= (content.getWidth())) {
                        owner.scrollTimer.stop();
                    }
                }
            } else if (owner.orientation == SwingConstants.VERTICAL) {
                if (vp.getViewPosition().y <= (vsb.getMinimum())) {
                    owner.scrollTimer.stop();
                }
            } else if (vp.getViewPosition().x <= hsb.getMinimum()) {
                owner.scrollTimer.stop();
            }
        }
    }

    //-------------------------------------------------------------------------
    public static class ThinScrollBarUI
        extends BasicScrollBarUI
    {
        /**
         * Both colors are injected in the constructor and written into the global UIManager
         * defaults that BasicScrollBarUI reads when it installs its colors.
         */
        @InjectedResource(key = "ThinScrollBarUI.thumbColor")
        private Color thumbColor;

        @InjectedResource(key = "ThinScrollBarUI.trackColor")
        private Color trackColor;

        //--------------------------------------------------------------------------
        public ThinScrollBarUI()
        {
            super();
            // Writing to UIManager affects every scroll bar whose basic UI is installed after this
            // point, not just this one.
            ResourceInjector.get().inject(this);
            UIManager.put("ScrollBar.thumb", thumbColor);
            UIManager.put("ScrollBar.track", trackColor);
        }

        //--------------------------------------------------------------------------
        public void installUI(JComponent c)
        {
            super.installUI(c);
            // Non-opaque, so the parent shows through wherever this UI leaves the bar unpainted.
            c.setOpaque(false);
        }

        //--------------------------------------------------------------------------
        public Dimension getPreferredSize(JComponent c)
        {
            // Bars are 8 pixels thick with a 48-pixel preferred length; the outer getPreferredSize
            // adds this 8 to the pane's size.
            if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
                return new Dimension(8, 48);
            } else {
                return new Dimension(48, 8);
            }
        }
    }

}

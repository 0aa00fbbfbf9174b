/*
 * Shows a favorites tab for a color chooser, built from a string array kept in Prefs under
 * "FavoriteColors", where each entry is either a packed RGB integer or a gradient string
 * containing "~". buildChooser creates the layout once, then one 30x30 button per entry, and each
 * button's background painter holds the stored paint that getButtonColor reads back. Clicking a
 * button pushes its paint into the selection model, and for gradients into the chooser too, while
 * right-clicking also offers a delete item. Adding and removing rewrite the Prefs array and then
 * call resetPanel, which clears and rebuilds the buttons.
 */
package com.gallarel.util;

import com.gallarel.dlog.MMColorChooser;
import com.gallarel.framework.Builder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.batik.ext.awt.MultipleGradientPaint;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;
import org.jdesktop.swingx.JXButton;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.MattePainter;
import org.jdesktop.swingx.painter.Painter;

public class FavoritesColorPanel extends AbstractColorChooserPanel implements ActionListener, MouseListener
{
    /**
     * Cap on stored favorites; at this size addFavorite asks before the last entry is dropped.
     */
    private final int MAXFAVORITES = 40;

    private MMColorChooser chooser;
    /**
     * Stays null until the first buildChooser call, which uses that to decide whether to create
     * the surrounding layout; resetPanel relies on it being set.
     */
    private JPanel colorPanel = null;
    /**
     * Button currently highlighted, or null; the remove button is enabled exactly while this is
     * set.
     */
    private JXButton selected;
    private JButton removeBtn;

    /**
     * Pipe-separated entries of the form "r,g,b,name" searched by getColorName, which returns null
     * whenever this is null.
     */
    @InjectedResource(key="CustomColorPanel.customColors")
    private String customColors;

    public FavoritesColorPanel(MMColorChooser mmcc)
    {
        // Fills the annotated fields before anything reads customColors.
        ResourceInjector.get().inject(this);
        this.chooser = mmcc;
    }

    protected void buildChooser()
    {
        if (colorPanel == null)
        {
            // 30-pixel vertical gap between the message, the color grid and the remove button row.
            setLayout(new BorderLayout(0, 30));

            colorPanel = new JPanel();
            JLabel message = new JLabel(Res.get("FavoriteColorsMsg"));
            add(message, BorderLayout.NORTH);
            add(colorPanel, BorderLayout.CENTER);

            // Zero rows with ten columns lets the grid add rows as needed, so 40 favorites fill
            // four rows.
            colorPanel.setLayout(new GridLayout(0, 10, 3, 3));
            // Presses on the grid, on this panel or on its parent reach mousePressed with a
            // non-button source, which clears the selection; the panel must already have a parent
            // at its first build.
            colorPanel.addMouseListener(this);
            this.addMouseListener(this);
            this.getParent().addMouseListener(this);

            removeBtn = new JButton("Remove Favorite");
            removeBtn.setFocusable(false);
            removeBtn.addActionListener(this);
            Box box = Box.createHorizontalBox();
            box.add(Box.createHorizontalGlue());
            box.add(removeBtn);
            add(box, BorderLayout.SOUTH);
        }

        // Runs on every build, including rebuilds after add or remove, so the selection never
        // points at a discarded button.
        selected = null;
        removeBtn.setEnabled(false);

        if (Prefs.getInstance() != null)
        {
            String[] cStr = Prefs.getInstance().getPropertyArray("FavoriteColors");
            Border border = BorderFactory.createLineBorder(Color.BLACK, 1);
            Dimension dim = new Dimension(30, 30);
            // One UI delegate is shared by all buttons; with the content area fill turned off, the
            // painters draw the swatch.
            BasicButtonUI buttonUI = new BasicButtonUI();
            if (cStr != null)
            {
                for (int i = 0; i < cStr.length; i++)
                {
                    JXButton colorBtn = new JXButton();
                    MattePainter bgColor, fgColor;
                    // Gradient entries contain "~", which a plain integer string never does.
                    if (cStr[i].contains("~"))
                    {
                        bgColor = new MattePainter(Utility.stringToGradient(cStr[i]));
                        // The background keeps the stored gradient so getButtonColor returns it
                        // unchanged for matching and saving, while the foreground draws a copy
                        // fitted to the 30x30 button.
                        fgColor = new MattePainter(Utility.proportionateGradient(Utility.stringToGradient(cStr[i]), new Rectangle(dim)));
                        colorBtn.setToolTipText(Res.get("CustomGradient"));
                    }
                    else
                    {
                        // Color(int) builds an opaque color, so getRGB later returns the same
                        // integer that was stored, e.g. "-65536" for pure red.
                        Color c = new Color(Integer.parseInt(cStr[i]));
                        bgColor = new MattePainter(c);
                        fgColor = new MattePainter(c);
                        String name = getColorName(c);
                        // Without a named match the tooltip shows the components, e.g. "255, 0,
                        // 0".
                        if (name == null)
                            colorBtn.setToolTipText(c.getRed() + ", " + c.getGreen() + ", " + c.getBlue());
                        else
                            colorBtn.setToolTipText(name);
                    }
                    colorBtn.setUI(buttonUI);
                    colorBtn.setBorder(border);
                    colorBtn.setBackgroundPainter(new CompoundPainter(bgColor));
                    colorBtn.setForegroundPainter(new CompoundPainter(fgColor));
                    colorBtn.setPreferredSize(dim);
                    colorBtn.setContentAreaFilled(false);
                    colorBtn.setFocusable(false);
                    colorBtn.setOpaque(true);
                    colorBtn.setMargin(new Insets(0, 0, 0, 0));
                    colorBtn.addActionListener(this);
                    colorBtn.addMouseListener(this);
                    colorPanel.add(colorBtn);
                }
            }
        }
    }

    /**
     * Stores an opaque Color or a MultipleGradientPaint as the newest favorite at index 0; other
     * paints, translucent colors and entries already present are ignored.
     */
    public void addFavorite(Paint c)
    {
        String[] cStr = Prefs.getInstance().getPropertyArray("FavoriteColors");
        String colorStr;
        if ((c instanceof Color) && (c.getTransparency() == Transparency.OPAQUE))
        {
            colorStr = String.valueOf(((Color)c).getRGB());
        }
        else if (c instanceof MultipleGradientPaint)
        {
            colorStr = Utility.gradientToString((MultipleGradientPaint)c);
        }
        else
            return;
        if (cStr != null)
        {
            // Duplicates are found by comparing the exact stored strings.
            if (Arrays.asList(cStr).contains(colorStr))
                return;
            // remove oldest if at maximum
            if (cStr.length < MAXFAVORITES)
            {
                // Below the cap the array grows by one with a trailing empty slot that the shift
                // below fills, e.g. [A,B] becomes [A,B,null].
                String[] newArray = new String[cStr.length + 1];
                for (int i = cStr.length - 1; i >= 0; i--)
                    newArray[i] = cStr[i];
                cStr = newArray;
            }
            else
            {
                String msg = Utility.formatRes("MsgFavoritesReachedMsg", MAXFAVORITES);
                MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(), msg, Res.get("Favorites"),
                                                                 "MaxFavColorsReachedKey", true, 450);
                // If the dialog is not confirmed nothing is stored; otherwise the array keeps its
                // length, so the shift below overwrites the last, oldest entry.
                if (!mBox.ok)
                    return;
            }
            // shift down one
            for (int i = cStr.length - 1; i > 0; i--)
                cStr[i] = cStr[i - 1];
        }
        // With no stored list the new entry becomes a one-element array.
        if (cStr == null)
            cStr = new String[1];
        cStr[0] = colorStr;
        Prefs.getInstance().setPropertyArray("FavoriteColors", cStr);
        resetPanel();
    }

    /**
     * Converts the selected button's paint to the same string form addFavorite stores, so it can
     * be matched against Prefs.
     */
    public void removeFavorite()
    {
        if (selected != null)
        {
            Paint paint = getButtonColor(selected);
            String target = null;
            if (paint instanceof Color)
                target = String.valueOf(((Color)paint).getRGB());
            else if (paint instanceof MultipleGradientPaint)
                target = Utility.gradientToString((MultipleGradientPaint)paint);
            removeFavorite(target);
        }
    }

    /**
     * Drops the first stored entry equal to targetColor; a null argument does nothing.
     */
    public void removeFavorite(String targetColor)
    {
        if (targetColor != null)
        {
            int index = -1;
            String[] cStr = Prefs.getInstance().getPropertyArray("FavoriteColors");

            if (cStr != null)
            {
                // Sized one less on the assumption of a match; when no entry matches, this copy is
                // discarded and Prefs stays unchanged.
                String[] newArray = new String[cStr.length - 1];
                int j = 0;
                for (int i = 0; i < cStr.length; i++)
                {
                    // Only the first match is skipped, so any later identical entry is still
                    // copied.
                    if (index == -1 && cStr[i].contentEquals(targetColor))
                        index = i;
                    else if (j < newArray.length)
                        newArray[j++] = cStr[i];
                }
                if (index != -1)
                {
                    // An empty result removes the property instead of storing an empty array.
                    if (newArray.length == 0)
                        Prefs.getInstance().removeProperty("FavoriteColors");
                    else
                        Prefs.getInstance().setPropertyArray("FavoriteColors", newArray);
                }
                // The rebuild runs even when nothing was removed, which also clears the selection.
                resetPanel();
            }
        }
    }

    /**
     * Looks up a Color's name in customColors by its "r,g,b" text; returns null for gradients and
     * for colors with no entry.
     */
    public String getColorName(Paint p)
    {
        String name = null;
        if ((p instanceof Color) && customColors != null)
        {
            Color c = (Color)p;
            String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
            if (customColors != null)
            {
                // look for color name, get the value in custom colors if exists
                int index = ("|" + customColors).indexOf("|" + rgb + ",");
                if (index > -1)
                {
                    int end = customColors.indexOf('|', index);
                    // The name runs from after the comma following rgb to the next "|"; in that
                    // example end is 11, giving the substring from 8 to 11, "Red". An entry with
                    // no "|" after it yields no name.
                    if (end > -1 && (index + rgb.length()) < end)
                    {
                        name = customColors.substring(index + rgb.length() + 1, end);

                        // if set for special name return the following color name
                        if (name.contains("WATERMARK"))
                        {
                            // A name containing "WATERMARK" is replaced by the name at the next
                            // occurrence of the same rgb text, if a "|" follows it.
                            index = customColors.indexOf(rgb, end);
                            if (index > -1)
                            {
                                end = customColors.indexOf('|', index);
                                if (end > -1)
                                    name = customColors.substring(index + rgb.length() + 1, end);
                            }
                        }
                    }
                }
            }
        }

        return name;
    }

    /********************************************************************
     * Action methods
     ********************************************************************/
    public void actionPerformed(ActionEvent e)
    {
        String target;
        Paint paint;
        // Color buttons, popup delete items and the remove button all report here and are told
        // apart by their source.
        if (e.getSource() instanceof JXButton)
        {
            selected = (JXButton)e.getSource();
            paint = getButtonColor(selected);
            if (paint instanceof MultipleGradientPaint)
            {
                // The selection model accepts only a Color, so a gradient contributes its first
                // stop color there while the whole gradient goes to the chooser.
                getColorSelectionModel().setSelectedColor(((MultipleGradientPaint)paint).getColors()[0]);
                chooser.setPaint(paint);
            }
            else if (paint instanceof Color)
                getColorSelectionModel().setSelectedColor((Color)paint);

            // All borders are reset first so only the chosen button keeps the thicker highlight.
            deselectAll();
            selected.setBorder(BorderFactory.createLineBorder(SystemColor.controlHighlight, 2));
            removeBtn.setEnabled(true);
        }
        else if (e.getSource() instanceof JMenuItem)
        {
            // The popup item's action command holds the stored string of the button it was opened
            // for.
            target = ((JMenuItem)e.getSource()).getActionCommand();
            removeFavorite(target);
        }
        else if (e.getSource() == removeBtn)
            removeFavorite();
    }

    /**
     * Restores the one-pixel black border on every button in the grid.
     */
    private void deselectAll()
    {
        Component[] buttons = colorPanel.getComponents();
        Border border = BorderFactory.createLineBorder(Color.BLACK, 1);

        for (int i = 0; i < buttons.length; i++)
        {
            if (buttons[i] instanceof JXButton)
                ((JXButton)buttons[i]).setBorder(border);
        }
    }

    /**
     * Reads the paint in the first MattePainter of the button's background, so it works only on
     * buttons built by buildChooser.
     */
    public Paint getButtonColor(JXButton sourceButton)
    {
        Paint paint = null;
        CompoundPainter<JXButton> compound = (CompoundPainter<JXButton>)sourceButton.getBackgroundPainter();
        MattePainter painter = (MattePainter)compound.getPainters()[0];
        paint = painter.getFillPaint();

        return paint;
    }

    public void mousePressed(MouseEvent e)
    {
        Point m_loc;
        JMenuItem mItem;
        JPopupMenu popup;
        Paint paint;
        String target;
        String tooltip;

        if (e.getSource() instanceof JXButton)
        {
            // Right-click selects the button as a click would, then opens a one-item menu to
            // delete it; the modifier test needs exactly the right button with no keys held,
            // otherwise isPopupTrigger decides.
            if (e.isPopupTrigger() || e.getModifiers() == InputEvent.BUTTON3_MASK)
            {
                popup = new JPopupMenu();
                selected = (JXButton)e.getSource();
                paint = getButtonColor(selected);
                tooltip = selected.getToolTipText();
                target = null;
                if (paint instanceof Color)
                {
                    getColorSelectionModel().setSelectedColor((Color)paint);
                    target = String.valueOf(((Color)paint).getRGB());
                }
                else if (paint instanceof MultipleGradientPaint)
                {
                    getColorSelectionModel().setSelectedColor(((MultipleGradientPaint)paint).getColors()[0]);
                    chooser.setPaint(paint);
                    target = Utility.gradientToString((MultipleGradientPaint)paint);
                }

                deselectAll();
                selected.setBorder(BorderFactory.createLineBorder(SystemColor.controlHighlight, 2));
                removeBtn.setEnabled(true);

                // The label reuses the tooltip: a color name, the components, or the custom
                // gradient text.
                mItem = new JMenuItem("Delete [" + tooltip + "]");
                mItem.setActionCommand(target);
                mItem.addActionListener(this);
                popup.add(mItem);
                m_loc = e.getPoint();
                popup.show(e.getComponent(), m_loc.x, m_loc.y);
            }
        }
        else
        {
            // Any press that is not on a color button clears the selection.
            deselectAll();
            selected = null;
            removeBtn.setEnabled(false);
        }

    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void updateChooser() {}

    @Override
    public String getDisplayName()
    {
        return Res.get("Favorites");
    }

    @Override
    public Icon getSmallDisplayIcon()
    {
        return null;
    }

    @Override
    public Icon getLargeDisplayIcon()
    {
        return null;
    }

    /**
     * Must follow the first buildChooser call, since it uses colorPanel; removeAll comes first
     * because buildChooser only appends buttons.
     */
    public void resetPanel()
    {
        colorPanel.removeAll();
        buildChooser();
        // Lays out and repaints the changed set of buttons.
        colorPanel.updateUI();
        colorPanel.validate();
    }


}

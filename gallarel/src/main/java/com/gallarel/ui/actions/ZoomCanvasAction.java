/*
 * Drives the canvas zoom from three sources: the zoom-in and zoom-out buttons, preset buttons
 * whose action commands are scale strings such as "1.5", and an editable combo box holding
 * percentages. doAction turns each input into a scale string and checks that it lies between 0.01
 * and 10.0. It then applies the value to the canvas or switches to fit-to-window, resizes the
 * rulers, syncs the button group and the combo, saves the combo text to preferences and fires a
 * CANVAS_ZOOM project event. As a ProjectListener it also resets the zoom display when projects
 * open, close or are created. setComboBox must be called before doAction runs, because doAction
 * reads the combo when it saves the value.
 */
package com.gallarel.ui.actions;

import com.gallarel.event.ProjectEvent;
import com.gallarel.event.ProjectListener;
import com.gallarel.framework.AppFrame;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

public class ZoomCanvasAction extends ApplicationAction implements
        ProjectListener
{
    /** Store the canvas zoom percentage in the Preferences context. */
    public static final String CANVASZOOMPERCENTKEY = "CanvasZoomPercent";

    public static final String ZOOM_IN_ICON_KEY = "zoomInIcon";
    public static final String ZOOM_IN_ICON_PRESSED_KEY = "zoomInIconPressed";
    public static final String ZOOM_IN_ICON_ROLLOVER_KEY = "zoomInIconRollover";
    public static final String ZOOM_OUT_ICON_KEY = "zoomOutIcon";
    public static final String ZOOM_OUT_ICON_PRESSED_KEY = "zoomOutIconPressed";
    public static final String ZOOM_OUT_ICON_ROLLOVER_KEY = "zoomOutIconRollover";

    public static final String ZOOM_IN_COMMAND = "in";
    public static final String ZOOM_OUT_COMMAND = "out";
    public static final String ZOOM_75_COMMAND = "0.75";
    public static final String ZOOM_100_COMMAND = "1.0";
    public static final String ZOOM_125_COMMAND = "1.25";
    public static final String ZOOM_150_COMMAND = "1.5";
    public static final String ZOOM_200_COMMAND = "2.0";
    public static final String ZOOM_300_COMMAND = "3.0";
    public static final String ZOOM_400_COMMAND = "4.0";

    /**
     * Step applied to the current scale by zoom in and zoom out: from 1.0, one click in gives 1.25
     * and one click out gives 0.75.
     */
    private static final double ZOOM_INCREMENT = 0.25; // (25%)

    /**
     * Holds the preset buttons, the zoom buttons and clearButton, so at most one of them shows as
     * selected.
     */
    private ButtonGroup zoomGroup;
    private JComboBox zoomCombo;
    /**
     * The button whose action command is "1.0"; addButton captures it and resetZoom reselects it.
     */
    private AbstractButton defaultButton;
    /**
     * Group member tied to no zoom value; selecting it deselects every real zoom button when the
     * current zoom matches none of them.
     */
    private JButton clearButton;

    /**
     * Formats scales with one or two decimals and a '.' separator under any locale. So 1.5 becomes
     * "1.5" and 0.75 stays "0.75", matching the preset command strings and staying readable by
     * Double.parseDouble.
     */
    private final DecimalFormat df = new DecimalFormat("###0.0#",
            DecimalFormatSymbols.getInstance(Locale.ROOT));

    @InjectedResource(key = "CP_zoomIn")
    private ImageIcon zoomInIcon;

    @InjectedResource(key = "CP_zoomInPressed")
    private ImageIcon zoomInIconPressed;

    @InjectedResource(key = "CP_zoomInRollover")
    private ImageIcon zoomInIconRollover;

    @InjectedResource(key = "CP_zoomOut")
    private ImageIcon zoomOutIcon;

    @InjectedResource(key = "CP_zoomOutPressed")
    private ImageIcon zoomOutIconPressed;

    @InjectedResource(key = "CP_zoomOutRollover")
    private ImageIcon zoomOutIconRollover;

    public ZoomCanvasAction()
    {
        this(Res.get("Item_ZoomCanvas"));
    }

    public ZoomCanvasAction(String pName)
    {
        super(pName);

        // Fills the icon fields so the putValue calls below publish loaded images rather than
        // nulls.
        ResourceInjector.get("images").inject(true, this);

        // Set up the icons
        putValue(ZOOM_IN_ICON_KEY, this.zoomInIcon);
        putValue(ZOOM_IN_ICON_PRESSED_KEY, this.zoomInIconPressed);
        putValue(ZOOM_IN_ICON_ROLLOVER_KEY, this.zoomInIconRollover);
        putValue(ZOOM_OUT_ICON_KEY, this.zoomOutIcon);
        putValue(ZOOM_OUT_ICON_PRESSED_KEY, this.zoomOutIconPressed);
        putValue(ZOOM_OUT_ICON_ROLLOVER_KEY, this.zoomOutIconRollover);

        zoomGroup = new ButtonGroup();

        // Add a Clear button to the group
        clearButton = new JButton();
        // Adding the clear button here puts it in the group before any real button, so setZoom can
        // always fall back to it.
        this.addButton(clearButton);
    }

    /**
     * A button whose action command equals "1.0" is remembered as the default; every button,
     * matching or not, joins the group.
     */
    public void addButton(AbstractButton button)
    {
        // We are looking for the 100% Button
        if (button.getActionCommand() != null &&
                button.getActionCommand().contentEquals(ZOOM_100_COMMAND))
        {
            defaultButton = button;
        }
        zoomGroup.add(button);
    }

    public void setComboBox(JComboBox combo)
    {
        this.zoomCombo = combo;
    }

    public JComboBox getComboBox()
    {
        return (this.zoomCombo);
    }

    @Override
    public void actionPerformed(ActionEvent pEvent)
    {
        // JComboBox fires "comboBoxEdited" when its editor commits text and "comboBoxChanged" for
        // the selection. Dropping the edited event keeps one typed value from being applied twice;
        // a null command still goes through.
        String action = pEvent.getActionCommand();
        
        // Ignore events from the JComboBox internal that are added by the L&F editor
        if (action == null || !action.contentEquals("comboBoxEdited"))
        {
            // Let the superclass handle the details.
            super.actionPerformed(pEvent);
        }
    }

    @Override
    public int doAction()
    {
        Double zoom;
        String action;

        if (event != null)
        {
            // Combo path: text such as "150%" loses its percent sign, parses to 150, is divided to
            // 1.5, passes the range check and is formatted back to "1.5". That value is applied
            // below and selects the 150% preset if one exists.
            if (event.getSource().equals(zoomCombo))
            {
                action = (String) zoomCombo.getSelectedItem();
                // User might have entered an empty string.
                if (action == null || action.length() == 0)
                {
                    this.displayInvalidMessage();
                    return 0;
                }

                // User input will be in percent. we need the number only.
                if (action.endsWith("%"))
                {
                    action = action.substring(0, action.length() - 1);
                }

                // Be sure input is a number and between 1% and 1000%
                try
                {
                    zoom = Double.valueOf(action);
                    zoom = zoom / 100;
                    if (!isZoomValid(zoom))
                    {
                        this.displayInvalidMessage();
                        return 0;
                    }
                    action = df.format(zoom);
                }
                catch (NumberFormatException e)
                {
                    // Only Fit to Window may pass as a non-number
                    if (!action.contentEquals(Res.get("Item_ZoomFit")))
                    {
                        this.displayInvalidMessage();
                        return 0;
                    }
                }
                this.setZoom(action);
            }
            else if (event.getActionCommand().equals(ZOOM_IN_COMMAND))
            {
                // Zoom in and zoom out step from the canvas's current horizontal scale. For
                // example, at 10.0 zooming in gives 10.25, which fails the check and shows the
                // warning without changing the zoom.
                Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
                zoom = scale.x + ZOOM_INCREMENT;
                if (!isZoomValid(zoom))
                {
                    this.displayInvalidMessage();
                    return 0;
                }

                action = df.format(zoom);
                this.setZoom(action);
            }
            else if (event.getActionCommand().equals(ZOOM_OUT_COMMAND))
            {
                Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
                zoom = scale.x - ZOOM_INCREMENT;
                if (!isZoomValid(zoom))
                {
                    this.displayInvalidMessage();
                    return 0;
                }

                action = df.format(zoom);
                this.setZoom(action);
            }
            else
            {
                // A preset button's command, such as "2.0", is used as the scale unchanged.
                action = event.getActionCommand();
            }

            // Check for Fit to Window option
            if (action.contentEquals(Res.get("Item_ZoomFit")))
            {
                Builder.mainDialog.getCanvas().setScaleMode(ProjectCanvas.ScaleMode.VARIABLE);
            }
            else
            {
                ProjectCanvas canvas = Builder.mainDialog.getCanvas();
                // Both axes get the same factor, and the canvas switches to FIXED scale mode.
                Double fixedScale = Double.parseDouble(action);
                canvas.setScale(fixedScale, fixedScale);
                Builder.mainDialog.getCanvas().setScaleMode(ProjectCanvas.ScaleMode.FIXED);

                // Adjust the rulers as well
                Dimension canvasSize = canvas.getSize();
                // Rulers, when present, are stretched to the canvas component's current pixel size
                // in each direction.
                Ruler ruler = Builder.mainDialog.getRuler(SwingConstants.HORIZONTAL);
                if (ruler != null)
                    ruler.setRulerLength(canvasSize.width);
                ruler = Builder.mainDialog.getRuler(SwingConstants.VERTICAL);
                if (ruler != null)
                    ruler.setRulerLength(canvasSize.height);
            }

            // Rewrites the combo from the canvas scale, so typed text such as "150.0%" or "150"
            // becomes "150%" before it is saved.
            this.adjustZoomCombo();

            // Save the zoom value in the preferences
            String zoom_value = (String) this.zoomCombo.getSelectedItem();
            // The saved value is the combo text, such as "125%", not the raw scale.
            Prefs.getInstance().setProperty(
                    ZoomCanvasAction.CANVASZOOMPERCENTKEY, zoom_value);

            ((AppFrame) Builder.mainDialog).fireProjectEvent(ProjectEvent.EVENT.CANVAS_ZOOM);
        }
        return 0;
    }

    /**
     * Only changes which button is selected in the group; it does not rescale the canvas.
     */
    public void resetZoom() 
    {
        this.zoomGroup.setSelected(this.defaultButton.getModel(), true);
    }

    @SuppressWarnings("unchecked")
    private void setZoom(String zoom)
    {
        // Selecting clearButton first deselects every zoom button, so if no command equals the
        // value (for example "1.1" from a typed 110%) none stays highlighted. Otherwise the first
        // button whose command matches is selected.
        this.zoomGroup.setSelected(this.clearButton.getModel(), true);
        ArrayList<AbstractButton> buttons = Collections.list(zoomGroup
                .getElements());
        for (AbstractButton button : buttons)
        {
            if (button.getActionCommand().equals(zoom))
            {
                this.zoomGroup.setSelected(button.getModel(), true);
                break;
            }
        }
    }

    /**
     * Shows the current horizontal scale as a whole percentage, truncated, so 1.255 shows as
     * "125%". The action is detached while the item is set so that this update does not fire
     * doAction again.
     */
    public void adjustZoomCombo()
    {
        if (this.zoomCombo != null)
        {
            Point2D.Double scale = Builder.mainDialog.getCanvas().getScale();
            Double zoom = scale.getX();
            zoom = zoom * 100;

            this.zoomCombo.setAction(null);
            this.zoomCombo.setSelectedItem(zoom.intValue() + "%");
            this.zoomCombo.setAction(this);
        }
    }

    public void projectAction(ProjectEvent e)
    {
        // Any value stored under overridezoom turns off the DefaultFitToWindow behaviour for
        // opened and new projects.
        String overRideZoom = Prefs.getInstance().getProperty("overridezoom");
        switch (e.getEvent())
        {
        case OPENED:
            if (FeatureMap.getInstance().get("DefaultFitToWindow")
                    && overRideZoom == null)
            {
                // OPENED passes an extra false argument to setScaleMode that the NEW case omits.
                // Both cases then select a button labelled with the fit-to-window text, if there
                // is one, and sync the combo.
                Builder.mainDialog.getCanvas().setScaleMode(
                        ProjectCanvas.ScaleMode.VARIABLE, false);
                this.setZoom(Res.get("Item_ZoomFit"));
            }
            this.adjustZoomCombo();
            break;

        case CLOSED:
            // After a close, the combo text is emptied without firing doAction, which would
            // otherwise treat the empty text as invalid input.
            this.zoomCombo.setAction(null);
            this.zoomCombo.setSelectedItem("");
            this.zoomCombo.setAction(this);
            break;

        case NEW:
            if (FeatureMap.getInstance().get("DefaultFitToWindow")
                    && overRideZoom == null)
            {
                Builder.mainDialog.getCanvas().setScaleMode(
                        ProjectCanvas.ScaleMode.VARIABLE);
                this.setZoom(Res.get("Item_ZoomFit"));
            }
            this.adjustZoomCombo();
            break;

        default:
            break;
        }
    }

    private void displayInvalidMessage()
    {
        // Deferred with invokeLater so the modal warning appears after the current event finishes.
        // Once it is dismissed, the combo is reset to the canvas's real zoom, discarding the
        // rejected entry.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                String msg = "The canvas zoom must be a percentage between 1% and 1000%.";
                JOptionPane.showMessageDialog(
                        Builder.mainDialog.getFrame(), msg,
                        "Invalid Canvas Zoom", JOptionPane.WARNING_MESSAGE);

                ZoomCanvasAction.this.adjustZoomCombo();
            }
        });
    }
 
    /**
     * Both bounds are inclusive: 0.01 (1%) and 10.0 (1000%) pass, while 0.0 and 10.25 do not.
     */
    private boolean isZoomValid(Double zoom)
    {
        // Valid range is 1% to 1000% ( 0.01 to 10.00)
        return (zoom >= 0.01 && zoom <= 10.00);
    }
}

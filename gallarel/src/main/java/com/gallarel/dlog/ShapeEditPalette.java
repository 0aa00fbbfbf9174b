/*
 * Shows a modal dialog that edits the position and size of one page object and, depending on its
 * kind, up to two shape-specific settings such as star points, polygon sides, corner roundness,
 * frame thickness, line thickness or text spacing. Building the dialog loads the object's boundary
 * into four spinners. Selecting a units radio button then rebuilds the spinner models in that unit
 * through setUnitType. Each later spinner change is converted back to canvas pixels in
 * stateChanged, optionally keeping width and height proportional through the shared aspect field,
 * and written with setObjectRect. Every edit sets the parent component's redraw flag, renders the
 * main canvas and marks the project dirty, and the sliders also post undo edits before changing a
 * property.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.BackgroundObject;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.GroupObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.LineObject;
import com.gallarel.model.LinkObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.QuickTimeUtils;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog is the ChangeListener of the four size spinners and the FocusListener of their editor
 * text fields, so stateChanged and focusGained below serve all four fields.
 */
public class ShapeEditPalette extends JDialog implements ChangeListener, FocusListener {
    private JPanel positionPanel = new JPanel();
    private JPanel panel = new JPanel();
    /**
     * Label above the position fields; initSizeFields replaces its text with the object's original
     * bounds in pixels.
     */
    private JLabel original = new JLabel();
    /**
     * Starting pixel models only. setUnitType gives all four spinners new models as soon as a
     * units radio button is selected, so the value types read in stateChanged come from those
     * later models.
     */
    private JSpinner xField = new JSpinner(new SpinnerNumberModel(0, -10,
            ProjectDefines.CanvasWidth, 1));
    private JSpinner yField = new JSpinner(new SpinnerNumberModel(0, -10,
            ProjectDefines.CanvasHeight, 1));
    /**
     * In these starting models, width and height cannot be set below 1.
     */
    private JSpinner wField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
    private JSpinner hField = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
    private JRadioButton unitRB;
    private JRadioButton pixelRB;
    private JTabbedPane tabPane;
    private JCheckBox keepAspectCB = new JCheckBox();
    /**
     * Boundary width divided by height, used by stateChanged to keep proportions. It is set in the
     * constructor and refreshed when Keep Proportions is checked again, and stays 1.0 when a side
     * is zero. Example: a 200 by 100 boundary gives 2.0.
     */
    private float aspect = 1.0F;
    /**
     * Set while stateChanged writes the partner dimension spinner, so the change event fired by
     * that write is ignored instead of applying a half-updated rectangle.
     */
    private boolean inProcess = false;
    /**
     * Unit shown in the spinners: 0 is the radio button with inches text, 1 is pixels, 2 is
     * millimetres and 3 is centimetres, matching the branches of setUnitType and stateChanged.
     */
    private int rulerUnit = 0;
    /**
     * The object being edited; every listener here reads and writes it directly.
     */
    private PageObject currObj;

    /**
     * Builds the dialog for obj and centres it on frame. Any exception while building is handed to
     * ErrorHandler.handleError and skips the remaining steps. This includes a ruler-units
     * preference that Integer.valueOf cannot parse.
     */
    public ShapeEditPalette(Frame frame, PageObject obj) {
        super(frame);

        try {
            // Must be set before jbInit, because building the panels reads the object's kind,
            // boundary and properties.
            currObj = obj;
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            jbInit();
            pack();
            setLocationRelativeTo(frame);

            // Float division, so a zero height gives Infinity or NaN rather than an exception; the
            // check below then falls back to 1.0.
            Rectangle r = obj.getBoundary();
            aspect = (float) r.width / (float) r.height;

            if (r.width == 0 || r.height == 0) {
                aspect = 1.0F;
            }
        } catch (Exception exception) {
            ErrorHandler.handleError(exception);
        }
    }

    /**
     * Always reports true; no check is made on the object.
     */
    public boolean isSupported() {
        boolean supported = true;

        return supported;
    }

    /**
     * Builds the dialog in a fixed order: title, tabs, position panel, units buttons, size fields,
     * unit selection, proportion box, then the kind-specific controls. initSizeFields runs before
     * a units button is selected, so the spinners already carry this dialog's listeners when the
     * selection triggers setUnitType.
     */
    private void jbInit() throws Exception {
        setModal(true);
        setResizable(false);

        // Fallback title word when none of the checks below match; the first matching instanceof
        // check wins.
        String objStr = Res.get("Common.Embellishment");

        if (currObj instanceof ImageObject) {
            objStr = Res.get("ImageOb");
        } else if (currObj instanceof LineObject) {
            objStr = "Line";
        } else if (currObj instanceof StampObject) {
            objStr = Res.get("StampOb");
        } else if (currObj instanceof BackgroundObject) {
            objStr = Res.get("Mix_Background");
        } else if (currObj instanceof ShapeObject) {
            objStr = Res.get("ShapeObject.ValidateType");
        } else if (currObj instanceof TextObject) {
            objStr = Res.get("TextObs");
        } else if (currObj instanceof LinkObject) {
            objStr = Res.get("Link");
        } else if (currObj instanceof GroupObject) {
            objStr = Res.get("GroupOb");
        }

        setTitle(Res.format("ShapeEditPallette.Title", objStr));

        // Ten-pixel margin around the tabbed pane.
        Border emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        tabPane = new JTabbedPane();
        tabPane.setBorder(emptyBorder);

        JPanel sizePanel = new JPanel();
        // The info panel is built for every object, even when the check below leaves its tab out.
        JPanel infoPanel = getInfoPanel();

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabPane, BorderLayout.CENTER);

        sizePanel.setLayout(new BorderLayout());
        sizePanel.add(positionPanel, BorderLayout.NORTH);
        sizePanel.add(keepAspectCB, BorderLayout.CENTER);
        sizePanel.add(panel, BorderLayout.SOUTH);

        tabPane.add(sizePanel, "Size");
        // No reason for info panel in these cases
        if (!(currObj instanceof ShapeObject)
            && !(currObj instanceof TextObject)
            && !(currObj instanceof LinkObject)
            && !(currObj instanceof GroupObject)) {
            // Only objects that are not shapes, text, links or groups get the Info tab;
            // getInfoPanel adds file details only for image, embellishment, stamp and background
            // objects.
            tabPane.add(infoPanel, "Info");
        }
        tabPane.setFocusable(false);	// so that the palette focus is correct.

        positionPanel.setLayout(new BorderLayout(10, 10));
        positionPanel.setBorder(BorderFactory
                .createEmptyBorder(12, 12, 10, 10));

        // positionPanel has 3 rows: original bounds with the units radio,
        // the x,y fields and the w,h fields.

        // Prep original label text
        Font font = original.getFont();
        // Plain 11-point copy of the label's font, used for the original-bounds text.
        Font lblFont = new Font(font.getName(), Font.PLAIN, 11);
        original.setText(Res.get("ShapeEditPallette.Original"));
        original.setFont(lblFont);

        original.setHorizontalAlignment(JLabel.CENTER);
        Box aBox = Box.createHorizontalBox();
        aBox.add(original);

        // Allow for units toggle
        ItemListener unitListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Shared by both radio buttons, so a switch fires it for the deselected and the
                // selected button, and each call ends in setUnitType. Pixels always gives 1. The
                // other button takes the saved ruler unit unless that is 1, in which case it uses
                // the inch-labelled unit 0. Example: a saved 3 gives 3, a saved 1 gives 0.
                if (pixelRB.isSelected()) {
                    rulerUnit = 1;
                } else {
                    rulerUnit = 0;

                    if (Prefs.getInstance() != null) {
                        String str = Prefs.getInstance().getProperty(
                                "RulerUnits");

                        if (str != null) {
                            int unit = Integer.valueOf(str);

                            if (unit != 1) {
                                rulerUnit = unit;
                            }
                        }
                    }
                }

                // Rebuilds the spinner models in the new unit from the object's current boundary.
                setUnitType();
            }
        };

        // Its text is replaced below with millimetre or centimetre text when the saved ruler unit
        // is 2 or 3.
        unitRB = new JRadioButton(Res.get("UnitInches"));
        // Not focusable, like the other controls here, so focus stays with the size spinners.
        unitRB.setFocusable(false);
        unitRB.addItemListener(unitListener);
        pixelRB = new JRadioButton(Res.get("UnitPixels"));
        pixelRB.setFocusable(false);
        pixelRB.addItemListener(unitListener);

        // The group makes the two buttons mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(unitRB);
        group.add(pixelRB);

        Box unitsBox = Box.createHorizontalBox();
        unitsBox.add(new JLabel("Units:"));
        unitsBox.add(Box.createHorizontalStrut(4));
        unitsBox.add(unitRB);
        unitsBox.add(Box.createHorizontalStrut(4));
        unitsBox.add(pixelRB);
        unitsBox.add(Box.createHorizontalGlue());

        Box topBox = Box.createVerticalBox();	// vertical stacker
        topBox.add(aBox);	// add label box to the stacker
        topBox.add(Box.createVerticalStrut(10));	// add preceeding space
        topBox.add(unitsBox);	// add next radio control
        topBox.add(Box.createVerticalStrut(10));	// add some trailing space
        positionPanel.add(topBox, BorderLayout.NORTH);

        // now the field are safely below this.
        Dimension fieldSize = new Dimension(80, 30);
        // Equal preferred sizes keep the X/Y and W/H rows aligned.
        xField.setPreferredSize(fieldSize);
        yField.setPreferredSize(fieldSize);
        hField.setPreferredSize(fieldSize);
        wField.setPreferredSize(fieldSize);

        Box xyBox = Box.createHorizontalBox();
        xyBox.add(new JLabel("X:"));
        xyBox.add(Box.createHorizontalStrut(4));
        xyBox.add(xField);
        xyBox.add(Box.createHorizontalStrut(20));
        xyBox.add(new JLabel("Y:"));
        xyBox.add(Box.createHorizontalStrut(4));
        xyBox.add(yField);
        positionPanel.add(xyBox, BorderLayout.CENTER);

        Box whBox = Box.createHorizontalBox();
        whBox.add(new JLabel("W:"));
        whBox.add(Box.createHorizontalStrut(4));
        whBox.add(wField);
        whBox.add(Box.createHorizontalStrut(20));
        whBox.add(new JLabel("H:"));
        whBox.add(Box.createHorizontalStrut(4));
        whBox.add(hField);

        positionPanel.add(whBox, BorderLayout.SOUTH);

        // Loads the boundary and attaches the change listeners while the pixel models are still in
        // place.
        initSizeFields();

        // Reset, then read from the preferences; without a Prefs instance or a saved value the
        // default 0 stays.
        rulerUnit = 0;

        String str = null;

        if (Prefs.getInstance() != null) {
            str = Prefs.getInstance().getProperty("RulerUnits");
        }

        if (str != null) {
            rulerUnit = Integer.valueOf(str);
        }

        // Selecting a button fires the shared ItemListener, which sets rulerUnit again and calls
        // setUnitType. Any saved value other than 0, 2 or 3 selects pixels.
        if (rulerUnit == 0) {
            unitRB.setSelected(true);
        } else if (rulerUnit == 2) {
            // remove "(inches)" text as it is no longer needed
            unitRB.setText(Res.get("UnitMillimeters"));
            unitRB.setSelected(true);
        } else if (rulerUnit == 3) {
            unitRB.setText(Res.get("UnitCentimeters"));
            unitRB.setSelected(true);
        } else {
            pixelRB.setSelected(true);
        }

        keepAspectCB.setText(Res.get("ShapeEditPallette.KeepProportions"));
        // Proportions are kept by default; initLineEdit clears this for lines.
        keepAspectCB.setSelected(true);
        keepAspectCB.setFocusable(false);
        keepAspectCB.setBorder(BorderFactory.createEmptyBorder(2, 12,
                10, 10));

        // For stamps the box is hidden but stays selected, so resizing a stamp still keeps its
        // proportions.
        if (currObj instanceof StampObject) {
            keepAspectCB.setVisible(false);
        }

        // With the MaintainPhotoAspectRatio feature on, an image object that has a current image
        // gets a disabled, still-checked box, so its proportions cannot be unlocked here.
        if (FeatureMap.getInstance().get("MaintainPhotoAspectRatio")
                && currObj instanceof ImageObject) {
            if (((ImageObject) currObj).getCurrentImage() != null) {
                keepAspectCB.setEnabled(false);
            }
        }

        // Re-checking the box re-reads the boundary, so the ratio matches the object's current
        // shape rather than its shape when the dialog opened. Unchecking leaves aspect unchanged.
        keepAspectCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (keepAspectCB.isSelected()) {
                    Rectangle r = currObj.getBoundary();

                    if (r.width != 0 && r.height != 0) {
                        aspect = (float) r.width / (float) r.height;
                    }
                }
            }
        });

        // Holds the kind-specific controls below the proportion box; it stays empty for objects
        // that get none.
        panel.setLayout(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 10));

        // Shapes and images with a type property get a type-specific editor; types other than
        // star, polygon, rounded rectangle and photo frame get none.
        if (currObj.getPropertyValue("type") != null
                && (currObj instanceof ShapeObject || currObj instanceof ImageObject)) {
            int type = currObj.getPropertyValueInt("type");

            if (type == ShapeObject.starType) {
                initStarEdit();
            } else if (type == ShapeObject.polygonType) {
                initPolygonEdit();
            } else if (type == ShapeObject.roundRectType) {
                initRoundRectEdit();
            } else if (type == ShapeObject.photoFrameType) {
                initPhotoFrameEdit();
            }
        } else if (currObj instanceof LineObject) {
            initLineEdit();
        } else if (currObj instanceof TextObject
                && currObj.getPropertyValue("shape") != null) {
            initTextBorderEdit();
        }

        new SetDialogDefault(this);
    }

    /**
     * Builds the Info tab. Row 0 holds the Original label and rows 1 to 2 a wrapping read-only
     * area with the original file name. File-based objects can also get rows 3 and 4 with the
     * pixel size and resolution.
     */
    private JPanel getInfoPanel() {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridBagLayout());

        // Create the common 11pt label
        Font font = original.getFont();
        Font lblFont = new Font(font.getName(), Font.PLAIN, 11);

        JLabel originLbl = new JLabel();
        originLbl.setFont(lblFont);
        originLbl.setText("Original:");

        // Read-only and transparent, so it looks like a label but still wraps long names.
        JTextArea origin = new JTextArea();
        origin.setEditable(false);
        origin.setLineWrap(true);
        origin.setWrapStyleWord(false);
        origin.setFont(lblFont);
        origin.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(10, 10, 0, 6);
        infoPanel.add(originLbl, c);

        c = new GridBagConstraints();
        c.gridy = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        c.weighty = 1;
        c.gridheight = 2;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 10, 0, 10);
        infoPanel.add(origin, c);

        // The project's object folder is where the high-resolution file name below is looked up.
        Project project = ProjectUtils.getCurrentProject(currObj.getParentComponent());
        String objDir = project.projUtils.getProjectObjectFolder();

        if (currObj instanceof ImageObject
                || currObj instanceof EmbellishObject
                || currObj instanceof StampObject
                || currObj instanceof BackgroundObject) {

            String oFileName = currObj.getPropertyValue("originalFile");
            String hResFName = currObj.getPropertyValue("hiresFileName");

            // Falls back to the plain file name when no high-resolution name is stored.
            if (hResFName == null) {
                hResFName = currObj.getPropertyValue("fileName");
            }

            // Only the stripped name is shown; with no originalFile property the area stays empty.
            if (oFileName != null) {
                origin.setText(FileUtils.stripDownPath(oFileName));
            }
            Rectangle rect = new Rectangle();
            Point resolution = new Point();
            boolean isSVG = false;

            // Only the ending is checked, so any name ending in svg or svgz gets no size or
            // resolution rows.
            if (hResFName != null) {
                if (hResFName.endsWith("svg") || hResFName.endsWith("svgz")) {
                    isSVG = true;
                }
            }

            try {
                // The size and resolution rows appear only when there is a file name, the file is
                // not svg and QuickTime is installed. rect and resolution are passed in empty, and
                // their fields are read back for the labels, for example 1200x800.
                if (hResFName != null && isSVG != true && Utility.isQuickTimeInstalled()) {
                    QuickTimeUtils.getImageSizeAndResolution(objDir + File.separator
                            + hResFName, rect, resolution);

                    JLabel sizeLbl = new JLabel("Size:");
                    sizeLbl.setFont(lblFont);
                    JLabel resLbl = new JLabel("Resolution:");
                    resLbl.setFont(lblFont);
                    JLabel size = new JLabel(rect.width + "x" + rect.height);
                    size.setFont(lblFont);
                    JLabel res = new JLabel(resolution.x + "x" + resolution.y);
                    res.setFont(lblFont);

                    c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 3;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.insets = new Insets(10, 10, 0, 6);
                    infoPanel.add(sizeLbl, c);

                    c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 3;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.insets = new Insets(10, 0, 0, 0);
                    infoPanel.add(size, c);

                    c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 4;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.insets = new Insets(10, 10, 0, 6);
                    c.weighty = 3;

                    infoPanel.add(resLbl, c);

                    c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 4;
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.insets = new Insets(10, 0, 0, 0);
                    infoPanel.add(res, c);
                }
            } catch (Exception ex) {
                // A failure while reading the file is logged, and the panel is still returned with
                // the rows already added.
                ErrorHandler.logError(ex);
            }
        }
        return infoPanel;
    }

    /**
     * Star editor with a points slider from 4 to 20 and a depth slider from 1 to 17, both stored
     * as int properties. A stored 0 counts as unset and shows the defaults 5 and 9.
     */
    private void initStarEdit() {
        JPanel top = new JPanel(new BorderLayout());
        JLabel pointsLbl = new JLabel(Res.get("ShapeEditPallette.StarPoints"));
        JSlider pointsSlider = new JSlider(JSlider.HORIZONTAL, 4, 20,
                5);

        pointsSlider.setMajorTickSpacing(2);
        pointsSlider.setMinorTickSpacing(1);
        pointsSlider.setPaintLabels(true);
        pointsSlider.setPaintTicks(true);
        pointsSlider.setFocusable(false);
        pointsSlider.setOpaque(false);
        pointsSlider.setSnapToTicks(true);

        int value = currObj.getPropertyValueInt("sides");
        // Example: sides 0 shows 5, sides 7 shows 7.
        pointsSlider.setValue(value == 0 ? 5 : value);

        pointsSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                // Acts only on the final value once dragging ends, so one drag posts one undo
                // edit.
                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj.getPropertyValueInt("sides");

                    // The undo edit records the old value before it is overwritten, and only when
                    // the value really changes; the property is written either way.
                    if (oldV != value) {
                        Builder.mainDialog
                                .getUndo()
                                .postEdit(
                                new Undo_PropertyEdit(
                                currObj,
                                Res.get("ShapeEditPallette.PointsChange"),
                                "sides", oldV));
                    }

                    currObj.setPropertyValueInt("sides", value);

                    // The shadow is reset because the outline changed. For images it is the
                    // embedded shape's shadow.
                    if (currObj instanceof ImageObject) {
                        ((ImageObject) currObj).getShape().resetShadow();
                    }

                    if (currObj instanceof ShapeObject) {
                        ((ShapeObject) currObj).resetShadow();
                    }

                    // Like every editor here, this sets the parent's redraw flag, repaints the
                    // main canvas and marks the project dirty.
                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        JPanel bottom = new JPanel(new BorderLayout());
        JLabel depthLbl = new JLabel(Res.get("ShapeEditPallette.StarDepth"));
        // Range 1 to 17 with 9 as default; tick labels are not painted.
        JSlider depthSlider = new JSlider(JSlider.HORIZONTAL, 1, 17, 9);

        depthSlider.setMajorTickSpacing(1);
        depthSlider.setPaintLabels(false);
        depthSlider.setPaintTicks(true);
        depthSlider.setFocusable(false);
        depthSlider.setOpaque(false);
        depthSlider.setSnapToTicks(true);

        value = currObj.getPropertyValueInt("starDepth");
        depthSlider.setValue(value == 0 ? 9 : value);

        depthSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj.getPropertyValueInt("starDepth");

                    if (oldV != value) {
                        Builder.mainDialog.getUndo().postEdit(
                                new Undo_PropertyEdit(currObj,
                                Res.get("ShapeEditPallette.Depth"),
                                "starDepth", oldV));
                    }

                    currObj.setPropertyValueInt("starDepth", value);

                    // Exclusive branches, so each object's shadow is reset once.
                    if (currObj instanceof ImageObject) {
                        ((ImageObject) currObj).getShape().resetShadow();
                    } else if (currObj instanceof ShapeObject) {
                        ((ShapeObject) currObj).resetShadow();
                    }

                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        top.add(pointsLbl, BorderLayout.NORTH);
        top.add(pointsSlider, BorderLayout.CENTER);
        bottom.add(depthLbl, BorderLayout.NORTH);
        bottom.add(depthSlider, BorderLayout.CENTER);
        panel.add(top, BorderLayout.NORTH);
        panel.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Polygon editor with one sides slider from 4 to 20. It uses the same sides property and
     * default of 5 as the star editor.
     */
    private void initPolygonEdit() {
        JLabel sidesLbl = new JLabel(Res.get("ShapeEditPallette.PolygonSides"));
        JSlider sidesSlider = new JSlider(JSlider.HORIZONTAL, 4,
                20, 5);

        sidesSlider.setMajorTickSpacing(2);
        sidesSlider.setMinorTickSpacing(1);
        sidesSlider.setPaintLabels(true);
        sidesSlider.setPaintTicks(true);
        sidesSlider.setFocusable(false);
        sidesSlider.setOpaque(false);
        sidesSlider.setSnapToTicks(true);

        int value = currObj.getPropertyValueInt("sides");

        sidesSlider.setValue(value == 0 ? 5 : value);

        sidesSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj.getPropertyValueInt("sides");

                    if (oldV != value) {
                        Builder.mainDialog.getUndo().postEdit(
                                new Undo_PropertyEdit(currObj,
                                Res.get("ShapeEditPallette.SidesChange"),
                                "sides", oldV));
                    }

                    currObj.setPropertyValueInt("sides", value);

                    if (currObj instanceof ImageObject) {
                        ((ImageObject) currObj).getShape().resetShadow();
                    } else if (currObj instanceof ShapeObject) {
                        ((ShapeObject) currObj).resetShadow();
                    }

                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        panel.add(sidesLbl, BorderLayout.NORTH);
        panel.add(sidesSlider, BorderLayout.CENTER);
    }

    /**
     * Corner-roundness editor from 20 to 100 without snapping, stored as cornerRounding; 0 counts
     * as unset and shows 30.
     */
    private void initRoundRectEdit() {
        JLabel roundLbl = new JLabel(Res.get("ShapeEditPallette.CornerRoundness"));
        JSlider roundSlider = new JSlider(JSlider.HORIZONTAL, 20, 100,
                30);

        roundSlider.setMinorTickSpacing(5);
        roundSlider.setMajorTickSpacing(10);
        roundSlider.setPaintLabels(true);
        roundSlider.setPaintTicks(true);
        roundSlider.setFocusable(false);
        roundSlider.setOpaque(false);
        roundSlider.setSnapToTicks(false);

        int value = currObj.getPropertyValueInt("cornerRounding");
        roundSlider.setValue(value == 0 ? 30 : value);

        roundSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj.getPropertyValueInt("cornerRounding");

                    if (oldV != value) {
                        Builder.mainDialog
                                .getUndo()
                                .postEdit(
                                new Undo_PropertyEdit(
                                currObj,
                                Res.get("ShapeEditPallette.RoundnessChange"),
                                "cornerRounding", oldV));
                    }

                    currObj.setPropertyValueInt("cornerRounding", value);

                    if (currObj instanceof ImageObject) {
                        ((ImageObject) currObj).getShape().resetShadow();
                    } else if (currObj instanceof ShapeObject) {
                        ((ShapeObject) currObj).resetShadow();
                    }

                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        panel.add(roundLbl, BorderLayout.NORTH);
        panel.add(roundSlider, BorderLayout.CENTER);
    }

    /**
     * Frame-thickness editor from 1 to 101, stored as frameWidth; 0 counts as unset and shows 31.
     */
    private void initPhotoFrameEdit() {
        JLabel thickLbl = new JLabel(Res.get("ShapeEditPallette.FrameThickness"));

        Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();

        // A fresh table replaces the one just created; only this one is given to the slider.
        labelTable = new Hashtable<Integer, JLabel>();
        // Each key sits one above the number it shows, for example key 21 shows 20 and 101 shows
        // 100. The labels therefore fall on the major ticks, which start at 1 and repeat every 20.
        labelTable.put(new Integer(1), new JLabel("1"));
        labelTable.put(new Integer(21), new JLabel("20"));
        labelTable.put(new Integer(41), new JLabel("40"));
        labelTable.put(new Integer(61), new JLabel("60"));
        labelTable.put(new Integer(81), new JLabel("80"));
        labelTable.put(new Integer(101), new JLabel("100"));

        JSlider thickSlider = new JSlider(JSlider.HORIZONTAL, 1,
                101, 31);

        thickSlider.setMajorTickSpacing(20);
        thickSlider.setMinorTickSpacing(10);
        thickSlider.setPaintLabels(true);
        thickSlider.setLabelTable(labelTable);
        thickSlider.setPaintTicks(true);
        thickSlider.setFocusable(false);
        thickSlider.setOpaque(false);
        thickSlider.setSnapToTicks(false);

        int value = currObj.getPropertyValueInt("frameWidth");
        thickSlider.setValue(value == 0 ? 31 : value);

        thickSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj.getPropertyValueInt("frameWidth");

                    if (oldV != value) {
                        Builder.mainDialog
                                .getUndo()
                                .postEdit(
                                new Undo_PropertyEdit(
                                currObj,
                                Res.get("ShapeEditPallette.FrameChange"),
                                "frameWidth", oldV));
                    }

                    currObj.setPropertyValueInt("frameWidth", value);

                    if (currObj instanceof ImageObject) {
                        ((ImageObject) currObj).getShape().resetShadow();
                    } else if (currObj instanceof ShapeObject) {
                        ((ShapeObject) currObj).resetShadow();
                    }

                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        panel.add(thickLbl, BorderLayout.NORTH);
        panel.add(thickSlider, BorderLayout.CENTER);
    }

    /**
     * Line editor with a thickness slider from 1 to 20, stored as outlineThickness, and a Hide
     * Line box shown only for lines whose id is above 0.
     */
    private void initLineEdit() {
        JLabel thickLbl = new JLabel(Res.get("ShapeEditPallette.LineThickness"));
        JSlider thickSlider = new JSlider(JSlider.HORIZONTAL, 1, 20,
                1);

        thickSlider.setMajorTickSpacing(2);
        thickSlider.setMinorTickSpacing(1);
        thickSlider.setPaintLabels(true);
        thickSlider.setPaintTicks(true);
        thickSlider.setFocusable(false);
        thickSlider.setOpaque(false);
        thickSlider.setSnapToTicks(true);

        int value = currObj.getPropertyValueInt("outlineThickness");
        // A stored 0 counts as unset and shows 1.
        thickSlider.setValue(value == 0 ? 1 : value);

        thickSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JSlider slider = (JSlider) e.getSource();

                if (!slider.getValueIsAdjusting()) {
                    int value = slider.getValue();
                    int oldV = currObj
                            .getPropertyValueInt("outlineThickness");

                    if (oldV != value) {
                        Builder.mainDialog
                                .getUndo()
                                .postEdit(
                                new Undo_PropertyEdit(
                                currObj,
                                Res.get("ShapeEditPallette.LineChange"),
                                "outlineThickness", oldV));
                    }

                    // The LineObject cast below holds because this editor is built only when
                    // currObj is a LineObject.
                    currObj.setPropertyValueInt("outlineThickness", value);
                    ((LineObject) currObj).resetShadow();
                    currObj.getParentComponent().redraw = true;
                    Builder.mainDialog.getCanvas().render();
                    Builder.mainDialog.setProjectDirty();
                }
            }
        });

        boolean showHideLine = false;

        // With an id of 0 or below, the box is still created and wired but never added to the
        // panel.
        if (currObj.getPropertyValueInt("id") > 0) {
            showHideLine = true;
        }

        final JCheckBox hideLine = new JCheckBox("Hide Line");
        hideLine.setFocusable(false);
        hideLine.setSelected(currObj.getPropertyValueBoolean("hideLine"));
        // Writes hideLine straight to the object; no undo edit is posted for this toggle.
        hideLine.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                currObj.setPropertyValueBoolean("hideLine",
                        hideLine.isSelected());
                currObj.getParentComponent().redraw = true;
                Builder.mainDialog.getCanvas().render();
                Builder.mainDialog.setProjectDirty();
            }
        });

        Box lblBox = Box.createHorizontalBox();
        lblBox.add(thickLbl);
        lblBox.add(Box.createHorizontalGlue());

        if (showHideLine) {
            lblBox.add(hideLine);
        }

        lblBox.add(Box.createHorizontalStrut(10));

        // Lines start with proportions unlocked, so width and height edits are independent unless
        // the box is checked.
        keepAspectCB.setSelected(false);

        panel.add(lblBox, BorderLayout.NORTH);
        panel.add(thickSlider, BorderLayout.CENTER);
    }

    /**
     * Text-spacing spinner from 0 to 12 in steps of 0.1 for the fontKern property. The starting
     * value comes from the object and must lie within 0 to 12, or the SpinnerNumberModel
     * constructor throws.
     */
    private void initTextBorderEdit() {
        JLabel kernLbl = new JLabel(Res.get("ShapeEditPallette.TextSpacing"));
        double kern = currObj.getPropertyValueDouble("fontKern");
        JSpinner kernField = new JSpinner(new SpinnerNumberModel(kern, 0.0D, 12.0D, 0.1D));
        kernField.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Each change, including each arrow step, is applied at once with no undo edit.
                Double value = (Double) ((JSpinner) e.getSource()).getValue();
                currObj.setPropertyValueDouble("fontKern", value.doubleValue());
                currObj.getParentComponent().redraw = true;
                Builder.mainDialog.getCanvas().render();
                Builder.mainDialog.setProjectDirty();
            }
        });

        Box middle = Box.createHorizontalBox();
        middle.add(kernLbl);
        middle.add(Box.createHorizontalStrut(10));
        middle.add(kernField);
        middle.add(Box.createHorizontalGlue());
        panel.add(middle, BorderLayout.NORTH);
    }

    /**
     * Fills the spinners from the boundary in pixels, then registers this dialog as their change
     * listener. Setting the values first means those settings trigger no edit.
     */
    private void initSizeFields() {
        Rectangle r = currObj.getBoundary();

        // The original bounds are always shown in pixels, whatever unit is chosen later.
        original.setText(Res.format("ShapeEditPallette.OriginalBounds", r.x,
                r.y, r.width, r.height));
        xField.setValue(new Integer(r.x));
        yField.setValue(new Integer(r.y));
        wField.setValue(new Integer(r.width));
        hField.setValue(new Integer(r.height));

        xField.addChangeListener(this);
        yField.addChangeListener(this);
        wField.addChangeListener(this);
        hField.addChangeListener(this);
    }

    /**
     * Rebuilds all four spinner models for rulerUnit from the current boundary. Pixels are
     * converted using the canvas size and the maximum print size divided by 300. The focus
     * listener is removed from the old editor text fields first and added to the new ones
     * afterwards, because setModel gives a spinner without an explicitly set editor a new editor.
     */
    private void setUnitType() {
        ((JSpinner.DefaultEditor) xField.getEditor()).getTextField()
                .removeFocusListener(this);
        ((JSpinner.DefaultEditor) yField.getEditor()).getTextField()
                .removeFocusListener(this);
        ((JSpinner.DefaultEditor) wField.getEditor()).getTextField()
                .removeFocusListener(this);
        ((JSpinner.DefaultEditor) hField.getEditor()).getTextField()
                .removeFocusListener(this);

        Rectangle r = currObj.getBoundary();

        // In each non-pixel branch, this size divided by 300 is the full canvas extent in the
        // chosen unit.
        Dimension dim = ProjectDefines.getMaxPrintSize();

        // Pixels use integer models. The lower bound for x and y is minus the pixel count of one
        // unit. Example: CanvasWidth 1000 and a print width of 3000 give width 10 and wInch 100,
        // so x can go down to -100, matching -1.0 in unit 0.
        if (rulerUnit == 1) {
            double width = dim.getWidth() / 300.0;
            double height = dim.getHeight() / 300.0;

            int wInch = (int) Math.round(ProjectDefines.CanvasWidth / width);
            int hInch = (int) Math.round(ProjectDefines.CanvasHeight / height);

            // Clamped so the starting value is not below the model's minimum, which the
            // SpinnerNumberModel constructor would reject.
            r.x = Math.max(r.x, -wInch);
            r.y = Math.max(r.y, -hInch);

            xField.setModel(new SpinnerNumberModel(r.x, -wInch,
                    ProjectDefines.CanvasWidth, 1));
            yField.setModel(new SpinnerNumberModel(r.y, -hInch, ProjectDefines.CanvasHeight, 1));
            // Width and height start at 1 or more for the same reason.
            wField.setModel(new SpinnerNumberModel(Math.max(r.width, 1), 1, Integer.MAX_VALUE, 1));
            hField.setModel(new SpinnerNumberModel(Math.max(r.height, 1), 1, Integer.MAX_VALUE, 1));
        } else if (rulerUnit == 0) {
            // Unit 0 uses doubles in steps of 0.01, with position running from -1.0 to the full
            // extent. Example with CanvasWidth 1000 and width 10: r.x 250 becomes 2.5 and r.width
            // 40 becomes 0.4.
            double width = dim.getWidth() / 300.0;
            double height = dim.getHeight() / 300.0;

            double x = Math.max((double) r.x / (double) ProjectDefines.CanvasWidth
                    * width, -1.0);
            double y = Math.max((double) r.y / ProjectDefines.CanvasHeight * height, -1.0);
            double w = (double) r.width / (double) ProjectDefines.CanvasWidth
                    * width;
            double h = (double) r.height / ProjectDefines.CanvasHeight * height;

            // Kept at 0.01 or more, so a zero-sized object still fits the model's minimum.
            w = Math.max(w, .01D);
            h = Math.max(h, .01D);

            xField.setModel(new SpinnerNumberModel(x, -1.0, width, .01));
            yField.setModel(new SpinnerNumberModel(y, -1.0, height, .01));
            wField.setModel(new SpinnerNumberModel(w, .01D, Integer.MAX_VALUE, .01D));
            hField.setModel(new SpinnerNumberModel(h, .01D, Integer.MAX_VALUE, .01D));
        } else if ((rulerUnit == 2) || (rulerUnit == 3)) {
            // Millimetres and centimetres reuse the unit-0 conversion times 25.4 or 2.54, in steps
            // of 0.1 or 0.01. Position may go down to minus one multiplier in either unit.
            double multi = 25.4;
            double inc = .1;

            if (rulerUnit == 3) {
                multi = 2.54;
                inc = .01;
            }

            // Example: width 10 as above times 25.4 gives 254 for millimetres.
            double width = dim.getWidth() / 300.0 * multi;
            double height = dim.getHeight() / 300.0 * multi;
            double x = Math.max((double) r.x / (double) ProjectDefines.CanvasWidth
                    * width, -1.0 * multi);
            double y = Math.max((double) r.y / ProjectDefines.CanvasHeight * height, -1.0 * multi);
            double w = (double) r.width / (double) ProjectDefines.CanvasWidth
                    * width;
            double h = (double) r.height / ProjectDefines.CanvasHeight * height;

            w = Math.max(w, .01D);
            h = Math.max(h, .01D);

            xField.setModel(new SpinnerNumberModel(x, -1.0 * multi, width, inc));
            yField.setModel(new SpinnerNumberModel(y, -1.0 * multi, height, inc));
            wField.setModel(new SpinnerNumberModel(w, .01D, Integer.MAX_VALUE, inc));
            hField.setModel(new SpinnerNumberModel(h, .01D, Integer.MAX_VALUE, inc));
        }

        ((JSpinner.DefaultEditor) xField.getEditor()).getTextField()
                .addFocusListener(this);
        ((JSpinner.DefaultEditor) yField.getEditor()).getTextField()
                .addFocusListener(this);
        ((JSpinner.DefaultEditor) wField.getEditor()).getTextField()
                .addFocusListener(this);
        ((JSpinner.DefaultEditor) hField.getEditor()).getTextField()
                .addFocusListener(this);

        // Moves focus to X, whose focusGained then selects its text.
        xField.requestFocus();
    }

    /**
     * Converts all four spinner values back to pixels and applies them as one rectangle. The casts
     * rely on setUnitType: Integer models for pixels, Double models for units 0, 2 and 3. When W
     * or H changes with proportions kept, the other field is rewritten under inProcess, so its own
     * event is skipped.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (!inProcess) {
            Object source = e.getSource();
            int x, y, w, h;

            // Inverse of the unit-0 branch of setUnitType: with CanvasWidth 1000 and width 10, a
            // value of 2.5 rounds back to 250.
            if (rulerUnit == 0) {
                Dimension dim = ProjectDefines.getMaxPrintSize();
                double width = dim.getWidth() / 300.0;
                double height = dim.getHeight() / 300.0;

                Double value = (Double) xField.getValue();
                x = (int) Math.round((double) ProjectDefines.CanvasWidth
                        / width * value.doubleValue());
                value = (Double) yField.getValue();
                y = (int) Math.round(ProjectDefines.CanvasHeight / height * value.doubleValue());
                value = (Double) wField.getValue();
                w = (int) Math.round((double) ProjectDefines.CanvasWidth
                        / width * value.doubleValue());
                value = (Double) hField.getValue();
                h = (int) Math.round(ProjectDefines.CanvasHeight / height * value.doubleValue());
            } else if ((rulerUnit != 2) && (rulerUnit != 3)) {
                Integer value = (Integer) xField.getValue();
                x = value.intValue();
                value = (Integer) yField.getValue();
                y = value.intValue();
                value = (Integer) wField.getValue();
                w = value.intValue();
                value = (Integer) hField.getValue();
                h = value.intValue();
            } else {
                // Same factor as setUnitType, so a round trip returns the pixel value. Example:
                // 63.5 mm with width 254 and CanvasWidth 1000 gives 250.
                double multi = 25.4;

                if (rulerUnit == 3) {
                    multi = 2.54;
                }

                Dimension dim = ProjectDefines.getMaxPrintSize();
                double width = dim.getWidth() / 300.0 * multi;
                double height = dim.getHeight() / 300.0 * multi;
                Double value = (Double) xField.getValue();
                x = (int) Math.round((double) ProjectDefines.CanvasWidth
                        / width * value.doubleValue());
                value = (Double) yField.getValue();
                y = (int) Math.round(ProjectDefines.CanvasHeight / height * value.doubleValue());
                value = (Double) wField.getValue();
                w = (int) Math.round((double) ProjectDefines.CanvasWidth
                        / width * value.doubleValue());
                value = (Double) hField.getValue();
                h = (int) Math.round(ProjectDefines.CanvasHeight / height * value.doubleValue());
            }

            // Only W and H are linked; editing X or Y never rewrites another field.
            if (keepAspectCB.isSelected()
                    && (source == wField || source == hField)) {

                // Must be set before the partner field is written, because that setValue fires
                // this method again.
                inProcess = true;

                if (source == wField) {
                    // Example with aspect 2.0: W 300 gives H 150. The rectangle below uses this
                    // computed h.
                    h = Math.round((float) w / aspect);

                    // A very narrow width can round h to 0; it is lifted to 1.
                    if (h <= 0) {
                        h = 1;
                    }

                    // In pixels the partner field gets the rounded value. In the other units it
                    // gets the unit value divided by aspect, so no pixel rounding reaches the
                    // field.
                    if (rulerUnit == 1) {
                        hField.setValue(new Integer(h));
                    } else {
                        Double value = (Double) wField.getValue();
                        hField.setValue(new Double(value.doubleValue()
                                / (double) aspect));
                    }
                } else if (source == hField) {
                    // Example with aspect 2.0: H 150 gives W 300.
                    w = Math.round((float) h * aspect);

                    if (w <= 0) {
                        w = 1;
                    }

                    if (rulerUnit == 1) {
                        wField.setValue(new Integer(w));
                    } else {
                        Double value = (Double) hField.getValue();
                        wField.setValue(new Double(value.doubleValue()
                                * (double) aspect));
                    }
                }
            }

            // Applied on every change to any field, so each step in X or Y moves the object at
            // once.
            currObj.setObjectRect(new Rectangle(x, y, w, h));
            currObj.getParentComponent().redraw = true;
            Builder.mainDialog.getCanvas().render();
            Builder.mainDialog.setProjectDirty();
            // Cleared after the rectangle is applied, so the next change is processed.
            inProcess = false;
        }
    }

    /**
     * Re-sets the editor field's current text and selects all of it, so typing replaces the whole
     * value instead of inserting into it.
     */
    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextField) {
            JTextField field = (JTextField) e.getComponent();

            field.setText(field.getText());
            field.selectAll();
        }
    }

    /**
     * Required by FocusListener; nothing happens when focus is lost.
     */
    @Override
    public void focusLost(FocusEvent e) {
    }
}

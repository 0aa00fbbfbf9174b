/*
 * Builds the application preferences dialog, with tabs for default text font, automatic captions,
 * shadows, ruler size and grid, the thumbnail cache, and re-enabling suppressed messages. The
 * constructor calls one setup method per tab; each reads its starting values from Prefs, falls
 * back to a default when a key is absent, and wires listeners that update a live preview (sample
 * text, shadow preview, linked spinners). Apart from the shadow tab's Apply and Reset buttons,
 * nothing is stored while the user edits. savePreferences copies the control states into Prefs,
 * the ProjectCanvas grid statics, the open project's ruler size and the cache settings. The dialog
 * object itself is the listener for the cache tab's controls.
 */
package com.gallarel.dlog;

import com.gallarel.framework.AppCommander;
import com.gallarel.framework.Builder;
import com.gallarel.framework.MainDialog;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.framework.ui.Ruler;
import com.gallarel.model.Project;
import com.gallarel.model.ShadowObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicButtonUI;

import org.apache.log4j.Logger;
import org.jdesktop.fuse.InjectedResource;
import org.jdesktop.fuse.ResourceInjector;

/**
 * Dialog for the application preferences. The constructor does the interface
 * build-up. All specific sub-areas of the interface have their own setup code
 * to handle configuration. The dialog itself listens to the cache controls.
 */
public class PreferencesDialog extends FadeDialog implements ActionListener, ItemListener {
    /**
     * Offset in preview pixels that ShadowPreviewPanel adds to its own drag offset. The 10,10
     * start is replaced in setupShadowPanel by the "offsetx"/"offsety" prefs, or by 3,4 when those
     * are absent, and the Reset button sets 3,4 again.
     */
    private Point shadowOffset = new Point(10, 10);
    protected JPanel topPanel = new JPanel();
    protected JPanel fontPanel = new JPanel();
    protected JPanel gridPanel = new JPanel();
    protected JPanel shadowPanel = new JPanel();
    protected JPanel captionsPanel = new JPanel();
    protected JPanel messagePanel = new JPanel();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    JButton shadowColorButton = new JButton();
    JTabbedPane tabbedPane;
    private Box verticalBox;
    private Box buttonBox;
    private BorderLayout borderLayout1 = new BorderLayout();
    private Border emptyBorder;
    private JCheckBox showGridBox = new JCheckBox();
    private JCheckBox snapToGridBox = new JCheckBox();
    JSlider gridSizeSlider = new JSlider();
    ShadowObject shadowObject;
    JComboBox fontComboBox;
    private JLabel fontLabel = new JLabel();
    private JLabel sizeLabel = new JLabel();
    JComboBox fontSizeComboBox;
    JCheckBox boldBox = new JCheckBox();
    JCheckBox italicBox = new JCheckBox();
    private JCheckBox underlineBox = new JCheckBox();
    private JRadioButton leftRadio = new JRadioButton();
    private JRadioButton centerRadio = new JRadioButton();
    private JRadioButton rightRadio = new JRadioButton();
    private JLabel styleLabel = new JLabel();
    private ButtonGroup alignGroup = new ButtonGroup();
    private JLabel alignLabel = new JLabel();
    private JLabel colorLabel = new JLabel();
    JLabel colorPalette;
    private JButton moreColorsButton = new JButton();
    /**
     * Sample label whose font, colour, underline flag and alignment follow the font tab controls,
     * so the result shows before anything is saved.
     */
    uJLabel sampleText = new uJLabel();
    private Border sampleBorder;
    /**
     * Colour last returned by the shadow colour chooser; Reset sets it to black. It is null when
     * the chooser returned null.
     */
    Color newShadowColor;
    Color shadowColor;
    /**
     * Has two uses. While setupShadowPanel reads prefs it holds the blur slider position in
     * percent; once shadowObject is built it holds slider / 100 (2–20 becomes 0.02–0.20), and
     * onBlurChanged keeps it in that form.
     */
    private float blurValue;
    /**
     * Same two-phase use as blurValue: a percent from the pref or the injected default, then
     * slider / 100, so 50 becomes 0.5.
     */
    private float opacityValue;
    private JLabel cacheSizeValueLabel;
    private JTextField cacheDirField;
    private JCheckBox useCacheBox;
    private JButton browseButton;
    private JButton clearCacheButton;
    private JLabel cacheSizeLabel;
    private JList messageList;

    /**
     * Both injected defaults are filled by ResourceInjector.inject in the constructor.
     * setupShadowPanel and the Reset button multiply them by 100 to get slider positions, so they
     * must be injected before either runs.
     */
    @InjectedResource(key = "Preferences.shadow.opacity") // fraction, scaled by 100 for the slider
    private float defaultShadowOpacity;

    @InjectedResource(key = "Preferences.shadow.blur") // fraction, scaled by 100 for the slider
    private float defaultShadowBlur;

    /**
     * Default text colour. It starts as TextObject.DEFAULT_FONTCOLOR and can be replaced by the
     * "fontColor" pref, a palette click or the colour chooser. savePreferences writes it back as
     * getRGB().
     */
    private Color fontColor;

    /**
     * Set when the dialog is closed with OK.
     */
    public boolean success = false;

    public boolean shadowFirst = true;

    /**
     * Constructor
     *
     * @param frame
     * @param title
     * @param modal
     */
    public PreferencesDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);

        // fontColor must hold a colour before setupFontPanel runs. That method paints the sample
        // and the palette highlight from it, and only replaces it when a "fontColor" pref exists.
        fontColor = TextObject.DEFAULT_FONTCOLOR;

        // Fills the two @InjectedResource shadow defaults. It must come before setupShadowPanel,
        // which falls back on those fields when no blur or opacity pref is stored.
        ResourceInjector.get().inject(this);

        // An exception from any setup step skips every later step and goes to ErrorHandler. A bad
        // pref, such as a non-numeric "RulerUnits" that Integer.valueOf rejects, therefore leaves
        // the dialog only partly built.
        try {
            verticalBox = Box.createVerticalBox();
            buttonBox = Box.createHorizontalBox();
            Component verticalStrut6 = Box.createVerticalStrut(8);
            Component horizontalGlue = Box.createHorizontalGlue();
            Component horizontalStrut11 = Box.createHorizontalStrut(8);
            Component horizontalStrut12 = Box.createHorizontalStrut(10);

            emptyBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
            sampleBorder = BorderFactory.createLineBorder(Color.gray, 1);
            previewBorder = new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED,
                UIManager.getColor("controlHighlight"),
                UIManager.getColor("controlLtHighlight"),
                UIManager.getColor("controlShadow"),
                UIManager.getColor("controlDkShadow")), "");

            // Fixed size, because the font, shadow, captions and messages tabs use null layouts
            // with absolute bounds that assume this area.
            setSize(485, 510);
            setResizable(false);

            cancelButton.setText(Res.get("Cancel"));
            cancelButton.setFocusable(false);
            // Cancel only hides the dialog and leaves success false. Code that opens the dialog
            // tells OK from Cancel by reading success after setVisible returns.
            cancelButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            okButton.setText(Res.get("OK"));
            okButton.setFocusable(false);
            // success is set before hiding, so it already holds true when a blocking
            // setVisible(true) call returns to the code that opened the dialog.
            okButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    success = true;
                    setVisible(false);
                }
            });

            new SetDialogDefault(this, okButton);
            Utility.equalSizes(new JButton[]{cancelButton, okButton});
            topPanel.setLayout(borderLayout1);

            Insets oldInsets = null;

            // The UIManager default is changed only for the moment the JTabbedPane is constructed
            // and is put back just after. Only this tabbed pane picks up the 7-pixel side insets;
            // other tabbed panes built later keep the saved insets.
            if (Utility.isMacOS()) {
                // Place the tabs closer together on Mac OSX.
                oldInsets = (Insets) UIManager.get("TabbedPane.tabInsets");
                UIManager.put("TabbedPane.tabInsets", new Insets(oldInsets.top, 7, oldInsets.bottom, 7));
            }

            tabbedPane = new JTabbedPane();
            tabbedPane.setBorder(emptyBorder);
            // Shrinks the tab font by one point and restores the saved insets. oldInsets is
            // non-null here only because the same isMacOS test filled it above.
            if (Utility.isMacOS()) {
                Font font = tabbedPane.getFont();
                tabbedPane.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() - 1));
                UIManager.put("TabbedPane.tabInsets", oldInsets);
            }

            // Order matters. tabbedPane must exist before setupCaptionsPanel reads its background.
            // setupCaptionsPanel must run before CacheSettingsPanel copies captionText's font. The
            // HideRulerSizePrefs feature flag decides whether the ruler spinners are shown.
            setupGridPanel(FeatureMap.getInstance().get("HideRulerSizePrefs"));
            setupFontPanel();
            setupShadowPanel();
            setupCaptionsPanel();

            //	Messages panel
            messagePanel.setLayout(null);
            messagePanel.setOpaque(false);

            JLabel resetMessageLabel = new JLabel(Res.get("MsgResetMsg"));
            resetMessageLabel.setBounds(20, 8, 400, 42);

            // The list holds JCheckBox rows. When the model is empty it paints two centred grey
            // lines from the resources in place of rows, telling the user there is nothing to
            // reset.
            messageList = new JList() {
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);

                    if (messageList.getModel().getSize() <= 0) {
                        g.setColor(Color.GRAY);
                        g.setFont(new Font("SansSerif", Font.PLAIN, 16));
                        FontMetrics fm = g.getFontMetrics();

                        // Centring is (width − text width) / 2; a 400-pixel list and a 180-pixel
                        // string give x = 110. The first line's baseline sits one ascent above the
                        // second's, and both are 15 pixels above the vertical middle.
                        int xMargin = (getWidth() - fm.stringWidth(Res.get("MsgResetNone1"))) / 2;
                        g.drawString(Res.get("MsgResetNone1"), xMargin, getHeight() / 2 - 15 - fm.getAscent());

                        xMargin = (getWidth() - fm.stringWidth(Res.get("MsgResetNone2"))) / 2;
                        g.drawString(Res.get("MsgResetNone2"), xMargin, getHeight() / 2 - 15);
                    }
                }
            };

            JScrollPane scroll = new JScrollPane();
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.setBounds(20, 60, 400, 235);

            // The list elements are JCheckBox objects, and the renderer returns the box itself.
            // List selection colours are not applied; each box's own background and checked state
            // are what is drawn.
            messageList.setCellRenderer(new ListCellRenderer() {
                public final Component getListCellRendererComponent(JList list,
                                                                    Object value,
                                                                    int index,
                                                                    boolean isSelected,
                                                                    boolean cellHasFocus) {
                    return (JCheckBox) value;
                }
            });

            // A rendered cell is not a live component, so clicks never reach the box. This handler
            // maps the press to a row, flips that box's state directly and repaints.
            // locationToIndex returns -1 on an empty list, which the index check skips.
            messageList.addMouseListener(new MouseAdapter() {
                @Override
                public final void mousePressed(MouseEvent e) {
                    int index = messageList.locationToIndex(e.getPoint());

                    if (index != -1) {
                        JCheckBox box = (JCheckBox) messageList.getModel().getElementAt(index);
                        box.setSelected(!box.isSelected());
                        repaint();
                    }
                }
            });

            messageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // messageList must already exist here, because getMessagesList copies the list's
            // background onto every box it builds.
            messageList.setListData(getMessagesList().toArray());
            scroll.getViewport().add(messageList);

            messagePanel.add(resetMessageLabel);
            messagePanel.add(scroll);

            getContentPane().add(topPanel);

            topPanel.add(PreferencesDialog.this.tabbedPane, BorderLayout.CENTER);
            topPanel.add(PreferencesDialog.this.verticalBox, BorderLayout.SOUTH);
            verticalBox.add(PreferencesDialog.this.buttonBox, null);
            verticalBox.add(verticalStrut6, null);
            buttonBox.add(horizontalGlue, null);
            buttonBox.add(PreferencesDialog.this.cancelButton);
            buttonBox.add(horizontalStrut11, null);
            buttonBox.add(PreferencesDialog.this.okButton);
            buttonBox.add(horizontalStrut12, null);

            // Tab order is Font, Captions, Shadow, Grid, Cache, Messages. The change listener
            // below compares the selected tab against shadowPanel by identity, so the shadow tab
            // must stay the panel added here.
            tabbedPane.add(PreferencesDialog.this.fontPanel, Res.get("TabLbl_Font"));
            tabbedPane.add(PreferencesDialog.this.captionsPanel, Res.get("TabLbl_Captions"));
            tabbedPane.add(PreferencesDialog.this.shadowPanel, Res.get("TabLbl_Shadow"));
            tabbedPane.add(PreferencesDialog.this.gridPanel, Res.get("TabLbl_Grid"));

            //Cache Preferences
            tabbedPane.addTab(Res.get("TabLbl_Cache"), new CacheSettingsPanel());

            tabbedPane.add(PreferencesDialog.this.messagePanel, Res.get("TabLbl_MsgReset"));

            tabbedPane.setFocusable(false);
            // When the shadow tab becomes active, the preview takes focus so that its arrow-key
            // listener receives key presses. With an open, unlocked project it also calls
            // AppCommander.hasChildLocks on that project.
            tabbedPane.addChangeListener(new ChangeListener() {
                public final void stateChanged(ChangeEvent e) {
                    if (tabbedPane.getSelectedComponent() == shadowPanel) {
                        shadowPreview.requestFocus();
                        Project book = Builder.mainDialog.getCommander().project;

                        if (book != null && !book.isLocked()) {
                            AppCommander.hasChildLocks(book);
                        }
                    }
                }
            });

            // The header banner uses the preferences title, header text and an icon loaded from
            // the classpath, and is placed at the NORTH position of the content pane.
            DialogHeaderPanel dialogHeaderPanel = new DialogHeaderPanel(
                Res.get("Preferences"),
                Res.get("PrefDlg.Header"),
                new ImageIcon(getClass().getResource("/images/dlg/preferences.png")));

            getContentPane().add(dialogHeaderPanel, BorderLayout.NORTH);
        }
        catch (Exception e) {
            ErrorHandler.handleError(e);
        }
    }

    /**
     * setup size/rulers panel
     */
    public void setupGridPanel(boolean hideRulerSize) throws Exception {

        // Lays out the ruler and grid tab with GridBagLayout. Row 0 holds the units combo, row 1
        // the horizontal and vertical spinners, row 2 a hint, rows 3–4 the grid checkboxes, and
        // row 5 the grid size slider. hideRulerSize hides the spinners and hint at the end.
        gridPanel.setLayout(new GridBagLayout());
        gridPanel.setOpaque(false);

        // The combo's entries come from the "RulerUnits" resource via Utility.toArray. The code
        // treats index 0 as no units, 1 as inches and 2 as millimetres.
        String fullUnits = Res.get("RulerUnits");
        int nSelect = 0;
        String sUnit = null;
        Prefs prefs = Prefs.getInstance();

        // The stored "RulerUnits" pref is numbered differently from the combo. 0 selects inches
        // (index 1), 2 selects mm (index 2), and any other number selects none (index 0).
        // savePreferences writes the reverse mapping. A missing pref gives 0, which means inches.
        if (prefs != null) {
            sUnit = prefs.getProperty("RulerUnits");
        }

        if (sUnit != null) {
            nSelect = Integer.valueOf(sUnit);
        }

        JLabel rulerLabel = new JLabel(Res.get("RulerUnitsMsg"));
        rulerLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(20, 20, 0, 5);
        gridPanel.add(rulerLabel, constraints);

        unitsComboBox = new JComboBox(Utility.toArray(fullUnits));
        unitsComboBox.setFocusable(false);
        unitsComboBox.setRequestFocusEnabled(false);
        unitsComboBox.setOpaque(false);

        // Choosing index 0 disables both spinners and keeps their models. Any other choice enables
        // them and installs fresh SpinnerNumberModels whose bounds depend on the unit and the
        // canvas orientation, after converting the current values. The listener uses hField and
        // vField, which are created further down, so it must not fire before then.
        unitsComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                double hVal, vVal;

                if (unitsComboBox.getSelectedIndex() == 0) {
                    hField.setEnabled(false);
                    vField.setEnabled(false);

                    return;
                }

                hField.setEnabled(true);
                vField.setEnabled(true);

                // The current unit is guessed from the magnitude: anything above 20 is taken as
                // millimetres and converted. For example, 215.9 becomes round(2159 / 25.4) = 85,
                // then 8.5 in. Values of 20 or less are kept as they are.
                if (unitsComboBox.getSelectedIndex() == 1) //inches
                {
                    hVal = ((Double) hField.getValue()).doubleValue();
                    vVal = ((Double) vField.getValue()).doubleValue();

                    if (hVal > 20) {
                        hVal = Math.round((hVal * 10) / 25.4);
                        hVal /= 10;
                        vVal = Math.round((vVal * 10) / 25.4);
                        vVal /= 10;
                    }

                    log.debug("Switching to inches, dHVal: " + hVal + ", dVVal: " + vVal);

                    // Inch bounds are 4–12 on both axes for a square page. A portrait page allows
                    // 4–8.5 wide and 5.2–11 high, and every other orientation swaps the portrait
                    // ranges. The step is 0.1.
                    if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE) {
                        hModel = new SpinnerNumberModel(hVal, 4.0, 12.0, 0.1);
                        vModel = new SpinnerNumberModel(vVal, 4.0, 12.0, 0.1);
                    }
                    else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT) {
                        hModel = new SpinnerNumberModel(hVal, 4.0, 8.5, 0.1);
                        vModel = new SpinnerNumberModel(vVal, 5.2, 11.0, 0.1);
                    }
                    else {
                        hModel = new SpinnerNumberModel(hVal, 5.2, 11.0, 0.1);
                        vModel = new SpinnerNumberModel(vVal, 4.0, 8.5, 0.1);
                    }

                    hField.setModel(hModel);
                    vField.setModel(vModel);
                }
                else {
                    // Values under 20 are taken as inches and converted. For example, 8.5 becomes
                    // round(85 × 25.4) = 2159, then 215.9 mm.
                    hVal = ((Double) hField.getValue()).doubleValue();
                    vVal = ((Double) vField.getValue()).doubleValue();

                    if (hVal < 20) {
                        hVal = Math.round((hVal * 10) * 25.4);
                        hVal /= 10;
                        vVal = Math.round((vVal * 10) * 25.4);
                        vVal /= 10;
                    }

                    log.debug("Switching to mm, dHVal: " + hVal + ", dVVal: " + vVal);

                    // The millimetre bounds are the inch bounds times 25.4 (4 becomes 101.6, 8.5
                    // becomes 215.9, 12 becomes 304.8), with a step of 1.0.
                    if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE) {
                        hModel = new SpinnerNumberModel(hVal, 101.6, 304.8, 1.0);
                        vModel = new SpinnerNumberModel(vVal, 101.6, 304.8, 1.0);
                    }
                    else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT) {
                        hModel = new SpinnerNumberModel(hVal, 101.6, 215.9, 1.0);
                        vModel = new SpinnerNumberModel(vVal, 132.1, 279.4, 1.0);
                    }
                    else {
                        hModel = new SpinnerNumberModel(hVal, 132.1, 279.4, 1.0);
                        vModel = new SpinnerNumberModel(vVal, 101.6, 215.9, 1.0);
                    }

                    hField.setModel(hModel);
                    vField.setModel(vModel);
                }
            }
        });

        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0f;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(20, 0, 0, 0);
        gridPanel.add(unitsComboBox, constraints);

        // Keeps the spinners in the canvas aspect ratio. Editing h sets v = round(h / pixelRatio ×
        // 10) / 10, and editing v sets h = round(v × pixelRatio × 10) / 10. syncingSpinners is
        // raised while one spinner writes the other, so the nested change event does not write
        // back and loop.
        ChangeListener spinnerListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                if (syncingSpinners == false) {
                    Object o = e.getSource();

                    if (o == hField || o == vField) {
                        syncingSpinners = true;

                        if (o == hField) {
                            double hVal = ((Double) hField.getValue()).doubleValue();
                            double dVal = Math.round((hVal / pixelRatio) * 10);
                            vField.setValue(new Double(dVal / 10));
                        }
                        else if (o == vField) {
                            double vVal = ((Double) vField.getValue()).doubleValue();
                            double dVal = Math.round((vVal * pixelRatio) * 10);
                            hField.setValue(new Double(dVal / 10));
                        }
                    }

                    // The nested event fired by setValue runs synchronously before this point and
                    // sees the flag still raised. The flag is then lowered for the next user edit.
                    syncingSpinners = false;
                }
            }
        };

        // The spinner listener reads this field when an event arrives, so it must be set before
        // any spinner value changes. With a 1100 × 850 canvas the ratio is about 1.294, and h =
        // 11.0 gives v = 8.5.
        pixelRatio = ProjectDefines.CanvasWidth / (float) ProjectDefines.CanvasHeight;

        log.debug("Setting default ruler values");

        // The starting models are in inches at the full page size for the orientation. A stored
        // project size replaces these values further down only when it lies inside the model's
        // bounds.
        if (ProjectDefines.getOrientation() == ProjectDefines.SQUARE) {
            hModel = new SpinnerNumberModel(12.0, 4.0, 12.0, 0.1);
            vModel = new SpinnerNumberModel(12.0, 4.0, 12.0, 0.1);
        }
        else if (ProjectDefines.getOrientation() == ProjectDefines.PORTRAIT) {
            hModel = new SpinnerNumberModel(8.5, 4.0, 8.5, 0.1);
            vModel = new SpinnerNumberModel(11.0, 5.2, 11.0, 0.1);
        }
        else {
            hModel = new SpinnerNumberModel(11.0, 5.2, 11.0, 0.1);
            vModel = new SpinnerNumberModel(8.5, 4.0, 8.5, 0.1);
        }

        JLabel horizontalLbl = new JLabel(Res.get("HorizontalLbl"));
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(10, 20, 0, 5);
        constraints.gridy = 1;
        gridPanel.add(horizontalLbl, constraints);

        // The sync listener is attached before any stored value is applied, so the setValue calls
        // below also run it.
        hField = new JSpinner(hModel);
        hField.addChangeListener(spinnerListener);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(10, 0, 0, 20);
        constraints.gridy = 1;
        gridPanel.add(hField, constraints);

        JLabel vLabel = new JLabel(Res.get("VerticalLbl"));
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(10, 0, 0, 5);
        constraints.gridy = 1;
        gridPanel.add(vLabel, constraints);

        vField = new JSpinner(vModel);
        vField.addChangeListener(spinnerListener);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(10, 0, 0, 0);
        constraints.gridy = 1;
        constraints.weightx = 1.0f;
        gridPanel.add(vField, constraints);

        // Without an open project both sizes stay 0, below every minimum. The range checks further
        // down then skip them and the spinners keep their defaults.
        Project project = Builder.mainDialog.getCommander().project;
        double hSize = 0, vSize = 0;

        if (project != null) {
            hSize = project.getPropertyValueDouble("ruler_H_Size");
            vSize = project.getPropertyValueDouble("ruler_V_Size");
        }

        double hVal = hSize;
        double vVal = vSize;

        // JComboBox fires an action event from setSelectedIndex, so each branch runs the units
        // listener. That listener converts the default spinner values and installs models for the
        // chosen unit before the stored size is range-checked against them.
        if (nSelect == 0) //inches (also the default)
        {
            unitsComboBox.setSelectedIndex(1);

            if (hVal > 20) {
                // stored value is in mm, convert to inches
                hVal = Math.round((hVal * 10) / 25.4);
                vVal = Math.round((vVal * 10) / 25.4);
                hVal /= 10;
                vVal /= 10;
            }
        }
        else if (nSelect == 2) {
            unitsComboBox.setSelectedIndex(2); //user has set to mm

            if (hVal > 0 && hVal < 20) //stored value is still in inches
            {
                hVal = Math.round((hVal * 10) * 25.4);
                vVal = Math.round((vVal * 10) * 25.4);
                hVal /= 10;
                vVal /= 10;
            }
        }
        else {
            unitsComboBox.setSelectedIndex(0);
        }

        Double hValue = new Double(hVal);

        // Only apply the value if it lies within the model's range
        if (hModel.getMinimum().compareTo(hValue) <= 0 && hModel.getMaximum().compareTo(hValue) >= 0) {
            // Applying h runs the sync and rewrites v from the ratio. Applying v next can rewrite
            // h from v, so when the two stored sizes disagree with pixelRatio, the vertical value
            // decides both.
            hField.setValue(hValue);
        }

        Double vValue = new Double(vVal);

        if (vModel.getMinimum().compareTo(vValue) <= 0 && vModel.getMaximum().compareTo(vValue) >= 0) {
            vField.setValue(vValue);
        }

        JLabel rulersLabel = new JLabel(Res.get("RulersMsg"));
        rulersLabel.setFont(new Font(rulersLabel.getFont().getName(), Font.PLAIN, 10));
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 2;
        constraints.weightx = 1.0f;
        constraints.gridwidth = 4;
        constraints.insets = new Insets(5, 20, 0, 0);
        gridPanel.add(rulersLabel, constraints);

        // -----------------------------------------------------------
        showGridBox.setText(Res.get("Item_ShowGrid"));
        // The grid checkboxes start from the static ProjectCanvas settings rather than from Prefs.
        // savePreferences writes both the statics and the prefs.
        showGridBox.setSelected(ProjectCanvas.showGrid);
        showGridBox.setOpaque(false);
        showGridBox.setRequestFocusEnabled(false);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 3;
        constraints.weightx = 1.0f;
        constraints.gridwidth = 4;
        constraints.insets = new Insets(20, 20, 0, 0);
        gridPanel.add(showGridBox, constraints);

        // -----------------------------------------------------------
        snapToGridBox.setText(Res.get("SnapToGrid"));
        snapToGridBox.setSelected(ProjectCanvas.snapToGrid);
        snapToGridBox.setOpaque(false);
        snapToGridBox.setRequestFocusEnabled(false);
        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 4;
        constraints.weightx = 1.0f;
        constraints.gridwidth = 4;
        constraints.insets = new Insets(5, 20, 0, 0);
        gridPanel.add(snapToGridBox, constraints);

        // -----------------------------------------------------------
        final JLabel gridSizeValue = new JLabel();
        // The value label is fixed to the width of "72 ", the slider maximum plus a space, so the
        // slider does not shift as the number's width changes. The height is line height plus
        // ascent plus descent.
        FontMetrics fm = gridSizeValue.getFontMetrics(gridSizeValue.getFont());
        int pixelWidth = fm.stringWidth("72 ");
        Dimension labelSize = gridSizeValue.getPreferredSize();
        labelSize.width = pixelWidth;
        labelSize.height = fm.getHeight() + fm.getAscent() + fm.getDescent();
        gridSizeValue.setPreferredSize(labelSize);
        gridSizeValue.setMaximumSize(labelSize);
        gridSizeValue.setMinimumSize(labelSize);

        gridSizeSlider.setBorder(BorderFactory.createTitledBorder(Res.get("GridSizeLbl")));
        gridSizeSlider.setMajorTickSpacing(10);
        gridSizeSlider.setMaximum(72);
        gridSizeSlider.setMinimum(10);
        // The range is 10–72, set before the value. A ProjectCanvas.gridSize outside that range is
        // clamped by the slider model.
        gridSizeSlider.setValue(ProjectCanvas.gridSize);
        gridSizeSlider.setMinorTickSpacing(5);
        gridSizeSlider.setPaintLabels(true);
        gridSizeSlider.setPaintTicks(true);
        gridSizeSlider.setBounds(new Rectangle(16, 180, 324, 81));
        gridSizeSlider.setOpaque(false);
        gridSizeSlider.setRequestFocusEnabled(false);

        // The number beside the slider shows only while the knob is being dragged; when the value
        // settles, the label is emptied.
        gridSizeSlider.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                if (gridSizeSlider.getValueIsAdjusting()) {
                    gridSizeValue.setText("" + gridSizeSlider.getValue());
                }
                else {
                    gridSizeValue.setText("");
                }
            }
        });
        // -----------------------------------------------------------
        JPanel sliderPanel = new JPanel(new GridBagLayout());
        sliderPanel.setOpaque(false);

        GridBagConstraints c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.;

        sliderPanel.add(gridSizeSlider, c2);

        c2 = new GridBagConstraints();
        c2.insets = new Insets(0, 10, 0, 20); // left, rt.

        sliderPanel.add(gridSizeValue, c2);

        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 5;
        constraints.weightx = 1.0f;
        constraints.gridwidth = 4;
        constraints.weighty = 1;
        constraints.insets = new Insets(5, 20, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;

        gridPanel.add(sliderPanel, constraints);

        // The hidden spinners still hold values. savePreferences checks the same feature flag and
        // then does not write the ruler size.
        if (hideRulerSize) {
            horizontalLbl.setVisible(false);
            hField.setVisible(false);
            vLabel.setVisible(false);
            vField.setVisible(false);
            rulersLabel.setVisible(false);
        }
    }

    /**
     * Enabled only while at least one of the object-type boxes on the shadow tab is checked.
     */
    JButton applyButton;
    private JLabel opacityLabel = new JLabel();
    JSlider opacitySlider = new JSlider();
    private JLabel blurLabel = new JLabel();
    JSlider blurSlider = new JSlider();

    /**
     * Four rows of twelve 0xRRGGBB values, arranged in the same grid of 10-pixel cells as the
     * palette image. They are used to highlight the current colour and to map palette clicks to a
     * colour, with the row index first.
     */
    private final int[][] paletteColors = {
        {0xFFFFFF, 0xE6E6E6, 0xCCCCCC, 0xB3B3B3, 0x999999, 0x888888, 0x777777, 0x666666, 0x4C4C4C, 0x333333, 0x191919, 0x000000},
        {0xFF66CC, 0xFF66FF, 0xFF0080, 0xFF00FF, 0x800040, 0x800080, 0x000080, 0x400080, 0x0000FF, 0x8000FF, 0x6666FF, 0xCC66FF},
        {0x66CCFF, 0x66FFFF, 0x0080FF, 0x00FFFF, 0x004080, 0x008080, 0x008000, 0x008040, 0x00FF00, 0x00FF80, 0x66FF66, 0x66FFCC},
        {0xCCFF66, 0xFFFF66, 0x80FF00, 0xFFFF00, 0x408000, 0x808000, 0x800000, 0x804000, 0xFF0000, 0xFF8000, 0xFF6666, 0xFFCC66},};

    private JLabel shadowColorLabel = new JLabel();
    ShadowPreviewPanel shadowPreview = new ShadowPreviewPanel();
    /**
     * Created in the constructor before setupShadowPanel assigns it to the preview panel.
     */
    private TitledBorder previewBorder;
    JLabel offsetLabel = new JLabel();
    private JCheckBox autoCaptionsBox = new JCheckBox();
    private JLabel autoCaptionsHint = new JLabel();
    private JCheckBox defaultShadowsBox = new JCheckBox();
    JCheckBox imageBox;
    JCheckBox embellishBox;

    JCheckBox shapeBox;
    JCheckBox textBox;
    JCheckBox stampBox;
    /**
     * Shared with ShadowPreviewPanel. A press sets both, and a release after a drag clears both;
     * while showOffsetRect is set, the preview outlines where the shadow sits.
     */
    boolean dragActive = false;
    boolean showOffsetRect = false;
    private JTextArea captionText = new JTextArea();
    /**
     * Index 0 means no ruler units, 1 inches and 2 millimetres, both here and in savePreferences.
     */
    private JComboBox unitsComboBox;
    /**
     * Canvas width / height, used to link the two ruler spinners.
     */
    private float pixelRatio = 1.0F;
    /**
     * Raised while one spinner writes the other, so that the change event this fires is ignored.
     */
    private boolean syncingSpinners = false;
    protected JSpinner hField;
    protected JSpinner vField;
    private SpinnerNumberModel hModel;
    private SpinnerNumberModel vModel;

    /**
     * Logging instance
     */
    static Logger log = Logger.getLogger(PreferencesDialog.class);

    /**
     * Setup the panel configuring auto shadows, etc.
     * @throws Exception
     */
    public void setupShadowPanel() throws Exception {

        // Reads the blur, opacity, colour, offset and default-shadows prefs with fallbacks, then
        // builds the sliders, colour swatch, preview and apply controls with absolute bounds. It
        // finishes by creating shadowObject from the slider values. Blur and opacity prefs are
        // stored as slider integers and the colour as a packed RGB int.
        shadowPanel.setLayout(null);
        shadowPanel.setOpaque(false);

        String sBlurValue = null;
        String sOpacityValue = null;
        String sShadowColor = null;
        String sOffsetX = null;
        String sOffsetY = null;
        String sDefaultShadows = null;

        // Setup initial selection based on previous values
        if (Prefs.getInstance() != null) {
            sBlurValue = Prefs.getInstance().getProperty("blur");
        }

        // A stored "11" puts the slider at 11. With no pref, the injected fraction times 100 is
        // used, so 0.11 also gives 11.
        if (sBlurValue != null) {
            blurValue = Float.valueOf(sBlurValue).floatValue();
        }
        else {
            blurValue = defaultShadowBlur * 100;
        }

        if (Prefs.getInstance() != null) {
            sOpacityValue = Prefs.getInstance().getProperty("shadowopacity");
        }

        if (sOpacityValue != null) {
            opacityValue = Float.valueOf(sOpacityValue).floatValue();
        }
        else {
            opacityValue = defaultShadowOpacity * 100;
        }

        if (Prefs.getInstance() != null) {
            sShadowColor = Prefs.getInstance().getProperty("shadow");
        }

        // The stored value comes from Color.getRGB(). new Color(int) ignores the alpha byte, so
        // the parsed colour is always opaque.
        if (sShadowColor != null) {
            shadowColor = new Color(Integer.valueOf(sShadowColor).intValue());
        }
        else {
            shadowColor = Color.BLACK;
        }

        if (Prefs.getInstance() != null) {
            sOffsetX = Prefs.getInstance().getProperty("offsetx");
        }

        // The fallbacks 3 and 4 match the offsets restored by the Reset button.
        if (sOffsetX != null) {
            shadowOffset.x = Integer.valueOf(sOffsetX).intValue();
        }
        else {
            shadowOffset.x = 3;
        }

        if (Prefs.getInstance() != null) {
            sOffsetY = Prefs.getInstance().getProperty("offsety");
        }

        if (sOffsetY != null) {
            shadowOffset.y = Integer.valueOf(sOffsetY).intValue();
        }
        else {
            shadowOffset.y = 4;
        }

        if (Prefs.getInstance() != null) {
            sDefaultShadows = Prefs.getInstance().getProperty("defaultShadows");
        }

        // With no stored pref the box keeps its initial unchecked state.
        if (sDefaultShadows != null) {
            defaultShadowsBox.setSelected(Boolean.valueOf(sDefaultShadows).booleanValue());
        }

        opacityLabel.setText(Res.get("Opacity"));
        opacityLabel.setBounds(new Rectangle(10, 10, opacityLabel.getPreferredSize().width, opacityLabel.getPreferredSize().height));

        // Opacity
        Hashtable opacLabels = new Hashtable();
        opacLabels.put(new Integer(opacitySlider.getMinimum()), new JLabel(opacitySlider.getMinimum() + "%"));
        opacLabels.put(new Integer(25), new JLabel("25%"));
        opacLabels.put(new Integer(50), new JLabel("50%"));
        opacLabels.put(new Integer(75), new JLabel("75%"));
        opacLabels.put(new Integer(opacitySlider.getMaximum()), new JLabel(opacitySlider.getMaximum() + "%"));
        opacitySlider.setLabelTable(opacLabels);
        opacitySlider.setBounds(new Rectangle(10, 24, 215, 50));
        opacitySlider.setRequestFocusEnabled(false);
        // The float read from the pref is truncated by the cast, so 37.9 becomes 37.
        opacitySlider.setValue((int) opacityValue);
        opacitySlider.setFocusable(false);
        opacitySlider.setOpaque(false);

        opacitySlider.setMajorTickSpacing(25);
        opacitySlider.setMinorTickSpacing(5);
        opacitySlider.setPaintTicks(true);
        opacitySlider.setPaintLabels(true);

        // Delegates to onOpacityChanged, which ignores events while the knob is still moving.
        opacitySlider.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                onOpacityChanged(e);
            }
        });

        blurLabel.setText(Res.get("Blur"));

        blurLabel.setBounds(new Rectangle(10, 90, blurLabel.getPreferredSize().width, blurLabel.getPreferredSize().height));

        // The blur slider runs 2–20. Labels sit at 2, 11 and 20, the positions of the major ticks
        // spaced 9 apart.
        Hashtable blurLabels = new Hashtable();
        blurLabels.put(new Integer(2), new JLabel(Res.get("ShadowPropertiesDialog.None")));
        blurLabels.put(new Integer(11), new JLabel(Res.get("ShadowPropertiesDialog.Medium")));
        blurLabels.put(new Integer(20), new JLabel(Res.get("ShadowPropertiesDialog.Full")));
        blurSlider.setBounds(new Rectangle(10, 104, 215, 50));
        blurSlider.setMaximum(20);
        blurSlider.setMinimum(2);
        blurSlider.setLabelTable(blurLabels);
        blurSlider.setRequestFocusEnabled(false);
        blurSlider.setValue((int) blurValue);
        blurSlider.setFocusable(false);
        blurSlider.setOpaque(false);

        blurSlider.setMajorTickSpacing(9);
        blurSlider.setMinorTickSpacing(1);
        blurSlider.setPaintTicks(true);
        blurSlider.setPaintLabels(true);

        blurSlider.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                onBlurChanged(e);
            }
        });

        shadowColorLabel.setText(Res.get("ShadowColorTitle"));
        shadowColorLabel.setBounds(new Rectangle(10, 168, shadowColorLabel.getPreferredSize().width, shadowColorLabel.getPreferredSize().height));

        // An 18×18 swatch placed 8 pixels to the right of its label. BasicButtonUI with an opaque
        // background and no content fill makes the button paint as a plain block of shadowColor.
        shadowColorButton.setBounds(shadowColorLabel.getX() + shadowColorLabel.getWidth() + 8, shadowColorLabel.getY(), 18, 18);
        shadowColorButton.setBackground(shadowColor);
        shadowColorButton.setForeground(shadowColor);
        shadowColorButton.setUI(new BasicButtonUI());

        shadowColorButton.setContentAreaFilled(false);
        shadowColorButton.setOpaque(true);
        shadowColorButton.setBorderPainted(false);
        shadowColorButton.setFocusable(false);

        shadowColorButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                pickShadowColor();
            }
        });

        // The preview is 180×180 and focusable so arrow keys can nudge the shadow. Its centre
        // frame is the middle third: 60×60 at (60,60).
        shadowPreview.setBackground(Color.white);
        shadowPreview.setBorder(previewBorder);
        shadowPreview.setBounds(new Rectangle(245, 10, 180, 180));
        shadowPreview.setLayout(null);
        shadowPreview.setFocusable(true);

        // The initial text uses shadowOffset alone. paintComponent replaces it on every paint with
        // the combined offset the user has dragged to.
        offsetLabel.setBounds(new Rectangle(240, 180, 190, 20));
        offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"),
            String.valueOf(shadowOffset.x),
            String.valueOf(shadowOffset.y)));
        offsetLabel.setFocusable(false);
        offsetLabel.setHorizontalAlignment(SwingConstants.CENTER);

        defaultShadowsBox.setText(Res.get("DefAddShadows"));
        defaultShadowsBox.setBounds(new Rectangle(6, 196, 280, 18));
        defaultShadowsBox.setRequestFocusEnabled(false);
        defaultShadowsBox.setFocusable(false);
        defaultShadowsBox.setOpaque(false);

        // Set up a single item listener for all of the selection boxes
        ItemListener il = new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                applyButton.setEnabled(imageBox.isSelected() || embellishBox.isSelected() || shapeBox.isSelected() ||
                                       textBox.isSelected() || stampBox.isSelected());
            }
        };

        JLabel applyLabel = new JLabel(Res.get("ApplyToAbove"));
        applyLabel.setBounds(10, 230, 300, 16);

        imageBox = new JCheckBox(Res.get("ImageObs"), false);
        embellishBox = new JCheckBox(Res.get("EmbellishObs"), false);
        shapeBox = new JCheckBox(Res.get("ShapeObs"), false);
        textBox = new JCheckBox(Res.get("TextObs"), false);
        stampBox = new JCheckBox(Res.get("StampObs"), false);

        // The boxes form two columns. Image and shape go on the left. Embellishment and text start
        // 10 pixels past the wider of those two, and stamp follows text on the second row. Apply
        // sits 10 pixels right of stamp, raised 8 pixels to centre its 26-pixel height on the
        // 18-pixel row.
        imageBox.setBounds(6, 250, imageBox.getPreferredSize().width, 18);
        imageBox.setFocusable(false);
        imageBox.setOpaque(false);
        imageBox.addItemListener(il);

        shapeBox.setBounds(imageBox.getX(), 270, shapeBox.getPreferredSize().width, 18);
        shapeBox.setFocusable(false);
        shapeBox.setOpaque(false);
        shapeBox.addItemListener(il);

        int rightmost = Math.max(imageBox.getX() + imageBox.getWidth(),
                shapeBox.getX() + shapeBox.getWidth());

        int ex = rightmost + 10;
        embellishBox.setBounds(ex, 250, embellishBox.getPreferredSize().width, 18);
        embellishBox.setFocusable(false);
        embellishBox.setOpaque(false);
        embellishBox.addItemListener(il);
        textBox.setBounds(ex, 270, textBox.getPreferredSize().width, 18);
        textBox.setFocusable(false);
        textBox.setOpaque(false);
        textBox.addItemListener(il);

        ex = 10 + textBox.getX() + textBox.getWidth();
        stampBox.setBounds(ex, 270, stampBox.getPreferredSize().width, 18);
        stampBox.setFocusable(false);
        stampBox.setOpaque(false);
        stampBox.addItemListener(il);

        JButton resetShadowButton = new JButton(Res.get("ResetToSystem"));
        resetShadowButton.setBounds(10, 305, 196, 26);
        resetShadowButton.setFocusable(false);
        resetShadowButton.setOpaque(false);
        resetShadowButton.setToolTipText(Res.get("TT_ResetShadowButton"));
        // The slider setValue calls fire onBlurChanged and onOpacityChanged when the values
        // change, which updates shadowObject. The preview offset returns to 60,60, so the saved
        // offset becomes exactly 3,4.
        resetShadowButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {

                blurSlider.setValue((int) (defaultShadowBlur * 100));
                opacitySlider.setValue((int) (defaultShadowOpacity * 100));
                shadowColor = Color.BLACK;
                newShadowColor = shadowColor;
                shadowOffset.x = 3;
                shadowOffset.y = 4;

                shadowObject.setPointOffset(new Point(shadowOffset));
                shadowPreview.offset.x = 60;
                shadowPreview.offset.y = 60;

                shadowColorButton.setBackground(newShadowColor);
                shadowObject.setShadowColor(newShadowColor);
                shadowPreview.repaint();
                // Writes the restored settings for every object type. The text offsets are then
                // overwritten with 1 and 2, so text objects end up with a smaller default offset
                // than the other types. Clearing the boxes afterwards disables Apply through the
                // shared item listener.
                applyShadowPrefs(true);

                Prefs.getInstance().setProperty("textoffsetx", "1");
                Prefs.getInstance().setProperty("textoffsety", "2");

                imageBox.setSelected(false);
                embellishBox.setSelected(false);
                shapeBox.setSelected(false);
                textBox.setSelected(false);
                stampBox.setSelected(false);
            }
        });

        applyButton = new JButton(Res.get("Apply"));
        applyButton.setBounds(10 + stampBox.getX() + stampBox.getWidth(), stampBox.getY() - 8, 80, 26);
        applyButton.setFocusable(false);
        applyButton.setOpaque(false);
        applyButton.setEnabled(false);

        applyButton.setToolTipText(Res.get("TT_ApplyShadowButton"));
        applyButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ae) {
                // Writes the current settings only for the checked object types, then clears the
                // boxes, which disables Apply again.
                applyShadowPrefs(false);

                imageBox.setSelected(false);
                embellishBox.setSelected(false);
                shapeBox.setSelected(false);
                textBox.setSelected(false);
                stampBox.setSelected(false);
            }
        });

        //		Initialize the shadow object
        shadowObject = new ShadowObject();
        shadowObject.setHeight(shadowPreview.getHeight() / 3);
        shadowObject.setWidth(shadowPreview.getWidth() / 3);
        blurValue = (float) blurSlider.getValue() / (float) 100;
        shadowObject.setBlurRatio(blurValue);
        opacityValue = (float) opacitySlider.getValue() / (float) 100;
        shadowObject.setOpacity(opacityValue);
        shadowObject.setPointOffset(new Point(shadowOffset));
        shadowObject.setShadowColor(shadowColor);

        shadowPanel.add(blurLabel, null);
        shadowPanel.add(shadowColorLabel, null);
        shadowPanel.add(opacityLabel, null);
        shadowPanel.add(shadowColorButton, null);
        shadowPanel.add(shadowPreview, null);
        shadowPanel.add(blurSlider, null);
        shadowPanel.add(opacitySlider, null);
        shadowPanel.add(defaultShadowsBox, null);
        shadowPanel.add(resetShadowButton);

        shadowPanel.add(applyLabel);
        shadowPanel.add(imageBox);
        shadowPanel.add(embellishBox);
        shadowPanel.add(shapeBox);
        shadowPanel.add(textBox);

        // stampBox is always positioned, because Apply's position is computed from it, but it is
        // added only when the SupportStampObject feature is on. The rest of the layout is the same
        // either way.
        if (FeatureMap.getInstance().get("SupportStampObject")) {
            shadowPanel.add(stampBox);
        }

        shadowPanel.add(applyButton);
    } // setupShadowPanel

    /**
     * Opens the color chooser for selecting the color of shadows.
     */
    final void pickShadowColor() {
        // The chooser starts from shadowObject's colour, which is the colour the preview draws. A
        // null result leaves the swatch, preview and shadowColor unchanged, though newShadowColor
        // still takes the null.
        shadowColor = shadowObject.getShadowColor();
        MMColorChooser chooser = new MMColorChooser(this, Res.get("ShadowColorTitle"), shadowColor, null);
        chooser.setVisible(true);
        Color tempShadowColor = chooser.getColor();
        newShadowColor = tempShadowColor;


        if (newShadowColor != null) {
            shadowColorButton.setBackground(newShadowColor);
            shadowObject.setShadowColor(newShadowColor);
            shadowColor = newShadowColor;
        }

        repaint();
    }

    /**
     * Tracks changes in the shadow blur slider.
     * @param e
     */
    final void onBlurChanged(ChangeEvent e) {
        // Acts only once the slider settles, so the shadow is not re-rendered at every step of a
        // drag. A slider value of 11 becomes a blur ratio of 0.11. repaint() is the dialog's and
        // covers the preview.
        JSlider slider = (JSlider) e.getSource();

        if (!slider.getValueIsAdjusting()) {
            blurValue = (float) slider.getValue() / (float) 100;
            shadowObject.setBlurRatio(blurValue);
            repaint();
        }
    }

    /**
     * Tracks changes in the shadow opacity slider.
     * @param e
     */
    final void onOpacityChanged(ChangeEvent e) {
        // Same pattern as blur: a settled value of 40 becomes an opacity of 0.4 on shadowObject
        // before the repaint.
        JSlider slider = (JSlider) e.getSource();

        if (!slider.getValueIsAdjusting()) {
            opacityValue = (float) slider.getValue() / (float) 100;
            shadowObject.setOpacity(opacityValue);
            repaint();
        }
    }

    /**
     * Set up the default font controls.
     * @throws Exception
     */
    public void setupFontPanel() throws Exception {

        // Builds the font tab with absolute bounds. Each control's listener is registered before
        // its stored value is applied, so applying a pref also updates sampleText. The method ends
        // with setTextFace and setAlignment so the sample matches every control.
        fontPanel.setLayout(null);
        fontPanel.setOpaque(false);

        String sFontName = null;
        String sFontSize = null;
        String sFontStyle = null;
        String sFontColor = null;
        String sFontAlignment = null;

        Prefs fontPrefs = Prefs.getInstance();

        fontLabel.setText(Res.get("FontLbl"));
        fontLabel.setBounds(new Rectangle(10, 16, 53, 22));

        // With no usable fonts the combo is empty, and the font selection below finds nothing to
        // select.
        if (Utility.getOKFontsArray() == null) {
            fontComboBox = new JComboBox(new String[0]);

        }
        else {
            fontComboBox = new JComboBox(Utility.getOKFontsArray());
        }

        fontComboBox.setBounds(new Rectangle(75, 15, 278, 24));
        fontComboBox.setOpaque(false);
        fontComboBox.setRequestFocusEnabled(false);

        // After the family changes, compares the face names of the plain, bold and italic
        // derivations. When the bold or italic derivation has the same name as the plain one, that
        // style is treated as unavailable, and its box is cleared and disabled. Clearing a box
        // fires the style listener, which re-derives the sample font.
        fontComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                String fontName = (String) fontComboBox.getSelectedItem();
                Font f = sampleText.getFont();
                sampleText.setFont(new Font(fontName, f.getStyle(), f.getSize()));
                f = sampleText.getFont();
                Font lightFont = f.deriveFont(Font.PLAIN);
                Font boldFont = f.deriveFont(Font.BOLD);
                Font italicFont = f.deriveFont(Font.ITALIC);

                if (lightFont.getFontName().equals(boldFont.getFontName())) {
                    boldBox.setSelected(false);
                    boldBox.setEnabled(false);
                }
                else {
                    boldBox.setEnabled(true);
                }

                if (lightFont.getFontName().equals(italicFont.getFontName())) {
                    italicBox.setSelected(false);
                    italicBox.setEnabled(false);
                }
                else {
                    italicBox.setEnabled(true);
                }
            }
        });

        // Setup initial selection based on previous values
        if (fontPrefs != null) {
            sFontName = fontPrefs.getProperty("fontName");
        }

        // On a non-editable combo, setSelectedItem with a name that is not in the list leaves the
        // selection unchanged. The equals check catches that case and falls back to
        // TextObject.DEFAULT_FONT.
        if (sFontName != null) {
            fontComboBox.setSelectedItem(sFontName);

            if (!sFontName.equals(fontComboBox.getSelectedItem())) {
                fontComboBox.setSelectedItem(TextObject.DEFAULT_FONT.getFontName());
            }
        }
        else {
            fontComboBox.setSelectedItem(TextObject.DEFAULT_FONT.getFontName());
        }

        sizeLabel.setText(Res.get("Size"));
        sizeLabel.setBounds(new Rectangle(10, 46, 53, 22));

        fontSizeComboBox = new JComboBox(Utility.toArray(Res.get("FontSizes")));
        fontSizeComboBox.setBounds(new Rectangle(75, 45, 103, 24));
        fontSizeComboBox.setOpaque(false);
        fontSizeComboBox.setRequestFocusEnabled(false);

        // The sizes are strings, parsed on every selection. The "fontSize" pref stores the same
        // string, so the stored selection matches by string equality.
        fontSizeComboBox.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                int fontSize = Integer.valueOf((String) fontSizeComboBox.getSelectedItem()).intValue();
                Font f = sampleText.getFont();
                sampleText.setFont(new Font(f.getName(), f.getStyle(), fontSize));
            }
        });

        // Setup initial selection based on previous values
        if (fontPrefs != null) {
            sFontSize = fontPrefs.getProperty("fontSize");
        }

        if (sFontSize != null) {
            fontSizeComboBox.setSelectedItem(sFontSize);
        }
        else {
            // the combo box holds the sizes as strings
            fontSizeComboBox.setSelectedItem(String.valueOf(TextObject.DEFAULT_FONT.getSize()));
        }

        sampleText.setVerticalAlignment(SwingConstants.TOP);

        // ----------------------------------------------

        alignGroup.add(leftRadio);
        alignGroup.add(centerRadio);
        alignGroup.add(rightRadio);

        // The bold, italic and underline boxes share this listener, which rebuilds the sample face
        // after each change.
        ItemListener styleListener = new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                setTextFace();
            }
        };

        styleLabel.setText(Res.get("StyleLbl"));
        styleLabel.setBounds(new Rectangle(10, 75, 53, 22));

        boldBox.setText(Res.get("Bold"));
        boldBox.setBounds(new Rectangle(75, 75, 105, 22));
        boldBox.addItemListener(styleListener);
        boldBox.setOpaque(false);
        boldBox.setRequestFocusEnabled(false);

        italicBox.setText(Res.get("Italic"));
        italicBox.setBounds(new Rectangle(75, 99, 105, 22));
        italicBox.addItemListener(styleListener);
        italicBox.setOpaque(false);
        italicBox.setRequestFocusEnabled(false);

        underlineBox.setText(Res.get("Underline"));
        underlineBox.setBounds(new Rectangle(75, 123, 105, 22));
        underlineBox.addItemListener(styleListener);
        underlineBox.setOpaque(false);
        underlineBox.setRequestFocusEnabled(false);

        // The stored style is a bitmask: Font.BOLD is 1, Font.ITALIC is 2, and uJLabel.UNDERLINE
        // is 4. A stored 5 checks bold and underline.
        int nSelect = TextObject.DEFAULT_FONT.getStyle();

        // Setup initial selection based on previous values
        if (fontPrefs != null) {
            sFontStyle = fontPrefs.getProperty("fontStyle");
        }

        if (sFontStyle != null) {
            nSelect = Integer.valueOf(sFontStyle);
        }

        if ((nSelect & Font.BOLD) > 0) {
            boldBox.setSelected(true);
        }

        if ((nSelect & Font.ITALIC) > 0) {
            italicBox.setSelected(true);
        }

        if ((nSelect & uJLabel.UNDERLINE) > 0) {
            underlineBox.setSelected(true);
        }

        ItemListener alignListener = new ItemListener() {
            public final void itemStateChanged(ItemEvent e) {
                setAlignment();
            }
        };

        alignLabel.setText(Res.get("AlignLbl"));
        alignLabel.setBounds(new Rectangle(224, 75, 53, 22));

        // Left starts selected as the fallback. The ButtonGroup unselects it if center or right is
        // chosen below. Any stored value other than CENTER or RIGHT keeps left.
        leftRadio.setSelected(true);
        leftRadio.setText(Res.get("Left"));
        leftRadio.setBounds(new Rectangle(289, 75, 84, 22));
        leftRadio.addItemListener(alignListener);
        leftRadio.setOpaque(false);
        leftRadio.setRequestFocusEnabled(false);

        centerRadio.setText(Res.get("Center"));
        centerRadio.setBounds(new Rectangle(289, 99, 84, 22));
        centerRadio.addItemListener(alignListener);
        centerRadio.setOpaque(false);
        centerRadio.setRequestFocusEnabled(false);
        rightRadio.setText(Res.get("Right"));
        rightRadio.setBounds(new Rectangle(289, 123, 84, 22));
        rightRadio.addItemListener(alignListener);
        rightRadio.setOpaque(false);
        rightRadio.setRequestFocusEnabled(false);

        nSelect = TextObject.DEFAULT_FONTALIGNMENT;

        // Setup initial selection based on previous values
        if (fontPrefs != null) {
            sFontAlignment = fontPrefs.getProperty("fontAlignment");
        }

        if (sFontAlignment != null) {
            nSelect = Integer.valueOf(sFontAlignment);
        }

        if (nSelect == SwingConstants.CENTER) {
            centerRadio.setSelected(true);
        }
        else if (nSelect == SwingConstants.RIGHT) {
            rightRadio.setSelected(true);
        }

        // ----------------------------------------------

        colorLabel.setText(Res.get("ColorLbl"));
        colorLabel.setBounds(new Rectangle(10, 161, 53, 22));

        // Draws a white 10×10 outline around the swatch that matches fontColor. getRGB is masked
        // to 24 bits because the table entries carry no alpha byte. A colour that is not in the
        // palette leaves loc at -1, and nothing is outlined.
        colorPalette = new JLabel() {
            @Override
            public final void paintComponent(Graphics g) {
                super.paintComponent(g);
                Point loc = new Point(-1, -1);
                int rgb = fontColor.getRGB();
                rgb &= 0xFFFFFF;

                // Find a match
                for (int i = 0; i < paletteColors.length; i++) {
                    for (int j = 0; j < paletteColors[i].length; j++) {
                        if (paletteColors[i][j] == rgb) {
                            loc.setLocation(j, i);
                            break;
                        }
                    }
                }

                if (loc.x >= 0) {
                    Color old = g.getColor();
                    g.setColor(Color.white);
                    g.drawRect(loc.x * 10, loc.y * 10, 10, 10);
                    g.setColor(old);
                }
            }
        };

        // The bounds leave room for 12 columns and 4 rows of 10-pixel swatches, the same cell size
        // the paint and click code use.
        colorPalette.setBounds(new Rectangle(75, 153, 121, 41));
        ImageIcon palette = new ImageIcon(getClass().getResource("/images/Palette2.gif"));
        colorPalette.addMouseListener(new PaletteMouseAdapter());
        colorPalette.setIcon(palette);
        colorPalette.setHorizontalAlignment(SwingConstants.LEFT);
        colorPalette.setVerticalAlignment(SwingConstants.TOP);

        moreColorsButton.setBounds(new Rectangle(213, 162, 127, 29));
        moreColorsButton.setText(Res.get("MoreColors"));
        moreColorsButton.setOpaque(false);
        moreColorsButton.setRequestFocusEnabled(false);
        moreColorsButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                pickTextColor();
            }
        });

        // Setup initial selection based on previous values
        if (fontPrefs != null) {
            sFontColor = fontPrefs.getProperty("fontColor");
        }

        // The stored value is a getRGB() int and is read back as an opaque Color.
        if (sFontColor != null) {
            fontColor = new Color(Integer.valueOf(sFontColor).intValue());
        }


        sampleText.setBorder(sampleBorder);
        sampleText.setText(Res.get("SampleText1"));
        sampleText.setBounds(new Rectangle(26, 200, 390, 70));
        sampleText.setForeground(fontColor);

        // Run after every control holds its starting state, so the sample reflects the stored
        // style and alignment.
        setTextFace();
        setAlignment();

        fontPanel.add(fontLabel, null);
        fontPanel.add(fontComboBox, null);
        fontPanel.add(sizeLabel, null);
        fontPanel.add(fontSizeComboBox, null);
        fontPanel.add(styleLabel, null);
        fontPanel.add(boldBox, null);
        fontPanel.add(italicBox, null);
        fontPanel.add(underlineBox, null);
        fontPanel.add(alignLabel, null);
        fontPanel.add(leftRadio, null);
        fontPanel.add(centerRadio, null);
        fontPanel.add(rightRadio, null);
        fontPanel.add(colorLabel, null);
        fontPanel.add(colorPalette, null);
        fontPanel.add(moreColorsButton, null);
        fontPanel.add(sampleText, null);

    } // setupFontPanel

    /**
     * setup the panel to define the default auto caption behaviour
     * @throws Exception
     */
    public void setupCaptionsPanel() throws Exception {

        // The only setting here is the auto-captions checkbox. The text area is read-only
        // explanatory text formatted with the application name.
        captionsPanel.setLayout(null);
        captionsPanel.setOpaque(false);

        String sAutoCaptionsVal = null;

        if (Prefs.getInstance() != null) {
            sAutoCaptionsVal = Prefs.getInstance().getProperty("autoCaptions");
        }

        if (sAutoCaptionsVal != null) {
            autoCaptionsBox.setSelected(Boolean.valueOf(sAutoCaptionsVal).booleanValue());
        }

        autoCaptionsBox.setText(Res.get("AutoCaptions"));

        autoCaptionsBox.setBounds(new Rectangle(19, 104, 299, 25));
        autoCaptionsBox.setOpaque(false);
        autoCaptionsBox.setRequestFocusEnabled(false);
        autoCaptionsHint.setBounds(new Rectangle(22, 113, 288, 32));

        // tabbedPane must already be built, which the constructor does before calling this. The
        // colour is set even though the text area is non-opaque.
        Color pageColor = tabbedPane.getBackground();
        captionText.setBackground(pageColor);
        captionText.setFont(new Font("SansSerif", Font.PLAIN, 11));
        captionText.setText(MessageFormat.format(Res.get("PageCaptionLbl"), Res.get("AppName")));
        captionText.setBounds(new Rectangle(21, 26, 370, 78));
        captionText.setEditable(false);
        captionText.setOpaque(false);
        captionText.setLineWrap(true);
        captionText.setWrapStyleWord(true);

        captionsPanel.add(captionText, null);
        captionsPanel.add(autoCaptionsHint, null);
        captionsPanel.add(autoCaptionsBox, null);

    } // setupCaptionPanel

    /**
     * Build a list of all the messages that the user can opt not to see.
     */
    protected List<JCheckBox> getMessagesList() {
        // Each block adds a checked box only when its pref equals "true"; an absent key or any
        // other value omits the message. The box name holds the pref key, which saveMessagePrefs
        // reads back. An empty result makes the list paint its placeholder text.
        List messages = new ArrayList();
        String msgValue = null;
                
        if ((msgValue = Prefs.getInstance().getProperty("ZoomInKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgZoomInMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("ZoomInKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("ZoomOutKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgZoomOutMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("ZoomOutKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("ZoomInOnAddKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgZoomAddMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("ZoomInOnAddKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("matteApplyToAllNotUndoable")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgApplyMatMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("matteApplyToAllNotUndoable");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("shadowApplyToAllNotUndoable")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgApplyShadowMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("shadowApplyToAllNotUndoable");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("thumbnailShowOutOfMemory")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgThumbMemoryMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("thumbnailShowOutOfMemory");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("thumbnailShowIOError")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgBadPhotoMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("thumbnailShowIOError");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("addBkgndAsPhotoWarnKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgAddBkgnsAsPhotoMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("addBkgndAsPhotoWarnKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("importDifferentShapeKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgImportDiffPageSizeMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("importDifferentShapeKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("addDiffShapeAlbumKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgAddDiffShapeAlbumMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("addDiffShapeAlbumKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("TrimPopupMessageKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgShowTrimAreaPopup"));
                box.setBackground(messageList.getBackground());
                box.setName("TrimPopupMessageKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("GrowPhotoKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgGrowPhotoMsg"));
                box.setBackground(messageList.getBackground());
                box.setName("GrowPhotoKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        if ((msgValue = Prefs.getInstance().getProperty("PremiumCDPrintKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgPremiumCDSurface"));
                box.setBackground(messageList.getBackground());
                box.setName("PremiumCDPrintKey");
                box.setSelected(true);
                messages.add(box);
            }
        }
        
        // The order of these blocks sets the order of rows in the list.
        if ((msgValue = Prefs.getInstance().getProperty("ThemeInfoPopupMessageKey")) != null) {
            if (msgValue.equals(Boolean.TRUE.toString())) {
                JCheckBox box = new JCheckBox(Res.get("MsgShowThemeInfoPopup"));
                box.setBackground(messageList.getBackground());
                box.setName("ThemeInfoPopupMessageKey");
                box.setSelected(true);
                messages.add(box);
            }
        }

        return messages;
    }

    /**
     * Update the preference properties for all the messages we're managing
     * for preference override.
     */
    protected void saveMessagePrefs() {
        // Only unchecked boxes are written, each as "false" under its own name; checked boxes
        // leave the pref at "true". Unchecking the zoom-in row writes ZoomInKey=false, and that
        // row is absent the next time the list is built.
        int listSize = messageList.getModel().getSize();

        for (int i = 0; i < listSize; i++) {
            JCheckBox box = (JCheckBox) messageList.getModel().getElementAt(i);

            if (!box.isSelected()) {
                String key = box.getName();
                Prefs.getInstance().setProperty(key, Boolean.FALSE.toString());
            }
        }
    }

    /**
     * Apply the shadow preferences set on the shadow tab.
     * @param resetToDefaultAll If true, write the current settings for all
     * object types regardless of the selection boxes. If false, only the
     * selected object types are updated.
     */
    protected void applyShadowPrefs(boolean resetToDefaultAll) {
        // Each object type has its own set of pref keys. For each type written, blur and opacity
        // are stored as slider integers, the colour as shadowColor.getRGB(), and the offset as the
        // preview drag combined with shadowOffset. Text has no blur key. One Point is reused for
        // every type.
        Prefs prefs = Prefs.getInstance();
        Point offset = new Point();

        //		For Photo Object	
        if (imageBox.isSelected() || resetToDefaultAll) {
            prefs.setProperty("blur", String.valueOf(blurSlider.getValue()));
            prefs.setProperty("shadowopacity", String.valueOf(opacitySlider.getValue()));
            prefs.setProperty("shadow", String.valueOf(shadowColor.getRGB()));

            // Apply offset only if the preview has been painted
            if (shadowPreview.frame != null) {
                // The saved offset is the preview offset plus shadowOffset minus the frame origin.
                // With a 180-pixel preview the frame is at 60, so a preview offset of 60 and a
                // shadowOffset of (3,4) save (3,4). The offset is skipped while frame is null,
                // before the preview's first paint.
                offset.x = -(shadowPreview.frame.x - (shadowPreview.offset.x + shadowOffset.x));
                offset.y = -(shadowPreview.frame.y - (shadowPreview.offset.y + shadowOffset.y));

                prefs.setProperty("offsetx", String.valueOf(offset.x));
                prefs.setProperty("offsety", String.valueOf(offset.y));
            }
        }

        // For Embellishment Objects
        if (embellishBox.isSelected() || resetToDefaultAll) {
            prefs.setProperty("embellshadowblur", String.valueOf(blurSlider.getValue()));
            prefs.setProperty("embellshadowopacity", String.valueOf(opacitySlider.getValue()));
            prefs.setProperty("embellshadowcolor", String.valueOf(shadowColor.getRGB()));

            // Apply offset only if the preview has been painted
            if (shadowPreview.frame != null) {
                offset.x = -(shadowPreview.frame.x - (shadowPreview.offset.x + shadowOffset.x));
                offset.y = -(shadowPreview.frame.y - (shadowPreview.offset.y + shadowOffset.y));

                prefs.setProperty("embellshadowoffsetx", String.valueOf(offset.x));
                prefs.setProperty("embellshadowoffsety", String.valueOf(offset.y));
            }
        }

        // For Shape Objects
        if (shapeBox.isSelected() || resetToDefaultAll) {
            prefs.setProperty("shapeshadowblur", String.valueOf(blurSlider.getValue()));
            prefs.setProperty("shapeshadowopacity", String.valueOf(opacitySlider.getValue()));
            prefs.setProperty("shapeshadowcolor", String.valueOf(shadowColor.getRGB()));

            // Apply offset only if the preview has been painted
            if (shadowPreview.frame != null) {
                offset.x = -(shadowPreview.frame.x - (shadowPreview.offset.x + shadowOffset.x));
                offset.y = -(shadowPreview.frame.y - (shadowPreview.offset.y + shadowOffset.y));

                prefs.setProperty("shapeshadowoffsetx", String.valueOf(offset.x));
                prefs.setProperty("shapeshadowoffsety", String.valueOf(offset.y));
            }
        }

        // For Text Objects (no blur setting)
        if (textBox.isSelected() || resetToDefaultAll) {
            prefs.setProperty("textshadowopacity", String.valueOf(opacitySlider.getValue()));
            prefs.setProperty("textshadowcolor", String.valueOf(shadowColor.getRGB()));

            // Apply offset only if the preview has been painted
            if (shadowPreview.frame != null) {
                offset.x = -(shadowPreview.frame.x - (shadowPreview.offset.x + shadowOffset.x));
                offset.y = -(shadowPreview.frame.y - (shadowPreview.offset.y + shadowOffset.y));

                prefs.setProperty("textoffsetx", String.valueOf(offset.x));
                prefs.setProperty("textoffsety", String.valueOf(offset.y));
            }
        }

        // For Stamp Objects
        if (stampBox.isSelected() || resetToDefaultAll) {
            prefs.setProperty("stampshadowblur", String.valueOf(blurSlider.getValue()));
            prefs.setProperty("stampshadowopacity", String.valueOf(opacitySlider.getValue()));
            prefs.setProperty("stampshadowcolor", String.valueOf(shadowColor.getRGB()));

            // Apply offset only if the preview has been painted
            if (shadowPreview.frame != null) {
                offset.x = -(shadowPreview.frame.x - (shadowPreview.offset.x + shadowOffset.x));
                offset.y = -(shadowPreview.frame.y - (shadowPreview.offset.y + shadowOffset.y));

                prefs.setProperty("stampshadowoffsetx", String.valueOf(offset.x));
                prefs.setProperty("stampshadowoffsety", String.valueOf(offset.y));
            }
        }
    }

    /**
     * Commit preferences from the settings tracked in the dialog.
     */
    public void savePreferences() {
        // The grid settings go into the ProjectCanvas statics first and are copied into Prefs
        // further down.
        ProjectCanvas.gridSize = gridSizeSlider.getValue();
        ProjectCanvas.showGrid = showGridBox.isSelected();
        ProjectCanvas.snapToGrid = snapToGridBox.isSelected();
        Prefs prefs = Prefs.getInstance();
        int nSelection;

        // The reverse of setupGridPanel's mapping: index 0 (none) stores 1, index 2 (mm) stores 2,
        // and index 1 (inches) stores 0.
        nSelection = unitsComboBox.getSelectedIndex();

        if (nSelection == 0) //none
        {
            prefs.setProperty("RulerUnits", String.valueOf(1));
        }
        else if (nSelection == 2) //mm
        {
            prefs.setProperty("RulerUnits", String.valueOf(2));
        }
        else //1: inches
        {
            prefs.setProperty("RulerUnits", String.valueOf(0));
        }

        boolean hideRulerSize = FeatureMap.getInstance().get("HideRulerSizePrefs");
        Project project = Builder.mainDialog.getCommander().project;

        // The project is written, and marked dirty, only for a size that actually changed. The
        // value is saved in whichever unit is selected; on reading, setupGridPanel tells the units
        // apart by the threshold of 20.
        if (!hideRulerSize && project != null) {
            Double fieldValue = (Double) hField.getValue();
            double numberValue = project.getPropertyValueDouble("ruler_H_Size");

            if (numberValue != fieldValue.doubleValue()) {
                project.setPropertyValueDouble("ruler_H_Size", fieldValue);
                Builder.mainDialog.setProjectDirty();
            }

            fieldValue = (Double) vField.getValue();
            numberValue = project.getPropertyValueDouble("ruler_V_Size");

            if (numberValue != fieldValue.doubleValue()) {
                project.setPropertyValueDouble("ruler_V_Size", fieldValue);
                Builder.mainDialog.setProjectDirty();
            }
        }

        // Update the ruler units/dimensions, but only after the
        // preference values have been updated.
        Ruler ruler;
        MainDialog main = Builder.mainDialog;
        if ((ruler = main.getRuler(SwingConstants.HORIZONTAL)) != null) {
            ruler.reSetRuler();  // Recompute and update ruler dimensions
        }
        if ((ruler = main.getRuler(SwingConstants.VERTICAL)) != null) {
            ruler.reSetRuler();
        }

        // Booleans and the grid size are stored as their String.valueOf text.
        prefs.setProperty("GridSize", String.valueOf(ProjectCanvas.gridSize));
        prefs.setProperty("ShowGrid", String.valueOf(ProjectCanvas.showGrid));
        prefs.setProperty("SnapToGrid", String.valueOf(ProjectCanvas.snapToGrid));

        // Behaves like the Apply button: only the checked object types are written.
        applyShadowPrefs(false);

        prefs.setProperty("defaultShadows", String.valueOf(defaultShadowsBox.isSelected()));


        //		Font Prefs Section
        //-----------------------------------------
        int style = Font.PLAIN;

        if (boldBox.isSelected()) {
            style = Font.BOLD;
        }

        if (italicBox.isSelected()) {
            style |= Font.ITALIC;
        }

        if (underlineBox.isSelected()) {
            style |= uJLabel.UNDERLINE;
        }

        int halignment = SwingConstants.LEFT;

        if (centerRadio.isSelected()) {
            halignment = SwingConstants.CENTER;
        }
        else if (rightRadio.isSelected()) {
            halignment = SwingConstants.RIGHT;
        }

        prefs.setProperty("fontName", String.valueOf(fontComboBox.getSelectedItem()));
        prefs.setProperty("fontSize", String.valueOf(fontSizeComboBox.getSelectedItem()));
        prefs.setProperty("fontStyle", String.valueOf(style));
        prefs.setProperty("fontColor", String.valueOf(fontColor.getRGB()));
        prefs.setProperty("fontAlignment", String.valueOf(halignment));
        prefs.setProperty("autoCaptions", String.valueOf(autoCaptionsBox.isSelected()));
        //------------------------------------------------	

        //Cache Preferences Section

        prefs.setProperty("UseCache", String.valueOf(useCacheBox.isSelected()));
        Builder.mainDialog.setCacheEnabled(useCacheBox.isSelected());

        prefs.setProperty("CacheDir", cacheDirField.getText());

        // The cache directory changes only when the field's text differs from the current absolute
        // path. Browse just edits the field, so a new folder takes effect here.
        if (cacheDirField.getText().compareTo(ImageToolKit.getCacheDirectory().getAbsolutePath()) != 0) {
            ImageToolKit.setCacheDirectory(cacheDirField.getText());
        }


        // Message Preferences Section
        saveMessagePrefs();
    }

    /**
     * Apply the selected bold, italic and underline style to the sample text.
     */
    public void setTextFace() {
        // Underline is not a Font style here. It goes to the uJLabel flag and is drawn in paint,
        // while deriveFont(int) keeps the family and size and applies only bold and italic.
        Font f = sampleText.getFont();

        int style = Font.PLAIN;

        if (boldBox.isSelected()) {
            style = Font.BOLD;
        }

        if (italicBox.isSelected()) {
            style |= Font.ITALIC;
        }

        sampleText.underlineFont = underlineBox.isSelected();

        sampleText.setFont(f.deriveFont(style));
    }

    /**
     * Set the horizontal alignment on the preview text.
     */
    public void setAlignment() {
        // The default is LEFT, so the sample is left-aligned when neither center nor right is
        // selected.
        int halignment = SwingConstants.LEFT;

        if (centerRadio.isSelected()) {
            halignment = SwingConstants.CENTER;
        }
        else if (rightRadio.isSelected()) {
            halignment = SwingConstants.RIGHT;
        }

        sampleText.setHorizontalAlignment(halignment);
    }

    /**
     * Display a color chooser.
     */
    final void pickTextColor() {
        // A null result from the chooser leaves fontColor, the sample and the palette highlight
        // unchanged.
        MMColorChooser chooser = new MMColorChooser(this, Res.get("Choose_Text_Color"), fontColor, null);
        chooser.setVisible(true);

        if (chooser.getColor() != null) {
            fontColor = chooser.getColor();
            sampleText.setForeground(fontColor);
            colorPalette.repaint();
        }
    }

    /**
     * Text color palette mouse listener
     */
    final class PaletteMouseAdapter extends MouseAdapter {

        /**
         * Holds the enclosing dialog so the handler can reach colorPalette, paletteColors,
         * fontColor and sampleText.
         */
        private PreferencesDialog owner;

        private PaletteMouseAdapter() {
            owner = PreferencesDialog.this;
        }

        @Override
        public final void mousePressed(MouseEvent e) {
            // The grid origin is x = (width − 120) / 2 + 1, which is 1 for the 121-pixel label.
            // Column = (px − origin) / 10 and row = (py − 1) / 10, so a click at (35,15) picks
            // column 3, row 1. Clicks right of or below the 12×4 grid are ignored.
            Point p = e.getPoint();
            int w = owner.colorPalette.getSize().width;
            int x = (w - 120) / 2 + 1;
            int i = (p.x - x) / 10;
            int j = (p.y - 1) / 10;

            if (p.x - x >= 0 && i < 12 && j >= 0 && j < 4) {
                owner.fontColor = new Color(owner.paletteColors[j][i]);
                owner.sampleText.setForeground(owner.fontColor);
                owner.colorPalette.repaint();
            }
        }
    }

    /**
     * Overrides normal Swing label to supply underline for the text if required.
     */
    public class uJLabel extends JLabel {

        /**
         * The value 4 does not overlap Font.BOLD (1) or Font.ITALIC (2), so the three can share
         * one style bitmask in Prefs.
         */
        public static final int UNDERLINE = 4;
        public boolean underlineFont = false;

        @Override
        public void paint(Graphics g) {
            super.paint(g);

            if (underlineFont) {
                underlineText(g);
            }
        }

        /**
         * Repeats the label's text layout with SwingUtilities.layoutCompoundLabel to find where
         * the text was drawn. It then fills a 1-pixel line one pixel below the baseline across the
         * text width. The gap and shift are read from the Button defaults in UIManager.
         */
        protected void underlineText(Graphics g) {
            // Do the text layout
            Insets insets = getInsets();
            FontMetrics fm = g.getFontMetrics();
            Rectangle textRect = new Rectangle();
            Rectangle iconRect = new Rectangle();
            Rectangle layoutRect = new Rectangle(insets.left, insets.top,
                    getWidth() - (insets.right + insets.left),
                    getHeight() - (insets.bottom + insets.top));


            int textIconGap = (getText() == null) ? 0
                    : ((Integer) UIManager.get("Button.textIconGap")).intValue();

            SwingUtilities.layoutCompoundLabel(this,
                fm, getText(), getIcon(), getVerticalAlignment(),
                getHorizontalAlignment(), getVerticalTextPosition(),
                getHorizontalTextPosition(), layoutRect,
                iconRect, textRect, textIconGap);

            // Now draw a line under the text.
            int offset = ((Integer) UIManager.get("Button.textShiftOffset")).intValue();

            g.fillRect(textRect.x + offset,
                textRect.y + fm.getAscent() + offset + 1,
                textRect.width, 1);
        }
    }

    /**
     * Preview panel in which the shadow offset is dragged or moved with the arrow keys.
     */
    final class ShadowPreviewPanel extends JPanel implements MouseListener, MouseMotionListener {

        /**
         * dragStart holds offset minus the press point. offset's x and y are where the shadow is
         * drawn, and its width and height are reset to a third of the panel on each paint. frame
         * is assigned only in paintComponent.
         */
        private Point dragStart = new Point();
        Rectangle offset = new Rectangle(60, 60, 0, 0);
        Rectangle frame;

        public ShadowPreviewPanel() {
            addMouseMotionListener(this);
            addMouseListener(this);

            // Each arrow key moves the shadow one pixel and then clamps, so repeated presses stop
            // at the ±25 limit.
            addKeyListener(new KeyAdapter() {
                @Override
                public final void keyPressed(KeyEvent e) {
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_UP:
                            offset.y -= 1;
                            break;
                        case KeyEvent.VK_DOWN:
                            offset.y += 1;
                            break;
                        case KeyEvent.VK_LEFT:
                            offset.x -= 1;
                            break;
                        case KeyEvent.VK_RIGHT:
                            offset.x += 1;
                            break;
                    }
                    clampOffset();
                    repaint();
                }
            });
        }

        /**
         * A press does not move the shadow: dragStart = offset − p, so p + dragStart equals
         * offset. Dragging then adds the mouse movement: offset 60 and a press at 100 give
         * dragStart −40, and a drag to 110 makes offset 70.
         */
        public final void mousePressed(MouseEvent e) {
            Point p = e.getPoint();
            dragStart.x = offset.x - p.x;
            dragStart.y = offset.y - p.y;
            p.translate(dragStart.x, dragStart.y);
            offset.x = p.x;
            offset.y = p.y;
            clampOffset();
            showOffsetRect = true;
            dragActive = true;
        }

        public final void mouseMoved(MouseEvent e) {
        }

        /**
         * Moves only while dragActive, but clamps and repaints on every drag event.
         */
        public final void mouseDragged(MouseEvent e) {
            Point p;
            if (dragActive) {
                p = e.getPoint();
                p.translate(dragStart.x, dragStart.y);
                offset.x = p.x;
                offset.y = p.y;
            }

            clampOffset();
            repaint();
        }

        /**
         * The release applies the final position and ends the drag, hiding the outline.
         */
        public final void mouseReleased(MouseEvent e) {
            if (dragActive) {
                Point p = e.getPoint();
                p.translate(dragStart.x, dragStart.y);
                offset.x = p.x;
                offset.y = p.y;
                dragActive = false;
                showOffsetRect = false;
            }

            clampOffset();
            repaint();
        }

        public final void mouseExited(MouseEvent e) {
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseClicked(MouseEvent e) {
        }

        @Override
        public final void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            int w = getWidth() / 3;
            int h = getHeight() / 3;
            // The frame is the middle third of the panel and stands for the object casting the
            // shadow.
            frame = new Rectangle((getWidth() - w) / 2, (getHeight() - h) / 2, w, h);

            // Uses the same formula as applyShadowPrefs (offset + shadowOffset − frame), so the
            // offset shown is the offset that gets saved.
            offsetLabel.setText(Utility.buildString(Res.get("ShadowOffsetLbl"),
                String.valueOf(-(frame.x - (offset.x + shadowOffset.x))),
                String.valueOf(-(frame.y - (offset.y + shadowOffset.y)))));

            // The shadow is drawn first and the red frame on top, so the frame covers the
            // overlapping part of the shadow.
            shadowObject.drawPrefShadow(g, offset.x, offset.y);
            g2d.setColor(Color.red);
            g2d.fillRect(frame.x, frame.y, frame.width, frame.height);
            offset.width = getWidth() / 3;
            offset.height = getHeight() / 3;
            g2d.setColor(Color.black);

            if (showOffsetRect) {
                g2d.drawRect(offset.x + shadowOffset.x, offset.y + shadowOffset.y, offset.width, offset.height);
            }

            g2d.drawString(offsetLabel.getText(), 6, getHeight() - 10);
        }

        /**
         * Keeps the combined offset (offset + shadowOffset − frame) between −25 and 25 on each
         * axis. With frame.x = 60 and shadowOffset.x = 3, offset.x stays within 32..82. It reads
         * frame, so it needs at least one paint first.
         */
        public final void clampOffset() {
            if (offset.x < frame.x - (25 + shadowOffset.x)) {
                offset.x = frame.x - (25 + shadowOffset.x);
            }

            if (offset.x > frame.x + (25 - shadowOffset.x)) {
                offset.x = frame.x + (25 - shadowOffset.x);
            }

            if (offset.y < frame.y - (25 + shadowOffset.y)) {
                offset.y = frame.y - (25 + shadowOffset.y);
            }

            if (offset.y > frame.y + (25 - shadowOffset.y)) {
                offset.y = frame.y + (25 - shadowOffset.y);
            }
        }
    }

    // Cache Settings Panel

final class CacheSettingsPanel extends JPanel {

    /**
     * Builds the cache tab and assigns the dialog's cache fields, which savePreferences,
     * actionPerformed and itemStateChanged use. The use-cache box starts checked unless the
     * "UseCache" pref says otherwise, and the other controls start enabled to match it.
     */
    public CacheSettingsPanel() {
	String prop;
	Prefs prefs = Prefs.getInstance();
	setLayout(new GridBagLayout());
	setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	this.setOpaque(false);

	useCacheBox = new JCheckBox(Res.get("UseCache"));
	useCacheBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	useCacheBox.setMargin(new Insets(0, 0, 0, 0));

	// Selected unless the preferences say otherwise
	useCacheBox.setSelected(true);
	useCacheBox.setOpaque(false);
	useCacheBox.setRequestFocusEnabled(false);
	
	prop = null;
	
	if(prefs != null) {
	    prop = prefs.getProperty("UseCache");
	}
				
	if(prop != null) {
	    useCacheBox.setSelected(Boolean.valueOf(prop).booleanValue());	
	}
			
	// The dialog is the item listener, and itemStateChanged enables or disables the other cache
	// controls along with this box.
	useCacheBox.addItemListener(PreferencesDialog.this);

	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 1;
	c.anchor = GridBagConstraints.WEST;
	c.insets = new Insets(0, 0, 10, 0);
	
	add(useCacheBox, c);

	cacheDirField = new JTextField();
	
	// The field starts with the current cache directory and is not editable; only the Browse
	// button changes its text.
	cacheDirField.setText(ImageToolKit.getCacheDirectory().getAbsolutePath());
	cacheDirField.setEditable(false);
	cacheDirField.setEnabled(useCacheBox.isSelected());

	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 2;
	c.fill = GridBagConstraints.BOTH;
	c.anchor = GridBagConstraints.EAST;
	c.weightx = 0.5;
	c.insets = new Insets(0, 0, 0, 0);

	add(cacheDirField, c);

	browseButton = new JButton(Res.get("Browse"));
	browseButton.setEnabled(useCacheBox.isSelected());
	browseButton.addActionListener(PreferencesDialog.this);
	
	browseButton.setOpaque(false);
	browseButton.setRequestFocusEnabled(false);
				
	c = new GridBagConstraints();
	c.gridx = 1;
	c.gridy = 2;
	c.anchor = GridBagConstraints.WEST;
	c.insets = new Insets(0, 2, 0, 0);

	add(browseButton, c);

	clearCacheButton = new JButton(Res.get("Clear"));
	clearCacheButton.setEnabled(useCacheBox.isSelected());
	// The Clear button is sized like Browse, so the two buttons match in the layout.
	clearCacheButton.setPreferredSize(browseButton.getPreferredSize());
	clearCacheButton.addActionListener(PreferencesDialog.this);
	
	clearCacheButton.setOpaque(false);
	clearCacheButton.setRequestFocusEnabled(false);
				
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 3;
	c.anchor = GridBagConstraints.NORTHWEST;
	c.weighty = 0.5;
	c.insets = new Insets(5, 16, 0, 0);
	
	add(clearCacheButton, c);
		
	JTextArea cacheExplainText = new JTextArea(5, 20);
	// Borrows captionText's font, which setupCaptionsPanel sets before this panel is built.
	cacheExplainText.setFont(captionText.getFont());
	cacheExplainText.setEditable(false);
	cacheExplainText.setLineWrap(true);				
	cacheExplainText.setText(MessageFormat.format(Res.get("PrefCacheExplain"), Res.get("AppName")));
	cacheExplainText.setWrapStyleWord(true);
	cacheExplainText.setAutoscrolls(false);
	cacheExplainText.setBorder(null);
	
	cacheExplainText.setOpaque(false);
				
	c = new GridBagConstraints();
	c.gridwidth = 2;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(0, 0, 10, 0);
	
	add(cacheExplainText, c);
						
	// Adding clearCacheButton to this box takes it out of the panel, since a component has one
	// parent. The button then appears in this row together with the size labels.
	Box cacheSizeBox = Box.createHorizontalBox();
	cacheSizeBox.add(clearCacheButton);
	cacheSizeBox.add(Box.createHorizontalGlue());

	cacheSizeLabel = new JLabel(Res.get("CacheSizeLbl"));
	cacheSizeLabel.setEnabled(useCacheBox.isSelected());
	
	cacheSizeBox.add(cacheSizeLabel);
	cacheSizeBox.add(Box.createHorizontalStrut(5));
	
	cacheSizeValueLabel = new JLabel();
	cacheSizeValueLabel.setEnabled(useCacheBox.isSelected());
	// The size is computed once when the panel is built and again after a Clear.
	cacheSizeValueLabel.setText(cacheSizeText());
		
	cacheSizeBox.add(cacheSizeValueLabel);
	
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 3;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.NORTH;
	c.weighty = 0.5;
	c.insets = new Insets(10, 0, 0, 0);
	
	add(cacheSizeBox, c);
    }
}

	// Cache preferences methods

    private static String cacheSizeText() {
	 // Integer division drops the remainder below a kilobyte, so 1,536 bytes shows as 1 KB. Above
	 // 1024 KB the size is shown in MB with at most one decimal: 3,145,728 bytes is 3072 KB, shown
	 // as 3 MB.
	 DecimalFormat df = new DecimalFormat();
	df.setMaximumFractionDigits(1);

	long bytes = FileUtils.getFileSize(ImageToolKit.getCacheDirectory());
	float kilo = (float) (bytes / 1024L);
	        
	if(kilo > 1024) {
	    return df.format(kilo/1024f) + " MB";
	}
	else {
	    return df.format(kilo) + " KB";
	}
    }

    public void actionPerformed(ActionEvent ae) {
			
	// Buttons are told apart by action command, which defaults to the button text, so the
	// comparison uses the same Res strings as the labels. Browse opens in the parent of the
	// current cache folder and appends ".thumbnails" to the chosen folder. It only fills the
	// field; savePreferences applies it.
	if(ae.getActionCommand().contentEquals(Res.get("Browse"))) {
	    JFileChooser fc = new JFileChooser(ImageToolKit.getCacheDirectory().getParentFile());
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    fc.setDialogTitle(Res.get("SelectCacheFolder"));
	    fc.setMultiSelectionEnabled(false);
	
	    if(fc.showDialog(this, Res.get("Select")) == JFileChooser.APPROVE_OPTION) {
		cacheDirField.setText(fc.getSelectedFile().getAbsolutePath() + File.separator + ".thumbnails");
	    }
	}
	
	// The cache is emptied only after a Yes in the confirmation, and the size label is then
	// recomputed.
	if(ae.getActionCommand().contentEquals(Res.get("Clear"))) {
	    if(JOptionPane.showConfirmDialog(this, Res.get("AskClearCache"), Res.get("ClearCacheTitle"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
		FileUtils.deleteFiles(ImageToolKit.getCacheDirectory());
		cacheSizeValueLabel.setText(cacheSizeText());
	    } 
	}
    }

    /**
     * Of the shown code, only useCacheBox registers the dialog as its ItemListener. This handler
     * mirrors the initial enabled states that CacheSettingsPanel set from the same box.
     */
    public void itemStateChanged(ItemEvent ie) {
	
	// Enable the cache controls along with the use-cache box
	if(ie.getItemSelectable() == useCacheBox) {
	    cacheDirField.setEnabled(useCacheBox.isSelected());
	    browseButton.setEnabled(useCacheBox.isSelected());
	    clearCacheButton.setEnabled(useCacheBox.isSelected());
	    cacheSizeLabel.setEnabled(useCacheBox.isSelected());
	    cacheSizeValueLabel.setEnabled(useCacheBox.isSelected());
	}			
    }
}

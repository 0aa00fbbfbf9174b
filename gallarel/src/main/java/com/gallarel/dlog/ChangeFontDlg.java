/*
 * A modal dialog that lets the user choose font family, size, bold/italic/underline and colour for
 * text, with a "Change" check box beside each property. The constructor builds the controls, then
 * seeds them from the first character of the page object's document. Using a control ticks its
 * check box, and OK is enabled once any box is ticked. After the dialog hides, the caller reads
 * success and the getChosen accessors, which return null, 0 or -1 for unticked properties. A
 * background worker loads the preferred font name and selects it unless the document already
 * supplied a family.
 */
package com.gallarel.dlog;

import com.gallarel.model.PageObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.FontListCellRenderer;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Prefs;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;
import com.gallarel.util.SwingWorker;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

/**
 * Dialog for editing text styles.
 */
public class ChangeFontDlg extends JDialog implements ActionListener {

    private JComboBox fontList = null;
    private JCheckBox boldBtn = new JCheckBox();
    private JButton cancelButton = new JButton();
    private JButton okButton = new JButton();
    private JCheckBox underlineBtn = new JCheckBox();
    private JCheckBox italicBtn = new JCheckBox();
    private JComboBox sizeComboBox = new JComboBox();
    private JButton colorSwatch = new JButton();
    private JButton colorButton = new JButton();
    private Color textColor;
    private JCheckBox setFontCB = new JCheckBox();
    private JCheckBox setSizeCB = new JCheckBox();
    private JCheckBox setStyleCB = new JCheckBox();
    private JCheckBox setColorCB = new JCheckBox();
    /**
     * Set by setDialogSettings when the document supplies a font family; the worker's finished
     * step checks it so the stored preference does not overwrite that family.
     */
    private boolean fontLoaded = false;

    /** If false, the dialog has been cancelled */
    public boolean success = false;

    /**
     * Creates the dialog, and loads properties from a particular
     * PageObject if possible.  If po is null, or an error occurs while
     * in the dialog, a default set of values is used.
     *
     * @param parent the frame that called this dialog; it will be blocked until
     * this window is closed
     * @param po the current PageObject
     */
    public ChangeFontDlg(Frame parent, PageObject po) {
        super(parent);
        try {
            jbInit();
            if (po != null) {
                // A page object that is not a TextObject makes this cast throw, and the catch
                // below reports it like any other setup failure.
                setDialogSettings((TextObject) po);
            }
        } catch (Exception ex) {
            // The dialog stays usable after an error, keeping whatever controls and defaults had
            // been set before the exception.
            ErrorHandler.handleError(ex, Res.get("StyleDialogError"));
        }
    }


    private void jbInit() throws Exception {
        JPanel buttonPanel = new JPanel();
        JPanel mainPanel = new JPanel();
        BorderLayout borderLayout = new BorderLayout();
        GridBagLayout mainLayout = new GridBagLayout();
        GridBagLayout buttonLayout = new GridBagLayout();
        JPanel contentPane;
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout);
        boldBtn.setText(Res.get("Bold"));
        boldBtn.setFocusable(false);
        boldBtn.addActionListener(this);
        underlineBtn.setText(Res.get("Underline"));
        underlineBtn.setFocusable(false);
        underlineBtn.addActionListener(this);
        italicBtn.setText(Res.get("Italic"));
        italicBtn.setFocusable(false);
        italicBtn.addActionListener(this);
        // Being modal, setVisible(true) blocks the caller until OK or Cancel hides the dialog, so
        // the getters are read only after the user finishes.
        this.setModal(true);
        this.setResizable(false);
        this.setSize(400, 340);
        this.setTitle(Res.get("dialog.EditStyles.Title"));
        ImageIcon DLG_ICON = new ImageIcon(this.getClass().getResource("/images/dlg/text_chooser.png"));
        DialogHeaderPanel header = new DialogHeaderPanel(Res.get("dialog.EditStyles.Title"), Res.get("dialog.EditStyles.Header"), DLG_ICON);
        // Black is the default colour when there is no page object or no document.
        this.textColor = Color.BLACK;
        colorSwatch.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        Dimension d = new Dimension(20, 20);
        colorSwatch.setMinimumSize(d);
        colorSwatch.setPreferredSize(d);
        colorSwatch.setMaximumSize(d);
        colorSwatch.setForeground(this.textColor);
        colorSwatch.setBackground(this.textColor);
        // With the basic UI, no filled content area and opaque painting, the button shows only its
        // background, so the swatch is a flat square of textColor.
        colorSwatch.setUI(new BasicButtonUI());
        colorSwatch.setContentAreaFilled(false);
        colorSwatch.setFocusable(false);
        colorSwatch.setOpaque(true);
        // Clicking the swatch opens the colour chooser, just as the Change button does.
        colorSwatch.addActionListener(this);
        colorButton.setMnemonic('0');
        colorButton.setText("Change...");
        colorButton.setFocusable(false);
        colorButton.addActionListener(this);
        Box colorPanel = Box.createHorizontalBox();
        colorPanel.add(colorSwatch);
        colorPanel.add(Box.createHorizontalStrut(10));
        colorPanel.add(colorButton);
        colorPanel.add(Box.createHorizontalGlue());
        fontList = new JComboBox(Utility.getOKFontsArray());
        // actionPerformed identifies this list by its source object, not by this command string.
        fontList.setActionCommand("Font Style");
        fontList.setOpaque(false);
        fontList.setFocusable(false);
        //Load values from the Prefs file
        SwingWorker slowWorker = new SwingWorker() {
            // Written in construct and read in finished, which may run on different threads, hence
            // volatile.
            private volatile String fontName;
            

            public Object construct() {
                String prefName = Prefs.getInstance().getProperty("fontName");

                // With no stored preference the worker falls back to "Arial".
                if (prefName == null) {
                    prefName = "Arial";
                }
                fontName = prefName;
                    return null;
            }


            public void finished() {
                if (!fontLoaded) {
                    // A non-editable JComboBox ignores a name that is not among its items, so an
                    // unknown preferred font leaves the current selection.
                    fontList.setSelectedItem(fontName);
                }
                // For example, "Arial" becomes the spec "Arial-PLAIN-17", which Font.decode turns
                // into plain 17-point Arial for drawing the list.
                String firstSpec = fontList.getSelectedItem() + "-PLAIN-17";
                Font newFont = Font.decode(firstSpec);

                fontList.setFont(newFont);
                //Then, activate the event listener
                fontList.setRenderer(new FontListCellRenderer());
                // The prototype value sets the combo box width from one string instead of
                // measuring every font name.
                fontList.setPrototypeDisplayValue("Arial");
                fontList.repaint();
                // The listener is attached only here, after the preferred font has been
                // selected. That selection therefore never ticks setFontCB or enables OK.
                fontList.addActionListener(ChangeFontDlg.this);
            }

        };
        // jbInit goes on building the layout without waiting for the preference to load.
        slowWorker.start();
        setFontCB.setText("Font:");
        setFontCB.setFocusable(false);
        setSizeCB.setText("Size:");
        setSizeCB.setFocusable(false);
        setStyleCB.setText("Style:");
        setStyleCB.setFocusable(false);
        setColorCB.setText("Color:");
        setColorCB.setFocusable(false);
        cancelButton.setText(Res.get("Cancel"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cancel hides the dialog without touching success, so it stays false.
                ChangeFontDlg.this.setVisible(false);
            }

        });
        // OK starts disabled; actionPerformed enables it once any property box is ticked.
        okButton.setEnabled(false);
        okButton.setText(Res.get("OK"));
        okButton.setDefaultCapable(true);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ChangeFontDlg.this.success = true;
                ChangeFontDlg.this.setVisible(false);
            }

        });
        // Sizes are stored as strings, which getChosenSize later parses with Float.valueOf.
        String[] sizeArray = Utility.toArray(Res.get("FontSizes"));
        for (int i = 0; i < sizeArray.length; i++) {
            sizeComboBox.addItem(sizeArray[i]);
        }
        sizeComboBox.setFocusable(false);
        sizeComboBox.addActionListener(this);
        buttonPanel.setLayout(buttonLayout);
        mainPanel.setLayout(mainLayout);
        Box stylePanel = Box.createHorizontalBox();
        stylePanel.add(boldBtn, null);
        stylePanel.add(underlineBtn, null);
        stylePanel.add(italicBtn, null);
        stylePanel.add(Box.createHorizontalGlue());
        // Column 0 holds the property check boxes and column 1 their controls, in rows 0 to 4; row
        // 5 holds the button panel across both columns.
        mainPanel.add(new JLabel("Change"),
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(new JLabel("New Text Settings"),
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
        mainPanel.add(setFontCB,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(fontList,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 6, 0, 10), 0, 0));
        mainPanel.add(setSizeCB,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(sizeComboBox,
            new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 7, 0, 0), 0, 0));
        mainPanel.add(setStyleCB,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(stylePanel,
            new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(setColorCB,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 0), 0, 0));
        mainPanel.add(colorPanel,
            new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 16, 0, 0), 0, 0));
        buttonPanel.add(okButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Cancel takes all spare width and anchors east, so it sits just left of OK at the right
        // edge.
        buttonPanel.add(cancelButton,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        mainPanel.add(buttonPanel,
            new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 6, 10, 10), 0, 0));
        contentPane.add(mainPanel, BorderLayout.CENTER);
        new SetDialogDefault(this, okButton);
    }


    /**
     * Sets this dialog's settings based on the properties of the selected
     * item
     */
    private void setDialogSettings(TextObject po) {
        AttributeSet attrSet;
        Object attribute;
        DefaultStyledDocument doc = po.readDocument();
        if (doc != null) {
            // Only the attributes of the character at offset 0 seed the dialog, so mixed styling
            // shows the first character's style.
            attrSet = doc.getCharacterElement(0).getAttributes();
            attribute = attrSet.getAttribute(StyleConstants.FontFamily);
            if (attribute != null) {
                fontList.setSelectedItem(attribute.toString());
                fontLoaded = true;
            }
            attribute = attrSet.getAttribute(StyleConstants.FontSize);
            if (attribute != null) {
                // A fractional size in TextAttribute.SIZE takes precedence: 12.5f formats as
                // "12.5", 12.0f as "12", and 10.333f as "10.33", which lets whole sizes match the
                // list's plain strings.
                Float size2D = (Float) attrSet.getAttribute(TextAttribute.SIZE);
                if (size2D != null) {
                    DecimalFormat format = new DecimalFormat("#0.##");
                    format.setDecimalSeparatorAlwaysShown(false);
                    sizeComboBox.setSelectedItem(format.format(size2D));
                } else {
                    sizeComboBox.setSelectedItem(attribute.toString());
                }
            }
            Boolean flag;
            flag = (Boolean) attrSet.getAttribute(StyleConstants.Bold);
            // A missing attribute counts as false, which avoids unboxing a null.
            boldBtn.setSelected(flag != null && flag);
            flag = (Boolean) attrSet.getAttribute(StyleConstants.Italic);
            italicBtn.setSelected(flag != null && flag);
            flag = (Boolean) attrSet.getAttribute(StyleConstants.Underline);
            underlineBtn.setSelected(flag != null && flag);
            // StyleConstants.getForeground gives black when the attribute is absent.
            textColor = StyleConstants.getForeground(attrSet);
        }
        // The swatch is updated even when the document is null, showing the default black.
        colorSwatch.setBackground(textColor);
        colorSwatch.setForeground(textColor);
        // Selecting a size above fires the size listener and ticks setSizeCB, so the boxes and OK
        // are cleared again and the loaded values do not count as user changes.
        setFontCB.setSelected(false);
        setSizeCB.setSelected(false);
        setStyleCB.setSelected(false);
        okButton.setEnabled(false);
    }


    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == fontList) {
            String name = (String) fontList.getSelectedItem();
            String firstSpec = name + "-PLAIN-17";
            Font newFont = Font.decode(firstSpec);

            // canDisplayUpTo returns -1 only when the font can draw every character of its own
            // name; otherwise the list falls back to the standard list font so the entry stays
            // readable.
            if (name != null && newFont.canDisplayUpTo(name) == -1) {
                fontList.setFont(newFont);
            } else {
                fontList.setFont(UIManager.getFont("List.font"));
            }
            // Any font choice counts as a change, even reselecting the loaded one.
            setFontCB.setSelected(true);
        } else if (source == sizeComboBox) {
            setSizeCB.setSelected(true);
        } else if (source == boldBtn || source == underlineBtn || source == italicBtn) {
            setStyleCB.setSelected(true);
        } else if (source == colorSwatch || source == colorButton) {
            chooseColor(e);
        }
        // OK stays enabled once any of the four boxes is ticked, whichever control fired.
        okButton.setEnabled(setFontCB.isSelected() || setSizeCB.isSelected() || setStyleCB.isSelected() || setColorCB.isSelected());
    }


    private void chooseColor(ActionEvent e) {
        Color newColor;
        // The wait cursor covers only the chooser's construction and is reset before the chooser
        // is shown.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MMColorChooser dialog = new MMColorChooser(this, Res.get("FillColorTitle"), textColor, Res.get("SampleText"));
        setCursor(Cursor.getDefaultCursor());
        dialog.setVisible(true);
        // A null result leaves the colour, swatch and setColorCB unchanged.
        if ((newColor = dialog.getColor()) != null) {
            setColorCB.setSelected(true);
            colorSwatch.setBackground(newColor);
            colorSwatch.setForeground(newColor);
            // textColor also becomes the starting colour the next time the chooser opens.
            textColor = newColor;
            repaint();
        }
    }


    /**
     * Returns the chosen font name if the checkbox is checked, null otherwise
     */
    public String getChosenFont() {
        String fontName = null;
        // The check box decides, so a font picked and then manually unticked is not returned.
        if (setFontCB.isSelected()) {
            fontName = (String) fontList.getSelectedItem();
        }
        return fontName;
    }


    /**
     * Returns the chosen font size if the checkbox is checked, 0 otherwise
     */
    public float getChosenSize() {
        float fontSize = 0;
        if (setSizeCB.isSelected()) {
            Float fSize = Float.valueOf((String) sizeComboBox.getSelectedItem());
            // Sizes outside 4 to 600 return 0, the same as an unticked box: "2" gives 0 and "72"
            // gives 72.0.
            if (fSize.floatValue() >= 4 && fSize.floatValue() <= 600) {
                fontSize = fSize.floatValue();
            }
        }
        return fontSize;
    }


    /**
     * Returns the chosen style if the checkbox is checked, -1 otherwise
     */
    public int getChosenStyle() {
        int fontStyle = -1;
        if (setStyleCB.isSelected()) {
            // PLAIN (0) here means style was ticked with every style box cleared, unlike -1, which
            // means leave the style alone.
            fontStyle = Font.PLAIN;
            if (boldBtn.isSelected()) {
                fontStyle = fontStyle | Font.BOLD;
            }
            if (italicBtn.isSelected()) {
                fontStyle = fontStyle | Font.ITALIC;
            }
            // Font.BOLD is 1 and Font.ITALIC is 2, so bit 4 is free for underline; bold plus
            // underline gives 5 and all three give 7.
            if (underlineBtn.isSelected()) {
                // underline flag
                fontStyle = fontStyle | 4;
            }
        }
        return fontStyle;
    }


    public Color getChosenColor() {
        Color fontColor = null;
        // Null means the colour was not changed; textColor is returned only after a colour was
        // picked in the chooser.
        if (setColorCB.isSelected()) {
            fontColor = textColor;
        }
        return fontColor;
    }
}

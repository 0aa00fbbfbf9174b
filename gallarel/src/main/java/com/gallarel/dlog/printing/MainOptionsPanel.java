/*
 * Builds the main page of the print wizard, with controls for printer, copies, page range, paper
 * size, media type, orientation, scale and image size, and keeps them in step with the static
 * print job and page format held by PrintWorker. User edits reach the rest of the program in one
 * of three ways: they are forwarded to PrintWizardDialog.actionPerformed, stored in the shared
 * NotificationMap with put, or announced through the map's firePropertyChange. Other code pushes
 * state back in through mediaSizeChanged, orientationChanged, adjustCustomImageSizes,
 * adjustCustomSizeForPrintSize and adjustPresetSize. Three "IsAdjusting" flags mark programmatic
 * changes so that the matching handlers ignore them. updateUIForNewPrinter chooses between two
 * sets of controls: one built from picWrapper's own components for printers it reports as
 * supported, and a generic one built from the print service's supported Media values.
 */
package com.gallarel.dlog.printing;

import com.gallarel.dlog.PageSelectionPanel;
import com.gallarel.dlog.PrintWizardDialog;
import com.gallarel.printing.PicWrapper;
import com.gallarel.printing.PrintWorker;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.Dimension;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.Logger;

/**
 * The constructor reads "picWrapper" and "pageSelectionPanel" from the map and uses both at once,
 * so the map passed in must already hold both entries. "albumMediaSize" is read later and may be
 * absent.
 */
public class MainOptionsPanel extends javax.swing.JPanel {

	//Collections
    private String[] printerNames;
    
	//Utility
    static Logger logger=Logger.getLogger(MainOptionsPanel.class);

	// Parent Dialog
    private PrintWizardDialog printWizardDialog;

	// Main Panels
    private PicWrapper picWrapper;
    /**
     * Supplies the range text field and the page counts used to switch the Pages choice to Range.
     */
    private PageSelectionPanel pageSelectionPanel;

	// Strings and constants
    private static final String SIZE_FORMAT = "#0.0#";
    /**
     * Filled by MessageFormat with the media width and height in inches, each formatted with
     * SIZE_FORMAT. For example, 8.5 by 11 gives "8.5 by 11.0 inches" and 8.27 by 11.69 gives "8.27
     * by 11.69 inches".
     */
    private String PAPER_SIZE_FORMAT = "{0} by {1} inches";

	// Misc
    private DecimalFormat decimalFormat;
    /**
     * Maps each name shown in paperSizeCombo back to its MediaSizeName. getSupportedPaperSizes
     * adds to it and paperSizeComboActionPerformed reads it. Entries are added on every printer
     * change without clearing, and when two media share a shown name only the last one is kept.
     */
    private HashMap<String,MediaSizeName> paperMediaSizes;
    /**
     * Set while mediaSizeChanged selects a paper programmatically, so that
     * paperSizeComboActionPerformed skips the action event this raises.
     */
    private boolean paperSizeIsAdjusting = false;
    /**
     * Set while the custom width and height spinners are changed in code, so that their change
     * listeners do not fire customImageWidthChanged or customImageHeightChanged.
     */
    private boolean customSizeIsAdjusting = false;
    /**
     * Set while adjustPresetSize changes the preset selection, so that
     * presetSizeComboActionPerformed does not fire presetImageSizeChanged.
     */
    private boolean presetSizeIsAdjusting = false;

	// Maps
    private NotificationMap<String,Object> printPropertiesMap = null;
    
    /**
     * Ensures the ancestor listener sends the initial preset size only the first time the panel
     * enters a showing hierarchy.
     */
    private boolean hasBeenShown = false;
    

    /** Creates new form MainOptionsPanel */
    public MainOptionsPanel(PrintWizardDialog wizardDialog, NotificationMap<String,Object> propertiesMap) {

        // Save the parent dialog
        printWizardDialog = wizardDialog;
        
		// Save the list of installed printers
		printerNames = printWizardDialog.getPrinterNames();
		
        // Save the collections
        printPropertiesMap = propertiesMap;

        // Save the main panels
        picWrapper = (PicWrapper)printPropertiesMap.get("picWrapper");
        // These must be assigned before initComponents runs, because it calls
        // pageSelectionPanel.createPageRangeField and takes several shared controls from
        // picWrapper.
        pageSelectionPanel = (PageSelectionPanel)printPropertiesMap.get("pageSelectionPanel");
        pageSelectionPanel.addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Reacts only to "selectionChanged". Any selection that is not every page,
                        // for example 3 of 10 pages, switches the Pages choice to Range.
                        if(evt.getPropertyName().contentEquals("selectionChanged")) {
                            int count = pageSelectionPanel.getSelectionCount();
                            int total = pageSelectionPanel.getPageCount();
                            
                            // This only moves the choice to Range, never back to All. Selecting
                            // rangeRadio in code still runs its ItemListener, which enables the
                            // range field and the Select Pages button.
                            if (count != total)
                                if (!rangeRadio.isSelected()) {
                                    rangeRadio.setSelected(true);
                                }
                        }
                    }
                });
        
        // Setup misc
        decimalFormat = new DecimalFormat(SIZE_FORMAT);
        // Must exist before initComponents, because building paperSizeCombo calls
        // getSupportedPaperSizes, which writes into this map.
        paperMediaSizes = new HashMap<String,MediaSizeName>();

        // Init the panel
        initComponents();

        // The printer Properties button is hidden when running on macOS.
        if(Utility.isMacOS()) {
            propertiesButton.setVisible(false);
        }

        // Force establishing printer
        mediaSizeChanged(PrintWorker.getSelectedMediaSize(), false);

        // Setup custom sizes
        adjustCustomImageSizes();
        // Visibility is decided last. The earlier media sync asks picWrapper.isSupportedPrinter
        // itself, so it does not depend on which controls are visible.
        setUIForPrinter();
        
        // ancestorAdded also runs when the panel or an ancestor is made visible. The guard limits
        // the presetImageSizeChanged announcement to the first such time, after construction is
        // complete. The event argument is null, which the handler does not use.
        this.addAncestorListener(new AncestorListener() {

            public void ancestorAdded(AncestorEvent event) {
                
                if (!hasBeenShown) {
                    presetSizeComboActionPerformed(null);
                    hasBeenShown = true;
                } 
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });        
    }

    
    /**
     * Thin wrapper used only during construction. Callers outside the class use
     * updateUIForNewPrinter directly.
     */
    private void setUIForPrinter() {

        updateUIForNewPrinter();
    }    

    /**
     * Shows exactly one of each pair: the copies field or the copies spinner, and picPaperCombo or
     * paperSizeCombo with its inches label. The media type and borderless controls appear only for
     * printers picWrapper supports. It can be called again whenever the printer changes.
     */
    public void updateUIForNewPrinter() {
        
        if(picWrapper.isSupportedPrinter()) {

            copiesField.setVisible(true);
            Dimension dim = copiesField.getPreferredSize();
            // Widens the shared copies field to at least 50 pixels once it becomes visible. Wider
            // preferred sizes are left alone.
            if(dim.width < 50) {
                dim.width = 50;
                copiesField.setPreferredSize(dim);
            }
            copiesSpinner.setVisible(false);
            mediaTypeLabel.setVisible(true);
            mediaTypeCombo.setVisible(true);
            borderlessCheckBox.setVisible(true);
            paperSizeCombo.setVisible(false);
            paperSizeLabel.setVisible(false);
            picPaperCombo.setVisible(true);            
        }
        else {

            copiesField.setVisible(false);
            copiesSpinner.setVisible(true);
            mediaTypeLabel.setVisible(false);
            mediaTypeCombo.setVisible(false);
            borderlessCheckBox.setVisible(false);
            paperSizeCombo.setVisible(true);
            paperSizeLabel.setVisible(true);
            picPaperCombo.setVisible(false);
        }            

        // Applies the same 50-pixel floor to the range field for every printer type.
        Dimension dim = rangeField.getPreferredSize();
        if(dim.width < 50) {
            dim.width = 50;
            rangeField.setPreferredSize(dim);
        }
    }

    /*
     * Utility method which retrieves supported paper sizes for
     * the specified printer and loads them into the map
     * 'paperMediaSizes'. 
     * 
     * Also returns an array for the combobox 'paperSizeCombo'.
     */
    private String[] getSupportedPaperSizes(PrintService printer) {
        
        ArrayList<String> paperSizes = new ArrayList<String>();
        
        // With no print service the list stays empty, so paperSizeCombo gets no items, and
        // printing is disabled through the dialog.
        if(printer != null) {
        
            // Retrieve paper sizes
            Media[] media = (Media[])printer.getSupportedAttributeValues(Media.class, null, null);            
            String name;

            // Build array and map for values
            for(Media item: media) {

                // Only MediaSizeName values are listed. Other Media kinds the service reports,
                // such as trays, are skipped.
                if(item instanceof MediaSizeName) {
                    MediaSizeName mediaSizeName = (MediaSizeName)item;
                    name = Res.get(mediaSizeName.toString());
                    // When the resource lookup gives a value starting with '[', the media name's
                    // own toString text is shown instead. mediaSizeChanged applies the same rule
                    // so that both produce identical strings.
                    if(name.startsWith("["))
                        name = mediaSizeName.toString();
                    
                    paperSizes.add(name);

                    // The shown name is the key, so a later lookup from the combo's selected
                    // string finds the media name.
                    paperMediaSizes.put(name, mediaSizeName);
                }
            }
        }
        else {
            printWizardDialog.enablePrint(false);
        }
        
        // Names keep the order in which the service returned them.
        return paperSizes.toArray(new String[paperSizes.size()]);
    }
    
    /*
     * Responsible for updating paper size when the user changes
     * the current media size. Keeps the paper selection and
     * paper label in sync with the current media.
     * 
     */
    public void mediaSizeChanged(MediaSize mediaSize, boolean fireListener) {

        // Derives the display name exactly as getSupportedPaperSizes does, so it can be compared
        // with paperSizeCombo items and picPaperCombo prefixes.
        MediaSizeName mediaSizeName = mediaSize.getMediaSizeName();
        String name = Res.get(mediaSizeName.toString());
        if(name.startsWith("["))
            name = mediaSizeName.toString();

        // Generic printers sync paperSizeCombo and its label. Supported printers sync
        // picPaperCombo instead, and that branch leaves the label unchanged.
        if(!picWrapper.isSupportedPrinter()) {

            // Set selected item in 'paperSizeCombo'
            if(paperSizeCombo.getItemCount() > 0) {
                // Nothing changes when the combo is empty (no print service) or already shows this
                // name. Otherwise setSelectedItem raises an action event.
                if(!((String)paperSizeCombo.getSelectedItem()).contentEquals(name)) {

                    // With fireListener false the flag makes paperSizeComboActionPerformed ignore
                    // the selection, so the page format is not rebuilt and no mediaSizeChanged
                    // event is fired back. With true, that full handler runs.
                    if(!fireListener)
                        paperSizeIsAdjusting = true;
                    paperSizeCombo.setSelectedItem(name);
                    // The flag is cleared straight away so that later user selections are handled
                    // normally.
                    if(!fireListener)
                        paperSizeIsAdjusting = false;
                }
                
                // Set label for page size
                paperSizeLabel.setText(MessageFormat.format(PAPER_SIZE_FORMAT,
                        decimalFormat.format(mediaSize.getX(MediaSize.INCH)),
                        decimalFormat.format(mediaSize.getY(MediaSize.INCH))));
            }
        }
        else {
            
            // picPaperCombo entries are matched by prefix, so an entry whose text begins with the
            // display name counts as that media.
            String picPaper = ((String)picPaperCombo.getSelectedItem());
            if(!picPaper.startsWith(name)) {

                // Get the first item that matches in the combo box
                ComboBoxModel model = picPaperCombo.getModel();
                int listSize = model.getSize();
                String nextPaper;
                
                // The first matching entry wins and the method returns. When no entry matches, the
                // selection is left as it was. No guard flag is set here, so any listeners
                // picWrapper attached to this combo see the change.
                for(int i=0; i < listSize; i++) {

                    nextPaper = (String)model.getElementAt(i);
                    if(nextPaper.startsWith(name)) {
                        picPaperCombo.setSelectedIndex(i);
                        return;
                    }
                }
            }
        }
    }

    /*
     * Responsible for updating orientation when the user changes
     * the page orientation. Keeps the portrait/landscape toggle
     * buttons in sync.
     */
    public void orientationChanged(int orientation) {

        // Update portrait/landscape icons
        if(orientation == PageFormat.PORTRAIT) {
            // Selecting through the button group model changes which toggle looks pressed but does
            // not run the toggle buttons' action listeners. The dialog is therefore not notified a
            // second time.
            orientationButtonGroup.setSelected(portraitToggleButton.getModel(), true);
        }
        else {
            orientationButtonGroup.setSelected(landscapeToggleButton.getModel(), true);
        }
    }

    /*
     * Adjusts the width and height spinner range depending on the current media
     * size.
     */
    public void adjustCustomImageSizes() {

        // The printable area depends on the borderless checkbox shared with picWrapper, so
        // toggling it changes the largest allowed custom size.
        MediaPrintableArea area = PrintWorker.getPrintableArea(picWrapper.getBorderlessCheck(null).isSelected());
        float printWidth = area.getWidth(MediaSize.INCH);
        float printHeight = area.getHeight(MediaSize.INCH);
        
        // In landscape the printable width and height are swapped, so the spinners are always
        // bounded by the area as the user sees the page.
        if(PrintWorker.getPageFormat().getOrientation() == PageFormat.LANDSCAPE) {
            printWidth = area.getHeight(MediaSize.INCH);
            printHeight = area.getWidth(MediaSize.INCH);            
        }

        // Force media size with album default sizes
        MediaSize albumSize = (MediaSize) printPropertiesMap.get("albumMediaSize");        

        // Guards the spinner listeners for the whole method, so the value resets below do not fire
        // custom size events.
        customSizeIsAdjusting = true;
        SpinnerNumberModel widthModel = ((SpinnerNumberModel)customWidthSpinner.getModel());
        SpinnerNumberModel heightModel = ((SpinnerNumberModel)customHeightSpinner.getModel());
        Float constraint;

        // Boxed as Float to match the spinners' Float values, which compareTo below and
        // SpinnerNumberModel bounds both require.
        Float paperWidth = new Float(printWidth);
        Float paperHeight = new Float(printHeight);

        // Adjust width        
        constraint = paperWidth;
        // setMaximum does not pull the current value down, so the value is checked and reset
        // explicitly below.
        widthModel.setMaximum(constraint);

        // If the value is more than the constraint set to the
        // constraint...
        if(((Float)widthModel.getValue()).compareTo(constraint) > 0 || !customWidthSpinner.isEnabled()) {
            
            // When the value exceeds the new maximum, or the spinner is disabled, the width is
            // reset. It becomes the album width if that is smaller than the printable width,
            // otherwise the printable width. For example, with a printable width of 8.0 an album
            // width of 7.5 gives 7.5, while an album width of 12 gives 8.0.
            if(albumSize != null && albumSize.getX(MediaSize.INCH) < constraint )
                widthModel.setValue(albumSize.getX(MediaSize.INCH));
            else
                widthModel.setValue(constraint);
        }

        // Adjust height
        constraint = paperHeight;
        // Height follows the same rule, using the printable height and the album height.
        heightModel.setMaximum(constraint);

        // If the value is more than the constraint set to the
        // constraint...
        if(((Float)heightModel.getValue()).compareTo(constraint) > 0 || !customHeightSpinner.isEnabled()) {

            // Because disabled spinners are always reset, the custom fields show album-based
            // defaults until the user picks Custom.
            if(albumSize != null && albumSize.getY(MediaSize.INCH) < constraint )
                heightModel.setValue(albumSize.getY(MediaSize.INCH));
            else
                heightModel.setValue(constraint);
        }

        // Cleared so that the user's own spinner edits are reported again.
        customSizeIsAdjusting = false;
    }

    /*
     * Returns whether a standard size has been selected in the 'presets'
     * combobox.
     * 
     * Returns true if standard size, false if custom size.
     */
    public boolean isPresetSize() {
        // True when the Presets radio is selected, false when Custom is.
        return presetSizeRadio.isSelected();
    }

    /*
     * Clamps the custom image size spinners so they do not exceed
     * the given print size, without notifying listeners.
     */
    public void adjustCustomSizeForPrintSize(float printWidth, float printHeight) {

        // Guards the spinner listeners so these clamps are applied without firing custom size
        // events.
        customSizeIsAdjusting = true;

        // Only one spinner is clamped. When the project aspect ratio is above 1, the height
        // spinner is compared with printWidth. Otherwise the width spinner is compared with
        // printHeight.
        if(ProjectDefines.getAspectRatio() > 1.0f) {
     
            // For example, with an aspect ratio of 1.5, a height of 10 and a printWidth of 8, the
            // height becomes 8. With a height of 6 it is left unchanged.
            if(((Float)customHeightSpinner.getValue() > printWidth))     
                customHeightSpinner.setValue(printWidth);
        }
        else {
         
            if(((Float)customWidthSpinner.getValue() > printHeight))     
                customWidthSpinner.setValue(printHeight);
        }
        
        customSizeIsAdjusting = false;
    }
    
    /**
     * Moves the preset selection forward to the first later item whose height in inches is below
     * shortest. The change is made without announcing it.
     */
    public void adjustPresetSize(float shortest) {

        MediaSize ms = null;
        
        // The search starts just after the current selection, or at item 0 when nothing is
        // selected. Items are cast to MediaSize, so the combo must hold only MediaSize values.
        for(int i=presetSizeCombo.getSelectedIndex()+1; i < presetSizeCombo.getItemCount(); i++) {
            
            ms = (MediaSize)presetSizeCombo.getItemAt(i);
            
            logger.debug("Checking current media " + ms.toString(MediaSize.INCH, "in."));
            logger.debug("Checking if " + ms.getY(MediaSize.INCH) + " is < " + shortest);
            // For example, with the selection at index 0 and later heights of 10 and 8, a shortest
            // of 9 skips 10 and stops at 8. If no item qualifies, ms ends as the last item and
            // that item is selected.
            if(ms.getY(MediaSize.INCH) < shortest) {
                logger.debug("It is...");
                break;
            }
        }

        // ms stays null only when the loop never ran, meaning the current item is the last one. In
        // that case the selection is left alone.
        if(ms != null) {
            presetSizeIsAdjusting = true;
            presetSizeCombo.setSelectedItem(ms);
            presetSizeIsAdjusting = false;
        }
    }
            
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Several controls are not created here but taken from picWrapper or pageSelectionPanel.
        // They are shared objects that other code may also place and use.
        pagesButtonGroup = new javax.swing.ButtonGroup();
        orientationButtonGroup = new javax.swing.ButtonGroup();
        scaleButtonGroup = new javax.swing.ButtonGroup();
        imageSizeButtonGroup = new javax.swing.ButtonGroup();
        printerLabel = new javax.swing.JLabel();
        printerPanel = new javax.swing.JPanel();

        // Finds the print job's current printer among the installed names, so the combo can open
        // on it.
        PrintService selectedPrinter = PrintWorker.getPrintJob().getPrintService();

        int i=0;
        boolean printerFound = false;
        if(selectedPrinter != null) {
            if(selectedPrinter.getName() != null) {

                // The loop stops at the first name matching exactly. If none matches, or there is
                // no printer, printerFound stays false and i is ignored.
                for(; i < printerNames.length; i++) {

                    if(printerNames[i].contentEquals(selectedPrinter.getName())) {
                        printerFound = true;
                        break;
                    }
                }
            }
        }

        // The index is set before the action listener is attached, so the initial selection does
        // not trigger printerComboActionPerformed.
        printerCombo = new javax.swing.JComboBox(new DefaultComboBoxModel(printerNames));
        if(printerFound)
            printerCombo.setSelectedIndex(i);

        filler11 = new javax.swing.Box.Filler(new java.awt.Dimension(5, 0), new java.awt.Dimension(5, 0), new java.awt.Dimension(5, 32767));
        propertiesButton = new javax.swing.JButton();
        copiesLabel = new javax.swing.JLabel();
        pagesLabel = new javax.swing.JLabel();
        pagesPanel = new javax.swing.JPanel();
        allRadio = new javax.swing.JRadioButton();
        rangeRadio = new javax.swing.JRadioButton();
        // The range text field comes from pageSelectionPanel, so that panel and this one share the
        // same range text.
        rangeField = pageSelectionPanel.createPageRangeField();
        selectPagesButton = new javax.swing.JButton();
        spacerPanel = new javax.swing.JPanel();
        paperSizePanelLabel = new javax.swing.JLabel();
        paperSizePanel = new javax.swing.JPanel();
        paperSizeCombo = new javax.swing.JComboBox();
        // The picWrapper paper, media type and copies controls are added to this layout but remain
        // picWrapper's objects. updateUIForNewPrinter only toggles their visibility.
        picPaperCombo = picWrapper.getPageSizesCombo();
        filler5 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        paperSizeLabel = new javax.swing.JLabel();
        orientationLabel = new javax.swing.JLabel();
        orientationPanel = new javax.swing.JPanel();
        portraitToggleButton = new javax.swing.JToggleButton();
        filler12 = new javax.swing.Box.Filler(new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 0), new java.awt.Dimension(10, 32767));
        landscapeToggleButton = new javax.swing.JToggleButton();
        scaleLabel = new javax.swing.JLabel();
        scalePanel = new javax.swing.JPanel();
        scaleCropRadio = new javax.swing.JRadioButton();
        scaleFitRadio = new javax.swing.JRadioButton();
        mediaTypeLabel = new javax.swing.JLabel();
        mediaTypeCombo = picWrapper.getMediaTypesCombo();
        copiesPanel = new javax.swing.JPanel();
        copiesSpinner = new javax.swing.JSpinner();

        // Gives the shared copies field a preferred width of at least 40 pixels.
        // updateUIForNewPrinter later raises this to 50 when the field is shown.
        copiesField = picWrapper.getCopiesField();
        Dimension dim = copiesField.getPreferredSize();
        dim.width = (dim.width < 40 ? 40 : dim.width);
        copiesField.setPreferredSize(dim);

        filler3 = new javax.swing.Box.Filler(new java.awt.Dimension(60, 0), new java.awt.Dimension(60, 0), new java.awt.Dimension(60, 32767));
        // This is the same checkbox that adjustCustomImageSizes reads to choose between the
        // borderless and normal printable area.
        borderlessCheckBox = picWrapper.getBorderlessCheck(null);
        imageSizeLabel = new javax.swing.JLabel();
        imageSizePanel = new javax.swing.JPanel();
        presetSizeRadio = new javax.swing.JRadioButton();
        customSizeRadio = new javax.swing.JRadioButton();
        presetSizeCombo = new javax.swing.JComboBox();

        // The presets are filled before the combo's renderer and action listener are added, so
        // filling it does not fire presetImageSizeChanged.
        printWizardDialog.adjustStandardImageSizes(presetSizeCombo);

        presetProjectLabel = new javax.swing.JLabel();
        customSizePanel = new javax.swing.JPanel();
        customWidthLabel = new javax.swing.JLabel();
        customWidthSpinner = new javax.swing.JSpinner();
        customHeightLabel = new javax.swing.JLabel();
        customHeightSpinner = new javax.swing.JSpinner();
        customWidthInchesLabel = new javax.swing.JLabel();
        customHeightInchesLabel = new javax.swing.JLabel();

        // Rows 0 to 8 of the form are: printer, copies, pages, paper size, media type,
        // orientation, scale, image size, and a spacer that takes up extra space.
        setLayout(new java.awt.GridBagLayout());

        printerLabel.setText("Printer: ");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 0, 5);
        add(printerLabel, gridBagConstraints);

        printerPanel.setLayout(new javax.swing.BoxLayout(printerPanel, javax.swing.BoxLayout.LINE_AXIS));

        // This command and the Properties command are how PrintWizardDialog.actionPerformed
        // receives these events.
        printerCombo.setActionCommand("printerChanged");
        printerCombo.setMinimumSize(new java.awt.Dimension(200, 20));
        printerCombo.setPreferredSize(new java.awt.Dimension(200, printerCombo.getPreferredSize().height));
        printerCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                printerComboActionPerformed(evt);
            }
        });
        printerPanel.add(printerCombo);

        printerPanel.add(filler11);

        // MessageFormat with no arguments is applied to the resource text, so formatting in that
        // text, such as quotes, is processed before display.
        propertiesButton.setText(MessageFormat.format(Res.get("Item_Properties"), new Object[] {}));
        propertiesButton.setActionCommand(MessageFormat.format(Res.get("Item_Properties"), new Object[] {}));
        propertiesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                propertiesButtonActionPerformed(evt);
            }
        });
        printerPanel.add(propertiesButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 4, 0, 0);
        add(printerPanel, gridBagConstraints);

        copiesLabel.setText("Copies: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(copiesLabel, gridBagConstraints);

        pagesLabel.setText("Pages: ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(pagesLabel, gridBagConstraints);

        pagesPanel.setLayout(new java.awt.GridBagLayout());

        // All pages is the initial choice, which is why the range field and Select Pages button
        // start disabled.
        pagesButtonGroup.add(allRadio);
        allRadio.setSelected(true);
        allRadio.setText("All");
        allRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                allRadioActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        pagesPanel.add(allRadio, gridBagConstraints);

        pagesButtonGroup.add(rangeRadio);
        rangeRadio.setText("Range:");
        // An ItemListener fires on both selection and deselection, including changes made in code.
        // Choosing All therefore disables the range controls again.
        rangeRadio.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                rangeRadioItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        pagesPanel.add(rangeRadio, gridBagConstraints);

        // The range starts as "1" and stays disabled until Range is chosen.
        rangeField.setText("1");
        rangeField.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        pagesPanel.add(rangeField, gridBagConstraints);

        selectPagesButton.setText("Select Pages");
        selectPagesButton.setEnabled(false);
        selectPagesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectPagesButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(-2, 0, 0, 0);
        pagesPanel.add(selectPagesButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        add(pagesPanel, gridBagConstraints);

        spacerPanel.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The spacer in row 8 carries all the weight, so the other rows keep their preferred sizes
        // at the top of the panel.
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(spacerPanel, gridBagConstraints);

        paperSizePanelLabel.setText("Paper Size:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(paperSizePanelLabel, gridBagConstraints);

        paperSizePanel.setLayout(new javax.swing.BoxLayout(paperSizePanel, javax.swing.BoxLayout.LINE_AXIS));

        // The list comes from the print job's current service and is set before the listener is
        // added, so building it triggers no paper change.
        paperSizeCombo.setModel(new DefaultComboBoxModel(getSupportedPaperSizes(PrintWorker.getPrintJob().getPrintService())));
        paperSizeCombo.setMinimumSize(new java.awt.Dimension(200, 20));
        paperSizeCombo.setPreferredSize(new java.awt.Dimension(200, paperSizeCombo.getPreferredSize().height));
        paperSizeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                paperSizeComboActionPerformed(evt);
            }
        });
        paperSizePanel.add(paperSizeCombo);

        picPaperCombo.setMinimumSize(new java.awt.Dimension(200, 20));
        picPaperCombo.setPreferredSize(new java.awt.Dimension(200, picPaperCombo.getPreferredSize().height));
        paperSizePanel.add(picPaperCombo);
        paperSizePanel.add(filler5);

        // Placeholder text only. mediaSizeChanged replaces it with the current media size for
        // generic printers.
        paperSizeLabel.setText("8.5 by 11.0 inches");
        paperSizePanel.add(paperSizeLabel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 4, 0, 0);
        add(paperSizePanel, gridBagConstraints);

        orientationLabel.setText("Orientation:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(orientationLabel, gridBagConstraints);

        orientationPanel.setLayout(new javax.swing.BoxLayout(orientationPanel, javax.swing.BoxLayout.LINE_AXIS));

        orientationButtonGroup.add(portraitToggleButton);
        // Icons are loaded from the classpath under /images/dlg, so those resources must be
        // bundled.
        portraitToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/dlg/portraitOrientation.png"))); // NOI18N
        portraitToggleButton.setSelected(true);
        portraitToggleButton.setActionCommand(MessageFormat.format(Res.get("dialog.print.radio.portrait"), new Object[] {}));
        portraitToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portraitToggleButtonActionPerformed(evt);
            }
        });
        orientationPanel.add(portraitToggleButton);
        orientationPanel.add(filler12);

        orientationButtonGroup.add(landscapeToggleButton);
        landscapeToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/dlg/landscapeOrientation.png"))); // NOI18N
        landscapeToggleButton.setActionCommand(MessageFormat.format(Res.get("dialog.print.radio.landscape"), new Object[] {}));
        landscapeToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                landscapeToggleButtonActionPerformed(evt);
            }
        });
        orientationPanel.add(landscapeToggleButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 4, 0, 0);
        add(orientationPanel, gridBagConstraints);

        scaleLabel.setText("Scale:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(scaleLabel, gridBagConstraints);

        scalePanel.setLayout(new javax.swing.BoxLayout(scalePanel, javax.swing.BoxLayout.Y_AXIS));

        scaleButtonGroup.add(scaleCropRadio);
        // Actual Size is the default, but "isCropped" is written to the map only when the user
        // clicks one of these radios.
        scaleCropRadio.setSelected(true);
        scaleCropRadio.setText("Actual Size");
        scaleCropRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scaleCropRadioActionPerformed(evt);
            }
        });
        scalePanel.add(scaleCropRadio);

        scaleButtonGroup.add(scaleFitRadio);
        scaleFitRadio.setText("Scale to Fit");
        scaleFitRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                scaleFitRadioActionPerformed(evt);
            }
        });
        scalePanel.add(scaleFitRadio);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        add(scalePanel, gridBagConstraints);

        mediaTypeLabel.setText("Media Type:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(mediaTypeLabel, gridBagConstraints);

        mediaTypeCombo.setMinimumSize(new java.awt.Dimension(200, 20));
        mediaTypeCombo.setPreferredSize(new java.awt.Dimension(200, mediaTypeCombo.getPreferredSize().height));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 4, 0, 0);
        add(mediaTypeCombo, gridBagConstraints);

        copiesPanel.setLayout(new javax.swing.BoxLayout(copiesPanel, javax.swing.BoxLayout.LINE_AXIS));

        // Allows 1 to 9999 copies in steps of 1, starting at 1.
        copiesSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(9999), Integer.valueOf(1)));
        copiesSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
        copiesSpinner.setPreferredSize(new java.awt.Dimension(50, 20));

        JComponent comp = copiesSpinner.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        // Commits each valid keystroke, so typing a number fires the change listener immediately
        // rather than only on focus loss or Enter.
        formatter.setCommitsOnValidEdit(true);

        copiesSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                copiesSpinnerStateChanged(evt);
            }
        });
        copiesPanel.add(copiesSpinner);
        copiesPanel.add(copiesField);
        copiesPanel.add(filler3);

        borderlessCheckBox.setText("Borderless");
        copiesPanel.add(borderlessCheckBox);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 4, 0, 0);
        add(copiesPanel, gridBagConstraints);

        imageSizeLabel.setText("Image Size:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 5);
        add(imageSizeLabel, gridBagConstraints);

        imageSizePanel.setLayout(new java.awt.GridBagLayout());

        imageSizeButtonGroup.add(presetSizeRadio);
        // Presets is the default image size mode, which is why the custom size controls start
        // disabled.
        presetSizeRadio.setSelected(true);
        presetSizeRadio.setText("Presets:");
        presetSizeRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                presetSizeRadioActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        imageSizePanel.add(presetSizeRadio, gridBagConstraints);

        imageSizeButtonGroup.add(customSizeRadio);
        customSizeRadio.setText("Custom:");
        customSizeRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                customSizeRadioActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 5);
        imageSizePanel.add(customSizeRadio, gridBagConstraints);

        // The renderer is an inner class of the dialog, created against this dialog instance, so
        // it can draw the MediaSize items.
        presetSizeCombo.setRenderer(printWizardDialog.new ImageSizeComboBoxRenderer());
        presetSizeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                presetSizeComboActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        imageSizePanel.add(presetSizeCombo, gridBagConstraints);

        presetProjectLabel.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        presetProjectLabel.setText("for current project type");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        imageSizePanel.add(presetProjectLabel, gridBagConstraints);

        customSizePanel.setLayout(new java.awt.GridBagLayout());

        customWidthLabel.setText("Width:");
        customWidthLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 5);
        customSizePanel.add(customWidthLabel, gridBagConstraints);

        // Starts at 12 inches, allowing 0.25 to 12 in steps of 0.25. adjustCustomImageSizes
        // replaces the maximum with the printable width or height during construction.
        customWidthSpinner.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(12.0f), Float.valueOf(0.25f), Float.valueOf(12.0f), Float.valueOf(0.25f)));
        customWidthSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(customWidthSpinner, "#0.0#"));
        customWidthSpinner.setEnabled(false);
        customWidthSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
        customWidthSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
        customWidthSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                customWidthSpinnerStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        customSizePanel.add(customWidthSpinner, gridBagConstraints);

        customHeightLabel.setText("Height:");
        customHeightLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        customSizePanel.add(customHeightLabel, gridBagConstraints);

        // Same range as the width spinner. The two are clamped independently.
        customHeightSpinner.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(12.0f), Float.valueOf(0.25f), Float.valueOf(12.0f), Float.valueOf(0.25f)));
        customHeightSpinner.setEditor(new javax.swing.JSpinner.NumberEditor(customHeightSpinner, "#0.0#"));
        customHeightSpinner.setEnabled(false);
        customHeightSpinner.setMinimumSize(new java.awt.Dimension(50, 20));
        customHeightSpinner.setPreferredSize(new java.awt.Dimension(70, 20));
        customHeightSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                customHeightSpinnerStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipady = 5;
        customSizePanel.add(customHeightSpinner, gridBagConstraints);

        customWidthInchesLabel.setText("inches");
        customWidthInchesLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 4, 0);
        customSizePanel.add(customWidthInchesLabel, gridBagConstraints);

        customHeightInchesLabel.setText("inches");
        customHeightInchesLabel.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 1, 0);
        customSizePanel.add(customHeightInchesLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
        imageSizePanel.add(customSizePanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        // The image size group sits in row 7, just above the stretching spacer.
        add(imageSizePanel, gridBagConstraints);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * The dialog handles the printer change first. Only after that is the print job's service read
     * again, so the paper list reflects the newly chosen printer.
     */
    private void printerComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_printerComboActionPerformed

        printWizardDialog.actionPerformed(evt);

        // Re-create the paper sizes combo box with a new set depending
        // on the new printer.
        paperSizeCombo.setModel(new DefaultComboBoxModel(getSupportedPaperSizes(PrintWorker.getPrintJob().getPrintService())));
        // Resyncs the new combo to the current media without firing the paper handler. Replacing
        // the model does not by itself run that handler.
        mediaSizeChanged(PrintWorker.getSelectedMediaSize(), false);
}//GEN-LAST:event_printerComboActionPerformed

    private void rangeRadioItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_rangeRadioItemStateChanged

        // Both controls follow the radio's state, so deselection through the group disables them
        // again.
        selectPagesButton.setEnabled(rangeRadio.isSelected());
        rangeField.setEnabled(rangeRadio.isSelected());
    }//GEN-LAST:event_rangeRadioItemStateChanged

    private void propertiesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_propertiesButtonActionPerformed

        // The event source is changed to printerCombo before forwarding, so the dialog sees the
        // printer combo as the source while the action command still names Properties.
        evt.setSource(printerCombo);
        printWizardDialog.actionPerformed(evt);
}//GEN-LAST:event_propertiesButtonActionPerformed

    private void selectPagesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectPagesButtonActionPerformed

        printWizardDialog.actionPerformed(evt);
}//GEN-LAST:event_selectPagesButtonActionPerformed

    private void allRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_allRadioActionPerformed

        // Choosing All selects every page in the page selection panel. The range radio's
        // ItemListener then disables the range controls.
        pageSelectionPanel.selectAllPages(true);
}//GEN-LAST:event_allRadioActionPerformed

    private void paperSizeComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_paperSizeComboActionPerformed

        // Skips selections made by mediaSizeChanged with fireListener false.
        if(!paperSizeIsAdjusting) {

            // Establish the old media size first
            MediaSize oldMediaSize = PrintWorker.getSelectedMediaSize();

            // Retrieve the new media size from the paper size's name in the combo
            String name = (String)((JComboBox)evt.getSource()).getSelectedItem();
            // The selected shown name is turned back into a MediaSizeName through the map filled
            // by getSupportedPaperSizes.
            MediaSizeName mediaSizeName = paperMediaSizes.get(name);
            // getMediaSizeForName gives null when no standard size is registered for that name,
            // which leads to the blank label below.
            MediaSize mediaSize = MediaSize.getMediaSizeForName(mediaSizeName);

            // Runs the full update only when the paper has a known size.
            if(mediaSize != null) {

                // Change the media size
                mediaSizeChanged(mediaSize, false);

                // Convert the new MediaSize object into a Paper object
                // and set this as the new paper for the page format.
                Paper paper = convertMediaSizeToPaper(mediaSize);
                // The new paper is set on the shared page format object itself, so PrintWorker's
                // format is updated even before validation.
                PageFormat pageFormat = PrintWorker.getPageFormat();
                pageFormat.setPaper(paper);

                // Validate then change the page format
                PageFormat newFormat = PrintWorker.getPrintJob().validatePage(pageFormat);
                // The validated format replaces the stored one and is saved only when validatePage
                // returns a different object.
                if(newFormat != pageFormat) {
                    PrintWorker.setPageFormat(newFormat);
                    PrintWorker.savePrintProperties();
                }
                // Presets are rebuilt because the usable image sizes depend on the new paper.
                printWizardDialog.adjustStandardImageSizes(presetSizeCombo);
            }
            else {

                // With no size known, the inches label is cleared and the page format is left as
                // it was.
                paperSizeLabel.setText("");
            }

            // Sent in every non-guarded case, including when the new size is null, carrying the
            // size in force before the change.
            printPropertiesMap.firePropertyChange("mediaSizeChanged", oldMediaSize, mediaSize);
        }
}//GEN-LAST:event_paperSizeComboActionPerformed

    private void copiesSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_copiesSpinnerStateChanged

        // Stores the spinner's Integer value. The picWrapper copies field is not written here.
        printPropertiesMap.put("copies",copiesSpinner.getValue());
    }//GEN-LAST:event_copiesSpinnerStateChanged

    private void portraitToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_portraitToggleButtonActionPerformed

        // The dialog applies the orientation first. The current image size mode is then re-run so
        // its sizes are recomputed for the new orientation, which adjustCustomImageSizes reads
        // from the page format.
        printWizardDialog.actionPerformed(evt);
        // Either choice re-announces the image size: Presets fires the preset event, and Custom
        // re-clamps the spinners and stores width and height.
        if(presetSizeRadio.isSelected())
            presetSizeRadioActionPerformed(evt);
        else
            customSizeRadioActionPerformed(evt);
    }//GEN-LAST:event_portraitToggleButtonActionPerformed

    private void scaleCropRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_scaleCropRadioActionPerformed

        // Actual Size stores true under "isCropped", and Scale to Fit stores false.
        printPropertiesMap.put("isCropped", Boolean.valueOf(true));
    }//GEN-LAST:event_scaleCropRadioActionPerformed

    private void scaleFitRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_scaleFitRadioActionPerformed

        printPropertiesMap.put("isCropped", Boolean.valueOf(false));
    }//GEN-LAST:event_scaleFitRadioActionPerformed

    private void landscapeToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_landscapeToggleButtonActionPerformed

        // Same sequence as the portrait handler: the dialog acts first, then the image size mode
        // is re-run.
        printWizardDialog.actionPerformed(evt);
        if(presetSizeRadio.isSelected())
            presetSizeRadioActionPerformed(evt);
        else
            customSizeRadioActionPerformed(evt);
    }//GEN-LAST:event_landscapeToggleButtonActionPerformed

    private void presetSizeComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_presetSizeComboActionPerformed
        
        // Skips selection changes made by adjustPresetSize. The event argument may be null when
        // called from the ancestor listener.
        if(!presetSizeIsAdjusting) {
            
            Object obj = presetSizeCombo.getSelectedItem();
            // The old value is always null, and the new value is the selected preset object,
            // usually a MediaSize.
            printPropertiesMap.firePropertyChange("presetImageSizeChanged", null, obj);
        }
    }//GEN-LAST:event_presetSizeComboActionPerformed

    /**
     * Enables the preset controls, disables the custom ones, then re-announces the current preset
     * so listeners switch back to it.
     */
    private void presetSizeRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_presetSizeRadioActionPerformed
        
        // Enable/disable relevant controls
        presetSizeCombo.setEnabled(true);
        presetProjectLabel.setEnabled(true);
        customWidthLabel.setEnabled(false);
        customWidthSpinner.setEnabled(false);
        customWidthInchesLabel.setEnabled(false);
        customHeightLabel.setEnabled(false);
        customHeightSpinner.setEnabled(false);
        customHeightInchesLabel.setEnabled(false);
        
        // Force existing selected item
        Object obj = presetSizeCombo.getSelectedItem();
        // Fires even when the preset has not changed, so a switch back from Custom takes effect.
        printPropertiesMap.firePropertyChange("presetImageSizeChanged", null, obj);
    }//GEN-LAST:event_presetSizeRadioActionPerformed

    /**
     * Enables the custom controls, clamps the spinners to the printable area, and stores the
     * resulting size in the map.
     */
    private void customSizeRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_customSizeRadioActionPerformed
        
        // Enable/disable relevant controls
        presetSizeCombo.setEnabled(false);
        presetProjectLabel.setEnabled(false);
        customWidthLabel.setEnabled(true);
        customWidthSpinner.setEnabled(true);
        customWidthInchesLabel.setEnabled(true);
        customHeightLabel.setEnabled(true);
        customHeightSpinner.setEnabled(true);
        // The spinners are enabled before adjustCustomImageSizes runs. It therefore resets only
        // values above the new maximum and keeps the user's earlier in-range values, whereas
        // disabled spinners would be reset.
        customHeightInchesLabel.setEnabled(true);
        
        // Set individual and array values
        adjustCustomImageSizes();
        // Read after clamping, so the stored size always fits the printable area for the current
        // orientation and borderless setting.
        float w = ((Float)customWidthSpinner.getValue()).floatValue();
        float h = ((Float)customHeightSpinner.getValue()).floatValue();
        float[] is = new float[] {w,h};

        // The same size is stored both as two floats and as a {width, height} array, for map
        // readers that expect either form.
        printPropertiesMap.put("imageWidth", w);
        printPropertiesMap.put("imageHeight", h);
        printPropertiesMap.put("imageSize", is);
    }//GEN-LAST:event_customSizeRadioActionPerformed

    private void customWidthSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_customWidthSpinnerStateChanged
    
        // Reports the user's width edits. Changes made during clamping are suppressed by the
        // guard.
        if(!customSizeIsAdjusting)
            printPropertiesMap.firePropertyChange("customImageWidthChanged", null, (Float)customWidthSpinner.getValue());
    }//GEN-LAST:event_customWidthSpinnerStateChanged

    private void customHeightSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_customHeightSpinnerStateChanged
        
        // Same as the width handler, but for height.
        if(!customSizeIsAdjusting)
            printPropertiesMap.firePropertyChange("customImageHeightChanged", null, (Float)customHeightSpinner.getValue());
    }//GEN-LAST:event_customHeightSpinnerStateChanged

    /**
     * Builds a Paper of the new media size, converted to pixels by PrintWorker. It keeps the left,
     * right, top and bottom margins of the page format's current paper.
     */
    private Paper convertMediaSizeToPaper(MediaSize mediaSize) {

        // Retrieve new width and height in pixels
        float pX = PrintWorker.convertToPixels(mediaSize.getX(MediaSize.INCH));
        float pY = PrintWorker.convertToPixels(mediaSize.getY(MediaSize.INCH));

        // Setup paper object
        Paper paper = new Paper();
        paper.setSize(pX, pY);

        // Setup margins and image offsets
        PageFormat pageFormat = PrintWorker.getPageFormat();
        // Margins come from the paper currently in the page format, so switching paper size keeps
        // the same edge distances.
        double[] margins = getMargins(pageFormat.getPaper());
        // For example, old margins of 72 on each side with a new paper of 595 by 842 give an
        // imageable area at (72, 72) sized 451 by 698.
        paper.setImageableArea(margins[0],margins[2],
                pX-(margins[0]+margins[1]),pY-(margins[2]+margins[3]));

        return paper;
    }

    /**
     * Derives the four margins from a paper's imageable area, so that convertMediaSizeToPaper can
     * reuse them on a paper of another size.
     */
    private double[] getMargins(Paper paper) {

        double left=0, right=0, top=0, bottom=0;
        double[] margins = new double[4];

        // Set paper margins
        left = paper.getImageableX();
        // The right margin is whatever is left after the left margin and the imageable width. For
        // example, 612 - (468 + 72) = 72.
        right = paper.getWidth() - (paper.getImageableWidth()+left);
        top = paper.getImageableY();
        // The bottom margin is derived the same way from the height and the top margin.
        bottom = paper.getHeight() - (paper.getImageableHeight()+top);

        // The array order is left, right, top, bottom, which is the order convertMediaSizeToPaper
        // indexes it in.
        margins[0] = left;
        margins[1] = right;
        margins[2] = top;
        margins[3] = bottom;

        return margins;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JRadioButton allRadio;
    private javax.swing.JCheckBox borderlessCheckBox;
    /**
     * Assigned from picWrapper.getCopiesField rather than created here.
     */
    private javax.swing.JFormattedTextField copiesField;
    private javax.swing.JLabel copiesLabel;
    private javax.swing.JPanel copiesPanel;
    private javax.swing.JSpinner copiesSpinner;
    private javax.swing.JLabel customHeightInchesLabel;
    private javax.swing.JLabel customHeightLabel;
    private javax.swing.JSpinner customHeightSpinner;
    private javax.swing.JPanel customSizePanel;
    private javax.swing.JRadioButton customSizeRadio;
    private javax.swing.JLabel customWidthInchesLabel;
    private javax.swing.JLabel customWidthLabel;
    private javax.swing.JSpinner customWidthSpinner;
    private javax.swing.Box.Filler filler11;
    private javax.swing.Box.Filler filler12;
    private javax.swing.Box.Filler filler3;
    private javax.swing.Box.Filler filler5;
    private javax.swing.ButtonGroup imageSizeButtonGroup;
    private javax.swing.JLabel imageSizeLabel;
    private javax.swing.JPanel imageSizePanel;
    private javax.swing.JToggleButton landscapeToggleButton;
    private javax.swing.JComboBox mediaTypeCombo;
    private javax.swing.JLabel mediaTypeLabel;
    private javax.swing.ButtonGroup orientationButtonGroup;
    private javax.swing.JLabel orientationLabel;
    private javax.swing.JPanel orientationPanel;
    private javax.swing.ButtonGroup pagesButtonGroup;
    private javax.swing.JLabel pagesLabel;
    private javax.swing.JPanel pagesPanel;
    private javax.swing.JComboBox paperSizeCombo;
    private javax.swing.JLabel paperSizeLabel;
    private javax.swing.JPanel paperSizePanel;
    private javax.swing.JLabel paperSizePanelLabel;
    private javax.swing.JComboBox picPaperCombo;
    private javax.swing.JToggleButton portraitToggleButton;
    private javax.swing.JLabel presetProjectLabel;
    private javax.swing.JComboBox presetSizeCombo;
    private javax.swing.JRadioButton presetSizeRadio;
    private javax.swing.JComboBox printerCombo;
    private javax.swing.JLabel printerLabel;
    private javax.swing.JPanel printerPanel;
    private javax.swing.JButton propertiesButton;
    /**
     * Assigned from pageSelectionPanel.createPageRangeField rather than created here.
     */
    private javax.swing.JTextField rangeField;
    private javax.swing.JRadioButton rangeRadio;
    private javax.swing.ButtonGroup scaleButtonGroup;
    private javax.swing.JRadioButton scaleCropRadio;
    private javax.swing.JRadioButton scaleFitRadio;
    private javax.swing.JLabel scaleLabel;
    private javax.swing.JPanel scalePanel;
    private javax.swing.JButton selectPagesButton;
    private javax.swing.JPanel spacerPanel;
    // End of variables declaration//GEN-END:variables

}

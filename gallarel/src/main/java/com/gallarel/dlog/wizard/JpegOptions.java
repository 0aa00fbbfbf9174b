/*
 * Builds a wizard page where the user picks one of four JPEG export sizes. When the
 * "AllowCropOnJpegExport" feature is on, the page also offers four crop margins in inches with a
 * live thumbnail preview. Each size radio button carries its resolution as its action command,
 * which allowNext parses and stores under "Resolution" in the wizard settings. The crop spinners
 * repaint PagePreviewPanel on every change, and the preview reads the margins back through
 * getWizardData using the spinners' names. The preview draws only its background until
 * setPageImage supplies a page thumbnail.
 */
package com.gallarel.dlog.wizard;

import com.gallarel.dlog.WizardDialogInterface;
import com.gallarel.dlog.WizardDialogInterfaceImpl;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.JXLabel;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Wizard panel that asks the user for the output size of the JPEG images
 * to export, with optional crop margins.
 */
public class JpegOptions extends SRWizardPage
  {
  /**
   * Holds the four mutually exclusive size choices; allowNext reads the group's selected model,
   * while getSelectedResolution checks the buttons themselves.
   */
  protected ButtonGroup optionsButtonGroup;
  protected JRadioButton largeSizeRadio;
  protected JRadioButton mediumSizeRadio;
  protected JRadioButton smallSizeRadio;
  protected JRadioButton webSizeRadio;

  protected JXLabel header;
  /**
   * Created only by getCropPanel, so it stays null when the crop feature is off.
   */
  protected PagePreviewPanel preview;

  /**
    * Creates new form JpegOptions
    */
  public JpegOptions()
    {
    // Any exception while building is passed to ErrorHandler, leaving the page with whatever
    // components were added before the failure.
    try
      {
      setWizardPageBackgroundColor(Color.WHITE);
    initComponents();
      }
    catch (Exception ex)
      {
      ErrorHandler.handleError(ex);
      }
    }

protected void initComponents()
  {
    setLayout(new BorderLayout());

    header = Utility.getWrappedLabel(Res.get("dialog.export.header.options"), 550);
    header.setFont(headerFont);
    header.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    add(header, BorderLayout.NORTH);
    add(createOptionsPanel(), BorderLayout.CENTER);
  }

/**
 * Creates the panel shown that the customer chooses the resolution.
 */
public JPanel createOptionsPanel()
  {
  JPanel panel = new JPanel(new GridBagLayout());
  // The pattern "####" prints whole numbers with no grouping, so a computed width such as 2000.0
  // shows as "2000".
  DecimalFormat df = new DecimalFormat("####");

  optionsButtonGroup = new ButtonGroup();

  String optionsLabel = Res.get("dialog.export.options.label");
  JLabel optionsJLabel = new JLabel(optionsLabel);
  optionsJLabel.setFont(headerFont);
  optionsJLabel.setFont(optionsJLabel.getFont().deriveFont(Font.BOLD));
  GridBagConstraints gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.anchor = GridBagConstraints.WEST;
  gridBagConstraints.weightx = 1.0;
  gridBagConstraints.insets = new Insets(10, 50, 10, 0);
  panel.add(optionsJLabel, gridBagConstraints);

  // The maximum print size is treated as pixels at 300 per inch; dividing gives inches, and each
  // option multiplies back by its own factor. For a 3000 x 2400 maximum that is 10 x 8 inches,
  // giving Large 3000 x 2400, Medium 2000 x 1600, Small 1000 x 800 and Web 500 x 400.
  Dimension jpegSize = ProjectDefines.getMaxPrintSize();
  float widthInches = jpegSize.width / 300f;
  float heightInches = jpegSize.height / 300f;

  Object[] largeSize = new String[]{"Large",
    df.format(widthInches * 300),
    df.format(heightInches * 300) };

  Object[] mediumSize = new String[]{"Medium",
    df.format(widthInches * 200),
    df.format(heightInches * 200) };

  Object[] smallSize = new String[]{"Small",
    df.format(widthInches * 100),
    df.format(heightInches * 100) };

  Object[] webSize = new String[]{"Web / Email",
    df.format(widthInches * 50),
    df.format(heightInches * 50) };

  String pattern = "{0} - {1} x {2}";
  String units = " (" + Res.get("Pixels") + ")";

  // The label fills the "{0} - {1} x {2}" pattern from the size array, then appends the localized
  // pixel unit.
  largeSizeRadio = new JRadioButton(Utility.format(pattern, largeSize) + units);
  largeSizeRadio.setFont(headerFont);
  // The action command holds the same factor used for this option's pixel size; allowNext parses
  // it with Integer.parseInt, so it must stay a plain integer string.
  largeSizeRadio.setActionCommand(String.valueOf(300));
  largeSizeRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
  largeSizeRadio.setMargin(new Insets(0, 0, 0, 0));
  optionsButtonGroup.add(largeSizeRadio);
  gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 1;
  gridBagConstraints.anchor = GridBagConstraints.WEST;
  gridBagConstraints.insets = new Insets(0, 60, 10, 0);
  panel.add(largeSizeRadio, gridBagConstraints);

  mediumSizeRadio = new JRadioButton(Utility.format(pattern, mediumSize) + units);
  mediumSizeRadio.setFont(headerFont);
  mediumSizeRadio.setActionCommand(String.valueOf(200));
  optionsButtonGroup.add(mediumSizeRadio);
  mediumSizeRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
  mediumSizeRadio.setMargin(new Insets(0, 0, 0, 0));
  gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 2;
  gridBagConstraints.anchor = GridBagConstraints.WEST;
  gridBagConstraints.insets = new Insets(0, 60, 10, 0);
  panel.add(mediumSizeRadio, gridBagConstraints);

  smallSizeRadio = new JRadioButton(Utility.format(pattern, smallSize) + units);
  smallSizeRadio.setFont(headerFont);
  smallSizeRadio.setActionCommand(String.valueOf(100));
  optionsButtonGroup.add(smallSizeRadio);
  smallSizeRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
  smallSizeRadio.setMargin(new Insets(0, 0, 0, 0));
  gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 3;
  gridBagConstraints.anchor = GridBagConstraints.WEST;
  gridBagConstraints.insets = new Insets(0, 60, 10, 0);
  panel.add(smallSizeRadio, gridBagConstraints);

  webSizeRadio = new JRadioButton(Utility.format(pattern, webSize) + units);
  webSizeRadio.setFont(headerFont);
  webSizeRadio.setActionCommand(String.valueOf(50));
  optionsButtonGroup.add(webSizeRadio);
  webSizeRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
  webSizeRadio.setMargin(new Insets(0, 0, 0, 0));
  gridBagConstraints = new GridBagConstraints();
  gridBagConstraints.gridx = 0;
  gridBagConstraints.gridy = 4;
  // The last radio row, and the crop panel when present, absorb the spare vertical space, so the
  // rows above keep their natural spacing.
  gridBagConstraints.weighty = .5;
  gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
  gridBagConstraints.insets = new Insets(0, 60, 0, 0);
  panel.add(webSizeRadio, gridBagConstraints);

  // Whichever branch runs, one button ends up selected, so allowNext always finds a selection in
  // the group.
  if (ProjectDefines.isLargeProjectType())
    {
    // If in "large mode", don't allow the large or medium export sizes.
    largeSizeRadio.setEnabled(false);
    mediumSizeRadio.setEnabled(false);
    optionsButtonGroup.setSelected(smallSizeRadio.getModel(), true);
    }
  else
   optionsButtonGroup.setSelected(largeSizeRadio.getModel(),true);

   // The crop controls, and with them the preview, exist only when this feature flag is set.
   if (FeatureMap.getInstance().get("AllowCropOnJpegExport"))
     {
     JPanel cropPanel = getCropPanel();
     gridBagConstraints = new GridBagConstraints();
     gridBagConstraints.gridx = 0;
     gridBagConstraints.gridy = 5;
     gridBagConstraints.weighty = .5;
     gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
     gridBagConstraints.insets = new Insets(30, 20, 0, 0);
     panel.add(cropPanel, gridBagConstraints);
     }

  return panel;
  }

/**
 * Checks the buttons from Medium downward and falls back to 300, so both Large and no selection
 * report 300.
 */
public int getSelectedResolution()
  {
  int result = 300;

  if (mediumSizeRadio.isSelected())
    result = 200;
  else if (smallSizeRadio.isSelected())
    result = 100;
  else if (webSizeRadio.isSelected())
    result = 50;

    return result;
  }

/**
 * Large and Medium are chosen only while enabled. Any other value of at least 100 selects Small,
 * so 300 in large project mode yields Small, and so does 150. A value of 50 selects Web, and other
 * values under 100 leave the selection unchanged.
 */
public void setSelectedResolution(int res)
  {
  if (res == 300 && largeSizeRadio.isEnabled())
    largeSizeRadio.setSelected(true);
  else if (res == 200 && mediumSizeRadio.isEnabled())
    mediumSizeRadio.setSelected(true);
  else if (res >= 100)
    smallSizeRadio.setSelected(true);
  else if (res == 50)
    webSizeRadio.setSelected(true);
  }

 protected JPanel getCropPanel()
   {
   // Spinner text shows at least one integer digit and two to three decimals, so 0 shows as "0.00"
   // and 0.05 as "0.05".
   String SIZE_FORMAT = "#0.00#";
   FieldFocusListener focusListener = new FieldFocusListener();
   CropChangeListener changeListener = new CropChangeListener();

   // With a null layout, every child below is placed with setBounds inside the 500 x 200 preferred
   // size.
   JPanel panel = new JPanel(null);
   panel.setPreferredSize(new Dimension(500, 200));

   JXLabel message = Utility.getWrappedLabel("Choose optional margin / crop settings. These values will" +
                                           " be used to crop each exported page. Default is 0 inches.", 550);
   message.setFont(headerFont);
   message.setBounds(0, 0, 500, 45);

   JLabel topLabel = new JLabel(Res.get("Item_Top"));
   topLabel.setHorizontalAlignment(SwingConstants.RIGHT);
   topLabel.setBounds(85, 55, 40, 14);

   // Each margin runs from 0 to 2 inches in steps of 0.05 and holds Float values, which is the
   // type PagePreviewPanel checks for when it reads them back.
   SpinnerNumberModel topSpinnerModel = new SpinnerNumberModel(new Float(0f),
       new Float(0f), new Float(2f), new Float(.05f));
   JSpinner topMargin = new JSpinner(topSpinnerModel);
   // This name is the key PagePreviewPanel passes to getWizardData, so renaming a spinner means
   // changing that lookup too.
   topMargin.setName("topCropMargin");
   topMargin.setBounds(125, 50, 70, 24);
   // A custom editor applies SIZE_FORMAT; the focus listener goes on the editor's text field,
   // because that is where keyboard focus lands.
   JSpinner.NumberEditor editor = new JSpinner.NumberEditor(topMargin, SIZE_FORMAT);
   editor.getTextField().addFocusListener(focusListener);
   topMargin.addChangeListener(changeListener);
   topMargin.setEditor(editor);

   JLabel topLabel2 = new JLabel("Inches");
   topLabel2.setBounds(198, 55, 50, 14);

   JLabel leftLabel = new JLabel(Res.get("Item_Left"));
   leftLabel.setHorizontalAlignment(SwingConstants.RIGHT);
   leftLabel.setBounds(0, 105, 40, 14);

   SpinnerNumberModel leftSpinnerModel = new SpinnerNumberModel(new Float(0f),
       new Float(0f), new Float(2f), new Float(.05f));
   JSpinner leftMargin = new JSpinner(leftSpinnerModel);
   leftMargin.setName("leftCropMargin");
   leftMargin.setBounds(40, 100, 70, 24);
   editor = new JSpinner.NumberEditor(leftMargin, SIZE_FORMAT);
   editor.getTextField().addFocusListener(focusListener);
   leftMargin.addChangeListener(changeListener);
   leftMargin.setEditor(editor);

   JLabel leftLabel2 = new JLabel("Inches");
   leftLabel2.setBounds(113, 105, 50, 14);

   JLabel bottomLabel = new JLabel(Res.get("Item_Bottom"));
   bottomLabel.setHorizontalAlignment(SwingConstants.RIGHT);
   bottomLabel.setBounds(75, 155, 50, 14);

   SpinnerNumberModel bottomSpinnerModel = new SpinnerNumberModel(new Float(0f),
       new Float(0f), new Float(2f), new Float(.05f));
   JSpinner bottomMargin = new JSpinner(bottomSpinnerModel);
   bottomMargin.setName("bottomCropMargin");
   bottomMargin.setBounds(125, 150, 70, 24);
   editor = new JSpinner.NumberEditor(bottomMargin, SIZE_FORMAT);
   editor.getTextField().addFocusListener(focusListener);
   bottomMargin.addChangeListener(changeListener);
   bottomMargin.setEditor(editor);

   JLabel bottomLabel2 = new JLabel("Inches");
   bottomLabel2.setBounds(198, 155, 50, 14);

   JLabel rightLabel = new JLabel(Res.get("Item_Right"));
   rightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
   rightLabel.setBounds(170, 105, 40, 14);

   SpinnerNumberModel rightSpinnerModel = new SpinnerNumberModel(new Float(0f),
       new Float(0f), new Float(2f), new Float(.05f));
   JSpinner rightMargin = new JSpinner(rightSpinnerModel);
   rightMargin.setName("rightCropMargin");
   rightMargin.setBounds(210, 100, 70, 24);
   editor = new JSpinner.NumberEditor(rightMargin, SIZE_FORMAT);
   editor.getTextField().addFocusListener(focusListener);
   rightMargin.addChangeListener(changeListener);
   rightMargin.setEditor(editor);

   JLabel rightLabel2 = new JLabel("Inches");
   rightLabel2.setBounds(283, 105, 50, 14);

   // The 160 x 160 bounds match the thumbnail size requested in setPageImage and the centering
   // arithmetic in paintComponent.
   preview = new PagePreviewPanel();
   preview.setBounds(335, 40, 160, 160);

   panel.add(message);
   panel.add(topLabel);
   panel.add(topMargin);
   panel.add(topLabel2);
   panel.add(leftLabel);
   panel.add(leftMargin);
   panel.add(leftLabel2);
   panel.add(bottomLabel);
   panel.add(bottomMargin);
   panel.add(bottomLabel2);
   panel.add(rightLabel);
   panel.add(rightMargin);
   panel.add(rightLabel2);
   panel.add(preview);

   return panel;
   }

 public void setPageImage(int pageNumber)
   {
   try
     {
     // A negative page number clears the thumbnail, so the preview draws nothing.
     if (pageNumber >= 0)
       {
       // A new WizardDialogInterfaceImpl with a throwaway button is built only to fetch a
       // thumbnail requested at 160 x 160. The image is cast to BufferedImage because
       // paintComponent needs getSubimage.
       WizardDialogInterface wdi = new WizardDialogInterfaceImpl(new JButton());
       ImageIcon thumb = wdi.getPageImage(pageNumber, 160, 160, null, false);
       preview.pageImage = (BufferedImage) thumb.getImage();
       }
     else
       preview.pageImage = null;
     }
   catch (Exception ex)
     {
     // Failures are only logged, so the preview keeps its previous image.
     ErrorHandler.logError(ex);
     }
   }

  public WizardPanelNavResult allowNext(String settingsPanel, Map settings, Wizard wizard)
    {
    // The selected button's action command ("300", "200", "100" or "50") becomes the stored
    // resolution, and the page always lets the wizard proceed.
    int quality = Integer.parseInt(optionsButtonGroup.getSelection().getActionCommand());
    settings.put("Resolution", quality);
    return WizardPanelNavResult.PROCEED;
    }

  public static String getDescription()
    {
    return Res.get("dialog.export.title.options");
    }

  private class FieldFocusListener implements FocusListener
    {
    public void focusLost(FocusEvent fEvent)
      {
      }

    public void focusGained(final FocusEvent e)
      {
      // Selecting is deferred until the focus event has been processed, so typing a number
      // replaces the whole field instead of inserting into it.
      SwingUtilities.invokeLater(
          new Runnable()
        {
        public void run()
          {
          ((JTextField) e.getSource()).selectAll();
          }
        });
      }
    }

  private class CropChangeListener implements ChangeListener
    {
    public void stateChanged(ChangeEvent e)
      {
      // Only repaints; paintComponent reads the margins again from wizard data.
      preview.repaint();
      }
    }

  private class PagePreviewPanel extends JPanel
    {
    private BufferedImage pageImage;

    /**
     * Draws the page thumbnail with the crop margins removed, at the spot it would occupy if the
     * uncropped thumbnail were centered in the 160 x 160 panel.
     */
    public void paintComponent(Graphics g)
      {
      super.paintComponent(g);

      float topCrop = 0;
      float leftCrop = 0;
      float bottomCrop = 0;
      float rightCrop = 0;
      // A missing or non-Float value counts as a zero margin.
      Object value = JpegOptions.this.getWizardData("topCropMargin");
      if (value != null && value instanceof Float)
        topCrop = ((Float) value).floatValue();
      value = JpegOptions.this.getWizardData("leftCropMargin");
      if (value != null && value instanceof Float)
        leftCrop = ((Float) value).floatValue();
      value = JpegOptions.this.getWizardData("bottomCropMargin");
      if (value != null && value instanceof Float)
        bottomCrop = ((Float) value).floatValue();
      value = JpegOptions.this.getWizardData("rightCropMargin");
      if (value != null && value instanceof Float)
        rightCrop = ((Float) value).floatValue();

      if (pageImage != null)
        {
        Dimension pageSize = ProjectDefines.getMaxPrintSize();
        // These ratios map full-size pixels to thumbnail pixels; each margin is converted as
        // inches times 300, then scaled by the matching ratio.
        float wRatio = (float) pageImage.getWidth() / (float) pageSize.width;
        float hRatio = (float) pageImage.getHeight() / (float) pageSize.height;
        // With a 3000 x 2400 maximum and a 160 x 128 thumbnail, both ratios are about 0.0533, so a
        // 0.5 inch top margin becomes round(0.5 * 300 * 0.0533) = 8 thumbnail pixels.
        int y = Math.round(topCrop * 300 * hRatio);
        int x = Math.round(leftCrop * 300 * wRatio);
        // Height is the bottom edge left after removing the bottom margin, minus y; width is
        // worked out the same way from the right edge, minus x.
        int h = Math.round(pageImage.getHeight() - bottomCrop * 300 * hRatio) - y;
        int w = Math.round(pageImage.getWidth() - rightCrop * 300 * wRatio) - x;
        BufferedImage cropped = pageImage.getSubimage(x, y, w, h);
        // Adding (160 - image size) / 2 centers the full thumbnail, and adding x and y keeps the
        // cropped part where it sat. For example, a 120-wide thumbnail with x = 8 is drawn at 28.
        g.drawImage(cropped, x + (160 - pageImage.getWidth()) / 2,
            y + (160 - pageImage.getHeight()) / 2, null);
        }
      }
    }
  }

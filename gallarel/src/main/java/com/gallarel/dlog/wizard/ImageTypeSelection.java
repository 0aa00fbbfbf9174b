/*
 * Wizard page offering JPEG, PNG and PDF export as mutually exclusive radio buttons. JPEG starts
 * selected, and every component is placed with fixed bounds. Each button's name matches a key that
 * ExportLocation reads back from the wizard data to choose the output folder suffix.
 */
package com.gallarel.dlog.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ImageTypeSelection extends SRWizardPage
{
   /**
    * These values match the button names set in jbInit and the keys ExportLocation reads from the
    * wizard data.
    */
   public static final String JPEG_IMAGE_CHOICE = "JpegRadioButton";
   public static final String PNG_IMAGE_CHOICE = "PngRadioButton";
   public static final String PDF_IMAGE_CHOICE = "PDFRadioButton";
   public static final String SVG_IMAGE_CHOICE = "SVGRadioButton";
   
   private JRadioButton jpegRadioBtn = new JRadioButton();
   private JRadioButton pngRadioBtn = new JRadioButton();
   private JRadioButton pdfRadioBtn = new JRadioButton();

public ImageTypeSelection()
  {
    // Build failures are only printed, so the page is still constructed, perhaps without its
    // controls.
    try
    {
      setWizardPageBackgroundColor(Color.WHITE);
      jbInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void jbInit() throws Exception
  {
    // With a null layout every component needs setBounds, and the preferred size has to be given
    // explicitly because no layout manager computes it.
    this.setLayout(null);
    this.setPreferredSize(new Dimension(500, 400));
    
    JLabel jLabel1 = new JLabel();
    JLabel jLabel2 = new JLabel();
    JLabel jLabel3 = new JLabel();
    jLabel1.setText("<html>Choose your export image type:</html>");
    jLabel1.setBounds(10, 10, 365, 22);
    
    jpegRadioBtn.setText("JPEG");
    jpegRadioBtn.setBounds(10, 59, 270, 22);
    jpegRadioBtn.setName("JpegRadioButton");
    jpegRadioBtn.setFocusable(false);
    // Starting with JPEG selected means the group always holds a choice, because clicking a
    // grouped radio button never clears it.
    jpegRadioBtn.setSelected(true);
    jLabel2.setText("<html><font size=\"-1\">JPEG allows for a quality/file-size trade off.  The higher the image quality setting  the larger the size of the image files.</html>");
    // The explanation labels are indented to x=40, under their buttons, and top-aligned inside
    // boxes 100 pixels tall.
    jLabel2.setBounds(40, 87, 400, 100);
    jLabel2.setVerticalAlignment(JLabel.TOP);

    pngRadioBtn.setText("PNG");
    pngRadioBtn.setBounds(10, 179, 270, 22);
    pngRadioBtn.setName("PngRadioButton");
    pngRadioBtn.setFocusable(false);
    jLabel3.setText("<html><font size=\"-1\">PNG allows for transparency to be preserved in the image files.</html>");
    jLabel3.setBounds(40, 207, 400, 100);
    jLabel3.setVerticalAlignment(JLabel.TOP);

    pdfRadioBtn.setText("PDF");
    pdfRadioBtn.setBounds(10, 299, 270, 22);
    pdfRadioBtn.setName("PDFRadioButton");
    pdfRadioBtn.setFocusable(false);
    JLabel jLabel4 = new JLabel();
    jLabel4.setText("<html><font size=\"-1\">PDF allows for a single, portable file wrapping all the image files.</html>");
    jLabel4.setBounds(40, 327, 400, 100);
    jLabel4.setVerticalAlignment(JLabel.TOP);

    // The group makes the three choices exclusive, so at most one key is true at a time.
    ButtonGroup imageTypeGroup = new ButtonGroup();
    imageTypeGroup.add(jpegRadioBtn);
    imageTypeGroup.add(pngRadioBtn);
    imageTypeGroup.add(pdfRadioBtn);
    
    add(jLabel1);
    add(jpegRadioBtn);
    add(pngRadioBtn);
    add(jLabel2);
    add(jLabel3);
    add(pdfRadioBtn);
    add(jLabel4);
  }
  
   protected String validateContents(Component component, Object event) 
   {
	   // The message is returned only when none of the three buttons is selected; null lets the
	   // wizard continue.
	   if (!jpegRadioBtn.isSelected() && !pngRadioBtn.isSelected() && !pdfRadioBtn.isSelected())
	   {
		   return "Choose one of the image types above.";
	   }
	   return null;
   }


  public static String getDescription()
  {
    return "Image Type";
  }
 
}

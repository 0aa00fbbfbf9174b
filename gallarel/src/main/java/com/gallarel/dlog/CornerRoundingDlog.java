/*
 * Shows a modal dialog where the user picks a corner radius and which of an image object's four
 * corners to round, with a preview clipped to the result. The constructor loads a thumbnail fitted
 * into a 300 by 210 box and builds the controls in jbInit. It then seeds those controls from the
 * object's stored properties through setCornersValues. The nested ImagePanel paints the thumbnail
 * clipped to a rounded outline taken from the slider and the four check boxes, and repaints when
 * they change. On OK, saveCornersValues posts one undo edit holding the old values, then writes
 * type 7, the radius and a corner bitmask, or removes all three when no corner is checked.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CornerRoundingDlog extends FadeDialog
{
  protected JPanel propertiesPanel = new JPanel();
  protected JSlider roundingSlider = new JSlider();
	protected JLabel sizeLbl = new JLabel();
  private JCheckBox NWCheck = new JCheckBox();
  private JCheckBox NECheck = new JCheckBox();
  private JCheckBox SWCheck = new JCheckBox();
  private JCheckBox SECheck = new JCheckBox();

  private JPanel separator = new JPanel();
  private JPanel separator2 = new JPanel();
  private ImagePanel imagePanel;

  private JButton cancelBtn = new JButton();
  private JButton okBtn = new JButton();

  /**
   * Set to true only by the OK button, and saveCornersValues does nothing while it is false; it
   * stays false when the dialog is cancelled.
   */
  public boolean success = false;

  /**
   * The preview image; its size also fixes where jbInit places the four corner check boxes.
   */
  private BufferedImage thumbnail;
	private ImageObject imageObject;

  /**
   * Bounding box for the thumbnail; the constructor shrinks one side to keep the image's aspect
   * ratio.
   */
  private static final int DEFAULT_THUMBNAIL_WIDTH = 300;
  private static final int DEFAULT_THUMBNAIL_HEIGHT = 210;

  public CornerRoundingDlog(JFrame parent, ImageObject imgObj)
  {
    super(parent);

		imageObject = imgObj;

		// The thumbnail is read from the image file, so pending
		// modifications are saved first.
		if (imgObj.imageModified)
			imgObj.saveModifiedImage();

    int width = DEFAULT_THUMBNAIL_WIDTH;
    int height = DEFAULT_THUMBNAIL_HEIGHT;
		if (imgObj.getCurrentImage() != null)
		{
			// Fit inside the box: a 1200x600 image has aspect 2.0, above 300/210 ≈ 1.43, so height
			// becomes 150 and width stays 300; a 400x800 image has aspect 0.5, so height stays 210
			// and width becomes 105. With no current image the full 300x210 box is used.
			double aspect = (double)imgObj.getCurrentImage().getWidth() /
				(double)imgObj.getCurrentImage().getHeight();
			if (aspect > (double)width / height)
				height = (int)(width / aspect);
			else
				width = (int)(height * aspect);
		}

    String fileName = imgObj.getPropertyValue("fileName");
    File objFile = null;

    // Without a fileName property objFile stays null, and the preview becomes a flat fill below.
    if (fileName != null)
    {
      Project project = ProjectUtils.getCurrentProject(imgObj.getParentComponent());
      objFile = new File(project.projUtils.getProjectObjectFolder(), fileName);
    }

    try
    {
			// A missing file is treated like a missing name: the preview is a rectangle of the
			// fitted size filled with the template color.
			if ((objFile == null) || !objFile.exists())
			{
				thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				Graphics g = thumbnail.getGraphics();
				g.setColor(imgObj.templateColor);
				g.fillRect(0, 0, width, height);
			}
			else
			{
				// Sub-images also pass their subRect to the thumbnail call.
				thumbnail = !imgObj.isSubImage ?
				              ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height) :
				              ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height, imgObj.subRect);
			}

      // Order matters: jbInit sizes and adds imagePanel and reads the thumbnail size, so both must
      // exist first. setCornersValues runs last so that stored values replace the defaults jbInit
      // sets (slider 25, all corners checked).
      imagePanel = new ImagePanel();
      jbInit();
      pack();
      setCornersValues();
    }
    catch (Exception e)
    {
      // Any failure while loading or building goes to ErrorHandler; the dialog object is still
      // constructed.
      ErrorHandler.handleError(e);
    }
  }

  protected void jbInit() throws Exception
  {
    setModal(true);
    setTitle(Res.get("CornerDlogTitle"));
    getContentPane().setLayout(new BorderLayout());
    setResizable(false);

    DialogHeaderPanel header = new DialogHeaderPanel(Res.get("CornerDlogTitle"),
			Res.get("CornerHeader"),
      new ImageIcon(getClass().getResource("/images/dlg/photomat.png")));
    header.setPreferredSize( new Dimension(300, header.getPreferredSize().height) );

    // Absolute layout: every child below is placed with setBounds inside the 380x400 panel.
    propertiesPanel.setLayout(null);
    propertiesPanel.setPreferredSize(new Dimension(380, 400));

    sizeLbl.setText(Res.get("CornerSizeLbl"));
    sizeLbl.setBounds(new Rectangle(10, 300, 44, 16));

    // With snapToTicks and a minor spacing of 5, the radius takes values 5 to 100 in steps of 5;
    // 25 is the starting value until setCornersValues replaces it.
    roundingSlider.setOrientation(JSlider.HORIZONTAL);
    roundingSlider.setMajorTickSpacing(10);
    roundingSlider.setMinorTickSpacing(5);
    roundingSlider.setMaximum(100);
    roundingSlider.setMinimum(5);
    roundingSlider.setPaintTicks(true);
    roundingSlider.setSnapToTicks(true);
    roundingSlider.setPaintLabels(true);
    roundingSlider.setBounds(new Rectangle(53, 295, 325, 44));
		roundingSlider.setValue(25);
    roundingSlider.setFocusable(false);
    roundingSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        borderSlider_stateChanged(e);
      }
    });

    // Bounds are set before the check box positions are computed below from imagePanel.getWidth()
    // and getHeight().
    imagePanel.setBounds(10, 10, 360, 270);
    imagePanel.setFocusable(true);
		imagePanel.setLayout(null);

		separator2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
    separator2.setBounds(new Rectangle(10, 350, 360, 1));

    cancelBtn.setBounds(190, 362, 90, 26);
    cancelBtn.setText(Res.get("Cancel"));
    cancelBtn.setFocusable(false);
    cancelBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelBtn_actionPerformed(e);
      }
    });

    okBtn.setBounds(287, 362, 83, 26);
		okBtn.setText(Res.get("OK"));
    okBtn.setFocusable(false);
    okBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okBtn_actionPerformed(e);
      }
    });

    // Shared by all four check boxes: a toggle only needs a repaint, because paintComponent reads
    // the check boxes directly.
    ActionListener listener = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        imagePanel.repaint();
      }
    };

    new SetDialogDefault(this, okBtn);

		// These are the same formulas as in ImagePanel.paintComponent, so each box sits on a
		// corner of the drawn image; a 300x150 thumbnail in the 360x270 panel gives w=298, h=149,
		// x=31, y=60, which puts NWCheck at (11, 48).
		int w = thumbnail.getWidth()-2;
		int h = thumbnail.getHeight()-1;
		int x = (imagePanel.getWidth()-w)/2;
		int y = (imagePanel.getHeight()-h)/2;

		System.out.println(x+", "+y);

    NWCheck.setBounds(x-20, y-12, 24, 20);
    NWCheck.setFocusable(false);
    NWCheck.setSelected(true);
    NWCheck.addActionListener(listener);

    NECheck.setBounds(x+w-8, y-12, 24, 20);
    NECheck.setFocusable(false);
    NECheck.setSelected(true);
    NECheck.addActionListener(listener);

    SECheck.setBounds(x+w-8, y+h-10, 24, 20);
    SECheck.setFocusable(false);
    SECheck.setSelected(true);
    SECheck.addActionListener(listener);

    SWCheck.setBounds(x-20, y+h-10, 24, 20);
    SWCheck.setFocusable(false);
    SWCheck.setSelected(true);
    SWCheck.addActionListener(listener);

    imagePanel.add(NWCheck);
    imagePanel.add(NECheck);
    imagePanel.add(SECheck);
    imagePanel.add(SWCheck);

		propertiesPanel.add(sizeLbl, null);
		propertiesPanel.add(roundingSlider,  null);
    propertiesPanel.add(imagePanel, null);
    propertiesPanel.add(separator);
		propertiesPanel.add(separator2);
    propertiesPanel.add(okBtn, null);
    propertiesPanel.add(cancelBtn, null);
    getContentPane().add(propertiesPanel, BorderLayout.CENTER);
  }

	/**
	 * Loads stored settings only when type is 7, the value saveCornersValues writes; for any other
	 * type the jbInit defaults stay.
	 */
	private void setCornersValues()
	{
		int type = imageObject.getPropertyValueInt("type");
		if (type == 7)
		{
			int value = imageObject.getPropertyValueInt("cornerRounding");
			roundingSlider.setValue(value);

			value = imageObject.getPropertyValueInt("cornersRounded");
			// The null check separates an absent mask, which becomes 15 (all four bits), from a
			// stored mask of 0, which leaves every box clear.
			if ((value == 0) && (imageObject.getPropertyValue("cornersRounded") == null))
				value = 15; // round all corners by default

	    // Bit layout shared with saveCornersValues: NW=1, NE=2, SE=4, SW=8.
	    NWCheck.setSelected((value & 1) != 0);
	    NECheck.setSelected((value & 2) != 0);
	    SECheck.setSelected((value & 4) != 0);
	    SWCheck.setSelected((value & 8) != 0);
		}
	}

  /**
   * The undo edit is built from the current values and posted before anything is written, so one
   * undo step covers cornerRounding, type and cornersRounded together.
   */
  public void saveCornersValues()
  {
    if (success)
    {
			int oldV = imageObject.getPropertyValueInt("cornerRounding");
			Undo_PropertyEdit undo = new Undo_PropertyEdit(imageObject,
				Res.get("ShapeEditPallette.RoundnessChange"), "cornerRounding", oldV);

			// An absent type is recorded as null rather than as a number.
			if (imageObject.getPropertyValue("type") == null)
			{
				oldV = 4;
				undo.addElement("type", null);
			}
			else
			{
				oldV = imageObject.getPropertyValueInt("type");
				undo.addElement("type", oldV);
			}

			oldV = imageObject.getPropertyValueInt("cornersRounded");
			undo.addElement("cornersRounded", oldV);

			Builder.mainDialog.getUndo().postEdit(undo);

      int value = roundingSlider.getValue();

      // Type 7 is the value setCornersValues looks for the next time the dialog opens.
      imageObject.setPropertyValueInt("type", 7);
      imageObject.setPropertyValueInt("cornerRounding", value);

      // Example: NW and SE checked gives 1 | 4 = 5; all four checked gives 15.
      value = 0;
      if (NWCheck.isSelected()) value = 1;
      if (NECheck.isSelected()) value |= 2;
      if (SECheck.isSelected()) value |= 4;
      if (SWCheck.isSelected()) value |= 8;

      imageObject.setPropertyValueInt("cornersRounded", value);
      
      // clean the properties that are not needed if no corner is rounded
      if(value == 0){
    	 imageObject.removeProperty("cornersRounded");
    	 imageObject.removeProperty("cornerRounding");
    	 imageObject.removeProperty("type");
      }
    }
  }

  // Slider state change
  public void borderSlider_stateChanged(ChangeEvent e)
  {
    // The preview is repainted only once the user releases the slider, not for every value passed
    // while dragging; the whole dialog is repainted, preview included.
    JSlider slider = (JSlider)e.getSource();
    if (!slider.getValueIsAdjusting())
			repaint();
	}

  void okBtn_actionPerformed(ActionEvent e)
  {
    // Must be set before saveCornersValues, which returns at once while success is false.
    success = true;
    setVisible(false);
		saveCornersValues();
  }

  void cancelBtn_actionPerformed(ActionEvent e)
  {
    // success stays false, so no property is changed.
    setVisible(false);
  }

  class ImagePanel extends JPanel
  {
    /**
     * Either the thumbnail itself or, when no thumbnail was loaded, a copy of the bundled sample
     * image drawn into an RGB buffer.
     */
    BufferedImage photo = null;

    public ImagePanel()
    {
      if (thumbnail == null)
      {
				Image m = new ImageIcon(getClass().getResource("/images/dlg/sampleimage.jpg")).getImage();
				photo = new BufferedImage(m.getWidth(null), m.getHeight(null),
                                  BufferedImage.TYPE_INT_RGB);

				Graphics g = photo.getGraphics();
				g.drawImage(m, 0, 0, null);
				g.dispose();
      }
      else
        photo = thumbnail;
    }

    public void paintComponent(Graphics g)
    {
      Graphics2D g2 = (Graphics2D)g;
      g2.setColor(Color.LIGHT_GRAY);
      g2.fillRect(0, 0, getWidth(), getHeight());

			// The drawn area is two pixels narrower and one pixel shorter than the image, and it
			// is centred in the panel.
			float w = photo.getWidth()-2;
			float h = photo.getHeight()-1;
			float x = (getWidth()-w)/2;
			float y = (getHeight()-h)/2;

			// The radius is capped at half the drawn width and half the drawn height so the
			// corner arcs never overlap.
			float value = Math.min(roundingSlider.getValue(), Math.min(w, h)/2);

			// Traces the outline clockwise from the top edge. Each checked corner is a quadratic
			// curve whose control point is the sharp corner, and each unchecked corner is two
			// straight lines meeting at it. Example: w=298, h=149 and a slider at 100 give a
			// radius of min(100, 74.5) = 74.5.
			GeneralPath r = new GeneralPath();
			r.moveTo(x + value, y);
			r.lineTo(x + w - value, y);
			if (NECheck.isSelected())
				r.quadTo(x + w, y, x + w, y + value);
			else
				r.lineTo(x + w, y);

			r.lineTo(x + w, y + h - value);
			if (SECheck.isSelected())
				r.quadTo(x + w, y + h, x + w - value, y + h);
			else
				r.lineTo(x + w, y + h);

			r.lineTo(x + value, y + h);
			if (SWCheck.isSelected())
				r.quadTo(x, y + h, x, y + h - value);
			else
				r.lineTo(x, y + h);

			r.lineTo(x, y + value);
			if (NWCheck.isSelected())
				r.quadTo(x, y, x + value, y);
			else
				r.lineTo(x, y);

			r.closePath();

			// The previous clip is restored afterwards, so later painting with the same Graphics
			// is not limited to the rounded shape.
			Shape clip = g.getClip();
			g2.setClip(r);
			g2.drawImage(photo, Math.round(x), Math.round(y), null);
			g2.setClip(clip);
    }
  }
}

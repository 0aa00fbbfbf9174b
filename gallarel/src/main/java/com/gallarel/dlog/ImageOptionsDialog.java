/*
 * Shows a modal dialog with a preview of an image object, a panel of option controls, a choice of
 * applying to the selected image, its page or the whole project, and OK, Cancel and Remove
 * buttons. The constructor sizes a thumbnail to the image's aspect ratio and rotation, loads and
 * rotates it, and creates PreviewPanel before jbInit places every component at fixed coordinates.
 * Subclasses supply their own controls through getOptionsPanel, and callers steer the preview
 * through getPreviewPanel and setPreviewType. After the dialog closes, callers read success,
 * doRemove, getApplyToAll and getApplyToPage.
 */
package com.gallarel.dlog;

import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.model.MatteObject;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShadowObject;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This dialog is for setting the Image options.
 *
 */

public class ImageOptionsDialog extends FadeDialog
{
  protected JPanel imageOptionsPanel = new JPanel();
  /**
   * Built by getOptionsPanel inside jbInit; its height decides where every component below it is
   * placed.
   */
  protected JPanel optionsPanel;
  private JRadioButton applyRadioBtn = new JRadioButton();
  private JRadioButton applyToPageRB = new JRadioButton();
  private JRadioButton applyToAllRB = new JRadioButton();
  private PreviewPanel previewImagePanel;
  private JButton removeBtn = new JButton();
  private JButton cancelBtn = new JButton();
  private JButton okBtn = new JButton();
  public boolean success = false;
  /**
   * Set only by Remove, which leaves success false, so callers check both flags.
   */
  public boolean doRemove = false;
  
  /**
   * Set in the constructor before PreviewPanel is created, because that constructor reads it;
   * stays null when no image file is found.
   */
  private BufferedImage thumbnail;
  private static final int DEFAULT_THUMBNAIL_WIDTH = 330;
  private static final int DEFAULT_THUMBNAIL_HEIGHT = 160;
  
  /**
   * Chooses how PreviewPanel draws the thumbnail and which title setPreviewType gives the dialog.
   */
  public enum PREVIEWTYPE { SHADOW, MATTE, ROUNDING };
  
  
  public ImageOptionsDialog( JFrame parent, ImageObject imgObj)
  {
    super(parent);
    // Pending modifications are saved before the image file is read below.
    if (imgObj.imageModified) imgObj.saveModifiedImage();
    
    int rotation = imgObj.getPropertyValueInt("rotation");
    // A quarter turn is a rotation in (45,135] or [-135,-45) degrees, for which the displayed
    // width and height are swapped.
    boolean quarterTurn = ((rotation > 45) && (rotation <= 135)) || ((rotation < -45) && (rotation >= -135));
    int width = 330;
    int height = 160;
    //If aspect ration is different than (width:height)
    if (imgObj.getCurrentImage()!= null)
    {
        double aspect = (double)imgObj.getCurrentImage().getWidth()/(double)imgObj.getCurrentImage().getHeight();
        // For a quarter turn the aspect of the turned image is used for fitting.
        if (quarterTurn) aspect = 1/aspect;
        // Landscape images get width 330: 1000x500 has aspect 2, giving 330x165. Between aspect 1
        // and about 1.94 the height would exceed 170, so it is reset to 160: aspect 1.5 gives 220,
        // replaced by 240x160. Square or portrait images keep height 160, so 500x1000 gives
        // 80x160.
        if (aspect > 1)  //Scale based on width
        {
            //New height
            height = (int)((double)width/aspect);
            if (height > 170)
            {
                height = 160;
                width = (int)((double)height * aspect);
            }
        }
        else  //Scale based on height
            width = (int)((double)height * aspect);
    }
    
    // Swaps back so the thumbnail is requested unturned: a 1000x500 image at 90 degrees fits as
    // 80x160, is requested as 160x80, and the rotation below turns it into 80x160.
    if (quarterTurn) { int t = width; width = height; height = t; }
    String fileName = imgObj.getPropertyValue("fileName");
    File objFile = null;
    if (fileName != null)
    {
        Project project = ProjectUtils.getCurrentProject( imgObj.getParentComponent());
        objFile = new File( project.projUtils.getProjectObjectFolder(), fileName);
    }
      
    try 
    {
        // Sub-images take only their subRect from the file; a missing file or file name leaves
        // thumbnail null.
        if(objFile != null && objFile.exists())
            thumbnail = imgObj.isSubImage == false ? ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height) : ImageToolKit.getThumbnail(objFile.getAbsolutePath(), width, height, imgObj.subRect);
        
        //Now rotate the thumbnail if needed.
        if ((rotation > 45) && (rotation <= 135))
            thumbnail = RotateImageFilter.processImage(thumbnail, 21);
        else if (((rotation < -45) && (rotation >= -135)))
            thumbnail = RotateImageFilter.processImage(thumbnail, 20);
        else if ((rotation > 135) || (rotation < -135) )
            thumbnail = RotateImageFilter.processImage(thumbnail, 22);
        
        // Must come after thumbnail is final, since its constructor reads it, and before jbInit,
        // which positions it.
        previewImagePanel = new PreviewPanel();
        
        jbInit();
        // Sizes the dialog to the preferred size jbInit gives imageOptionsPanel last.
        pack();
    }
    catch(Exception e) { ErrorHandler.handleError(e);}
    
  }
  
  protected void jbInit() throws Exception
  {
    setModal(true);
    setTitle(Res.get("MatDlogTitle"));
    getContentPane().setLayout(new BorderLayout());
    setResizable(false);
  
    // With no layout manager every child is placed by setBounds or setLocation, so each size must
    // be set explicitly.
    imageOptionsPanel.setLayout(null);
    // Set before getOptionsPanel runs, because that method reads this width (380) to make its
    // panel 360 wide.
    imageOptionsPanel.setPreferredSize(new Dimension(380,400));
    
    JLabel previewLabel = new JLabel(Res.get("Preview"));
    previewLabel.setBounds(10, 6, 330, 20);
    
    previewImagePanel.setBounds(10,35, 350, 180);
    previewImagePanel.setFocusable(true);
    
    // Create the normal options panel and its specific panel.
    optionsPanel = getOptionsPanel();
    // Overrides must return a panel whose size, not only its preferred size, is already set,
    // because its height is read here and nothing else sizes it.
    optionsPanel.setLocation(10,223);
    // Each later y derives from the one above; with the default 45-pixel panel, optionsEnd is 268,
    // the separator 278, the apply rows 288, 308 and 328, the second separator 358, the buttons
    // 369 and the panel height 405.
    int optionsEnd = 223 + optionsPanel.getHeight();
    
    // Create Dark separator line 
    JPanel separator = new JPanel();
    separator.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
    separator.setBounds(10, optionsEnd+10, 360, 1);
    
    // Create the apply panel.
    JLabel applyToAllLbl = new JLabel();
    applyToAllLbl.setText(Res.get("ImageOptionsDialog.ApplyTo"));
    applyToAllLbl.setBounds(15,separator.getY()+10, 150, 14);
        
    applyRadioBtn.setText(Res.get("ImageOptionsDialog.Selected"));
    applyRadioBtn.setBounds(90, separator.getY()+10, 250, 20);
    applyRadioBtn.setFocusable(false);
    // The three radio buttons share a ButtonGroup, so one stays selected, starting with this one.
    applyRadioBtn.setSelected(true);
        
    applyToPageRB.setText(Res.get("ImageOptionsDialog.OnThisPage"));
    applyToPageRB.setBounds(90, applyRadioBtn.getY()+20, 250, 20);
    applyToPageRB.setFocusable(false);
        
    applyToAllRB.setText(Res.format("ImageOptionsDialog.InThis", Res.get("Common.project")));
    applyToAllRB.setBounds(90, applyToPageRB.getY()+20, 250, 20);
    applyToAllRB.setFocusable(false);
    
    // Apply Radio Button Group.
    ButtonGroup group = new ButtonGroup();
    group.add(applyRadioBtn);
    group.add(applyToPageRB);
    group.add(applyToAllRB);
    
   // Create Dark separator line 
    JPanel separator2 = new JPanel();
    separator2.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
    separator2.setBounds(10, applyToAllRB.getY()+30, 360, 1);
    
   // Create the ok, cancel and remove buttons.
    removeBtn.setBounds(10,separator2.getY() + 11,100,26);
    removeBtn.setText(Res.get("Remove"));
    removeBtn.setFocusable(false);
    removeBtn.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeBtn_actionPerformed(e);
      }});
   
    cancelBtn.setBounds(190,separator2.getY() + 11,90,26);
    cancelBtn.setText(Res.get("Cancel"));    
    cancelBtn.setFocusable(false);
    cancelBtn.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cancelBtn_actionPerformed(e);
      }});
        
    okBtn.setBounds(287, separator2.getY() + 11,83,26);
    okBtn.setText(Res.get("OK"));
    okBtn.setFocusable(false);
    okBtn.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        okBtn_actionPerformed(e);
      }});
      
    new SetDialogDefault( this, okBtn);
    // Replaces the earlier 400 height with the bottom of the buttons plus 10, which pack then
    // uses.
    imageOptionsPanel.setPreferredSize(new Dimension(380,okBtn.getY()+okBtn.getHeight()+10));
       
    imageOptionsPanel.add(applyRadioBtn, null);
    
    // Add preview
    imageOptionsPanel.add(previewLabel);
    imageOptionsPanel.add(previewImagePanel, null);
        
    // Add the optionsPanel
    imageOptionsPanel.add(optionsPanel);
        
    // Add dark separator
    imageOptionsPanel.add(separator);
    imageOptionsPanel.add(applyToAllLbl, null);
    
    // Add the "Apply To" panel
    imageOptionsPanel.add(applyToPageRB, null); 
        
    imageOptionsPanel.add(applyToAllRB, null);         
        
    // Add dark separator
    imageOptionsPanel.add(separator2);        
            
    // Add the ok, cancel and remove buttons.
    imageOptionsPanel.add(okBtn, null);
    imageOptionsPanel.add(cancelBtn, null);
    imageOptionsPanel.add(removeBtn);
   
    getContentPane().add(imageOptionsPanel, BorderLayout.CENTER);
  }
  
  /**
  * Returns a JPanel to place option specific information in.
  * Subclasses should override this to add specifc options panel.
  */
  protected JPanel getOptionsPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(null);
    // Width is the parent's preferred width less 20 (360 during jbInit); size and preferred size
    // are both set because the parent has no layout manager.
    Dimension dim = new Dimension(imageOptionsPanel.getPreferredSize().width-20,45);
    
    panel.setSize(dim);
    panel.setPreferredSize(dim);
    panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    
    JLabel label = new JLabel("Put custom options here");
    label.setBounds(10,10,200,20);     
    
    panel.add(label);  
    return panel;
  }
  
  public PreviewPanel getPreviewPanel()
  {
    return previewImagePanel;
  }
 
  /**
   * When this and getApplyToPage both return false, the first radio button is the chosen one.
   */
  public boolean getApplyToAll()
  {
    return applyToAllRB.isSelected();
  }
  
  public boolean getApplyToPage()
  {
    return applyToPageRB.isSelected();
  }
    
  /**
   * Acceps the changes to properties and sets result to true.
   * @param e
   */

  void okBtn_actionPerformed(ActionEvent e)
  {
    // Callers read success once setVisible(false) ends the modal wait.
    success = true;
    setVisible( false);
  }
  
  /**
   * Cancels any changes to properties result to false.
   * @param e
   */

  void cancelBtn_actionPerformed(ActionEvent e)
  {
    // Leaves success and doRemove both false.
    setVisible(false);
  }
  
  /**
   * Removes any properties of this image.
   * @param e
   */
  void removeBtn_actionPerformed(ActionEvent e)
  {
    doRemove = true;
    setVisible(false);
  }
  
  public class PreviewPanel extends JPanel
  {
     /**
      * Holds the thumbnail or, when none was loaded, a copy of the bundled sample image; its
      * dimensions size the matte and shadow objects.
      */
     private BufferedImage preview = null;
     public MatteObject mo = new MatteObject();
     public ShadowObject so = new ShadowObject();
     private Shape shape;
     /**
      * Starts as MATTE, matching the matte title jbInit sets.
      */
     private PREVIEWTYPE type = PREVIEWTYPE.MATTE;
     
     public PreviewPanel()
     {
        if(thumbnail == null)
        {
            //Create Default Image....should never be null.
            Image m = new ImageIcon(getClass().getResource("/images/dlg/sampleimage.jpg")).getImage();
            // ImageIcon loads the resource fully, so getWidth(null) and getHeight(null) give the
            // real size for the RGB copy.
            preview = new BufferedImage(m.getWidth(null), m.getHeight(null), BufferedImage.TYPE_INT_RGB);
            Graphics g = preview.getGraphics();
            g.drawImage(m,0,0,null);
            g.dispose();
            m = null;
        }
        else
            preview = thumbnail;
        
        // The matte and shadow take the preview's size so they frame the image as drawn.
        mo.setObjHeight(preview.getHeight());
        mo.setObjWidth(preview.getWidth());
            
        so.setHeight(preview.getHeight());
        so.setWidth(preview.getWidth());
     }
    
     @Override
     public void paintComponent(Graphics g)
     {
        Graphics2D g2 = (Graphics2D)g;
        g2.setColor(Color.LIGHT_GRAY);
        g2.fillRect(0,0,getWidth(), getHeight());
        
        // Centers the preview: a 330x165 thumbnail in the 350x180 panel is drawn at (10,7).
        int x = (getWidth()-preview.getWidth())/2;
        int y = (getHeight()-preview.getHeight())/2;
        
        
        switch (type)
        {
            case MATTE:
            {
                // The matte, like the shadow below, is painted first so the image covers it.
                mo.drawMatte(g2,x,y);
                g2.drawImage(preview,x,y,null);
                 break;
            }
            case SHADOW:
            {
                 so.drawShadow(g2,x,y);
                 g2.drawImage(preview,x,y,null);
                 break;
            }
            case ROUNDING:
            {
                // Built once, at the x and y of the first ROUNDING paint, and reused; the arc is
                // max(w/3,h/3), so 330x165 gives w 328, h 164 and an arc of about 109.3.
                if (shape == null)
                {
                    float w = preview.getWidth()-2;
                    float h = preview.getHeight()-1;
                    float round = Math.max(w/3.f, h/3.f);
                    shape = new RoundRectangle2D.Float(x,y,w,h,round,round);
                }
                
                // The previous clip is restored after drawing so later painting on this Graphics
                // is not cut to the rounded shape.
                Shape clip =g2.getClip();
                g2.setClip(shape);
                g2.drawImage(preview,x,y,null);
                g2.setClip(clip);
                 
                 break;
            }
        }   
     }
     
     public void setPreviewType(PREVIEWTYPE previewType)
     {
         // Only the field and dialog title change here; the panel shows the new type at its next
         // paint.
         type = previewType;
         switch (type)
         {
             case MATTE:
                 setTitle(Res.get("MatDlogTitle"));
                 break;
             case SHADOW:
                 setTitle(Res.get("ShadowPropertiesTitle"));
                 break;
             case ROUNDING:
                 setTitle("Rounded Properties");
                 break;
         }
     }
  }

 }

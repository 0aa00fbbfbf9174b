/*
 * Modal dialog for placing and sizing an image inside a shape's outline. The constructor copies
 * the shape's properties into a working copy, `localObj`, loads the image from the project object
 * folder and centres the shape in the preview panel. `imageRect` holds the image's bounds in panel
 * coordinates; zoom buttons, mouse drags and arrow keys change it in place, and each change
 * triggers a repaint. The panel draws the image and then shades everything outside the shape. The
 * original shape is untouched until `saveImageSettings` runs; that method posts an undo edit with
 * the old values and writes back offsets measured from the image's best fit.
 */
package com.gallarel.dlog;

import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.FadeDialog;
import com.gallarel.framework.ui.FeatureMap;
import com.gallarel.model.Project;
import com.gallarel.model.ProjectComponent;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.ShapeObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.ui.actions.ActionFactory;
import com.gallarel.ui.actions.AddImageAction;
import com.gallarel.ui.undo.Undo_PropertyEdit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.Prefs;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.SetDialogDefault;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ShapeImageDialog extends FadeDialog
{
    private JPanel topPanel = new JPanel();

    private ShapePanel shapePanel;
    private JButton zoomOutBtn = new JButton();
    private JButton zoomInBtn = new JButton();
    private JLabel zoomLbl = new JLabel();
    private JCheckBox rotateCheck = new JCheckBox();
    private JButton replaceBtn = new JButton();
    private JButton resetImageBtn = new JButton();
    private JButton closeBtn = new JButton();
    private JButton okBtn = new JButton();
    /**
     * The shape being edited; only `saveImageSettings` writes to it.
     */
    private ShapeObject originalShape;
    /**
     * Working copy that takes the centred boundary, the `unrotateShape` preview flag and any
     * replacement file name, so Cancel can discard all of them.
     */
    private ShapeObject localObj;
    /**
     * Stays null when there is no file name, the file is missing or loading fails; painting then
     * skips the image.
     */
    private BufferedImage image;
    /**
     * Image draw bounds in panel coordinates, mutated directly by zoom, drag and arrow keys; it is
     * first set by `centerShape` or after a replacement image loads.
     */
    private Rectangle imageRect;
    /**
     * Vector from the mouse-press point to the rectangle's top-left corner, kept for the whole
     * drag.
     */
    private Point offsetPoint;
    /**
     * True only between a press inside `imageRect` and the next release.
     */
    private boolean movingFlag = false;

    /**
     * Set only by OK; Cancel and closing leave it false.
     */
    public boolean success = false;
    /**
     * Constructor
     */
    public ShapeImageDialog(Frame parent, ShapeObject shape)
    {
        super(parent);
        originalShape = shape;
        try
        {
            jbInit();
            pack();  
            // The copy is made after `pack` because `centerShape` below reads the laid-out width
            // and height of `shapePanel`.
            localObj = new ShapeObject(null);
            originalShape.copyPropertiesTo(localObj);
            // An image that already rotates with the shape is previewed unrotated and the checkbox
            // starts checked, because `saveImageSettings` writes `rotateImage` back from the
            // checkbox.
            if(localObj.getPropertyValueBoolean("rotateImage"))
            {
                localObj.setPropertyValueBoolean("unrotateShape", true);
                rotateCheck.setSelected(true);
            }
            
            String fileName = localObj.getPropertyValue("fileName");
            File iFile = null;
            if(fileName != null)
            {
                ProjectComponent pc = originalShape.getParentComponent();
                ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
                String path = pUtils.getProjectObjectFolder();
                iFile = new File(path, fileName);
            }
            
            // Only an existing file is loaded, and `centerShape` runs only here, so without an
            // image the shape keeps its original boundary in the preview.
            if(iFile != null && iFile.exists())
            {
                image = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB);
                centerShape();
            }
            
        }
        catch(Exception e)
        {
            ErrorHandler.logError(e);
        }
    }

    /**
     * Frame Initializer
     */
    private void jbInit()  throws Exception
    {
        Box vBox = Box.createVerticalBox();
        Box hBox = Box.createHorizontalBox();
        Box hBox2 = Box.createHorizontalBox();

        Component leftStrut = Box.createHorizontalStrut(8);
        Component zoomStrut1 = Box.createHorizontalStrut(4);
        Component zoomStrut2 = Box.createHorizontalStrut(4);
        Component rotateStrut = Box.createHorizontalStrut(30);
        Component hTopGlue = Box.createHorizontalGlue();
        Component replaceStrut = Box.createHorizontalStrut(8);
        Component resetStrut = Box.createHorizontalStrut(6);
        Component hBottomGlue = Box.createHorizontalGlue();
        Component closeStrut = Box.createHorizontalStrut(8);
        Component okStrut = Box.createHorizontalStrut(8);
        Component vStrutTop = Box.createVerticalStrut(4);
        Component vStrutBottom = Box.createVerticalStrut(8);
        
        this.setModal(true);
        this.setResizable(false);
        this.setSize(new Dimension(410, 380));
        setTitle(Res.get("ShapeEdit_Title"));
        
        Rectangle r = originalShape.getBoundary();
        // The panel is at least 400x300, or else the shape plus a 20-pixel margin; for example, a
        // 500x250 shape gives a 520x300 panel.
        Dimension dim = new Dimension(Math.max(r.width + 20, 400), Math.max(r.height+20, 300));
        
        shapePanel = new ShapePanel();
        shapePanel.setBorder(BorderFactory.createRaisedBevelBorder());
        shapePanel.setMaximumSize(dim);
        shapePanel.setMinimumSize(dim);
        shapePanel.setPreferredSize(dim);
        shapePanel.setSize(dim);
        // The panel takes focus for its arrow-key handler, and the buttons below are made
        // non-focusable so clicking them does not pull focus away from the panel.
        shapePanel.setFocusable(true);
        
        zoomInBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/zoomin.png")));
        zoomInBtn.setFocusable(false);
        zoomInBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoomInBtn_actionPerformed(e);
            }
        });
        
        zoomOutBtn.setIcon(new ImageIcon(getClass().getResource("/images/dlg/zoomout.png")));
        zoomOutBtn.setFocusable(false);
        zoomOutBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                zoomOutBtn_actionPerformed(e);
            }
        });
        
        zoomLbl.setHorizontalAlignment(SwingConstants.LEFT);
        zoomLbl.setText(Res.get("ShapeEdit_Zoom"));
        resetImageBtn.setText(Res.get("ShapeEdit_Reset"));
        resetImageBtn.setFocusable(false);
        resetImageBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // With the feature on, Reset rebuilds the stored offsets from the hi-res image
                // size and the canvas size; otherwise it only snaps `imageRect` back to the best
                // fit.
                if(FeatureMap.getInstance().get("CropBackgroundOnAdd"))
                {
                    
                    String fileName = localObj.getPropertyValue("hiresFileName");
                    File iFile = null;
                    // With no hi-res file name, nothing changes apart from the repaint.
                    if(fileName != null)
                    {
                        ProjectComponent pc = originalShape.getParentComponent();
                        ProjectUtils pUtils = ProjectUtils.getCurrentProject(pc).projUtils;
                        String path = pUtils.getProjectObjectFolder();
                        iFile = new File(path, fileName);
                        Dimension imageSize = null;
                        try
                        {
                            imageSize = ImageToolKit.getImageSize(iFile.getAbsolutePath());
                        }
                        catch(Exception blackHole)
                        {
                            // size unavailable; the offsets are left unchanged
                        }

                        if(imageSize != null)
                        {
                            float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
                            // Extra width of the hi-res image beyond the maximum print width,
                            // converted by the X-axis scale factor; `dH` does the same for height.
                            float dW = scale*(imageSize.width - ProjectDefines.getMaxPrintSize().width);
                            float dH = scale*(imageSize.height - ProjectDefines.getMaxPrintSize().height);
                            
                            Rectangle r = localObj.getBestImageFit(image);
                            
                            // Canvas space left around the best-fit width; it is added to `dW` so
                            // the image grows to cover both amounts.
                            int cW = ProjectDefines.CanvasWidth - r.width;
                            int cH = ProjectDefines.CanvasHeight - r.height;
                            
                            // Half the total growth goes to each side, which keeps the image
                            // centred; for example, `dW + cW` = 40 gives `xOffset` -20 and
                            // `wOffset` 40, while 41 gives -21 and 41 after rounding.
                            localObj.setPropertyValueInt("xOffset", -Math.round((dW + cW) / 2));
                            localObj.setPropertyValueInt("yOffset", -Math.round((dH + cH) / 2));
                            localObj.setPropertyValueInt("wOffset", Math.round(dW + cW));
                            localObj.setPropertyValueInt("hOffset", Math.round(dH + cH));
                            
                            // Applies the new offsets to the best fit to rebuild `imageRect`.
                            centerShape();
                        }
                    }
                }
                else
                {
                    // Offsets saved later are measured from this same fit.
                    imageRect = localObj.getBestImageFit(image);
                }
                repaint();
            }
        });
        rotateCheck.setText(Res.get("ShapeEdit_Rotate"));
        rotateCheck.setFocusable(false);
        rotateCheck.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the preview flag changes here; the original's `rotateImage` is set from the
                // checkbox in `saveImageSettings`.
                localObj.setPropertyValueBoolean("unrotateShape", rotateCheck.isSelected());
                repaint();
            }
        });
        replaceBtn.setText(Res.get("ShapeEdit_Replace"));
        replaceBtn.setFocusable(false);
        replaceBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                openBtn_actionPerformed(e);
            }
        });
        closeBtn.setText(Res.get("Cancel"));
        closeBtn.setFocusable(false);
        closeBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        okBtn.setText(Res.get("OK"));
        okBtn.setFocusable(false);
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is modal, so the caller's `setVisible(true)` returns after this hide
                // and can then read `success`.
                success = true;
                setVisible(false);
            }
        });
        new SetDialogDefault(this, okBtn);

        topPanel.add(shapePanel);
        hBox.add(leftStrut, null);
        hBox.add(zoomLbl, null);
        hBox.add(zoomStrut1, null);
        hBox.add(zoomOutBtn, null);
        hBox.add(zoomStrut2, null);
        hBox.add(zoomInBtn, null);
        hBox.add(rotateStrut, null);
        hBox.add(rotateCheck, null);
        hBox.add(hTopGlue, null);
        hBox2.add(replaceStrut, null);
        hBox2.add(replaceBtn, null);
        hBox2.add(resetStrut, null);
        hBox2.add(resetImageBtn, null);
        hBox2.add(hBottomGlue, null);
        hBox2.add(closeBtn, null);
        hBox2.add(closeStrut, null);
        hBox2.add(okBtn, null);
        hBox2.add(okStrut, null);
        vBox.add(vStrutTop);
        vBox.add(hBox, null);
        vBox.add(hBox2, null);
        vBox.add(vStrutBottom);
        getContentPane().add(topPanel, BorderLayout.CENTER);
        getContentPane().add(vBox, BorderLayout.SOUTH);
    }

    /**
     * Moves the working shape's boundary to the panel centre, then sets `imageRect` to the best
     * fit plus the stored offsets. For example, on a 400x300 panel a 200x100 boundary goes to
     * (100,100); a fit of (100,100,200,150) with `xOffset` -10 and `wOffset` 20 becomes
     * (90,100,220,150).
     */
    private void centerShape()
    {
        imageRect = localObj.getBoundary();
        int x = (shapePanel.getWidth() - imageRect.width) / 2;
        int y = (shapePanel.getHeight() - imageRect.height) / 2;
        imageRect.setLocation(x, y);
        localObj.setBoundary(imageRect);
        localObj.getShape();
        
        Rectangle r = localObj.getBestImageFit(image);
        int xAdj = localObj.getPropertyValueInt("xOffset");
        int yAdj = localObj.getPropertyValueInt("yOffset");
        int wAdj = localObj.getPropertyValueInt("wOffset");
        int hAdj = localObj.getPropertyValueInt("hOffset");
        
        imageRect.setBounds(r.x + xAdj, r.y + yAdj, r.width + wAdj, r.height + hAdj);

    }
    
    /**
     * Writes the dialog's result to the original shape as one undoable edit, recording the old
     * values before overwriting them.
     */
    public void saveImageSettings()
    {
        boolean bVal = originalShape.getPropertyValueBoolean("rotateImage");
        // The undo edit is seeded with the original's current `rotateImage`, and the four offsets
        // are added next, all before any new value is written.
        Undo_PropertyEdit undo = new Undo_PropertyEdit(originalShape, Res.get("ShapeImageDialog.FillChange"),"rotateImage", bVal);
        
        int iVal = originalShape.getPropertyValueInt("xOffset");
        undo.addElement("xOffset", iVal);
        iVal = originalShape.getPropertyValueInt("yOffset");
        undo.addElement("yOffset", iVal);
        iVal = originalShape.getPropertyValueInt("wOffset");
        undo.addElement("wOffset", iVal);
        iVal = originalShape.getPropertyValueInt("hOffset");
        undo.addElement("hOffset", iVal);
        
        String filename = localObj.getPropertyValue("fileName");
        // File names go into the undo edit and are copied only when the image was replaced, so
        // undoing an offset-only change leaves the file alone.
        if(!filename.equals(originalShape.getPropertyValue("fileName")))
        {
	        undo.addElement("fileName", originalShape.getPropertyValue("fileName"));
	        undo.addElement("hiresFileName", originalShape.getPropertyValue("hiresFileName"));
	        
	        originalShape.setPropertyValue("fileName", filename);
	        filename = localObj.getPropertyValue("hiresFileName");
	        originalShape.setPropertyValue("hiresFileName", filename);
        }
        
        Builder.mainDialog.getUndo().postEdit(undo);
        // Offsets are stored as `imageRect` minus the best fit, the reverse of `centerShape`; a
        // fit of (100,80,200,150) and `imageRect` (90,75,220,160) store -10, -5, 20 and 10.
        Rectangle r = localObj.getBestImageFit(image);
        int xAdj = imageRect.x - r.x;
        int yAdj = imageRect.y - r.y;
        int wAdj = imageRect.width - r.width;
        int hAdj = imageRect.height- r.height;
        originalShape.setPropertyValueInt("xOffset", xAdj);
        originalShape.setPropertyValueInt("yOffset", yAdj);
        originalShape.setPropertyValueInt("wOffset", wAdj);
        originalShape.setPropertyValueInt("hOffset", hAdj);
        originalShape.setPropertyValueBoolean("rotateImage", rotateCheck.isSelected());
    }
    
    /**
     * Shrinks the image by a factor of 10/11 around its centre; for example, 220 becomes 200.
     */
    private void zoomOutBtn_actionPerformed(ActionEvent e)
    {
        Point center = new Point();
        center.x = imageRect.x + imageRect.width / 2;
        center.y = imageRect.y + imageRect.height/ 2;
        // Shrinking stops only when both width and height are below 20 (half below 10 after
        // integer division); if just one of them is small, both still shrink.
        if((imageRect.width / 2 < 10) && (imageRect.height / 2 < 10))
        {
            ;
        }
        else
        {
            imageRect.width = (int) ((float) imageRect.getWidth() * 10.0f / 11.0f);
            imageRect.height = (int) ((float) imageRect.getHeight()*10.0f / 11.0f);
            // Placing the rectangle from the saved centre keeps the zoom centred, to within a
            // pixel of truncation.
            imageRect.x = center.x - imageRect.width / 2;
            imageRect.y = center.y - imageRect.height / 2;
        }
        repaint();
    }

    /**
     * Grows the image by a factor of 11/10 around its centre, with no upper limit. Because of
     * truncation the steps are not exact inverses: 15 becomes 16 (from 16.5), and zooming out
     * again gives 14.
     */
    private void zoomInBtn_actionPerformed(ActionEvent e)
    {
        Point center = new Point();
        center.x = imageRect.x + imageRect.width / 2;
        center.y = imageRect.y + imageRect.height / 2;
        imageRect.width = (int) ((float) imageRect.getWidth() * 11.0f / 10.0f);
        imageRect.height = (int) ((float) imageRect.getHeight()*11.0f / 10.0f);
        imageRect.x = center.x - imageRect.width / 2;
        imageRect.y = center.y - imageRect.height / 2;
        repaint();
    }


    /**
     * Replaces the image with one chosen by the user
     */
    private void openBtn_actionPerformed(ActionEvent e)
    {
        // Replaces the image in the working copy only: the chosen photo is copied into the project
        // object folder, a hi-res copy is made, and then the image is reloaded and refitted.
        AddImageAction addImage = (AddImageAction)ActionFactory.getAction(AddImageAction.class);
        File origFile = addImage.choosePhoto();
        if(origFile != null)
        {
            String fileName = origFile.getName();
            Project project = ProjectUtils.getCurrentProject(originalShape.getParentComponent());
            // Target path in the project object folder, keeping the chosen file's extension.
            File localFile = new File(FileUtils.generateFilename(project.projUtils.getProjectObjectFolder(), 
                    FileUtils.getExtension(fileName)));
            String fName = null;
            try
            {
                // The name returned by `copyImage` is what gets stored as `fileName`. If
                // `copyHiresFile` throws after this succeeds, `fName` is already set and the
                // replacement still goes ahead.
                fName = ImageToolKit.copyImage(origFile.getAbsolutePath(), localFile.getAbsolutePath());
                localObj.copyHiresFile(origFile);
            }
            catch(Throwable t)
            {
                ErrorHandler.handleError(t, Res.format("ShapeImageDialog.Error", Res.get("Common.project")), this);
            }
            // If the copy failed, `fName` is null, the error has already been reported, and
            // nothing else changes.
            if(fName != null)
            {
                String imageDir = origFile.getParent();
                // Remembers the photo's folder as the default image directory, unless the path
                // contains "iPhoto Library".
                if(imageDir != null && !imageDir.contains("iPhoto Library"))
                    Prefs.getInstance().imageDir = imageDir;
                localObj.setPropertyValue("fileName", fName);
                localFile = new File(project.projUtils.getProjectObjectFolder(), fName);
                // Clearing the image first means a failed load shows no stale picture; `imageRect`
                // then keeps its previous value.
                image = null;
                try
                {
                    image = ImageToolKit.loadImage(localFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB);
                    imageRect = localObj.getBestImageFit(image);
                }
                catch(Throwable t)
                {
                    ErrorHandler.handleError(t, Res.get("ShapeImageDialog.ErrorLoadingImage"), this);
                }
                repaint();
            }
        }
    }

    /**
     * Preview surface; its input handlers change the outer dialog's `imageRect` and repaint.
     */
    private class ShapePanel extends JPanel implements MouseMotionListener, MouseListener
    {
        private ShapePanel()
        {
            addMouseListener(this);
            addMouseMotionListener(this);
            // Arrow keys nudge the image by one pixel and only work while the panel has focus; any
            // other key just repaints.
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    switch(e.getKeyCode()) {
                        case KeyEvent.VK_LEFT:
                            imageRect.x --;
                            break;
                        case KeyEvent.VK_RIGHT:
                            imageRect.x ++;
                            break;
                        case KeyEvent.VK_UP:
                            imageRect.y --;
                            break;
                        case KeyEvent.VK_DOWN:
                            imageRect.y ++;
                            break;
                    }
                    repaint();
                }
            });
        }
        
        public void mouseMoved(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {

        }

        public void mouseClicked(MouseEvent e)
        {

        }

        /**
         * A drag starts only when the press is inside the image. The stored offset keeps the grab
         * point under the cursor: with the rectangle at (50,40) and a press at (70,60) the offset
         * is (-20,-20), so dragging to (100,100) puts the rectangle at (80,80).
         */
        public void mousePressed(MouseEvent e)
        {
            Point pt = e.getPoint();
            if(imageRect.contains(pt))
            {
                movingFlag = true;
                offsetPoint = new Point(imageRect.x-pt.x, imageRect.y-pt.y);
            }
            repaint();
        }

        public void mouseReleased(MouseEvent e)
        {
            movingFlag = false;
            repaint();
        }

        /**
         * Movement is ignored unless the press started a drag.
         */
        public void mouseDragged(MouseEvent e)
        {
            if(movingFlag)
            {
                Point p = e.getPoint();
                p.translate(offsetPoint.x, offsetPoint.y);
                imageRect.x = p.x;
                imageRect.y = p.y;
            }
            repaint();
        }
            
        /**
         * Paints a white background and the image scaled into `imageRect`. It then covers the
         * whole panel, minus the shape, with a translucent dark red, so the image shows clearly
         * only inside the outline.
         */
        public void paintComponent(Graphics g)
        {
            super.paintChildren(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
            if(image != null)
            {
                g2.drawImage(image, imageRect.x, imageRect.y, imageRect.width, imageRect.height, null);
            }
            
            int rotation = localObj.getPropertyValueInt("rotation");
            Rectangle rect = localObj.getBoundary();
            // When the preview is unrotated, the outline is drawn without the shape's rotation.
            if(localObj.getPropertyValueBoolean("unrotateShape"))
            {
                rotation = 0;
            }
            Shape shape = localObj.getShape();
            // Rotates the shape by `rotation` degrees about the centre of its boundary.
            Shape s = AffineTransform.getRotateInstance(Math.toRadians(rotation), rect.getCenterX(), rect.getCenterY()).createTransformedShape(shape);
            Shape r = new Rectangle(0, 0, shapePanel.getWidth(), shapePanel.getHeight());
            Area a = new Area(r);
            g2.setColor(new Color(100, 25, 25, 200));
            // Removing the shape from the panel-sized area leaves only the region outside the
            // outline to shade.
            a.subtract(new Area(s));
            g2.fill(a); 
        }
    }
}

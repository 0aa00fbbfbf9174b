/*
 * Shows a page object's image, scaled to the size it would have at a given boundary, in an
 * OK/Cancel dialog. Image, embellish and stamp objects supply the image themselves; other non-text
 * objects are loaded from their fileName in the project object folder. The image is cropped to the
 * object's sub-rectangle, scaled by getImageGrowth, then centre-cropped to the canvas size.
 * doAction previews the stored object at its current boundary, while showHiResPreview accepts any
 * object and rectangle and reports whether the user pressed OK.
 */
package com.gallarel.ui.actions;

import com.gallarel.framework.Builder;
import com.gallarel.geometry.Dimension2D;
import com.gallarel.model.EmbellishObject;
import com.gallarel.model.ImageObject;
import com.gallarel.model.PageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.StampObject;
import com.gallarel.model.TextObject;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.ProjectDefines;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class HiresPreviewAction extends ApplicationAction {
    /**
     * The object doAction previews; when it is null, doAction does nothing.
     */
    PageObject pageObject;
    
    public HiresPreviewAction() {
        this(null);
    }
    
    public HiresPreviewAction(PageObject obj) {
        super("Hi-Res Preview...");
        this.pageObject = obj;
        
        // Only image, embellish and stamp objects enable the action. With null, the enabled state
        // is left as the superclass set it.
        if (obj != null) {
            setEnabled((obj instanceof ImageObject) || (obj instanceof EmbellishObject) || 
                        (obj instanceof StampObject));
        }
    }

    @Override
    public int doAction() {
        if (pageObject != null) {
            Rectangle rect = pageObject.getBoundary();
            showHiResPreview(pageObject, rect);
        }
        
        return 0;
    }
    
    public boolean showHiResPreview(PageObject obj, Rectangle newRect) {
        boolean ok = true;
        int result = 0;
        
        try {
            BufferedImage img;
            
            if (obj instanceof ImageObject) {
                img = ((ImageObject) obj).getCurrentImage();
            } else if (obj instanceof EmbellishObject) {
                img = ((EmbellishObject) obj).image;
            } else if (obj instanceof StampObject) {
                img = ((StampObject) obj).image;
            } else if (obj instanceof TextObject) {
                return false;
            } else {
                // Other types need a fileName; the file is loaded as TYPE_INT_RGB from the project
                // object folder, and without a name no preview is shown.
                String filename = obj.getPropertyValue("fileName");
                
                if (filename != null) {
                    ProjectUtils pu = Builder.mainDialog.getCommander().project.projUtils;
                    String path = pu.getProjectObjectFolder();
                    img = ImageToolKit.loadImage(path+File.separator+filename, BufferedImage.TYPE_INT_RGB);
                } else {
                    return false;
                }
            }
            
            if (obj.hasSubRect()) {
                Rectangle subRect = obj.getSubRect();
                
                // The sub-rectangle is trimmed so it ends inside the image. For example, x 100 and
                // width 500 on a 450-wide image give width 350.
                if ((subRect.x + subRect.width) > img.getWidth()) {
                    subRect.width = img.getWidth() - subRect.x;
                }
                
                if ((subRect.y + subRect.height) > img.getHeight()) {
                    subRect.height = img.getHeight() - subRect.y;
                }
                
                img = img.getSubimage(subRect.x, subRect.y, subRect.width, subRect.height);
            }
            
            Dimension2D.Double objScale = obj.getImageGrowth(newRect, null);
            // The new image takes the scaled size and keeps the source type. Drawing under
            // g2d.scale fills it with the stretched source.
            BufferedImage stretched = new BufferedImage((int)(img.getWidth()*objScale.getWidth()),  
                                                        (int)(img.getHeight()*objScale.getHeight()), img.getType());
            Graphics2D g2d = stretched.createGraphics();
            g2d.scale(objScale.getWidth(), objScale.getHeight());
            g2d.drawImage(img, 0, 0, null);
            g2d.dispose(); 
            
            int maxW = Math.min(stretched.getWidth(), ProjectDefines.CanvasWidth);
            int maxH = Math.min(stretched.getHeight(), ProjectDefines.CanvasHeight);
            // The view is capped at the canvas size and the crop is centred. For example, a
            // 4000-wide image on a 1000-wide canvas gives maxW 1000 and x 1500.
            int x = (stretched.getWidth() > maxW) ? (stretched.getWidth()-maxW)/2 : 0;
            int y = (stretched.getHeight() > maxH) ? (stretched.getHeight()-maxH)/2 : 0;
            stretched = stretched.getSubimage(x,y,maxW,maxH);
       
            ImageIcon picture = new ImageIcon(stretched);
            JLabel graphic = new JLabel(picture);
            result = JOptionPane.showConfirmDialog(Builder.mainDialog.getCanvas(), graphic, 
                                            "Hi-Res Preview", JOptionPane.OK_CANCEL_OPTION, 
                                            JOptionPane.PLAIN_MESSAGE);
        } catch (Exception ex) {
            // Errors are only logged, and no error dialog is shown.
            ErrorHandler.logError(ex);
        }
        
        // Any answer other than OK, including Cancel or closing the dialog, returns false.
        if (result != JOptionPane.OK_OPTION) {
            ok = false;
        }
        
        return ok;
    }
}

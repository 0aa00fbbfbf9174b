/*
 * Holds the editing state for one image object: the full image, the cropped part shown, the crop
 * rectangle in image pixels, and the on-screen size and position of that crop. Zoom, best fit,
 * rotation and crop selection change these values, and draw paints the cropped part into the
 * rectangle. applyChanges writes them back to the ImageObject. A panel drives the calls and passes
 * its own size so the image can be centred. calculateSubImage and the zoom methods rely on
 * screenRect having the position set by the last draw.
 */
package com.gallarel.image;

import com.gallarel.framework.Builder;
import com.gallarel.model.ImageObject;
import com.gallarel.model.ProjectUtils;
import com.gallarel.model.image.RotateImageFilter;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.util.ImageDefines;
import com.gallarel.util.MsgDlgWithCheckBox;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

public class ImageEditObject {
    public ImageObject iObj;

    /**
     * Full image in its current rotation; subImage is the crop of it that draw paints, and subRect
     * is that crop in image pixels.
     */
    BufferedImage image;
    BufferedImage subImage;
    Rectangle subRect;
    /**
     * Size of the crop on screen, and its top-left in panel coordinates once draw or a zoom has
     * centred it.
     */
    Rectangle screenRect;
    /**
     * Quarter turns applied so far, kept in 0..3 by fixRotate.
     */
    int rotateQuad = 0;
    /**
     * Screen pixels per boundary unit: a 400x300 boundary is shown as 300x225.
     */
    public double scale = 3/4d;
    
    
    public void loadImageObject(ImageObject iObj){
    	this.iObj = iObj;
    	
        image = iObj.getBackupImage();
        subImage = iObj.getCurrentImage();
        subRect = iObj.getSubRect();
        Rectangle r = iObj.getBoundary();
        screenRect = new Rectangle(0,0,(int)Math.round(r.width * scale),(int)Math.round(r.height * scale));  
    }
    /**
     * A nonzero rotateQuad means the pixels were rotated, so the whole image is written back
     * before the crop is applied. Four turns in one direction bring rotateQuad back to 0 and write
     * nothing.
     */
    public void applyChanges() throws Exception {
        if (rotateQuad > 0) {
            
            iObj.replaceDiskImage(image);
        }
        if ((subRect.x + subRect.width) < 0) subRect.x = 0;
        if ((subRect.y + subRect.height) < 0) subRect.y = 0;
        iObj.setSubImage(subRect.x,subRect.y,subRect.width,subRect.height);
        // Screen size is divided by scale to get boundary units, e.g. 300/0.75 = 400.
        iObj.adjustRect((int)Math.round(screenRect.width/scale), (int)Math.round(screenRect.height/scale));
        iObj.setInitFlag(false);
        iObj.init(iObj.parent);
        iObj.setSelected(true);
       
    }
    public void cleanUp(){
        image = null;
        subImage = null;
    }
    public Rectangle getScreenRect() {return screenRect;}
    /**
     * Unlike loadImageObject, the crop shown is the whole backup image, while subRect is read
     * again from the object.
     */
    public void resetImage() {
        rotateQuad = 0;
        subImage = null;
        image = null;
        image = iObj.getBackupImage();      
        subImage = image;
        subRect = iObj.getSubRect();
        Rectangle r = iObj.getBoundary();
        screenRect = new Rectangle(0,0,(int)Math.round(r.width * scale),(int)Math.round(r.height * scale));  
    }
    /**
     * Makes the image cover the trim box: width is matched first, and if the height falls short,
     * height is matched instead. Example: an 800x600 image (aspect 0.75) and a 400x400 trim give
     * height 300 < 400, so the size becomes (int)(400/0.75) = 533 by 400.
     */
    public void bestFit(Rectangle trim){
        
        
        int width = image.getWidth();
        int height = image.getHeight();
        subRect = new Rectangle(0,0,width,height);
        double aspect = (double)height/width;

        int newHeight = (int)(trim.width * aspect);
        int newWidth = trim.width;
        if (newHeight < trim.height){
            newWidth = (int)(trim.height/aspect);
            newHeight = trim.height;
        }
        screenRect = new Rectangle(0,0,newWidth,newHeight);
    }
    public void draw(Graphics g,int width, int height) {
        //need our graphics to be 2D
        Graphics2D g2 = (Graphics2D)g;
        
        //RenderingHints.KEY_INTERPOLATION is used for image quality 
        
        if (image != null){       
            // Centres the image in the given area, but clamps to 0 so a larger image starts at the
            // top-left and the panel scrolls.
            int x = Math.max(0,(width-screenRect.width)/2);
            int y = Math.max(0,(height-screenRect.height)/2);
            screenRect.x = x;
            screenRect.y = y;            
            // The previous interpolation hint is saved so bicubic scaling affects only this image;
            // it is restored only when it was set.
            Object rh =  g2.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(subImage,x,y,screenRect.width,screenRect.height,null);
            if (rh != null) g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, rh);
        }

    }
    /**
     * Same centring as draw, but returns a new rectangle and leaves screenRect unchanged.
     */
    public Rectangle checkBoundary(int width, int height) {
 
            int x = Math.max(0,(width-screenRect.width)/2);
            int y = Math.max(0,(height-screenRect.height)/2);
            return new Rectangle(x,y,screenRect.width,screenRect.height);

    }  
    //allow ImageManager to grow as large as the image
    public void zoomIn(int width, int height) throws Exception {
      
        // Grows by 10%: 300x225 becomes 330x247 because of truncation.
        int w = (int)(screenRect.width * 110f/100f)   ;  
        int h = (int)(screenRect.height * 110f/100f) ;
        int x = Math.max(0,(width-w)/2);
        int y = Math.max(0,(height-h)/2);
        
        ProjectUtils pUtils = ProjectUtils.getCurrentProject(iObj.getParentComponent()).projUtils;
        String path = pUtils.getProjectObjectFolder();
        String fileName = iObj.getPropertyValue("hiresFileName");
        // Falls back to the plain file name when no hi-res name is stored, so the check uses
        // whichever file exists.
        if (fileName == null || fileName.equals(""))fileName = iObj.getPropertyValue("fileName");
        if (fileName != null){ // warn if "scale factor" > "loresfactor" up to hires factor
           Dimension dim = ImageToolKit.getImageSize(path+File.separator+fileName);
           // After an odd number of quarter turns the file's width and height are swapped to match
           // what is on screen.
           if (rotateQuad == 1|| rotateQuad == 3) {
               int t = dim.height; dim.height = dim.width;dim.width = t;
           }
           float scaleFactor = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
           float maxLoResWidth = dim.width*scaleFactor;
           float maxLoResHeight = dim.height*scaleFactor;
           
           
           // If the new size exceeds the file size times the scale factor, the user is asked;
           // declining returns before anything changes.
           if (w > maxLoResWidth || h > maxLoResHeight) {
               MsgDlgWithCheckBox mBox = new MsgDlgWithCheckBox(Builder.mainDialog.getFrame(),Res.get("ZoomPixelMsg"),"ZoomInOnAddKey");
                if (!mBox.ok) return;
           }
         }
        screenRect.width = w;
        screenRect.height = h;
        screenRect.x = x;
        screenRect.y = y;
        subImage = null;
        subImage = image.getSubimage(subRect.x,subRect.y,subRect.width,subRect.height);

    }
    public void zoomOut(int width, int height) {
       
        // Shrinks by 10/11, roughly undoing one zoomIn (330 becomes 300), and stops once either
        // side is 11 pixels or less.
        if (screenRect.width > 11 & screenRect.height > 11) {
            //zoom out only if > 11 pixels wide and high
          
             screenRect.width = (int) (screenRect.width * 10f/11f);
             screenRect.height = (int)(screenRect.height * 10f/11f);       
            
            int x = Math.max(0, (width - screenRect.width) / 2);
            int y = Math.max(0, (height - screenRect.height) / 2);           
            screenRect.x = x;
            screenRect.y = y;
            subImage = null;
            subImage = image.getSubimage(subRect.x, subRect.y, subRect.width, subRect.height);
        }
    }
    /**
     * Maps a rectangle drawn on screen into image pixels and makes it the new crop. The right and
     * bottom edges are scaled separately, and the width comes from their difference. Example:
     * screenRect at (100,50) sized 400x300 over subRect (0,0,800,600), and a selection
     * (150,100,200,100). Relative to the image this gives edges 50,50 to 250,150; scaled by 2 that
     * is 100,100 to 500,300, so subRect becomes (100,100,400,200). The screen size then becomes
     * 200x100.
     */
    public void calculateSubImage(int x,int y,int width, int height) {
        //get original rect coords
        int xPrime=x-screenRect.x;
        int yPrime=y-screenRect.y;
        int wPrime=(x+width)-screenRect.x;
        int hPrime=(y+height)-screenRect.y;
        
        xPrime = (int)((double)xPrime*subRect.width/screenRect.width);
        yPrime = (int)((double)yPrime*subRect.height/screenRect.height);
        wPrime = (int)((double)wPrime*subRect.width/screenRect.width);
        hPrime = (int)((double)hPrime*subRect.height/screenRect.height);
        xPrime = xPrime+subRect.x;
        yPrime = yPrime+subRect.y;
        wPrime = wPrime + subRect.x;
        hPrime = hPrime + subRect.y;
        subRect = new Rectangle(xPrime,yPrime,wPrime-xPrime,hPrime-yPrime);
        screenRect = new Rectangle (0,0,width,height); // set width at top of drawable area     
        subImage = image.getSubimage(subRect.x,subRect.y,subRect.width,subRect.height);
    }
    // rotates the whole image and maps the crop rectangle into the rotated coordinates
    public void rotateBufferedImage(int dir) {
        BufferedImage dest = RotateImageFilter.processImage(image, dir);
        // Rotating left, the old top becomes the new left. Example: an 800x600 image with crop
        // (100,50,200,100) gives a 600x800 result; x = 50, y = 800-100-200 = 500, and the crop is
        // 100x200.
        if (dir == ImageDefines.ROTATELEFT) {
            rotateQuad--;
            fixRotate();
            int x = subRect.y;
            int y = dest.getHeight()-subRect.x-subRect.width;
            int w = subRect.width;
            int h = subRect.height;
            subRect.x = x; subRect.y = y; subRect.width = h; subRect.height = w;           
        }
        
        // Rotating right, the old top becomes the right side. With the same example, x =
        // 600-50-100 = 450 and y = 100, giving (450,100,100,200).
        if (dir == ImageDefines.ROTATERIGHT) {
            rotateQuad ++;
            fixRotate();
           
            int x = dest.getWidth() - subRect.y - subRect.height;
            int y = subRect.x;
            int w = subRect.width;
            int h = subRect.height;
            subRect.x = x; subRect.y = y; subRect.width = h; subRect.height = w;           
        }
        screenRect.x = 0;screenRect.y = 0; //set image at top of drawing area
        int width = screenRect.width;
        int height = screenRect.height;
        screenRect.width=height;screenRect.height=width; // reverse width and height due to rotation
        image = null; // release old one
        image = dest; // rotate the whole image
        subImage = null;
        // subImage is cut from the rotated image, so subRect must already be in rotated
        // coordinates.
        subImage = image.getSubimage(subRect.x,subRect.y,subRect.width,subRect.height); // crop to current subimage
    }
    
    /**
     * Wraps the quarter-turn count so that -1 becomes 3 and 4 becomes 0.
     */
    private void fixRotate() {
        if (rotateQuad > 3)rotateQuad = 0;
        if (rotateQuad < 0)rotateQuad = 3;       
    } 
}

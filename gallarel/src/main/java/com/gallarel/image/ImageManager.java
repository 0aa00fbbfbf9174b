/*
 * Swing panel for editing an image: it shows the image through an ImageEditObject and places a
 * trim box over it, which the user drags with the mouse. The box is kept in panel coordinates as
 * start and end corners plus a width and height. When a crop is confirmed, its part that overlaps
 * the image goes to ImageEditObject to be mapped into image pixels. After each zoom, reset or
 * rotate, the panel's preferred size grows to at least the image's screen size. The box is then
 * recentred or clamped back inside the image. The mouse adapters forward events to the
 * package-private handlers.
 */
package com.gallarel.image;

import com.gallarel.dlog.TemplateImageDialog;
import com.gallarel.model.ImageObject;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImageManager extends JPanel {
  /**
   * Reused and changed in place by every resize; it is also the area the image is centred in.
   */
  public Dimension preferredSize = new Dimension(ProjectDefines.CanvasWidth -20,600);
  public ImageEditObject image = new ImageEditObject();
  /**
   * Corners of the crop or trim box in panel coordinates; normalizeCrop puts start at the
   * top-left.
   */
  private int startX,startY,endX,endY; //user trim region
  private int trimWidth;
  private int trimHeight;
  /**
   * Distance from the pointer to the box's top-left at press time, so a drag moves the box without
   * it jumping to the pointer.
   */
  private Point offsetPoint;
  /**
   * cropFlag means a free rectangle is being drawn; trimRegion means a box of fixed size is shown
   * and can be dragged.
   */
  private boolean cropFlag,trimRegion;
  /**
   * Part of the image that falls within the canvas, filled by checkImageSize.
   */
  private Rectangle displayRect = new Rectangle();
  private TemplateImageDialog imageDialog;
  
  public ImageManager(TemplateImageDialog id) {
    imageDialog = id;
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  public void loadImageObject(ImageObject iObj){
      image.loadImageObject(iObj);
  }
  /**
   * Each layout pass resizes the panel to fit the image and recentres the trim box from the
   * dialog's trim size.
   */
  public void doLayout(){
      super.doLayout();
      preferredSize.width = Math.max(getParent().getSize().width,image.screenRect.width);
      preferredSize.height = Math.max(getParent().getSize().height,image.screenRect.height);
      setPreferredSize(preferredSize);
      setTrim(imageDialog.trim);
  }
  public void resetTrim() {
      cropFlag = false;endY=0;endX=0;startY=0;startX=0;  
      trimRegion = false;
      repaint();
  }
  public void applyChanges() throws Exception {
     image.applyChanges();
  }
  public void cleanUp(){
      image.cleanUp();
      image = null;
  }
  
  /**
   * Returns true with nothing cropped when no box is active. Otherwise it rejects a box that
   * misses the image and asks for confirmation when the box sticks out. The image is then cropped
   * to the overlap.
   */
  public boolean acceptTrim() {
      if (cropFlag || trimRegion) {
                      
            //check for valid crop region
            Rectangle iRect = image.checkBoundary(preferredSize.width,preferredSize.height);
            Rectangle trimRect = new Rectangle(Math.min(startX,endX),Math.min(startY,endY),Math.abs(endX-startX),Math.abs(endY-startY));
            if (!iRect.intersects(trimRect)) {
                JOptionPane.showMessageDialog(this,Res.get("CropRegionError"),Res.get("ImageEditorTitle") , JOptionPane.ERROR_MESSAGE);
                return false;
            }
            Rectangle intersect = iRect.intersection(trimRect);
            // are top left and bottom right point inside image?
            boolean topC = iRect.contains(new Point(trimRect.x+1,trimRect.y+1));
            boolean botC = iRect.contains(new Point(trimRect.x+trimRect.width -1 ,trimRect.y+trimRect.height -1));// subtract 1 because it is borderline 
            // A box that matches the image exactly counts as fully inside.
            if (iRect.x == trimRect.x && iRect.y == trimRect.y && iRect.height == trimRect.height && iRect.width == trimRect.width) {
                topC = true; botC = true;
            }
            if (!topC || !botC){//check if they really want to resize boundary
                Object[] options = {Res.get("OK"),Res.get("Cancel")};
                int n = JOptionPane.showOptionDialog(this,
                    Res.get("ReSizeText1") + "\n" +
                    Res.get("ReSizeText2") + "\n" +
                    Res.get("ReSizeText3") + "\n" + "\n" +
                    Res.get("ReSizeText4"),                    
                    Res.get("Warning"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
                // Option index 0 is OK; Cancel or closing the dialog leaves the box and image
                // unchanged.
                if (n!=0) return false;
            }
            // The overlap is still in panel coordinates; calculateSubImage maps it using the
            // screen position set by the last draw.
            image.calculateSubImage(intersect.x,intersect.y,intersect.width,intersect.height);
        }
        
        cropFlag = false;
        trimRegion = false;
        repaint();
        
        return true;
  }
  public void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g;
      boolean offCanvas=false;
      
      g2.setColor(Color.white);
      g2.fillRect(0,0,getWidth(),getHeight());
      
      // The image is drawn first, which also stores its centred position that the overlays below
      // use.
      if (image != null) image.draw(g,preferredSize.width,preferredSize.height);
   
      if (imageDialog.fixTrim) {
          String text = "W:" + trimWidth + " H:" + trimHeight;
          
      }else {
           String text = "W:" + image.screenRect.width + " H:" + image.screenRect.height;
           // The canvas size check runs only when the trim is not fixed, and it refreshes
           // displayRect as it goes.
           offCanvas = checkImageSize();
      }
      
      //darken crop region
      if (offCanvas && !imageDialog.fixTrim) { 
          Area c = new Area(image.screenRect);
          c.subtract(new Area(displayRect));
          g2.setColor(new Color(100,25 ,25, 200));
          g2.fill(c);
          g2.setColor(Color.black);
          g2.draw(c);
      }      
      // Greys out everything outside the rectangle being drawn.
      if (cropFlag) {
          Dimension dim = this.getSize();
          Rectangle cropRect = new Rectangle(Math.min(startX,endX),Math.min(startY,endY),Math.abs(endX-startX),Math.abs(endY-startY));
          Area cheese = new Area(new Rectangle(0,0,dim.width,dim.height));
          cheese.subtract(new Area(cropRect));
          g2.setColor(new Color(100,100 ,100, 200));
          g2.fill(cheese);
          g2.setColor(Color.black);
          g2.draw(cheese);
      }
      if (trimRegion) {
          Rectangle trimBound = new Rectangle(Math.min(startX,endX),Math.min(startY,endY),trimWidth,trimHeight);
          Shape cropRect = trimBound;
          
          // For a shaped object, the boundary is set to the box for a moment so getShape returns
          // the outline at that spot. The boundary is restored so the object itself is unchanged.
          if (image.iObj.getPropertyValue("type") != null && image.iObj.getShape() != null) {
              Rectangle r = image.iObj.getBoundary();
              image.iObj.setBoundary(trimBound);
              cropRect = image.iObj.getShape().getShape(image.iObj);
              image.iObj.setBoundary(r);              
          }

          Dimension dim = this.getSize();
          Area cheese = new Area(new Rectangle(0,0,dim.width,dim.height));
          cheese.subtract(new Area(cropRect));
          g2.setColor(new Color(100,100 ,100, 200));
          g2.fill(cheese);
          g2.setColor(Color.black);
          g2.draw(cheese);
      }
  }
  public Rectangle getTrimBound() {
      return new Rectangle(Math.min(startX,endX),Math.min(startY,endY),trimWidth,trimHeight);
  }
  /**
   * Registers the adapters that forward mouse events to the handlers below.
   */
  private void jbInit() throws Exception {
       setMaximumSize(new Dimension(1600,1400));
       setMinimumSize(preferredSize);
       setPreferredSize(preferredSize);
       addMouseMotionListener(new ImageManager_this_mouseMotionAdapter(this));
       addMouseListener(new ImageManager_this_mouseAdapter(this));
  }
  /**
   * Compares the object's canvas origin plus the on-screen size with the canvas. Example: origin x
   * 500, width 400 and CanvasWidth 800 clip displayRect's width to 300 and return true.
   */
  public boolean checkImageSize(){
      boolean big = false;
      Rectangle boundary = image.iObj.getBoundary();
      int originX = boundary.x;
      int originY = boundary.y;
      Rectangle sr = image.getScreenRect();
      int iW = sr.width;
      int iH = sr.height;
      displayRect.width = iW;
      displayRect.height = iH;
      displayRect.x = sr.x;
      displayRect.y = sr.y;
      if (originX + iW > ProjectDefines.CanvasWidth) {displayRect.width = ProjectDefines.CanvasWidth - originX; big = true;}
      if (originY + iH > ProjectDefines.CanvasHeight) {displayRect.height = ProjectDefines.CanvasHeight - originY;big = true;}
      return big;
  }
  /**
   * Centres a box of the given size in the preferred size. Example: a 200x100 box in an 800x600
   * panel starts at (300,250) and ends at (500,350).
   */
  public void setTrim(Rectangle box) {
     
     int width = box.width;
     int height = box.height;
     Dimension dim = getPreferredSize();
     startX = (dim.width - width)/2;
     startY = (dim.height - height)/2;
     endX = startX + box.width;
     endY = startY + box.height;
     trimRegion = true;
     trimWidth = width;
     trimHeight = height;
  }
  public void bestFit(Rectangle trim) {
      image.bestFit(trim);

  }
  /**
   * After rotating, the image is refitted to cover the trim and the box is recentred, because the
   * old position no longer matches.
   */
  public void rotate(int dir) {
      image.rotateBufferedImage(dir);
      bestFit(imageDialog.trim);
      setTrim(imageDialog.trim);
      repaint();
  }
  
  public void zoomIn() throws Exception {
      // The current preferred size is passed as the area to centre in; the panel then grows to fit
      // the zoomed image.
      image.zoomIn((int)preferredSize.getWidth(),(int)preferredSize.getHeight());
      preferredSize.width = Math.max(getParent().getSize().width,image.screenRect.width);
      preferredSize.height = Math.max(getParent().getSize().height,image.screenRect.height);
      setPreferredSize(preferredSize);
      // setSize applies the new size at once, in addition to recording it as preferred.
      this.setSize(preferredSize);   
      
      repaint();
      
  }
  public void zoomOut() {
      image.zoomOut(preferredSize.width,preferredSize.height);
      preferredSize.width = Math.max(getParent().getSize().width,image.screenRect.width);
      preferredSize.height = Math.max(getParent().getSize().height,image.screenRect.height);
      setPreferredSize(preferredSize);
      this.setSize(preferredSize);
      
      // The box is first pulled back inside the smaller image.
      imageBound(image.getScreenRect()); // drag crop box to screen rect
      // If the image is now smaller than the box in either direction, it is refitted to cover the
      // trim. The box is then clamped against the image's newly centred bounds, and its end corner
      // is rebuilt from the kept size.
      if (image.screenRect.height < trimHeight || image.screenRect.width < trimWidth) { // does crop box extend past screen bounds
          bestFit(imageDialog.trim);
          Rectangle r = image.checkBoundary(preferredSize.width, preferredSize.height);
          if (startX < r.x) startX = r.x;
          else if (startX + trimWidth > r.x + r.width) startX = r.x +r.width - trimWidth;
          if (startY < r.y) startY = r.y;
          else if (startY + trimHeight > r.y + r.height) startY = r.y + r.height - trimHeight;
          endX = startX + trimWidth;
          endY = startY + trimHeight;
      }   
      repaint();
  }
  public void resetImage() {
       image.resetImage();
       preferredSize.width = Math.max(getParent().getSize().width,image.screenRect.width);
       preferredSize.height = Math.max(getParent().getSize().height,image.screenRect.height);
       setPreferredSize(preferredSize);
       setTrim(imageDialog.trim);
  
  }
  public void setOffsetPoint(Point pt) {
     offsetPoint = pt;
  }
  /**
   * In crop mode a press starts a new rectangle at the pointer. With a trim box, the pointer's
   * offset from the box is recorded, and the size is taken again from the corners before clamping.
   */
  void this_mousePressed(MouseEvent e) {
      if (cropFlag) {
          startX = endX = e.getX();
          startY = endY = e.getY();
          Rectangle r = image.getScreenRect(); imageBound(r);
      }
      if (trimRegion) {
         Point pt = e.getPoint();
         setOffsetPoint(new Point(startX - pt.x,startY - pt.y));
         pt.translate(offsetPoint.x,offsetPoint.y);
         startX = pt.x;
         startY = pt.y;
         trimWidth = Math.abs(endX-startX);
         trimHeight = Math.abs(endY-startY);
         imageBound(image.getScreenRect());
      }
      repaint();    
  }
  
  void this_mouseMoved(MouseEvent e) {
  }
  void this_mouseDragged(MouseEvent e) {
      if (cropFlag) {
          endX = e.getX();
          endY = e.getY();
        
          Rectangle r = image.getScreenRect();
          // This clamped size is used only by imageBound below; the size is then taken again from
          // the corners without clamping.
          trimWidth = Math.abs(Math.min(endX, r.x + r.width) - startX);
          trimHeight = Math.abs(Math.min(endY, r.y + r.height) - startY);
          imageBound(r);
          trimWidth = Math.abs(endX-startX);
          trimHeight = Math.abs(endY-startY);
      }
      if (trimRegion) {
          // The whole box follows the pointer at the offset taken at press time, keeping its size.
          Point pt = e.getPoint();
          pt.translate(offsetPoint.x,offsetPoint.y);
          startX = pt.x;
          startY = pt.y;
          endX = pt.x + trimWidth;
          endY = pt.y + trimHeight;
          imageBound(image.getScreenRect());
      }
      // Scrolls so that the box's bottom-right corner stays in view while dragging.
      scrollRectToVisible(new Rectangle(endX,endY,2,2));
      repaint();
  }
  void this_mouseReleased(MouseEvent e) {
      // Releasing ends the free rectangle and turns it into a trim box of the same size that can
      // be dragged.
      if (cropFlag) {
          Rectangle r = image.getScreenRect(); imageBound(r);
          trimWidth = Math.abs(endX-startX);
          trimHeight = Math.abs(endY-startY);
          trimRegion = true;
          cropFlag = false;
      } else if (trimRegion) {
          Point pt = e.getPoint();
          pt.translate(offsetPoint.x,offsetPoint.y);
          startX = pt.x;
          startY = pt.y;
          endX = pt.x + trimWidth;
          endY = pt.y + trimHeight;
          imageBound(image.getScreenRect());
      }   
      // Corners are put in order so start is the top-left, whichever way the rectangle was drawn.
      normalizeCrop(); 
      repaint();
  }
/**
 * Moves the box inside r while keeping its size. The left and top are checked before the right and
 * bottom, so a box larger than r ends up aligned to r's right or bottom. Example: r
 * (100,50,400,300) and a box from x 450 of width 100 give end 500 and start 400.
 */
public void imageBound(Rectangle r) {
   
  if (startX < r.x) {startX = r.x;endX = startX + trimWidth;}
  if (startY < r.y) {startY = r.y;endY = startY + trimHeight;}
  if (endX > r.x + r.width) {endX = r.x + r.width;startX = endX - trimWidth;}
  if (endY > r.y + r.height) {endY = r.y + r.height;startY = endY - trimHeight;}
 
}

public void normalizeCrop() {
    int cX = Math.min(startX,endX);
    int cY = Math.min(startY,endY);
    int eX = Math.max(startX,endX);
    int eY = Math.max(startY,endY);
    startX = cX;startY=cY;endX=eX;endY=eY;
    
    
}

}

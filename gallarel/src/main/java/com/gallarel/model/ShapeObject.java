/*
 * Models a shape on a project page: it turns the object's stored properties into a java.awt Shape
 * and paints it with a color, gradient or image fill, adding its shadow, outline, linked text and
 * selection handles. draw is the central path: it reads properties, builds the outline through
 * getShape, applies rotation, mirror, flip and crop to the Graphics2D, then paints shadow,
 * outline, fill or clipped image, linked text and selection. getShape dispatches on the integer
 * "type" property; custom shapes come from point lists written by createCustomShape or from SVG
 * files searched in three component folders. The two fields declared here hold a cached blurred
 * shadow image and a printing flag; resetShadow and drawForPrint clear or set them around the
 * operations that depend on them.
 */
package com.gallarel.model;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGRoot;
import com.kitfox.svg.SVGUniverse;
import com.gallarel.framework.Builder;
import com.gallarel.framework.ui.RBSelection;
import com.gallarel.renderer.ImageToolKit;
import com.gallarel.renderer.ProjectCanvas;
import com.gallarel.renderer.ValidateProjectFile;
import com.gallarel.util.CustomColorPanel;
import com.gallarel.util.ErrorHandler;
import com.gallarel.util.FileUtils;
import com.gallarel.util.LogMessage;
import com.gallarel.util.ProjectDefines;
import com.gallarel.util.Res;
import com.gallarel.util.Utility;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;

import javax.swing.JPanel;

import org.jdom.Element;
import org.jdom.JDOMException;

public class ShapeObject extends PageObject
{

   /**
    * Shape type codes stored in the "type" property and tested by getShape; they are plain ints,
    * so saved projects depend on these exact values, and userDefinedType sits apart at 20 after a
    * gap.
    */
   public static final int  ovalType         = 0;
   public static final int  heartType        = 1;
   public static final int  starType         = 2;
   public static final int  triangleType     = 3;
   public static final int  rectType         = 4;
   public static final int  polygonType      = 5;
   public static final int  diamondType      = 6;
   public static final int  roundRectType    = 7;
   public static final int  rtTriangleType   = 8;
   public static final int  talkBubbleType   = 9;
   public static final int  thinkBubbleType  = 10;
   public static final int  frameType1       = 11;
   public static final int  photoFrameType   = 12;
   public static final int  circleType       = 13;
   public static final int  userDefinedType  = 20;

   /**
    * Codes for the "fillType" property read by draw; a stored value of 0 means no fill type has
    * been written yet and is treated as a color fill.
    */
   public static final int  fillTypeColor    = 90;
   public static final int  fillTypeGradient = 91;
   public static final int  fillTypePaper    = 92;

   /**
    * Cached, already blurred shadow bitmap built by drawShadow; it stays valid until resetShadow
    * sets it back to null, which happens on init, clean and every adjustRect.
    */
   private BufferedImage shapeShadow          = null;
   /**
    * True only while drawForPrint runs draw; it makes draw try the high-resolution image and
    * suppresses painting of the selection frame.
    */
   private boolean            drawForprinting = false;

   public ShapeObject(ProjectComponent parentComponent)
   {
      super(parentComponent);
   }

   @Override
   public void init(JPanel panel)
   {
      // The canvas is refreshed on every call, even when the object is already initialized, so
      // moving the object to another panel still updates its parent.
      this.parent = (ProjectCanvas) panel;
      if (this.isInitialized) return;
      // Dropping the cached shadow and calling getShape prepares the object once; later calls
      // return early through isInitialized until clean clears it.
      resetShadow();
      getShape();
      this.isInitialized = true;
   }

   @Override
   public void clean()
   {
      // Deselecting first removes the RBSelection and its observer before the object is marked
      // uninitialized.
      setSelected(false);
      this.isInitialized = false;
      resetShadow();
   }

   @Override
   public boolean validate(LogMessage lm)
   {
      String filename = null;
      String path = null;
      String f = null;
      String origFile = "";
      boolean valid = true;
      // validationCode keeps only the last failing check, because each later failure overwrites
      // it; valid stays false once any check fails.
      validationCode = PageObject.ErrorCodes.NOERROR;

      filename = getPropertyValue("fileName");
      // originalFile is used only for its bare name in messages; without it the messages show an
      // empty name.
      f = getPropertyValue("originalFile");
      if (f != null)
      {
         File oF = new File(f);
         origFile = oF.getName();
      }
      if (filename != null)
      {
         // The fill image and its high-resolution copy both live in the current project's object
         // folder; a missing file and an unreadable image are reported as different error codes.
         ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
         path = pUtils.getProjectObjectFolder() + File.separator + filename;
         if (ValidateProjectFile.checkFile(path) == false)
         {
            lm.appendToMessage(MessageFormat.format(Res.get("ShapeObject.Validate1"), Res.get("ShapeObject.ValidateType"), origFile, filename));
            valid = false;
            validationCode = PageObject.ErrorCodes.MISSINGFILE;
         }
         else if (ValidateProjectFile.validateImageFile(path) == false)
         {
            lm.appendToMessage(MessageFormat.format(Res.get("ShapeObject.Validate2"), Res.get("ShapeObject.ValidateType"), origFile, filename));
            valid = false;
            validationCode = PageObject.ErrorCodes.CORRUPTFILE;
         }
         // The high-resolution file is checked only when a low-resolution fileName exists, and its
         // errors take precedence over the fill image errors because they are set later.
         filename = getPropertyValue("hiresFileName");
         if (filename != null)
         {
            path = pUtils.getProjectObjectFolder() + File.separator + filename;
            if (ValidateProjectFile.checkFile(path) == false)
            {
               lm.appendToMessage(MessageFormat.format(Res.get("ShapeObject.Validate1_HiRes"), Res.get("ShapeObject.ValidateType"), origFile, filename));
               valid = false;
               validationCode = PageObject.ErrorCodes.MISSINGHIRESFILE;
            }
            else if (ValidateProjectFile.validateImageFile(path) == false)
            {
               lm.appendToMessage(MessageFormat.format(Res.get("ShapeObject.Validate2_HiRes"), Res.get("ShapeObject.ValidateType"), origFile, filename));
               valid = false;
               validationCode = PageObject.ErrorCodes.CORRUPTHIRESFILE;
            }
         }
      }
      // Only SVG custom shapes are checked here; the lookup order matches getShape: the read-only
      // components folder, then the writable folder for names starting with "Users", then the
      // RetiredFiles subfolder.
      filename = FileUtils.normalizePath(getPropertyValue("customShapeName"));
      if ((filename != null) && filename.endsWith(".svg"))
      {
         path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + filename;
         if (ValidateProjectFile.checkFile(path) == false)
         {
            if (filename.startsWith("Users"))
            {
               path = Utility.getWritableComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + filename;
            }
            if (ValidateProjectFile.checkFile(path) == false)
            {
               // might be a retired file
               path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + "RetiredFiles" + File.separator
                     + filename;
               if (ValidateProjectFile.checkFile(path) == false)
               {
                  lm.appendToMessage(MessageFormat.format(Res.get("ShapeObject.Validate4"), Res.get("ShapeObject.ValidateType"), filename));
                  valid = false;
                  validationCode = PageObject.ErrorCodes.MISSINGSHAPEFILE;
               }
            }
         }
      }
      Rectangle r = getBoundary();
      int rotation = getPropertyValueInt("rotation");
      // When draw has not yet computed rotatedBounds, the boundary is rotated about its centre
      // here so the page-boundary check sees the area the rotated shape actually covers.
      if ((rotatedBounds == null) && (rotation != 0))
      {
         AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.x + (r.width / 2), r.y
               + (r.height / 2));
         rotatedBounds = new GeneralPath(r).createTransformedShape(t);
      }
      if (rotatedBounds != null)
      {
         r = rotatedBounds.getBounds();
         logger.debug("Checking rotated shape bounds: " + r.x + "," + r.y + "," + r.width + "," + r.height);
      }
      // A boundary problem only appends an optional message and does not make the object invalid.
      if (ValidateProjectFile.checkBoundary(r) == true)
      {
         lm.appendOptional(MessageFormat.format(Res.get("ShapeObject.Validate3"), Res.get("ShapeObject.ValidateType"), Res
               .get("ShapeObject.ValidateLower")));
      }
      return valid;
   }

   @Override
   public Element exportToXML(boolean exportRuntime) throws JDOMException
   {
      // if runtime mode, exclude the object from export
      if (exportRuntime == true) return null;

      // In normal exports the element is built by the superclass with the tag name "shape".
      return super.exportToXML("shape");
   }

   /**
    * Draw the object on a Graphics
    */
   @Override
   public void draw(Graphics g) throws Exception
   {
      Graphics2D g2 = (Graphics2D) g;
      // The original transform and clip are saved because the method rotates, mirrors and clips g2
      // and must restore both before returning.
      AffineTransform origT = g2.getTransform();
      Shape originalClip = g2.getClip();
      Paint fillPaint = Color.WHITE;
      int fillStyle = this.getPropertyValueInt("fillType");
      // A fillType of 0 comes from objects saved before fill types existed; the fill color is used
      // and fillType is written back as fillTypeColor, so the next draw takes the normal color
      // branch.
      if (fillStyle == 0) // no fillType value yet
      {
         Color color = new Color(this.getPropertyValueInt("fillColor"));
         if (color != null)
         {
            fillPaint = color;
            this.setPropertyValueInt("fillType", ShapeObject.fillTypeColor);
         }
      }
      else if (fillStyle == fillTypeColor)
      {
         fillPaint = new Color(this.getPropertyValueInt("fillColor"));
      }
      else if (fillStyle == fillTypeGradient)
      {
         // Any fill type other than color or gradient, such as fillTypePaper, leaves fillPaint at
         // the white default set above.
         fillPaint = Utility.stringToGradient(this.getPropertyValue("GradientDefinition"));
      }
      int lineRGB = this.getPropertyValueInt("outlineColor");
      int join = BasicStroke.JOIN_MITER;
      int imageRotation = this.getPropertyValueInt("rotation");
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // getShape builds the outline in unrotated page coordinates; rotation is applied afterwards
      // by transforming g2 about the boundary centre.
      Shape s = getShape();
      AffineTransform t = null;
      if (imageRotation != 0)
      {
         Rectangle area = getBoundary();
         t = AffineTransform.getRotateInstance(Math.toRadians(imageRotation), area.getCenterX(), area
               .getCenterY());
         g2.transform(t);
         // rotatedBounds is refreshed on each draw so that validate can check the rotated area; it
         // is null whenever rotation is 0.
         rotatedBounds = (new GeneralPath(area)).createTransformedShape(t);
      }
      else
      {
         rotatedBounds = null;
      }
      boolean mirror = this.getPropertyValueBoolean("mirror");
      boolean flip = this.getPropertyValueBoolean("flip");

      if (mirror || flip)
      {
         Rectangle r = this.getBoundary();
         AffineTransform trans = new AffineTransform();
         // Scale then translate maps each x to 2*r.x + r.width - x, a reflection about the
         // vertical centre line, and likewise for y when flipped. Example: r.x = 10, width = 100
         // gives x = 10 mapped to 110 and x = 110 to 10.
         trans.scale((mirror) ? -1 : 1, flip ? -1 : 1);
         trans.translate((mirror) ? -((r.x * 2) + r.width) : 0, flip ? -((r.y * 2) + r.height) : 0);
         g2.transform(trans);
      }
      // if a cropping rectangle
      if (this.hasSubRect())
      {
         Rectangle r = this.getBoundary();
         Rectangle sR = this.getSubRect();
         Dimension size = getCustomShapeDefaultSize();

         float scaleX = (float) r.getWidth() / (float) size.getWidth();
         float scaleY = (float) r.getHeight() / (float) size.getHeight();

         sR.x = Math.round((float) sR.x * scaleX);
         sR.y = Math.round((float) sR.y * scaleY);
         sR.width = Math.round((float) sR.width * scaleX);
         sR.height = Math.round((float) sR.height * scaleY);

         sR.x += r.x;
         sR.y += r.y;
         Area crop = new Area(sR);

         // if a crop shape type is set, crop to that shape
         if (this.getPropertyValue("cropShapeType") != null)
         {
            ShapeObject cropShapeObj = new ShapeObject(null);
            cropShapeObj.setBoundary(sR);
            String value = this.getPropertyValue("sides");
            cropShapeObj.setPropertyValue("sides", value);
            value = this.getPropertyValue("cropShapeType");
            cropShapeObj.setPropertyValue("type", value);
            value = this.getPropertyValue("cropShapeName");
            cropShapeObj.setPropertyValue("customShapeName", value);
            Shape cropShape = cropShapeObj.getShape();

            crop = new Area(cropShape);
         }
         Area shape = new Area(s);
         // The drawn outline becomes the intersection of the shape and the crop, and this cropped
         // outline is used for shadow, outline, clip and linked text below.
         shape.intersect(crop);
         s = shape;
      }
      if (this.getPropertyValueBoolean("shadow"))
      {
         // The shadow is painted before the outline and fill so that it lies beneath them.
         drawShadow(g2, s);
      }
      int thickness = this.getPropertyValueInt("outlineThickness");
      if (thickness > 0)
      {
         Stroke oldStroke = g2.getStroke();
         // The stroke is twice the thickness and centred on the edge, so half lies inside the
         // outline; the later fill or image covers that inner half and leaves exactly the
         // thickness visible outside.
         Stroke stroke = new BasicStroke(thickness * 2, BasicStroke.CAP_ROUND, join);
         g2.setStroke(stroke);
         g2.setColor(new Color(lineRGB));
         // Filling with the line color before stroking means interior gaps never show through
         // where a translucent fill is drawn on top.
         g2.fill(s);
         g2.draw(s);
         g2.setStroke(oldStroke);
      }
      Composite cmp = null;
      // Opacity is the alpha of the fillColor property; a fully opaque fill gives 1 and leaves the
      // composite untouched, so cmp stays null.
      float opacity = getOpacity();
      if (opacity >= 0.0f && opacity < 1)
      {
         cmp = g2.getComposite();
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
      }
      String fileName = this.getPropertyValue("fileName");
      File iFile = null;
      if (fileName != null)
      {
         ProjectUtils pUtils = ProjectUtils.getCurrentProject(parentComponent).projUtils;
         String path = pUtils.getProjectObjectFolder();
         iFile = new File(path, fileName);
      }
      if ((iFile != null) && iFile.exists())
      {
         BufferedImage image = null;
         if (this.drawForprinting)
         {
            // When printing, the high-resolution file is tried first; a null result falls back to
            // the normal project image below.
            image = getPrintImage(this.getPropertyValue("hiresFileName"));
         }
         if (image == null)
         {
            image = ImageToolKit.loadImage(iFile.getAbsolutePath(), BufferedImage.TYPE_INT_ARGB, false);
         }
         // image has no alpha channel: copy it into a translucent image
         if (opacity >= 0.0f && opacity < 1 && !image.getColorModel().hasAlpha())
         {
            BufferedImage bi = g2.getDeviceConfiguration().createCompatibleImage(image.getWidth(),
                  image.getHeight(), Transparency.TRANSLUCENT);
            Graphics bi_g = bi.getGraphics();
            bi_g.drawImage(image, 0, 0, null);
            bi_g.dispose();
            image = bi;
         }
         // Clipping to the outline makes the image, whether tiled or stretched, appear only inside
         // the shape.
         g2.clip(s);
         RenderingHints rh = g2.getRenderingHints();
         RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
               RenderingHints.VALUE_ANTIALIAS_ON);
         hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
         if (drawAsFinal)
         {
            hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         }
         g2.setRenderingHints(hints);
         // getBestImageFit returns a rectangle that covers the whole shape while keeping the image
         // aspect ratio; the x, y, w and h offset properties then shift and resize it.
         Rectangle r = getBestImageFit(image);

         int xAdj = this.getPropertyValueInt("xOffset");
         int yAdj = this.getPropertyValueInt("yOffset");
         int wAdj = this.getPropertyValueInt("wOffset");
         int hAdj = this.getPropertyValueInt("hOffset");
         // Tiling keeps the image at its own size multiplied by the project scale factor and
         // anchors the tile so one copy is centred in the boundary. Example: boundary width 300,
         // image width 100, scale 1 gives an anchor x shifted by (300-100)/2 = 100.
         if (this.getPropertyValueBoolean("tileFill"))
         {
            Rectangle imageRect = this.getBoundary();
            float scale = ProjectDefines.getScaleFactor(ProjectDefines.X_AXIS);
            int xScale = Math.round((image.getWidth()) * scale);
            int yScale = Math.round((image.getHeight()) * scale);
            imageRect.x += (imageRect.width - xScale) / 2;
            imageRect.y += (imageRect.height - yScale) / 2;
            imageRect.width = xScale;
            imageRect.height = yScale;
            TexturePaint paint = new TexturePaint(image, imageRect);
            g2.setPaint(paint);
            logger.debug("Tiling image: " + imageRect.width + "x" + imageRect.height);
            g2.fill(s);
         }
         else if (t != null && (imageRotation == 0 || (!this.getPropertyValueBoolean("rotateImage"))))
         {
            g2.setTransform(origT);
            g2.drawImage(image, r.x + xAdj, r.y + yAdj, r.width + wAdj, r.height + hAdj, null);
            // The rotation is reapplied so the linked text and selection frame below are drawn in
            // the rotated space.
            g2.transform(t);
         }
         else
         {
            g2.drawImage(image, r.x + xAdj, r.y + yAdj, r.width + wAdj, r.height + hAdj, null);
         }

         if (rh != null) g2.setRenderingHints(rh);
         // The image clip is cleared here and the caller's original clip is restored at the end of
         // the method.
         g2.setClip(null);
      }
      else
      {
         Rectangle rec = this.getBoundary();
         // Without an image, the fill paint is passed through proportionateGradient with the
         // boundary before filling the outline.
         fillPaint = Utility.proportionateGradient(fillPaint, rec);
         g2.setPaint(fillPaint);
         g2.fill(s);
      }
      if (cmp != null) g2.setComposite(cmp);
      
      // if linked text, draw it.
      TextObject tObj = getLinkedTextObject();
      if (tObj != null)
      {
         // Linked text is laid out inside the final outline, after crop, and with the rotation
         // still applied.
         tObj.drawTextInShape(g2, s);
      }
      // The selection frame appears only while editing: never in final rendering or printing.
      if ((drawAsFinal == false) && isSelected() && (drawForprinting == false))
      {
         selection.paint(g2);
      }
      g2.setTransform(origT);
      g2.setClip(originalClip);
   }

   @Override
   public void setObjectRect(Rectangle rect)
   {
      // The previous boundary is captured before changes so the property change event can report
      // old and new rectangles.
      Rectangle old = getBoundary();
      if (selection != null)
      {
         // Anchors are rebuilt around the new rectangle so the handles follow the resize;
         // adjustRect below repeats this through resetAnchors.
         selection.deleteAnchors();
         selection.setBounds(rect);
         createAnchors();
      }
      adjustRect(rect.x, rect.y, rect.width, rect.height);
      firePropertyChange("setObjectRect", old, rect);
   }

   @Override
   public void setRotation(int r)
   {
      adjustRotation(r);
   }

   /**
    * Builds the outline of this object from its own properties.
    */
   public Shape getShape()
   {
      return getShape(this);
   }

   // does not need to be a shape
   public Shape getShape(PageObject shape)
   {
      Rectangle r = shape.getBoundary();
      int type = shape.getPropertyValueInt("type");
      int sides = shape.getPropertyValueInt("sides");
      int rotation = shape.getPropertyValueInt("rotation");
      // Rotation is forced to zero, so every rotate transform in this method is the identity;
      // rotation is applied by the caller through the graphics transform instead.
      rotation = 0;
      Shape s = null;
      if (type == ShapeObject.rectType)
      {
         s = r;
      }
      else if (type == ShapeObject.diamondType)
      {
         Polygon p = getPolygon(r, 4, 0);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.roundRectType)
      {
         Shape rect = getRoundCornerRect(shape, r);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(rect);
      }
      else if (type == ShapeObject.ovalType)
      {
         Shape circle = new Ellipse2D.Double(r.x, r.y, r.width, r.height);
         s = circle;
      }
      else if (type == ShapeObject.circleType)
      {
         // The circle uses the shorter side as its diameter and is centred along the longer side.
         // Example: a 200x100 boundary gives minSize 100 and shifts x by (200-100)/2 = 50.
         int minSize = Math.min(r.width, r.height);
         if (minSize == r.width)
            r.y += (r.height - minSize) / 2;
         else
            r.x += (r.width - minSize) / 2;
         Shape circle = new Ellipse2D.Double(r.x, r.y, minSize, minSize);
         s = circle;
      }
      else if (type == ShapeObject.triangleType)
      {
         Polygon p = new Polygon();
         p.addPoint((r.x + r.width / 2), r.y);
         p.addPoint(r.x, r.y + r.height);
         p.addPoint(r.x + r.width, r.y + r.height);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.rtTriangleType)
      {
         Polygon p = new Polygon();
         p.addPoint(r.x, r.y);
         p.addPoint(r.x, r.y + r.height);
         p.addPoint(r.x + r.width, r.y + r.height);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.starType)
      {
         // A star needs at least one point; missing or invalid sides fall back to 5 points.
         if (sides < 1) sides = 5;
         Polygon p = getStarPoly(shape, r, sides, 0);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.heartType)
      {
         // The heart is two cubic curves from a point a little below top centre to bottom centre
         // and back; the control points lie outside the boundary (negative and beyond 1 factors)
         // to make the rounded lobes.
         Point2D.Float start = new Point2D.Float(r.x + r.width / 2, r.y + r.height / 5.5f);
         Point2D.Float end = new Point2D.Float(r.x + r.width / 2, r.y + r.height);
         Point2D.Float anchor1 = new Point2D.Float(r.x + r.width * 0.056f, r.y + r.height * -0.3f);
         Point2D.Float anchor2 = new Point2D.Float(r.x + r.width * -0.367f, r.y + r.height * 0.26f);
         Point2D.Float anchor3 = new Point2D.Float(r.x + r.width * 0.94f, r.y + r.height * -0.3f);
         Point2D.Float anchor4 = new Point2D.Float(r.x + r.width * 1.367f, r.y + r.height * 0.26f);

         GeneralPath p = new GeneralPath();
         p.moveTo(start.x, start.y);
         p.curveTo(anchor1.x, anchor1.y, anchor2.x, anchor2.y, end.x, end.y);
         p.curveTo(anchor4.x, anchor4.y, anchor3.x, anchor3.y, start.x, start.y);
         p.closePath();
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.frameType1)
      {
         GeneralPath frame = new GeneralPath();
         // Each corner is cut inward by a sixth of the width using quadratic curves whose control
         // points lie inside the rectangle, giving concave corners. Example: width 120 gives
         // 20-pixel corner cuts.
         float curve = r.width / 6.0f;

         frame.moveTo(r.x + curve, r.y);
         frame.lineTo(r.x + r.width - curve, r.y);

         frame.quadTo(r.x + r.width - curve, r.y + curve, r.x + r.width, r.y + curve);

         frame.lineTo(r.x + r.width, r.y + r.height - curve);
         frame.quadTo(r.x + r.width - curve, r.y + r.height - curve, r.x + r.width - curve, r.y + r.height);
         frame.lineTo(r.x + curve, r.y + r.height);
         frame.quadTo(r.x + curve, r.y + r.height - curve, r.x, r.y + r.height - curve);
         frame.lineTo(r.x, r.y + curve);

         frame.quadTo(r.x + curve, r.y + curve, r.x + curve, r.y);

         frame.closePath();
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(frame);
      }
      else if (type == ShapeObject.photoFrameType)
      {
         // A frameWidth of 0, including a missing property, falls back to 30; the shape is the
         // boundary with an inner rectangle removed. Example: 200x150 with width 30 leaves an
         // inner 140x90 hole.
         int wid = shape.getPropertyValueInt("frameWidth");
         if (wid == 0) wid = 30;
         Rectangle inside = new Rectangle(r.x + wid, r.y + wid, r.width - (wid * 2), r.height - (wid * 2));
         Area area = new Area(r);
         area.subtract(new Area(inside));
         s = area;
      }
      else if (type == ShapeObject.talkBubbleType)
      {
         // An open arc over the left 80% of the width spans from -20 degrees round 340 degrees;
         // the line to the bottom right corner and closePath form the speech tail.
         Shape arc = new Arc2D.Double(r.x, r.y, r.width * 0.8f, r.height, -20, 320 + 20, Arc2D.OPEN);
         GeneralPath p = new GeneralPath(arc);
         p.lineTo(r.x + r.width, r.y + r.height);
         p.closePath();
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.thinkBubbleType)
      {
         // The main ellipse uses 80% of the width; tS, the smaller of the height and that width,
         // sizes three shrinking circles placed towards the bottom right corner as the thought
         // trail.
         float tW = r.width * 0.8f;
         float tS = Math.min(r.height, tW);
         Shape circle = new Ellipse2D.Double(r.x, r.y, tW, r.height);
         GeneralPath p = new GeneralPath(circle);
         circle = new Ellipse2D.Double(r.x + r.width * 0.75f, r.y + r.height * 0.75f, tS * 0.20f, tS * 0.22f);
         p.append(circle, false);
         circle = new Ellipse2D.Double(r.x + r.width * 0.89f, r.y + r.height * 0.89f, tS * 0.10f, tS * 0.11f);
         p.append(circle, false);
         circle = new Ellipse2D.Double(r.x + r.width * 0.98f, r.y + r.height * 0.98f, tS * 0.05f, tS * 0.05f);
         p.append(circle, false);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      else if (type == ShapeObject.userDefinedType)
      {
         // Point-list shapes come from createCustomShape: points are stored in customDim units and
         // scaled to the boundary. Example: customDim 100x50, boundary (10,10,200,100) maps point
         // (50,25) to (110,60).
         if (shape.getPropertyValue("custPtX0") != null) // using X points only
         // make sure there is one
         {
            int width = shape.getPropertyValueInt("customDimWidth");
            int height = shape.getPropertyValueInt("customDimHeight");
            double xRatio = (double) r.width / (double) width;
            double yRatio = (double) r.height / (double) height;
            GeneralPath p = new GeneralPath();
            GeneralPath local = new GeneralPath();
            int x = shape.getPropertyValueInt("custPtX0");
            int y = shape.getPropertyValueInt("custPtY0");
            int n = 1;
            boolean moveToNextFlag = false;

            local.moveTo(r.x + Math.round(((double) x * xRatio)), r.y + Math.round(((double) y * yRatio)));

            // The list ends at the first missing custPtX index; entries holding "move" close the
            // current subpath, append it and start a new one whose next point is a moveTo.
            while (shape.getPropertyValue("custPtX" + Integer.toString(n)) != null)
            {
               if (shape.getPropertyValue("custPtX" + Integer.toString(n)).contentEquals("move"))
               {
                  n++;
                  moveToNextFlag = true;
                  local.closePath();
                  p.append(local, false);
                  local = new GeneralPath();
                  continue;
               }
               x = shape.getPropertyValueInt("custPtX" + Integer.toString(n));
               y = shape.getPropertyValueInt("custPtY" + Integer.toString(n));
               n++;
               if (moveToNextFlag == true)
               {
                  moveToNextFlag = false;
                  local.moveTo(r.x + Math.round(((double) x * xRatio)), r.y + Math.round(((double) y * yRatio)));
               }
               else
               {
                  local.lineTo(r.x + Math.round(((double) x * xRatio)), r.y + Math.round(((double) y * yRatio)));
               }
            }
            // The last subpath has no trailing "move", so it is closed and appended after the
            // loop.
            local.closePath();
            p.append(local, false);
            s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
                  .createTransformedShape(p);
         }
         else if ((shape.getPropertyValue("customShapeName") != null)
               && shape.getPropertyValue("customShapeName").endsWith(".svg"))
         {
            // SVG lookup follows the same three folders used by validate and createCustomShape.
            String name = FileUtils.normalizePath(shape.getPropertyValue("customShapeName"));
            String path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                  + name;
            File shapeFile = FileUtils.checkAndResolveShortcut(path);
            if (shapeFile.exists() == false)
            {
               if (name.startsWith("Users"))
               {
                  path = Utility.getWritableComponentsDir() + File.separator + Res.get("ShapesDir")
                        + File.separator + name;
                  shapeFile = FileUtils.checkAndResolveShortcut(path);
               }
               if (shapeFile.exists() == false)
               {
                  // might be a retired file
                  path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                        + "RetiredFiles" + File.separator + name;
                  shapeFile = new File(path);
               }
            }
            SVGUniverse universe = new SVGUniverse();
            SVGDiagram diagram = null;
            if (shapeFile.exists())
            {
               diagram = universe.getDiagram(shapeFile.toURI());
            }
            if (diagram != null)
            {
               // The SVG root outline is scaled from the diagram's device size to the boundary,
               // then translated to the boundary origin.
               diagram.setIgnoringClipHeuristic(true);
               SVGRoot root = diagram.getRoot();
               s = root.getShape();
               AffineTransform scale = AffineTransform.getScaleInstance(r.getWidth() / root.getDeviceWidth(),
                     r.getHeight() / root.getDeviceHeight());
               s = scale.createTransformedShape(s);
               AffineTransform transl = AffineTransform.getTranslateInstance(r.x, r.y);
               s = transl.createTransformedShape(s);
            }
            else
            {
               // When the SVG file cannot be loaded, a regular polygon with the stored side count
               // is drawn instead.
               Polygon p = getPolygon(r, sides, 0);
               s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
                     .createTransformedShape(p);
            }
         }
         else
         {
            if (sides < 2) sides = 2;
            Polygon p = getPolygon(r, sides, 0);
            s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
                  .createTransformedShape(p);
         }
      }
      else
      {
         // Polygon type and every unrecognised type draw a regular polygon; fewer than 2 sides is
         // raised to 2.
         if (sides < 2) sides = 2;
         Polygon p = getPolygon(r, sides, 0);
         s = AffineTransform.getRotateInstance(Math.toRadians(rotation), r.getCenterX(), r.getCenterY())
               .createTransformedShape(p);
      }
      return s;
   }

   /**
    * Places sides vertices evenly on the ellipse inscribed in r, starting at the top because of
    * the -90 degree offset. Example: r = (0,0,100,100), sides 4 gives (50,0), (100,50), (50,100),
    * (0,50), a diamond. The radii come from integer halves, so an odd width loses half a pixel.
    */
   private Polygon getPolygon(Rectangle r, int sides, int rotation)
   {
      int xCenter = r.x + r.width / 2;
      int yCenter = r.y + r.height / 2;
      double rX = r.width / 2;
      double rY = r.height / 2;
      double delta = 2 * Math.PI / sides;
      double rot = Math.toRadians(-90 + rotation);
      Polygon p = new Polygon();
      for (int i = 0; i < sides; ++i)
      {
         double theta = delta * i + rot;
         int x = xCenter + (int) (rX * Math.cos(theta));
         int y = yCenter + (int) (rY * Math.sin(theta));
         p.addPoint(x, y);
      }
      return p;
   }

   /**
    * Alternates outer vertices on the inscribed ellipse with inner vertices half a step later on a
    * smaller ellipse, giving 2 * sides points. The inner radius is the outer divided by 1 +
    * starDepth/10; a starDepth of 0 would give 1, a flat polygon, and is replaced by 2. Example:
    * starDepth 5 gives divisor 1.5, so inner points sit at two thirds of the outer radius.
    */
   private Polygon getStarPoly(PageObject shape, Rectangle r, int sides, int rotation)
   {
      int xCenter = r.x + r.width / 2;
      int yCenter = r.y + r.height / 2;
      double rX = r.width / 2;
      double rY = r.height / 2;
      double delta = 2 * Math.PI / sides;
      double rot = Math.toRadians(-90 + rotation);
      double starDepth = 1 + (double) shape.getPropertyValueInt("starDepth") / 10.0;
      if (starDepth == 1) starDepth = 2.0;
      Polygon p = new Polygon();
      double rX2 = rX / starDepth;
      double rY2 = rY / starDepth;
      double delta2 = delta / 2.0;
      for (int i = 0; i < sides; ++i)
      {
         double theta = delta * i + rot;
         int x = xCenter + (int) (rX * Math.cos(theta));
         int y = yCenter + (int) (rY * Math.sin(theta));
         p.addPoint(x, y);

         theta += delta2;
         x = xCenter + (int) (rX2 * Math.cos(theta));
         y = yCenter + (int) (rY2 * Math.sin(theta));
         p.addPoint(x, y);
      }
      return p;
   }

   /**
    * Without a cornersRounded property, all four corners use a RoundRectangle2D with arc size
    * cornerRounding, or 30 when that is 0. With it, the value is a bit mask where 0x1 is top left,
    * 0x2 top right, 0x4 bottom right and 0x8 bottom left, and only set corners are curved.
    */
   private Shape getRoundCornerRect(PageObject shape, Rectangle rect)
   {
      int value = shape.getPropertyValueInt("cornerRounding");
      int corners = shape.getPropertyValueInt("cornersRounded");

      if (shape.getPropertyValue("cornersRounded") == null) // no "cornersRounded"
                                                            // property: all
                                                            // corners rounded
      {
         if (value == 0) value = 30;
         return new RoundRectangle2D.Double(rect.x, rect.y, rect.width, rect.height, value, value);
      }

      // The path is drawn slightly inside the boundary: the width shrinks by at least 3 pixels or
      // 1% of the width, the height by 1. Example: width 200 gives max(2,3) = 3, so w = 197; the
      // corner size is capped at w/2.
      int w = rect.width - Math.max(Math.round(rect.width / 100.0f), 3);
      int h = rect.height - 1;
      value = Math.min(value, w / 2);
      GeneralPath r = new GeneralPath();
      r.moveTo(rect.x + value, rect.y);
      r.lineTo(rect.x + w - value, rect.y);
      if ((corners & 0x2) != 0)
      {
         r.quadTo(rect.x + w, rect.y, rect.x + w, rect.y + value);
      }
      else
      {
         r.lineTo(rect.x + w, rect.y);
      }
      r.lineTo(rect.x + w, rect.y + h - value);
      if ((corners & 0x4) != 0)
      {
         r.quadTo(rect.x + w, rect.y + h, rect.x + w - value, rect.y + h);
      }
      else
      {
         r.lineTo(rect.x + w, rect.y + h);
      }
      r.lineTo(rect.x + value, rect.y + h);
      if ((corners & 0x8) != 0)
      {
         r.quadTo(rect.x, rect.y + h, rect.x, rect.y + h - value);
      }
      else
      {
         r.lineTo(rect.x, rect.y + h);
      }
      r.lineTo(rect.x, rect.y + value);
      if ((corners & 0x1) != 0)
      {
         r.quadTo(rect.x, rect.y, rect.x + value, rect.y);
      }
      else
      {
         r.lineTo(rect.x, rect.y);
      }
      r.closePath();
      return r;
   }

   /**
    * Computes the image rectangle for the image's own pixel size.
    */
   public Rectangle getBestImageFit(BufferedImage image)
   {
      return getBestImageFit(image.getWidth(), image.getHeight());
   }

   /**
    * Returns a rectangle with the image's aspect ratio that covers the shape's bounds, centred on
    * them, so the clip trims any overflow. Example: bounds 200x100 and a 400x100 image give aspect
    * 0.25: dH = 50 is too short, so dH = 100, dW = 400 and x moves left by 100.
    */
   public Rectangle getBestImageFit(double width, double height)
   {
      int rotation = this.getPropertyValueInt("rotation");
      Rectangle rect = this.getBoundary();

      // if enabled, sets image rotation to 0
      if (this.getPropertyValueBoolean("rotateImage") || this.getPropertyValueBoolean("unrotateShape"))
         rotation = 0;
      Shape s = AffineTransform.getRotateInstance(Math.toRadians(rotation), rect.getCenterX(), rect
            .getCenterY()).createTransformedShape(this.getShape());
      rect = s.getBounds();
      double aspect = height / width;

      // calc rectangles based on width...
      int dW = rect.width;
      int dH = (int) (aspect * dW);

      // if height does not fit, scale it up based on height...
      if (dH < rect.height)
      {
         dH = rect.height;
         dW = (int) (dH / aspect);
      }

      rect.x += (rect.width - dW) / 2;
      rect.y += (rect.height - dH) / 2;
      rect.width = dW;
      rect.height = dH;
      return rect;
   }

   public void setDefaultShape(String shape)
   {

      // These defaults are written first, so every shape starts with 5 sides, no rotation and no
      // outline thickness before its type is set.
      setPropertyValueInt("sides", 5);
      setPropertyValueInt("rotation", 0);
      setPropertyValueInt("fillColor", -0x1e1e20);
      setPropertyValueInt("outlineColor", 0xff000000);
      setPropertyValueInt("outlineThickness", 0);
      // A null name selects the rectangle; any name not listed below is treated as the name of a
      // custom shape file.
      if ((shape == null) || shape.equals("Square/Rectangle"))
      {
         this.setPropertyValueInt("type", ShapeObject.rectType);

      }
      else if (shape.equals("Circle/Oval"))
      {
         this.setPropertyValueInt("type", ShapeObject.ovalType);
      }
      else if (shape.equals("Circle"))
      {
         this.setPropertyValueInt("type", ShapeObject.circleType);
      }
      else if (shape.equals("Triangle") || shape.equals("Triangle 1"))
      {
         this.setPropertyValueInt("type", ShapeObject.triangleType);
      }
      else if (shape.equals("Right Triangle") || shape.equals("Triangle 2"))
      {
         this.setPropertyValueInt("type", ShapeObject.rtTriangleType);
      }
      else if (shape.equals("Diamond"))
      {
         this.setPropertyValueInt("type", ShapeObject.diamondType);
      }
      else if (shape.equals("Polygon"))
      {
         this.setPropertyValueInt("type", ShapeObject.polygonType);
         this.setPropertyValueInt("sides", 5);
      }
      else if (shape.equals("Rounded Corners"))
      {
         this.setPropertyValueInt("type", ShapeObject.roundRectType);
      }
      else if (shape.equals("Star"))
      {
         this.setPropertyValueInt("type", ShapeObject.starType);
         this.setPropertyValueInt("sides", 5);
      }
      else if (shape.equals("Heart"))
      {
         this.setPropertyValueInt("type", ShapeObject.heartType);
      }
      else if (shape.equals("Picture Frame"))
      {
         this.setPropertyValueInt("type", ShapeObject.photoFrameType);
      }
      else if (shape.equals("Talk Bubble"))
      {
         this.setPropertyValueInt("type", ShapeObject.talkBubbleType);
      }
      else if (shape.equals("Think Bubble"))
      {
         this.setPropertyValueInt("type", ShapeObject.thinkBubbleType);
      }
      else
      {
         // custom shape
         this.setPropertyValueInt("type", ShapeObject.userDefinedType);
         // createCustomShape fills in the custom point list or SVG name and, for SVG, the width
         // and height.
         this.createCustomShape(shape);
      }
   }

   /**
    * Loads a custom shape named without extension. A .shp text file holds one "x,y" point per
    * line; a line without a comma after position 0 marks a new subpath and is stored as "move".
    * Otherwise an SVG file is searched in the components folder, the writable folder for "Users"
    * names, then RetiredFiles.
    */
   public void createCustomShape(String name)
   {

      String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + name
            + ".shp";
      File shapeFile = new File(s);
      if (shapeFile.exists()) // it is a text file-based shape
      {
         try (FileReader fr = new FileReader(shapeFile); BufferedReader br = new BufferedReader(fr))
         {
            String ptStr = null;
            int i;
            int xMax = 0, yMax = 0;
            int n = 0;

            while ((ptStr = br.readLine()) != null)
            {
               i = ptStr.indexOf(',');
               if (i > 0)
               {
                  int x = Integer.parseInt(ptStr.substring(0, i));
                  int y = Integer.parseInt(ptStr.substring(i + 1));
                  setPropertyValueInt("custPtX" + Integer.toString(n), x);
                  setPropertyValueInt("custPtY" + Integer.toString(n), y);
                  n++;
                  // The largest x and y become customDimWidth and customDimHeight, the coordinate
                  // space getShape scales from; points are expected to be non-negative.
                  if (x > xMax) xMax = x;
                  if (y > yMax) yMax = y;
               }
               else
               // new path
               {
                  setPropertyValue("custPtX" + Integer.toString(n), "move");
                  setPropertyValue("custPtY" + Integer.toString(n), "move");
                  n++;
               }
            }
            fr.close();
            br.close();
            setPropertyValueInt("customDimWidth", xMax);
            setPropertyValueInt("customDimHeight", yMax);
            // For .shp shapes the name is stored without extension, so getShape uses the point
            // list rather than the SVG branch.
            setPropertyValue("customShapeName", name);
         }
         catch (IOException | NumberFormatException ex)
         {
            ErrorHandler.handleError(ex, "Reading custom shape file.");
         }
      }
      else
      // check for SVG vector graphic file
      {
         s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + name
               + ".svg";
         shapeFile = FileUtils.checkAndResolveShortcut(s);
         if (shapeFile.exists() == false)
         {
            if (name.startsWith("Users"))
            {
               s = Utility.getWritableComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                     + name + ".svg";
               shapeFile = FileUtils.checkAndResolveShortcut(s);
            }
            if (shapeFile.exists() == false)
            {
               // might be a retired file
               s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                     + "RetiredFiles" + File.separator + name + ".svg";
               shapeFile = new File(s);
            }
         }
         if (shapeFile.exists())
         {
            setPropertyValue("customShapeName", name + ".svg");
            SVGUniverse universe = new SVGUniverse();
            SVGDiagram diagram = universe.getDiagram(shapeFile.toURI());
            if (diagram != null)
            {
               // The SVG size is taken as points (72 per inch) and converted with the canvas
               // pixels per inch. Example: if the canvas width matched a 3000-pixel print width at
               // 300 dpi over 1000 pixels, ppi would be 100 and a 144-point width would give 200.
               float ppi = ProjectDefines.CanvasWidth
                     / ((float) ProjectDefines.getMaxPrintSize().width / 300.0f);
               setPropertyValueInt("width", Math.round((diagram.getWidth() / 72.0f) * ppi));
               setPropertyValueInt("height", Math.round((diagram.getHeight() / 72.0f) * ppi));
            }
         }
      }
   }

   /**
    * Returns the SVG diagram size of the custom shape when its file can be found and read; for any
    * other shape it falls back to the width and height properties.
    */
   public Dimension getCustomShapeDefaultSize()
   {
      String name = FileUtils.normalizePath(getPropertyValue("customShapeName"));
      String path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
            + name;
      File shapeFile = FileUtils.checkAndResolveShortcut(path);
      if (shapeFile.exists() == false)
      {
         // A standard shape has no custom shape name and takes the fallback below.
         if (name != null && name.startsWith("Users"))
         {
            path = Utility.getWritableComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                  + name;
            shapeFile = FileUtils.checkAndResolveShortcut(path);
         }
         if (shapeFile.exists() == false)
         {
            // might be a retired file
            path = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator
                  + "RetiredFiles" + File.separator + name;
            shapeFile = new File(path);
         }
      }
      SVGUniverse universe = new SVGUniverse();
      SVGDiagram diagram = null;
      if (shapeFile.exists())
      {
         diagram = universe.getDiagram(shapeFile.toURI());
         if (diagram != null)
         {
            diagram.setIgnoringClipHeuristic(true);
            return new Dimension((int) diagram.getWidth(), (int) diagram.getHeight());
         }
      }
      return new Dimension(this.getPropertyValueInt("width"), this.getPropertyValueInt("height"));
   }

   /**
    * Writes a size into dim: 100x100 for the listed built-in names, and the maximum x and y of a
    * .shp point file otherwise; dim is left unchanged when no .shp file exists, as for SVG names.
    */
   public static void getShapeRatio(Dimension dim, String name)
   {
      if ((name == null) || name.equals("Rectangle") || name.equals("Oval") || name.equals("Triangle 1")
            || name.equals("Triangle 2") || name.equals("Triangle") || name.equals("Right Triangle")
            || name.equals("Diamond") || name.equals("Polygon") || name.equals("Round Rectangle")
            || name.equals("Star") || name.equals("Heart") || name.equals("Talk Bubble")
            || name.equals("Think Bubble"))
      {
         dim.setSize(100, 100);
      }
      else
      // read custom shape file
      {
         String s = Utility.getComponentsDir() + File.separator + Res.get("ShapesDir") + File.separator + name
               + ".shp";
         File shapeFile = FileUtils.checkAndResolveShortcut(s);
         if (shapeFile.exists()) // it is a text file-based shape
         {
            try (FileReader fr = new FileReader(shapeFile); BufferedReader br = new BufferedReader(fr))
            {
               String ptStr = null;
               int i;
               int xMax = 0, yMax = 0;
               while ((ptStr = br.readLine()) != null)
               {
                  i = ptStr.indexOf(',');
                  // lines without a point start a new path
                  if (i <= 0) continue;
                  int x = Integer.parseInt(ptStr.substring(0, i));
                  int y = Integer.parseInt(ptStr.substring(i + 1));
                  if (x > xMax) xMax = x;
                  if (y > yMax) yMax = y;
               }
               fr.close();
               br.close();
               dim.setSize(xMax, yMax);
            }
            catch (IOException ex)
            {
               ErrorHandler.handleError(ex, "Reading custom shape file.");
            }
         }
      }
   }

   /**
    * Maps a type code to its position in the shape type list used by the UI and by toString; codes
    * with no case, such as circleType and frameType1, fall through to index 0.
    */
   public static int getShapeIndex(int type)
   {
      int index = 0;
      switch (type)
      {
         case ShapeObject.rectType:
            index = 0;
            break;
         case ShapeObject.ovalType:
            index = 1;
            break;
         case ShapeObject.roundRectType:
            index = 2;
            break;
         case ShapeObject.heartType:
            index = 3;
            break;
         case ShapeObject.starType:
            index = 4;
            break;
         case ShapeObject.diamondType:
            index = 5;
            break;
         case ShapeObject.polygonType:
            index = 6;
            break;
         case ShapeObject.photoFrameType:
            index = 7;
            break;
         case ShapeObject.talkBubbleType:
            index = 8;
            break;
         case ShapeObject.thinkBubbleType:
            index = 9;
            break;
         case ShapeObject.triangleType:
            index = 10;
            break;
         case ShapeObject.rtTriangleType:
            index = 11;
            break;
         case ShapeObject.userDefinedType:
            index = 12;
            break;
      }
      return index;
   }

   /**
    * Inverse of getShapeIndex for indexes 0 to 11; any other index, including negatives, maps to
    * userDefinedType.
    */
   public static int getShapeType(int index)
   {
      int type = ShapeObject.rectType;
      switch (index)
      {
         case 0:
            type = ShapeObject.rectType;
            break;
         case 1:
            type = ShapeObject.ovalType;
            break;
         case 2:
            type = ShapeObject.roundRectType;
            break;
         case 3:
            type = ShapeObject.heartType;
            break;
         case 4:
            type = ShapeObject.starType;
            break;
         case 5:
            type = ShapeObject.diamondType;
            break;
         case 6:
            type = ShapeObject.polygonType;
            break;
         case 7:
            type = ShapeObject.photoFrameType;
            break;
         case 8:
            type = ShapeObject.talkBubbleType;
            break;
         case 9:
            type = ShapeObject.thinkBubbleType;
            break;
         case 10:
            type = ShapeObject.triangleType;
            break;
         case 11:
            type = ShapeObject.rtTriangleType;
            break;
         default:
            type = ShapeObject.userDefinedType;
      }
      return type;
   }

   /**
    * Returns a reference to a linked text object
    */
   public TextObject getLinkedTextObject()
   {
      TextObject textObject = null;
      int id = this.getPropertyValueInt("id");
      if ((id > 0) && (parentComponent != null))
      {
         Iterator<PageObject> p = parentComponent.getPageObjects().iterator();
         while (p.hasNext())
         {
            PageObject obj = p.next();
            if (obj instanceof TextObject)
            {
               int objID = obj.getPropertyValueInt("id");
               if (objID == id)
               {
                  textObject = (TextObject) obj;
                  break;
               }
            }
            else if (obj instanceof GroupObject)
            {
               textObject = ((GroupObject) obj).getLinkedTextObject(id);
               if (textObject != null) break;
            }

         }
      }
      return textObject;
   }

   /**
    * Replaces only the alpha byte of fillColor and keeps the RGB bytes. Example: o = 0.5 gives
    * round(127.5) = 128 shifted into the top byte, so getOpacity then returns about 0.502.
    */
   public void adjustOpacity(float o)
   {
      int value = this.getPropertyValueInt("fillColor");
      Color color = new Color(value, true);
      value = Math.round(o * 255.0f);
      value <<= 24;
      this.setPropertyValueInt("fillColor", (color.getRGB() & 0x00FFFFFF) | value);
   }

   /**
    * Opacity is the fill color's alpha on a 0 to 1 scale; draw and drawShadow both read it.
    */
   public float getOpacity()
   {
      int value = this.getPropertyValueInt("fillColor");
      Color fillColor = new Color(value, true);
      return (float) fillColor.getAlpha() / 255.0f;
   }

   /**
    * The selection frame is rotated along with the property so the handles match the drawn shape.
    */
   public void adjustRotation(int r)
   {
      int old = this.getPropertyValueInt("rotation");
      this.setPropertyValueInt("rotation", r);
      if (selection != null)
      {
         selection.setRotation(r);
      }
      firePropertyChange("rotation", old, r);
   }

   @Override
   public void setSelected(boolean newValue)
   {
      // Locked objects cannot change selection state, and repeating the current state does
      // nothing, so a selection frame is never created twice.
      if (isLocked())
      {
         return;
      }
      if (this.isSelected() == newValue) return;
      super.setSelected(newValue);
      if (newValue == true)
      {
         createRBSelection();
      }
      else
      {
         removeRBSelection();
      }
   }

   /**
    * Builds the selection frame once on the current boundary, registers the canvas as its observer
    * and adds the resize anchors.
    */
   public void createRBSelection()
   {

      if (selection == null)
      {
         int rotation = getPropertyValueInt("rotation");
         selection = new RBSelection(parent, this.getBoundary());
         if (rotation != 0)
         {
            selection.setRotation(rotation);
         }
         selection.addObserver(parent);
         createAnchors();
      }
   }

   public void resetShadow()
   {
      shapeShadow = null;
   }

   /**
    * Draws the shadow using this object's own shadow properties.
    */
   private void drawShadow(Graphics g, Shape shape)
   {
      drawShadow(g, shape, this);
   }

   /**
    * Paints a blurred copy of the outline offset by offsetx and offsety. The cached image belongs
    * to this instance, whatever obj is passed, and is rebuilt only after resetShadow.
    */
   public void drawShadow(Graphics g, Shape shape, PageObject obj)
   {
      float opacity = (float) obj.getPropertyValueDouble("shadowopacity");
      int offsetX = obj.getPropertyValueInt("offsetx");
      int offsetY = obj.getPropertyValueInt("offsety");

      Rectangle rect = shape.getBounds();
      if (shapeShadow == null) // need to create the shadow
      {
         int red = obj.getPropertyValueInt("shadowred");
         int green = obj.getPropertyValueInt("shadowgreen");
         int blue = obj.getPropertyValueInt("shadowblue");
         Color shadowColor = new Color(red, green, blue);

         // A 60-pixel margin on every side, 120 in total, leaves room for the blur to spread
         // without being cut off; the drawImage call below subtracts the same 60.
         BufferedImage off = new BufferedImage(rect.width + 120, rect.height + 120,
               BufferedImage.TYPE_INT_ARGB_PRE);
         Shape local = AffineTransform.getTranslateInstance(-rect.x + 60, -rect.y + 60).createTransformedShape(
               shape);
         Graphics2D offG = (Graphics2D) off.getGraphics();
         offG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         offG.setColor(shadowColor);
         offG.fill(local);
         int thickness = obj.getPropertyValueInt("outlineThickness");
         if (thickness > 0)
         {
            int join = BasicStroke.JOIN_MITER;
            Stroke stroke = new BasicStroke(thickness * 2, BasicStroke.CAP_ROUND, join);
            offG.setStroke(stroke);
            offG.draw(local);
         }
         offG.dispose();
         // The blur is a box filter whose square size is the blur ratio times 100, each weight
         // equal. Example: the default 0.06 gives a 6x6 kernel with weights of 1/36.
         float blurRatio = .06f;
         if (obj.getPropertyValue("blur") != null)
         {
            blurRatio = (float) obj.getPropertyValueDouble("blur");
         }
         int blurWidth = (int) (blurRatio * 100.0);
         float[] k = new float[blurWidth * blurWidth];
         for (int i = 0; i < k.length; ++i)
            k[i] = 1 / (float) k.length;
         Kernel kernel = new Kernel(blurWidth, blurWidth, k);
         ConvolveOp blur = new ConvolveOp(kernel);
         shapeShadow = blur.filter(off, null);
         off = null;
      }
      Graphics2D g2 = (Graphics2D) g;
      // A translucent fill or image lowers the shadow opacity by its missing alpha. Example:
      // shadowopacity 0.8 and fill alpha 0.5 give 0.8 - 0.5 = 0.3; a result below 0 is clamped to
      // 0.
      float shapeOpacity = 1.0f;
      if (obj instanceof ShapeObject)
      {
         int fillRGB = obj.getPropertyValueInt("fillColor");
         if ((obj.getPropertyValue("fillColor") != null) && ((fillRGB & 0xFF000000) != 0xFF000000))
         // a transparent fill
         {
            Color c = new Color(fillRGB, true);
            shapeOpacity = c.getAlpha() / 255.0f;
         }
      }
      else if (obj instanceof ImageObject)
      {
         float imgOpacity = (float) obj.getPropertyValueDouble("imageopacity");
         if (imgOpacity >= 0.0f && imgOpacity < 1 && obj.getPropertyValue("imageopacity") != null)
         {
            shapeOpacity = imgOpacity;
         }
      }
      if ((shapeOpacity >= 0.0f) && (shapeOpacity < 1))
      {
         opacity -= (1.0f - shapeOpacity);
         if (opacity < 0) opacity = 0.0f;
      }

      // draw has already rotated, mirrored and flipped g2, so the offset is rotated back by the
      // shape's rotation and negated for flip and mirror. Example: rotation 90 turns offset (5,0)
      // into (0,-5), which the rotated graphics maps back to (5,0) on the page.
      if ((obj instanceof LineObject) == false) // if not a line object
      {
         Point pt = new Point(offsetX, offsetY);
         int rotation = obj.getPropertyValueInt("rotation");
         AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(-rotation));
         t.transform(pt, pt);

         offsetX = pt.x;
         offsetY = pt.y;

         if (obj.getPropertyValueBoolean("flip")) offsetY = -offsetY;
         if (obj.getPropertyValueBoolean("mirror")) offsetX = -offsetX;
      }
      Composite saveC = g2.getComposite();
      if ((opacity >= 0.0f) && (opacity < 1))
      {
         g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
      }
      g2.drawImage(shapeShadow, rect.x - 60 + offsetX, rect.y - 60 + offsetY, null);
      g2.setComposite(saveC);
   }

   /**
    * Detaches the observers before deleting the frame and drops the reference so createRBSelection
    * can build a new one.
    */
   public void removeRBSelection()
   {
      if (selection != null)
      {
         selection.deleteObservers();
         selection.delete();
         selection = null;
      }
   }

   // anchor positions: 1..8 clockwise from top center
   private void createAnchors()
   {
      Rectangle r = this.getBoundary();
      selection.addAnchor(new Point(r.x, r.y), 8);
      selection.addAnchor(new Point((r.x + r.width), r.y), 2);

      selection.addAnchor(new Point((r.x + r.width), (r.y + r.height)), 4);

      selection.addAnchor(new Point(r.x, (r.y + r.height)), 6);

      if (this.getPropertyValueInt("type") != ShapeObject.circleType)
      {
         selection.addAnchor(new Point((r.x + r.width / 2), r.y), 1);

         selection.addAnchor(new Point((r.x + r.width), (r.y + r.height / 2)), 3);

         selection.addAnchor(new Point((r.x + r.width / 2), (r.y + r.height)), 5);

         selection.addAnchor(new Point(r.x, (r.y + r.height / 2)), 7);
      }
   }

   /**
    * Builds a description for display: the type name or custom shape file name, then the fill
    * image or the fill color. The type names come from the ShapeTypes resource indexed by
    * getShapeIndex, so that list must follow the index order.
    */
   @Override
   public String toString()
   {
      StringBuilder text = new StringBuilder();
      String[] typeArray;
      int type = this.getPropertyValueInt("type");
      if (type != userDefinedType)
      {
         if (this instanceof LineObject)
         {
            text.append("Line");
         }
         else
         {
            int i = getShapeIndex(type);
            typeArray = Utility.toArray(Res.get("ShapeTypes"));
            text.append(typeArray[i]);
         }
      }
      else
      {
         String original = FileUtils.normalizePath(this.getPropertyValue("customShapeName"));
         if (original != null)
         {
            text.append(FileUtils.stripDownPath(original));
         }
      }
      String fileName = this.getPropertyValue("fileName");
      if (fileName != null)
      {
         fileName = this.getPropertyValue("originalFile");
         if (fileName != null)
         {
            text.append(",&nbsp; Filled with: ");
            text.append(FileUtils.stripDownPath(fileName));
         }
      }
      else if (this.getPropertyValue("fillColor") != null)
      {
         // new Color(int) without the alpha flag drops alpha, so the text shows only the RGB
         // components of the fill.
         Color c = new Color(this.getPropertyValueInt("fillColor"));
         String rgb = c.getRed() + "," + c.getGreen() + "," + c.getBlue();
         String name = CustomColorPanel.getCustomColorName(c);
         text.append(", Fill Color = ");
         if (name != null)
         {
            text.append(name);
            text.append(" ");
         }
         text.append(rgb);
      }
      return text.toString();
   }

   /**
    * Sets the boundary, moves the selection anchors, discards the cached shadow because its size
    * depends on the outline, and marks the project as changed.
    */
   public void adjustRect(int x, int y, int width, int height)
   {
      Rectangle r = this.getBoundary();
      r.x = x;
      r.y = y;
      r.width = width;
      r.height = height;
      this.setBoundary(r);
      this.resetAnchors(r);
      this.resetShadow();
      Builder.mainDialog.setProjectDirty();
   }

   /**
    * Only acts while a selection frame exists; otherwise there are no anchors to move.
    */
   public void resetAnchors(Rectangle r)
   {
      if (selection != null)
      {
         selection.deleteAnchors();
         selection.setBounds(r);
         createAnchors();
      }
   }

   /**
    * Multimedia objects are not printed. The printing flag is cleared in finally so an exception
    * from draw cannot leave the object in printing mode.
    */
   @Override
   public void drawForPrint(Graphics g) throws Exception
   {
      if (this.getPropertyValueBoolean("multimediaObject") == true)
      {
         return;
      }
      drawForprinting = true;
      try
      {
         this.draw(g);
      }
      finally
      {
         drawForprinting = false;
      }
   }
}

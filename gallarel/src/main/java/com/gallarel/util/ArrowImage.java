/*
 * Builds a small arrow icon by painting into the image itself as it is constructed, so the
 * finished object can be used directly as an image. The direction constant picks one of four
 * shapes, and any other value falls through to the right-pointing arrow. Each shape's points sit
 * on the halves and thirds of the image size. The shape is first filled through the shared path,
 * and the path is then reset and rebuilt with the outline segments that are stroked over the fill.
 */
package com.gallarel.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class ArrowImage extends BufferedImage
{
   /**
    * Values for the direction argument; only 0 to 3 have their own case.
    */
   public static final int ARROW_UP = 0;
   public static final int ARROW_DOWN = 1;
   public static final int ARROW_LEFT = 2;
   public static final int ARROW_RIGHT = 3;

   /**
    * Reused for the filled shape and then for each group of outline strokes, so it must be reset
    * before new segments are added, or earlier segments would be drawn again.
    */
   private GeneralPath path = new GeneralPath();

   /**
    * Uses a default size of 15 by 9 pixels.
    */
   public ArrowImage(int direction)
   {
      this(15, 9, direction);
   }

   /**
    * Construct an image with an arrow drawn in the specified orientation.
    * 
    * @param direction
    *           the orientation of the image
    */
   public ArrowImage(int width, int height, int direction)
   {
      // Premultiplied ARGB starts fully transparent, so pixels outside the arrow stay see-through.
      super(width, height, TYPE_INT_ARGB_PRE);
      // Antialiasing softens the diagonal edges, which matters at icon sizes of a few pixels.
      Map map = new HashMap();
      map.put(RenderingHints.KEY_ANTIALIASING,
         RenderingHints.VALUE_ANTIALIAS_ON);
      map
         .put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      RenderingHints hints = new RenderingHints(map);
      Graphics2D g2 = createGraphics();
      g2.setRenderingHints(hints);

      // The far edges use width and height, but points drawn on them use right - 1 or bottom - 1,
      // the last pixel row or column inside the image.
      float top = 0.0f;
      float bottom = getHeight();
      float left = 0.0f;
      float right = getWidth();

      // For the default 15 by 9 image, the thirds are 5 and 10 across and 3 and 6 down, and the
      // halves are 7.5 and 4.5.
      float one_third_x = right / 3.0f;
      float one_half_x = right / 2.0f;
      float two_third_x = right * 2.0f / 3.0f;

      float one_third_y = bottom / 3.0f;
      float one_half_y = bottom / 2.0f;
      float two_third_y = bottom * 2.0f / 3.0f;
      switch (direction)
      {
         // At 15 by 9 the outline runs from the centre (7.5, 4.5) up to (7.5, 0), then to (15, 8)
         // and (0, 8), and closes back to the centre.
         case ARROW_UP:
            path.moveTo(one_half_x, one_half_y);
            path.lineTo(one_half_x, top);
            path.lineTo(right, bottom - 1);
            path.lineTo(left, bottom - 1);
            path.closePath();
            g2.setPaint(new GradientPaint(one_third_x, one_third_y,
               SystemColor.controlLtHighlight, right, bottom - 1,
               SystemColor.controlShadow));
            g2.fill(path);
            // A dark base, a shadowed right edge and a highlighted left edge give the arrow a
            // raised look.
            g2.setColor(SystemColor.controlDkShadow);
            g2.draw(new Line2D.Float(left, bottom - 1, right, bottom - 1));
            g2.setColor(SystemColor.controlShadow);
            g2.draw(new Line2D.Float(one_half_x, 0, right, bottom - 1));
            g2.setColor(SystemColor.controlLtHighlight);
            g2.draw(new Line2D.Float(left, bottom - 1, one_half_x, top));
            break;
         case ARROW_DOWN:
            // The shaft spans the middle third of the width from the top down to two thirds of the
            // height, and the head widens to the full width with its tip at the bottom centre.
            path.moveTo(one_third_x, top);
            path.lineTo(one_third_x, two_third_y);
            path.lineTo(left, two_third_y);
            path.lineTo(one_half_x, bottom - 1);
            path.lineTo(right - 1, two_third_y);
            path.lineTo(two_third_x, two_third_y);
            path.lineTo(two_third_x, top);
            path.closePath();
            g2.setPaint(new GradientPaint(left, top, Color.black, 0, bottom,
               SystemColor.controlShadow));
            g2.setColor(Color.yellow);
            g2.fill(path);
            // Reset so that only the left shoulder, the shaft's top and right side and the right
            // shoulder are stroked next.
            path.reset();
            path.moveTo(left, two_third_y);
            path.lineTo(one_third_x, two_third_y);
            path.moveTo(one_third_x, top);
            path.lineTo(two_third_x, top);
            path.lineTo(two_third_x, two_third_y);
            path.lineTo(right - 1, two_third_y);
            g2.setColor(SystemColor.black);
            g2.draw(path);
            g2.draw(new Line2D.Float(one_half_x, bottom - 1, right - 1,
               two_third_y));
            g2.draw(new Line2D.Float(one_third_x, two_third_y, one_third_x,
               top));
            // The closing strokes draw the head's left edge from the tip.
            path.reset();
            path.moveTo(one_half_x, bottom - 1);
            path.lineTo(left, two_third_y);
            path.moveTo(right - 1, two_third_y);
            g2.draw(path);
            break;
         // The shaft spans the middle third of the height from the right edge to one third across,
         // and the head's tip sits at the left edge's centre.
         case ARROW_LEFT:
            path.moveTo(right - 1, one_third_y);
            path.lineTo(one_third_x, one_third_y);
            path.lineTo(one_third_x, top);
            path.lineTo(left, one_half_y);
            path.lineTo(one_third_x, bottom - 1);
            path.lineTo(one_third_x, two_third_y);
            path.lineTo(right - 1, two_third_y);
            path.closePath();
            g2.setPaint(new GradientPaint(left, top, Color.black, 0, bottom,
               SystemColor.controlShadow));
            g2.setColor(Color.yellow);
            g2.fill(path);
            // The outline is stroked in several separate pieces, each built after a reset.
            path.reset();
            path.moveTo(one_third_x, top);
            path.lineTo(one_third_x, one_third_y);
            path.moveTo(right - 1, one_third_y);
            path.lineTo(right - 1, two_third_y);
            path.lineTo(one_third_x, two_third_y);
            path.lineTo(one_third_x, bottom - 1);
            g2.setColor(SystemColor.black);
            g2.draw(path);
            g2.draw(new Line2D.Float(left, one_half_y, one_third_x, bottom - 1));
            path.reset();
            path.moveTo(left, one_half_y);
            path.lineTo(one_third_x, top);
            path.moveTo(one_third_x, one_third_y);
            path.lineTo(right - 1, one_third_y);
            g2.draw(path);
            break;
         case ARROW_RIGHT:
         // Any unknown direction also lands here, so the constructor never leaves the image blank.
         default:
            // First build the outline
            path.moveTo(left, one_third_y);
            path.lineTo(two_third_x, one_third_y);
            path.lineTo(two_third_x, top);
            path.lineTo(right - 1, one_half_y);
            path.lineTo(two_third_x, bottom - 1);
            path.lineTo(two_third_x, two_third_y);
            path.lineTo(left, two_third_y);
            path.closePath();
            g2.setPaint(new GradientPaint(left, top, Color.black, 0, bottom,
               SystemColor.controlShadow));
            g2.setColor(Color.yellow);
            g2.fill(path);
            // The lower shaft side and lower head edge are stroked first, then the upper head edge
            // and the remaining shaft sides.
            path.reset();
            path.moveTo(left, two_third_y);
            path.lineTo(two_third_x, two_third_y);
            path.moveTo(two_third_x, bottom - 1);
            path.lineTo(right - 1, one_half_y);
            g2.setColor(Color.black);
            g2.draw(path);
            g2.draw(new Line2D.Float(right - 1, one_half_y, two_third_x,
               top));
            path.reset();
            path.moveTo(two_third_x, top);
            path.lineTo(two_third_x, one_third_y);
            path.lineTo(left, one_third_y);
            path.lineTo(left, two_third_y);
            path.moveTo(two_third_x, two_third_y);
            path.lineTo(two_third_x, bottom - 1);
            g2.draw(path);
            break;
      }
   }
}

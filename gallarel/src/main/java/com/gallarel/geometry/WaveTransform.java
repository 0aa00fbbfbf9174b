/*
 * Pushes every point of a shape up or down by a sine of its horizontal position while leaving x
 * unchanged. The wavelength is either given directly or derived per shape, so that a given number
 * of whole waves spans the shape's bounds. transformImpl copies each path segment into a new
 * GeneralPath and offsets the y of all the segment's points, including control points; close
 * segments pass through unchanged.
 */
package com.gallarel.geometry;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class WaveTransform extends AbstractTransform
{
   private float wavelength;
   private float amplitude;
   /**
    * Selects whether wavelength or count decides the wave length; only the field for the chosen
    * constructor is set.
    */
   private boolean useWavelength;
   private int count;

   /**
    * The count must be positive, because the wavelength is later found by dividing the bounds
    * width by it.
    */
   public WaveTransform( int count, float amplitude )
   {
      if( count <= 0 )
         throw new IllegalArgumentException();
      this.count = count;
      this.amplitude = amplitude;
      useWavelength = false;
   }

   /**
    * The wavelength must be positive. The amplitude may have any sign, and a negative amplitude
    * inverts the wave.
    */
   public WaveTransform( float wl, float amplitude )
   {
      if( wl <= 0 )
         throw new IllegalArgumentException();
      wavelength = wl;
      this.amplitude = amplitude;
      useWavelength = true;
   }

   public Shape transformImpl( Shape s )
   {
      PathIterator pi = s.getPathIterator(null);

      Rectangle r = s.getBounds();
      float wl = wavelength;
      // For example, a shape 200 wide with count 4 gets a wavelength of 50.
      if( !useWavelength )
         wl = (float)r.width/(float)count;
      // The phase is anchored at the left edge of the bounds, so a point there gets no offset and
      // a point at r.x + wl/4 gets the full amplitude.
      float x = r.x;
      int segtype;
      float[] pnts= new float[6];
      GeneralPath gp = new GeneralPath();
      for( ;!pi.isDone(); pi.next() )
      {
         segtype = pi.currentSegment(pnts);
         switch( segtype )
         {
            case PathIterator.SEG_MOVETO:
               // Only the segment's own points move, so a straight segment stays straight between
               // its displaced endpoints.
               gp.moveTo(pnts[0],pnts[1] +
                         amplitude*(float)Math.sin(((pnts[0] - x)/wl)*
                                                   (float)(2*Math.PI)));
               break;
            case PathIterator.SEG_LINETO:
               gp.lineTo(pnts[0],pnts[1] +
                         amplitude*(float)Math.sin(((pnts[0] - x)/wl)*
                                                   (float)(2*Math.PI)));
               break;
            case PathIterator.SEG_QUADTO:
               gp.quadTo(pnts[0],pnts[1] +
                         amplitude*(float)Math.sin(((pnts[0] - x)/wl)*
                                                   (float)(2*Math.PI)),pnts[2],pnts[3] +
                         amplitude*(float)Math.sin(((pnts[2] - x)/wl)*
                                                   (float)(2*Math.PI)));
               break;
            case PathIterator.SEG_CUBICTO:
               gp.curveTo(pnts[0],pnts[1] +
                         amplitude*(float)Math.sin(((pnts[0] - x)/wl)*
                                                   (float)(2*Math.PI)),pnts[2],pnts[3] +
                         amplitude*(float)Math.sin(((pnts[2] - x)/wl)*
                                                   (float)(2*Math.PI)),pnts[4],pnts[5] +
                         amplitude*(float)Math.sin(((pnts[4] - x)/wl)*
                                                   (float)(2*Math.PI)));
               break;
            case PathIterator.SEG_CLOSE:
               gp.closePath();
               break;
            default:
               // The five cases above cover every segment type PathIterator defines.
               throw new Error("Illegal seg type : " + segtype );
         }
      }
      return gp;
   }
}

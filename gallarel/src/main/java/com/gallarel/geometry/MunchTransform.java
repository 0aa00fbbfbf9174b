package com.gallarel.geometry;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Chops a shape into short straight pieces, no piece longer than the given length. The bend and
 * wave transforms only move the points of a path, so a shape is munched before them to make long
 * lines and curves follow the bend. Curves are first flattened to within a quarter of the length.
 */
public class MunchTransform extends AbstractTransform
{
   private float length;

   /**
    * @param length the longest piece, in the shape's own units; must be above 0
    */
   public MunchTransform( float length )
   {
      this.length = length;
   }

   public Shape transformImpl( Shape s )
   {
      PathIterator pi = s.getPathIterator(null, length/4f);

      int segtype;
      float[] pnts= new float[6];
      // start of the current subpath and the last point reached
      float moveX=0, moveY=0, lastX=0, lastY=0;
      GeneralPath gp = new GeneralPath(pi.getWindingRule());
      for( ;!pi.isDone(); pi.next() )
      {
         segtype = pi.currentSegment(pnts);
         switch( segtype )
         {
            case PathIterator.SEG_MOVETO:
               gp.moveTo(pnts[0],pnts[1]);
               moveX = lastX = pnts[0];
               moveY = lastY = pnts[1];
               break;
            case PathIterator.SEG_LINETO:
               munchLine( gp, lastX, lastY, pnts[0], pnts[1] );
               lastX = pnts[0];
               lastY = pnts[1];
               break;
            case PathIterator.SEG_CLOSE:
               // the closing edge is munched too, so it bends with the rest
               munchLine( gp, lastX, lastY, moveX, moveY );
               gp.closePath();
               lastX = moveX;
               lastY = moveY;
               break;
            default:
               throw new Error("Illegal seg type : " + segtype );
         }
      }
      return gp;
   }

   /**
    * Adds the line from x0,y0 to x1,y1 as equal pieces of at most the munch length.
    */
   private void munchLine( GeneralPath gp, float x0, float y0, float x1, float y1 )
   {
      float dx = x1 - x0;
      float dy = y1 - y0;
      int n = (int)Math.ceil( Math.sqrt( dx*dx + dy*dy )/length );
      for( int i=1;i<=n;i++ )
         gp.lineTo( x0 + dx*i/n, y0 + dy*i/n );
   }
}

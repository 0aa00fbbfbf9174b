/*
 * Bends a shape around a circular arc so that its bounding box is wrapped onto a ring sector of
 * the given angle. transformImpl derives the circle's radius and a stretch factor from the shape's
 * bounds. It then walks the path, sends every segment's points through applyBump in place, and
 * rebuilds the result as a new GeneralPath. A negative angle measures the bend from the top edge
 * instead of the bottom and flips its direction.
 */
package com.gallarel.geometry;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

public class BumpTransform extends AbstractTransform
{
   /**
    * Magnitude of the arc angle in radians, kept in (0, 2π]; for example, 3π reduces to π.
    */
   private float angle;
   private int direction = 1;
   
   public BumpTransform( float angle )
   {
      if( angle < 0 ) 
         direction = -1;
      // A zero remainder becomes a full circle, so that the later R = width / angle never divides
      // by zero.
      this.angle = Math.abs( angle )%((float)(Math.PI*2));
      if( this.angle == 0 )
         this.angle = (float)(Math.PI*2);
   }
   
   /**
    * Rewrites n (x, y) pairs in pnts in place, turning each point's horizontal offset from midX
    * into an angle on a circle and its distance from the reference edge into extra radius.
    */
   private final void applyBump( float midX, float maxY, 
                                 float r, float sX, float sY, 
                                 float pnts[],  //x,y*n
                                 int n )
   {
       float tX,tY,tOut;
       float diffx,diffy,angle;
       
       tX=tY=tOut=diffx=diffy=angle=0;
       for( int i=0;i<n;i++ )
       {
           diffx = pnts[i*2] - midX; //dist from center
           diffy = direction*(maxY - pnts[i*2+1]); //dist from bottom of shape
           
           tOut = r+diffy;//dist from center of circle
           // scaleX grows linearly from 1 at the reference edge to sX at distance sY. Given how
           // transformImpl picks r and sX, scaleX / tOut always equals 1 / r, so a point's angle
           // depends only on its x offset and vertical lines stay radial.
           float scaleX = 1+(diffy/sY)*(sX-1); //scaling factor along x axis
           angle= (scaleX*diffx)/tOut;
           
           pnts[i*2] = midX + tOut*(float)Math.sin( angle );
           pnts[i*2+1] += direction*tOut*(1 - (float)Math.cos( angle ));
       }
   }
   
   public Shape transformImpl( Shape s )
   {
      PathIterator pi = s.getPathIterator(null);

      Rectangle r = s.getBounds();
      float midX = r.x + r.width/2f;
      float maxY = r.y + r.height;
      float sY = r.height;
      
       // With direction -1, the top edge is the reference edge, so diffy becomes the distance
       // below the top.
       if( direction == -1 )
           maxY = r.y;
      // R makes the box's width equal the arc length at the reference edge. sX is (R + height) /
      // R, the stretch needed on the far edge. For example, width 100, height 20 and angle π/2
      // give R ≈ 63.66 and sX ≈ 1.31.
      float R = r.width/angle;
      float sX = (R + r.height)*angle/r.width;

      int segtype;
      // Six floats hold the three points of a cubic segment, the largest segment PathIterator
      // reports.
      float[] pnts= new float[6];
      GeneralPath gp = new GeneralPath();
      for( ;!pi.isDone(); pi.next() )
      {
         segtype = pi.currentSegment(pnts);
         switch( segtype )
         {
            case PathIterator.SEG_MOVETO:
                applyBump( midX, maxY, R, sX, sY, pnts, 1 );
                gp.moveTo(pnts[0],pnts[1]);
               break;
            case PathIterator.SEG_LINETO:
                applyBump( midX, maxY, R, sX, sY, pnts, 1 );
                gp.lineTo(pnts[0],pnts[1]);
               break;
            case PathIterator.SEG_QUADTO:
                applyBump( midX, maxY, R, sX, sY, pnts, 2 );
               gp.quadTo(pnts[0],pnts[1],pnts[2],pnts[3]);
               break;
            case PathIterator.SEG_CUBICTO:
               applyBump( midX, maxY, R, sX, sY, pnts, 3 );
               gp.curveTo(pnts[0],pnts[1],pnts[2],pnts[3],pnts[4],pnts[5]);
               break;
            case PathIterator.SEG_CLOSE:
               gp.closePath();
               break;
            default:
               throw new Error("Illegal seg type : " + segtype );
         }
      }
      return gp;
   }
}

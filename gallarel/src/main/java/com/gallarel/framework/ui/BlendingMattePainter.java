/*
 * Fills the painted area with a Paint, as MattePainter does, but draws it through an optional
 * BlendComposite so that the fill mixes with what is beneath it.
 */
package com.gallarel.framework.ui;

import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;

import org.jdesktop.swingx.graphics.BlendComposite;
import org.jdesktop.swingx.painter.MattePainter;

public class BlendingMattePainter extends MattePainter
{
   private BlendComposite blendMode;
   
   public BlendingMattePainter(Paint paint, BlendComposite mode)
   {
      super(paint);
      setBlendMode(mode);
   }
   
   public BlendComposite getBlendMode()
   {
      return blendMode;
   }
   
   public void setBlendMode(BlendComposite mode)
   {
      this.blendMode = mode;
   }
   
   /**
    * A null blendMode paints with the current composite. Afterwards the previous composite is
    * restored, so later painting on g is unaffected.
    */
   @Override
   public void doPaint(Graphics2D g,
                       Object component, int width, int height)
   {
      Graphics2D g2 = g;
      Composite oldComposite = g2.getComposite();
      if(blendMode != null)
         g2.setComposite(blendMode);
      super.doPaint(g2, component, width, height);
      g2.setComposite(oldComposite);
   }
}

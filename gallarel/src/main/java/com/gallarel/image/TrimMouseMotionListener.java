/*
 * Forwards mouse move and drag events unchanged to the ImageManager given at construction.
 */
package com.gallarel.image;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class TrimMouseMotionListener extends MouseMotionAdapter
{
   private ImageManager target = null;

   /**
    * The target is set only here; a null one makes every forwarded event throw
    * NullPointerException.
    */
   TrimMouseMotionListener( ImageManager t )
   {
      target = t;
   }

   public final void mouseMoved(MouseEvent evt)
   {
      target.this_mouseMoved(evt);
   }

   // this_mouseDragged already handles repainting
   public final void mouseDragged(MouseEvent evt)
   {
      target.this_mouseDragged(evt);
   }
}

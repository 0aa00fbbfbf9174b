/*
 * Forwards mouse press and release events to the ImageManager given at construction; clicks and
 * enter/exit events keep MouseAdapter's empty defaults.
 */
package com.gallarel.image;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class TrimMouseListener extends MouseAdapter
{
   private ImageManager target = null;

   TrimMouseListener( ImageManager t )
   {
      target = t;
   }

   public final void mousePressed(MouseEvent evt)
   {
      target.this_mousePressed(evt);
   }

   public final void mouseReleased(MouseEvent evt)
   {
      target.this_mouseReleased(evt);
   }
}

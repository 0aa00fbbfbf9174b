/*
 * Forwards mouse move and drag events to the ImageManager it was built with; dragging moves the
 * box or stretches the crop rectangle.
 */
package com.gallarel.image;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

      class ImageManager_this_mouseMotionAdapter extends MouseMotionAdapter {
       ImageManager adaptee;

      ImageManager_this_mouseMotionAdapter(ImageManager adaptee) {
        this.adaptee = adaptee;
      }
      public void mouseMoved(MouseEvent e) {
        adaptee.this_mouseMoved(e);
      }
      public void mouseDragged(MouseEvent e) {
          adaptee.this_mouseDragged(e);
      }

    }

/*
 * Forwards mouse press and release events to the ImageManager it was built with, which holds all
 * the box state and handles them.
 */
package com.gallarel.image;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

     class ImageManager_this_mouseAdapter extends MouseAdapter {
       ImageManager adaptee;

      ImageManager_this_mouseAdapter(ImageManager adaptee) {
        this.adaptee = adaptee;
      }
      public void mousePressed(MouseEvent e) {
        adaptee.this_mousePressed(e);
      }
      public void mouseReleased(MouseEvent e) {
          adaptee.this_mouseReleased(e);
      }
    }

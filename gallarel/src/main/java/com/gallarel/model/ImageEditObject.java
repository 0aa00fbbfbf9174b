package com.gallarel.model;

import java.awt.Rectangle;

/**
 * Holds an object's state before one image edit. Which fields are set depends on the constructor
 * used.
 */
public class ImageEditObject {

  public int type;
  public Rectangle r;
  public float o;
  public Rectangle cropBoundary;
  public int variation;

  /**
   * Constructor
   * 
   * @param type The type of edit
   */
  public ImageEditObject(int type, int variation) {
    this.type = type;
    this.variation = variation;
  }

  /**
   * Constructor
   * 
   * @param type The type of edit.
   * @param r The objects previous location.
   */
  public ImageEditObject(int type, Rectangle r) {
    this.type = type;
    this.r = r;
  }

  /**
   * Constructor
   * 
   * @param type The type of edit.
   * @param r The objects previous location.
   * @param cropBoundary The objects previous clip boundary.
   */
  public ImageEditObject(int type, Rectangle r, Rectangle cropBoundary) {
    this.type = type;
    this.r = r;
    this.cropBoundary = cropBoundary;
  }

  public ImageEditObject(int type, float o) {
    this.type = type;
    this.o = o;
  }

  /**
   * Clears only r, type and o. cropBoundary and variation keep their values.
   */
  void clean() {
    this.r = null;
    this.type = 0;
    this.o = 0;
  }//end Method clean()

}//end Class ImageEditObject

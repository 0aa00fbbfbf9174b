/*
 * Holds matte settings (colour, border width, optional outline) and the size of the framed object,
 * and paints the matte as a filled rectangle extending matteWidth pixels beyond the object on
 * every side. setObjWidth and setObjHeight must be called before drawMatte, since drawMatte uses
 * whatever size is stored.
 */
package com.gallarel.model;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

public class MatteObject {
    private Color matteColor = Color.WHITE;
    private boolean outlineMatte = false;
    /**
     * Border thickness in pixels added on each side of the object.
     */
    private int matteWidth = 4;

    /**
     * Zero until set, in which case the matte is just a 2*matteWidth square.
     */
    private int objW;
    private int objH;

    /** Creates a new instance of MatteObject */
    public MatteObject() {
    }

    public void setMatteColor( Color color ) {
        matteColor = color;
    }

    public Color getMatteColor() {
        return matteColor;
    }

    public void setOutline( boolean value ) {
        outlineMatte = value;
    }

    public boolean getOutline() {
        return outlineMatte;
    }

    public void setMatteWidth( int width ) {
        matteWidth = width;
    }

    public int getMatteWidth() {
        return matteWidth;
    }

    public void setObjWidth( int width ) {
        objW = width;
    }

    public void setObjHeight( int height ) {
        objH = height;
    }

    public void drawMatte( Graphics g, int objX, int objY ) {
        Graphics2D g2 = (Graphics2D) g;
        // Compute the new boundary for the matte outline
        Rectangle matte =
                new Rectangle( objX - matteWidth, objY - matteWidth,
                2 * matteWidth + objW, 2 * matteWidth + objH );

        // draw
        g2.setColor( matteColor );
        // The object itself must be painted after this call, since the fill covers its whole area
        // too.
        g2.fill( matte );
        // Draw a black outline around the matte if enabled
        if ( outlineMatte ) {
            // Save original stroke for later use
            Stroke oldStroke = g2.getStroke();
            // A 1-pixel butt-capped, mitred stroke gives sharp outline corners; the colour is left
            // black afterwards.
            Stroke stroke =
                    new BasicStroke( 1, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER );
            g2.setStroke( stroke );

            g2.setColor( Color.BLACK );
            g2.draw( matte );

            // Restore original stroke to the g2d object
            g2.setStroke( oldStroke );
        }

    }

    @Override
    public String toString() {
        String ret =
                "Outline = " + outlineMatte + " Width " + matteWidth + " Color " + matteColor.toString();
        return ret;

    }

}

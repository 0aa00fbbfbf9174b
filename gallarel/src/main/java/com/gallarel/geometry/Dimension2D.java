/*
 * Double-precision concrete dimension nested in an abstract subclass of the AWT Dimension2D. It
 * stores width and height as plain fields and prints them as a coordinate pair.
 */
package com.gallarel.geometry;

public abstract class Dimension2D extends java.awt.geom.Dimension2D
{ 

public static class Double extends Dimension2D
{
    private double width;
    private double height;
    
    public Double() 
    {
        width = 0;
        height = 0;
    }
    
    /**
     * Copies the values of another dimension through the AWT-typed setSize.
     */
    public Double( Dimension2D d ) 
    {
        setSize( d );
    }

    public Double( double width, double height ) 
    {
        setSize( width, height );
    }
    
    public double getHeight() 
    {
        return height;
    }
    
    public double getWidth() 
    {
        return width;
    }

     public void setSize(java.awt.geom.Dimension2D d) 
     {
         width = d.getWidth();
         height = d.getHeight();
     }
     
     public void setSize(double width, double height) 
     {
         this.width = width;
         this.height=height;
     }
     
     public String toString()
     {
        // Formats as "(width,height)", for example "(3.0,4.5)".
        return "(" + width + "," + height + ")";
     }

}

}

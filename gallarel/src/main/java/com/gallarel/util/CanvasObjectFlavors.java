/*
 * Builds, once when the class loads, a JVM-local DataFlavor for each of six canvas model classes,
 * naming the class in the MIME type. The flavors sit in static fields that drag-and-drop code can
 * share and compare.
 */
package com.gallarel.util;

import java.awt.datatransfer.DataFlavor;

/**
 * Contains all the DataFlavors that represent Canvas objects for use in 
 * drag-n-drop operations to the Canvas.
 */
public class CanvasObjectFlavors
{
    public static DataFlavor embellishmentFlavor = null;
    public static DataFlavor shapeFlavor = null;
    public static DataFlavor backgroundFlavor = null;
    public static DataFlavor pageTemplateFlavor = null;
    public static DataFlavor stampFlavor = null;
    public static DataFlavor textArtFlavor = null;
    
    public CanvasObjectFlavors()
    {
    }

    /**
     * The DataFlavor(String) constructor loads the named class and throws ClassNotFoundException
     * if it cannot. All six share one try, so a failure leaves that field and every later one
     * null; for example, a missing ShapeObject leaves only embellishmentFlavor set.
     */
    static
    {
        try
        {
            embellishmentFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.EmbellishObject");

            shapeFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.ShapeObject");

            backgroundFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.BackgroundObject");

            pageTemplateFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.PageTemplate");

            stampFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.StampObject");

            textArtFlavor = new DataFlavor(
                DataFlavor.javaJVMLocalObjectMimeType + 
                ";class=com.gallarel.model.TextArtObject");
        }
        catch (ClassNotFoundException ex)
        {
            ErrorHandler.handleError(ex);
        }
    }
}

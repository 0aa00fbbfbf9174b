package com.gallarel.model;

import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Shape;

import org.junit.Test;

public class TextArtObjectTest {

    @Test
    public void arcShapeBendsStraightEdges() {
        TextArtObject art = new TextArtObject(null);
        art.setPropertyValueBoolean("shapeEnabled", true);
        art.setPropertyValue("shapeType", TextArtObject.SHAPE_TYPE.ARC.name());
        art.setPropertyValueDouble("shapeArcAngle", Math.PI);

        // A bar like the stroke of an "I" or "-": only long straight edges.
        Shape warped = art.warpShape(new Rectangle(0, 0, 200, 20));
        Rectangle b = warped.getBounds();
        // Bent over half a circle the bar rises to about a third of its width.
        assertTrue("not bent: " + b, b.height > 60);
    }
}

package com.gallarel.model.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageEffectsTest {

    @Test
    public void colorizeTintsAndKeepsTransparency() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0x00000000);   // clear background of an embellishment
        img.setRGB(1, 0, 0xFF808080);   // mid grey

        BufferedImage out = ImageEffects.applyEffect(img, 18, 0x3366CC);

        assertEquals(0, out.getRGB(0, 0) >>> 24);
        assertEquals(0xFF3366CC, out.getRGB(1, 0));
    }
}

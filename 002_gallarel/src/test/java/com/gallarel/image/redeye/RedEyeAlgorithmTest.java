package com.gallarel.image.redeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class RedEyeAlgorithmTest {

    private static final Color SKIN = new Color(230, 200, 180);

    private static BufferedImage eye() {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(SKIN);
        g.fillRect(0, 0, 40, 40);
        g.setColor(Color.WHITE);
        g.fillOval(6, 10, 28, 20);
        g.setColor(new Color(200, 30, 60));
        g.fillOval(13, 13, 14, 14);
        g.dispose();
        return img;
    }

    @Test
    public void redPupilIsDarkenedAndSkinIsLeft() {
        BufferedImage out = RedEyeAlgorithm.processImage(eye(), true, RedEyeConstants.RFA_MAX);
        Color pupil = new Color(out.getRGB(20, 20));
        assertTrue("pupil still red: " + pupil, pupil.getRed() < 150);
        Color skin = new Color(out.getRGB(2, 2));
        assertEquals(SKIN.getRed(), skin.getRed(), 2);
        assertEquals(SKIN.getGreen(), skin.getGreen(), 2);
    }
}

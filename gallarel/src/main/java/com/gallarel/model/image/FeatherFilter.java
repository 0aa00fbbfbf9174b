/*
 * Fades an image by drawing it into a new ARGB image, then drawing a mask over it with DstIn. The
 * copy keeps only as much of its alpha as the mask has at each point, and the source is not
 * modified.
 */
package com.gallarel.model.image;

import com.gallarel.util.ShadowUtils;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class FeatherFilter implements ImageFilter {

    @Override
    public BufferedImage processImage(BufferedImage image) {
        int w2 = image.getWidth();
        int h2 = image.getHeight();

        BufferedImage out = new BufferedImage(w2, h2,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D gr = (Graphics2D) out.getGraphics();
        gr.drawImage(image, 0, 0, w2, h2, null);

        BufferedImage mask = ShadowUtils.makeImageMask(w2, h2,
                1f / 20f);
        
        Composite cmp2 = gr.getComposite();

        gr.setComposite(AlphaComposite.DstIn);
        gr.drawImage(mask, 0, 0, w2, h2, null);

        gr.setComposite(cmp2);

        return out;
    }
}

/*
 * Builds a panel whose background is a texture image, read from a class resource and tiled in both
 * directions, with a paint blended on top through BlendingMattePainter in the given blend mode. If
 * the resource is missing or cannot be read, the blend painter is used alone. The given size
 * becomes both the preferred size and the current size.
 */
package com.gallarel.framework.ui;

import com.gallarel.util.ErrorHandler;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.graphics.BlendComposite;
import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.ImagePainter;
import org.jdesktop.swingx.painter.Painter;

/**
 * An extension of the JXPanel that blends a paint on top
 * of a tiled texture image.
 *
 */
@SuppressWarnings("serial")
public class TexturePanel extends JXPanel {


    public TexturePanel(Paint blendPaint , BlendComposite blendMode
                                                , String textureName
                                                , Dimension size ){

        BufferedImage texture = null;
        // getResourceAsStream resolves a name relative to this class's package unless it starts
        // with a slash, and returns null when nothing is found. Try-with-resources closes the
        // stream.
        try (InputStream textureStream = getClass().getResourceAsStream( textureName )) {
            if ( textureStream != null ) {
                texture = ImageIO.read(textureStream);
            }
        }
        catch (IOException ex)          {
            // A read error is reported, and the panel falls back to the blend alone.
            ErrorHandler.handleError(ex);
        }

        ImagePainter texturePainter = null;

        if ( texture != null) {
            texturePainter = new ImagePainter(texture);
            texturePainter.setHorizontalRepeat(true);
            texturePainter.setVerticalRepeat(true);
        }

        BlendingMattePainter blendPainter = new BlendingMattePainter(blendPaint , blendMode);

        // paint the blend on top of the texture
        if ( texturePainter != null ){
            // CompoundPainter paints in array order, so the blend is drawn over the texture.
            CompoundPainter<JXPanel> compound = new CompoundPainter<JXPanel>(new Painter[]{texturePainter, blendPainter});
            setBackgroundPainter(compound);
        }
        else {
            setBackgroundPainter(blendPainter);
        }

        setPreferredSize(size);
        setSize(size);

    }
}

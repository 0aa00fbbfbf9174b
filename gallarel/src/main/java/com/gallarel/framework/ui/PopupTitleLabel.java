package com.gallarel.framework.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

import javax.swing.JLabel;

import org.jdesktop.fuse.ResourceInjector;

/**
 * This JLabel class lets you draw titles with highlights around them and automatically
 * get anti-aliasing for a smooth look that doesn't require too much coding.
 */
public class PopupTitleLabel extends JLabel {

    private Color textColor;
    private Color textHighlight;

    public PopupTitleLabel(String text) {
        super(text);
        ResourceInjector.get().inject(this);
    }

    public void setTextColor(Color textColor)
    {
        this.textColor = textColor;
    }

    public Color getTextColor()
    {
        return textColor;
    }

    public void setTextHighlight(Color textHighlight)
    {
        this.textHighlight = textHighlight;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // When the platform provides desktop font hints, they are added on top of plain
        // antialiasing.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Map desktopHints = (Map) Toolkit.getDefaultToolkit()
                .getDesktopProperty("awt.font.desktophints");
        if (desktopHints != null)
            g2.addRenderingHints(desktopHints);

        float myAlpha = 0.80f;
        int size = 3;

        PopupTitleLabel c = this;
        Composite oldAlphaComposite = g2.getComposite();

        float alpha = 1.0f;

// Store the original alpha in order to restore later:
        if (oldAlphaComposite instanceof AlphaComposite) {
            AlphaComposite a = (AlphaComposite) oldAlphaComposite;

            // Only an existing SRC_OVER composite passes on its alpha. Any other leaves the shadow
            // at full strength.
            if (a.getRule() == AlphaComposite.SRC_OVER) {
                alpha = a.getAlpha();
            }
        }
        // To draw a textual drop shadow, we'll first use the given colour ...
        g2.setFont(c.getFont());
        FontMetrics fm = g2.getFontMetrics();
        int height = fm.getAscent();
        int descent = (fm.getHeight() - height) / 2;

        g2.setColor(c.textHighlight);
        double translateX = c.getInsets().left + 2.0;
        double translateY = 2 + descent - 3.0;

        g2.translate(translateX, translateY);

        // If sizeof( shadow ) == 3, we need a 7x7 grid:
        float relativeAlpha = myAlpha;

        // The highlight is drawn 49 times, in a 7x7 grid of offsets from -3 to 3 around the text.
        for (int x = -size; x <= size; ++x) {
            for (int y = -size; y <= size; ++y) {
                // The closer to the origin, the more opaque:
                float f = x * x + y * y;

                // The center weight is 0.8, and other weights fall off as 1/(2.4·d²). Distance² 1
                // gives about 0.42, 2 about 0.21 and 18 about 0.02, each scaled by the inherited
                // alpha.
                if (f == 0) {
                    f = 0.8F;
                } else {
                    f = (float) (1.0 / (3.0 * f * myAlpha));
                }
                relativeAlpha = f * alpha;

                if (relativeAlpha > 1.0F) {
                    relativeAlpha = 1.0F;
                }
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, relativeAlpha));
                // Offsets are shifted by size so the grid center matches where the final text is
                // drawn below.
                g2.drawString(c.getText(), x + size, y + size + height);
            }
        }
        // Then we'll reset the graphics context back to its original
        // state, and draw the text again.
        g2.setComposite(oldAlphaComposite);
        g2.setColor(c.textColor);
        g2.drawString(c.getText(), size, size + height);

        //reset transform
        g2.translate(-translateX, -translateY);
    }
}

package com.gallarel.image.redeye;

import java.awt.image.BufferedImage;

/**
 * Colour space helpers used to classify red, white and skin pixels.
 */
public class ColorUtils implements RedEyeConstants {

    /**
     * Convert from RGB to LAB color space and classify each pixel
     * @param image The image to process
     * @param mask The results
     * @param pRFA Lower bound of the a* value for red pixels
     */
    public static final void rgb2Lab(RedEyeImage image, boolean[][][] mask, double pRFA) {

        // L*a*b* switch point. At or below it, the cube root is replaced by the linear segment
        // 7.787*t + 16/116 (0.13793...), which keeps f continuous near black.
        final double T = 0.008856;

        int x, y;
        final int xm = image.getWidth();
        final int ym = image.getHeight();

        final BufferedImage bufferedImage = image.image;

        for (x = xm; --x >= 0;) {
            for (y = ym; --y >= 0;) {

                final int argb = bufferedImage.getRGB(x, y);

                final double R = ((argb >> 16) & 0xFF) / 255.0;
                final double G = ((argb >> 8) & 0xFF) / 255.0;
                final double B = (argb & 0xFF) / 255.0;

                // Each row sums to 1, so white (1,1,1) gives X = Y = Z = 1 and therefore L = 100,
                // a = b = 0. The reference white is already folded into the coefficients.
                final double X = 0.43395276 * R + 0.37621941 * G + 0.18982783 * B;
                final double Y = 0.212671 * R + 0.715160 * G + 0.072169 * B;
                final double Z = 0.01775791 * R + 0.10947652 * G + 0.87276557 * B;

                final double fX = (X <= T ? 7.787 * X + 0.13793103448 : Math.pow(X, 0.33333333333));
                // The cube root of Y is computed once and shared by fY and L.
                final double fY0 = Math.pow(Y, 0.33333333333);
                final double fY = (Y <= T ? 7.787 * Y + 0.13793103448 : fY0);
                final double L = (Y <= T ? 903.3 * Y : 116.0 * fY0 - 16.0);
                final double fZ = (Z <= T ? 7.787 * Z + 0.13793103448 : Math.pow(Z, 0.33333333333));

                final double a = 500.0 * (fX - fY);
                final double b = 200.0 * (fY - fZ);

                // Ceci est relativement unique
                mask[x][y][0] = (b < RTB) & (b > RFB) & (a > pRFA) & (a < RTA);

                // Layer 1 starts as a copy of the red layer. dilate only adds to it and erode
                // reads it, so layer 0 must be set before this line.
                mask[x][y][1] = mask[x][y][0];

                // Layer 2 marks white and layer 3 marks skin. All bounds are exclusive.
                mask[x][y][2] = (L > WFL) & (L < WTL) & (a > WFA) & (a < WTA) & (b > WFB) & (b < WTB);
                mask[x][y][3] = (L > SFL) & (L < STL) & (a > SFA) & (a < STA) & (b > SFB) & (b < STB);
            }
        }
    }

    /**
     * Turns pixels matching the red thresholds black and all others white.
     * @param c The image to process, changed in place
     */
    static void extractRed(RedEyeImage c) {

        int x, y;
        final int xm = c.getWidth();
        final int ym = c.getHeight();

        final BufferedImage bufferedImage = c.image;

        // Every pixel is overwritten with either black or white, so the input colours are lost.
        for (x = 0; x < xm; x++) {
            for (y = 0; y < ym; y++) {
                final int argb = bufferedImage.getRGB(x, y);

                final int A = (argb >> 8) & 0x0FF;
                final int B = argb & 0x0FF;

                if (A > RFA_MAX && A < RTA && (B > -27 && B < RTB))
                    bufferedImage.setRGB(x, y, 0x000000);
                else
                    bufferedImage.setRGB(x, y, 0x00FFFFFF);
            }
        }
    }
}

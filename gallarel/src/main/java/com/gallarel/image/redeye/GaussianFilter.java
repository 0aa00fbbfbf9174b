package com.gallarel.image.redeye;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class GaussianFilter {

    /**
     * Mask values at or below this ratio are dropped
     */
    private static double MIN_RATIO = 0.01;

    /**
     * doQuickFiltering, blurs the image with a fixed 5x5 Gaussian kernel
     * 
     * @param img
     */
    public static void doQuickFiltering(RedEyeImage img) {
        float[] filter =
            { 0.003f, 0.0133f, 0.0219f, 0.0133f, 0.003f, 0.0133f, 0.0596f, 0.0983f, 0.0596f, 0.0133f,
              0.0219f, 0.0983f, 0.1621f, 0.0983f, 0.0219f, 0.0133f, 0.0596f, 0.0983f, 0.0596f, 0.0133f,
              0.003f, 0.0133f, 0.0219f, 0.0133f, 0.003f };

        // The weights sum to 0.9997, so flat areas keep their value within rounding. EDGE_NO_OP
        // copies the 2-pixel border unblurred.
        Kernel k = new Kernel(5, 5, filter);
        ConvolveOp op = new ConvolveOp(k, ConvolveOp.EDGE_NO_OP, null);
        // ConvolveOp cannot write into its own source, so the result goes to a new image of the
        // same type, which then replaces img.image.
        BufferedImage b = new BufferedImage(img.getWidth(), img.getHeight(), img.image.getType());
        op.filter(img.image, b);
        img.image = b;
    }

    public static void doGaussianFiltering(RedEyeImage img, double sigma, int mask_length) {
        // double sigma used for Gaussian filtering
        // int mask-length used for filtering

        double[] mask = doGaussianMask(sigma, mask_length);
        // Rows are filtered, then columns. The Gaussian is separable, so two 1D passes give the 2D
        // blur.
        doFilteringLByL_Recursive(img, mask);
    }

    /**
     * Averages each value with its two neighbours
     * 
     * @param in
     * @param out
     */
    private static void average3(double[] in, double[] out) {
        int n = in.length;
        out[0] = (in[0] + 2 * in[1]) / 3f;
        for (int k = 1; k < n - 1; ++k)
            out[k] = (in[k - 1] + in[k] + in[k + 1]) / 3f;

        out[n - 1] = (in[n - 1] + 2 * in[n - 2]) / 3f;
    }

    /**
     * doGaussianMask
     * 
     * @param sigma
     * @param mask_length
     * @return Gaussian mask
     */
    public static double[] doGaussianMask(double sigma, int mask_length) {
        // this mask is normalized, sum(y_i)=1;

        // first, pick the value above a given threshold
        // keep the sum, normalize, then store the result

        int nbElements = 0;
        // Holds taps for x = -mask_length..mask_length, with the centre at index mask_length.
        double[] MaskT = new double[2 * mask_length + 1];

        for (int i = 0; i < MaskT.length; i++) {
            final double x = i - mask_length;
            MaskT[i] =
                    (1 / (sigma * Math.sqrt(2 * Math.PI))) * Math.exp(-(x * x) / (2 * sigma * sigma));

            // Example with sigma 1: the taps 0.3989, 0.2420 and 0.0540 pass, and 0.0044 at |x| = 3
            // is dropped.
            if (MaskT[i] > MIN_RATIO)
                nbElements++;
        }

        // threshold fixed in advance
        // thus, we copy everything above the threshold and normalize.
        double[] Mask0 = new double[nbElements];
        int increment = 0;

        // The Gaussian is symmetric and falls with |x|, so the kept taps are contiguous, odd in
        // number and centred, as doFilteringL expects.
        for (int i = 0; i < MaskT.length; i++) {
            if (MaskT[i] > MIN_RATIO)
                Mask0[increment++] = MaskT[i];
        }

        // For sigma 1 the five kept taps sum to 0.9909, so the centre becomes 0.4026. If no tap
        // passes (from sigma about 39.9 up), the mask is empty and filtering yields zeros.
        double sum = 0;
        for (int i = 0; i < Mask0.length; i++)
            sum += Mask0[i];
        for (int i = 0; i < Mask0.length; i++)
            Mask0[i] /= sum;

        return Mask0;
    }

    /**
     * doFilteringLByL_Recursive, filters all rows, then all columns
     * 
     * @param img
     * @param mask
     */
    public static void doFilteringLByL_Recursive(RedEyeImage img, double[] mask) {

        final int nx = img.getWidth();
        final int ny = img.getHeight();

        // get and process rows
        double[] rowin = new double[nx];
        // Buffers are reused for every row, and the column buffers below for every column.
        double[] rowout = new double[nx];

        for (int y = 0; y < ny; y++) {
            img.getRow(y, rowin);
            doFilteringL(rowin, rowout, mask);
            img.putRow(y, rowout);
        }

        // get and process columns
        double[] colin = new double[ny];
        double[] colout = new double[ny];

        for (int x = 0; x < nx; x++) {
            img.getColumn(x, colin);
            doFilteringL(colin, colout, mask);
            img.putColumn(x, colout);
        }
    }

    /**
     * Do a mirrored filtering
     * 
     * @param vin
     * @param vout
     * @param mask
     */
    private static void doFilteringL(double[] vin, double[] vout, double[] mask) {
        // vin and vout must be different arrays, since each output reads several inputs.
        for (int i = 0; i < vin.length; i++) {
            vout[i] = 0;

            for (int j = 0; j < mask.length; j++) {
                // (mask.length - 1) / 2 centres the mask. With 5 taps, output i reads i-2..i+2.
                vout[i] += mirror(vin, i + j - (mask.length - 1) / 2) * mask[j];
            }
        }
    }

    /**
     * Return a mirrored value, if it's negative or above, mirror it
     * 
     * @param t
     * @param m
     * @return new pos
     */
    static double mirror(double[] t, int m) {
        final int N = t.length;
        // Reflects about both ends without repeating the edge sample: with N = 5, -1 maps to 1 and
        // 5 maps to 3. Needs N >= 2, because with N = 1 the modulus is 0 and % throws
        // ArithmeticException.
        m = Math.abs(m);
        m %= 2 * N - 2;
        if (m > N - 1)
            m = 2 * (N - 1) - m;
        return t[m];
    }
}

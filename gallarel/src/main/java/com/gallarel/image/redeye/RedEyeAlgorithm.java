package com.gallarel.image.redeye;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * Detects red eye zones and desaturates them.
 * 
 */
public class RedEyeAlgorithm implements RedEyeConstants {

    /**
     * Process the Red Eye image
     * 
     * @param pImage
     *            The image to process
     * @param bDoErosion
     *            Whether to erode the mask and filter the detected zones
     * @param pRedSensitivity
     *            Lower bound of the a* value for red pixels
     * @return The processed image
     */
    public static BufferedImage processImage(BufferedImage pImage, boolean bDoErosion,
                                             double pRedSensitivity) {

        // A null image gives null.
        if (pImage != null) {

            // 0. Wrap image
            RedEyeImage image = new RedEyeImage(pImage);

            // 1. Clone source image: corrected output
            final RedEyeImage corrected = image.cloneImage();

            // 2. the mask will be used once in order to scale from
            // a boolean array to an integer array
            final RedEyeImage finalMask = image.cloneImage();

            // 3. create threshold map
            boolean mask[][][] = new boolean[image.getWidth()][image.getHeight()][5];
            // Layers are 0 red, 1 red copy for dilation, 2 white and 3 skin. Dilate writes layer 1
            // from layer 0, and erode writes layer 0 back from layer 1, so together they close
            // small gaps in the red mask. Without erosion, layer 0 is still the raw red test.
            ColorUtils.rgb2Lab(image, mask, pRedSensitivity);

            // 4. dilate all thresholds
            dilate(mask);

            // 5. global erosion
            if (bDoErosion) {
                // 5.1 Erosion of global thresholds
                erode(mask);

                // 5.2 Merge of thresholds
                finalMask.mergeMask(mask, 0);

                // 6. zonifier...
                final int level = Filler.zonifier(finalMask, 0);

                // 7. Analyse here....
                final double[][] stats = createStats(finalMask, mask, level);

                // 8. Eliminate all red info that is not eye related...
                createFinalMask(finalMask, stats);
            }
            else
                finalMask.mergeMask(mask, 0);

            // 9. Blur final mask and add it to the cloned source
            GaussianFilter.doQuickFiltering(finalMask);
            // The blurred mask softens zone edges, so the correction fades out instead of ending
            // abruptly.
            remove(corrected, finalMask);

            return corrected.image;
        }
        else
            return null;
    }

    /**
     * createFinalMask, turns every zone rejected by the statistics white
     * 
     * @param levelBoard
     * @param stats
     */
    static void createFinalMask(RedEyeImage levelBoard, double[][] stats) {
        final BufferedImage bf = levelBoard.image;
        final int width = bf.getWidth();
        final int height = bf.getHeight();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Only the low 24 bits are compared, so alpha does not affect the level. Every
                // other non-white value must be a zonifier level, since level - 1 indexes stats.
                final int level = bf.getRGB(x, y) & 0xFFFFFF;

                if (level != 0x00FFFFFF) {
                    // levels start at 1, stats at 0
                    if (stats[level - 1][5] == 0.0d) {
                        // White gives alpha 1 in remove, so rejected zones keep their original
                        // colour apart from blur spill.
                        bf.setRGB(x, y, 0x00FFFFFF);
                    }
                }
            }
        }
    }

    /**
     * initArray
     * 
     * @param levelBoard
     * @param nbLevels
     * @return The stats
     */
    static double[][] initArray(RedEyeImage levelBoard, int nbLevels) {
        // Initialize statistic array ------------------------------------

        // this is the following array:
        // 0 Area
        // 1 Perimeter
        // 2 Roundness
        // 3 Skin
        // 4 White
        // 5 Result
        // 6 XMin
        // 7 XMax
        // 8 YMin
        // 9 YMax
        // 10 MinMaxBalance
        // 11 Zone Red

        final double[][] stats = new double[nbLevels][12];
        final int width = levelBoard.getWidth();
        final int height = levelBoard.getHeight();

        // Max/Min Areas
        for (int i = 0; i < nbLevels; i++) {
            // Bounds start inverted (min at the far edge, max at 0), so the first perimeter pixel
            // sets both.
            stats[i][6] = width;
            stats[i][7] = 0.0d;
            stats[i][8] = height;
            stats[i][9] = 0.0d;
        }

        return stats;
    }

    /**
     * airPerimBounds, counts area, perimeter and bounds of each level
     * 
     * @param levelBoard
     * @param stats
     */
    static void airPerimBounds(RedEyeImage levelBoard, double[][] stats) {
        int x, y;
        final int width = levelBoard.getWidth();
        final int height = levelBoard.getHeight();

        /*
         * A pixel with any neighbour of another level is on the perimeter
         */

        for (x = 0; x < width; x++) {
            for (y = 0; y < height; y++) {
                int level = levelBoard.getInt(x, y);

                if (level != 0x00FFFFFF) {
                    stats[level - 1][0]++;

                    // A pixel is on the perimeter if any of its 8 neighbours holds another value.
                    // Bounds are taken from perimeter pixels only, which suffices because a zone's
                    // extreme pixels always touch outside pixels.
                    if (! (levelBoard.getInt(x + 1, y) == level &&
                            levelBoard.getInt(x + 1, y + 1) == level &&
                            levelBoard.getInt(x + 1, y - 1) == level &&
                            levelBoard.getInt(x - 1, y + 1) == level &&
                            levelBoard.getInt(x - 1, y - 1) == level &&
                            levelBoard.getInt(x - 1, y) == level &&
                            levelBoard.getInt(x, y - 1) == level &&
                    levelBoard.getInt(x, y + 1) == level))
                    {
                        // levels start at 1, stats at 0
                        level--;
                        stats[level][1]++;

                        if (x < stats[level][6])
                            stats[level][6] = x;

                        if (x > stats[level][7])
                            stats[level][7] = x;

                        if (y < stats[level][8])
                            stats[level][8] = y;

                        if (y > stats[level][9])
                            stats[level][9] = y;
                    }
                }
            }
        }
    }

    /**
     * Compute Shape Threshold
     * 
     * @param stats
     * @param nbLevels
     */
    static void computeShapeThresholds(double[][] stats, int nbLevels) {
        final double maxRoundness = RedEyeAlgorithm.DEFAULT_ROUNDNESS;

        for (int i = 0; i < nbLevels; i++) {

            // [10] is the box aspect ratio, long side over short, so it is at least 1. Sides are
            // max - min. A straight one-pixel-wide zone gives Infinity, which fails the 5.4 test
            // below.
            if ((stats[i][7] - stats[i][6]) / (stats[i][9] - stats[i][8]) > 1.0)
                stats[i][10] = (stats[i][7] - stats[i][6]) / (stats[i][9] - stats[i][8]);
            else
                stats[i][10] = (stats[i][9] - stats[i][8]) / (stats[i][7] - stats[i][6]);

            // Setup default as True
            stats[i][5] = 1.0d;

            // 4*pi*A/P^2, with P counted in pixels; P is at least 1 since every zone has a
            // perimeter pixel. Example: a filled 5x5 square has A = 25 and P = 16, giving 1.23.
            // Its A/P of 1.56 passes 1.1, and 1/1.23 passes 5.4.
            stats[i][2] = 4 * Math.PI * stats[i][0] / Math.pow(stats[i][1], 2.0);

            // Does the shape have enough area compared to its perimeter?
            if (stats[i][0] / stats[i][1] < maxRoundness)
                stats[i][5] = 0.0d;

            // Is the area within range?
            if (stats[i][0] < 11.0 || stats[i][0] > 1000.0)
                stats[i][5] = 0.0d;

            if (stats[i][10] / stats[i][2] > 5.4)
                stats[i][5] = 0.0d;
        }
    }

    /**
     * This is a simple and not efficient but effective way to do the
     * Classification Step of the Algorithm
     * 
     * @param levelBoard
     *            the board of levels, see Filler.zonifier
     * @param mask
     *            The threshold map.
     * @param nbLevels
     *            Number of levels
     * @return The statistics
     */
    public static double[][] createStats(RedEyeImage levelBoard, boolean[][][] mask, int nbLevels) {
        // NOTE: stats are indexed from 0 while levels start from 1

        final double[][] stats = initArray(levelBoard, nbLevels);
        airPerimBounds(levelBoard, stats);
        computeShapeThresholds(stats, nbLevels);

        final double whiteThreshold = RedEyeAlgorithm.DEFAULT_WHITE_THRESHOLD;
        final double skinThreshold = RedEyeAlgorithm.DEFAULT_SKIN_THRESHOLD;

        for (int i = 0; i < nbLevels; i++) {
            double skin = 0;
            double white = 0;

            // Other shapes keep white = skin = 0 and fail the threshold test below again.
            if (stats[i][5] == 1.0d) // only if valid shape...
            {

                double dx = stats[i][7] - stats[i][6];
                double dy = stats[i][9] - stats[i][8];

                // White test area around the shape
                int xmin = (int) (stats[i][6] - 1.5 * dx);

                if (xmin < 0)
                    xmin = 0;
                int xmax = (int) (stats[i][7] + 1.5 * dx);

                if (xmax > levelBoard.getWidth() - 1)
                    xmax = levelBoard.getWidth() - 1;
                int ymin = (int) (stats[i][8] - .5 * dy);

                if (ymin < 0)
                    ymin = 0;
                int ymax = (int) (stats[i][9] + .5 * dy);

                if (ymax > levelBoard.getHeight() - 1)
                    ymax = levelBoard.getHeight() - 1;

                // This is the window area minus the zone area, and the white percentage is
                // relative to it.
                final double areaWhite = (xmax - xmin) * (ymax - ymin) - stats[i][0];

                for (int x = xmin; x <= xmax; x++) {
                    for (int y = ymin; y <= ymax; y++) {
                        if (mask[x][y][2])
                            stats[i][4]++;
                    }
                }

                // Skin test area around the shape
                xmin = (int) (stats[i][6] - 2.0 * dx);

                if (xmin < 0)
                    xmin = 0;
                xmax = (int) (stats[i][7] + 2.0 * dx);

                if (xmax > levelBoard.getWidth() - 1)
                    xmax = levelBoard.getWidth() - 1;
                ymin = (int) (stats[i][8] - 2.0 * dy);

                if (ymin < 0)
                    ymin = 0;
                ymax = (int) (stats[i][9] + 2.0 * dy);

                if (ymax > levelBoard.getHeight() - 1)
                    ymax = levelBoard.getHeight() - 1;
                // The skin window reaches 2 widths and 2 heights on each side, clamped to the
                // image.
                final double areaSkin = (xmax - xmin) * (ymax - ymin) - stats[i][0];

                for (int x = xmin; x <= xmax; x++) {
                    for (int y = ymin; y <= ymax; y++) {
                        if (mask[x][y][3])
                            stats[i][3]++;

                        if (mask[x][y][2])
                            stats[i][11]++;
                    }
                }

                // Both are percentages of their window. A zone is kept only if white >= 1.7 and
                // skin >= 33.5.
                skin = 100.0 * (stats[i][3] / areaSkin);
                white = 100.0 * (stats[i][4] / areaWhite);
            }

            // Plusieurs facon de reconnaitre la peau rouge, voir en &
            // ou en ||
            if (white < whiteThreshold || skin < skinThreshold)
                stats[i][5] = 0.0d;
        }

        return stats;
    }

    /**
     * erode
     * 
     * @param c2
     * @return Eroded image
     */
    public static final RedEyeImage erode(RedEyeImage c2) {
        int white[] = new int[3];
        // Reads c2 and writes only the copy, so pixels changed in this pass do not affect the rest
        // of it.
        final RedEyeImage c3 = c2.cloneImage();
        for (int x = 1; x < c2.getWidth() - 1; x++) {
            for (int y = 1; y < c2.getHeight() - 1; y++) {

                if (c2.getPixel(x + 1, y)[0] == 255 || c2.getPixel(x + 1, y + 1)[0] == 255
                        || c2.getPixel(x + 1, y - 1)[0] == 255 || c2.getPixel(x - 1, y + 1)[0] == 255
                        || c2.getPixel(x - 1, y - 1)[0] == 255 || c2.getPixel(x - 1, y)[0] == 255
                        || c2.getPixel(x, y - 1)[0] == 255 || c2.getPixel(x, y + 1)[0] == 255) {
                    white[0] = 255;
                    white[1] = 255;
                    white[2] = 255;
                    c3.setPixel(x + 1, y, white);
                }
            }
        }
        return c3;
    }

    /**
     * Erode: keeps a red pixel only if all its dilated neighbours are red
     * 
     * @param mask
     */
    public static final void erode(boolean[][][] mask) {
        // Border rows and columns keep their value. Only layer 1 is read and only layer 0 is
        // written, so updating in place does not feed back within the pass.
        final int xm = mask.length - 1;
        final int ym = mask[0].length - 1;
        for (int x = 1; x < xm; x++) {
            for (int y = 1; y < ym; y++) {
                mask[x][y][0] =
                    mask[x - 1][y + 1][1] &&
                    mask[x - 1][y][1] &&
                    mask[x - 1][y - 1][1] &&
                    mask[x][y + 1][1] &&
                    mask[x][y - 1][1] &&
                    mask[x + 1][y + 1][1] &&
                    mask[x + 1][y][1] &&
                    mask[x + 1][y - 1][1];
            }
        }
    }

    /**
     * Dilates black pixels into their neighbours
     * 
     * @param c
     * @return result of dilatation
     */
    public static final RedEyeImage dilate(RedEyeImage c) {
        // Reads c and writes only the copy, so dilated pixels do not seed further growth in the
        // same pass.
        final RedEyeImage c2 = c.cloneImage();
        int black[] = new int[3];
        for (int x = 1; x < c.getWidth() - 1; x++) {
            for (int y = 1; y < c.getHeight() - 1; y++) {
                if (c.getPixel(x, y)[0] == 0) {
                    black[0] = 0;
                    black[1] = 0;
                    black[2] = 0;
                    c2.setPixel(x + 1, y, black);
                    c2.setPixel(x + 1, y + 1, black);
                    c2.setPixel(x + 1, y - 1, black);
                    c2.setPixel(x, y + 1, black);
                    c2.setPixel(x, y - 1, black);
                    c2.setPixel(x - 1, y, black);
                    c2.setPixel(x - 1, y + 1, black);
                    c2.setPixel(x - 1, y - 1, black);
                }
            }
        }
        return c2;
    }

    public static final void dilate(boolean[][][] mask) {
        final int xm = mask.length - 1;
        final int ym = mask[0].length - 1;
        // Only layer 0 pixels spread and only layer 1 is written, so growth is one pixel per call.
        // Pixels on the image frame never seed.
        for (int x = 1; x < xm; x++) {
            for (int y = 1; y < ym; y++) {
                if (mask[x][y][0]) {
                    mask[x - 1][y + 1][1] = true;
                    mask[x - 1][y][1] = true;
                    mask[x - 1][y - 1][1] = true;
                    mask[x][y + 1][1] = true;
                    mask[x][y - 1][1] = true;
                    mask[x + 1][y + 1][1] = true;
                    mask[x + 1][y][1] = true;
                    mask[x + 1][y - 1][1] = true;
                }
            }
        }
    }

    /**
     * remove, blends each pixel toward a darkened grey, weighted by the mask
     * 
     * @param original
     * @param c4
     */
    public static void remove(RedEyeImage original, RedEyeImage c4) {
        double alpha = 0.0d;
        int[] color = new int[3];

        for (int x = 0; x < c4.getWidth(); x++) {
            for (int y = 0; y < c4.getHeight(); y++) {
                // A white mask value (255) keeps the original colour, and black (0) gives the full
                // grey.
                alpha = Math.pow(c4.getPixel(x, y)[0] / 255.0, 1.0d);
                color = original.getPixel(x, y);

                double mean = (((double) color[0] + (double) color[1] + (double) color[2]) / 3.0) / 255.0;
                // Raising the 0..1 mean to the power 1.8 darkens it: a mean of 0.5 becomes
                // about 0.287, so grey 128 turns to about 73.
                mean = Math.pow(mean, 1.8) * 255.0;

                for (int z = 0; z < 3; z++) {
                    color[z] = (int) ((double) color[z] * alpha + (1.0 - alpha) * mean);
                }
                original.setPixel(x, y, color);
            }
        }
    }

    /**
     * Lets the user pick an image and shows the corrected result
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            // A look-and-feel failure is only printed, and the chooser still opens with the
            // default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        File imageFile = null;

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose Red Eye Image");

        int returnVal = chooser.showOpenDialog(null);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            imageFile = chooser.getSelectedFile();

            try {
                BufferedImage bufferedImage = ImageIO.read(imageFile);
                // RFA_MAX serves as the lower bound of a* for red.
                BufferedImage correctedImage = RedEyeAlgorithm.processImage(bufferedImage, true, RedEyeConstants.RFA_MAX);

                RedEyeImage.display(correctedImage, "");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

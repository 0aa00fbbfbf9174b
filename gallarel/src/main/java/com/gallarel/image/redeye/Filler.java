package com.gallarel.image.redeye;

import java.util.LinkedList;

/**
 * 
 * Filler: a queue based flood filler that labels connected zones.
 * 
 */
public class Filler {

	/** Width of the image being zonified. */
	private static int nx;

	/** Height of the image being zonified. */
	private static int ny;

	/**
	 * doFiller, fills the zone containing (x, y) with dest.
	 * 
	 * @param image
	 * @param x
	 * @param y
	 * @param dest
	 */
	public static void doFiller(RedEyeImage image, int x, int y, int dest) {
		// Only pixels equal to the seed's value spread. dest must differ from it, or painted
		// pixels keep matching and are queued again without end.
		int source = image.getInt(x, y);
		LinkedList<Dot> allDots = new LinkedList<Dot>();
		allDots.add(new Dot(x, y));

		// This is a breadth-first fill with an explicit queue, so zone size is limited by the
		// heap, not by stack depth.
		while (allDots.size() > 0) {
            fillDots(image, source, dest, allDots.removeFirst(), allDots);
		}
	}

	/**
	 * zonifier, gives every zone of colorDetect its own level, starting at 1.
	 * 
	 * @param image
	 * @param colorDetect
	 * @return The number of objects detected
	 */
	public static int zonifier(RedEyeImage image, int colorDetect) {
		// fillDots checks bounds against these, so doFiller only works after zonifier has set them
		// for this image.
		nx = image.getWidth();
		ny = image.getHeight();
		int level = 0;

        int x;
        double v;

		for (int y = 0; y < ny; y++) {
            for (x = 0; x < nx; x++) {

                v = image.getInt(x, y);
                // A filled zone now holds its level, not colorDetect, so it is never seeded twice.
                // Levels count from 1.
                if ((int) v == colorDetect) {
					level++;
					doFiller(image, x, y, level);
				}
			}
		}

		return level;
	}

	/**
	 * fillDots Helper function, fills one dot and queues its matching
	 * neighbours.
	 * 
	 * @param image
	 * @param source
	 * @param dest
	 * @param dot
	 * @param AllDots
	 */
	public static void fillDots(RedEyeImage image, int source, int dest, Dot dot,
			LinkedList<Dot> AllDots) {
		int x = dot.x;
		int y = dot.y;

        // Dots outside the image are dropped unpainted. Only x in 0..nx-1 and y in 0..ny-1 are
        // filled.
        boolean condition =
            ((x >= 0) ? true : false)
            & ((x < nx) ? true : false) 
            & ((y >= 0) ? true : false)
            & ((y < ny) ? true : false);

        if (condition) {
			image.setPixel(x, y, dest);

			// Neighbours are painted when queued, so a pixel that is already queued no longer
			// equals source and is not queued again.
			if (image.getInt(x + 1, y) == source) {
				image.setPixel(x + 1, y, dest);
				AllDots.add(new Dot(x + 1, y));
			}
			if (image.getInt(x - 1, y) == source) {
				image.setPixel(x - 1, y, dest);
				AllDots.add(new Dot(x - 1, y));
			}

			if (image.getInt(x, y + 1) == source) {
				image.setPixel(x, y + 1, dest);
				AllDots.add(new Dot(x, y + 1));
			}
			if (image.getInt(x, y - 1) == source) {
				image.setPixel(x, y - 1, dest);
				AllDots.add(new Dot(x, y - 1));
			}
		}
	}
}

/*
 * Lab-space bounds that ColorUtils.rgb2Lab uses to flag red, white and skin pixels, each test
 * exclusive at both ends, plus cutoffs RedEyeAlgorithm applies to candidate zones.
 */
package com.gallarel.image.redeye;

/**
 * Lab thresholds for red, white and skin pixels
 * 
 */
public interface RedEyeConstants {
    double RFL = -256.0;

    /**
     * main passes this as the red sensitivity, the lower a* bound for red pixels.
     */
    double RFA_MAX = 23.0;

    double RFA_MIN = 14.0;

    double RFB = -23.0;

    double RTL = 256.0;

    double RTA = 120.0;

    double RTB = 43.0;

    // white areas
    double WFL = 72.1875;

    double WFA = -11.25;

    double WFB = -12.1875;

    double WTL = 96.5625;

    double WTA = 4.6875;

    double WTB = 7.5;

    // skin areas
    double SFL = 43.3593;

    double SFA = 1.5;

    double SFB = -4.6875;

    double STL = 99.6093;

    double STA = 43.125;

    double STB = 34.6875;

    // Constant
	double DEFAULT_ROUNDNESS = 1.1;

	/**
	 * Minimum percentage of white-flagged pixels around a zone; below it the zone is rejected.
	 */
	double DEFAULT_WHITE_THRESHOLD = 1.7;

	double DEFAULT_SKIN_THRESHOLD = 33.5;
}

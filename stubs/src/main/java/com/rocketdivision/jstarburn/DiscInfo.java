/*
 * Stand-in for JStarBurn's com.rocketdivision.jstarburn.DiscInfo: the disc in the drive. Type 14
 * means no disc; the stand-in's disc is a rewritable DVD (type 9), blank while its folder or
 * image holds nothing.
 */
package com.rocketdivision.jstarburn;

import java.util.List;

public class DiscInfo {

    /** A write speed the disc allows. */
    public static class RWSpeed {
        public int speedInKBps;

        public RWSpeed(int speedInKBps) {
            this.speedInKBps = speedInKBps;
        }
    }

    private final int type;
    private final boolean blank;
    private final List<RWSpeed> writeSpeeds;

    DiscInfo(int type, boolean blank, List<RWSpeed> writeSpeeds) {
        this.type = type;
        this.blank = blank;
        this.writeSpeeds = writeSpeeds;
    }

    public int getType() {
        return type;
    }

    public boolean isBlank() {
        return blank;
    }

    public List<RWSpeed> getWriteSpeeds() {
        return writeSpeeds;
    }
}

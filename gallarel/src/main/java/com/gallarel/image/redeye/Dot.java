package com.gallarel.image.redeye;

/**
 * A pixel position waiting to be filled.
 */
public class Dot {

    /** X coordinate. */
    int x;

    /** Y coordinate. */
    int y;

    /**
     * Protected, so only this package and subclasses create dots. Filler queues them.
     */
    protected Dot(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

package com.jaltatia.clientservices.collaboration.drawing;

/**
 * A point of the whiteboard, in view pixels.
 */
public class Point {

    /**
     * Immutable: to move a point, make a new one.
     */
    private final int mX;
    private final int mY;

    public Point(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}

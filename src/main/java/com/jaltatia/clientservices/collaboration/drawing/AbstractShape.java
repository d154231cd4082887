package com.jaltatia.clientservices.collaboration.drawing;

import java.util.List;

/**
 * A shape on the whiteboard: the points it was drawn through, moved by its translation, and
 * whether the user drew it.
 */
public abstract class AbstractShape {

    private final boolean mMine;
    private final List<Point> mPoints;
    /**
     * Starts at no offset, so a new shape sits on its drawn points.
     */
    private Point mTranslation = new Point(0, 0);

    protected AbstractShape(boolean mine, List<Point> points) {
        mMine = mine;
        // The list is stored as given, so later changes the caller makes to it show in the shape.
        mPoints = points;
    }

    public boolean isMine() {
        return mMine;
    }

    public List<Point> getPoints() {
        return mPoints;
    }

    public Point getTranslation() {
        return mTranslation;
    }

    /**
     * Replaces the whole offset; successive translations do not add up.
     */
    public void setTranslation(Point translation) {
        mTranslation = translation;
    }
}

package com.jaltatia.clientservices.collaboration;

import com.jaltatia.clientservices.collaboration.drawing.AbstractShape;
import com.jaltatia.clientservices.collaboration.drawing.Point;

import java.util.List;

/**
 * Geometry helpers for the whiteboard's shapes.
 */
public final class DrawableHelper {

    private DrawableHelper() {
    }

    /**
     * Tells whether a touch lies within the given radius of the shape's outline, the line through
     * its points moved by its translation.
     */
    public static boolean isTouchOnAbstractShape(int x, int y, float radius, AbstractShape shape) {
        List<Point> points = shape.getPoints();
        Point translation = shape.getTranslation();
        // The touch is moved back by the translation instead of moving every point.
        float touchX = x - translation.getX();
        float touchY = y - translation.getY();
        for (int i = 0; i < points.size(); i++) {
            Point start = points.get(i);
            // The last point pairs with itself, so a one-point shape is tested as a dot. An empty
            // shape never matches.
            Point end = points.get(Math.min(i + 1, points.size() - 1));
            if (distanceToSegment(touchX, touchY, start, end) <= radius) {
                return true;
            }
        }
        return false;
    }

    private static double distanceToSegment(float x, float y, Point start, Point end) {
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        float lengthSquared = dx * dx + dy * dy;
        // The nearest point of the segment, as a fraction of its length from the start.
        float t = lengthSquared == 0 ? 0 : ((x - start.getX()) * dx + (y - start.getY()) * dy) / lengthSquared;
        // Clamped to the segment. Example: segment (0,0) to (10,0), touch at (15,3): t = 1.5
        // becomes 1, and the distance to (10,0) is hypot(5,3), about 5.83.
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (start.getX() + t * dx), y - (start.getY() + t * dy));
    }
}

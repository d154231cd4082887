package com.jaltatia.clientservices.collaboration.whiteboard;

import android.view.View;

import com.jaltatia.clientservices.collaboration.DrawableHelper;
import com.jaltatia.clientservices.collaboration.DrawingView;
import com.jaltatia.clientservices.collaboration.ZoomableSharingView;
import com.jaltatia.clientservices.collaboration.drawing.AbstractShape;
import com.jaltatia.clientservices.collaboration.drawing.Point;

import java.util.List;

/**
 * This class implements the {@link DrawingHandler.ToolHandler} interface in order to move
 * elements inside a {@link DrawingView}.
 */
class MoveToolHandler<T extends View & ZoomableSharingView> implements DrawingHandler.ToolHandler {

    private final DrawingView mDrawingView;

    private T mContainer;

    private AbstractShape mPickedShape;

    private boolean isShapeMoved = false;
    private Point mPreviousTouch;

    private DrawingView.DrawingListener mDrawingListener;

    /**
     * Creates an instance of {@code MoveToolHandler}.
     *
     * @param drawingView     The {@link DrawingView} to use.
     * @param container       The {@link T} to use.
     * @param drawingListener The {@link DrawingListener} to use.
     */
    public MoveToolHandler(
        DrawingView drawingView,
        T container,
        DrawingView.DrawingListener drawingListener) {
        mDrawingView = drawingView;
        mContainer = container;
        mDrawingListener = drawingListener;
    }

    @Override
    public void drawShape(List<Point> points, int apUserId) {
        if (points.size() > 0) {
            Point lastPoint = points.get(points.size() - 1);

            // The container's zoom factor widens the hit radius when zoomed out, so a touch stays
            // about the same on-screen size.
            final float scale = mContainer.getCurrentScale();

            mPickedShape = mDrawingView.getPickedShape();
            if (mPickedShape != null) {

                /*
                 * Set the target radius of the touch point on the shape, either enlarge or shorten
                 * depending on the current display scale.
                 */
                final int DEFAULT_TARGET_RADIUS = 30;
                float noiseRadius = DEFAULT_TARGET_RADIUS;
                // Only scales in (0, 1] enlarge the radius; e.g. scale 0.5 gives 30 / 0.5 = 60.
                // Zoomed in or a non-positive scale keeps 30, which also avoids dividing by zero.
                if (scale > 0 && scale <= 1) {
                    noiseRadius = DEFAULT_TARGET_RADIUS / scale;
                }

                /*
                 * Determines if the first touch is on a shape belonging to the current user.
                 */
                if (mPickedShape.isMine() && !isShapeMoved) {
                    // we only allow to move shapes belonging to this user
                    if(DrawableHelper.isTouchOnAbstractShape(lastPoint.getX(), lastPoint.getY(), noiseRadius, mPickedShape)) {
                        // we move the shape, the touch is on the shape
                        mPreviousTouch = lastPoint;
                        // Once a move starts, later points of the same gesture keep moving the
                        // shape even if the finger leaves its outline, until endDrawingShape
                        // resets this flag.
                        isShapeMoved = true;
                    }
                }

                if (isShapeMoved) {
                    // we move the shape
                    updateShape(lastPoint);
                }
            }
        }
    }

    @Override
    public void toolChanged(DrawingTool drawingTool) {

    }

    @Override
    public void endDrawingShape(List<Point> points) {
        if (mPickedShape != null) {
            // we stop the move of the shape and release it
            mDrawingListener.updateShape(mPickedShape);
            // Reset so the next gesture must hit the shape again before it moves.
            isShapeMoved = false;
            mPickedShape = null;
            mPreviousTouch = null;
        }
        // The point list is cleared even when no shape was picked, so the next gesture starts with
        // an empty list.
        points.clear();
    }

    private void updateShape(Point point) {
        Point translation = mPickedShape.getTranslation();
        // Each step applies only the delta from the previous point, e.g. points (10,10) then
        // (14,7) add (4,-3) to the translation.
        int xVect = point.getX() - mPreviousTouch.getX();
        int yVect = point.getY() - mPreviousTouch.getY();
        mPickedShape.setTranslation(new Point(translation.getX() + xVect, translation.getY() + yVect));
        // Advancing the reference point makes deltas incremental; keeping the first touch would
        // add the total offset again on every step.
        mPreviousTouch = point;
        mDrawingView.redrawAll(mDrawingListener.getShapes());
    }
}

package com.jaltatia.clientservices.collaboration;

import android.content.Context;
import android.view.View;

import com.jaltatia.clientservices.collaboration.drawing.AbstractShape;

import java.util.List;

/**
 * The view the whiteboard's shapes are drawn on.
 */
public abstract class DrawingView extends View {

    public DrawingView(Context context) {
        super(context);
    }

    /**
     * @return the shape the user's touch picked, or null
     */
    public abstract AbstractShape getPickedShape();

    /**
     * Draws the given shapes again.
     */
    public abstract void redrawAll(List<AbstractShape> shapes);

    /**
     * Keeps the whiteboard's shapes and hears of the ones the user changed.
     */
    public interface DrawingListener {

        /**
         * Reports a shape the user changed; the listener, not the view, keeps the whiteboard's
         * shapes.
         */
        void updateShape(AbstractShape shape);

        List<AbstractShape> getShapes();
    }
}

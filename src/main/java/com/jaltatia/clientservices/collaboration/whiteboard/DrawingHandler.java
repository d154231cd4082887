package com.jaltatia.clientservices.collaboration.whiteboard;

import com.jaltatia.clientservices.collaboration.drawing.Point;

import java.util.List;

/**
 * Passes the touch points of the drawing view to the handler of the current tool.
 */
class DrawingHandler {

    /**
     * Handles the touch points of one tool.
     */
    interface ToolHandler {

        /**
         * Both drawShape and endDrawingShape take the touch points; only drawShape also takes
         * apUserId.
         */
        void drawShape(List<Point> point, int apUserId);

        void toolChanged(DrawingTool drawingTool);

        void endDrawingShape(List<Point> point);
    }
}

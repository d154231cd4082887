/*
 * Tests MoveToolHandler with three test doubles: a DrawingView whose picked shape and redraw count
 * are held in fields, a container that reports a settable zoom scale, and a listener that records
 * each shape it is asked to update. drag feeds the handler a list of points that grows one point
 * at a time, ends the gesture, and returns the picked shape's translation as "x,y".
 */
package com.jaltatia.clientservices.collaboration.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.jaltatia.clientservices.collaboration.DrawingView;
import com.jaltatia.clientservices.collaboration.ZoomableSharingView;
import com.jaltatia.clientservices.collaboration.drawing.AbstractShape;
import com.jaltatia.clientservices.collaboration.drawing.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoveToolHandlerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<AbstractShape> mUpdated = new ArrayList<>();
    private int mRedraws;
    private float mScale = 1f;
    private AbstractShape mPicked;

    private class Container extends View implements ZoomableSharingView {
        Container(Context context) {
            super(context);
        }

        @Override
        public float getCurrentScale() {
            return mScale;
        }
    }

    private final DrawingView mDrawingView = new DrawingView(mContext) {
        @Override
        public AbstractShape getPickedShape() {
            return mPicked;
        }

        @Override
        public void redrawAll(List<AbstractShape> shapes) {
            mRedraws++;
        }
    };

    private final MoveToolHandler<Container> mHandler = new MoveToolHandler<>(mDrawingView, new Container(mContext),
            new DrawingView.DrawingListener() {
                @Override
                public void updateShape(AbstractShape shape) {
                    mUpdated.add(shape);
                }

                @Override
                public List<AbstractShape> getShapes() {
                    return Arrays.asList(mPicked);
                }
            });

    /** A horizontal line from (100,100) to (200,100). */
    private static AbstractShape line(boolean mine) {
        // An empty anonymous subclass lets an AbstractShape be built directly; the flag tells
        // whether the shape belongs to the local user.
        return new AbstractShape(mine, Arrays.asList(new Point(100, 100), new Point(200, 100))) { };
    }

    private String drag(int... xy) {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Point(xy[i], xy[i + 1]));
            // Called after each point is added, so the handler sees the gesture grow one point at
            // a time.
            mHandler.drawShape(points, 1);
        }
        mHandler.endDrawingShape(points);
        // endDrawingShape must empty the list the caller passes in.
        assertTrue(points.isEmpty());
        Point t = mPicked.getTranslation();
        return t.getX() + "," + t.getY();
    }

    @Test
    public void ownShapeMovesByEachStepWhenTheDragStartsOnIt() {
        mPicked = line(true);
        // The drag starts 10 px below the line, so the line is grabbed. The steps (150,110) to
        // (160,105) to (164,107) add (10,-5) and then (4,2), a total of 14,-3.
        assertEquals("14,-3", drag(150, 110, 160, 105, 164, 107));
        // Three redraws, one for each drawShape call of the three-point drag.
        assertEquals(3, mRedraws);
        // The shape is handed to updateShape once, when the gesture ends.
        assertEquals(Arrays.asList(mPicked), mUpdated);

        // 45 px off the moved line: missed at scale 1 (radius 30), hit zoomed out to 0.5 (radius 60).
        assertEquals("14,-3", drag(150, 142, 170, 142));
        mScale = 0.5f;
        // At the smaller scale the same drag starts inside the hit radius, so its 20 px x move
        // adds to the earlier translation: 14+20=34, and y stays -3.
        assertEquals("34,-3", drag(150, 142, 170, 142));
    }

    @Test
    public void shapeOfAnotherUserDoesNotMove() {
        mPicked = line(false);
        // Another user's shape is neither moved nor redrawn, but it is still passed to updateShape
        // when the gesture ends.
        assertEquals("0,0", drag(150, 100, 170, 120));
        assertEquals(0, mRedraws);
        assertEquals(Arrays.asList(mPicked), mUpdated);
    }
}

/*
 * Feeds synthetic touch events straight into ImageGestureDetector and reads its transform matrix
 * and final pivot. The test class itself is the listener and counts finished gestures, so
 * one-finger drags, finger changes in the middle of a gesture, cancels and two-finger pinches can
 * each be checked against exact numbers.
 */
package com.renratia.hairsalonmeplugin.plugins;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.MotionEvent;

import com.renratia.hairsalonmeplugin.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageGestureDetectorTest implements ImageGestureDetector.OnImageGestureListener {
    /**
     * Each test gets a new instance, so the detector and the finish counter start empty every
     * time.
     */
    private final ImageGestureDetector detector = new ImageGestureDetector(this);
    private int finished = 0;

    @Override
    public void OnGestureUpdate(ImageGestureDetector gesture) {
    }

    @Override
    public void OnGestureFinished(ImageGestureDetector gesture) {
        finished++;
    }

    /**
     * Sends a point through the detector's current matrix to see where it ends up.
     */
    private static float[] map(ImageGestureDetector detector, float x, float y) {
        float[] point = {x, y};
        detector.getTransformMat().mapPoints(point);
        return point;
    }

    @Test
    public void oneFingerDragTranslatesAndEndsAtTheFinger() {
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 50, 0));
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 50, 0));

        // The drag went from 10,10 to 40,50, so the origin is expected to move by 30,40. The final
        // pivot is expected to be the last finger position.
        float[] moved = map(detector, 0, 0);
        assertEquals(30f, moved[0], 0.01f);
        assertEquals(40f, moved[1], 0.01f);
        assertEquals(new Point(40, 50), detector.getFinalGesturePivot());
        assertEquals(1, finished);
    }

    @Test
    public void theFingersLeftDownAreTrackedAfterALiftOrACancel() {
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A cancel is expected to end the gesture and call OnGestureFinished, just as an up does.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        assertEquals(1, finished);

        // Fingers 0 and 1 down, 0 lifts and touches again, then 1 lifts: finger 0 drags on.
        int firstDown = MotionEvent.ACTION_POINTER_DOWN;
        int firstUp = MotionEvent.ACTION_POINTER_UP;
        // Setting the pointer-index bits to 1 marks these events as belonging to the second
        // finger.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        detector.onTouchEvent(Device.twoFingers(0, secondDown, 100, 200, 100));
        detector.onTouchEvent(Device.twoFingers(0, firstUp, 100, 200, 100));
        detector.onTouchEvent(Device.twoFingers(0, firstDown, 120, 200, 100));
        detector.onTouchEvent(Device.twoFingers(0, secondUp, 120, 200, 100));
        // Finger 0 touched again at 120,100, so the move to 150,130 is expected to translate by
        // 30,30, measured from where it touched again rather than from its first touch.
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 130, 0));

        float[] moved = map(detector, 0, 0);
        assertEquals(30f, moved[0], 0.01f);
        assertEquals(30f, moved[1], 0.01f);
    }

    @Test
    public void pinchScalesAboutTheFingersAndEndsAtTheirMidpoint() {
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        detector.onTouchEvent(Device.twoFingers(0, secondDown, 100, 200, 100));
        // The two fingers, 100 apart about x 150, spread to 200 apart about the same midpoint.
        // That gives a scale of 2 with the midpoint 150,100 held in place.
        detector.onTouchEvent(Device.twoFingers(0, MotionEvent.ACTION_MOVE, 50, 250, 100));

        float[] middle = map(detector, 150, 100);
        assertEquals(150f, middle[0], 0.01f);
        assertEquals(100f, middle[1], 0.01f);
        assertEquals(2f, detector.getTransformMat().mapRadius(1f), 0.01f);

        detector.onTouchEvent(Device.twoFingers(0, secondUp, 50, 250, 100));
        detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 100, 0));
        // After both fingers lift, the pivot is expected to be the pinch midpoint, not the last
        // single-finger position.
        assertEquals(new Point(150, 100), detector.getFinalGesturePivot());
    }
}

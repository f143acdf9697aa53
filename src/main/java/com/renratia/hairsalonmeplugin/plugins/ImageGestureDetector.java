/*
 * Turns a stream of touch events into step-by-step image transforms for a listener. onTouchEvent
 * keeps the active pointer ids in ptrIDs in touch order, and resets the baseline points through
 * startOneTouch or startTwoTouches whenever the finger count changes. On each move it builds
 * transformMat with Matrix.setPolyToPoly from the previous to the current points, then calls
 * OnGestureUpdate. The matrix holds only the change since the last move, since every move replaces
 * it. When the gesture ends, OnGestureFinished fires and getFinalGesturePivot gives either the
 * one-finger point or the two-finger midpoint.
 */
package com.renratia.hairsalonmeplugin.plugins;

import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class ImageGestureDetector {
    /**
     * Pointer ids in the order they touched down; index 0 and 1 form the pinch pair.
     */
    private List<Integer> ptrIDs;
    Point oldPoint1;
    Point oldPoint2;
    Point newPoint1;
    Point newPoint2;
    /**
     * Once set, pointer-down, pointer-up and move events are ignored until the next ACTION_DOWN
     * clears it.
     */
    boolean invalidTouches;
    private Matrix transformMat;
    private OnImageGestureListener mListener;
    private Point mFinalGesturePivot1;
    private Point mFinalGesturePivot2;
    /**
     * Window in milliseconds after a pinch drops to one finger within which the final lift still
     * counts as a two-finger finish.
     */
    final long TOUCH_UP_WAIT_TIME = 500;
    private boolean gestureFinishedWithOneFinger = true;
    /**
     * Time when a pinch last fell back to one finger; at 0 the first lift is never inside the
     * window.
     */
    long lastActionUP = 0;

    /**
     * Null until the first move has computed a matrix, and then only the most recent step.
     */
    public Matrix getTransformMat() {
        return transformMat;
    }

    public ImageGestureDetector(OnImageGestureListener listener) {
        mListener = listener;
        ptrIDs = new ArrayList<>();
        invalidTouches = false;
    }

    public interface OnImageGestureListener {
        void OnGestureUpdate(ImageGestureDetector gesture);

        void OnGestureFinished(ImageGestureDetector gesture);
    }

    /**
     * Returns the pinch midpoint when the gesture ended soon after a pinch, otherwise the last
     * single-finger point.
     */
    public Point getFinalGesturePivot() {
        if (gestureFinishedWithOneFinger) {
            return mFinalGesturePivot1;
        } else {
            return mFinalGesturePivot2;
        }
    }

    public boolean onTouchEvent(MotionEvent e) {
        // Returns true for every event, so the view keeps sending the rest of the stream.
        synchronized (this) {

            boolean errorOccured = false;
            int actionID = e.getActionIndex();
            int ptrID = e.getPointerId(actionID);
            int action = e.getActionMasked();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // First finger touched screen.
                    ptrIDs.add(ptrID);
                    invalidTouches = false;
                    startOneTouch(e);
                    Log.d("ACTION_POINTER_UP", "ACTION_DOWN " + ptrIDs.size());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Another finger touched screen.
                    Log.d("ACTION_POINTER_UP", "ACTION_POINTER_DOWN " + ptrIDs.size());
                    if (!invalidTouches) {
                        ptrIDs.add(ptrID);
                        if (ptrIDs.size() == 2) {
                            // A second finger sets the pinch baseline; a third or later finger
                            // calls endTwoTouches, and the next move then sees more than two ids
                            // and ends the gesture.
                            startTwoTouches(e);

                        } else {
                            endTwoTouches();
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // The system took the touches away (e.g. a parent intercepted them): end the
                    // gesture as if the last finger had lifted.
                case MotionEvent.ACTION_UP:
                    // The last finger that touched the screen left it. (no more touches at this point)
                    Log.d("ACTION_POINTER_UP", "ACTION_UP " + ptrIDs.size());
                    ptrIDs.clear();
                    // Example: a pinch drops to one finger at 1000 ms and the last finger lifts at
                    // 1300 ms; 1300 < 1000 + 500, so the finish counts as two-finger. A lift at
                    // 1600 ms counts as one-finger.
                    if (System.currentTimeMillis() < lastActionUP + TOUCH_UP_WAIT_TIME) {
                        gestureFinishedWithOneFinger = false;
                    } else {
                        gestureFinishedWithOneFinger = true;
                    }
                    mListener.OnGestureFinished(this);

                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // One of several fingers that touched the screen left it. (at least 1 finger left at this point)
                    Log.d("ACTION_POINTER_UP", "ACTION_POINTER_UP" + ptrIDs.size());
                    if (!invalidTouches) {
                        try {
                            // Boxed, so the id is removed by value and not taken as a list index.
                            ptrIDs.remove(Integer.valueOf(ptrID));
                        } catch (Exception ex) {
                            // A failed removal leaves ptrIDs unreliable, so all tracking stops
                            // until the next ACTION_DOWN.
                            invalidTouches = true;
                            break;
                        }

                        // resume gesture after a finger of the pinch was lifted
                        if (!invalidTouches) {
                            if (ptrIDs.size() == 1) {
                                // last finger after making pinch gesture
                                // resume dragging
                                startOneTouch(e);
                                // Marks when the pinch ended, which the ACTION_UP branch compares
                                // against TOUCH_UP_WAIT_TIME.
                                lastActionUP = System.currentTimeMillis();
                            } else if (ptrIDs.size() == 2) {
                                // start tracking again after one finger has lifted
                                startTwoTouches(e);
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Finger(s) moved while touching the screen.
                    if (!invalidTouches) {
                        if (ptrIDs.size() == 2) {
                            Log.d("ACTION_POINTER_UP", "ACTION_Move " + ptrIDs.size());
                            int fid0 = ptrIDs.get(0);
                            int fid1 = ptrIDs.get(1);
                            try {
                                // The first id fills newPoint2 and the second fills newPoint1, the
                                // same pairing startTwoTouches uses, so old and new points line
                                // up.
                                newPoint2.set((int) e.getX(e.findPointerIndex(fid0)), (int) e.getY(e.findPointerIndex(fid0)));
                                newPoint1.set((int) e.getX(e.findPointerIndex(fid1)), (int) e.getY(e.findPointerIndex(fid1)));
                            } catch (Exception ex) {
                                errorOccured = true;
                                invalidTouches = true;
                            }

                            if (!errorOccured) {
                                calculateTransformMatrix(new Point[]{oldPoint1, oldPoint2}, new Point[]{newPoint1, newPoint2});
                                // The old points move up to the current positions, so the next
                                // matrix is again a single-step change.
                                oldPoint1.set(newPoint1.x, newPoint1.y);
                                oldPoint2.set(newPoint2.x, newPoint2.y);

                                // Integer midpoint: fingers at (100,200) and (301,400) give
                                // (200,300).
                                mFinalGesturePivot2 = new Point((oldPoint1.x + oldPoint2.x) / 2, (oldPoint1.y + oldPoint2.y) / 2);

                                if (mListener != null) {
                                    mListener.OnGestureUpdate(this);
                                }
                            }

                        } else if (ptrIDs.size() == 1) {
                            Log.d("ACTION_POINTER_UP", "ACTION_Move " + ptrIDs.size());
                            newPoint1.set((int) e.getX(e.findPointerIndex(ptrID)), (int) e.getY(e.findPointerIndex(ptrID)));
                            calculateTransformMatrix(new Point[]{oldPoint1}, new Point[]{newPoint1});
                            oldPoint1.set(newPoint1.x, newPoint1.y);

                            // This shares the oldPoint1 object, so the pivot follows later moves
                            // until startOneTouch allocates a new point.
                            mFinalGesturePivot1 = oldPoint1;
                            if (mListener != null) {
                                mListener.OnGestureUpdate(this);
                            }
                        } else {
                            Log.d("ACTION_POINTER_UP", "ACTION_Move " + ptrIDs.size());
                            // Zero or more than two tracked ids ends the gesture as a
                            // non-one-finger finish and ignores events until the next ACTION_DOWN.
                            invalidTouches = true;
                            ptrIDs.clear();
                            gestureFinishedWithOneFinger = false;
                            mListener.OnGestureFinished(this);
                        }
                    }
                    break;
            }
            return true;
        }
    }

    private void calculateTransformMatrix(Point[] oldP, Point[] newP) {
        // A fresh matrix is made on every call, so the listener never sees the sum of earlier
        // steps.
        transformMat = new Matrix();
        String info = "";

        for (int i = 0; i < oldP.length; i++) {
            info += " [" + i + "] oldP:(" + oldP[i].x + "," + oldP[i].y + ") newP:(" + newP[i].x + "," + newP[i].y + ")";
        }
        Log.d("DEBUG", "MAT -" + info);

        // Points are flattened into x,y pairs, the layout setPolyToPoly expects.
        float[] old_array = new float[oldP.length * 2];
        float[] new_array = new float[oldP.length * 2];

        for (int i = 0; i < oldP.length; i++) {
            old_array[i * 2] = oldP[i].x;
            old_array[i * 2 + 1] = oldP[i].y;
            new_array[i * 2] = newP[i].x;
            new_array[i * 2 + 1] = newP[i].y;

        }
        // With one point the result is a pure translation, for example old (10,10) and new (15,20)
        // give a shift of (5,10). With two points it also scales and rotates.
        transformMat.setPolyToPoly(old_array, 0, new_array, 0, oldP.length);

        float[] mat_array = new float[9];

        transformMat.getValues(mat_array);

        String matrix_info = "Transform Matrix = [";

        for (int i = 0; i < 9; i++) {
            matrix_info += mat_array[i] + ",";
        }
        Log.d("DEBUG", "MAT -" + matrix_info);

    }

    /**
     * Needs ptrIDs to hold at least one id. It allocates new point objects, so pivots taken
     * earlier keep their old values.
     */
    private void startOneTouch(MotionEvent e) {
        Log.d("DEBUG", "MAT - startOneTouch");
        int fid1 = ptrIDs.get(0);
        oldPoint1 = new Point();
        oldPoint1.x = (int) e.getX(e.findPointerIndex(fid1));
        oldPoint1.y = (int) e.getY(e.findPointerIndex(fid1));
        oldPoint2 = new Point();
        oldPoint2.set(0, 0);
        newPoint1 = new Point();
        newPoint2 = new Point();

        mFinalGesturePivot1 = oldPoint1;
    }

    /**
     * Assumes oldPoint1 and oldPoint2 already exist from startOneTouch. If a pointer lookup
     * throws, the earlier baseline and pivot stay unchanged.
     */
    private void startTwoTouches(MotionEvent e) {
        Log.d("DEBUG", "MAT - startTwoTouches");
        int fid0 = ptrIDs.get(0);
        int fid1 = ptrIDs.get(1);

        newPoint2 = new Point();
        newPoint1 = new Point();

        boolean errorOccured = false;
        try {
            newPoint2.x = (int) e.getX(e.findPointerIndex(fid0));
            newPoint2.y = (int) e.getY(e.findPointerIndex(fid0));
            newPoint1.x = (int) e.getX(e.findPointerIndex(fid1));
            newPoint1.y = (int) e.getY(e.findPointerIndex(fid1));
        } catch (Exception ex) {
            // Touch error has occurred.
            errorOccured = true;
        }

        if (!errorOccured) {
            oldPoint1.set(newPoint1.x, newPoint1.y);
            oldPoint2.set(newPoint2.x, newPoint2.y);
            mFinalGesturePivot2 = new Point((oldPoint1.x + oldPoint2.x) / 2, (oldPoint1.y + oldPoint2.y) / 2);
        }
    }

    private void endTwoTouches() {
        Log.d("DEBUG", "MAT - endTwoTouches");
        // Clearing the second points and moving the pivot back to oldPoint1 returns the state to
        // single-finger tracking.
        oldPoint2.set(0, 0);
        newPoint2.set(0, 0);

        mFinalGesturePivot1 = oldPoint1;
    }
}

/*
 * Drives the face-marking screen under Robolectric with a generated 320×470 photo and checks four
 * things: recreation keeps the face, the photo file is removed once the screen is done, detected
 * eye points are used only near the defaults, and dragged markers and mouth buttons behave. Each
 * test builds its own activity through build, which packs the photo path, detection flag and eye
 * and mouth points into the intent the activity reads at startup. The fixed mouth point 160,250
 * sits inside the 320-wide photo.
 */
package com.renratia.hairsalonmeplugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renratia.hairsalonmeplugin.Device;
import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceMarkTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * Creates and sets up the activity without making it visible, so a test can still drive its
     * lifecycle through the returned controller.
     */
    private ActivityController<FaceMarkActivity> build(boolean faceDetected, Point eyeL, Point eyeR) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceMarkActivity.class)
                .putExtra("face_mark_path", Device.photo(dir, 320, 470).getPath())
                .putExtra("face_detected", faceDetected)
                .putExtra("eyeL_x", eyeL.x).putExtra("eyeL_y", eyeL.y)
                .putExtra("eyeR_x", eyeR.x).putExtra("eyeR_y", eyeR.y)
                .putExtra("mouth_x", 160).putExtra("mouth_y", 250);
        return Robolectric.buildActivity(FaceMarkActivity.class, intent).setup();
    }

    /**
     * Goes one step further than build and makes the window visible, for tests that only need the
     * finished activity.
     */
    private FaceMarkActivity open(boolean faceDetected, Point eyeL, Point eyeR) throws Exception {
        return build(faceDetected, eyeL, eyeR).visible().get();
    }

    @Test
    public void aRecreatedScreenShowsTheFaceAgainAndTheFileGoesWhenItIsDone() throws Exception {
        // With no detected face the zero points are passed, so only the defaults and the photo
        // matter here.
        ActivityController<FaceMarkActivity> controller = build(false, new Point(), new Point());
        File faceFile = new File(controller.get().face_mark_path);
        // Recreation must read the photo again from the same path, so faceWidth must still equal
        // the 320 px width of the generated photo and the file must still be on disk.
        controller.recreate();
        assertEquals(320, controller.get().faceWidth);
        assertTrue(faceFile.exists());

        controller.get().findViewById(R.id.btOK).performClick();
        // The file is expected to disappear only after OK and a full pause, stop and destroy, not
        // on recreation.
        controller.pause().stop().destroy();
        assertFalse(faceFile.exists());
    }

    @Test
    public void expansionImageNamesFindTheDrawables() throws Exception {
        assertNotNull(Utility.getDrawableFromAPKExpansion("eye_marker.png", open(false, new Point(), new Point())));
    }

    @Test
    public void markersStartAtTheDetectedPointsOnlyWhenTheyAreCloseToTheDefaults() throws Exception {
        FaceMarkActivity defaults = open(false, new Point(), new Point());
        // Detected points 5 px off the defaults on each axis count as close and are expected to be
        // taken as they are.
        Point eyeL = new Point(defaults.eyeL_x + 5, defaults.eyeL_y - 5);
        Point eyeR = new Point(defaults.eyeR_x - 5, defaults.eyeR_y + 5);

        FaceMarkActivity close = open(true, eyeL, eyeR);
        assertEquals(eyeL, new Point(close.eyeL_x, close.eyeL_y));
        assertEquals(eyeR, new Point(close.eyeR_x, close.eyeR_y));

        // Moving only the left eye 100 px further away is enough to reject the detection: both
        // markers are expected to fall back to their defaults, not just the left one.
        FaceMarkActivity far = open(true, new Point(eyeL.x + 100, eyeL.y), eyeR);
        assertEquals(new Point(defaults.eyeL_x, defaults.eyeL_y), new Point(far.eyeL_x, far.eyeL_y));
        assertEquals(new Point(defaults.eyeR_x, defaults.eyeR_y), new Point(far.eyeR_x, far.eyeR_y));
    }

    @Test
    public void aMarkerDraggedFarStaysWithinReachOfItsDefaultPoint() throws Exception {
        FaceMarkActivity faceMark = open(false, new Point(), new Point());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceMark.eyeLMarkerView.getLayoutParams();
        int startX = params.leftMargin;
        long t = SystemClock.uptimeMillis();
        // The touch lands 5 px inside the left-eye marker, and pressing it is expected to show the
        // magnifier.
        faceMark.onTouch(faceMark.eyeLMarkerView, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, startX + 5, params.topMargin + 5, 0));
        assertEquals(View.VISIBLE, faceMark.magnifierView.getVisibility());
        // The move goes 295 px to the right of the press point, which is more than the marker is
        // allowed to travel.
        faceMark.onTouch(faceMark.eyeLMarkerView, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, startX + 300, params.topMargin + 5, 0));
        faceMark.onTouch(faceMark.eyeLMarkerView, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, startX + 300, params.topMargin + 5, 0));

        // The marker is expected to stop MAX_DISTANCE scaled by useFct to the right of where it
        // started, rounded to whole pixels. Its top margin is expected to end on the original eye
        // y, and the magnifier to hide on release.
        assertEquals(startX + Math.round(faceMark.MAX_DISTANCE * faceMark.useFct), params.leftMargin);
        assertEquals(faceMark.eyeL_original.y, params.topMargin);
        assertEquals(View.INVISIBLE, faceMark.magnifierView.getVisibility());
    }

    @Test
    public void choosingAMouthMarksOnlyThatButtonActive() throws Exception {
        FaceMarkActivity faceMark = open(false, new Point(), new Point());
        faceMark.findViewById(R.id.btSelectMouth2).performClick();

        assertEquals(2, faceMark.mouthIndex);
        for (int i = 0; i < faceMark.mouthCount; i++) {
            // Each mouth button is a group whose second child is an overlay, and only the chosen
            // index 2 is expected to show it.
            int overlay = faceMark.mouthSelectButtons[i].getChildAt(1).getVisibility();
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, overlay);
        }
    }
}

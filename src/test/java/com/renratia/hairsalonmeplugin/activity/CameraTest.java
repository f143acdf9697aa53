/*
 * Robolectric tests of the camera path that runs when Unity calls CameraLauncher. The native
 * activity starts the camera screen, the shutter result goes on to face adjust and face mark, and
 * Unity receives the outcome as a logged message. CameraHardware stands in for the camera: it
 * hands back a prepared JPEG and refuses to open while busy. Its static fields are shared by every
 * test, so setUp resets them. Other tests cover the gallery setting, a missing or busy camera, the
 * orientation listener, switching cameras and preview sizing.
 */
package com.renratia.hairsalonmeplugin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.renratia.hairsalonmeplugin.Device;
import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.activity.view.CameraPreview;
import com.renratia.hairsalonmeplugin.plugins.CameraLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.CameraHardware.class)
public class CameraTest {

    /**
     * The camera hardware: the four-argument takePicture hands over a real JPEG (none while jpeg is
     * null: the picture never comes); a busy camera can't be opened.
     */
    @Implements(Camera.class)
    public static class CameraHardware extends ShadowCamera {
        /**
         * The JPEG every shutter press returns. Setting it to null makes a press yield no picture
         * at all.
         */
        static byte[] jpeg;
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                // Opening fails while busy is set, which the camera screen is expected to report
                // in a "Can not access the camera" dialog.
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
            // Only the JPEG callback is served. The shutter, raw and postview callbacks are never
            // called.
            if (jpeg != null) {
                jpegCallback.onPictureTaken(jpeg, null);
            }
        }
    }

    /** The surface the preview draws on, which Robolectric's holder lacks. */
    @Implements(SurfaceView.class)
    public static class DisplaySurface extends ShadowSurfaceView {
        /**
         * One holder per shadow, so every getHolder call on a view returns the same instance. Its
         * surface is a Robolectric-made Surface, so the preview has something to draw on.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return Shadow.newInstanceOf(Surface.class);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private Activity unity;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        unity = Robolectric.setupActivity(Activity.class);
        // Both fields are static and outlive a test, so they are reset here before each one.
        CameraHardware.busy = false;
        // A 480x640 portrait photo is kept as raw bytes, so the gallery copy can be compared with
        // it byte for byte.
        CameraHardware.jpeg = Files.readAllBytes(Device.photo(unity.getCacheDir(), 480, 640).toPath());
        // Camera 0 faces back with a sensor orientation of 90. Some tests add camera 1 as well.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // withoutACameraTheDialogCancels switches off only FEATURE_CAMERA_ANY and still expects
        // the No camera dialog.
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private HairSalonNativeActivity launchCamera() {
        // "Face" is the Unity object name, so every message this path sends starts with "Face ".
        CameraLauncher.LaunchCamera(unity, "Face");
        return Device.startNative(unity);
    }

    /** Camera, shutter, face adjust, face mark; returns what reached the gallery. */
    private ByteArrayOutputStream takeAndMark(HairSalonNativeActivity nativeActivity) {
        // Whatever is written to the image URI with id 1 collects in gallery. The first insert is
        // expected to come back under that id.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(nativeActivity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
        IntentForResult request = shadowOf(nativeActivity).getNextStartedActivityForResult();
        // The native activity is expected to open the camera screen with request code 102.
        // backOnFaceAdjustOpensTheCameraAgain checks for the same code.
        assertEquals(102, request.requestCode);
        CameraActivityWithFaceDetection camera = Device.open(CameraActivityWithFaceDetection.class, request);
        // The shutter calls takePicture, which hands over CameraHardware.jpeg at once, so the
        // screen's result is ready when it is returned on the next line.
        camera.findViewById(R.id.cameraTriggerButton).performClick();
        Device.returnResult(nativeActivity, request, camera);
        Device.adjustAndMark(nativeActivity, 1);
        List<String> messages = Device.unityMessages();
        // Only the last message is checked, because earlier steps may have sent others.
        assertTrue(messages.get(messages.size() - 1).startsWith("Face DidSelectPhoto "));
        return gallery;
    }

    @Test
    public void cameraPhotoBecomesAFaceAndTheOriginalReachesTheGalleryAlbum() {
        HairSalonNativeActivity nativeActivity = launchCamera();
        ByteArrayOutputStream gallery = takeAndMark(nativeActivity);

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(nativeActivity.getContentResolver()).getInsertStatements();
        // Exactly one insert reaches the Hair Salon Me album under Pictures. Its bytes equal the
        // camera's JPEG, so the gallery gets the original photo, not the cropped face.
        assertEquals(1, inserts.size());
        assertEquals("Pictures/Hair Salon Me", inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertArrayEquals(CameraHardware.jpeg, gallery.toByteArray());
    }

    @Test
    public void withTheSettingOffNothingReachesTheGallery() {
        // This is the same key and int form that SettingsTest shows the settings screen writing.
        unity.getSharedPreferences(unity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("pref_save_snapshot_photos_from_camera", 0).commit();
        HairSalonNativeActivity nativeActivity = launchCamera();
        takeAndMark(nativeActivity);

        // With the setting at 0, the whole path still runs but no gallery row is inserted.
        assertTrue(shadowOf(nativeActivity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void withoutACameraTheDialogCancels() {
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        HairSalonNativeActivity nativeActivity = launchCamera();
        Device.pressDialogButton("No camera");

        // The cancel message carries nothing after the trailing space.
        assertEquals("Face DidCancelPhoto ", Device.unityMessages().get(0));
        assertTrue(nativeActivity.isFinishing());
    }

    @Test
    public void closeAndABusyCameraCancel() {
        HairSalonNativeActivity nativeActivity = launchCamera();
        IntentForResult request = shadowOf(nativeActivity).getNextStartedActivityForResult();
        CameraActivityWithFaceDetection camera = Device.open(CameraActivityWithFaceDetection.class, request);
        camera.findViewById(R.id.cameraCloseButton).performClick();
        Device.returnResult(nativeActivity, request, camera);
        assertEquals("Face DidCancelPhoto ", Device.unityMessages().get(0));

        // The camera screen is reopened with the same request while the camera is busy. Open
        // throws, the screen shows the dialog, and it finishes with RESULT_CANCELED.
        CameraHardware.busy = true;
        CameraActivityWithFaceDetection busy = Device.open(CameraActivityWithFaceDetection.class, request);
        Device.pressDialogButton("Can not access the camera");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(busy).getResultCode());
        assertTrue(busy.isFinishing());
    }

    @Test
    public void theOrientationListenerEndsWithTheScreenAndAPictureLostToAPauseCanBeRetaken() {
        SensorManager sensors = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorShadow = shadowOf(sensors);
        // With an accelerometer present, the camera screen registers exactly one orientation
        // listener.
        sensorShadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        IntentForResult request = shadowOf(launchCamera()).getNextStartedActivityForResult();

        ActivityController<CameraActivityWithFaceDetection> closed = Robolectric.buildActivity(CameraActivityWithFaceDetection.class, request.intent).setup();
        assertEquals(1, sensorShadow.getListeners().size());
        closed.get().findViewById(R.id.cameraCloseButton).performClick();
        // After close and the full pause, stop and destroy, the listener must be gone.
        closed.pause().stop().destroy();
        assertTrue(sensorShadow.getListeners().isEmpty());

        ActivityController<CameraActivityWithFaceDetection> camera = Robolectric.buildActivity(CameraActivityWithFaceDetection.class, request.intent).setup();
        byte[] jpeg = CameraHardware.jpeg;
        // The first shutter press gets no picture. After a pause and resume, a second press with
        // the JPEG restored must still produce RESULT_OK.
        CameraHardware.jpeg = null;
        camera.get().findViewById(R.id.cameraTriggerButton).performClick();
        camera.pause().resume();
        CameraHardware.jpeg = jpeg;
        camera.get().findViewById(R.id.cameraTriggerButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
    }

    @Test
    public void backOnFaceAdjustOpensTheCameraAgain() {
        HairSalonNativeActivity nativeActivity = launchCamera();
        IntentForResult request = shadowOf(nativeActivity).getNextStartedActivityForResult();
        CameraActivityWithFaceDetection camera = Device.open(CameraActivityWithFaceDetection.class, request);
        camera.findViewById(R.id.cameraTriggerButton).performClick();
        Device.returnResult(nativeActivity, request, camera);

        IntentForResult adjust = shadowOf(nativeActivity).getNextStartedActivityForResult();
        FaceAdjustActivity faceAdjust = Device.open(FaceAdjustActivity.class, adjust);
        faceAdjust.findViewById(R.id.btBack).performClick();
        Device.returnResult(nativeActivity, adjust, faceAdjust);
        // Back on face adjust makes the native activity start a new camera request, again with
        // code 102.
        assertEquals(102, shadowOf(nativeActivity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void switchGoesBetweenTheCamerasAndTurnsEachPreviewForTheScreen() {
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        // With the screen at 90 degrees, the back camera (sensor 90) is expected at 90 − 90 = 0.
        // The front camera is expected at 180: (90 + 90) = 180, mirrored as 360 − 180 = 180.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        HairSalonNativeActivity nativeActivity = launchCamera();
        CameraActivityWithFaceDetection camera = Device.open(CameraActivityWithFaceDetection.class,
                shadowOf(nativeActivity).getNextStartedActivityForResult());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, shadowOf(camera.camera).getDisplayOrientation());
        ViewGroup content = camera.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount());

        camera.findViewById(R.id.cameraTurnButton).performClick();
        // The switch finishes only after the main looper runs, so the checks wait for it.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(180, shadowOf(camera.camera).getDisplayOrientation());

        camera.findViewById(R.id.cameraTurnButton).performClick();
        ShadowLooper.idleMainLooper();
        // A second press goes back to camera 0, so the button moves between the two cameras.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    @Config(shadows = {CameraHardware.class, DisplaySurface.class})
    public void previewTakesTheNearestRatioAndThePictureTheNearestSizeOfASimilarRatio() {
        Camera camera = Camera.open(0);
        // The preview ratios are 720/1280 = 0.5625 and 480/640 = 0.75.
        camera.getParameters().set("preview-size-values", "1280x720,640x480");
        // The picture ratios are 1944/2592 = 0.75, 400/720 ≈ 0.56 and 600/800 = 0.75.
        camera.getParameters().set("picture-size-values", "2592x1944,720x400,800x600");
        CameraPreview preview = new CameraPreview(unity, camera);

        // For a 480x640 view the wanted ratio is 480/640 = 0.75, which matches the 640x480 preview
        // exactly.
        assertEquals(0.75, preview.getPreviewAspectRatio(480, 640), 1e-9);
        preview.surfaceChanged(preview.getHolder(), 0, 480, 640);
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        // Among the 0.75 picture sizes, 800x600 is nearer to the 640x480 preview than 2592x1944.
        // The 720x400 size is closer in width but is ruled out by its 0.56 ratio.
        assertEquals(800, camera.getParameters().getPictureSize().width);
        assertEquals(600, camera.getParameters().getPictureSize().height);
    }
}

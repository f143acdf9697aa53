package com.renratia.hairsalonmeplugin.activity.view;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preview surface for a Camera. Each surface event is handled for the camera first and then
 * forwarded to the optional extra callback.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String TAG = "Preview";

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private SurfaceHolder.Callback mSurfaceCallBack = null;
    private Size mPreviewSize;
    private List<Size> mSupportedPreviewSizes;
    private List<Size> mSupportedPictureSizes;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Needed for camera preview on older Android versions. Newer versions set this type
        // themselves.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Camera.Parameters params = mCamera.getParameters();
        mSupportedPreviewSizes = params.getSupportedPreviewSizes();
        mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
    }

    /**
     * Chooses the supported preview size whose height/width ratio is nearest to width/height and
     * stores it in mPreviewSize. Returns that ratio, or 1.0 if the list is empty. For example,
     * width 480 and height 640 give a target of 0.75, and a 640x480 size matches it exactly.
     */
    public double getPreviewAspectRatio(int width, int height) {
        double targetRatio = (double) width / height;
        double minDiff = Double.MAX_VALUE;

        double ratio = 1.0;
        for (Size size : mSupportedPreviewSizes) {
            double ratio_tmp = (double)size.height / (double)size.width;

            double diff = Math.abs(targetRatio - ratio_tmp);
            if (diff < minDiff) {
                mPreviewSize = size;
                ratio = ratio_tmp;
                minDiff = diff;
            }
        }

        return ratio;
    }

    public void setSurfaceCallBack(SurfaceHolder.Callback callback) {
        mSurfaceCallBack = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        requestLayout();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", e);
        }
        if (mSurfaceCallBack != null) {
            mSurfaceCallBack.surfaceCreated(holder);
        }
    }

    /**
     * Only the preview is stopped here. Releasing the camera is left to its owner.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Take care of releasing the Camera preview in your activity.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception  e) {
                e.printStackTrace();
            }
        }

        if (mSurfaceCallBack != null) {
            mSurfaceCallBack.surfaceDestroyed(holder);
        }
    }

    /**
     * Returns the size with the smallest summed width and height difference from mPreviewSize. The
     * first candidate is the starting pick, so a later one replaces it only when strictly closer.
     * For example, with a 640x480 preview, 800x600 scores 280 and 1280x960 scores 1120.
     */
    private Size getSelectedPictureSize(List<Size> PictureSize) {
        Size selected = PictureSize.get(0);
        double minDiff = Math.abs(selected.height - mPreviewSize.height) + Math.abs(selected.width - mPreviewSize.width);

        for (Size candidate : PictureSize) {
            double Diff = Math.abs(candidate.height - mPreviewSize.height) + Math.abs(candidate.width - mPreviewSize.width);

            if (Diff < minDiff) {
                minDiff = Diff;
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * Keeps picture sizes whose ratio is within 0.3 of the preview's. If none qualify, every
     * supported size is considered.
     */
    private Size getSelectedPictureSizeWithPreferredRatio() {
        List<Size> PictureSizes = new ArrayList<Size>();

        for (Size candidate : mSupportedPictureSizes) {
            if (isSimilarRatio(mPreviewSize, candidate)) {
                PictureSizes.add(candidate);
            }
        }

        if (PictureSizes.size() <= 0) {
            PictureSizes = mSupportedPictureSizes;
        }

        return getSelectedPictureSize(PictureSizes);
    }

    /**
     * Ratios are long side over short side, so orientation does not matter. For example, 640x480
     * gives 1.333 and 1920x1080 gives 1.778; they differ by 0.444, so they are not similar.
     */
    private Boolean isSimilarRatio(Size Size1, Size Size2) {
        double Ratio1 = (float)Math.max(Size1.height, Size1.width) / Math.min(Size1.height, Size1.width);
        double Ratio2 = (float)Math.max(Size2.height, Size2.width) / Math.min(Size2.height, Size2.width);

        double MaxDiff = 0.3;
        return Math.abs(Ratio1 - Ratio2) <= MaxDiff;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            // preview surface does not exist
            Log.d(TAG, "mHolder.getSurface() == null");
            return;
        }

        // stop preview before making changes
        try {
            // The preview must be stopped before parameters change. A failure here just means no
            // preview was running.
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
            Log.d(TAG, "Error stopping camera preview: " + e.getMessage());
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        Camera.Parameters param = mCamera.getParameters();
        // mPreviewSize is only set by getPreviewAspectRatio, which therefore has to run before the
        // surface changes.
        param.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

        Size SelectedPictureSize = getSelectedPictureSizeWithPreferredRatio();
        param.setPictureSize(SelectedPictureSize.width, SelectedPictureSize.height);

        // Preview and picture sizes are applied together before the preview restarts.
        mCamera.setParameters(param);

        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }

        // The extra callback is notified only after the preview has restarted.
        if (mSurfaceCallBack != null) {
            mSurfaceCallBack.surfaceChanged(holder, format, w, h);
        }
    }
}

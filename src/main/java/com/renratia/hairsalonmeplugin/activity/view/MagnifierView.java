/*
 * Image view that works as a circular magnifying loupe over the current screen. setFocusPoint
 * snapshots a square of side 2·radius from the activity's decor view, centred on the focus point.
 * It masks the snapshot to a circle with a white ring and shows it through a matrix that moves it
 * to the focus point plus the offsets and scales it by scaleFct. Until setRadius is called, radius
 * is 50 and offsetY is 0, so the disc sits directly over the point.
 */
package com.renratia.hairsalonmeplugin.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class MagnifierView extends AppCompatImageView {

    Paint paint = new Paint();
    /**
     * Width in pixels of the white ring that getCroppedBitmap leaves between radius - boarderSize
     * and radius.
     */
    int boarderSize = 5;
    int radius = 50;
    final int color = 0xFF424242;
    /**
     * With the default radius, 1.5 turns the 100-pixel snapshot into a 150-pixel disc.
     */
    float scaleFct = 1.5f;
    int offsetX = 0;
    int offsetY = 0;
    Matrix scaleMat = null;


    public MagnifierView(Context context) {
        super(context);
        initialize();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
        // Moves the disc three radii above the focus point. For example, radius 50 gives offsetY
        // -150.
        offsetY = -3*this.radius;
    }

    private void initialize()
    {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // The MATRIX scale type makes the view use the matrix set in setFocusPoint instead of
        // fitting the bitmap to its bounds.
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public Matrix getImageMatrix(int focusX, int focusY, int radius)
    {
        Matrix matrix = new Matrix();
        // Trace with focus (200, 400), radius 50, offsetY -150 and scale 1.5. The bitmap's
        // top-left moves to (150, 350), then to (150, 200). Scaling about (200, 250) then maps it
        // to (125, 175), giving a 150-pixel disc centred on (200, 250).
        matrix.setTranslate(focusX - radius, focusY - radius);
        matrix.postTranslate(offsetX, offsetY);
        matrix.postScale(scaleFct, scaleFct, focusX + offsetX, focusY + offsetY);
        return matrix;
    }

    public void setFocusPoint(int focusX, int focusY)
    {
        // Each call allocates two new bitmaps that are 2·radius pixels square.
        Bitmap screen = getCurrentScreen(focusX, focusY, radius);
        Bitmap cropedBitmap = getCroppedBitmap(screen, radius);
        setImageBitmap(cropedBitmap);
        Matrix matrix = getImageMatrix(focusX, focusY, radius);
        setImageMatrix(matrix);
    }

    private Activity getActivityFromContextWrapper(Context context) {
        // Unwraps base contexts until an Activity is found, and returns null if none wraps the
        // context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private Bitmap getCurrentScreen(int centerX, int centerY, int radius)
    {
        Activity activity = getActivityFromContextWrapper(getContext());
        View rootView = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(2 * radius, 2 * radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This translation puts screen point (centerX, centerY) at the bitmap centre (radius,
        // radius). For example, centre (200, 400) with radius 50 shifts the canvas by (-150,
        // -350).
        canvas.translate(-centerX + radius, -centerY + radius);
        rootView.draw(canvas);
        return bitmap;
    }

    public Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starting from fully transparent pixels keeps everything outside the circle clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, radius - boarderSize, paint);
        // SRC_IN keeps the screenshot only where the grey disc of radius - boarderSize was drawn,
        // clipping it to that circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        paint.setColor(0xffffffff);
        // DST_ATOP places the white full-radius circle beneath the clipped image. Only the
        // boarderSize-wide band around it shows white, and everything outside radius stays
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, radius, paint);

        return output;
    }
}

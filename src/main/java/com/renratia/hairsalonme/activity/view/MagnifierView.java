/*
 * Circular magnifier. setFocusPoint renders the activity's window into a square bitmap of side
 * 2*radius, centred on the focus point. It masks that bitmap to a circle with a white ring and
 * shows it through an image matrix. The matrix moves the image to the focus point plus the offset
 * and scales it by scaleFct about that spot. setRadius also lifts the lens above the touch point.
 */
package com.renratia.hairsalonme.activity.view;

import android.app.Activity;
import android.content.Context;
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

public class MagnifierView extends ImageView {
	final	int color = 0xFF424242;
	
	Paint	paint = new Paint();
	
	int		boarderSize = 5;   // boarder size in pixel
	int		radius = 50;	   // circle radius
	
	float	scaleFct = 1.5f;     // scale factor
	
	int		offsetX = 0;		// x offset from the center
	int		offsetY = 0;		// y offset from the center
	
	Matrix	scaleMat = null;

	public MagnifierView(Context context) {
		super(context);
		initialize();
	}

	public MagnifierView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public void setRadius(int r) {
		radius = r;
		// Places the lens three radii above the focus point; for example, radius 50 gives offsetY
		// -150.
		offsetY = radius * -3;
	}
	
	private void initialize() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		// MATRIX scale type makes the view honour the matrix set in setFocusPoint.
		this.setScaleType(ImageView.ScaleType.MATRIX);
	}

	public Matrix getImageMatrix(int focusX, int focusY, int radius) {
		Matrix	imgMat = new Matrix();
		// Example with focus (200, 300), radius 50 and offsets (0, -150): the bitmap's top-left
		// moves to (150, 250), then to (150, 100), so its centre sits at (200, 150). Scaling by
		// 1.5 about (200, 150) then keeps that centre fixed while enlarging the image.
		imgMat.setTranslate(focusX - radius, focusY - radius);
		imgMat.postTranslate(offsetX, offsetY);
		imgMat.postScale(scaleFct, scaleFct, offsetX + focusX, offsetY + focusY);
		
		return imgMat;
	}
	
	public void setFocusPoint(int focusX, int focusY) {
		// get the current screen as bitmap
		Bitmap screenBM = getCurrentScreen(focusX, focusY, radius);
		
		// get the bitmap in circle form
		Bitmap croppedBM = getCroppedBitmap(screenBM, radius);
		// show it
		setImageBitmap(croppedBM);
		
		// calculate the matrix
		Matrix mat = getImageMatrix(focusX, focusY, radius);
		setImageMatrix(mat);
	}
	
	private Bitmap	getCurrentScreen(int focusX, int focusY, int radius) {
		Activity activity = (Activity) this.getContext();
		View v1 = activity.getWindow().getDecorView();
		
		int screenWidth = radius*2;
		int screenHeight = radius*2;
		
		// The bitmap is only 2*radius square, so after the translate, drawing the whole decor view
		// keeps just the area around the focus point.
		Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		// draw the window so that the focus point lands in the bitmap's center
		c.translate(-focusX+radius, -focusY+radius);		
		v1.draw(c);
		
		return b;
	}
	
	public Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap
				.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect srcRect = new Rect(
				0,
				0, 
				bitmap.getWidth(), 
				bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// An opaque disc of radius minus boarderSize is drawn first; SRC_IN then keeps the screen
		// pixels only inside that disc.
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				radius-boarderSize, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, srcRect, srcRect, paint);
		
		paint.setColor(0xFFFFFFFF);
		// DST_ATOP with white paint fills the full-radius disc behind the existing pixels. This
		// leaves a white ring boarderSize pixels wide around the image and nothing outside the
		// circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
				radius, paint);

		return output;
	}
}

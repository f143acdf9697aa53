/*
 * Image button that can be marked active, which shows a spinning overlay drawn from the
 * selected_mouth image. setActive builds the overlay view the first time it is needed and adds it
 * to the button's parent, then shows it and starts an endless rotation. Deactivating hides the
 * overlay and clears its animation. ReloadImageFromAPKExpansion replaces the overlay drawable with
 * one read from the expansion file.
 */
package com.renratia.hairsalonme.activity.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renratia.hairsalonme.R;
import com.renratia.hairsalonme.plugins.util.Utility;

import java.io.IOException;

public class CustomImageButton extends ImageButton {
	private boolean active = false;
	private View activeIcon = null;
	RotateAnimation rotateAnimation = null;
	Drawable activeIconDrawable = null;

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setScaleType(ImageView.ScaleType.FIT_XY);
		// Default overlay drawable from resources. ReloadImageFromAPKExpansion may replace it, and
		// initializeActiveIcon uses whichever drawable is current when it runs.
		activeIconDrawable = getResources().getDrawable(
				R.drawable.selected_mouth);
	}

	public void ReloadImageFromAPKExpansion() {
		try {
			activeIconDrawable = Utility.getDrawableFromAPKExpansion(
					"selected_mouth.png", (Activity) getContext());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		if (active) {
			// The overlay is built once; later activations reuse the same view.
			if (activeIcon == null) {
				initializeActiveIcon();
			}

			activeIcon.setVisibility(View.VISIBLE);
			startActiveAnimation();
		} else {
			// If the button was never activated there is no overlay to hide, so nothing is done
			// apart from the redraw below.
			if (activeIcon != null) {
				activeIcon.setVisibility(View.INVISIBLE);
				stopActiveAnimation();
			}
		}
		invalidate();
		requestLayout();
	}

	private void startActiveAnimation() {
		// Counter-clockwise full turn about the overlay's own centre (0.5, 0.5 relative), repeated
		// forever at constant speed, 5000 ms per turn.
		rotateAnimation = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(5000);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		activeIcon.startAnimation(rotateAnimation);
	}
	
	private void stopActiveAnimation() {
		activeIcon.clearAnimation();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initializeActiveIcon() {
		activeIcon = new View(getContext());
		ViewParent parent = getParent();
		// The overlay fills the parent and is added to it as a sibling of this button. Because the
		// parent is cast to ViewGroup, the button must already sit in a ViewGroup when
		// setActive(true) is first called.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// setBackground exists only from Jelly Bean; older releases use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			activeIcon.setBackground(activeIconDrawable);
		} else {
			activeIcon.setBackgroundDrawable(activeIconDrawable);
		}
		((ViewGroup) parent).addView(activeIcon, layoutParams);
	}
}

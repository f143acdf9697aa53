/*
 * Image button that can show a spinning highlight for its active state. On the first activation it
 * builds a plain View backed by the selected-mouth drawable and adds it to the button's parent.
 * Every activation shows that view and spins it, and deactivation hides it and clears the
 * animation. The drawable comes from resources in the constructor and can be replaced from the APK
 * expansion, but only a highlight created after the reload picks up the new drawable.
 */
package com.renratia.hairsalonmeplugin.activity.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;

import com.renratia.hairsalonmeplugin.R;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

import java.io.IOException;

public class CustomImageButton extends AppCompatImageButton {

    private boolean active = false;
    private View activeIcon = null;
    RotateAnimation activeAnimation = null;

    Drawable activeIconDrawable = null;


    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setScaleType(ImageView.ScaleType.FIT_XY);

        activeIconDrawable = this.getResources().getDrawable(R.drawable.selected_mouth);
    }

    public void ReloadImageFromAPKExpansion(){
        try
        {
            // The cast requires the view's context to be an AppCompatActivity. If the package is
            // not found or the read fails, the exception is printed and the resource drawable
            // stays in use.
            activeIconDrawable = Utility.getDrawableFromAPKExpansion("selected_mouth.png", (AppCompatActivity)this.getContext());
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;

        if (this.active)
        {
            if (activeIcon == null)
                initializeActiveIcon();

            // startActiveAnimation builds a fresh rotation on each call, so calling
            // setActive(true) again restarts the spin from 0 degrees.
            activeIcon.setVisibility(View.VISIBLE);
            startActiveAnimation();
        }
        else
        {
            // Deactivating before any activation changes nothing on screen, since no highlight
            // exists yet.
            if (activeIcon != null) {
                activeIcon.setVisibility(View.INVISIBLE);
                stopActiveAnimation();
            }
        }

        invalidate();
        requestLayout();
    }

    private void startActiveAnimation() {
        // The pivot is the view's centre (0.5 of its own size). The view turns one full
        // counter-clockwise rotation every 5000 ms and repeats until clearAnimation is called.
        activeAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        activeAnimation.setInterpolator(new LinearInterpolator());
        activeAnimation.setDuration(5000);
        activeAnimation.setRepeatCount(Animation.INFINITE);
        activeIcon.startAnimation(activeAnimation);
    }

    private void stopActiveAnimation() {
        activeIcon.clearAnimation();
    }

    private void initializeActiveIcon()
    {
        activeIcon = new View(getContext());
        // The button must already be attached to a ViewGroup. The highlight is appended as the
        // parent's last child, with match-parent LinearLayout params.
        ViewGroup parent = (ViewGroup)getParent();
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        activeIcon.setBackground(activeIconDrawable);
        parent.addView(activeIcon, param);
    }
}

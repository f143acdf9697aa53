/*
 * A FrameLayout that stacks two full-size children: a CircularImageView showing the icon over a
 * tinted footer shape, and above it an overlay view that shows the selected drawable. Construction
 * reads the icon resource, the selected flag and the tint colour from XML attributes, builds both
 * children and then applies the initial state through setActiveState. When active, the overlay is
 * shown and spins endlessly about its centre. When inactive, the spin is cancelled, the overlay's
 * background is cleared and the overlay is removed from layout.
 */
package com.renratia.hairsalonmeplugin.activity.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.graphics.Color
import android.graphics.drawable.Drawable

import com.renratia.hairsalonmeplugin.R
import com.renratia.hairsalonmeplugin.plugins.util.Utility

class FooterButtonView  @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Stays -1 only until initialize replaces it with the attribute value or the blank drawable.
     */
    private var iconDrawableId = -1
    private lateinit var iconDrawable: CircularImageView
    private lateinit var activeIcon: View
    /**
     * Kept as a field because deselecting replaces the overlay background, so selecting again must
     * put this drawable back.
     */
    private var activeIconDrawable: Drawable? = null
    private var active = false
    /**
     * The -1 placeholder is always overwritten in initialize by the attribute or the default
     * colour.
     */
    private var circularColor = -1


    init {
        this.isSoundEffectsEnabled = false
        // Has to run before initialize, because initialize ends by calling setActiveState, which
        // reads this drawable.
        activeIconDrawable = getSdkSafeDrawable(R.drawable.selected_mouth)
        initialize(context, attrs, defStyle)
    }

    /**
     * On API 23 and later this uses the overload with a null theme, and on older versions the
     * single-argument form. In both cases the drawable is resolved without a theme.
     */
    private fun getSdkSafeDrawable(id: Int): Drawable {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.resources.getDrawable(id, null)
        } else {
            this.resources.getDrawable(id)
        }
    }

    private fun initialize(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
        defStyleRes: Int = 0,
    ) {
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.FooterButtonView, defStyle, defStyleRes
        )

        // If the attribute is missing, the blank drawable is used, so setImageResource always
        // receives a real resource id.
        iconDrawableId = array.getResourceId(
            R.styleable.FooterButtonView_imageDrawable,
            R.drawable.blank
        )

        active = array.getBoolean(
            R.styleable.FooterButtonView_isSelected,
            false
        )

        // The default must be a color value, not the color resource id
        circularColor = array.getColor(
            R.styleable.FooterButtonView_circularColor,
            context.resources.getColor(R.color.hsm_circular_button_bg)
        )



        // All attribute reads must happen before this point, because a recycled TypedArray must
        // not be used again.
        array.recycle()

        this.setBackgroundColor(Color.TRANSPARENT)
        iconDrawable = CircularImageView(context)
        iconDrawable.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        iconDrawable.setImageResource(iconDrawableId)
        iconDrawable.scaleType = ImageView.ScaleType.CENTER_CROP
        iconDrawable.setBackgroundColor(Color.TRANSPARENT)

        val icon_bg = getSdkSafeDrawable(R.drawable.footer_bg)

        iconDrawable.background = icon_bg
        // Tints the footer shape; setBackgroundColor would replace it with a plain colour.
        icon_bg.setTint(circularColor)

        // The icon is added first so the overlay added later draws on top of it.
        addView(iconDrawable)

        activeIcon = View(context)
        activeIcon.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        activeIcon.background = activeIconDrawable

        addView(activeIcon)
        // Applies the XML isSelected value, so an unselected button starts with its overlay
        // hidden.
        setActiveState(active)

        iconDrawable.invalidate()
    }

    fun setActiveState(selected: Boolean){
        Utility.logDebug(TAG, "setActiveState($selected)")
        this.active = selected

        if (selected) {
            Utility.logDebug(TAG, "Starting animation")
            // Restores the drawable, because the else branch replaced it with a transparent
            // colour.
            activeIcon.background = activeIconDrawable
            Utility.logDebug(TAG, "Setting background to animation")
            // Pivot values of 0.5 relative to self put the centre of rotation in the middle of the
            // overlay.
            val rotate = RotateAnimation(
                ROTATE_FROM,
                ROTATE_TO,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )

            rotate.interpolator = LinearInterpolator()
            // With a linear interpolator, one full turn takes 5000 ms at constant speed and
            // repeats without end.
            rotate.duration = 5000L
            rotate.repeatCount = Animation.INFINITE
            rotate.start()
            activeIcon.animation = rotate
            activeIcon.visibility = View.VISIBLE
        } else {
            Utility.logDebug(TAG, "Stopping animation")
            if (activeIcon.animation != null) {
                // Cancelling stops the spin but leaves the animation attached, so the next call
                // still finds it non-null.
                activeIcon.animation.cancel()
            } else {
                Utility.logDebug(TAG, "No animation to stop")
            }
            Utility.logDebug(TAG, "Setting background to transparent")
            activeIcon.setBackgroundColor(Color.TRANSPARENT)
            // GONE rather than INVISIBLE, so the hidden overlay takes no space in layout.
            activeIcon.visibility = View.GONE
        }
        Utility.logDebug(TAG, "Invalidating views")
        activeIcon.invalidate()
        activeIcon.requestLayout()
        invalidate()
        requestLayout()
    }

    companion object {
        const val TAG = "FooterButtonView"

        private const val ROTATE_FROM = 0.0f
        /**
         * A negative end angle makes each turn run counter-clockwise, from 0 to -360 degrees.
         */
        private const val ROTATE_TO = -360.0f
    }
}

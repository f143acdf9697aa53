package com.renratia.hairsalonmeplugin.activity.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path

import androidx.appcompat.widget.AppCompatImageView

/**
 * An ImageView that shows itself, image and background, clipped to the circle inside its bounds.
 */
class CircularImageView(context: Context) : AppCompatImageView(context) {

    private val circle = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        circle.reset()
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.clipPath(circle)
        super.draw(canvas)
        canvas.restore()
    }
}

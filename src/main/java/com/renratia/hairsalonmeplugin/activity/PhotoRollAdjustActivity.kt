/*
 * Lets the user fit a photo inside a decorative frame with touch gestures, then saves the visible
 * result as a new image file. onCreate sizes the frame and a square photo view from the screen
 * width against a 768-pixel reference, loads the photo named by the intent with a centre-crop
 * matrix, and records its starting scale. Touch events pass to ImageGestureDetector, whose
 * callbacks fold each gesture into photoTransformMat; when a gesture ends, the scale is animated
 * back into 0.5x–5x of the start. The OK button renders the photo view to a bitmap, writes it in
 * the background and returns its path as the activity result.
 */
package com.renratia.hairsalonmeplugin.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.renratia.Logging
import com.renratia.hairsalonmeplugin.R
import com.renratia.hairsalonmeplugin.activity.base.MusicEnabledActivity
import com.renratia.hairsalonmeplugin.plugins.ImageGestureDetector
import com.renratia.hairsalonmeplugin.plugins.util.ScreenSizeUtility
import com.renratia.hairsalonmeplugin.plugins.util.Size
import com.renratia.hairsalonmeplugin.plugins.util.Utility

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.roundToInt

class PhotoRollAdjustActivity : MusicEnabledActivity(), ImageGestureDetector.OnImageGestureListener, View.OnTouchListener {

    companion object {
        private val TAG = PhotoRollAdjustActivity::class.java.simpleName
    }

    private var frameGroupView: RelativeLayout? = null
    private var frameView: ImageView? = null
    private var mRotationDetector: ImageGestureDetector? = null
    /**
     * In onCreate these are multiplied by screen width / 768; on a 1080-pixel-wide screen the
     * ratio is 1.40625, giving a frame of 872 x 903 pixels.
     */
    private val FRAME_DEFAULT_WIDTH = 620.0 // at a reference screen width of 768
    private val FRAME_DEFAULT_HEIGHT = 642.0 // at a reference screen width of 768
    /**
     * The photo view is a square of this side after scaling (590 becomes 830 at 1080 wide), offset
     * inside the frame group by PHOTO_LEFT and PHOTO_TOP.
     */
    private val PHOTO_DIMENSION = 590.0 // at a reference screen width of 768
    private val PHOTO_LEFT = 15.0 // at a reference screen width of 768
    private val PHOTO_TOP = 25.0 // at a reference screen width of 768
    private lateinit var btOK: ImageButton
    private lateinit var btBack: ImageButton
    private lateinit var dlgSpinLoadingBG: View
    private lateinit var dlgSpinLoading: ProgressBar
    private lateinit var soundBtnPressed: MediaPlayer
    var photo_img_path = ""
    /**
     * Cumulative matrix drawn by photoView: set by LoadPhotoImage, then post-multiplied by every
     * gesture update and every scale-back animation frame, and never reset in between.
     */
    internal var photoTransformMat: Matrix? = null
    /**
     * Sum of the frame group and photo view margins, set in onCreate; gesture callbacks use it to
     * move between gesture coordinates and photo-view coordinates.
     */
    private val photoViewOrigin = Point() // photo view top-left
    private val BASE_INITIAL_SIZE = 100f // reference length used to measure the photo's scale
    /**
     * Set to mapRadius(BASE_INITIAL_SIZE) after the initial fit, so current/initial mapRadius
     * gives the zoom relative to the start; stays 0 if no photo was loaded.
     */
    private var initialSize: Float = 0f // size of the photo at the beginning
    internal var photoView: ImageView? = null

    // Get the Bitmap of the imageView
    private val visiblePhoto: Bitmap
        get() {
            // Uses the view's laid-out size, so the result is the black background plus the
            // matrix-transformed photo clipped to the view; the view must already have a non-zero
            // size, since createBitmap rejects zero dimensions.
            val width = photoView!!.width
            val height = photoView!!.height            // Create a Bitmap structure with the above dimensions.
            val bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888)            // Create a Canvas object that uses the above bitmap to perform the drawing 'offscreen'
            val canvas = Canvas(bitmap)

            // Draw the ImageView into the canvas
            photoView!!.draw(canvas)

            return bitmap
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_photo_roll_adjust)
        // A missing extra becomes an empty path, which names no existing file, so no photo is
        // loaded.
        photo_img_path = intent.getStringExtra("photo_img_path")?:""


        photoTransformMat = Matrix()
        mRotationDetector = ImageGestureDetector(this)
        frameGroupView = findViewById(R.id.frameGroupView)
        //get screen size

        val dimensions = ScreenSizeUtility.getScreenSize(windowManager.defaultDisplay)

        //based on these dimensions: adjust the frameView size and position
        val frameHRatio = dimensions.width / 768.0
        val frameWidth = FRAME_DEFAULT_WIDTH * frameHRatio
        val frameHeight = FRAME_DEFAULT_HEIGHT * frameHRatio

        val frameLayoutParams = RelativeLayout.LayoutParams(frameWidth.roundToInt(), frameHeight.roundToInt())
        // The frame is centred horizontally, and its vertical centre sits at two fifths of the
        // screen height; for example, 1920 high gives 768 - 451.4, so a top margin of 317.
        frameLayoutParams.leftMargin = ((dimensions.width - frameWidth) / 2).roundToInt()
        frameLayoutParams.topMargin = ((dimensions.height * 2.0 / 5.0) - frameHeight / 2).roundToInt()
        frameGroupView!!.layoutParams = frameLayoutParams

        frameView = findViewById(R.id.frameView)
        frameView!!.setImageDrawable(resources.getDrawable(R.drawable.photo_booth_frame))


        frameView!!.scaleType = ImageView.ScaleType.FIT_XY


        // The photo view is created in code and added to the frame group, then the frame is
        // brought to the front so it draws over the photo.
        photoView = ImageView(this)

        Log.d("DEBUG", "PHOTO DIMENSION=" + PHOTO_DIMENSION * frameHRatio)
        val photoLayoutParams = RelativeLayout.LayoutParams((PHOTO_DIMENSION * frameHRatio).roundToInt(), (PHOTO_DIMENSION * frameHRatio).roundToInt())
        photoLayoutParams.leftMargin = Math.round(PHOTO_LEFT * frameHRatio).toInt()
        photoLayoutParams.topMargin = Math.round(PHOTO_TOP * frameHRatio).toInt()

        photoView!!.layoutParams = photoLayoutParams
        // MATRIX scale type makes the view draw the bitmap through imageMatrix, which every
        // transform below relies on.
        photoView!!.scaleType = ImageView.ScaleType.MATRIX
        photoView!!.setBackgroundColor(Color.BLACK)

        frameGroupView!!.addView(photoView)
        frameView!!.bringToFront()


        //photoViewOrigin
        photoViewOrigin.set(frameLayoutParams.leftMargin + photoLayoutParams.leftMargin, frameLayoutParams.topMargin + photoLayoutParams.topMargin)

        val imgFile = File(photo_img_path)
        Logging.log("DEBUG", "PHOTO PATH=" + photo_img_path)
        if (imgFile.exists()) {
            Logging.log("DEBUG", "LOAD PHOTO PATH=" + photo_img_path)
            // LoadPhotoImage reads the size from layoutParams because the view has not been
            // measured yet inside onCreate.
            LoadPhotoImage(imgFile)
        }
        btOK = findViewById(R.id.photoRollbtOK)
        // soundBtnPressed is assigned at the end of onCreate; clicks can only arrive after
        // onCreate returns, so it is ready by then.
        btOK.setOnClickListener {
            soundBtnPressed.start()
            ProgressTask().execute()
        }
        btBack = findViewById(R.id.photoRollbtBack)
        btBack.setOnClickListener {
            soundBtnPressed.start()
            onBackPressed()
        }
        dlgSpinLoadingBG = findViewById(R.id.dlgSpinLoadingBG)
        // onTouch returns true, so while the loading overlay is shown it swallows taps meant for
        // the controls beneath it.
        dlgSpinLoadingBG.setOnTouchListener(this)
        dlgSpinLoading = findViewById(R.id.dlgSpinLoading)
        soundBtnPressed = prepareSoundEffect("ui_button_pressed.ogg")
    }

    override fun onDestroy() {
        soundBtnPressed.release()
        super.onDestroy()
    }

    /**
     * If the asset cannot be opened or prepared, the stack trace is printed and the player is
     * returned anyway.
     */
    private fun prepareSoundEffect(assetName: String): MediaPlayer {
        val player = MediaPlayer()
        try {
            val descriptor = assets.openFd(assetName)
            player.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            descriptor.close()
            player.setVolume(1.0f, 1.0f)
            player.prepare()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return player
    }

    private fun LoadPhotoImage(imgFile: File) {

        val photoWidth = photoView!!.layoutParams.width
        val photoHeight = photoView!!.layoutParams.height
        val myBitmap = Utility.getBitmap(imgFile, Size(photoWidth, photoHeight), this)
        photoView!!.setImageBitmap(myBitmap)
        photoView!!.setBackgroundColor(Color.BLACK)

        // Taking the larger scale makes the bitmap cover the whole view, then it is centred; for
        // example, an 800x600 bitmap in a 590 view scales by 0.9833, giving offsetX of -98.3 and
        // offsetY of 0.
        val scaleX = photoWidth.toFloat() / myBitmap!!.width
        val scaleY = photoHeight.toFloat() / myBitmap.height
        val scale = Math.max(scaleX, scaleY)
        photoTransformMat!!.setScale(scale, scale)
        val offsetX = (photoWidth - myBitmap.width * scale) / 2.0f
        val offsetY = (photoHeight - myBitmap.height * scale) / 2.0f
        photoTransformMat!!.postTranslate(offsetX, offsetY)

        photoView!!.imageMatrix = photoTransformMat
        // In that example, mapRadius(100) gives initialSize 98.33.
        initialSize = photoTransformMat!!.mapRadius(BASE_INITIAL_SIZE)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only touches that no child view consumes reach here; the detector reports back through
        // OnGestureUpdate and OnGestureFinished.
        mRotationDetector!!.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    // FROM ImageGestureDetector
    override fun OnGestureUpdate(gestureDetector: ImageGestureDetector) {
        val transformMat = Matrix()
        Logging.log(TAG, "photoViewOrigin=" + photoViewOrigin.x + "," + photoViewOrigin.y)
        // Conjugating by the origin maps photo-view points to gesture coordinates, applies the
        // gesture there, then maps back, so the post-concat stays in the photo view's own
        // coordinates.
        transformMat.postTranslate(photoViewOrigin.x.toFloat(), photoViewOrigin.y.toFloat()) // Put the coordinate system in the photoView area
        transformMat.postConcat(gestureDetector.transformMat) // Do the actual transformation
        transformMat.postTranslate(-photoViewOrigin.x.toFloat(), -photoViewOrigin.y.toFloat()) // restore back the coordinate system
        photoTransformMat!!.postConcat(transformMat) // add the transform to the Mat that will be applied to the photo
        photoView!!.imageMatrix = photoTransformMat
    }

    override fun OnGestureFinished(gestureDetector: ImageGestureDetector) {
        // The zoom is checked only once a gesture ends, not during it; for example, with
        // initialSize 98.33 the range is 49.2–491.7, so a size of 600 is animated back by
        // 491.7/600 = 0.8195 about the gesture's final pivot.
        val currentGestureSize = photoTransformMat!!.mapRadius(BASE_INITIAL_SIZE)
        val MIN_SIZE = 0.5f * initialSize
        val MAX_SIZE = 5f * initialSize
        if (currentGestureSize < MIN_SIZE)
            scaleBackToAllowedSize(MIN_SIZE / currentGestureSize, gestureDetector.finalGesturePivot)
        else if (currentGestureSize > MAX_SIZE)
            scaleBackToAllowedSize(MAX_SIZE / currentGestureSize, gestureDetector.finalGesturePivot)
        Logging.log(TAG, "OnGestureFinished - Current Size=$currentGestureSize, Min/Max=$MIN_SIZE/$MAX_SIZE")
    }

    /**
     * Each frame maps two points: the pivot stays fixed and a reference point moves along the
     * diagonal from pivot+1 to pivot+scalingFct. A two-point setPolyToPoly then yields a uniform
     * scale about the pivot. Frame scales equal (1+d*r_new)/(1+d*r_old), so their product
     * telescopes to exactly scalingFct; for example, with d = -0.1805, the halfway point leaves a
     * cumulative scale of 0.9097.
     */
    private fun scaleBackToAllowedSize(scalingFct: Float, pivot: Point) {
        Logging.log(TAG, "OnGestureFinished - Scale back =$scalingFct")
        // The pivot arrives in gesture coordinates, so the origin is subtracted to express it in
        // photo-view coordinates, where photoTransformMat works.
        val pvt_x = (pivot.x - photoViewOrigin.x).toFloat() // put the coordinate system in the photoView
        val pvt_y = (pivot.y - photoViewOrigin.y).toFloat() // put the coordinate system in the photoView
        Logging.log(TAG, "OnGestureFinished - Pivot=$pvt_x,$pvt_y")
        val animationDuration = 300f // In milliseconds because time measurement is in milliseconds
        val interpolator = AccelerateDecelerateInterpolator()
        val startTime = System.currentTimeMillis()
        val oldRefPoint_Y = pvt_y + 1.0f
        val oldRefPoint_X = pvt_x + 1.0f
        val totalScalingDistance = scalingFct - 1.0f
        photoView!!.post(object : Runnable { // For smooth animation, register the scaling to be done to happen for each frame
            var lastRefX = oldRefPoint_X
            var lastRefY = oldRefPoint_Y

            override fun run() {
                // Time is clamped to 1 so the last frame lands exactly on scalingFct; timeRatio
                // keeps the clamped linear value for the stop test, while the eased ratio moves
                // the point.
                var ratio = (System.currentTimeMillis() - startTime) / animationDuration
                if (ratio > 1)             // stop the animation when reaching 1
                    ratio = 1f
                val timeRatio = ratio
                ratio = interpolator.getInterpolation(ratio) // function to 'ease' the animation
                val ptBefore = FloatArray(4) //starting reference point
                val ptAfter = FloatArray(4) //finishing reference point
                ptBefore[0] = pvt_x
                ptBefore[1] = pvt_y
                ptBefore[2] = lastRefX
                ptBefore[3] = lastRefY
                ptAfter[0] = pvt_x
                ptAfter[1] = pvt_y
                ptAfter[2] = oldRefPoint_X + totalScalingDistance * ratio
                ptAfter[3] = oldRefPoint_Y + totalScalingDistance * ratio
                lastRefX = ptAfter[2]
                lastRefY = ptAfter[3]
                Log.d("DEBUG", "OnGestureFinished - ratio=$ratio")
                Log.d("DEBUG", "OnGestureFinished - Shrinking distance=" + totalScalingDistance * ratio)
                val transformMat = Matrix() // Since the Transform function operates on an array of points, we want 2 points.
                transformMat.setPolyToPoly(ptBefore, 0, ptAfter, 0, 2)
                photoTransformMat!!.postConcat(transformMat)
                photoView!!.imageMatrix = photoTransformMat
                if (timeRatio < 1.0f)
                    // The runnable re-posts itself on the view's queue until 300 ms have elapsed,
                    // and lastRefX/lastRefY carry the previous frame's point forward.
                    photoView!!.post(this)
            }
        }
        )
    }

    override fun updateImagesFromAPKExpansion() {

        // Replaces the frame drawable set in onCreate with the image of the same name loaded from
        // the expansion files.
        frameView!!.setImageDrawable(Utility.getDrawableFromAPKExpansion("photo_booth_frame.png", this))
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    // Consumes all touches, e.g. on the loading overlay
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    private inner class ProgressTask : AsyncTask<Void, Void, String>() {
        private lateinit var bitmap: Bitmap

        /**
         * Runs on the UI thread, so the overlay appears and the view is rendered to a bitmap
         * before doInBackground starts.
         */
        protected override fun onPreExecute() {
            dlgSpinLoadingBG.visibility = View.VISIBLE
            dlgSpinLoading.visibility = View.VISIBLE
            // Renders the view as shown, on the UI thread, so the saved image is the
            // matrix-transformed crop at view size, not the source file.
            bitmap = visiblePhoto
        }

        protected override fun onPostExecute(result: String?) {
            dlgSpinLoading.visibility = View.GONE
            dlgSpinLoadingBG.visibility = View.GONE

        }

        protected override fun doInBackground(vararg params: Void): String? {
            // Null while shared storage is unavailable; then nothing is saved.
            val photoPath = externalCacheDir
            photoPath?.mkdirs()
            var return_file_path: String? = null
            // mkdirs may fail quietly, so the directory's existence is checked before a file is
            // created in it.
            if (photoPath != null && photoPath.exists()) {
                try {
                    val tmp_photo_file_name = File.createTempFile("photo_temp", "png", photoPath)
                    FileOutputStream(tmp_photo_file_name).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    }

                    return_file_path = tmp_photo_file_name.path

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // The result is set and the activity finished only when a file was written; otherwise
            // onPostExecute hides the overlay and the user stays on this screen.
            if (return_file_path != null) {
                val returnIntent = Intent()
                returnIntent.putExtra("adjusted_picture_path", return_file_path)
                setResult(Activity.RESULT_OK, returnIntent)
                finish()
            }
            return return_file_path

        }

    }


}

/*
 * Base activity that ties background music to the lifecycle: onCreate asks MusicManager to set up,
 * onResume starts or continues playback and onPause pauses it, so music stops whenever the screen
 * leaves the foreground. onStart calls an image-reload hook when Utility reports that expansion
 * images are in use. Each step catches its own exception, so a music or image failure does not
 * abort the lifecycle callback.
 */
package com.renratia.hairsalonme.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.renratia.hairsalonme.plugins.util.MusicManager;
import com.renratia.hairsalonme.plugins.util.Utility;

public class MusicEnabledActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            MusicManager.createIfNeeded(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (Utility.isUsingImagesAPKExpansion(this))
                updateImagesFromAPKExpansion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty by default so subclasses can override it to swap in images; anything it throws is
     * caught and printed by onStart.
     */
    protected void updateImagesFromAPKExpansion() throws Exception {
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MusicManager.startOrContinue(this);
        } catch (Exception e) {
            Log.e(getClass().getCanonicalName(), "Error in starting music with " + e);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MusicManager.pause();
        } catch (Exception e) {
            Log.e(getClass().getCanonicalName(), "Error in pausing music with " + e);
        }
    }
}

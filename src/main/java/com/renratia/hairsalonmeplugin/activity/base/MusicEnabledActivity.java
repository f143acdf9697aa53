package com.renratia.hairsalonmeplugin.activity.base;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.renratia.hairsalonmeplugin.plugins.util.MusicManager;
import com.renratia.hairsalonmeplugin.plugins.util.Utility;

/**
 * Base activity that keeps background music in step with the lifecycle. Music is created on first
 * create, started or continued on resume, and paused on pause.
 */
public class MusicEnabledActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	// Music setup failures are swallowed so the activity still opens without sound.
    	try{

        //Load the background music the first time the activity is created.
    	MusicManager.createIfNeeded(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Check if we are using the images APK Expansion and if so replace the images that relied on images from which are resolved through the APK Expansion
            if(Utility.isUsingImagesAPKExpansion(this))
            {
                updateImagesFromAPKExpansion();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses. onStart calls it only when the images APK expansion is in use, and
     * catches any exception it throws.
     */
    protected void updateImagesFromAPKExpansion() throws Exception
    {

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

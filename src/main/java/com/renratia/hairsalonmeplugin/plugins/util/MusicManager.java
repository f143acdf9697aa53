/*
 * Keeps one looping background-music player in a static field, so every plugin screen starts,
 * continues or pauses the same player. The player is built from a bundled asset on first need and
 * is never released here.
 */
package com.renratia.hairsalonmeplugin.plugins.util;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Holds the one looping background music player that all plugin screens share.
 */
public class MusicManager {
    private static final String MUSIC_ASSET = "background_music.ogg";
    /**
     * Null until the first successful createIfNeeded; after that it is shared for the life of the
     * process.
     */
    private static MediaPlayer player = null;

    public static void createIfNeeded(Activity activity) throws IOException {
        if (player != null) {
            return;
        }
        // The new player is assigned to the field only after prepare succeeds. If opening the
        // asset or preparing throws, player stays null and the next call tries again.
        MediaPlayer mediaPlayer = new MediaPlayer();
        AssetFileDescriptor descriptor = activity.getAssets().openFd(MUSIC_ASSET);
        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        descriptor.close();
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        player = mediaPlayer;
    }

    /**
     * Calls while music is already playing do nothing, so screens can call this on every resume.
     */
    public static void startOrContinue(Activity activity) throws IOException {
        createIfNeeded(activity);
        if (!player.isPlaying()) {
            player.start();
        }
    }

    /**
     * Does nothing if the player was never created or is already paused.
     */
    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }
}

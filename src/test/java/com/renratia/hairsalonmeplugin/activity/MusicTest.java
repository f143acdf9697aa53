/*
 * Checks that the background music player held statically by MusicManager is created once, loops,
 * pauses with a screen and resumes for the next screen. It uses the photo-roll adjust screen as
 * any screen that plays music.
 */
package com.renratia.hairsalonmeplugin.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.renratia.hairsalonmeplugin.Device;
import com.renratia.hairsalonmeplugin.plugins.util.MusicManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Test
    public void screensShareOneLoopingPlayerThatPausesWithThem() throws Exception {
        Device.setUp();
        // The player lives in a private static field that persists across tests in the same JVM,
        // so it is cleared through reflection to force a fresh one.
        Field player = MusicManager.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(null, null);

        ActivityController<PhotoRollAdjustActivity> first = Robolectric.buildActivity(PhotoRollAdjustActivity.class).setup();
        MediaPlayer music = (MediaPlayer) player.get(null);
        assertNotNull(music);
        assertTrue(music.isLooping());
        assertTrue(music.isPlaying());

        first.pause();
        assertFalse(music.isPlaying());

        // A second screen must reuse the same paused player and start it again, not create
        // another.
        Robolectric.buildActivity(PhotoRollAdjustActivity.class).setup();
        assertSame(music, player.get(null));
        assertTrue(music.isPlaying());
    }
}

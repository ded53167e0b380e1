/*
 * Runs the Frames wallpaper through a WallpaperHost and checks, in the ShadowVireJNI call log,
 * what the engine receives for each system event. The first test covers settings, attach size,
 * visibility and teardown. The second covers paging, rotation, touch and relayed commands. Engine
 * calls arrive on the engine's own thread, so each check polls the log with waitFor instead of
 * asserting at once.
 */
package com.gartalin.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.gartalin.engine.ShadowVireJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The Frames wallpaper as the system sets, shows, scrolls, rotates, touches and removes it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFrameServiceTest {

    /**
     * Checks the log up to 100 times, 50 ms apart, about five seconds in all, then asserts with
     * the whole log in the message.
     */
    static void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !ShadowVireJNI.calls().contains(call); i++) Thread.sleep(50);
        assertTrue(call + " in " + ShadowVireJNI.calls(), ShadowVireJNI.calls().contains(call));
    }

    @Test
    public void setAsWallpaperStartsTheEngineWithItsSettingsAndSurface() throws Exception {
        // Settings stored before the host starts must show up in the engine's init arguments.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.gartalin.wallpaper:Frames", "{\"color\":-65536,\"image\":\"file:///p.png\",\"use_offset\":false}")
                .commit();
        WallpaperHost host = new WallpaperHost(true);
        int id = WallpaperHost.viewId(host.wallpaperEngine());
        List<String> init = Arrays.asList(ShadowVireJNI.initArgs());
        // The init arguments are a flat sequence of keys and values: each check finds the key and
        // compares the entry after it.
        for (String pair : new String[] {"theme Frames", "event_queue wallpaper.Frames", "is_preview true",
                "in_lockscreen false", "color -65536", "image file:///p.png", "use_offset false"}) {
            String[] kv = pair.split(" ");
            assertEquals(pair, kv[1], init.get(init.indexOf(kv[0]) + 1));
        }
        // 320x470 is the size the host attaches the wallpaper with.
        waitFor("registerCanvas " + id + " 320x470");
        host.visible(false);
        waitFor("onPause");
        host.visible(true);
        waitFor("onResume");
        host.destroy();
        waitFor("unregisterCanvas " + id);
        // Destroying the host unbinds the wallpaper's one connection to the engine service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void pagingRotationTouchAndRelayedCommandsReachTheEngine() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        int id = WallpaperHost.viewId(host.wallpaperEngine());
        // Offset 0.5 with a step of 0.25 is page index 2 of 5, since 1 / 0.25 + 1 gives five
        // pages.
        host.scroll(0.5f, 0.25f);
        waitFor("sendEvent ui.virehome.wallpaper_offset 42 {\"offset\":2,\"normalized_offset\":0.5,"
                + "\"adjusted_normalized_offset\":0.5,\"wallpaper_home_offset\":2,\"index\":2}");
        waitFor("sendEvent ui.page_manager.homescreen 42 {\"home_count\":5}");
        host.rotate(Surface.ROTATION_90);
        waitFor("eventConfigurationChange screen_rotation 90");
        waitFor("sendEvent ui.home_screen.rotation 42 {\"home_rotation\":90}");
        // FLAG_NOT_TOUCHABLE is clear, so touches are delivered to the wallpaper.
        assertEquals(0, host.windowFlags() & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        waitFor("eventTouchInput " + id + " 0 100.0,200.0");
        // After the rotation to 90 degrees the canvas is 470x320, with its sides swapped.
        waitFor("resizeCanvas " + id + " 470x320");
        Bundle extras = new Bundle();
        extras.putString("queue", "wallpaper.Frames");
        extras.putString("event", "{\"photo\":1}");
        host.command("com.gartalin.wallpaper_event_relay", extras);
        waitFor("sendEvent wallpaper.Frames 42 {\"photo\":1}");
        host.destroy();
    }
}

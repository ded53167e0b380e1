/*
 * Walks the Frames wallpaper through what the system does with it, then opens its settings screen.
 * It prints each step's engine calls and saves the wallpaper frame and the settings screen as PNG
 * files. Tests run in name order, so a_wallpaper runs before b_settings. step() prints only the
 * calls logged since its previous call, tracked by the seen counter of the test instance.
 */
package com.gartalin.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.gartalin.engine.ShadowVireJNI;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Start: what Android does when the user picks "Frames" in the wallpaper picker and opens its settings.
 * Run with: mvn -q test -Dtest=FramesStart
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FramesStart {
    /**
     * Index into the call log up to which calls have been printed.
     */
    private int seen = 0;

    private void step(String what) {
        List<String> calls = ShadowVireJNI.calls();
        System.out.println("== " + what);
        for (String call : calls.subList(seen, calls.size())) {
            // Render, event-count and update-engine calls are left out, so the printout shows the
            // lifecycle and input calls.
            if (!call.startsWith("render") && !call.startsWith("getEventCount") && !call.startsWith("updateEngine")) {
                System.out.println("   " + call);
            }
        }
        seen = calls.size();
    }

    private static void save(View view, String name) throws Exception {
        // The view must already be laid out, because its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        // The file goes one directory above the path in the aapt.gen system property, under the
        // given name.
        File file = new File(System.getProperty("aapt.gen"), "../" + name + ".png").getCanonicalFile();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Pixels are copied row by row with a stride of w; for example, a 480x800 view gives
        // 384000 ints.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ImageIO.write(image, "png", file);
        System.out.println("== saved " + file);
    }

    @Test
    public void a_wallpaper() throws Exception {
        WallpaperHost host = new WallpaperHost(false);
        // Gives the engine's thread time to handle the attach before the log is printed.
        Thread.sleep(300);
        step("set as wallpaper (attached, surface given)");
        host.visible(false);
        step("hidden");
        host.visible(true);
        step("shown");
        host.scroll(0.5f, 0.25f);
        // A step of 0.25 means five pages at 0, 0.25, 0.5, 0.75 and 1, so offset 0.5 is the third
        // page.
        step("scrolled to the middle of 5 home screens");
        host.rotate(Surface.ROTATION_90);
        step("rotated");
        host.touch(MotionEvent.ACTION_DOWN, 100, 200);
        host.touch(MotionEvent.ACTION_UP, 100, 200);
        // The touches are handled on the engine's thread, so the test waits before printing.
        Thread.sleep(300);
        step("touched");
        Bundle extras = new Bundle();
        extras.putString("queue", "wallpaper.Frames");
        extras.putString("event", "{\"hello\":1}");
        host.command("com.gartalin.wallpaper_event_relay", extras);
        step("relayed a command");
        Bitmap frame = host.engineService.get().getHWBitmap(WallpaperHost.viewId(host.wallpaperEngine()));
        // The engine may not have drawn a frame, in which case nothing is saved.
        if (frame != null) {
            save(frame, "frames-wallpaper");
        } else {
            System.out.println("== the engine stand-in drew no frame to save");
        }
        host.destroy();
        step("destroyed");
    }

    /**
     * Native graphics mode draws real pixels, so the saved PNG shows the actual layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void b_settings() throws Exception {

        ActivityController<PhotoFrameConfiguration> settings = Robolectric.buildActivity(PhotoFrameConfiguration.class).setup();
        View content = settings.get().getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 480x800, since no real window sizes
        // it.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        save(content, "frames-settings");
        // OK stores and sends the settings, and the step prints the calls that result.
        settings.get().findViewById(R.id.okButton).performClick();
        step("settings saved");
        settings.destroy();
    }
}

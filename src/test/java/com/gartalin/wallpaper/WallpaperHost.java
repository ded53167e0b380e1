/*
 * Plays the system's part for a live wallpaper in Robolectric tests. It clears any engine left in
 * the process, builds the engine service and maps its bind intent to it, turns the default display
 * on, then builds PhotoFrameService, attaches a wallpaper at 320x470 and shows it. Tests drive the
 * attached engine through visibility, scroll, rotate, touch and command calls, and each of these
 * idles the main looper so posted work runs before it returns. destroy() tears down in reverse and
 * clears the process state again, as the constructor also does.
 */
package com.gartalin.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireViewInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Does what the system does with a live wallpaper: binds the engine service, attaches an engine and drives its window. */
public final class WallpaperHost {
    /**
     * The engine service the wallpaper binds to; tests also read rendered frames from it.
     */
    final ServiceController<VireViewInterface> engineService;
    final ServiceController<PhotoFrameService> service;
    /**
     * Set by the connection when the service attaches its engine, and null until then.
     */
    IWallpaperEngine engine;

    public WallpaperHost(boolean preview) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        engineService = Robolectric.buildService(VireViewInterface.class).create();
        // Binding to the widget interface intent in this package returns the engine service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.widget.IVireWidgetInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireViewInterface.class), engineService.get().onBind(new Intent()));
        displayState(Display.STATE_ON, 0);
        service = Robolectric.buildService(PhotoFrameService.class).create();
        IWallpaperConnection conn = new IWallpaperConnection.Stub() {
            public void attachEngine(IWallpaperEngine e, int displayId) { engine = e; }
            public void engineShown(IWallpaperEngine e) {}
            public ParcelFileDescriptor setWallpaper(String name) { return null; }
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {}
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) {}
        };
        // Attaches at 320x470 on the default display, as a preview or not.
        IWallpaperService.Stub.asInterface(service.get().onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(conn, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 320, 470,
                        new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // The attach is handled through posted messages, so the looper is idled before the
        // wallpaper is made visible.
        idle();
        visible(true);
    }

    /** The engine and its thread outlive their service in one process; each host starts as a new process. */
    public static void newProcess() throws Exception {
        // The engine thread is kept in a static field of VireViewInterface, so it outlives a
        // destroyed service.
        Field f = VireViewInterface.class.getDeclaredField("engineThread");
        f.setAccessible(true);
        Thread thread = (Thread) f.get(null);
        if (thread != null) {
            Field field = thread.getClass().getDeclaredField("looper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(thread);
            VireGLEngine engine = VireViewInterface.getEngine();
            if (engine != null) {
                VireViewInterface.setEngine(null);
                CountDownLatch stopped = new CountDownLatch(1);
                // The engine is stopped on its own looper, and the caller waits up to five seconds
                // for that before the looper is quit.
                new Handler(looper).post(() -> {
                    try {
                        engine.stop();
                    } catch (RuntimeException e) {
                        // receivers of the previous test's application are gone
                    }
                    stopped.countDown();
                });
                stopped.await(5, TimeUnit.SECONDS);
            }
            looper.quitSafely();
            // Clearing the field leaves no thread behind for the next host to find.
            f.set(null, null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default display's state and rotation, as the display manager reports them. */
    static void displayState(int state, int rotation) throws Exception {
        DisplayInfo info = new DisplayInfo();
        info.copyFrom(DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY));
        info.state = state;
        info.committedState = state;
        // Rotations 0 to 3 are 0, 90, 180 and 270 degrees; when their oddness differs, as from 0
        // to 1, width and height swap, while 0 to 2 keeps them.
        if ((info.rotation & 1) != (rotation & 1)) {
            int w = info.logicalWidth;
            info.logicalWidth = info.logicalHeight;
            info.logicalHeight = w;
            w = info.appWidth;
            info.appWidth = info.appHeight;
            info.appHeight = w;
        }
        info.rotation = rotation;
        // The display manager's shadow reports the new info through a private changeDisplay,
        // reached by reflection.
        Object shadow = Shadow.extract(DisplayManagerGlobal.getInstance());
        Method change = shadow.getClass().getDeclaredMethod("changeDisplay", int.class, DisplayInfo.class);
        change.setAccessible(true);
        change.invoke(shadow, Display.DEFAULT_DISPLAY, info);
        idle();
    }

    /** The wallpaper engine the system holds. */
    WallpaperService.Engine wallpaperEngine() throws Exception {
        // The engine binder holds the WallpaperService.Engine in its mEngine field.
        Field f = engine.getClass().getDeclaredField("mEngine");
        f.setAccessible(true);
        return (WallpaperService.Engine) f.get(engine);
    }

    /** The surface id the engine gave this wallpaper. */
    static int viewId(WallpaperService.Engine engine) throws Exception {
        // viewId is looked up on the engine's own class, not on WallpaperService.Engine.
        Field f = engine.getClass().getDeclaredField("viewId");
        f.setAccessible(true);
        return f.getInt(engine);
    }

    private Object window() throws Exception {
        Field f = WallpaperService.Engine.class.getDeclaredField("mWindow");
        f.setAccessible(true);
        return f.get(wallpaperEngine());
    }

    /** The launcher scrolled to xOffset, pages xStep apart. */
    void scroll(float xOffset, float xStep) throws Exception {
        // Every public method named dispatchWallpaperOffsets is invoked with the x offset and
        // step, and with a y offset of 0.5.
        for (Method m : window().getClass().getMethods()) {
            if (m.getName().equals("dispatchWallpaperOffsets")) {
                m.invoke(window(), xOffset, 0.5f, xStep, 0f, 0f, false);
            }
        }
        idle();
    }

    /** The screen rotated: the window is resized and lays out again. */
    void rotate(int rotation) throws Exception {
        displayState(Display.STATE_ON, rotation);
        // After the display change, updateSurface runs with the flags true, true, false so the
        // window takes the new size.
        Method update = WallpaperService.Engine.class.getDeclaredMethod("updateSurface", boolean.class, boolean.class, boolean.class);
        update.setAccessible(true);
        update.invoke(wallpaperEngine(), true, true, false);
        idle();
    }

    /** Window flags the system routes touches by. */
    int windowFlags() throws Exception {
        Field f = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
        f.setAccessible(true);
        return f.getInt(wallpaperEngine());
    }

    void touch(int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at the given point, with down time and event time both now.
        engine.dispatchPointer(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    void command(String action, Bundle extras) throws Exception {
        // The command arrives at position 0, 0 with a z of 0.
        engine.dispatchWallpaperCommand(action, 0, 0, 0, extras);
        idle();
    }

    public void visible(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    /**
     * The engine goes first, then the wallpaper service, then the engine service, and newProcess
     * stops the process-wide engine last.
     */
    public void destroy() throws Exception {
        engine.destroy();
        idle();
        service.destroy();
        engineService.destroy();
        newProcess();
    }
}

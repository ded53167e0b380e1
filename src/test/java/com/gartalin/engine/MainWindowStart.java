package com.gartalin.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.gartalin.VireStaticSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Start: the app's main window as the launcher opens it, with the engine and event services bound the way
 * the system binds them. Run with: mvn -q test -Dtest=MainWindowStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainWindowStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The weather API stand-in on this machine, where the weather setting points
        com.gartalin.service.WeatherServer weather = new com.gartalin.service.WeatherServer();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weather_server_url", weather.baseUrl()).commit();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ServiceController<VireViewInterface> engineService = Robolectric.buildService(VireViewInterface.class).create();
        ServiceController<VireRemoteEventSystem> eventService = Robolectric.buildService(VireRemoteEventSystem.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.widget.IVireWidgetInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireViewInterface.class), engineService.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.engine.IVireEventSystemInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireRemoteEventSystem.class), eventService.get().onBind(new Intent()));

        ActivityController<VireActivity> window = Robolectric.buildActivity(VireActivity.class).setup();
        VireActivity activity = window.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VireStaticSurfaceView) activity.getView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        System.out.println("== reached the engine (ShadowVireJNI log):");
        for (String call : ShadowVireJNI.calls()) {
            if (!call.startsWith("render") && !call.startsWith("getEventCount") && !call.startsWith("updateEngine")) {
                System.out.println("   " + call);
            }
        }
        System.out.println("== engine view alpha " + activity.getView().getAlpha());

        // The window is translucent; black stands for what lies behind it
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        File file = new File(System.getProperty("aapt.gen"), "../main-window.png").getCanonicalFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);

        window.pause().stop().destroy();
        engineService.destroy();
        eventService.destroy();
    }
}

package com.gartalin.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.gartalin.VireStaticSurfaceView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does what the launcher and the system do with the app's main window: binds the engine and event services, opens the
 * window and gives the engine view a 320x470 surface; the engine then starts with the window's service components.
 */
public final class MainWindow {
    public final ServiceController<VireViewInterface> engineService;
    public final ServiceController<VireRemoteEventSystem> eventService;
    public final ActivityController<VireActivity> window;
    public final VireActivity activity;

    public MainWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        engineService = Robolectric.buildService(VireViewInterface.class).create();
        eventService = Robolectric.buildService(VireRemoteEventSystem.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.widget.IVireWidgetInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireViewInterface.class), engineService.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.engine.IVireEventSystemInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireRemoteEventSystem.class), eventService.get().onBind(new Intent()));
        window = Robolectric.buildActivity(VireActivity.class).setup();
        activity = window.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((VireStaticSurfaceView) activity.getView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        await(() -> VireViewInterface.getEngine() != null && VireViewInterface.getEngine().getApps() != null);
    }

    /** The window closes and the system destroys the services it bound; the engine stops with them. */
    public void close() throws Exception {
        if (!activity.isDestroyed()) window.pause().stop().destroy();
        engineService.destroy();
        eventService.destroy();
        await(() -> VireViewInterface.getEngine() == null);
    }

    /** Asks the condition until it holds once (it may take what it looks at), for at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    /** An event the engine sends once a Java listener of the subject is registered; its pump hands it on. */
    public static void fromEngine(String subject, String json) throws InterruptedException {
        await(() -> VireEventSystem.getListenerCount(subject) > 0);
        assertTrue(VireEventSystem.sendEvent(subject, 42, json));
    }

    public static boolean sent(String subject, String json) {
        return ShadowVireJNI.calls().contains("sendEvent " + subject + " 42 " + json);
    }

    /** The data of the last event sent on a subject. */
    public static JSONObject last(String subject) throws Exception {
        List<String> calls = ShadowVireJNI.calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith("sendEvent " + subject + " "))
                return new JSONObject(calls.get(i).substring(calls.get(i).indexOf('{')));
        }
        throw new AssertionError("no " + subject + " in " + calls);
    }
}

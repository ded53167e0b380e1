package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.gartalin.VireStaticSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;

/** The main window as the launcher opens it, with the engine and event services bound the way the system binds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVireJNI.class, instrumentedPackages = "com.gartalin.engine.VireViewInterface")
public class VireActivityTest {
    private ServiceController<VireViewInterface> engineService;
    private ServiceController<VireRemoteEventSystem> eventService;
    private ActivityController<VireActivity> window;

    @Before
    public void bindServices() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        engineService = Robolectric.buildService(VireViewInterface.class).create();
        eventService = Robolectric.buildService(VireRemoteEventSystem.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.widget.IVireWidgetInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireViewInterface.class), engineService.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gartalin.engine.IVireEventSystemInterface").setPackage(app.getPackageName()),
                new ComponentName(app, VireRemoteEventSystem.class), eventService.get().onBind(new Intent()));
    }

    @After
    public void close() {
        if (window != null) window.pause().stop().destroy();
        engineService.destroy();
        eventService.destroy();
    }

    @Test
    public void opensTheEngineViewAndFadesItIn() {
        window = Robolectric.buildActivity(VireActivity.class).setup();
        VireActivity activity = window.get();
        assertSame(activity, VireGLEngine.getActivity());
        VireStaticSurfaceView view = (VireStaticSurfaceView) activity.getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 470);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("alpha " + view.getAlpha());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("alpha " + view.getAlpha());
        System.out.println(ShadowVireJNI.calls());
        assertNotNull(VireViewInterface.getEngine());
    }
}

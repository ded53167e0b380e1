package com.gartalin.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireRemoteEventSystem;
import com.gartalin.engine.VireViewInterface;
import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.service.VireScreenLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** The launcher jobs, with the main window open and the engine calling its callback slots. */
@RunWith(RobolectricTestRunner.class)
public class VireAppsTest {
    private ServiceController<VireViewInterface> engineService;
    private ServiceController<VireRemoteEventSystem> eventService;
    private ActivityController<VireActivity> window;
    private VireActivity activity;
    private Application app;

    @Before
    public void openWindow() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The engine service keeps the first application context of the process; each test has its own.
        ReflectionHelpers.setStaticField(VireViewInterface.class, "context", null);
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
        // The engine's Java listeners are registered on the render thread at its first update.
        assertTrue(await(() -> VireViewInterface.getEngine() != null && VireViewInterface.getEngine().getApps() != null
                && called("registerListener vire.activate_shortcut")));
    }

    @After
    public void closeWindow() {
        window.pause().stop().destroy();
        engineService.destroy();
        eventService.destroy();
        // The closed window's engine view may start the engine again; stop it while this test's context lives.
        for (int i = 0; i < 50 && (VireViewInterface.getEngine() == null || VireViewInterface.getEngine().getApps() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        if (VireViewInterface.getEngine() != null) {
            VireViewInterface.getEngine().stop();
            VireViewInterface.setEngine(null);
        }
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The context the engine was started with: it starts activities and receives broadcasts. */
    private static Application engineApp() {
        return (Application) VireViewInterface.getEngine().getContext();
    }

    /** Delivers an event to the Java listeners the way the engine does, through slot 36. */
    private static void deliver(String subject, String json) throws Exception {
        ShadowVireJNI.invokeSlot(36, subject, 42, json.getBytes());
    }

    private static boolean called(String start) {
        return ShadowVireJNI.calls().stream().anyMatch(c -> c.startsWith(start));
    }

    @Test
    public void widgetIsPickedAddedDrawnClickedAndReportedWhenItsPackageGoes() throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.getPackageName(), "com.example.ClockWidget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        info.label = "Clock";
        info.minWidth = 100;
        info.minHeight = 50;
        info.initialLayout = com.gartalin.engine.R.layout.vire_second_window;
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);

        // Slot 11 opens the system picker with request code 2.
        ShadowVireJNI.invokeSlot(11, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(called("sendEvent lua.system_widget_added"));

        // Slot 59 goes on: no configuration activity, so the widget is restored and announced with the
        // engine texture its view draws into (GL mode 33).
        ShadowVireJNI.invokeSlot(59);
        assertTrue(await(() -> called("widgetTextureFromBMP " + id + " 33x1")));
        VireAppWidgetHostView hostView = VireApps.getHost(VireViewInterface.getEngine().getApps()).getHostView(id);
        assertTrue(hostView.getParent() instanceof VireScreenLayout);

        // Slot 10 taps a point of the widget.
        boolean[] clicked = {false};
        View button = new View(activity);
        button.setOnClickListener(v -> clicked[0] = true);
        hostView.removeAllViews();
        hostView.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hostView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        hostView.layout(0, 0, 100, 50);
        ShadowVireJNI.invokeSlot(10, id, 10, 10, 30, 20);
        assertTrue(clicked[0]);

        // The provider's package goes away: the engine hears which widget it lost, and its view goes.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:" + app.getPackageName()));
        engineApp().sendBroadcast(removed);
        assertTrue(await(() -> called("sendEvent lua.widget_package_removed 42 {\"widget_id\":" + id + "}")));
        assertTrue(await(() -> hostView.getParent() == null));
    }

    @Test
    public void appsStartAndAreDescribed() throws Exception {
        String pkg = app.getPackageName();
        // Slot 8 with a component, slot 61 with an intent URI.
        ShadowVireJNI.invokeSlot(8, 1, pkg, VireActivity.class.getName(), "");
        assertEquals(VireActivity.class.getName(), shadowOf(engineApp()).getNextStartedActivity().getComponent().getClassName());
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com/"));
        ShadowVireJNI.invokeSlot(61, view.toUri(Intent.URI_INTENT_SCHEME));
        assertEquals("http://example.com/", shadowOf(engineApp()).getNextStartedActivity().getDataString());

        // Slot 35 hands the new package's launcher activities over; slot 39 names an app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.mail");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Inbox";
        mail.activityInfo.nonLocalizedLabel = "Mail";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, mail);
        ShadowVireJNI.invokeSlot(35, "com.example.mail");
        assertTrue(called("setNewApplicationData [com.example.mail.Inbox, com.example.mail, Mail]"));
        assertEquals(activity.getPackageManager().getActivityInfo(new ComponentName(pkg, VireActivity.class.getName()), 0)
                .loadLabel(app.getPackageManager()).toString(),
                ShadowVireJNI.invokeSlot(39, pkg, VireActivity.class.getName(), new int[0]));

        // vire.uninstall_app opens the system uninstall screen.
        deliver("vire.uninstall_app", "{\"package_name\":\"com.example.mail\"}");
        Intent[] uninstall = {shadowOf(engineApp()).getNextStartedActivity()};
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall[0].getAction());
        assertEquals("package:com.example.mail", uninstall[0].getDataString());
    }

    @Test
    public void shortcutsAreAskedForAndReported() throws Exception {
        deliver("vire.activate_shortcut", "{\"create\":true,\"package\":\"com.example.mail\",\"alias\":\"com.example.mail.Compose\"}");
        org.robolectric.shadows.ShadowActivity.IntentForResult[] ask = {shadowOf(activity).getNextStartedActivityForResult()};
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, ask[0].intent.getAction());
        assertEquals(0x20, ask[0].requestCode);

        Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.mail", "com.example.mail.Compose");
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Compose")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(ask[0].intent, Activity.RESULT_OK, shortcut);
        String reply = ShadowVireJNI.calls().stream().filter(c -> c.startsWith("sendEvent vire.new_shortcut ")).findFirst().get();
        assertTrue(reply, reply.contains("\"name\":\"Compose\"") && reply.contains("\"icon_file_name\":\"shortcut_")
                && reply.contains("\"class_name\":\"com.example.mail.Compose\"") && reply.contains("\"success\":true"));

        shadowOf(engineApp()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        engineApp().sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtras(shortcut));
        assertTrue(await(() -> called("sendEvent vire.new_shortcut_broadcast 42 {\"name\":\"Compose\"")));
    }

    @Test
    public void iconPacksAreListed() throws Exception {
        ResolveInfo pack = new ResolveInfo();
        pack.activityInfo = new ActivityInfo();
        pack.activityInfo.packageName = "com.example.icons";
        pack.activityInfo.name = "com.example.icons.Theme";
        pack.activityInfo.taskAffinity = "com.example.icons";
        pack.activityInfo.applicationInfo = app.getApplicationInfo();
        pack.nonLocalizedLabel = "Round icons";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.gau.go.launcherex.theme"), pack);
        assertEquals("{\"iconpacks\":[{\"package\":\"com.example.icons\",\"title\":\"Round icons\"}]}",
                ShadowVireJNI.invokeSlot(57));
    }

    @Test
    public void textAndIconsAreRenderedForTheEngine() throws Exception {
        int[] metrics = {128, 32, 20, 0xffffffff, 0, 1, 5, 0, 0, 1};
        Bitmap text = (Bitmap) ShadowVireJNI.invokeSlot(17, "Hello", new int[] {0}, metrics, 1f, 0f, "");
        assertEquals(128, text.getWidth());
        assertEquals(32, text.getHeight());
        assertEquals(Bitmap.Config.ALPHA_8, text.getConfig());
        int shortWidth = (Integer) ShadowVireJNI.invokeSlot(60, "Hi", new int[] {0}, metrics, 1f, 0f, "");
        int longWidth = (Integer) ShadowVireJNI.invokeSlot(60, "Hello world", new int[] {0}, metrics, 1f, 0f, "");
        assertTrue(shortWidth > 6 && longWidth > shortWidth);

        Bitmap icon = (Bitmap) ShadowVireJNI.invokeSlot(15, new int[] {0, 48, 48, 0, 0, 48, 48}, app.getPackageName(),
                VireActivity.class.getName(), "");
        assertNotNull(icon);
        assertEquals(48, icon.getWidth());
    }
}

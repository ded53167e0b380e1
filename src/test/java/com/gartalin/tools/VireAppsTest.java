/*
 * Exercises the launcher features that the engine reaches through numbered callback slots and
 * events. These cover app widgets being picked, bound, drawn, tapped and lost, apps being started,
 * described and uninstalled, shortcuts from a shortcut activity and from broadcasts, icon pack
 * listing, and rendering text and icons into bitmaps. Each test resets the recorded native calls
 * and opens a MainWindow. It then waits until the vire.activate_shortcut listener is registered,
 * so events sent through deliver have a receiver. Results are read from recorded native calls,
 * Robolectric's started activities and broadcasts, and slot return values. clockProvider installs
 * one fixed widget provider, and addClockWidget adds it through the picker flow.
 */
package com.gartalin.tools;

import static com.gartalin.engine.MainWindow.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.view.View;

import com.gartalin.engine.MainWindow;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireViewInterface;
import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.service.VireScreenLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/** The launcher jobs, with the main window open and the engine calling its callback slots. */
@RunWith(RobolectricTestRunner.class)
public class VireAppsTest {
    private MainWindow main;
    private VireActivity activity;
    private Application app;

    @Before
    public void openWindow() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowVireJNI.reset();
        main = new MainWindow();
        activity = main.activity;
        // The engine's Java listeners are registered on the render thread at its first update.
        await(() -> called("registerListener vire.activate_shortcut"));
    }

    @After
    public void closeWindow() throws Exception {
        main.close();
    }

    /** The context the engine was started with: it starts activities and receives broadcasts. */
    private static Application engineApp() {
        // The cast requires the engine's context to be the Application; tests check starts and
        // broadcasts on its shadow.
        return (Application) VireViewInterface.getEngine().getContext();
    }

    /** Delivers an event to the Java listeners the way the engine does, through slot 36. */
    private static void deliver(String subject, String json) throws Exception {
        // The JSON goes in as bytes, the form slot 36 takes.
        ShadowVireJNI.invokeSlot(36, subject, 42, json.getBytes());
    }

    private static boolean called(String start) {
        // A prefix match over every recorded call, so a call made at any earlier point of the test
        // counts.
        return ShadowVireJNI.calls().stream().anyMatch(c -> c.startsWith(start));
    }

    /** A clock widget picked through slot 11 and added through slot 59; its id. */
    private int addClockWidget() throws Exception {
        AppWidgetProviderInfo info = clockProvider();

        // Slot 11 opens the system picker with request code 2.
        ShadowVireJNI.invokeSlot(11, 0);
        // The picker intent carries the widget id the host allocated; the test binds that id to
        // the clock provider, as the system picker would, before answering RESULT_OK.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, info.provider);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Handling the picker result already tells the engine about the new widget, before slot 59
        // places it.
        assertTrue(called("sendEvent lua.system_widget_added"));

        // Slot 59 goes on: no configuration activity, so the widget is restored and announced with the
        // engine texture its view draws into (GL mode 33).
        ShadowVireJNI.invokeSlot(59);
        // Awaited rather than asserted, because the texture call for this id arrives
        // asynchronously.
        await(() -> called("widgetTextureFromBMP " + id + " 33x1"));
        return id;
    }

    @Test
    public void widgetIsPickedAddedDrawnClickedAndReportedWhenItsPackageGoes() throws Exception {
        int id = addClockWidget();
        // The host view made for the id is fetched from the engine's host; it must already sit in
        // a VireScreenLayout.
        VireAppWidgetHostView hostView = VireApps.getHost(VireViewInterface.getEngine().getApps()).getHostView(id);
        assertTrue(hostView.getParent() instanceof VireScreenLayout);

        // The system delivers the widget's content; slot 10 taps its text, which sends the widget's intent.
        RemoteViews content = new RemoteViews(app.getPackageName(), com.gartalin.engine.R.layout.file_picker_list_item);
        // The content's text view is wired to a broadcast; measuring and laying the view out at
        // 100x50 gives slot 10's coordinates a real view to land on.
        content.setTextViewText(com.gartalin.engine.R.id.file_picker_text, "12:00");
        content.setOnClickPendingIntent(com.gartalin.engine.R.id.file_picker_text,
                PendingIntent.getBroadcast(app, 0, new Intent("com.example.CLOCK_TAPPED"), PendingIntent.FLAG_IMMUTABLE));
        hostView.updateAppWidget(content);
        hostView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        hostView.layout(0, 0, 100, 50);
        ShadowVireJNI.invokeSlot(10, id, 10, 10, 70, 20);
        // The broadcast reaching the app proves the tap fired the text view's pending intent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.example.CLOCK_TAPPED".equals(i.getAction())));

        // The provider's package goes away: the engine hears which widget it lost, and its view goes.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:" + app.getPackageName()));
        // The removed package is this app's, which is also the clock provider's package, so its
        // widget counts as lost.
        engineApp().sendBroadcast(removed);
        await(() -> called("sendEvent lua.widget_package_removed 42 {\"widget_id\":" + id + "}"));
        // Both the engine event and the view's detachment are awaited, because neither happens
        // synchronously with the broadcast.
        await(() -> hostView.getParent() == null);
    }

    /** A widget provider of this package that can't be resized, installed on the host. */
    private AppWidgetProviderInfo clockProvider() {
        // resizeMode is left unset, so it stays 0, which is RESIZE_NONE, the case the resize test
        // relies on.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app.getPackageName(), "com.example.ClockWidget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.applicationInfo = app.getApplicationInfo();
        info.label = "Clock";
        info.minWidth = 100;
        info.minHeight = 50;
        info.initialLayout = com.gartalin.engine.R.layout.file_picker_list_item;
        // Installing the provider on the shadow manager lets binds and lookups by its component
        // succeed.
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        return info;
    }

    @Test
    public void widgetIsRestoredWhenItsConfigurationReturnsNoData() throws Exception {
        AppWidgetProviderInfo info = clockProvider();
        // A configure component makes the add flow open configuration first; allowing binds lets
        // slot 55 bind without asking.
        info.configure = new ComponentName(app.getPackageName(), "com.example.ClockSetup");
        shadowOf(AppWidgetManager.getInstance(app)).setAllowedToBindAppWidgets(true);
        // Slot 55 binds a widget of the provider and opens its configuration with request code 1.
        ShadowVireJNI.invokeSlot(55, app.getPackageName(), "com.example.ClockWidget");
        org.robolectric.shadows.ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, setup.intent.getAction());
        int id = setup.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The result has no data, so the widget id must come from state kept when configuration
        // was opened; the widget is still restored and gets its texture.
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK, null);
        await(() -> called("widgetTextureFromBMP " + id + " 33x1"));
    }

    @Test
    public void widgetThatCannotBeResizedIsSizedWithNoResizeMode() throws Exception {
        // Widget id 7 is bound directly, with no picker.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, clockProvider().provider);
        // Slot 43: cells and pixels of the widget, then its resize mode.
        int[] sizes = (int[]) ShadowVireJNI.invokeSlot(43, 7, 100, 50, 1f);
        // Element 4 of the returned array is the resize mode, after the cell and pixel sizes.
        assertEquals(AppWidgetProviderInfo.RESIZE_NONE, sizes[4]);
    }

    @Test
    public void hiddenWidgetElementIsNotShown() throws Exception {
        int id = addClockWidget();
        VireAppWidgetHostView hostView = VireApps.getHost(VireViewInterface.getEngine().getApps()).getHostView(id);
        ((VireScreenLayout) hostView.getParent()).hideElement(id);
        // Once hidden through its layout, the view must not be visible.
        assertNotEquals(View.VISIBLE, hostView.getVisibility());
    }

    @Test
    public void appsStartAndAreDescribed() throws Exception {
        String pkg = app.getPackageName();
        // Slot 8 with a component, slot 61 with an intent URI.
        ShadowVireJNI.invokeSlot(8, 1, pkg, VireActivity.class.getName(), "");
        // The activity named by package and class is started through the engine's context.
        assertEquals(VireActivity.class.getName(), shadowOf(engineApp()).getNextStartedActivity().getComponent().getClassName());
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://example.com/"));
        // The intent travels as an intent: URI string; its data must survive being parsed back.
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
        // The launcher query is registered for that package alone, which slot 35 must resolve to
        // report the new app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, mail);
        ShadowVireJNI.invokeSlot(35, "com.example.mail");
        // The recorded data lists activity class, package and label, in that order.
        assertTrue(called("setNewApplicationData [com.example.mail.Inbox, com.example.mail, Mail]"));
        // Slot 39 must return the label the package manager gives for VireActivity.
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
        // create true makes the engine ask the alias with ACTION_CREATE_SHORTCUT under request
        // code 0x20.
        deliver("vire.activate_shortcut", "{\"create\":true,\"package\":\"com.example.mail\",\"alias\":\"com.example.mail.Compose\"}");
        org.robolectric.shadows.ShadowActivity.IntentForResult[] ask = {shadowOf(activity).getNextStartedActivityForResult()};
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, ask[0].intent.getAction());
        assertEquals(0x20, ask[0].requestCode);

        Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.mail", "com.example.mail.Compose");
        // A result like a shortcut activity's reply: name, target intent and an 8x8 icon. The
        // reply must name the target class and an icon file starting with shortcut_, and report
        // success.
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Compose")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(ask[0].intent, Activity.RESULT_OK, shortcut);
        String reply = ShadowVireJNI.calls().stream().filter(c -> c.startsWith("sendEvent vire.new_shortcut ")).findFirst().get();
        assertTrue(reply, reply.contains("\"name\":\"Compose\"") && reply.contains("\"icon_file_name\":\"shortcut_")
                && reply.contains("\"class_name\":\"com.example.mail.Compose\"") && reply.contains("\"success\":true"));

        // The permission is granted to the engine's context before the broadcast; the same
        // shortcut extras then give a vire.new_shortcut_broadcast event.
        shadowOf(engineApp()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        engineApp().sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT").putExtras(shortcut));
        await(() -> called("sendEvent vire.new_shortcut_broadcast 42 {\"name\":\"Compose\""));
    }

    @Test
    public void shortcutBroadcastWithoutAnIconIsReported() throws Exception {
        shadowOf(engineApp()).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        // No icon extra at all; the report must still say success true.
        engineApp().sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Notes").putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW)));
        await(() -> called("sendEvent vire.new_shortcut_broadcast 42 {\"name\":\"Notes\""));
        assertTrue(MainWindow.last("vire.new_shortcut_broadcast").getBoolean("success"));
    }

    @Test
    public void iconPacksAreListed() throws Exception {
        // A pack is any activity resolving for this theme action; its package and its resolve-info
        // label become the reply's package and title.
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

    /** The columns from the first to the last one with ink. */
    private static int inkedWidth(Bitmap bitmap) {
        // first starts past the last column and last at -1. Ink in columns 3 through 10 gives 10 -
        // 3 + 1 = 8, while a bitmap with no ink gives -width rather than 0.
        int first = bitmap.getWidth(), last = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    first = Math.min(first, x);
                    last = x;
                }
            }
        }
        return last - first + 1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textAndIconsAreRenderedForTheEngine() throws Exception {
        // Both strings render with the same metrics, so only the text differs; the first two
        // values come back as the bitmap's 128x32 size.
        int[] metrics = {128, 32, 20, 0xffffffff, 0, 1, 5, 0, 0, 1};
        Bitmap hi = (Bitmap) ShadowVireJNI.invokeSlot(17, "Hi", new int[] {0}, metrics, 1f, 0f, "");
        Bitmap hello = (Bitmap) ShadowVireJNI.invokeSlot(17, "Hello world", new int[] {0}, metrics, 1f, 0f, "");
        assertEquals(128, hello.getWidth());
        assertEquals(32, hello.getHeight());
        // Hi must ink more than 6 columns, and Hello world more than Hi.
        assertTrue(inkedWidth(hi) > 6 && inkedWidth(hello) > inkedWidth(hi));
        // Slot 60 measures the same text without drawing and must order the widths the same way.
        int shortWidth = (Integer) ShadowVireJNI.invokeSlot(60, "Hi", new int[] {0}, metrics, 1f, 0f, "");
        int longWidth = (Integer) ShadowVireJNI.invokeSlot(60, "Hello world", new int[] {0}, metrics, 1f, 0f, "");
        assertTrue(shortWidth > 6 && longWidth > shortWidth);

        // The app's icon at 48x48, as the package manager hands it out
        Bitmap icon = (Bitmap) ShadowVireJNI.invokeSlot(15, new int[] {0, 48, 48, 0, 0, 48, 48}, app.getPackageName(),
                VireActivity.class.getName(), "");
        // The expected icon is drawn from the package manager's own drawable at the same size.
        // Only the centre pixel is compared, and it must not be 0.
        Bitmap expected = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Drawable drawable = app.getPackageManager().getActivityIcon(new ComponentName(app, VireActivity.class));
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(expected));
        assertEquals(expected.getPixel(24, 24), icon.getPixel(24, 24));
        assertNotEquals(0, icon.getPixel(24, 24));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spacedTextIsCutOnlyAsFarAsItsLineNeeds() throws Exception {
        // One line, letter spacing 0.1, ellipsized and then not
        int[] metrics = {128, 32, 20, 0xffffffff, 0, 1, 5, 0, 100, 1};
        String text = "Abcdefghijklmnopqrstuvwxyz";
        Bitmap cut = (Bitmap) ShadowVireJNI.invokeSlot(17, text, new int[] {0}, metrics, 1f, 0f, "");
        // Setting index 9 to 0 turns the ellipsizing off for the second render.
        metrics[9] = 0;
        Bitmap whole = (Bitmap) ShadowVireJNI.invokeSlot(17, text, new int[] {0}, metrics, 1f, 0f, "");
        // The cut render must still ink over nine tenths of the full render's width, in integer
        // math. For example, a full width of 120 requires the cut one to exceed 108.
        assertTrue(inkedWidth(cut) > inkedWidth(whole) * 9 / 10);
    }
}

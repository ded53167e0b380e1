/*
 * Before each test, the ShadowVireJNI call log is reset and a MainWindow is opened that starts the
 * engine; the window is closed afterwards. Tests drive the engine with broadcasts, fromEngine
 * events or ShadowVireJNI slots, then read what reached native code from the recorded call
 * strings. The sent helper keeps the sendEvent calls of one subject, cut down to their JSON, and
 * next waits until there are more of them than a count taken earlier. Most checks follow one
 * order: record the count, trigger the change, then wait for the count to grow.
 */
package com.gartalin.engine;

import static com.gartalin.engine.MainWindow.fromEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract;

import com.gartalin.service.StatusFeedsTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The engine's own data feeds, with the engine started by the main window. */
@RunWith(RobolectricTestRunner.class)
public class EngineFeedsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainWindow main;

    @Before
    public void openWindow() throws Exception {
        // Reset before the window opens, so the log holds only the calls made by this test's
        // engine.
        ShadowVireJNI.reset();
        main = new MainWindow();
    }

    @After
    public void closeWindow() throws Exception {
        // close waits until the engine is gone, so the next test never sees this test's engine.
        main.close();
    }

    /**
     * Everything before the first brace, meaning the subject and the id, is dropped and only the
     * JSON text is kept.
     */
    private static List<String> sent(String subject) {
        return ShadowVireJNI.calls().stream().filter(c -> c.startsWith("sendEvent " + subject + " "))
                .map(c -> c.substring(c.indexOf('{'))).collect(Collectors.toList());
    }

    /** The last event on the subject once more than seen were sent. */
    private static JSONObject next(String subject, int seen) throws Exception {
        // Polls every 10 ms for up to 500 rounds, about 5 s, before the assertion below fails with
        // the whole call log.
        for (int i = 0; i < 500 && sent(subject).size() <= seen; i++) Thread.sleep(10);
        List<String> events = sent(subject);
        assertTrue(subject + " in " + ShadowVireJNI.calls(), events.size() > seen);
        return new JSONObject(events.get(events.size() - 1));
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Runs the receivers that the broadcast queued on the main looper, so their events are
        // recorded before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startPassesDeviceInfoAndThePixelOrderProbe() throws Exception {
        List<String> calls = ShadowVireJNI.calls();
        // Compares the exact strings recorded by the shadow; the two spaces in the 21 and 22 lines
        // are part of the expected text.
        assertTrue(calls.toString(), calls.contains("updateInfo 17 " + System.getProperty("os.arch") + " 0 0.0"));
        assertTrue(com.gartalin.tools.VireDeviceInfo.screen_height > 0);
        assertTrue(calls.contains("updateInfo 21  " + com.gartalin.tools.VireDeviceInfo.screen_width + " 0.0"));
        assertTrue(calls.contains("updateInfo 22  " + com.gartalin.tools.VireDeviceInfo.screen_height + " 0.0"));
        assertTrue(calls.contains("setRedColor ff0f0000"));
    }

    @Test
    public void dateGoesOutOnStartTicksChangesAndRegisteredZones() throws Exception {
        assertEquals(TimeZone.getDefault().getID(), next("core.date", 0).getString("timezone"));
        // Counting first means next only accepts events produced by the broadcast below.
        int seen = sent("core.date").size();
        broadcast(Intent.ACTION_TIME_TICK);
        assertEquals(false, next("core.date", seen).getBoolean("time_changed"));
        seen = sent("core.date").size();
        broadcast(Intent.ACTION_TIMEZONE_CHANGED);
        assertEquals(true, next("core.date", seen).getBoolean("time_changed"));

        fromEngine("core.timezone_date.request", "{\"timezone\":\"Asia/Tokyo\",\"action\":\"register\"}");
        JSONObject tokyo = next("core.timezone_date", 0);
        assertEquals("Asia/Tokyo", tokyo.getString("timezone"));
        // Tokyo has a fixed offset of 9 hours, so 9 × 3,600,000 = 32,400,000 ms.
        assertEquals(9 * 3600000, tokyo.getInt("zone_offset"));
        seen = sent("core.date").size();
        // Registering core.date again sends a date, and that event marks that the earlier request
        // has been processed.
        fromEngine("register.core.date", "{\"register\":true}");
        next("core.date", seen);

        fromEngine("core.timezone_date.request", "{\"timezone\":\"Asia/Tokyo\",\"action\":\"unregister\"}");
        seen = sent("core.date").size();
        fromEngine("register.core.date", "{\"register\":true}");
        next("core.date", seen);
        // Once Tokyo is unregistered, a time change must still send core.date but add no
        // core.timezone_date event, so the count taken here must not change.
        int zones = sent("core.timezone_date").size();
        seen = sent("core.date").size();
        broadcast(Intent.ACTION_TIME_CHANGED);
        next("core.date", seen);
        assertEquals(zones, sent("core.timezone_date").size());
    }

    @Test
    public void localeChangeWithASettingsAppWithoutZoneNamesSendsTheDate() throws Exception {
        // The installed package has a settings package name but no resources, which is the case
        // the test name describes; the only requirement is that a date still goes out.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        shadowOf(app.getPackageManager()).installPackage(settings);
        int seen = sent("core.date").size();
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        next("core.date", seen);
    }

    @Test
    public void applicationManagerListsAppsWidgetsAndShortcuts() throws Exception {
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.name = "org.example.Clock";
        clock.activityInfo.packageName = "org.example";
        clock.activityInfo.nonLocalizedLabel = "Clock";
        clock.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), clock);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_SHORTCUT), clock);
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName("org.example", "org.example.ClockWidget");
        widget.label = "Big clock";
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widget);

        fromEngine("java.application_manager", "{\"application_type\":0}");
        // Passing seen as 2 waits for a third lua.queue_apps event, so the map below holds at
        // least three lists.
        next("lua.queue_apps", 2);
        Map<String, String> lists = new HashMap<>();
        // Keyed by each event's list field; if a list name repeats, the later event replaces the
        // earlier one.
        for (String list : sent("lua.queue_apps")) lists.put(new JSONObject(list).getString("list"), list);
        // The same clock ResolveInfo was registered for both the launcher intent and the shortcut
        // intent, so the same entry is expected in both lists.
        String entry = "{\"name\":\"org.example.Clock\",\"package\":\"org.example\",\"type\":1,\"label\":\"Clock\"}";
        assertTrue(lists.get("ALL_APPS").contains(entry));
        assertTrue(lists.get("ACTIVITY_SHORTCUTS").contains(entry));
        assertTrue(lists.get("APP_WIDGETS").contains("{\"name\":\"org.example.ClockWidget\",\"package\":\"org.example\",\"label\":\"Big clock\"}"));
    }

    @Test
    public void slotSixPassesTheContactsThatHaveAPhoneNumber() throws Exception {
        // The rows are a static on the shared test provider, which is registered below under the
        // contacts authority.
        StatusFeedsTest.Provider.rows = new MatrixCursor(new String[] {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        StatusFeedsTest.Provider.rows.addRow(new Object[] {"1", "Ann Lee", "1"});
        StatusFeedsTest.Provider.rows.addRow(new Object[] {"2", "Bob", "0"});
        StatusFeedsTest.Provider.rows.addRow(new Object[] {"3", "Cy", "2"});
        Robolectric.setupContentProvider(StatusFeedsTest.Provider.class, ContactsContract.AUTHORITY);
        ShadowVireJNI.invokeSlot(6, 0);
        // Bob has HAS_PHONE_NUMBER 0 and is left out, while Cy has 2 and counts, so 2 contacts are
        // passed; the expected text shows Ann Lee with a newline in place of the space, followed
        // by a space, with two null slots after Cy.
        assertTrue(ShadowVireJNI.calls().contains("setContactData 2 [Ann\nLee , Cy, null, null]"));
    }

    @Test
    public void slotSixPassesAContactWithoutANameAsNoName() throws Exception {
        StatusFeedsTest.Provider.rows = new MatrixCursor(new String[] {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
        StatusFeedsTest.Provider.rows.addRow(new Object[] {"1", null, "1"});
        StatusFeedsTest.Provider.rows.addRow(new Object[] {"2", "Cy", "1"});
        Robolectric.setupContentProvider(StatusFeedsTest.Provider.class, ContactsContract.AUTHORITY);
        ShadowVireJNI.invokeSlot(6, 0);
        // A contact with a null display name is passed as No name, still counted in the 2.
        assertTrue(ShadowVireJNI.calls().contains("setContactData 2 [No name, Cy, null, null]"));
    }
}

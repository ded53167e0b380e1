/*
 * Drives the app's main activity under Robolectric through a MainWindow helper. Engine events are
 * fed in with fromEngine and engine callbacks with ShadowVireJNI.invokeSlot. Each test then checks
 * what the ShadowVireJNI call log recorded, which intents were started, and what ended up in the
 * window flags and default shared preferences. Each test starts with a cleared call log and a
 * freshly opened window, and closes that window afterwards. The engine side answers on other
 * threads, so many checks poll with await. Main-looper work runs only when a test idles the shadow
 * looper itself.
 */
package com.gartalin.engine;

import static com.gartalin.engine.MainWindow.await;
import static com.gartalin.engine.MainWindow.fromEngine;
import static com.gartalin.engine.MainWindow.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.gartalin.VireStaticSurfaceView;
import com.gartalin.service.VireWallpaper;

import app.ui.EventServiceConnection;
import app.ui.ViewServiceConnection;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

/** The main window as the launcher opens it; the engine and event services are bound the way the system binds them. */
@RunWith(RobolectricTestRunner.class)
public class VireActivityTest {
    /**
     * The window under test. A test that closes it may put a new MainWindow here, and closeWindow
     * then closes whichever instance is held at the end.
     */
    private MainWindow main;
    private VireActivity activity;

    @Before
    public void openWindow() throws Exception {
        // Clears the engine call log before the window opens, so checks that count calls see only
        // this test's window. One example is the two applet registrations in the statistics test.
        ShadowVireJNI.reset();
        main = new MainWindow();
        activity = main.activity;
    }

    @After
    public void closeWindow() throws Exception {
        main.close();
    }

    /**
     * Walks depth first from root and appends each view of the given type to found, root included.
     * It returns that same list, so a dialog decor holding one EditText yields a one-element list.
     * Views that are not groups end the recursion.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * The engine view starts fully transparent. It reaches alpha 1 only after the canvas resize is
     * logged and 400 ms of main-looper time have passed. Closing the window must clear the
     * engine's activity reference at once and later stop the VireMenuListener service.
     */
    @Test
    public void opensTheEngineViewWhichFadesInAndStartsAndStopsTheEngineServices() throws Exception {
        VireStaticSurfaceView view = (VireStaticSurfaceView) activity.getView();
        assertSame(activity, VireGLEngine.getActivity());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .anyMatch(c -> c instanceof EventServiceConnection));
        assertEquals(0f, view.getAlpha(), 0f);
        // Waits for the logged resize of canvas 42 to 320x470, which the fade-in check below
        // depends on.
        await(() -> ShadowVireJNI.calls().contains("resizeCanvas 42 320x470"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1f, view.getAlpha(), 0f);
        assertNotNull(VireServiceList.getRunningService("VireMenuListener"));

        main.close();
        // The activity reference is expected to be gone as soon as close returns. The
        // running-service list empties later, which is why it is awaited rather than asserted.
        assertNull(VireGLEngine.getActivity());
        await(() -> VireServiceList.getRunningService("VireMenuListener") == null);
    }

    /**
     * Removing the view, adding it back so it binds again, and removing it before the looper has
     * delivered the new connections must still leave no event or view service connection bound.
     */
    @Test
    public void theEngineViewTakenOutBeforeItsServicesReconnectUnbindsThem() throws Exception {
        View view = activity.getView();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view); // binds the services again
        parent.removeView(view);
        // Runs the queued connection callbacks. Without this the check could pass before any
        // reconnect had been delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .noneMatch(c -> c instanceof EventServiceConnection || c instanceof ViewServiceConnection));
    }

    @Test
    public void aDragReachesTheEngineWithItsLastPosition() throws Exception {
        await(() -> ShadowVireJNI.calls().contains("resizeCanvas 42 320x470"));
        // The drag comes within one frame: no frame starts until it has been handled.
        ShadowChoreographer.setPaused(true);
        Thread.sleep(100);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long now = SystemClock.uptimeMillis();
        // The x coordinate is 100 + 10 * min(i, 2), giving 100, 110, 120, 120. So the last move
        // and the up both sit at 120,200. Each event is stamped one millisecond after the one
        // before.
        for (int i = 0; i < 4; i++)
            activity.getView().dispatchTouchEvent(MotionEvent.obtain(now, now + i, actions[i], 100 + 10 * Math.min(i, 2), 200, 0));
        // The logged action numbers follow MotionEvent's codes, 1 for up and 2 for move. This
        // waits for the up at 120,200 while frames are still held, so the whole drag is handled
        // inside one frame.
        await(() -> ShadowVireJNI.calls().contains("eventTouchInput 42 1 120.0,200.0"));
        ShadowChoreographer.setPaused(false);
        // The last move, also at 120,200, must have reached the engine as well, not only the up
        // that followed it.
        assertTrue(ShadowVireJNI.calls().contains("eventTouchInput 42 2 120.0,200.0"));
    }

    /**
     * Calls onCreateOptionsMenu on a RoboMenu directly and clicks the Settings item. It expects
     * VirePreferences to be started with the main settings key.
     */
    @Test
    public void settingsMenuItemOpensThePreferences() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.Settings)).click();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VirePreferences.class.getName(), started.getComponent().getClassName());
        assertEquals("main", started.getStringExtra("settings_key"));
    }

    /**
     * Sends three open_menu requests. The settings request must pass settings_key, instance_id and
     * values on as extras. The wallpaper request must open the chooser. The url request must start
     * an ACTION_VIEW intent for that address.
     */
    @Test
    public void openMenuEventOpensSettingsWallpaperChooserAndUrl() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        fromEngine("vire.open_menu", "{\"menu\":\"settings\",\"settings_key\":\"clock\",\"instance_id\":\"7\",\"values\":\"{}\"}");
        // A one-element array lets the lambda hand back the intent it pulled.
        // getNextStartedActivity removes each intent it returns, so each await takes the next one
        // started.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(VirePreferences.class.getName(), started[0].getComponent().getClassName());
        assertEquals("clock", started[0].getStringExtra("settings_key"));
        assertEquals("7", started[0].getStringExtra("instance_id"));
        assertEquals("{}", started[0].getStringExtra("values"));

        fromEngine("vire.open_menu", "{\"menu\":\"wallpaper\"}");
        await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(VireWallpaperChooser.class.getName(), started[0].getComponent().getClassName());

        fromEngine("vire.open_menu", "{\"menu\":\"url\",\"url\":\"http://localhost/help\"}");
        await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals(Uri.parse("http://localhost/help"), started[0].getData());
    }

    @Test
    public void wallpaperChooserListsTheAssetPicturesAndThePickedOneBecomesTheWallpaper() throws Exception {
        activity.pickWallpaper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is built from the exact intent the activity started for a result, so it gets
        // the same extras.
        VireWallpaperChooser chooser = Robolectric.buildActivity(VireWallpaperChooser.class, request.intent).setup().get();
        List<ImageView> thumbnails = find(chooser.getWindow().getDecorView(), ImageView.class, new ArrayList<>());
        assertEquals(3, thumbnails.size());

        // Clicking the second of the three thumbnails must finish the chooser with
        // model2_wp__p1.jpg in its result.
        thumbnails.get(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("model2_wp__p1.jpg", result.getStringExtra("wallpaper"));

        // The flag is set beforehand so the test can see handling the result clear it again.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        // Hands the chooser's result code and intent back to the activity. The activity must then
        // store the picture name, log wallPaperUpdated to the engine and drop FLAG_SHOW_WALLPAPER.
        shadowOf(activity).receiveResult(request.intent, shadowOf(chooser).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("model2_wp__p1.jpg", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(VireWallpaper.VIRE_WALLPAPER_KEY, null));
        assertTrue(ShadowVireJNI.calls().contains("wallPaperUpdated"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
    }

    @Test
    public void statusBarEventShowsAndHidesTheStatusBar() throws Exception {
        // Hiding and showing the status bar shows up as FLAG_FULLSCREEN on the window. The flag is
        // applied after the event is handled, so each state is awaited.
        fromEngine("java.status_bar_event", "{\"action\":\"hide_status_bar\"}");
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        fromEngine("java.status_bar_event", "{\"action\":\"show_status_bar\"}");
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
    }

    @Test
    public void textInputDialogAnswersWithTheEnteredText() throws Exception {
        // The dialog opens prefilled with default_text. Its positive button must answer with the
        // same id, the edited text and ok true.
        fromEngine("vire.text_input_dialog", "{\"id\":\"name\",\"title\":\"Name\",\"default_text\":\"Ann\"}");
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        assertEquals("Ann", field.getText().toString());
        field.setText("Bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button click run before the sent payload is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("vire.text_input_dialog_response", "{\"id\":\"name\",\"text\":\"Bob\",\"ok\":true}"));
    }

    @Test
    public void colorPickerDialogAnswersWithThePickedColour() throws Exception {
        // -16776961 is 0xFF0000FF, with full alpha and full blue. The panel is clicked without
        // changing the colour, so the answer reports a 1, r 0, g 0, b 1.
        fromEngine("vire.color_picker_dialog", "{\"id\":\"tint\",\"default_color\":-16776961}");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.new_color_panel).performClick();
        // The response is checked with no idle, so it must be sent by the time the panel click
        // returns, and the dialog must be closed by then.
        assertTrue(sent("vire.color_picker_dialog_response", "{\"a\":1,\"r\":0,\"g\":0,\"b\":1,\"id\":\"tint\"}"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void wallpaperRelaysEventsAndTheEngineSetsTextureOffsetsAndVisibility() throws Exception {
        // A relay event must come out as a wallpaper command with action
        // com.gartalin.wallpaper_event_relay and the event name in its extras.
        fromEngine("vire.wallpaper_event_relay", "{\"queue\":\"wallpaper.Frames\",\"event\":\"next\"}");
        ShadowWallpaperManager wallpapers = shadowOf(activity.getWallpaperManager());
        await(() -> !wallpapers.getWallpaperCommandRecords().isEmpty());
        ShadowWallpaperManager.WallpaperCommandRecord command = wallpapers.getWallpaperCommandRecords().get(0);
        assertEquals("com.gartalin.wallpaper_event_relay", command.action);
        assertEquals("next", command.extras.getString("event"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the app's own wallpaper enabled, slot 18 with 9 must log bitmapToTexture 9. It must
        // also leave model1_wp__l1.jpg stored as the wallpaper name on the default screen.
        prefs.edit().putBoolean(VireWallpaper.VIRE_WALLPAPER_ENABLED, true).commit();
        ShadowVireJNI.invokeSlot(18, 9L);
        assertTrue(ShadowVireJNI.calls().contains("bitmapToTexture 9"));
        assertEquals("model1_wp__l1.jpg", prefs.getString(VireWallpaper.VIRE_WALLPAPER_KEY, null));
        // Slot 19 carries four offsets. The first one, 0.25, must appear as the wallpaper
        // manager's mWallpaperXStep, which is read by reflection.
        ShadowVireJNI.invokeSlot(19, 0.25f, 0.5f, 0f, 0f);
        assertEquals(0.25f, (float) ReflectionHelpers.getField(activity.getWallpaperManager(), "mWallpaperXStep"), 0f);
        // Slot 20 turns wallpaper visibility on and off. This shows as FLAG_SHOW_WALLPAPER on the
        // window, and the window is updated later, so each state is awaited.
        ShadowVireJNI.invokeSlot(20, true);
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        ShadowVireJNI.invokeSlot(20, false);
        await(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) == 0);
    }

    /**
     * A 320dp by 700dp screen has a height-to-width ratio of 2.1875, above 2. The same slot 18
     * call must still upload texture 9 there.
     */
    @Test
    @Config(qualifiers = "w320dp-h700dp")
    public void loopWallpaperIsUploadedOnAScreenMoreThanTwiceAsTallAsWide() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(VireWallpaper.VIRE_WALLPAPER_ENABLED, true).commit();
        ShadowVireJNI.invokeSlot(18, 9L);
        assertTrue(ShadowVireJNI.calls().contains("bitmapToTexture 9"));
    }

    @Test
    public void forcedAndroidWallpaperClearsTheStoredWallpaperSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putBoolean(VireWallpaper.VIRE_WALLPAPER_ENABLED, true).commit();
        // The finally block resets the class-wide force flag, so later tests are not left on the
        // system wallpaper.
        VireWallpaper.forceAndroidWallpaper(true);
        try {
            assertTrue(activity.getWallpaperInstance().useAndroidWallpaper());
        } finally {
            VireWallpaper.forceAndroidWallpaper(false);
        }
        // The default here is true, so reading false proves the setting was written as false and
        // not merely removed.
        assertFalse(prefs.getBoolean(VireWallpaper.VIRE_WALLPAPER_ENABLED, true));
    }

    @Test
    public void selectPictureOpensTheImagePickerAndAnswersWithTheTexture() throws Exception {
        fromEngine("vire.select_picture", "{\"id\":\"photo\"}");
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        await(() -> (request[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_PICK, request[0].intent.getAction());
        // The picker must be started as an ACTION_PICK with request code 4. The result sent to
        // that request carries the chosen content uri.
        assertEquals(4, request[0].requestCode);
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertTrue(sent("vire.texture_load", "{\"id\":\"photo\",\"uri\":\"content:\\/\\/media\\/7\",\"success\":true}"));
    }

    @Test
    public void statisticsAppletAnswersAfterTheWindowIsClosedAndOpenedAgain() throws Exception {
        main.close();
        main = new MainWindow();
        // The log was cleared only before the first window. Two registrations of
        // applet.statistic_applet therefore show that the reopened window registered the applet
        // listener again.
        await(() -> ShadowVireJNI.calls().stream().filter("registerListener applet.statistic_applet"::equals).count() == 2);
        // The applet's request word, as the class itself builds it
        Method word = Class.forName("com.gartalin.tools.VireStats$MemoryReporter").getDeclaredMethod("decode", int.class, int.class, int.class);
        word.setAccessible(true);
        fromEngine("applet.statistic_applet", new JSONObject().put("action", word.invoke(null, 0, 1, 0)).toString());
        // Only the start of the payload, up to free_ram, is matched. The figures that follow are
        // not fixed.
        await(() -> ShadowVireJNI.calls().stream().anyMatch(c -> c.startsWith("sendEvent applet.stat_update 42 {\"free_ram\":")));
    }
}

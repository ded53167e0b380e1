/*
 * Tests the settings screen by registering a menu JSON through engine slot 34 and asking for it
 * with a vire.open_menu event. VirePreferences is then built from the intent the main activity
 * starts. Helpers find rows in the list adapter by title, bind and click them, and press buttons
 * on the latest alert dialog. The sent helper matches engine log entries by prefix. Some tests
 * send profile and preset events from the engine with no screen open. Each test starts a fresh
 * window with a cleared log and closes it afterwards. prefs is the activity's default shared
 * preferences, which the screens write to.
 */
package com.gartalin.engine;

import static com.gartalin.engine.MainWindow.await;
import static com.gartalin.engine.MainWindow.fromEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.os.Environment;


import com.kaloer.filepicker.FilePickerActivity;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the main window's engine opens it: a menu registered through slot 34, then vire.open_menu. */
@RunWith(RobolectricTestRunner.class)
public class VirePreferencesTest {
    private MainWindow main;
    private VireActivity activity;
    private SharedPreferences prefs;

    @Before
    public void openWindow() throws Exception {
        ShadowVireJNI.reset();
        main = new MainWindow();
        activity = main.activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void closeWindow() throws Exception {
        main.close();
    }

    /**
     * Builds a menu titled Menu. As the tests below show, an app-wide menu stores rows under
     * prefixed keys in prefs. A per-instance menu opened with an id uses bare config keys and
     * reports on close through core.preferences.
     */
    private static String menu(boolean perInstance, String items) {
        return "{\"menu_title\":\"Menu\",\"per_instance\":" + perInstance + ",\"menu_items\":[" + items + "]}";
    }

    private ActivityController<VirePreferences> open(String key, String json, String instanceId, String values) throws Throwable {
        // Slot 34, as the engine registers a menu
        ShadowVireJNI.invokeSlot(34, key, json);
        // JSONObject.put with a null value leaves the key out. So opening with id 7 and null
        // values sends instance_id with no values at all.
        JSONObject open = new JSONObject().put("menu", "settings").put("settings_key", key);
        if (instanceId != null) {
            open.put("instance_id", instanceId).put("values", values);
        }
        fromEngine("vire.open_menu", open.toString());
        Intent[] started = new Intent[1];
        // The screen is started after the event is handled, so the intent is polled for.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        ActivityController<VirePreferences> screen = Robolectric.buildActivity(VirePreferences.class, started[0]).setup();
        // Runs the main-looper work queued during setup before any row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Matches rows by identity against the adapter items. A row the adapter does not list fails
     * the test with its title.
     */
    private static int position(VirePreferences screen, Preference row) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == row) {
                return i;
            }
        }
        throw new AssertionError("row not shown: " + row.getTitle());
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view. This lets title colours and
     * widget frames be inspected without a laid-out list.
     */
    private static View bind(VirePreferences screen, Preference row) {
        ListView list = screen.getListView();
        return list.getAdapter().getView(position(screen, row), null, list);
    }

    private static void click(VirePreferences screen, Preference row) {
        ListView list = screen.getListView();
        int i = position(screen, row);
        // Both the id and the position are passed as the row's index.
        list.performItemClick(bind(screen, row), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDeleteIcon(VirePreferences screen, Preference row) {
        ((ViewGroup) bind(screen, row).findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Preference row(VirePreferences screen, String title) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                return p;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * When text is given, it is typed into the latest alert dialog's custom view, which must be an
     * EditText. The button is then pressed, and idling lets the click's follow-up work run.
     */
    private static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches by prefix, so payloads may carry more fields after the part a test spells out.
     */
    private static boolean sent(String call) {
        for (String c : ShadowVireJNI.calls()) {
            if (c.startsWith(call)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheMenuRowsStoresChangesAndReportsAnInstanceOnClose() throws Throwable {
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"ListSetting\",\"name\":\"Speed\",\"config\":\"speed\",\"list\":[{\"name\":\"Slow\",\"value\":\"1\"}]},"
                + "{\"type\":\"CheckBoxSetting\",\"name\":\"Hide\",\"config\":\"hide\",\"restart_engine\":true,\"default_value\":false},"
                + "{\"type\":\"ColorPicker\",\"name\":\"Tint\",\"config\":\"tint\",\"default_value\":-65536},"
                + "{\"type\":\"SettingsGroup\",\"name\":\"Group\",\"list\":[{\"type\":\"EditTextSetting\",\"name\":\"Text\",\"config\":\"text\"}]},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Dark\",\"theme\":\"night\",\"item_type\":2},"
                + "{\"type\":\"WeatherSetting\",\"name\":\"GPS\"},{\"type\":\"ResetSetting\",\"name\":\"Reset\"},"
                + "{\"type\":\"BackupSetting\",\"name\":\"Backup\"},{\"type\":\"Setting\",\"name\":\"About\"},"
                + "{\"type\":\"UninstallSetting\",\"name\":\"Uninstall\",\"application_title\":\"Frames\",\"package_name\":\"x.y\"}"), null, null).get();
        // The ten items give eleven rows, because the settings group is listed itself and so is
        // its one EditText child.
        assertEquals(11, screen.getListView().getAdapter().getCount());
        ((CheckBoxPreference) screen.findPreference("__engine_config_restart__hide")).setChecked(true);
        // A restart_engine checkbox writes under __engine_config_restart__ plus its config name,
        // and the value is in prefs as soon as it is checked.
        assertTrue(prefs.getBoolean("__engine_config_restart__hide", false));
        click(screen, row(screen, "Tint"));
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // Opaque green is set and then confirmed through the new colour panel. It must be stored
        // as an int under __engine_config__tint.
        picker.setDefaultColor(0xFF00FF00);
        picker.findViewById(R.id.new_color_panel).performClick();
        assertEquals(0xFF00FF00, prefs.getInt("__engine_config__tint", 0));

        // A per-instance menu for instance 7, whose checkbox is keyed by its bare config name.
        // Stopping the screen after a change sends core.preferences with the id, restart_engine
        // true as the row asks, and changed true.
        ActivityController<VirePreferences> instance = open("clock", menu(true,
                "{\"type\":\"CheckBoxSetting\",\"name\":\"Seconds\",\"config\":\"seconds\",\"restart_engine\":true}"),
                "7", "{\"seconds\":false,\"size\":3}");
        ((CheckBoxPreference) instance.get().findPreference("seconds")).setChecked(true);
        instance.pause().stop();
        assertTrue(sent("sendEvent core.preferences 42 {\"instance_id\":\"7\",\"restart_engine\":true,\"changed\":true"));
    }

    @Test
    public void anInstanceMenuOpenedWithoutValuesShowsItsRowsAndReportsNothing() throws Throwable {
        // With an id but no values, the single row still shows and stopping the screen sends no
        // core.preferences report.
        ActivityController<VirePreferences> instance = open("clock", menu(true, "{\"type\":\"Setting\",\"name\":\"About\"}"), "7", null);
        assertEquals(1, instance.get().getListView().getAdapter().getCount());
        instance.pause().stop();
        assertFalse(sent("sendEvent core.preferences"));
    }

    @Test
    public void anInstanceMenuWithUnreadableValuesShowsARowWithAConfigKeyAndAWeatherRow() throws Throwable {
        // An empty values string can't be parsed as JSON. Even so, the checkbox keeps its config
        // key and the weather row is still listed, two rows in all.
        VirePreferences screen = open("clock", menu(true, "{\"type\":\"CheckBoxSetting\",\"name\":\"Seconds\",\"config\":\"seconds\"},"
                + "{\"type\":\"WeatherSetting\",\"name\":\"GPS\"}"), "7", "").get();
        assertEquals("seconds", row(screen, "Seconds").getKey());
        assertEquals(2, screen.getListView().getAdapter().getCount());
    }

    @Test
    public void profileRowsHighlightTheCurrentOneCreateRefuseAndDelete() throws Throwable {
        // Profiles are stored as name@theme. PROFILE_CURRENT names the one whose title is drawn in
        // 0xFF33B6E6; the others are white.
        prefs.edit().putString("PROFILE_CURRENT", "Dark@night").putString("PROFILE_NAMES", "[\"Dark@night\",\"Mine@day\"]").commit();
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"ProfileSetting\",\"name\":\"Dark\",\"theme\":\"night\",\"item_type\":2},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Mine\",\"theme\":\"day\",\"item_type\":2},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"New\",\"theme\":\"night\",\"item_type\":1}"), null, null).get();
        assertEquals(0xFF33B6E6, ((TextView) bind(screen, row(screen, "Dark")).findViewById(android.R.id.title)).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) bind(screen, row(screen, "Mine")).findViewById(android.R.id.title)).getCurrentTextColor());

        click(screen, row(screen, "New"));
        EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        name.setText("Mine!");
        // The name field's filter rejects this text whole, so the field stays empty.
        assertEquals("", name.getText().toString());
        // Mine clashes with the stored Mine@day, so confirming only shows the already-exists
        // toast.
        answer("Mine", DialogInterface.BUTTON_POSITIVE);
        assertEquals("already exists", ShadowToast.getTextOfLatestToast());
        click(screen, row(screen, "New"));
        // Walk 2 takes the New row's theme, night. It is sent as vire.new_profile, becomes the
        // current profile and closes the screen.
        answer("Walk 2", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("sendEvent vire.new_profile 42 {\"name\":\"Walk 2@night\"}"));
        assertEquals("Walk 2@night", prefs.getString("PROFILE_CURRENT", ""));
        assertTrue(screen.isFinishing());

        clickDeleteIcon(screen, row(screen, "Mine"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("sendEvent vire.delete_user_profile 42 {\"name\":\"Mine@day\"}"));
        // Deleting Mine@day keeps the other names in order, now including Walk 2@night.
        assertEquals("[\"Dark@night\",\"Walk 2@night\"]", prefs.getString("PROFILE_NAMES", ""));
    }

    @Test
    public void profileEventsSetCountAndApplyProfilesRestartTheEngineAndSlotsAnswer() throws Throwable {
        prefs.edit().putString("PROFILE_CURRENT", "Dark@night").putString("PROFILE_NAMES", "[\"Dark@night\",\"Day@sun\"]").commit();
        // set_current_profile joins name and theme into Day@sun, stores it as current and restarts
        // the engine.
        fromEngine("vire.profile", "{\"action\":\"set_current_profile\",\"name\":\"Day\",\"theme\":\"sun\"}");
        await(() -> sent("restartEngine "));
        assertEquals("Day@sun", prefs.getString("PROFILE_CURRENT", ""));
        // set_profile passes the full name on unchanged as vire.apply_profile.
        fromEngine("vire.profile", "{\"action\":\"set_profile\",\"name\":\"Dark@night\"}");
        await(() -> sent("sendEvent vire.apply_profile 42 {\"name\":\"Dark@night\""));
        // With the count set to 1, deleting the only listed profile is refused with a toast.
        fromEngine("vire.profile", "{\"action\":\"set_profile_count\",\"count\":1}");
        // With one profile left, none can be deleted, the current one or another
        VirePreferences screen = open("main", menu(false, "{\"type\":\"ProfileSetting\",\"name\":\"Day\",\"theme\":\"sun\",\"item_type\":2}"), null, null).get();
        clickDeleteIcon(screen, row(screen, "Day"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The last profile cannot be deleted", ShadowToast.getTextOfLatestToast());

        // invokeSlot returns the slot's answer, compared here as a string. Slot 45 must give the
        // stored name list.
        assertEquals("[\"Dark@night\",\"Day@sun\"]", ShadowVireJNI.invokeSlot(45));
        assertEquals("Dark@night", ShadowVireJNI.invokeSlot(50));
        // Slot 48 must add a second restartEngine to the log, after the one set_current_profile
        // caused.
        ShadowVireJNI.invokeSlot(48);
        assertEquals(2, ShadowVireJNI.calls().stream().filter(c -> c.startsWith("restartEngine")).count());
    }

    @Test
    public void anOldFormatCurrentProfileIsRenamedAndTheOthersKept() throws Throwable {
        // The window is closed first, so the old-format values are in place before the next window
        // opens and converts them.
        main.close();
        prefs.edit().putString("PROFILE_CURRENT", "Dark").putString("PROFILE_NAMES", "[\"Dark\",\"Day@sun\"]").commit();
        main = new MainWindow();
        // The current profile stored without @theme gets 4th Street as its theme in the list.
        // Day@sun, already in name@theme form, stays as it was.
        assertEquals("[\"Dark@4th Street\",\"Day@sun\"]", prefs.getString("PROFILE_NAMES", ""));
    }

    @Test
    public void presetsAreSavedDeletedAndApplied() throws Throwable {
        prefs.edit().putInt("__engine_config__speed", 3).commit();
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"PresetSetting\",\"name\":\"Save\",\"item_type\":1},{\"type\":\"PresetSetting\",\"name\":\"Calm\",\"item_type\":2}"),
                null, null).get();
        click(screen, row(screen, "Save"));
        answer("Evening", DialogInterface.BUTTON_POSITIVE);
        // Saving sends the app-wide values under their bare names, so the stored
        // __engine_config__speed 3 becomes speed 3 in the preset.
        assertTrue(sent("sendEvent vire.save_preferences_preset 42 {\"name\":\"Evening\",\"preset\":{\"speed\":3}}"));
        clickDeleteIcon(screen, row(screen, "Calm"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(sent("sendEvent vire.delete_preferences_preset 42 {\"name\":\"Calm\"}"));

        // Each value is stored under __engine_config__ plus its key, or under
        // __engine_config_restart__ when restart is set. The restart value is also reported
        // through eventConfigurationChange.
        fromEngine("vire.apply_preferences_preset",
                "{\"preset\":[{\"key\":\"speed\",\"value\":5},{\"key\":\"theme\",\"value\":\"sun\",\"restart\":true}]}");
        await(() -> sent("eventConfigurationChange theme sun"));
        assertEquals(5, prefs.getInt("__engine_config__speed", 0));
        assertEquals("sun", prefs.getString("__engine_config_restart__theme", ""));
    }

    @Test
    public void aPresetFractionIsStored() throws Throwable {
        fromEngine("vire.apply_preferences_preset", "{\"preset\":[{\"key\":\"zoom\",\"value\":0.5}]}");
        // A fractional value is stored as a float, so 0.5 reads back exactly through getFloat.
        await(() -> prefs.getFloat("__engine_config__zoom", 0f) == 0.5f);
    }

    @Test
    public void resetAllKeepsTheProfilesAndReopensAndResetConfiguredClearsTheFlag() throws Throwable {
        prefs.edit().putString("PROFILE_CURRENT", "Dark@night").putInt("__engine_config__speed", 3).commit();
        VirePreferences screen = open("main", menu(false, "{\"type\":\"ResetSetting\",\"name\":\"Reset\",\"item_type\":0}"), null, null).get();
        click(screen, row(screen, "Reset"));
        // Resetting all removes the engine config keys but keeps PROFILE_CURRENT. It then closes
        // the screen and starts it again with the main key.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("__engine_config__speed"));
        assertEquals("Dark@night", prefs.getString("PROFILE_CURRENT", ""));
        assertTrue(screen.isFinishing());
        assertEquals("main", shadowOf(screen).getNextStartedActivity().getStringExtra("settings_key"));

        ActivityController<VirePreferences> instance = open("clock",
                menu(true, "{\"type\":\"ResetSetting\",\"name\":\"Reset\",\"item_type\":1}"), "9", "{\"configured\":true}");
        click(instance.get(), row(instance.get(), "Reset"));
        // The instance reset clears configured in the instanced preferences. Stopping the screen
        // then reports instance 9 as changed, with a restart.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.getSharedPreferences("instanced", 0).getBoolean("configured", true));
        instance.pause().stop();
        assertTrue(sent("sendEvent core.preferences 42 {\"instance_id\":\"9\",\"restart_engine\":true,\"changed\":true"));
    }

    @Test
    public void backupIsRestoredThroughTheFilePickerAndAForeignFileIsRefused() throws Throwable {
        prefs.edit().putString("PROFILE_CURRENT", "Dark@night").putInt("__engine_config__speed", 3).commit();
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"BackupSetting\",\"name\":\"Backup\",\"item_type\":0},{\"type\":\"BackupSetting\",\"name\":\"Restore\",\"item_type\":1}"),
                null, null).get();
        click(screen, row(screen, "Backup"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The backup is written as a .vbf file under Virelabs/launcher in external storage.
        // notes.txt is added so the picker can be seen to list only the backup file.
        File folder = new File(Environment.getExternalStorageDirectory(), "Virelabs/launcher");
        assertTrue(folder.listFiles()[0].getName().endsWith(".vbf"));
        new FileOutputStream(new File(folder, "notes.txt")).close();
        // The value is changed after the backup, so the restore can be seen to bring 3 back.
        prefs.edit().putInt("__engine_config__speed", 9).commit();

        click(screen, row(screen, "Restore"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        assertEquals(1, picker.getListView().getAdapter().getCount());
        // Clicking the one listed file finishes the picker with that file in its result. The
        // result is then handed back to the activity and the restore is confirmed.
        picker.getListView().performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("__engine_config__speed", 0));

        File foreign = new File(folder, "foreign.vbf");
        FileOutputStream out = new FileOutputStream(foreign);
        out.write(new byte[2000]);
        out.close();
        // This result is built by hand with file_path pointing at 2000 zero bytes named .vbf.
        // Confirming it must end with the corrupted-file toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", foreign.getPath()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("The file is corrupted or is not a backup"));
    }

    @Test
    public void aBadBackupLeavesTheSavedStateAndIsNotApplied() throws Throwable {
        prefs.edit().putString("PROFILE_CURRENT", "Dark@night").commit();
        File state = new File(activity.getApplicationInfo().dataDir, "app_saved_state/Dark@night.lua");
        state.getParentFile().mkdirs();
        new FileOutputStream(state).close();
        File foreign = new File(activity.getCacheDir(), "foreign.vbf");
        FileOutputStream out = new FileOutputStream(foreign);
        out.write(new byte[2000]);
        out.close();
        VirePreferences screen = open("main", menu(false, "{\"type\":\"BackupSetting\",\"name\":\"Restore\",\"item_type\":1}"), null, null).get();
        click(screen, row(screen, "Restore"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file_path", foreign.getPath()));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertTrue(state.exists());
        assertFalse(sent("sendEvent vire.apply_profile"));
    }

    @Test
    public void aBackupThatCannotBeWrittenIsNotReportedSaved() throws Throwable {
        File virelabs = new File(Environment.getExternalStorageDirectory(), "Virelabs");
        virelabs.mkdirs();
        // A file where the backup folder goes: the backup can't be written
        new FileOutputStream(new File(virelabs, "launcher")).close();
        VirePreferences screen = open("main", menu(false, "{\"type\":\"BackupSetting\",\"name\":\"Backup\",\"item_type\":0}"), null, null).get();
        click(screen, row(screen, "Backup"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Only the start of the toast is fixed; any text after it is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not save the backup file"));
    }

    @Test
    public void uninstallIsSentAndStartsTheSystemUninstall() throws Throwable {
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"UninstallSetting\",\"name\":\"Uninstall\",\"application_title\":\"Frames\",\"package_name\":\"x.y\"}"), null, null).get();
        click(screen, row(screen, "Uninstall"));
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Confirming sends vire.uninstall_app for x.y. The engine then hands the request back, and
        // the system uninstall is started from the application, which is awaited.
        assertTrue(sent("sendEvent vire.uninstall_app 42 {\"package_name\":\"x.y\"}"));
        // The engine hands the request back to the app's uninstall listener
        Intent[] uninstall = new Intent[1];
        await(() -> (uninstall[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall[0].getAction());
        assertEquals("package:x.y", uninstall[0].getDataString());
    }

    @Test
    public void anAddressRowOpensItsUrl() throws Throwable {
        VirePreferences screen = open("main", menu(false,
                "{\"type\":\"Setting\",\"name\":\"Site\",\"address\":\"http://www.launcher-vendor.example\"}"), null, null).get();
        // Clicking a row that carries an address must start an ACTION_VIEW intent for exactly that
        // address from the settings screen.
        click(screen, row(screen, "Site"));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.launcher-vendor.example", view.getDataString());
    }
}

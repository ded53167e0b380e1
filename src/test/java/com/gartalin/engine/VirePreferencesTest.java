package com.gartalin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.gartalin.service.VireMenuListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen as the engine opens it: a menu registered through slot 34, then vire.open_menu. */
@RunWith(RobolectricTestRunner.class)
public class VirePreferencesTest {
    private VireActivity activity;

    @Before
    public void startEngine() {
        activity = Robolectric.buildActivity(VireActivity.class).create().get();
        VireServiceList.createServices(new VireGLEngine(activity.getApplicationContext(), "{}"));
    }

    private VirePreferences open(String menu, String json) throws Throwable {
        VirePreferences.setPreferencesJSON(menu, json);
        VireEvent event = new VireEvent();
        event.data = ("{\"menu\":\"settings\",\"settings_key\":\"" + menu + "\"}").getBytes();
        ((VireMenuListener) VireServiceList.getRunningService("VireMenuListener")).onEvent("vire.open_menu", event);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(VirePreferences.class, started).setup().get();
    }

    @Test
    public void showsTheRegisteredRowsAndStoresAChangeUnderItsEngineKey() throws Throwable {
        VirePreferences screen = open("main", "{\"menu_title\":\"Main\",\"per_instance\":false,\"menu_items\":["
                + "{\"type\":\"CheckBoxSetting\",\"name\":\"Hide\",\"config\":\"hide\",\"restart_engine\":true,\"default_value\":false},"
                + "{\"type\":\"ColorPicker\",\"name\":\"Tint\",\"config\":\"tint\",\"default_value\":-65536},"
                + "{\"type\":\"SettingsGroup\",\"name\":\"Group\",\"list\":[{\"type\":\"EditTextSetting\",\"name\":\"Text\",\"config\":\"text\"}]},"
                + "{\"type\":\"ProfileSetting\",\"name\":\"Dark\",\"theme\":\"night\",\"item_type\":2},"
                + "{\"type\":\"ResetSetting\",\"name\":\"Reset\"},"
                + "{\"type\":\"BackupSetting\",\"name\":\"Backup\"},"
                + "{\"type\":\"UninstallSetting\",\"name\":\"Uninstall\",\"application_title\":\"Frames\",\"package_name\":\"x.y\"}]}");
        PreferenceScreen root = screen.getPreferenceScreen();
        assertEquals(6, root.getPreferenceCount());
        CheckBoxPreference hide = (CheckBoxPreference) screen.findPreference("__engine_config_restart__hide");
        hide.setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("__engine_config_restart__hide", false));
        assertEquals(-65536, PreferenceManager.getDefaultSharedPreferences(activity).getInt("__engine_config__tint", 0));
    }
}

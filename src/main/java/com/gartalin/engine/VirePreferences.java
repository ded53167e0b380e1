/*
 * Builds a settings screen at run time from a JSON description registered under a settings key,
 * and, in per-instance mode, reports changed values back as a JSON event when the screen stops.
 * setPreferencesJSON fills a static map shared by every instance of the activity. onCreate takes
 * the key from the intent extras, defaulting to "main", parses the title, per_instance flag and
 * item array, chooses a SharedPreferences store and fills the screen through addPreferences, which
 * recurses into nested screens and categories. Per-instance values live in a private "instanced"
 * store that is wiped on each create and seeded from the intent's "values" JSON. onStop compares
 * that store with the seeded values.
 */
package com.gartalin.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.gartalin.tools.VireBackupPreference;
import com.gartalin.tools.VirePresetPreference;
import com.gartalin.tools.VireProfilePreference;
import com.gartalin.tools.VireResetPreference;
import com.gartalin.tools.VireUninstallPreference;
import com.gartalin.tools.VireWeatherPreference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import app.ui.WebsitePreferenceClickListener;
import app.ui.UrlPreferenceClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirePreferences extends PreferenceActivity {

    /**
     * Maps a settings key to its JSON menu description. It lasts as long as the process, and
     * onCreate looks it up with the "settings_key" extra.
     */
    private static HashMap<String, String> preferencesJsonMap = new HashMap<String, String>();

    /**
     * jsonStr must not be null. An empty string removes the entry, so hasSettings becomes false.
     * Any other string replaces the description stored for that key.
     */
    public static void setPreferencesJSON(String intentId, String jsonStr) {
        if (jsonStr.length() == 0) { //clear
            preferencesJsonMap.remove(intentId);
        } else {
            preferencesJsonMap.put(intentId, jsonStr);
        }
    }

    /**
     * True once a non-empty description has been registered for the key and has not been cleared
     * since.
     */
    public static final boolean hasSettings(String intentId) {
        return preferencesJsonMap.containsKey(intentId);
    }

    private SharedPreferences prefs;
    /**
     * Profile and weather items receive one of these two colors. The highlight marks the profile
     * or weather location that is currently active.
     */
    private final int unsetColor = 0xFFFFFFFF;
    private final int highlightColor = 0xFF33B6E6;

    private boolean perInstance = false;
    private String instanceId = null;
    private JSONObject instanceValues = null;
    private String settingsKey = null;
    /**
     * Maps each item's config key to its restart_engine flag. addPreferences fills it and onStop
     * reads it to decide whether a changed value needs an engine restart.
     */
    private HashMap<String, Boolean> restartFlags = new HashMap<String, Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras fall back to an empty bundle, so the getString calls below return null
        // instead of failing.
        Bundle bundle = getIntent().getExtras() != null ? getIntent().getExtras() : Bundle.EMPTY;
        settingsKey = bundle.getString("settings_key");
        settingsKey = settingsKey != null ? settingsKey : "main";
        String jsonStr = preferencesJsonMap.get(settingsKey);

        // If no description is registered for the key, the activity stays open with no preference
        // screen set.
        if (jsonStr == null) {
            return;
        }

        String title;
        JSONArray preferences;
        try {
            // getString, getBoolean and getJSONArray throw when a key is absent. menu_title,
            // per_instance and menu_items are therefore all required, and a missing one only logs
            // and leaves the screen empty.
            JSONObject json = new JSONObject(jsonStr);
            title = json.getString("menu_title");
            setTitle(title);
            perInstance = json.getBoolean("per_instance");
            preferences = json.getJSONArray("menu_items");
        } catch (JSONException e) {
            Log.e("Vire", "Failed to parse preference configuration: " + e.getMessage());
            return;
        }

        instanceId = null;
        instanceValues = null;
        if (perInstance) {
            instanceId = bundle.getString("instance_id");
            // A missing "values" extra becomes an empty string, which fails to parse.
            // instanceValues then stays null, which turns off both default seeding and the onStop
            // report.
            String values = bundle.getString("values", "");

            try {
                instanceValues = new JSONObject(values);
            } catch (JSONException e) {
                Log.e("Vire", "Error parsing options for setting " + settingsKey);
            }
        }

        if (perInstance) {
            // Every per-instance screen shares the single "instanced" store. It is wiped first so
            // that values from an earlier instance are neither shown nor compared in onStop.
            // commit writes the clear synchronously, before the screen is built.
            prefs = getSharedPreferences("instanced", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();

            PreferenceManager mgr = getPreferenceManager();
            // Pointing the manager at "instanced" makes the preferences built below read and write
            // the same store that prefs refers to.
            mgr.setSharedPreferencesName("instanced");
            setPreferenceScreen(mgr.createPreferenceScreen(this));
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        }

        PreferenceScreen rootScreen = getPreferenceScreen();
        rootScreen.setPersistent(true);
        try {
            // A JSONException inside the items stops the build at that point, but items already
            // added stay on the screen.
            addPreferences(rootScreen, preferences);
        } catch (JSONException e) {
            Log.e("Vire", "Failed to parse preference configuration: " + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        // The event carries instance_id, restart_engine, changed, and values, the last as a nested
        // JSON string. Only keys that arrived in instanceValues are reported.
        if (perInstance && instanceValues != null) {
            String values = null;

            try {
                JSONObject json = new JSONObject();
                json.put("instance_id", instanceId);

                boolean needRestart = false;
                boolean isDirty = false;
                JSONObject options = new JSONObject();
                Map<String, ?> currentValues = prefs.getAll();

                Iterator<String> keys = instanceValues.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object cur = currentValues.get(key);
                    Object prev = instanceValues.get(key);

                    // A key the store never holds, for example one with no matching item, is
                    // reported with its incoming value.
                    if (cur == null) {
                        options.put(key, prev);
                    } else {
                        options.put(key, cur);
                        // Values are compared by string form. Example: incoming "3" against stored
                        // "5" counts as a change and sets isDirty, while Boolean true against the
                        // string "true" does not.
                        if (!prev.toString().equals(cur.toString())) {
                            // The item's restart_engine flag decides the restart. A key with no
                            // recorded flag forces a restart only when it is "configured". Because
                            // of |=, one true result survives later false ones.
                            if (restartFlags.containsKey(key)) {
                                needRestart |= restartFlags.get(key);
                            } else if (key.equals("configured")) {
                                needRestart = true;
                            }
                            isDirty = true;
                        }
                    }
                }

                json.put("restart_engine", needRestart);
                json.put("changed", isDirty);
                json.put("values", options.toString());
                values = json.toString();
            } catch (JSONException e) {
                values = null;
            }

            if (values != null) {
                VireEventSystem.sendEvent("core.preferences", VireEvent.JSON_EVENT, values);
            }
        }

        // The parent onStop runs only after the report has been built and sent.
        super.onStop();
    }

    /**
     * Builds one Preference per array entry according to its "type", applies the shared fields,
     * adds it to rootGroup, and recurses into the "list" of each screen or category. Entries that
     * are not objects are skipped, and unknown types are logged and skipped. A missing required
     * field throws and ends the whole call.
     */
    private void addPreferences(PreferenceGroup rootGroup, JSONArray preferences) throws JSONException {
        for (int i = 0; i < preferences.length(); i++) {
            JSONObject json;
            try {
                json = preferences.getJSONObject(i);
            } catch (Exception e) {
                continue;
            }

            String type = json.getString("type");
            Preference prefItem;
            boolean isGroup = false;
            // Each list element supplies a displayed name and a stored value. entries and
            // entryValues share indices, so position j in one pairs with position j in the other.
            if (type.equals("ListSetting")) {
                JSONArray items = json.getJSONArray("list");
                String[] entries = new String[items.length()];
                String[] entryValues = new String[items.length()];
                for (int j = 0; j < items.length(); j++) {
                    JSONObject listItem = items.getJSONObject(j);
                    String entry = listItem.getString("name");
                    String value = listItem.getString("value");
                    entries[j] = entry;
                    entryValues[j] = value;
                }

                ListPreference listPref = new ListPreference(this);
                listPref.setEntries(entries);
                listPref.setEntryValues(entryValues);
                prefItem = listPref;
            } else if (type.equals("Setting")) {
                prefItem = new Preference(this);
            } else if (type.equals("CheckBoxSetting")) {
                prefItem = new CheckBoxPreference(this);
            } else if (type.equals("EditTextSetting")) {
                prefItem = new EditTextPreference(this);
            } else if (type.equals("ColorPicker")) {
                ColorPickerPreference colorPrefs = new ColorPickerPreference(this);
                colorPrefs.setAlphaSliderEnabled(json.optBoolean("enable_alpha", false));
                prefItem = colorPrefs;
            } else if (type.equals("SettingsView")) {
                // isGroup makes the loop recurse after adding the item. SettingsView opens a
                // nested screen, while SettingsGroup draws a category header inside the current
                // screen.
                isGroup = true;
                prefItem = getPreferenceManager().createPreferenceScreen(this);
            } else if (type.equals("SettingsGroup")) {
                isGroup = true;
                prefItem = new PreferenceCategory(this);
            } else if (type.equals("ProfileSetting")) {
                String title = json.getString("name");
                String profileName = json.getString("theme");
                int itemType = json.optInt("item_type");
                int color = unsetColor;
                // PROFILE_CURRENT holds "name@theme". Example: name "Dark" with theme "night" is
                // highlighted only when the stored value is exactly "Dark@night".
                String profile = prefs.getString("PROFILE_CURRENT", "");
                if(profile.equals(title + "@" + profileName)) {
                    color = highlightColor;
                }
                prefItem = new VireProfilePreference(this, title, this, itemType, color, profileName);
            } else if (type.equals("PresetSetting")) {
                prefItem = new VirePresetPreference(this, json.getString("name"), this, json.optInt("item_type"));
            } else if (type.equals("WeatherSetting")) {
                String title = json.getString("name");
                String key   = json.optString("location_key", "");
                int itemType = json.optInt("item_type", 0);
                String weatherKey = null;

                if (perInstance) {
                    // Per-instance screens take the location from the incoming values and never
                    // touch the global store.
                    weatherKey = instanceValues != null ? instanceValues.optString("weather_location", "") : "";
                } else {
                    // a weather location saved under the old key is moved to the
                    // engine config key
                    weatherKey = prefs.getString("__engine_config__weather_location", null);
                    if (weatherKey == null) {
                        // The move runs once. After it, the new key exists and this branch is
                        // skipped. When neither key exists, the value "0" is written under the new
                        // key.
                        weatherKey = prefs.getString("WEATHER_CURRENT_LOCATION", "0");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("__engine_config__weather_location", weatherKey);
                        editor.remove("WEATHER_CURRENT_LOCATION");
                        editor.commit();
                    }
                }

                int color = unsetColor;
                // A type 0 item is highlighted when the stored location is "0". A type 2 item is
                // highlighted when the stored location equals its own location_key. Other types
                // are never highlighted.
                if (itemType == 0) {
                    if (weatherKey.equals("0")) {
                        color = highlightColor;
                    }
                }

                if (itemType == 2) {
                    if (weatherKey.equals(key)) {
                        color = highlightColor;
                    }
                }

                prefItem = new VireWeatherPreference(this, title, key, itemType, this, color, perInstance);
            } else if (type.equals("ResetSetting")) {
                int action = json.optInt("item_type", 0);
                prefItem = new VireResetPreference(this, action, this);
            } else if (type.equals("BackupSetting")) {
                int action = json.optInt("item_type", 0);
                prefItem = new VireBackupPreference(this, action, this);
            } else if (type.equals("UninstallSetting")) {
                String application = json.getString("application_title");
                String packageName = json.getString("package_name");
                prefItem = new VireUninstallPreference(this, application, packageName, this);
            } else {
                Log.e("Vire", "Unsupported preference type: " + type);
                continue;
            }

            // Fields shared by all types. The defaults are an empty title, no summary, no config
            // key, no restart and enabled.
            String name = json.optString("name", "");
            String summary = json.optString("summary", null);
            String dataKey = json.optString("config", null);
            String address = json.optString("address", "");
            boolean restartEngine = json.optBoolean("restart_engine", false);
            boolean enabled = json.optBoolean("enabled", true);
            Object defaultValue = json.opt("default_value");

            restartFlags.put(dataKey, restartEngine);

            prefItem.setTitle(name);
            if (summary != null) {
                prefItem.setSummary(summary);
            }

            // The Preference framework uses a default only when the store has no value yet under
            // the item's key.
            if (defaultValue != null) {
                prefItem.setDefaultValue(defaultValue);
            }

            if (dataKey != null) {
                if (perInstance) {
                    // Per-instance keys are the bare config name. The incoming value replaces
                    // default_value, and since the store was just cleared, that value is what the
                    // widget shows. A key missing from instanceValues is logged and keeps
                    // default_value.
                    prefItem.setKey(dataKey);
                    try {
                        if (instanceValues != null) {
                            prefItem.setDefaultValue(instanceValues.get(dataKey));
                        }
                    } catch (JSONException e) {
                        Log.e("Vire", "Missing value for setting " + dataKey);
                    }
                } else {
                    // Global keys carry a prefix that depends on the restart flag. Example: config
                    // "speed" with restart_engine true becomes "__engine_config_restart__speed".
                    String key = "__engine_config__";
                    if (restartEngine) {
                        key = "__engine_config_restart__";
                    }

                    prefItem.setKey(key + dataKey);

                    // drop a value stored under the other variant of the key
                    String otherKey = "__engine_config__";
                    // If restart_engine has flipped since the last run, the value stored under the
                    // old prefix is removed. Example: "speed" with restart true removes
                    // "__engine_config__speed". The item then starts from its default.
                    if (!restartEngine) {
                        otherKey = "__engine_config_restart__";
                    }
                    otherKey += dataKey;

                    if (prefs.contains(otherKey)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(otherKey);
                        editor.commit();
                    }

                    // Boolean defaults are written at once when absent, so the value is stored
                    // even before the user touches the checkbox.
                    if (defaultValue != null && defaultValue instanceof Boolean) {
                        key = "__engine_config__";
                        if (restartEngine) {
                            key = "__engine_config_restart__";
                        }
                        key += dataKey;

                        if (!prefs.contains(key)) {
                            prefs.edit().putBoolean(key, (Boolean)defaultValue).commit();
                        }
                    }
                }
            }

            if (!enabled) {
                prefItem.setEnabled(false);
            }

            // Click actions are attached only for these two exact addresses, each through its own
            // listener class. Items with any other address get no click action.
            if (address.equals("http://www.launcher-vendor.example")) {
                prefItem.setOnPreferenceClickListener(new WebsitePreferenceClickListener(this, address));
            } else if (address.equals("https://play.google.com/store/apps/developer?id=example-developer")) {
                prefItem.setOnPreferenceClickListener(new UrlPreferenceClickListener(this, address));
            }

            prefItem.setPersistent(true);
            // The group is attached to the hierarchy before its children are added to it by the
            // recursion below.
            rootGroup.addPreference(prefItem);

            if (isGroup) {
                // Screens and categories must carry a "list" array. Without one, getJSONArray
                // throws and ends the build.
                JSONArray groupItems = json.getJSONArray("list");
                addPreferences((PreferenceGroup)prefItem, groupItems);
            }
        }
    }
}

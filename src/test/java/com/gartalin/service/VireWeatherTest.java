/*
 * Runs the weather service against a local WeatherServer, whose address is stored in
 * weather_server_url before the window opens. The first test shows that nothing is fetched until a
 * listener subscribes to core.weather.0, and that a simulated GPS fix gives a Pori report. It also
 * shows that adding a location key reports Berlin, saves it and resends Pori from the cache. The
 * second test opens the weather settings screen through slot 34 and vire.open_menu, then picks
 * GPS, searches for and adds a city, and deletes it, checking preferences and
 * vire.locations_changed at each step. The listener and waitForEvent share events, a synchronized
 * list of "subject json" strings.
 */
package com.gartalin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartalin.engine.MainWindow;
import com.gartalin.engine.ShadowVireJNI;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VirePreferences;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Weather from the server stand-in, for the GPS position and saved places, and the weather rows of the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class VireWeatherTest {
    private WeatherServer server;
    private SharedPreferences prefs;
    private MainWindow main;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final VireEventListener listener = new VireEventListener() {
        public void onEvent(String name, VireEvent event) { events.add(name + " " + new String(event.data)); }
        public void onListening(String name) {}
        public void onIgnore(String name) {}
    };

    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new WeatherServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes at once, so the server address is stored before MainWindow starts the
        // service.
        prefs.edit().putString("weather_server_url", server.baseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowVireJNI.reset();
        main = new MainWindow();
    }

    @After
    public void close() throws Exception {
        main.close();
        server.stop();
    }

    /**
     * Polls up to 200 times at 50 ms, idling the main looper each pass, for an event on the given
     * subject whose text contains part. The failure message also lists the server's requests.
     */
    private String waitForEvent(String name, String part) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The list is locked while iterated because the listener can add to it at the same
            // time.
            synchronized (events) {
                for (String e : events) if (e.startsWith(name + " ") && e.contains(part)) return e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " with " + part + " not in " + events + ", requests " + server.requests());
    }

    /**
     * Counts entries by prefix. Callers pass a subject followed by a space, or a request path, so
     * "core.weather.0 " does not also match a longer subject.
     */
    private int count(String what, List<String> list) {
        int n = 0;
        for (String s : list) if (s.startsWith(what)) n++;
        return n;
    }

    @Test
    public void positionAndSavedPlacesGetWeatherOnceAnHour() throws Exception {
        // The half second gives the service time to fetch anything unasked before the test asserts
        // that nothing was requested.
        Thread.sleep(500);
        assertEquals("no listener, no request", 0, server.requests().size());
        VireEventSystem.registerListener("core.weather.0", listener);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(61.49);
        here.setLongitude(21.79);
        here.setTime(System.currentTimeMillis());
        // A fresh GPS fix near Pori; the report must name Pori, give 4 degrees and Cloudy, and
        // hold five forecast entries.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        String pori = waitForEvent("core.weather.0", "\"location_name\":\"Pori\"");
        assertTrue(pori, pori.contains("\"temperature\":\"4\"") && pori.contains("\"condition\":\"Cloudy\""));
        assertEquals(5, new org.json.JSONObject(pori.substring(pori.indexOf('{'))).getJSONArray("forecast").length());

        VireEventSystem.registerListener("core.weather.178087", listener);
        // Adding location key 178087 from the engine makes the service fetch Berlin. It also sends
        // the position's weather a second time, as the count of two shows.
        MainWindow.fromEngine("core.update_weather", "{\"add_location_key\":\"178087\"}");
        waitForEvent("core.weather.178087", "\"location_name\":\"Berlin\"");
        assertEquals(2, count("core.weather.0 ", events));
        // Pori's current conditions were fetched only once, so the second Pori report came from
        // the cache.
        assertEquals("Pori again from the cache", 1, count("/currentconditions/v1/134771.json", server.requests()));
        // The added location is also saved under WEATHER_LOCATIONS with its key.
        assertTrue(prefs.getString("WEATHER_LOCATIONS", "").contains("\"key\":\"178087\""));
    }

    /**
     * Registers a weather settings menu through slot 34 with the given rows and asks the engine to
     * open it. It then waits for the activity intent and builds VirePreferences from it. The
     * one-element array lets the lambda hand back the intent it found.
     */
    private VirePreferences openSettings(String rows) throws Exception {
        ShadowVireJNI.invokeSlot(34, "weather", "{\"menu_title\":\"Weather\",\"per_instance\":false,\"menu_items\":[" + rows + "]}");
        MainWindow.fromEngine("vire.open_menu", "{\"menu\":\"settings\",\"settings_key\":\"weather\"}");
        Intent[] open = new Intent[1];
        MainWindow.await(() -> (open[0] = shadowOf(main.activity).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(VirePreferences.class, open[0]).setup().get();
    }

    /**
     * Finds the row whose preference title matches, builds its view and, when press is set, clicks
     * it as the list would. Fails if no row has that title.
     */
    private static View row(VirePreferences screen, String title, boolean press) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Preference) adapter.getItem(i)).getTitle())) {
                View row = adapter.getView(i, null, list);
                if (press) list.performItemClick(row, i, i);
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Presses Add a city, types the text into the dialog's EditText and confirms. It then waits up
     * to about 10 s for a newer dialog, which is the list of cities found.
     */
    private static AlertDialog search(VirePreferences screen, String text) throws Exception {
        row(screen, "Add a city", true);
        AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A progress dialog may show while the search runs, so it is not taken for the result
            // list.
            if (ShadowAlertDialog.getLatestAlertDialog() != input
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)) return ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(50);
        }
        throw new AssertionError("no list of cities");
    }

    @Test
    public void settingsRowsPickGpsSearchAddAndDeleteCities() throws Exception {
        String rows = "{\"type\":\"WeatherSetting\",\"name\":\"GPS\",\"item_type\":0},"
                + "{\"type\":\"WeatherSetting\",\"name\":\"Add a city\",\"item_type\":1}";
        VirePreferences screen = openSettings(rows);
        // Choosing GPS stores location key 0 as the engine's weather_location and closes the
        // screen.
        row(screen, "GPS", true);
        assertEquals("0", prefs.getString("__engine_config__weather_location", null));
        assertTrue(screen.isFinishing());

        // ber finds two cities with Berlin first. Picking it saves the location list, makes Berlin
        // the current location and tells the engine with an add event. Slot 58 then returns the
        // same saved JSON.
        AlertDialog cities = search(openSettings(rows), "ber");
        assertEquals(2, shadowOf(cities).getItems().length);
        assertEquals("Berlin, Berlin, Germany", shadowOf(cities).getItems()[0].toString());
        shadowOf(cities).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"name\":\"Berlin\",\"key\":\"178087\"}]", prefs.getString("WEATHER_LOCATIONS", null));
        assertEquals("178087", prefs.getString("__engine_config__weather_location", null));
        assertTrue(ShadowVireJNI.calls().contains("sendEvent vire.locations_changed 42 {\"add\":\"178087\"}"));
        assertEquals(prefs.getString("WEATHER_LOCATIONS", null), ShadowVireJNI.invokeSlot(58));

        // An empty search gives an empty list rather than an error.
        assertEquals(0, shadowOf(search(openSettings(rows), "")).getItems().length);

        // An item_type 2 row carries a location key; the first child of its widget frame is the
        // delete control.
        screen = openSettings("{\"type\":\"WeatherSetting\",\"name\":\"Berlin\",\"location_key\":\"178087\",\"item_type\":2}");
        View row = row(screen, "Berlin", false);
        ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0).performClick();
        // Confirming the deletion empties the saved list and sends a remove event for the key.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new JSONArray().toString(), prefs.getString("WEATHER_LOCATIONS", null));
        assertTrue(ShadowVireJNI.calls().contains("sendEvent vire.locations_changed 42 {\"remove\":\"178087\"}"));
    }
}

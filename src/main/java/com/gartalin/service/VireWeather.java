/*
 * Keeps weather for the device position and for a stored list of places up to date, and publishes
 * it to engine listeners as JSON events. Triggers come from the "core.update_weather" engine
 * event, connectivity broadcasts, location fixes, an hourly Timer and location edits; each one
 * funnels into run_weather, which starts at most one WeatherThread at a time. That thread's work
 * reaches updateAllWeather, which walks the GPS pseudo-location "0" and then every saved place
 * through loadWeatherForLocation. Each place is served first from a per-place cache file and then
 * refreshed over HTTP when the cache is older than one hour or refreshPending is set. init must
 * run before any other instance method, because it fills context, the system managers, prefs and
 * baseUrl; deinit clears them again.
 */
package com.gartalin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import app.ui.LocationLookupThread;
import app.ui.WeatherTask;
import app.ui.WeatherThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the weather service (fetches weather information from AccuWeather)
 */
public class VireWeather
    implements LocationListener, VireEventListener, VireServiceComponent
{
    /**
     * Runs the full refresh synchronously on the caller's thread. Because updateAllWeather is
     * synchronized, this call waits while another refresh holds the lock.
     */
    public static void triggerUpdate(VireWeather weather)
    {
        weather.updateAllWeather();
    }

    /**
     * Public static wrapper that exposes getLocaleCode, for example "en" or "en-posix".
     */
    public static String getLanguageTag()
    {
        return getLocaleCode();
    }

    /**
     * Returns null until init has run on that instance, since baseUrl is only assigned there.
     */
    public static String getBaseUrl(VireWeather weather)
    {
        return weather.baseUrl;
    }

    /**
     * Returns null when the URL is malformed or the connection cannot be opened. A read error
     * partway through returns the text read so far.
     */
    public static String downloadUrl(String strUrl)
    {
        return readUrl(strUrl);
    }

    public VireWeather()
    {
        // Name of the default-preferences entry holding the JSON array of saved places, each
        // stored as an object with "name" and "key".
        LOCATIONS_KEY = "WEATHER_LOCATIONS";
    }

    @Override
    public void init(VireGLEngine vireengine)
    {
        try
        {
            engine = vireengine;
            context = vireengine.getContext();
            // Registers for the engine's weather-update event before anything else, so onEvent can
            // fire as soon as this object is the listener.
            engine.addListenerForRenderer("core.update_weather", this);
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            paused = false;
            // Publishes this object through getWeatherObject. A later init call on another object
            // replaces it.
            instance = this;
            hasLastLocation = false;

            // Системные сервисы запрашиваются через отражение
            Object connectivityService;
            try
            {
                Object args[] = {Context.CONNECTIVITY_SERVICE};
                // The class named by decodeString's result supplies getSystemService, which is
                // invoked with context as the receiver. A failure inside the invoked method
                // arrives wrapped, so its cause is rethrown instead of the wrapper.
                int i = decodeKey & 1;
                connectivityService = Class.forName(decodeString(i, i, i - 1))
                        .getMethod("getSystemService", String.class).invoke(context, args);
            }
            catch(Throwable e)
            {
                throw e.getCause();
            }
            connectivityManager = (ConnectivityManager)connectivityService;

            Object locationService;
            try
            {
                Object args[] = {Context.LOCATION_SERVICE};
                int i = decodeKey & 1;
                locationService = Class.forName(decodeString(i, i, i - 1))
                        .getMethod("getSystemService", String.class).invoke(context, args);
            }
            catch(Throwable e)
            {
                throw e.getCause();
            }
            locationManager = (LocationManager)locationService;

            // Keeps the init thread's looper so that location callbacks requested later, including
            // those from startLocationUpdates on the worker thread, are delivered on this thread.
            looper = Looper.myLooper();

            // Needs locationManager and looper from the steps just above.
            startLocationUpdates();
            // The two literals differ, so the else branch sets the address. The preference read
            // below can still replace it.
            if("free".equals("development"))
            {
                baseUrl = "http://apidev.accuweather.com/";
            } else
            {
                baseUrl = "http://api.accuweather.com/";
            }
            // Setting that points the weather address elsewhere, e.g. a server on this machine
            baseUrl = prefs.getString("weather_server_url", baseUrl);

            // Connectivity broadcasts reach connectivityChanged through ConnectivityReceiver,
            // which starts or stops the hourly timer. The receiver is registered through the same
            // reflective path as the system service lookups.
            IntentFilter intentfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectivityReceiver();
            try
            {
                Object args[] = new Object[2];
                args[1] = intentfilter;
                args[0] = connectivityReceiver;
                int i = decodeKey & 1;
                Class.forName(decodeString(i, i, i - 1))
                        .getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class).invoke(context, args);
            }
            catch(Throwable e)
            {
                throw e.getCause();
            }
        }
        catch(Throwable t)
        {
            // Any checked Throwable from the steps above leaves init unchanged and undeclared,
            // through rethrow.
            throw rethrow(t);
        }
    }

    @Override
    public void deinit()
    {
        try
        {
            engine.removeListenerForRenderer("core.update_weather", this);

            // Interrupts the worker and waits for it to finish before engine and context are
            // cleared, so the thread cannot run against nulled fields.
            if(updateThread != null && updateThread.isAlive())
            {
                updateThread.interrupt();
                try
                {
                    updateThread.join();
                }
                catch(InterruptedException e) { }
            }
            updateThread = null;
            // Stops both the one-shot and the passive location requests made with this object as
            // the listener.
            locationManager.removeUpdates(this);
            cancelTimers();
            if(connectivityReceiver != null)
            {
                try
                {
                    Object args[] = {connectivityReceiver};
                    int i = decodeKey & 1;
                    Class.forName(decodeString(i, i, i - 1))
                            .getMethod("unregisterReceiver", BroadcastReceiver.class).invoke(context, args);
                }
                catch(Throwable e)
                {
                    throw e.getCause();
                }
            }
            // Cleared last because unregistering the receiver above still needs context. With
            // context null, run_weather no longer starts threads.
            context = null;
            engine = null;
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    @Override
    public void pause()
    {
        // While paused, restartUpdates and connectivityChanged do not schedule a timer.
        paused = true;
        cancelTimers();
    }

    @Override
    public void resume()
    {
        paused = false;
        // Resuming fetches at once and then reschedules the hourly timer if the network is up.
        restartUpdates();
    }

    /**
     * Stops the hourly schedule. Purging drops cancelled tasks from the timer queue before the
     * reference is let go.
     */
    private void cancelTimers()
    {
        if(timer != null)
        {
            weatherTask.cancel();
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(weatherTask != null)
        {
            weatherTask.cancel();
            weatherTask = null;
        }
    }

    private void restartUpdates()
    {
        // Fetches once right away even when paused or offline. The thread itself then handles
        // network failure.
        run_weather();
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if(paused || networkinfo == null || !networkinfo.isConnected()) {
            return;
        }
        // Any existing timer and task are dropped first, so that only one hourly schedule exists.
        if(timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(weatherTask != null) {
            weatherTask.cancel();
            weatherTask = null;
        }
        timer = new Timer();
        weatherTask = new WeatherTask(this);
        // First run after 10 seconds, then every 3,600,000 ms, which is one hour.
        timer.schedule(weatherTask, 10000, 3600000L);
    }

    /**
     * Asks each enabled provider that matches fine accuracy at low power for a single fix. It also
     * subscribes once to the passive provider, at most every hour or every 5000 metres, so fixes
     * other apps obtain also reach onLocationChanged.
     */
    private void startLocationUpdates()
    {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        providers = locationManager.getProviders(criteria, true);
        if(providers != null)
        {
            for(String provider : providers)
            {
                locationManager.requestSingleUpdate(provider, this, looper);
            }
        }
        // Guards against stacking a second passive registration when this method is called again
        // from loadWeatherForLocation.
        if(!passiveRegistered)
        {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 3600000L, 5000F, this, looper);
            passiveRegistered = true;
        }
    }

    /**
     * Called by ConnectivityReceiver on each connectivity broadcast. Coming online starts updates
     * only if no timer exists and the service is not paused. Going offline cancels the timer.
     * Coming online with a timer already running does nothing.
     */
    public void connectivityChanged()
    {
        boolean connected;
        NetworkInfo networkinfo;
        networkinfo = connectivityManager.getActiveNetworkInfo();
        connected = networkinfo != null ? networkinfo.isConnected() : false;
        if(connected) {
            if(timer == null && !paused) {
                restartUpdates();
                return;
            }
        } else {
            cancelTimers();
        }
    }

    @Override
    public void onListening(String event_name)
    {
    }

    @Override
    public void onIgnore(String event_name)
    {
    }

    @Override
    public void onEvent(String event_name, VireEvent event)
    {
        // The payload is a JSON object. A parse failure ignores the event. Each recognized field
        // acts on its own, in the order add, remove, refresh.
        String data = new String(event.data);
        String refresh_request = null;
        String add_key = null;
        String add_name = null;
        String remove_key = null;

        try
        {
            JSONObject obj = new JSONObject(data);
            // Reads the refresh field under the name decodeString returns. Any value for it, even
            // empty, triggers a fetch.
            refresh_request = obj.optString(decodeString(0, 0, 1), null);
            add_key = obj.optString("add_location_key", null);
            add_name = obj.optString("add_location_name", null);
            remove_key = obj.optString("remove_location_key", null);
        }
        catch(JSONException e)
        {
            return;
        }

        // A key without a name goes to the lookup thread in addLocation. A name without a key is
        // stored as given.
        if(add_key != null || add_name != null)
            addLocation(add_name, add_key);
        if(remove_key != null)
            removeLocation(remove_key);
        if(refresh_request != null)
            run_weather();
    }


    /**
     * Stores the chosen place key. With perInstance it goes into the private "instanced"
     * preferences file under "weather_location"; otherwise it goes into the default preferences
     * under the engine config key. It sets refreshPending so that the next fetch ignores fresh
     * cache, but it does not start a fetch itself.
     */
    public void setLocation(String location_name, String location_key, boolean perInstance)
    {
        try
        {
            String prefKey;
            SharedPreferences.Editor editor;
            refreshPending = true;
            prefKey = "__engine_config__weather_location";
            editor = null;

            if(perInstance)
            {
                SharedPreferences sharedpreferences;
                try
                {
                    Object args[] = new Object[2];
                    // Mode 0, which is Context.MODE_PRIVATE.
                    args[1] = Integer.valueOf(0);
                    args[0] = "instanced";
                    int i = decodeKey & 1;
                    sharedpreferences = (SharedPreferences)Class.forName(decodeString(i, i, i - 1))
                            .getMethod("getSharedPreferences", String.class, int.class).invoke(context, args);
                }
                catch(Throwable e)
                {
                    throw e.getCause();
                }
                editor = sharedpreferences.edit();
                prefKey = "weather_location";
            } else
            {
                editor = prefs.edit();
            }
            editor.putString(prefKey, location_key);
            editor.commit();
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }

    /**
     * Final and assigned only in the constructor, so every read of the saved-places list uses the
     * same preference name.
     */
    private final String LOCATIONS_KEY;
    private SharedPreferences prefs = null;
    private Timer timer = null;
    private WeatherTask weatherTask = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Parses the cached or downloaded conditions and forecast JSON into the two objects below.
     * Both are overwritten for each place in turn, so they only describe the place processed last.
     */
    private VireWeatherHandler handler = new VireWeatherHandler();
    private VireWeatherHandler.WeatherCurrentCondition currentCondition = null;
    private VireWeatherHandler.WeatherForecast forecast = null;
    private List<String> providers = null;
    private LocationManager locationManager = null;
    private boolean passiveRegistered = false;
    /**
     * True once any fix has arrived. latitude and longitude are meaningful only after that.
     */
    private boolean hasLastLocation = false;
    private double latitude;
    private double longitude;
    /**
     * Forces network refresh even over fresh cache. It is set by setLocation and by
     * onLocationChanged, and cleared only after updateAllWeather finishes walking every place.
     */
    private boolean refreshPending = false;
    private boolean paused = false;
    /**
     * Time in ms of the last fix that set refreshPending. It limits forced refreshes to one per
     * ten minutes.
     */
    private long lastUpdateTime = 0L;
    /**
     * When the last fix arrived. loadWeatherForLocation uses it to ask the providers again if more
     * than an hour has passed.
     */
    private Calendar lastLocationTime = null;
    private Looper looper = null;
    private VireGLEngine engine = null;
    private Context context = null;
    private WeatherThread updateThread = null;
    private ConnectivityReceiver connectivityReceiver = null;

    /**
     * Добавление просмотра локации. Чтоб не грузить постояно вся и всех.
     * key - ключ локации
     */
    public void addLocation(String name, String key)
    {
        // With no name, a key is handed to LocationLookupThread and nothing is stored here. Both
        // null does nothing.
        if(name == null)
        {
            if(context != null && key != null)
            {
                LocationLookupThread loc_lookup_thread = new LocationLookupThread(this, key);
                loc_lookup_thread.start();
            }
            return;
        }

        JSONArray array = null;
        //Вытягиваем все сохраненные локации
        if(prefs.contains(LOCATIONS_KEY))
        {
            String prefs_str = prefs.getString(LOCATIONS_KEY, "");
            try
            {
                //Создаем массив просмативаемых локаций
                array = new JSONArray(prefs_str);
                //Если такая локация уже добавлена тогсо ничего не добваляем
                for(int i = 0; i < array.length(); i++)
                {
                    JSONObject jsonlocation = array.getJSONObject(i);
                    String old_location_key = jsonlocation.getString("key");
                    // A duplicate key returns early, without saving, sending an event or fetching.
                    if(old_location_key.equals(key)) return;
                }
            }
            catch (JSONException e)
            {
                // Unparseable stored JSON is replaced by an empty array, so the save below keeps
                // only the new place.
                array = new JSONArray();
            }
        }
        else // если такого массива вообще нет, то создаем новый
        {
            array = new JSONArray();
        }

        JSONObject item = new JSONObject();
        JSONObject rowjson = new JSONObject();
        try
        {
            item.put("name", name);
            item.put("key", key);
            array.put(item);
            // The change event carries only {"add": key}, so listeners learn which place was added
            // but not its name.
            rowjson.put("add", key);
        }
        catch (JSONException e)
        {
            return;
        }

        String array_str = array.toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LOCATIONS_KEY, array_str);
        editor.commit();

        VireEventSystem.sendEvent("vire.locations_changed", VireEvent.JSON_EVENT, rowjson.toString());
        // Fetches immediately so the new place gets weather without waiting for the hourly timer.
        run_weather();
    }

    /**
     * Удаление просмотра локации.
     * key - ключ локации
     */
    public void removeLocation(String key)
    {
        // With nothing stored, nothing is removed and no event is sent.
        String sharedprefs_str = prefs.getString(LOCATIONS_KEY, "");
        if(sharedprefs_str.length() > 0)
        {
            JSONObject rowjson = new JSONObject();
            try
            {
                JSONArray locationsArray = new JSONArray(sharedprefs_str);
                JSONArray newLocationsArray = new JSONArray();
                for(int i = 0; i < locationsArray.length(); i++)
                {
                    JSONObject jsonlocation = locationsArray.getJSONObject(i);
                    String old_location_key = jsonlocation.getString("key");
                    // The list is rebuilt without every entry matching the key, so duplicates of
                    // that key are all dropped. A key that is not present just rewrites the same
                    // list.
                    if (!old_location_key.equals(key))  newLocationsArray.put(jsonlocation);
                }
                String array_str = newLocationsArray.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(LOCATIONS_KEY, array_str);
                editor.commit();
                rowjson.put("remove", key);
            }
            catch (JSONException e)
            {
            }
            // Sent even when parsing failed, in which case the payload is an empty object.
            VireEventSystem.sendEvent("vire.locations_changed", VireEvent.JSON_EVENT, rowjson.toString());
        }
    }


    public String getLocations()
    {
        // Raw JSON array text, or an empty string if no place was ever added.
        return prefs.getString(LOCATIONS_KEY, "");
    }


    /*Отправка события о погоде для конкретной локации*/
    private void sendWeatherEvent(String event_name)
    {
        // Placeholder values are written first, so listeners still receive a well-formed object
        // with "--" temperatures when nothing has loaded yet.
        JSONObject weatherjson = new JSONObject();
        long epochTimeMillis = 0;


        try
        {
            weatherjson.put("condition", "");
            weatherjson.put("temperature", "--");
            weatherjson.put("temperatureF", "--");
            weatherjson.put("location_name", "");
            weatherjson.put("numeric_condition", 0);
            weatherjson.put("gps_location", false);

            epochTimeMillis = System.currentTimeMillis();

            // Sent in seconds, while the device clock is read in ms; for example 1700000000123 ms
            // becomes 1700000000.
            weatherjson.put("epoch_time", epochTimeMillis / 1000);

            if(currentCondition != null)
            {
                String      location = currentCondition.getLocation();
                String      loc_key = currentCondition.getLocationKey();
                // A null Locale means the text is not localized, so digits stay ASCII with no
                // grouping; for example 21.6 gives "22" and -0.4 gives "-0".
                String      temp_c = String.format((Locale) null, "%.0f", currentCondition.temperature.getTempCelsius());
                String      temp_f = String.format((Locale) null, "%.0f", currentCondition.temperature.getTempFahrenheit());
                String      cond_str = currentCondition.condition.getConditionString();
                int         cond_num = currentCondition.condition.getCondition();
                double      pressure = currentCondition.getPressure();
                String      link = currentCondition.getLink();
                boolean     gps_location = currentCondition.getGPSLocation();


                //Если включен ДЕМО РЕЖИМ, то показываем фиксированную погоду
                if(prefs.getBoolean("__engine_config_restart__demonstration_mode", false))
                {
                    location = "Pori";
                    temp_c = "28";
                    temp_f = "82";
                    cond_num = 1;
                }




                weatherjson.put("location_name", location);
                weatherjson.put("location_key", loc_key);
                weatherjson.put("condition", cond_str);
                weatherjson.put("temperature", temp_c);
                weatherjson.put("temperatureF", temp_f);
                weatherjson.put("numeric_condition", cond_num);
                weatherjson.put("pressure", pressure);
                weatherjson.put("link", link);
                weatherjson.put("gps_location", gps_location);
            }




            if(forecast != null)
            {
                JSONArray forecast_array = new JSONArray();
                long epoch_time_milli_sec;



                String temp_min_c = "", temp_max_c = "";
                String temp_min_f = "", temp_max_f = "";
                String cond_day_str, cond_night_str;
                int cond_day_num, cond_night_num;
                String link;
                String weekday_str;


                // Reads exactly five forecast days, matching the 5-day forecast endpoint this
                // class requests.
                for(int i = 0; i < 5; i++)
                {
                    VireWeatherHandler.WeatherForecastDay forecastday = forecast.forecast[i];
                    //Температуры формируются
                    temp_min_c = String.format((Locale) null, "%.0f", forecastday.min.getTempCelsius());
                    temp_min_f = String.format((Locale) null, "%.0f", forecastday.min.getTempFahrenheit());
                    temp_max_c = String.format((Locale) null, "%.0f", forecastday.max.getTempCelsius());
                    temp_max_f = String.format((Locale) null, "%.0f", forecastday.max.getTempFahrenheit());

                    //День недели разбираем
                    epoch_time_milli_sec = forecastday.getEpochDate();
                    // The forecast date is in seconds despite the variable name, so it is scaled
                    // to ms. The multiplication is done in long, so it cannot overflow int.
                    Date epoch_date_day = new Date(1000*epoch_time_milli_sec);
                    Calendar nc = new GregorianCalendar();
                    nc.setTime(epoch_date_day);
                    Locale loc = Locale.getDefault();
                    // The short weekday name is upper-cased in the device locale; for example
                    // "Mon" becomes "MON" in English.
                    weekday_str = (nc.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc)).toUpperCase(loc);

                    cond_day_str = forecastday.day.getConditionString();
                    cond_day_num = forecastday.day.getCondition();
                    cond_night_str = forecastday.night.getConditionString();
                    cond_night_num = forecastday.night.getCondition();
                    link = forecastday.getLink();

                    JSONObject forecast_day_json_obj = new JSONObject();
                    forecast_day_json_obj.put("epoch_date", epoch_time_milli_sec);
                    forecast_day_json_obj.put("day_of_month", nc.get(Calendar.DAY_OF_MONTH));
                    forecast_day_json_obj.put("day_of_week_short", weekday_str);
                    forecast_day_json_obj.put("condition_day", cond_day_str);
                    forecast_day_json_obj.put("numeric_condition_day", cond_day_num);
                    forecast_day_json_obj.put("condition_night", cond_night_str);
                    forecast_day_json_obj.put("numeric_condition_night", cond_night_num);
                    forecast_day_json_obj.put("temperature_min", temp_min_c);
                    forecast_day_json_obj.put("temperature_minF", temp_min_f);
                    forecast_day_json_obj.put("temperature_max", temp_max_c);
                    forecast_day_json_obj.put("temperature_maxF", temp_max_f);
                    forecast_day_json_obj.put("link", link);
                    forecast_array.put(forecast_day_json_obj);


                }
                weatherjson.put("forecast", forecast_array);
            }

            // Fired under the place-specific name "core.weather." plus the key, so each listener
            // gets only its own place.
            VireEventSystem.sendEvent(event_name, VireEvent.WEATHER_EVENT, weatherjson.toString());
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static String readUrl(String urlString)
    {
        URL url;
        try
        {
            // Only spaces are escaped; for example a geoposition query "12.35, 67.89" becomes
            // "12.35,%2067.89". Other reserved characters pass through unchanged.
            url = new URL(urlString.replace(" ", "%20"));
        }
        catch(MalformedURLException e)
        {
            Log.e("VireWeather", " MalformedURLException!");
            return null;
        }
        BufferedReader reader;
        String string = "";
        try
        {
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
        }
        catch(IOException e)
        {
            return null;
        }
        // При ошибке чтения возвращается уже прочитанная часть
        try
        {
            // Lines are rejoined with "\n", so the result always ends in a newline when anything
            // was read.
            for (String line; (line = reader.readLine()) != null;)
                string += line + "\n";
            reader.close();
        }
        catch(IOException e)
        {
        }
        return string;
    }

    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            // The separator is appended so that a sibling such as "cache2" is not treated as
            // inside "cache". Canonical paths resolve ".." segments, so a key that climbs out of
            // the directory fails the check.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Builds the language tag for API requests from the language and the lower-cased variant,
     * ignoring the country; for example language "en" with variant "POSIX" gives "en-posix", and
     * no variant gives just "en".
     */
    private static String getLocaleCode()
    {
        Locale locale = Locale.getDefault();
        String localecode = locale.getLanguage();
        String localevar = locale.getVariant();
        if(localevar.length() != 0)
            localecode += "-" + localevar.toLowerCase(Locale.US);
        return localecode;
    }

    /**
     * Fetches one place. It first replays any cached data to the listeners, then decides between
     * returning early, resolving the GPS pseudo-key "0" to a real key, and downloading fresh
     * conditions and forecast. It writes the cache only after a successful download.
     */
    private void loadWeatherForLocation(VireLocation vloc)
    {
        try
        {
            // read from cache
            String location_name = vloc.name;
            String location_key = vloc.location_key;
            String key_cache = null;
            String name_cache = null;
            String event_name = "core.weather." + location_key;

            int listeners = 0;
            // Places with no enabled listener for their event are skipped entirely, with no cache
            // read and no network use.
            listeners = VireEventSystem.getEnabledListenerCount(event_name);
            if(listeners == 0)
                return;

            //Создаем файл кэша в папке кеша
            boolean from_cache = false;

            File cacheDir;
            try
            {
                int i = decodeKey & 1;
                cacheDir = (File)Class.forName(decodeString(i, i, i - 1))
                        .getMethod("getCacheDir").invoke(context);
            }
            catch(Throwable e)
            {
                throw e.getCause();
            }

            // The key comes from stored or event data, so the path check below skips any key whose
            // file would land outside the cache directory.
            File file = new File(cacheDir, "weather_cache_" + location_key + ".txt");
            if(!isInsideDir(cacheDir, file))
                return;
            try
            {
                BufferedReader bufferedreader =
                        new BufferedReader(new FileReader(file));
                String string = "";
                for (String line; (line = bufferedreader.readLine()) != null;) string += line + "\n";
                bufferedreader.close();
                JSONObject jsonobject = new JSONObject(string);
                JSONObject cachedconditions = jsonobject.getJSONObject("current");
                JSONObject cachedforecast = jsonobject.getJSONObject("forecast");
                long epochTimeSec = cachedconditions.getLong("EpochTime"); //EpochTime
                Date oldDate = new Date(epochTimeSec * 1000);
                Calendar currentDate = Calendar.getInstance();
                Calendar expiredDate = new GregorianCalendar();
                expiredDate.setTime(oldDate);
                // Example: a cached EpochTime of 10:00 is fresh until 11:00, so a call at 10:30
                // may skip the network.
                expiredDate.add(Calendar.HOUR_OF_DAY, 1);  //Кеш считается свежим в течение часа после EpochTime
                if(currentDate.before(expiredDate))//CHECKING NEW DATE
                {
                    from_cache = true;
                }
                // Stale cache is still parsed and sent, so listeners get the last known weather at
                // once while the download runs.
                currentCondition = handler.parseCurrentConditionJSON(cachedconditions);
                forecast = handler.parse5DayForecastJSON(cachedforecast);
                // These two fields exist in the cache only because the download below injects them
                // before saving. They serve as the fallback place when no coordinates can be
                // found.
                key_cache = cachedconditions.optString("Key", null);
                name_cache = cachedconditions.optString("LocalizedName", null);
                sendWeatherEvent(event_name);
            }
            catch (IOException ioException) {}
            catch (JSONException e) {}

            boolean gps_location = false;
            String language_tag = getLocaleCode();
            // A fresh cache suffices unless a refresh was requested. A missing cache always
            // continues.
            if(from_cache && !refreshPending)
            {
                return;
            }
            if(location_key.equals("0"))
            {
                double longitude_cur = 0;
                double latitude_cur = 0;
                boolean obtainedLastLocation = false;
                // Takes the first provider with a last known fix, in the order getProviders
                // returned.
                for(String provider : providers)
                {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if(location != null)
                    {
                        longitude_cur = location.getLongitude();
                        latitude_cur = location.getLatitude();
                        obtainedLastLocation = true;
                        break;
                    }
                }

                if(!obtainedLastLocation)
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                    // Asks again for fixes if none has arrived in the past hour. Any answer
                    // arrives later through onLocationChanged and does not help this call.
                    if(lastLocationTime == null || lastLocationTime.before(calendar)) {
                        startLocationUpdates();
                    }
                    if(hasLastLocation)
                    {
                        longitude_cur = longitude;
                        latitude_cur = latitude;
                        obtainedLastLocation = true;
                    }
                }
                if(obtainedLastLocation)
                {
                    String reverseGeocodeUrl = baseUrl + "locations/v1/cities/geoposition/search.json?q=";
                    // Coordinates are rounded to two decimals; for example 12.3456 and 67.8912
                    // give "12.35, 67.89".
                    reverseGeocodeUrl += String.format((Locale) null, "%.2f, %.2f", latitude_cur, longitude_cur);
                    String result = readUrl(reverseGeocodeUrl + "&apikey=YOUR_API_KEY");
                    try
                    {
                        JSONObject locationjson = new JSONObject(result);
                        // On success the GPS pseudo-key is replaced by the real key returned, and
                        // the event name stays "core.weather.0".
                        location_key = locationjson.getString("Key");
                        location_name = locationjson.getString("LocalizedName");
                        gps_location = true;
                    }
                    catch (JSONException e)
                    {
                        Log.e("VireWeather", "JSONException 2!");
                        return;
                    }
                    catch (NullPointerException e)
                    {
                        Log.e("VireWeather", "Null Exception 2!");
                        return;
                    }
                } //Если координат нет, берем локацию из кеша
                else if(name_cache != null && key_cache != null)
                {
                    location_name = name_cache;
                    location_key = key_cache;
                }
            }

            // Still "0" here means no coordinates and no cached fallback, so there is nothing to
            // fetch.
            if(location_key.equals("0"))
            {
                return;
            }

            String currentConditionsUrl = baseUrl + "currentconditions/v1/" + location_key + ".json?apikey=YOUR_API_KEY&language=" + language_tag;

            String forecastUrlString = baseUrl + "forecasts/v1/daily/5day/" + location_key + ".json?apikey=YOUR_API_KEY&language=" + language_tag;

            JSONObject currentconditions;
            JSONObject forecast5dayJSON;
            try {
                String data = readUrl(currentConditionsUrl);
                // The conditions endpoint returns an array, and only its first element is used.
                JSONArray currentconditions_obj = new JSONArray(data);

                currentconditions = currentconditions_obj.getJSONObject(0);
                // The place name, key and GPS flag are written into the response so the cache file
                // carries them for the fallback read above.
                currentconditions.put("LocalizedName", location_name);
                currentconditions.put("Key", location_key);
                currentconditions.put("GPSLocation", gps_location);
                currentCondition = handler.parseCurrentConditionJSON(currentconditions);


                data = readUrl(forecastUrlString);

                forecast5dayJSON = new JSONObject(data);
                forecast5dayJSON.put("LocalizedName", location_name);
                forecast5dayJSON.put("Key", location_key);
                forecast5dayJSON.put("GPSLocation", gps_location);

                forecast = handler.parse5DayForecastJSON(forecast5dayJSON);

            }

            catch (JSONException e)
            {
                // Any parse failure leaves the old cache file in place and sends no new event.
                return;
            }
            catch (NullPointerException e)
            {
                return;
            }

            // The event goes out before the cache write, so a failed write costs only the next
            // cache hit.
            sendWeatherEvent(event_name);


            /* Write cached data to file */
            try {
                FileWriter file_writer = new FileWriter(file);
                JSONObject forecast_object = new JSONObject();
                forecast_object.put("current", currentconditions);
                forecast_object.put("forecast", forecast5dayJSON);
                String obj_json = forecast_object.toString();
                file_writer.write(obj_json);
                file_writer.close();

            } catch (IOException e) {
            }
            catch (JSONException jsonException) {  }
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }


    /**
     * Перебираем все локации включая gps и сохраненные локации
     */
    private synchronized void updateAllWeather()
    {
        // A single VireLocation is reused for every place. This works because
        // loadWeatherForLocation copies its fields into locals on entry.
        VireLocation vloc = new VireLocation();
        vloc.location_key = "0";
        vloc.name = "GPS";
        loadWeatherForLocation(vloc); //локация по gps

        String locations_str = prefs.getString(LOCATIONS_KEY, "");
        if(locations_str.length() > 0) {
            try
            {
                JSONArray locationsArray = new JSONArray(locations_str);
                for(int i = 0; i < locationsArray.length(); i++)
                {
                    JSONObject jsonlocation = locationsArray.getJSONObject(i);
                    String old_location_key = jsonlocation.getString("key");
                    String old_location_name = jsonlocation.getString("name");
                    vloc.location_key = old_location_key;
                    vloc.name = old_location_name;
                    loadWeatherForLocation(vloc);
                }

            }
            catch(JSONException e) { }
        }
        // Cleared only after all places ran, so one refresh request forces every place. If a place
        // throws, the flag stays set.
        refreshPending = false;
    }

    private String baseUrl = null;

    /**
     * Queries place autocomplete and returns name, key and a full name such as "Name, Area,
     * Country". A failed download or malformed entry yields only the completions gathered so far,
     * possibly an empty array.
     */
    public VireLocation[] getCompletions(String partial_name)
    {
        String localecode = getLocaleCode();
        List<VireLocation> completions = new ArrayList<VireLocation>();
        // Percent-encodes the user text; for example "New York" becomes "New%20York", so readUrl's
        // space handling is not needed here.
        partial_name = Uri.encode(partial_name);
        String urlString = baseUrl + "locations/v1/cities/autocomplete.json?q=" + partial_name + "&apikey=YOUR_API_KEY&language=" + localecode;
        String data = readUrl(urlString);

        try
        {
            JSONArray jarray = new JSONArray(data);
            for(int i = 0; i < jarray.length(); i++) {
                JSONObject jobj = jarray.getJSONObject(i);
                String name = jobj.getString("LocalizedName");
                String loc_key = jobj.getString("Key");
                JSONObject countryjson = jobj.getJSONObject("Country");
                String cntryName = countryjson.getString("LocalizedName");

                JSONObject admin_area = jobj.getJSONObject("AdministrativeArea");
                String cityName = admin_area.getString("LocalizedName");
                String full_name = name + ", " + cityName + ", " + cntryName;

                VireLocation vloc = new VireLocation();
                vloc.name = name;
                vloc.full_name = full_name;
                vloc.location_key = loc_key;
                completions.add(vloc);
            }
        } catch(JSONException jsonException) {
        }
        catch(NullPointerException nullPointException) {
        }
        return completions.toArray(new VireLocation[0]);
    }

    /**
     * Only one worker runs at a time; a call while it is alive is dropped. After deinit, context
     * is null and this does nothing.
     */
    public void run_weather()
    {
        if(context != null)
        {
            if(updateThread == null || !updateThread.isAlive())
            {
                updateThread = new WeatherThread(this);
                updateThread.start();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The fix is stored before run_weather, so the GPS branch of loadWeatherForLocation can
        // use it when getLastKnownLocation has nothing.
        lastLocationTime = Calendar.getInstance();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        hasLastLocation = true;
        long currentTimeMillis = System.currentTimeMillis();
        // Forces a refresh at most every 600,000 ms, which is ten minutes. For example, fixes at
        // 10:00 and 10:05 force only the first one; the second only triggers a fetch that may be
        // served from cache.
        if(lastUpdateTime < currentTimeMillis - 600000L)
        {
            refreshPending = true;
            lastUpdateTime = currentTimeMillis;
        }
        run_weather();
    }

    /**
     * Registered in init and unregistered in deinit. It forwards connectivity broadcasts to its
     * enclosing service.
     */
    final class ConnectivityReceiver extends BroadcastReceiver
    {

        /**
         * При изменении интернет подключения
         */
        @Override
        public final void onReceive(Context receiverContext, Intent intent)
        {
            // Ignores any other action delivered to this receiver.
            if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;
            weather.connectivityChanged();
        }

        private ConnectivityReceiver()
        {
            super();
            weather = VireWeather.this;
        }
        private VireWeather weather;
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    public static VireWeather getWeatherObject()
    {
        // Null until some instance has run init.
        return instance;
    }

    /**
     * Локация погоды: ключ и имена для отображения
     */
    public class VireLocation
    {
        private VireWeather weather;
        public String name;
        public String location_key;
        public String full_name;

        public VireLocation()
        {
            weather = VireWeather.this;
        }
    }

    /**
     * Table read by decodeString, one entry per output character after the first.
     */
    private static final byte BYTES[] = {
            71, 98, -103, 49, -21, 2, -22, -5, -2, -3, 
            46, -61, -20, -7, -14, 7, -17, -14, 62, -29, 
            -52, -7, -14, 7, -27, -4, -3, 4, -5, -27, 
            7
    };
    private static int decodeKey = 47;
    private static VireWeather instance = null;

    /**
     * Builds a string of length 23 - k*17 whose first character is 117 - j*20. Each following
     * character equals the previous one minus the next table entry, read from position 26 - i*22
     * onward, minus 8. Each byte becomes one character whose upper eight bits are zero.
     */
    private static String decodeString(int i, int j, int k)
    {
        byte table[] = BYTES;

        int value = 117 - j * 20;
        int length = 23 - k * 17;
        int pos = 25 - i * 22;
        int index = -1;
        byte result[] = new byte[length];
        int last = length - 1;
        if(table == null)
            value = pos - last - 8;
        while(true)
        {
            index++;
            result[index] = (byte)value;
            if(index == last)
                return new String(result, 0);
            pos++;
            value = value - table[pos] - 8;
        }
    }

    // Пробрасывает проверяемое исключение без объявления в throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}

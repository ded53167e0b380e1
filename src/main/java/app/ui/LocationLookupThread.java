/*
 * Background thread that resolves a query through the weather service. It downloads a locations
 * JSON document for the query in the current language tag and reads its Key and LocalizedName
 * fields. It then registers that name and key with the weather object.
 */
package app.ui;

import android.util.Log;

import com.gartalin.service.VireWeather;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationLookupThread extends Thread {
    private VireWeather weather;
    private String query;

    public LocationLookupThread(VireWeather w, String q) {
        super();
        this.weather = w;
        this.query = q;
    }

    @Override
    public final void run() {
        String language = VireWeather.getLanguageTag();
        String location = VireWeather.downloadUrl(
            VireWeather.getBaseUrl(weather) +
            "locations/v1/" + query + ".json?apikey=YOUR_API_KEY&language=" + language);
        try {
            JSONObject obj = new JSONObject(location);
            String key = obj.getString("Key");
            location = obj.getString("LocalizedName");
            weather.addLocation(location, key);
        } catch (JSONException e) {
            // JSON failures and null-pointer failures are only logged, and no location is added.
            Log.e("VireWeather", "JSONException 2!");
        } catch (NullPointerException e) {
            Log.e("VireWeather", "Null Exception 2!");
        }
    }
}

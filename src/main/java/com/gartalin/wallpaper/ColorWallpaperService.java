package com.gartalin.wallpaper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePictureSelector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * \class com.gartalin.wallpaper.ColorWallpaperService
 * @brief The Vire color wallpaper service.
 * \ingroup com_gartalin_wallpaper
 *
 * For more info, see the VireWallpaperServiceBase class.
 */
public class ColorWallpaperService extends VireWallpaperServiceBase
{
    /**
     * The event queue name passed in the service parameters.
     */
    protected String mEventQueue = null;

    /**
     * Our onCreate service handler. This registers picture loaders and selectors, and
     * sets the intial parameters.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate()
    {
        VireServiceList.registerServices(new Class[] {
                VirePictureLoader.class,
                VirePictureSelector.class });

        // wallpaperTheme must already be set, as PhotoFrameService does, or both names end in
        // "null".
        mEventQueue = "wallpaper." + this.wallpaperTheme;
        String key = "com.gartalin.wallpaper:" + this.wallpaperTheme;

        // build up the preferences if they do not yet exist
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String params = sp.getString(key, null);
        // set default image and value
        if (params == null) {
            // Defaults are written only when no entry exists, so saved settings survive restarts.
            // The default holds only "event_queue". The configuration activity's getInt("color")
            // then throws on it, and that activity falls back to its own defaults.
            params = getDefaultParams().toString();

            if (params != null) {
                SharedPreferences.Editor e = sp.edit();
                e.putString(key, params);
                e.commit();
            }
        }

        // Runs last, so the preference entry and mEventQueue are in place before the base class
        // starts.
        super.onCreate();
    }

    /**
     * Implement the interface to retrieve the service parameters.
     * @see com.gartalin.wallpaper.VireWallpaperServiceBase#getWallpaperParams()
     */
    @Override
    public JSONObject getWallpaperParams()
    {
        // Returns a freshly built default object, not the stored preference string.
        return getDefaultParams();
    }

    /**
     * Our default parameters for this service.
     */
    public JSONObject getDefaultParams()
    {
        try
        {
            JSONObject defaults = new JSONObject();
            defaults.put("event_queue", mEventQueue);
            return defaults;
        } catch (JSONException er) {
            return null;
        }
    }
}

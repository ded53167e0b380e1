package app.ui;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.gartalin.engine.VireEventSystem;
import com.gartalin.wallpaper.ColorWallpaperConfiguration;
import com.gartalin.wallpaper.ImageColorPickerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the chosen wallpaper colour, image and offset setting, then finishes
 * the activity.
 */
public final class WallpaperSaveClickListener implements View.OnClickListener {
    private ColorWallpaperConfiguration config;
    
    private ColorWallpaperConfiguration context;
    
    private ImageColorPickerView view;
    
    private CheckBox checkBox;
    
    /**
     * @param configuration subject to {@link #config}
     * @param imageView subject to {@link #view}
     * @param offsetBox subject to {@link #checkBox}
     * @param configContext subject to {@link #context}
     */
    public WallpaperSaveClickListener(ColorWallpaperConfiguration configuration,
                                      ImageColorPickerView imageView,
                                      CheckBox offsetBox,
                                      ColorWallpaperConfiguration configContext) {
        this.config = configuration;
        this.view = imageView;
        this.checkBox = offsetBox;
        this.context = configContext;
    }
    
    @Override
    public final void onClick(View v) {
        // save background color to wallpaper configuration
        ColorWallpaperConfiguration.setColor(
            this.config,
            this.view.getColor()
        );
        // save whether to use offset
        ColorWallpaperConfiguration.setUseOffset(
            this.config,
            this.checkBox.isChecked()
        );
        // update the preference
        try {
            // The JSON is read back from config after the setters, so it holds exactly what was
            // just saved. A JSON error skips storing and sending, but the activity still finishes.
            JSONObject response = new JSONObject();
            response.put(
                "color",
                ColorWallpaperConfiguration.colorOf(this.config)
            );
            response.put(
                "image",
                ColorWallpaperConfiguration.imagePathOf(this.config)
            );
            response.put(
                "use_offset",
                ColorWallpaperConfiguration.useOffsetOf(this.config)
            );
            String result = response.toString();
            // Each theme has its own key, the prefix plus mThemeName, so saving one theme leaves
            // the others' settings untouched.
            String wallpaper_attribute_name =
                "com.gartalin.wallpaper:" +
                config.mThemeName;
            // store results to preferences
            SharedPreferences settings =
                 PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor pref_edit = settings.edit();
            pref_edit.putString(
                wallpaper_attribute_name,
                result);
            // commit writes synchronously, so the value is stored before the event is sent and the
            // activity finishes.
            pref_edit.commit();
            // dispatch result
            VireEventSystem.sendJSONEvent(
                this.config.mEventQueue,
                response
            );
        } catch (JSONException e) {
        }
        // close the activity
        this.config.finish();
    }
}

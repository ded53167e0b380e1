package com.gartalin.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ui.PickPictureClickListener;
import app.ui.WallpaperSaveClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ingroup com_gartalin_wallpaper
 * @brief Configuration for the Vire color wallpapers. Configures color, and
 * optionally lets the user select a saved image.
 */
public class ColorWallpaperConfiguration extends Activity
{
    /**
     * The theme name, and the event queue name built from it.
     */
    public String  mThemeName = null;
    public String  mEventQueue = null;

    /**
     * The currently chosen background color
     */
    private int color;
    /**
     * Not final or static, so a subclass can replace it before calling super.onCreate(). The value
     * is opaque ARGB.
     */
    protected int mDefaultColor = 0xff333333;

    /**
     * The image path, when a picture is being selected
     */
    private String imagePath;

    /**
     * Whether the "use offset" option is checked.
     */
    private Boolean useOffset;

    /**
     * Accessors used by the button listeners.
     */
    public static Boolean useOffsetOf(ColorWallpaperConfiguration configuration)
    {
        // Null until onCreate() has assigned a value. A caller that unboxes it earlier would
        // throw.
        return configuration.useOffset;
    }

    public static String imagePathOf(ColorWallpaperConfiguration configuration)
    {
        return configuration.imagePath;
    }

    public static int colorOf(ColorWallpaperConfiguration configuration)
    {
        return configuration.color;
    }

    /**
     * Setters return the value just assigned.
     */
    public static int setColor(ColorWallpaperConfiguration configuration, int color)
    {
        configuration.color = color;
        return color;
    }

    public static Boolean setUseOffset(ColorWallpaperConfiguration configuration, Boolean useOffset)
    {
        configuration.useOffset = useOffset;
        return useOffset;
    }

    /**
     * Standard Android onCreate(). Pull the various settings and draw the configuration setup window.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // mThemeName must be set before this runs, as PhotoFrameConfiguration does. Otherwise the
        // concatenation yields "wallpaper.null" and a preference key ending in "null".
        mEventQueue = "wallpaper." + mThemeName;
        String key = "com.gartalin.wallpaper:" + mThemeName;

        // build up the preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String params = sp.getString(key, null);

        // Defaults are assigned first, so a missing preference entry leaves all three at their
        // defaults.
        color = mDefaultColor;
        imagePath = "";
        useOffset = true;

        if (params != null) {
            try {
                JSONObject json = new JSONObject(params);
                // Fields are read one at a time. A failure partway keeps the values already parsed
                // and leaves the rest at their defaults. For example, a string with "color" but no
                // "image" keeps the stored color, an empty path and offset true.
                color = json.getInt("color");
                imagePath = json.getString("image");
                useOffset = json.getBoolean("use_offset");
            } catch (JSONException e) {
                // bad configuration string...use the defaults
            }
        }

        // create the view
        setContentView(R.layout.vire_colorpicker_layout);

        // hook up the buttons
        ImageColorPickerView colorPicker = findViewById(
        R.id.colorPickerView);

        colorPicker.setColor(color);

        Button selectPicture = findViewById(R.id.selectPicture);
        selectPicture.setOnClickListener(new PickPictureClickListener(this));

        CheckBox box = findViewById(R.id.useOffset);
        box.setChecked(useOffset);

        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new WallpaperSaveClickListener(this,
                colorPicker, box, this));
    }

    /**
     * Standard event handler to handle the returns/results from other activities.
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        // Only results for request code 42 are handled. A picture request must be started with
        // that code for its result to land here.
        case 42:
            if (resultCode == RESULT_OK) {
                try {
                    Uri originalUri = data.getData();
                    getContentResolver().getType(originalUri);
                    InputStream is = getContentResolver().
                                         openInputStream(originalUri);

                    if (is != null) {
            // Each pick overwrites the same private file, so only the latest picture is kept.
            FileOutputStream fos = openFileOutput("photoframe_cache",
                        MODE_PRIVATE);

                        try {
                byte[] buffer = new byte[1024];
                int l;

                // Copies in 1 KB chunks until read() returns -1 at end of stream.
                while ((l = is.read(buffer)) != -1) {
                fos.write(buffer, 0, l);
                }
            } finally {
                is.close();
                fos.close();
            }

            File imageFile = new File(getFilesDir(), "photoframe_cache");
                        // Reached only when the copy finished, so imagePath keeps its previous
                        // value after an IOException. The path is stored as a file URI string.
                        imagePath = Uri.fromFile(imageFile).toString();
            }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            break;
        }
    }
}

package com.gartalin.wallpaper;

import android.os.Bundle;

/**
 * Configuration activity for the Frames theme. It differs only in default color and theme name.
 */
public class PhotoFrameConfiguration extends ColorWallpaperConfiguration
{
    /**
     * Standard Android onCreate(). Pull the various settings and draw the configuration setup window.
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Both fields must be set before super.onCreate(), which reads them.
        mDefaultColor = 0xff003468;
        mThemeName    = PhotoFrameService.THEME_NAME;
        super.onCreate(savedInstanceState);
    }
}

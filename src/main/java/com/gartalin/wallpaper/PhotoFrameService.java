/*
 * Runs the color wallpaper service under the "Frames" theme, so its event queue and stored
 * preferences match those that PhotoFrameConfiguration edits.
 */
package com.gartalin.wallpaper;

import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePictureSelector;

public class PhotoFrameService extends ColorWallpaperService
{
    /**
     * Shared with PhotoFrameConfiguration, so both use the key "com.gartalin.wallpaper:Frames".
     */
    static public  String THEME_NAME = "Frames";

    @Override
    public void onCreate()
    {
        VireServiceList.registerServices(new Class[] {
                VirePictureLoader.class,
                VirePictureSelector.class });

        // Must be set before super.onCreate(), which builds "wallpaper.Frames" and the preferences
        // key from wallpaperTheme.
        this.wallpaperTheme = THEME_NAME;
        super.onCreate();
    }
}

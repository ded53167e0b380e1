/*
 * Binder stub for the widget callback interface; isAlive answers true whenever a call reaches this
 * object.
 */
package app.ui;

import com.gartalin.wallpaper.VireWallpaperServiceBase;
import com.gartalin.widget.IVireWidgetCallbackInterface;

public final class WidgetCallback extends IVireWidgetCallbackInterface.Stub {
    private VireWallpaperServiceBase.WallpaperEngine owner;

    public WidgetCallback(VireWallpaperServiceBase.WallpaperEngine e) {
        this.owner = e;
    }

    @Override
    public final boolean isAlive() {
        return true;
    }
}

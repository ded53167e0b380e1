/*
 * Runnable that adds or clears the show-wallpaper window flag on an activity, according to the
 * boolean it was built with.
 */
package app.ui;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.gartalin.engine.VireActivity;
import com.gartalin.tools.VireApps;

//Runnable to enable / disable wallpaper status on activity Window
public final class WallpaperEnabledRunnable implements Runnable {
	private VireApps apps;
	private VireActivity activity;
	private boolean enabled;
	
	public WallpaperEnabledRunnable( VireApps _apps, VireActivity _activity, boolean _enabled ) {
		apps = _apps;
		activity = _activity;
		enabled = _enabled;
	}
	
	public final void run() {
		Window window = activity.getWindow();
		// The window is read when run; if none exists, a warning is logged and nothing changes.
		if ( window != null ) {
			// Only FLAG_SHOW_WALLPAPER is touched; other window flags keep their values.
			if ( enabled )
				window.addFlags( WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER );
			else
				window.clearFlags( WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER );
		} else {
			Log.w( "VireApps", "setWallpaperEnabled, Activity not have window" );
		}
	}
}

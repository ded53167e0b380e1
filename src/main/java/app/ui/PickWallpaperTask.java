package app.ui;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VireMenuListener;

/**
 * Task that lets the activity pick a wallpaper.
 */
public final class PickWallpaperTask implements Runnable {
    private VireMenuListener listener;
    
    private VireActivity activity;
    
    /**
     * Creates Wallpaper selection task.
     * 
     * @param menu
     *            The parent menu.
     * 
     * @param activity
     *            The parent activity.
     */
    public PickWallpaperTask(VireMenuListener menu, VireActivity activity) {
        this.listener = menu;
        this.activity = activity;
    }
    
    /**
     * Delegates to the activity, so pickWallpaper runs on whichever thread runs this task, such as
     * the UI thread.
     */
    @Override
    public final void run() {
        this.activity.pickWallpaper();
    }
}

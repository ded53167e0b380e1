package app.ui;

import com.gartalin.tools.VireSounds;

import java.util.TimerTask;

/**
 * Timer task that refreshes the tracks of {@link VireSounds}.
 */
public final class SoundsRefreshTask extends TimerTask {
    private VireSounds sounds;
    
    /**
     * Creates an instance of the task for the specified collection.
     * 
     * @param sounds
     *            The instance of the {@link VireSounds} to refresh.
     */
    public SoundsRefreshTask(VireSounds sounds) {
        this.sounds = sounds;
    }
    
    /**
     * Runs on the Timer's background thread, not the UI thread, each time the timer fires.
     */
    @Override
    public final void run() {
        VireSounds.postStatus(this.sounds);
    }
}

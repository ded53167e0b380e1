package app.ui;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.gartalin.tools.VireSounds;

import java.util.ArrayList;

/**
 * Observer of changes to system storage of music files.
 */
public final class MediaStoreObserver extends ContentObserver {
    private VireSounds sounds;
    
    /**
     * Creates observer.
     * 
     * @param sounds
     *            The sounds system to update.
     * @param handler
     *            The handler that will process messages.
     */
    public MediaStoreObserver(VireSounds sounds, Handler handler) {
        super(handler);
        this.sounds = sounds;
    }
    
    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        // Only the whole-collection audio URIs trigger a rescan. Changes reported for any other
        // URI are ignored.
        if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
                || uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            // The track list is replaced with an empty one before the scan. The list is sent only
            // after scanning.
            VireSounds.setTracks(this.sounds, new ArrayList());
            VireSounds.rescan(this.sounds);
            VireSounds.postTrackList(this.sounds);
        }
    }
}

/*
 * Runnable that removes FLAG_FULLSCREEN from the activity's window so the status bar can show
 * again; SetFullscreenTask adds the same flag.
 */
package app.ui;

import android.view.WindowManager;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VireStatusBarListener;

public final class ClearFullscreenTask implements Runnable {
    private VireStatusBarListener listener;

    private VireActivity activity;

    public ClearFullscreenTask(VireStatusBarListener listener,
            VireActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

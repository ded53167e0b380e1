/*
 * Runnable that adds FLAG_FULLSCREEN to the activity's window, hiding the status bar;
 * ClearFullscreenTask removes the same flag.
 */
package app.ui;

import android.view.WindowManager;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VireStatusBarListener;

public final class SetFullscreenTask implements Runnable {
    private VireStatusBarListener listener;

    private VireActivity activity;

    public SetFullscreenTask(VireStatusBarListener listener,
            VireActivity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}

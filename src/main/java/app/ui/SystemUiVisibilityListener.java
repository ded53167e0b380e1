/*
 * Listener that, whenever the system UI leaves fullscreen, posts a SystemUiRestoreTask five
 * seconds later on a Handler bound to the current thread's looper.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.gartalin.engine.VireActivity;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final View view;
    final int flags;
    private VireActivity activity;

    public SystemUiVisibilityListener(VireActivity a,  View v, int f) {
        activity = a;
        view = v;
        flags = f;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            new Handler().postDelayed(new SystemUiRestoreTask(this), 5000);
        }
    }
}

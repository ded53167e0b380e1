/*
 * Dialog click listener that restores a backup from the file named by the stored intent's
 * file_path extra. It passes that file, together with the listener it was built with, to
 * VirePreferencesProfileListener.restoreBackup.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.gartalin.service.VirePreferencesProfileListener;

import java.io.File;

public final class OpenFileClickListener implements
        DialogInterface.OnClickListener {
    private VirePreferencesProfileListener listener;

    private Intent intent;

    public OpenFileClickListener(VirePreferencesProfileListener listener,
            Intent intent) {
        this.listener = listener;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The path is read from the intent at click time, not at construction.
        File file = new File(this.intent.getStringExtra("file_path"));
        VirePreferencesProfileListener.restoreBackup(this.listener, file);
    }
}

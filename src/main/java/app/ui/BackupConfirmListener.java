package app.ui;

import android.content.DialogInterface;

import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.tools.VireBackupPreference;

/**
 * Listener to start the backup process.
 */
public final class BackupConfirmListener implements DialogInterface.OnClickListener {
    private VireBackupPreference backupPreference;
    
    private VirePreferencesProfileListener profileListener;
    
    /**
     * Creates the listener.
     * 
     * @param backupPreference
     *            The preference that must start backuping process.
     * @param profileListener
     *            The current profile.
     */
    public BackupConfirmListener(VireBackupPreference backupPreference,
            VirePreferencesProfileListener profileListener) {
        this.backupPreference = backupPreference;
        this.profileListener = profileListener;
    }
    
    /**
     * The button index is ignored, so every button this listener is attached to starts the backup
     * through the profile listener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.profileListener.backupSettings();
    }
}

package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireResetPreference;

/**
 * Reset dialog close listener.
 */
public final class ResetDialogListener implements DialogInterface.OnClickListener {
    private VireResetPreference preference;
    
    /**
     * @param preference same as {@link #preference}
     */
    public ResetDialogListener(VireResetPreference preference) {
        this.preference = preference;
    }
    
    /**
     * Closing the dialog takes no action here, whichever button was pressed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

/*
 * Cancel handler for a reset dialog; its click runs no code, so nothing is reset.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireResetPreference;

public final class ResetCancelListener implements DialogInterface.OnClickListener {
    private VireResetPreference preference;

    public ResetCancelListener(VireResetPreference p) {
        preference = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}

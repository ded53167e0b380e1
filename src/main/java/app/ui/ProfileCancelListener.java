/*
 * Cancel handler for a profile dialog; its click runs no code, so the profile stays unchanged.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireProfilePreference;

public final class ProfileCancelListener implements DialogInterface.OnClickListener {
    private VireProfilePreference preference;

    public ProfileCancelListener(VireProfilePreference p) {
        preference = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}

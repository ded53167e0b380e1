/*
 * Confirm handler for deleting a profile. It gets the running profile-listener service by its
 * registered name and asks it to delete the profile identified by the owner preference's name,
 * theme and type. It then finishes the preferences activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.tools.VireProfilePreference;

final class DeleteProfileConfirmListener implements DialogInterface.OnClickListener {
    private DeleteProfileClickListener owner;

    DeleteProfileConfirmListener(DeleteProfileClickListener a) {
        owner = a;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // The cast requires that the service registered under this name is a
        // VirePreferencesProfileListener; any other type throws ClassCastException.
        VirePreferencesProfileListener preferencesProfileListener =
                (VirePreferencesProfileListener) VireServiceList.getRunningService("VirePreferencesProfileListener");
        preferencesProfileListener.deleteProfile(VireProfilePreference.getProfileName(owner.preference),
                VireProfilePreference.getTheme(owner.preference),
                VireProfilePreference.getProfileType(owner.preference));
        VireProfilePreference.getPreferences(owner.preference).finish();
    }
}

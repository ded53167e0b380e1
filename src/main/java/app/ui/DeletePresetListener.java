/*
 * Confirm handler for deleting a preset. It fetches the running preset-listener service by its
 * registered name and asks it to delete the preset named by the owner's preference. It then
 * finishes the activity that getPreferences returns.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.engine.VireServiceList;
import com.gartalin.service.VirePreferencesPresetListener;
import com.gartalin.tools.VirePresetPreference;

final class DeletePresetListener implements DialogInterface.OnClickListener {
    private DeletePresetClickListener owner;

    DeletePresetListener(DeletePresetClickListener a) {
        owner = a;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        VirePreferencesPresetListener preferencesPresetListener =
                (VirePreferencesPresetListener) VireServiceList.getRunningService("VirePreferencesPresetListener");
        preferencesPresetListener.deletePreset(VirePresetPreference.getPresetName(owner.preference));
        VirePresetPreference.getPreferences(owner.preference).finish();
    }
}

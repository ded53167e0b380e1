/*
 * Cancel handler for a preset dialog; its click runs no code, so the preset stays unchanged.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VirePresetPreference;

public final class PresetCancelListener implements DialogInterface.OnClickListener {
    private VirePresetPreference preference;

    public PresetCancelListener(VirePresetPreference p) {
        preference = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}

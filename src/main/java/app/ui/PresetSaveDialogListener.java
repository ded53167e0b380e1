/*
 * Dialog handler that saves the current settings as a named preset through the preset listener,
 * then closes the preferences screen of the owning preference.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartalin.service.VirePreferencesPresetListener;
import com.gartalin.tools.VirePresetPreference;

//Handle preset save dialog selections
public final class PresetSaveDialogListener implements DialogInterface.OnClickListener {
	private VirePresetPreference preference;
	private EditText nameInput;
	private VirePreferencesPresetListener presetListener;
	
	public PresetSaveDialogListener( VirePresetPreference _preference, EditText _nameInput, VirePreferencesPresetListener _presetListener ) {
		preference = _preference;
		nameInput = _nameInput;
		presetListener = _presetListener;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
		// Surrounding whitespace is trimmed; a blank entry reaches the listener as an empty name,
		// since no check is made here.
		String presetName = nameInput.getText().toString().trim();
		presetListener.saveCurrentSettingsAsPreset(presetName);
		// Finishing runs after the save call returns.
		VirePresetPreference.getPreferences( preference ).finish();
	}
}

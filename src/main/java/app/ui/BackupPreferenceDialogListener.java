/*
 * Holds the backup preference it was built for and implements a dialog click callback whose body
 * is empty, so a click changes no state here.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireBackupPreference;

//Backup preference dialog click listener that does nothing
public final class BackupPreferenceDialogListener implements DialogInterface.OnClickListener {
	private VireBackupPreference preference;
	
	public BackupPreferenceDialogListener( VireBackupPreference _preference ) {
		preference = _preference;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
	}
}

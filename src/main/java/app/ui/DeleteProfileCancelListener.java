/*
 * Dialog click handler created with a DeleteProfileClickListener owner; its onClick body is empty,
 * so a click changes nothing here.
 */
package app.ui;

import android.content.DialogInterface;

final class DeleteProfileCancelListener implements DialogInterface.OnClickListener {
	private DeleteProfileClickListener owner;
	
	DeleteProfileCancelListener( DeleteProfileClickListener _owner ) {
		owner = _owner;
	}
	
	public final void onClick( DialogInterface dialog, int which ) {
	}
}

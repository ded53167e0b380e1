/*
 * Cancel handler for the delete-preset dialog; clicking it deletes nothing and runs no code.
 */
package app.ui;

import android.content.DialogInterface;

final class PresetDeleteCancelListener implements DialogInterface.OnClickListener {
    private DeletePresetClickListener owner;

    PresetDeleteCancelListener(DeletePresetClickListener a) {
        owner = a;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {

    }
}

/*
 * Cancel handler for the delete-location dialog; its click runs no code, so no location is
 * removed.
 */
package app.ui;

import android.content.DialogInterface;

final class DeleteLocationCancelListener implements DialogInterface.OnClickListener {
    private DeleteLocationClickListener owner;

    DeleteLocationCancelListener(DeleteLocationClickListener a) {
        owner = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {

    }
}

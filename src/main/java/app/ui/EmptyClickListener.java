/*
 * Dialog click listener whose onClick does nothing, for a button that needs no action of its own
 * beyond what the dialog does on a click.
 */
package app.ui;

import android.content.DialogInterface;

import com.gartalin.service.VirePreferencesProfileListener;

public final class EmptyClickListener implements
        DialogInterface.OnClickListener {
    private VirePreferencesProfileListener listener;

    public EmptyClickListener(VirePreferencesProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}

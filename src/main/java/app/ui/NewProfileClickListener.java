/*
 * OK handler for a new-profile dialog. It trims the typed title and, when the title is not empty,
 * asks the profile listener to create a profile with that title and the preference's theme. It
 * then finishes the preferences activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.tools.VireProfilePreference;

public final class NewProfileClickListener implements DialogInterface.OnClickListener {
    private EditText input;
    private VireProfilePreference preference;
    private VirePreferencesProfileListener listener;

    public NewProfileClickListener(VireProfilePreference p, EditText inp, VirePreferencesProfileListener lst) {
        preference = p;
        input = inp;
        listener = lst;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        String title = input.getText().toString().trim();
        // A title of only whitespace trims to empty and is ignored.
        if (title.length() > 0) {
            listener.newProfile(title, VireProfilePreference.getTheme(preference));
            VireProfilePreference.getPreferences(preference).finish();
        }
    }
}

/*
 * Click handler that asks the user to confirm deleting the profile held by a profile preference.
 * It gets a localized prompt through a reflective getString call on the preference's context and
 * appends the profile name and a question mark. It shows the result in a dialog whose OK button
 * goes to DeleteProfileConfirmListener and whose cancel button goes to
 * DeleteProfileCancelListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.gartalin.engine.R;
import com.gartalin.tools.VireProfilePreference;

public final class DeleteProfileClickListener implements View.OnClickListener {
    private static final byte[] ENCODED = {71, 11, 51, 34, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4};
    final VireProfilePreference preference;

    public DeleteProfileClickListener(VireProfilePreference p) {
        preference = p;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(preference.getContext());
        Context ctx = preference.getContext();
        String text;
        try {
            // The class whose getString(int) is invoked on the context is named by the string
            // decode() returns.
            text = (String) Class.forName(decode()).getMethod("getString", int.class)
                    .invoke(ctx, R.string.delete_profile);
        } catch (Throwable e) {
            // Failures of the reflected call arrive wrapped, so their cause is thrown unchecked,
            // which lets onClick keep its plain signature.
            throw rethrow(e.getCause());
        }
        b.setMessage(text +
                " " + VireProfilePreference.getProfileName(preference) + "?");
        b.setPositiveButton(android.R.string.ok, new DeleteProfileConfirmListener(this));
        b.setNegativeButton(android.R.string.cancel, new DeleteProfileCancelListener(this));
        b.show();
    }

    // Rebuilds the encoded string from the byte deltas in ENCODED
    private static String decode() {
        // Starts from the seed 97 and fills 23 bytes. Unlike the location variant, each step adds
        // the delta and subtracts 8, reading ENCODED indices 4 through 25.
        int i = -1;
        int pos = 3;
        int value = 97;
        byte[] src = ENCODED;
        byte[] out = new byte[23];
        if (src == null) {
            value = 22 + 3 - 8;
        }
        while (true) {
            pos++;
            i++;
            out[i] = (byte) value;
            if (i == 22) {
                return new String(out, 0);
            }
            value = value + src[pos] - 8;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Dialog handler that clears a stored configured flag. It opens the "instanced" shared preferences
 * of the reset preference's context through a reflective getSharedPreferences call, sets
 * "configured" to false and commits. It then finishes the preference's activity.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.gartalin.tools.VireResetPreference;

public final class ResetConfiguredClickListener implements DialogInterface.OnClickListener {
    private static final byte[] ENCODED = {36, 4, -65, 8, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29,
            52, 7, 14, -7, 27, 4};
    private VireResetPreference preference;

    public ResetConfiguredClickListener(VireResetPreference p) {
        preference = p;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs;
        Context ctx = VireResetPreference.getResetContext(preference);
        try {
            // Mode 0 is Context.MODE_PRIVATE; the method is looked up on the class named by the
            // string decode() returns.
            prefs = (SharedPreferences) Class.forName(decode())
                    .getMethod("getSharedPreferences", String.class, int.class).invoke(ctx, "instanced", 0);
        } catch (Throwable e) {
            // Failures of the reflected call arrive wrapped, so their cause is rethrown unchecked.
            throw rethrow(e.getCause());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("configured", false);
        // commit writes synchronously, so the flag is stored before the activity finishes.
        editor.commit();
        VireResetPreference.getActivity(preference).finish();
    }

    // Rebuilds the encoded string from the byte deltas in ENCODED
    private static String decode() {
        // Starts at index 4 with seed 97. Each step adds the next delta minus 8, reading indices 4
        // through 25 to fill 23 bytes that become chars with a zero high byte.
        int pos = 4;
        int value = 97;
        int i = 0;
        byte[] src = ENCODED;
        byte[] out = new byte[23];
        if (src == null) {
            pos++;
            value = 97 + 4 - 8;
        }
        while (true) {
            out[i] = (byte) value;
            if (i == 22) {
                return new String(out, 0);
            }
            i++;
            byte delta = src[pos];
            pos++;
            value = value + delta - 8;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

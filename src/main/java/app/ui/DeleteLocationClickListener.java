/*
 * Click handler that asks the user to confirm removing the city held by a weather preference. It
 * gets a localized prompt by calling getString on the preference's context through reflection,
 * then appends the city name and a question mark. It shows the result in a dialog whose OK button
 * goes to RemoveLocationListener and whose cancel button does nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.gartalin.engine.R;
import com.gartalin.tools.VireWeatherPreference;

public final class DeleteLocationClickListener implements View.OnClickListener {
    private static final byte[] ENCODED = {36, -114, 2, 35, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4};
    final VireWeatherPreference preference;

    public DeleteLocationClickListener(VireWeatherPreference p) {

        preference = p;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(preference.getContext());
        Context ctx = preference.getContext();
        String text;
        try {
            // The class that getString(int) is looked up on is named by the string decode(-1)
            // builds; the method is then invoked on the preference's context.
            text = (String) Class.forName(decode(-1)).getMethod("getString", int.class)
                    .invoke(ctx, R.string.delete_location);
        } catch (Throwable e) {
            // Reflection wraps failures of the invoked method, so the cause is passed on through
            // rethrow, which lets it leave onClick without a throws clause.
            throw rethrow(e.getCause());
        }
        b.setMessage(text +
                " " + VireWeatherPreference.getCityName(preference) + "?");
        b.setPositiveButton(android.R.string.ok, new RemoveLocationListener(this));
        b.setNegativeButton(android.R.string.cancel, new DeleteLocationCancelListener(this));
        b.show();
    }

    // Rebuilds the encoded string from the byte deltas in ENCODED
    private static String decode(int offset) {
        // With offset -1, reading starts at ENCODED index 4 and ends at 25. Each new byte is the
        // previous byte minus the delta minus 8, which fills 23 bytes.
        byte[] src = ENCODED;
        int value = 97;
        int i = 0;
        int pos = offset + 4;
        byte[] out = new byte[23];
        if (src == null) {
            value = 22 - 3 - 8;
        }
        while (true) {
            out[i] = (byte) value;
            int last = i;
            pos++;
            i++;
            if (last == 22) {
                // The hibyte constructor turns each byte into one char whose high byte is zero.
                return new String(out, 0);
            }
            value = value - src[pos] - 8;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

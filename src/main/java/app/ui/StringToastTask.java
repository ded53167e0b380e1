/*
 * Shows a toast for one resource id, optionally followed by a suffix, with a duration the caller
 * chooses. Both branches fetch the resource string by reflection: buildLookupName produces a class
 * name from the byte table, that class is loaded, and its getString(int) is invoked on the
 * application context. Exceptions are unwrapped to their cause and rethrown unchecked.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VirePreferencesProfileListener;

import java.lang.reflect.Method;

public final class StringToastTask implements Runnable {
    private static final byte[] lookupBytes = new byte[] { 48, -104, -33, -67,
            21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7,
            14, -7, 27, 4 };

    private VirePreferencesProfileListener listener;

    private VireActivity activity;

    /**
     * An empty suffix means the resource text alone; anything else is appended after a space.
     */
    private String suffix;

    private int resId;

    private int duration;

    public StringToastTask(VirePreferencesProfileListener listener,
            VireActivity activity, String suffix, int resId, int duration) {
        this.listener = listener;
        this.activity = activity;
        this.suffix = suffix;
        this.resId = resId;
        this.duration = duration;
    }

    @Override
    public final void run() {
        try {
            Context context = this.activity.getApplicationContext();
            CharSequence text;

            // The suffix must not be null, because equals is called on it.
            if (this.suffix.equals("")) {
                int id = this.resId;
                try {
                    Object[] params = new Object[] { Integer.valueOf(id) };
                    String className = buildLookupName();
                    Class<?> lookupClass = Class.forName(className);
                    Method getString = lookupClass.getMethod("getString",
                            new Class[] { Integer.TYPE });
                    CharSequence charSequence = (CharSequence) getString.invoke(
                            context, params);
                    text = charSequence;
                } catch (Throwable e) {
                    throw e.getCause();
                }
            } else {
                // The toast text is resource text, a space, then the suffix. For example, resource
                // text "Saved" with suffix "profile1" shows "Saved profile1".
                StringBuilder toastText = new StringBuilder();
                int id = this.resId;
                try {
                    Object[] params = new Object[] { Integer.valueOf(id) };
                    String className = buildLookupName();
                    Class<?> lookupClass = Class.forName(className);
                    Method getString = lookupClass.getMethod("getString",
                            new Class[] { Integer.TYPE });
                    String resourceText = (String) getString.invoke(context, params);
                    toastText.append(resourceText);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                toastText.append(" ");
                toastText.append(this.suffix);
                text = toastText.toString();
            }

            // The duration is passed straight to Toast.makeText, so it should be LENGTH_SHORT or
            // LENGTH_LONG.
            Toast.makeText(context, text, this.duration).show();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Builds the name of the class whose getString(int) is invoked in run().
    private static String buildLookupName() {
        // Reading starts at table index 4, and the first byte written is the fixed start value.
        int pos = 4;
        byte[] table = lookupBytes;
        int c = 97;
        int written = 0;
        // The name is always 23 bytes long, so the loop reads 22 table entries, at indexes 4 to
        // 25.
        byte[] chars = new byte[23];
        if (table == null) {
            pos++;
            c = 4 + 97 - 8;
        }
        while (true) {
            int index = written;
            written++;
            chars[index] = (byte) c;
            if (written == 23) {
                return new String(chars, 0);
            }
            byte v = table[pos];
            pos++;
            // Each next byte is the previous one plus the table entry minus 8, so every entry
            // stores an offset from the preceding character.
            c = c + v - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

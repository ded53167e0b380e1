/*
 * Shows a short toast with the string for one resource id. The string is fetched by reflection: a
 * class name is built from the byte table, that class is loaded, and its getString(int) is invoked
 * on the application context. Any failure is unwrapped from the reflection wrapper and rethrown
 * unchecked, so it ends the run without a toast.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

import com.gartalin.engine.VireActivity;
import com.gartalin.service.VirePreferencesPresetListener;

import java.lang.reflect.Method;

public final class StringLookupToast implements Runnable {
    private static final byte[] lookupBytes = new byte[] { 113, 49, 122, 98, 21,
            -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62, 29, 52, 7, 14, -7, 27, 4 };

    private VirePreferencesPresetListener listener;

    private VireActivity activity;

    private int resId;

    public StringLookupToast(VirePreferencesPresetListener listener,
            VireActivity activity, int resId) {
        this.listener = listener;
        this.activity = activity;
        this.resId = resId;
    }

    @Override
    public final void run() {
        try {
            Context context = this.activity.getApplicationContext();
            int id = this.resId;
            CharSequence string;

            try {
                Object[] params = new Object[] { id };
                // Builds the name of the class whose getString(int) is invoked below.
                int base = lookupBytes[5] + 1;
                // The start value, the read position and the name length all come from one table
                // entry, so changing that entry changes the whole name.
                int offset = base + 1;
                int pos = base + 4;
                byte[] table = lookupBytes;
                int accumulator = offset * 2 + 97;
                int written = 0;
                int length = 23 - offset * 3;
                byte[] buffer = new byte[length];
                if (table == null) {
                    accumulator = length + pos - 8;
                }

                // Each pass stores the current value as one byte and then, unless the buffer is
                // full, adds the next table entry minus 8 to get the next byte.
                while (true) {
                    int index = written;
                    pos++;
                    written++;
                    buffer[index] = (byte) accumulator;

                    if (written == length) {
                        // This String constructor uses 0 as the high byte, so each byte becomes
                        // one char with the same low eight bits.
                        String className = new String(buffer, 0);

                        Class<?> clazz = Class.forName(className);

                        Method method = clazz.getMethod("getString",
                                new Class[] { Integer.TYPE });

                        // Method.invoke requires the context to be an instance of the loaded
                        // class, and the resource id is passed as the single boxed argument.
                        string = (CharSequence) method.invoke(context, params);
                        break;
                    }

                    accumulator = accumulator + table[pos] - 8;
                }
            } catch (Throwable t) {
                // Unwraps InvocationTargetException and similar wrappers so the caller sees the
                // original throwable.
                throw t.getCause();
            }

            // The duration is fixed at LENGTH_SHORT here, unlike StringToastTask, which takes it
            // from its caller.
            Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

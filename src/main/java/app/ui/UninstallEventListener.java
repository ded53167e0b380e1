/*
 * Event listener that starts the system uninstall flow for a package. It parses the event's bytes
 * as JSON and takes package_name. It builds an uninstall intent with a package URI, using
 * ACTION_UNINSTALL_PACKAGE from API 14 and ACTION_DELETE before it. It starts the intent through a
 * reflective startActivity call on the engine's context.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.tools.VireApps;

import org.json.JSONException;
import org.json.JSONObject;

public final class UninstallEventListener implements VireEventListener {
    private static final byte[] ENCODED = {19, 72, 100, 16, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14,
            62, -29, -52, -7, -14, 7, -27, -4};
    private VireApps apps;
    private VireGLEngine engine;

    public UninstallEventListener(VireApps a, VireGLEngine e) {
        apps = a;
        engine = e;
    }

    @Override
    public final void onEvent(String key, VireEvent event) throws Throwable {
        // The bytes are decoded with the platform default charset.
        String json = new String(event.data);
        try {
            JSONObject jsonObj = new JSONObject(json);
            json = jsonObj.getString("package_name");
            Intent i;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                i = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            } else {
                i = new Intent(Intent.ACTION_DELETE);
            }

            // FLAG_ACTIVITY_NEW_TASK allows the activity to start from a context that is not
            // itself an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );
            // For example, a package_name of "com.example.app" gives the URI
            // package:com.example.app.
            i.setData(Uri.parse("package:" + json));
            Context ctx1 = engine.getContext();
            try {
                Class.forName(decode()).getMethod("startActivity", Intent.class).invoke(ctx1, i);
            } catch (Throwable e) {
                // The wrapped cause is thrown as it is, which the throws Throwable on onEvent
                // allows.
                throw e.getCause();
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing package_name only logs, and no intent is started.
            Log.e("VireApps", "Malformed uninstall event: " + e.getMessage());
        }
    }

    @Override
    public final void onListening(String key) { // KEEP EMPTY!

    }

    @Override
    public final void onIgnore(String key) { // KEEP EMPTY!

    }

    // Rebuilds the encoded string from the byte deltas in ENCODED
    private static String decode() {
        // Each step subtracts the delta plus 8 from the previous byte, reading ENCODED indices 4
        // through 25 to fill 23 bytes.
        int value = 97;
        byte[] src = ENCODED;
        int i = 0;
        int pos = 4;
        byte[] out = new byte[23];
        if (src == null) {
            pos++;
            value = 4 - 97 - 8;
        }
        while (true) {
            out[i] = (byte) value;
            if (i++ == 22) {
                return new String(out, 0);
            }
            byte delta = src[pos];
            pos++;
            value = value - delta - 8;
        }
    }
}

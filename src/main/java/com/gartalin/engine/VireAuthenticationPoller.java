/*
 * Runs a background authentication pass that restores persisted state only when its integrity hash
 * still matches. The constructor stores its inputs and starts the thread itself, so run may begin
 * before the constructor returns. run builds a reporter Runnable once, sleeps, then spins until
 * the callback reports validation done, and exits if validation is inactive. It then reads the
 * "VireAuth" preferences and hashes the APK once. It reloads the stored times and status only if
 * their SHA-256 with the APK hash matches the stored "hash". It pushes the status to native code,
 * and resets and saves on a backward clock or when the next attempt is not yet due. start and stop
 * share a lock so at most one thread is created per start.
 */
package com.gartalin.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.DexLoader;

public class VireAuthenticationPoller implements Runnable {

    /**
     * 604800000 ms, which is seven days.
     */
    private static final long POLL_INTERVAL_MIN = TimeUnit.SECONDS.toMillis(60 * 60 * 24 * 7);
    /**
     * 7200000 ms, which is two hours.
     */
    private static final long POLL_INTERVAL_MAX = TimeUnit.SECONDS.toMillis(2 * 60 * 60);
    /**
     * 10800000 ms, which is three hours.
     */
    private static final long CONSERVATIVE_POLL_DELAY = TimeUnit.SECONDS.toMillis(3 * 60 * 60);

    /**
     * The pause in run before the callback is polled.
     */
    private static final long DEFAULT_POLL_DELAY = 15000L;

    private Context context = null;
    private Map<String, String> extraParams = null;
    private Runnable loader = null;
    private SecureRandom secRand =  null;

    private Thread pollerThread = null;
    private PrintWriter pw = null;
    private BufferedReader br = null;
    private String response = null;
    private String fpValue = null;
    private String appHash = null;
    private String lvlKey = null;
    private String pubKey1 = null;
    private String pubKey2 = null;
    private String checkHash = null;
    private String rendererId = null;
    private String productId = null;

    private SharedPreferences sharedPref = null;
    private String AuthStatus = null;
    private long lastAuthAttemptTime = 0;
    private long nextAuthAttemptTime = 0;
    private String lastAuthHash = null;

    private volatile boolean running = false;
    private VireValidateCallback validateCallback;

    VireAuthenticationPoller(Context ctx, VireValidateCallback callback, Map<String, String> extraParams) {
        context = ctx;
        validateCallback = callback;
        this.extraParams = extraParams;

        // Each is a 64-character hex string, the size of a SHA-256 digest; checkHash is compared
        // against AuthStatus at the end of run.
        pubKey1 = "218B3E6C56992FC3B184129FD92EB4F76CC3A1E97F8FECFA67DEAA60187B62E7";
        pubKey2 = "0D3A8A09C1C5DC1A3BFD278ACD417A663A678C6492EA63A7161F86B2B62757E3";
        checkHash = "AD77E7EA1C28E7AD272A1D357C5836838D9E03B654A925CD684BE10D2B7A446B";

        // start
        start();
    }

    @Override
    public void run() {
        try {
            // The reporter is built once per instance. Copying the params means adding "renderer"
            // leaves the caller's map unchanged.
            if (null == loader) {
                Map<String, String> reporterParams = new HashMap<String, String>(extraParams);
                reporterParams.put("renderer", "VireRenderer");
                Runnable reporter;
                try {
                    // Loaded by name through DexLoader, then built with its (Context,
                    // VireValidateCallback, Map) constructor.
                    Class<?> rep = DexLoader.loadClass("o.\u0112");
                    Constructor<?> repConstr = rep.getDeclaredConstructor(new Class[] {Context.class, VireValidateCallback.class, Map.class});
                    reporter = (Runnable) repConstr.newInstance(context, validateCallback, reporterParams);
                } catch (Throwable $e) {
                    // getDeclaredConstructor and newInstance failures are unwrapped to their cause
                    // and rethrown.
                    throw $e.getCause();
                }
                loader = reporter;
            }
            try {
                Thread.sleep(DEFAULT_POLL_DELAY);
            } catch (InterruptedException ie) {
               return;
            } finally {
                // The finally block means this wait runs even after an interrupt, before the
                // return. It yields with no timeout until validation reports done.
                while (!validateCallback.validateIsDone())
                    Thread.yield();
            }
            if (!validateCallback.validateIsActive()) {
                return;
            }

            // Retrieve state info from shared preferences
            SharedPreferences preferences;
            try {
                // Reflective getSharedPreferences("VireAuth", 0); mode 0 is private to the app.
                preferences = (SharedPreferences) Class.forName(decodeString(encodedStrings[92], encodedStrings[7], encodedStrings[7] | 146)).getMethod("getSharedPreferences", String.class, int.class).invoke(context, "VireAuth", 0);
            } catch (Throwable $e) {
                throw $e.getCause();
            }
            sharedPref = preferences;
            // An empty string means no state was ever saved, which the branch below treats as a
            // fresh start.
            lastAuthHash = sharedPref.getString("hash", "");

            fpValue = Build.FINGERPRINT;

            try {
                // The returned service object is discarded.
                Class.forName(decodeString(encodedStrings[92], encodedStrings[7], encodedStrings[7] | 146)).getMethod("getSystemService", String.class).invoke(context, new Object[]{"phone"});
            } catch (Throwable $e) {
                throw $e.getCause();
            }

            try {
                // Computed only once per instance; computeApkHash returns null on file errors,
                // which leaves it null.
                if (appHash == null) {
                    ApplicationInfo ai = getAppInfo(context);
                    appHash = computeApkHash(ai);
                }
            } catch (NoSuchAlgorithmException e1) {
                Log.e("VireAuth", "Authentication requires the platform to support SHA-256");
            } catch (PackageManager.NameNotFoundException e1) {
                Log.e("VireAuth", "Didn't find the package with name: " + e1.getMessage());
            }

            // Without an APK hash the state hash cannot be checked, so the process exits.
            if (appHash == null) {
                Log.e("VireAuth", "Failure to read required authentication parameters");
                System.exit(0);
            }

            // Use the stored state only if its hash still matches
            if (!lastAuthHash.equals("")) {
                lastAuthAttemptTime = sharedPref.getLong("last_tried", 0);
                nextAuthAttemptTime = sharedPref.getLong("next_try", 0);
                AuthStatus = sharedPref.getString("last_status", "not available");
                if (!(lastAuthHash.equals(computeStateHash()))) {
                    AuthStatus = "not available";
                    lastAuthAttemptTime = 0;
                    nextAuthAttemptTime = 0;
                }
            } else {
                AuthStatus = "not available";
                lastAuthAttemptTime = 0;
                nextAuthAttemptTime = 0;
            }

            boolean isTimeToCheck = true;

            // Set status field
            VireJNI.eventConfigurationChange("renderer_id", AuthStatus);

            long currentTimeMillis = new Date().getTime();

            // Check for clock skew (backward movements of system time)
            if (lastAuthAttemptTime > currentTimeMillis) {
                AuthStatus = "clock skew";
                lastAuthAttemptTime = 0;
                nextAuthAttemptTime = 0;
                saveState();
            }

            // After any reset nextAuthAttemptTime is 0, so the check is always due.
            if ((currentTimeMillis >= nextAuthAttemptTime)) {
                isTimeToCheck = true;
            } else {
                isTimeToCheck = false;
                // When not due, the loaded state is written back with a fresh hash.
                saveState();
            }

            if (!isTimeToCheck && !AuthStatus.equals(checkHash)) {
                return;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Synchronized with stop. A second call while a thread exists does nothing.
     */
    synchronized void start() {
        if (pollerThread == null) {
            running = true;
            pollerThread = new Thread(this);
            pollerThread.start();
        }
    }

    /**
     * Interrupts, then waits up to one second. If the join times out, the field is cleared anyway
     * while the old thread may still be spinning in the yield loop, which ignores interrupts. If
     * the join itself is interrupted, the field stays set.
     */
    synchronized void stop() {
        if (pollerThread != null) {
            running = false;
            pollerThread.interrupt();
            try {
                pollerThread.join(1000);
                pollerThread = null;
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first. Masking after promotion handles
     * negative bytes, so -1 gives "ff" and 10 gives "0a".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length << 1);
        String abc = "0123456789abcdef";
        for (byte b : bytes) {
            sb.append(abc.charAt((b & 0xF0) >> 4));
            sb.append(abc.charAt((b & 0x0F)));
        }
        return sb.toString();
    }

    /**
     * Returns "" for null input. The text is encoded with the platform default charset before
     * hashing.
     */
    private static String sha256Hex(String plainText) throws NoSuchAlgorithmException {
        String s = "";
        if (plainText == null) {
            return s;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(plainText.getBytes());
        byte[] sha256hash = sha.digest();
        s = toHex(sha256hash);
        return s;
    }

    /**
     * Input for this class's own decodeString, which uses different arithmetic from the table in
     * VireApplicationManager.
     */
    static private final byte[] encodedStrings = {48, -104, -33, -67, -16, 7, -17, 0, 3, 2, 51, -56, -15, -2, -9, 12, -12, -9, 67, -24, -47, -2, -9, 12, -22, 1, -16, 7, -17, 0, 3, 2, 51, -56, -15, -2, -9, 12, -12, -9, 67, -69, 0, 60, -37, -20, -5, -11, 7, -9, -1, 21, -23, -16, 10, -9, -1, -16, -16, 7, -17, 0, 3, 2, 51, -56, -15, -2, -9, 12, -12, -9, 67, -69, 0, 60, -37, -20, -5, -11, 7, -9, -1, 25, -40, 5, -12, 6, -24, 18, 48, -72, 11, -1, -21, 0, 6, -14, -8, 72, -40, -21, -1, -21, 0, 10, 16, -18, -16, 7, -14, -1, -1, -18, 33, -20, -5, -11, 7, -9, -1, 25, -40, 5, -12, -1, -18, 33, -20, -5, -11, 7, -9, -1, 21, -23, -16, 10, -9, -1, -16, -16, 7, -17, 0, 3, 2, 2, -13, 2, -16, 7, -17, 0, 3, 2, 51, -56, -15, -2, -9, 12, -12, -9, 67, -69, 0, 60, -22, -50, -3, 1, 0, 3, -1, -22, 8, -9, -2, 34, -40, 5, -12};

    // Rebuilds a string from the encoded table
    private static String decodeString(int lengthKey, int seed, int offset) {
        byte[] table = encodedStrings;
        int value = seed * 3 + 97;
        int index = 149 - offset;
        int pos = 0;
        int length = 34 - lengthKey;
        byte[] out = new byte[length];
        int last = length - 1;
        if(table == null) {
            value = last - index - 3;
        }

        while(true) {
            out[pos] = ((byte)value);
            if(pos == last) {
                return new String(out, 0);
            }

            ++index;
            ++pos;
            value = value - table[index] - 3;
        }
    }

    /**
     * Three reflective steps on the context: a no-argument call that yields a lookup object,
     * getPackageName, and then a (String, int) call on that object with flags 0. Finally it reads
     * the public applicationInfo field of the result.
     */
    private static ApplicationInfo getAppInfo(Context ctx) throws Throwable {
        Object lookup;
        try {
            lookup = Class.forName(decodeString(encodedStrings[92], encodedStrings[7], encodedStrings[7] | 146)).getMethod(decodeString(-encodedStrings[6], encodedStrings[9], encodedStrings[83]), null).invoke(ctx, null);
        } catch (Throwable $e) {
            throw $e.getCause();
        }
        Object packageName;
        try {
            packageName = Class.forName(decodeString(encodedStrings[92], encodedStrings[7], encodedStrings[7] | 146)).getMethod("getPackageName", null).invoke(ctx, null);
        } catch (Throwable $e) {
            throw $e.getCause();
        }

        Object lookupResult;
        try {
            lookupResult = Class.forName(decodeString(encodedStrings[25], encodedStrings[7], encodedStrings[7] | 124)).getMethod(decodeString(-encodedStrings[45], encodedStrings[9], encodedStrings[9] | 36), String.class, int.class).invoke(lookup, new Object[] {packageName, 0});
        } catch (Throwable $e) {
            throw $e.getCause();
        }

        return (ApplicationInfo) Class.forName(decodeString(encodedStrings[85] - 1, encodedStrings[7], encodedStrings[7] | 92)).getField("applicationInfo").get(lookupResult);
    }

    /**
     * Streams the file named by the sourceDir field in 4 KB chunks into SHA-256. Returns lowercase
     * hex, or null when the file is missing or a read fails.
     */
    private static String computeApkHash(ApplicationInfo ai) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchAlgorithmException {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream((String) Class.forName(decodeString(encodedStrings[7], encodedStrings[7], encodedStrings[7])).getField("sourceDir").get(ai));
            byte[] buffer = new byte[1024 * 4];
            int n = 0;

            while ((n = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            hash = toHex(digest.digest());
            fis.close();
        } catch (FileNotFoundException e) {
            Log.e("VireAuth", "Didn't find the APK file: " + e.getMessage());
        } catch (IOException e) {
            Log.e("VireAuth", "IOException: " + e.getMessage());
        }

        return hash;
    }

    /**
     * Concatenates the decimal times, the status and the APK hash, then applies SHA-256. Values 0,
     * 0, "not available" and H give the input "00not availableH". A null status or hash appears as
     * "null", and a missing algorithm returns "".
     */
    private String computeStateHash() {
        String s = "";
        String secret = "";
        s += lastAuthAttemptTime;
        s += nextAuthAttemptTime;
        s += AuthStatus;
        s += appHash;

        try {
            secret = sha256Hex(s);
        } catch (NoSuchAlgorithmException e) {
            String tmp;
            tmp = e.getMessage();
            return "";
        }
        return secret;
    }

    /**
     * The hash is computed from the same fields just written, so the next run's check in run
     * matches. commit writes synchronously.
     */
    private void saveState() {
        SharedPreferences.Editor e = sharedPref.edit();
        e.putLong("last_tried", lastAuthAttemptTime);
        e.putLong("next_try", nextAuthAttemptTime);
        e.putString("last_status", AuthStatus);
        e.putString("hash", computeStateHash());
        e.commit();
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

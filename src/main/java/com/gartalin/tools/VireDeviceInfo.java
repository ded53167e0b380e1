/*
 * Gathers telephony, locale, OS and screen details and hands each to native code through
 * VireJNI.updateInfo, keyed by the int constants below. update gets the telephony service and
 * Resources by reflective calls on the context and, as a side effect, caches the screen size in
 * screen_width and screen_height. Text values go in the second argument, whole numbers in the
 * third and the density float in the fourth, with the unused slots empty or zero.
 */
package com.gartalin.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.gartalin.engine.VireJNI;

public class VireDeviceInfo {

    private static final byte[] encodedData = { 102, 45, -87, 8, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62, -29, -52, -7, -14, 7, -27, -4 };
    /**
     * Set by update; each stays 0 until update has run.
     */
    public static int screen_width = 0;
    public static int screen_height = 0;
    /**
     * Keys for the first argument of VireJNI.updateInfo.
     */
    public static final int SCREEN_DENSITY = 23;
    public static final int SCREEN_HEIGHT = 22;
    public static final int SCREEN_WIDTH = 21;
    public static final int USER_TIMEZONE = 20;
    public static final int OS_VERSION = 19;
    public static final int OS_NAME = 18;
    public static final int OS_ARCH = 17;
    public static final int IMSI_MNC = 16;
    public static final int IMSI_MCC = 15;
    public static final int VOICE_MAIL = 14;
    public static final int IMSI = 13;
    public static final int SIM_STATE = 12;
    public static final int SIM_SERIAL = 11;
    public static final int SIM_OP_NAME = 10;
    public static final int SIM_OPERATOR = 9;
    public static final int COUNTRY_ISO = 8;
    public static final int PHONE_NUMBER = 7;
    public static final int DEV_SW = 6;
    public static final int DEV_ID = 5;

    /**
     * Fills point with the default display size, using getSize from API 13 on and the width and
     * height getters below that; a null point does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void getScreenSize(Context context, Point point) {
        try {
            if(point != null) {
                Object windowService;
                try {
                    // getSystemService is invoked reflectively on context, and the catch rethrows
                    // the wrapped cause.
                    windowService = Class.forName(decodeString()).getMethod("getSystemService", String.class).invoke(context, Context.WINDOW_SERVICE);
                } catch (Throwable e) {
                    throw e.getCause();
                }

                Display display = ((WindowManager) windowService).getDefaultDisplay();

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(point);
                } else {
                    point.x = display.getWidth();
                    point.y = display.getHeight();
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Any exception from a reflective call or a getter reaches the caller, and keys sent before it
     * stay sent.
     */
    public static void update(Context appContext) throws Throwable {

        Object phoneService;
        try {
            phoneService = Class.forName(decodeString()).getMethod("getSystemService", String.class).invoke(appContext, Context.TELEPHONY_SERVICE);
        } catch (Throwable e) {
            throw e.getCause();
        }

        TelephonyManager tm = (TelephonyManager) phoneService;
        VireJNI.updateInfo(DEV_ID, tm.getDeviceId(), 0, 0.0F);
        VireJNI.updateInfo(DEV_SW, tm.getDeviceSoftwareVersion(), 0, 0.0F);
        VireJNI.updateInfo(PHONE_NUMBER, tm.getLine1Number(), 0, 0.0F);
        VireJNI.updateInfo(COUNTRY_ISO, tm.getNetworkCountryIso(), 0, 0.0F);
        VireJNI.updateInfo(SIM_OPERATOR, tm.getSimOperator(), 0, 0.0F);
        VireJNI.updateInfo(SIM_OP_NAME, tm.getSimOperatorName(), 0, 0.0F);
        VireJNI.updateInfo(SIM_SERIAL, tm.getSimSerialNumber(), 0, 0.0F);
        // The SIM state int constant is sent as decimal text.
        VireJNI.updateInfo(SIM_STATE, String.valueOf(tm.getSimState()), 0, 0.0F);
        VireJNI.updateInfo(IMSI, tm.getSubscriberId(), 0, 0.0F);
        VireJNI.updateInfo(VOICE_MAIL, tm.getVoiceMailNumber(), 0, 0.0F);

        int mcc;
        try {
            // Mobile country and network codes come from the resource configuration, where 0 means
            // undefined.
            mcc = ((Resources) Class.forName(decodeString()).getMethod("getResources").invoke(appContext)).getConfiguration().mcc;
        } catch (Throwable e) {
            throw e.getCause();
        }

        int mnc;
        try {
            mnc = ((Resources) Class.forName(decodeString()).getMethod("getResources").invoke(appContext)).getConfiguration().mnc;
        } catch (Throwable e) {
            throw e.getCause();
        }

        VireJNI.updateInfo(IMSI_MCC, String.valueOf(mcc), 0, 0.0F);
        VireJNI.updateInfo(IMSI_MNC, String.valueOf(mnc), 0, 0.0F);
        VireJNI.updateInfo(OS_ARCH, System.getProperty("os.arch"), 0, 0.0F);
        VireJNI.updateInfo(OS_NAME, System.getProperty("os.name"), 0, 0.0F);
        VireJNI.updateInfo(OS_VERSION, System.getProperty("os.version"), 0, 0.0F);
        VireJNI.updateInfo(USER_TIMEZONE, System.getProperty("user.timezone"), 0, 0.0F);
        Point p = new Point();
        getScreenSize(appContext, p);
        screen_width = p.x;
        screen_height = p.y;
        // Integer values use the third argument and pass an empty string as text.
        VireJNI.updateInfo(SCREEN_WIDTH, "", screen_width, 0.0F);
        VireJNI.updateInfo(SCREEN_HEIGHT, "", screen_height, 0.0F);

        Resources densityRes;
        try {
            densityRes = (Resources) Class.forName(decodeString()).getMethod("getResources").invoke(appContext);
        } catch (Throwable e) {
            throw e.getCause();
        }
        // Density is the only float value, for example 2.0 on a display at twice the baseline
        // density.
        VireJNI.updateInfo(SCREEN_DENSITY, "", 0, densityRes.getDisplayMetrics().density);
    }

    // Decodes a string from encodedData.
    private static String decodeString() {
        // Builds 23 bytes, each after the first being the previous one minus the table entry, read
        // from index 4 onward, minus 8; no argument varies it, so every call returns the same
        // string.
        int encodedIdx = 0 + 4;
        int outByte = 0 + 97;
        int outIdx = 0;
        byte[] data = encodedData;
        byte[] outBytes = new byte[23];

        if(data == null) {
            encodedIdx++;
            outByte = 4 + -97 - 8;
        }

        while(true) {
            outBytes[outIdx] = (byte) outByte;
            if(++outIdx == 23) {
                return new String(outBytes, 0);
            }

            byte nextByte = data[encodedIdx];
            encodedIdx++;
            outByte = outByte + -nextByte - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so a checked throwable leaves
        // without a throws clause.
        throw (T) thrown;
    }
}

/*
 * Looks up a fixed set of Java methods by name and exact parameter types and hands them, together
 * with the objects to call them on, to native code through VireJNI.passMethods. Each Method's
 * index in the 63-slot array is what passMethods receives, so slots must keep their numbers.
 * Indices with no lookup stay null. A failed lookup logs and returns before passMethods, so native
 * code then receives nothing at all.
 */
package com.gartalin.engine;

import android.util.Log;
import android.view.MotionEvent;

import com.gartalin.service.VireBatteryStatus;
import com.gartalin.service.VireBluetooth;
import com.gartalin.service.VireIconPackListener;
import com.gartalin.service.VirePhone;
import com.gartalin.service.VirePictureLoader;
import com.gartalin.service.VirePreferencesProfileListener;
import com.gartalin.service.VireWeather;
import com.gartalin.service.VireWifi;
import com.gartalin.tools.VireApps;
import com.gartalin.tools.VireContacts;
import com.gartalin.tools.VireSensors;
import com.gartalin.tools.VireText;
import com.gartalin.tools.VireTouch;

import java.lang.reflect.Method;

public class VireReflectedMethods
{
    /**
     * Each parameter is passed on as the object for its class's methods. VireException,
     * VirePreferences, VireEventSystem and VireTouch are passed as classes instead.
     */
    public static void init(VireSensors Sensors,
                            VireApps Apps,
                            VireContacts Contacts,
                            VireRenderer Renderer,
                            VireBatteryStatus Battery,
                            VirePhone Phone,
                            VireWifi Wifi,
                            VireBluetooth Bluetooth,
                            VireText Text,
                            VirePictureLoader PictureLoader,
                            VirePreferencesProfileListener PreferenceProfileListener,
                            VireIconPackListener IconPackListener,
                            VireWeather Weather
        )
    {
        // Size 63 covers the highest index, 62. Indices 1 to 3, 21 to 26 and 37 are never assigned
        // and stay null.
        Method[] methods = new Method[63];

        try
        {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly. Renaming a Java method or changing its signature makes this block
            // throw NoSuchMethodException.
            methods[0] = VireRenderer.class.getMethod("onDirty");

            methods[4] = VireSensors.class.getMethod("register", int.class);
            methods[5] = VireSensors.class.getMethod("unregister", int.class);

            methods[6] = VireContacts.class.getMethod("setContacts", int.class);

            methods[7] = VireApps.class.getMethod("resetApps");
            methods[8] = VireApps.class.getMethod("start", int.class, String.class, String.class, String.class);
            methods[9] = VireApps.class.getMethod("touchNativeElement", int.class, int.class, MotionEvent.class, float.class, float.class);
            methods[10] = VireApps.class.getMethod("clickNativeElement", int.class, int.class, int.class, int.class, int.class);
            methods[11] = VireApps.class.getMethod("pickAppWidget", int.class);
            methods[12] = VireApps.class.getMethod("removeAppWidget", int.class, boolean.class);
            methods[13] = VireApps.class.getMethod("restoreWidget", int.class);
            methods[14] = VireApps.class.getMethod("setWidgetsVisible", int[].class, boolean.class);

            methods[15] = VireText.class.getMethod("renderIconToBitmap", int[].class, String.class, String.class, String.class);
            methods[16] = VireText.class.getMethod("renderWidgetIconToBitmap", int[].class, String.class, String.class);
            methods[17] = VireText.class.getMethod("renderToTexture", String.class, int[].class, int[].class, float.class, float.class, String.class);
            // Index 60 takes the same parameter list as renderToTexture at 17, so the two calls
            // can share arguments.
            methods[60] = VireText.class.getMethod("textWidthInTexture", String.class, int[].class, int[].class, float.class, float.class, String.class);
            methods[18] = VireApps.class.getMethod("setWallpaper", long.class);
            methods[19] = VireApps.class.getMethod("setScreenOffset", float.class, float.class, float.class, float.class);
            methods[20] = VireApps.class.getMethod("setWallpaperEnabled", boolean.class);

            // Battery, phone and wifi each expose a no-argument getData. Bluetooth's getData sits
            // at index 62, at the end of the array.
            methods[27] = VireBatteryStatus.class.getMethod("getData");
            methods[28] = VirePhone.class.getMethod("getData");
            methods[29] = VireWifi.class.getMethod("getData");
            methods[30] = VireApps.class.getMethod("setTimeAndDateDirty");
            methods[31] = VireRenderer.class.getMethod("setRenderFlags", int.class, int.class);
            methods[32] = VireException.class.getMethod("signal", int.class);
            methods[33] = VireApps.class.getMethod("notifyAppWidget", int.class);

            // This is the static setter from VirePreferences, so native code can register or clear
            // settings menus by key.
            methods[34] = VirePreferences.class.getMethod("setPreferencesJSON", String.class, String.class);
            methods[35] = VireApps.class.getMethod("addApplication", String.class);
            // Event payloads cross into Java as raw byte arrays together with a URI and an integer
            // id.
            methods[36] = VireEventSystem.class.getMethod("eventCallback", String.class, int.class, byte[].class);
            methods[38] = VireRenderer.class.getMethod("isDirty");
            methods[39] = VireApps.class.getMethod("getElementTitle", String.class, String.class, int[].class);

            methods[40] = VirePictureLoader.class.getMethod("loadURItoTexture", String.class, String.class, long.class, int.class, int.class, boolean.class);
            methods[41] = VireApps.class.getMethod("nativeElementPosition", int.class, int.class, int.class, float.class);
            methods[42] = VireApps.class.getMethod("nativeElementSize", int.class, int.class, int.class, int.class, int.class);
            methods[43] = VireApps.class.getMethod("calculateElementSize", int.class, int.class, int.class, float.class);
            methods[44] = VireTouch.class.getMethod("releaseEvent", MotionEvent.class);

            methods[45] = VirePreferencesProfileListener.class.getMethod("getProfiles");
            methods[46] = VirePreferencesProfileListener.class.getMethod("getSettings");
            methods[47] = VirePreferencesProfileListener.class.getMethod("setSettings", String.class, boolean.class, boolean.class);
            methods[48] = VirePreferencesProfileListener.class.getMethod("restartEngine");
            methods[49] = VirePreferencesProfileListener.class.getMethod("isPresetProfileInitialized", String.class);
            methods[50] = VirePreferencesProfileListener.class.getMethod("getCurrentProfile");
            methods[51] = VirePreferencesProfileListener.class.getMethod("addDefaultProfile", String.class);
            methods[52] = VirePreferencesProfileListener.class.getMethod("initializeProfile", String.class);
            methods[53] = VirePreferencesProfileListener.class.getMethod("getOldProfile");
            methods[54] = VirePreferencesProfileListener.class.getMethod("setPresetProfile", String.class);

            methods[55] = VireApps.class.getMethod("createWidget", String.class, String.class);
            methods[56] = VireText.class.getMethod("renderWidgetPreviewToBitmap", int[].class, String.class, String.class);
            methods[57] = VireIconPackListener.class.getMethod("getIconPacks");
            methods[58] = VireWeather.class.getMethod("getLocations");
            methods[59] = VireApps.class.getMethod("addWidget");
            methods[61] = VireApps.class.getMethod("sendIntent", String.class);
            methods[62] = VireBluetooth.class.getMethod("getData");
        }
        catch(SecurityException e)
        {
            // The message carries no detail. As with the catch below, passMethods is skipped.
            Log.e("Vire", "SecurityException");
            return;
        }
        catch(NoSuchMethodException e)
        {
            Log.e("Vire", "NoSuchMethodException: " + e.getMessage());
            return;
        }

        // The Class array starts with a null element, followed by four classes. The receivers
        // follow in the same order as the init parameters, so both lists must change together with
        // the native side.
        VireJNI.passMethods(methods, new Class[]{null, VireException.class, VirePreferences.class, VireEventSystem.class, VireTouch.class},
                            Sensors, Apps, Contacts, Renderer,
                            Battery, Phone, Wifi, Bluetooth, Text, PictureLoader, PreferenceProfileListener, IconPackListener, Weather);
    }
}

/*
 * Serves lists of installed launcher apps, widget providers and shortcut-creating activities to
 * the engine's scripted side. The constructor registers the object with the engine as a listener
 * under a fixed name. Each event carries a JSON body whose "application_type" picks a list. A
 * low-priority loader thread then queries the platform and sends each list back as a JSON event on
 * the "lua.queue_apps" channel. The widget query also fills a static list that getWidgetInfo
 * searches, so widget lookups return null until a loader has run for type 0 or 7. Several platform
 * calls go through reflection on class and member names rebuilt at runtime, and their checked
 * exceptions are rethrown unchecked.
 */
package com.gartalin.engine;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VireApplicationManager implements VireEventListener {

    private VireGLEngine engine = null;
    /**
     * Static, so all instances share it; each widget load replaces it, and it stays null until the
     * first load.
     */
    static private List<AppWidgetProviderInfo> installedWidgets = null;

    public VireApplicationManager(VireGLEngine engine) {
      this.engine = engine;
      // The engine routes events sent to this key to onEvent.
      engine.addListenerForRenderer("java.application_manager", this);
    }

    public void resetApps() {
    }

    @Override
    public void onEvent(String caller, VireEvent event) {
        String t = new String(event.data);
        JSONObject eventInfo = null;
        int list_type = 0;

        try {
            eventInfo = new JSONObject(t);
        }
        catch (JSONException e) {
            // A body that is not valid JSON is dropped without a log, and no loader starts.
            return;
        };

        // optInt returns 0 when the key is missing or not numeric, so a body of {} starts the full
        // type 0 chain of three lists.
        list_type = eventInfo.optInt("application_type");

        // Each event starts its own thread, so close events can run loaders at the same time, and
        // each one overwrites installedWidgets.
        AppListLoaderThread a = new AppListLoaderThread(list_type);
        a.start();
    }

    @Override
    public void onListening(String caller) { }

    @Override
    public void onIgnore(String caller) { }

    /**
     * Linear search that matches on the provider ComponentName; returns null when no list is
     * loaded yet or nothing matches.
     */
    public static AppWidgetProviderInfo getWidgetInfo(ComponentName cn)
    {
        // Read once, as a loader thread may replace the list meanwhile.
        List<AppWidgetProviderInfo> widgets = installedWidgets;
        if(widgets == null)
            return null;

        for (int i = 0, N = widgets.size(); i < N; i++) {
            AppWidgetProviderInfo info = widgets.get(i);
            if (info.provider.equals(cn))
                return info;
        }
        return null;
    }

    /**
     * Input for decodeString: each rebuilt character depends on the one before it and on one entry
     * here, so editing any entry changes every name rebuilt after it.
     */
    static private final byte[] encodedStrings = {3, 126, 116, -61, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -23, -46, -1, -8, 13, -21, 2, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -36, -19, -4, -10, 8, -8, 0, 22, -22, -15, 11, -8, 0, -15, -8, 9, -8, -14, 0, -17, 34, -19, -4, -10, 8, -8, 0, 22, -22, -15, 11, -8, 0, -15, -15, 8, -16, 1, 4, 3, 52, -55, -14, -1, -8, 13, -11, -8, 68, -68, 1, 61, -21, -49, -2, 2, 1, 4, 0, -21, 9, -8, -1, 35, -39, 6, -11};
    static private  int seedValue = 13;

    /**
     * Gets an object by a reflective no-argument call on the context. On that object it calls
     * getDrawable with the provider's package, the preview resource id and a null third argument.
     * Returns null when the provider has no preview, or when the lookup gives nothing.
     */
    @TargetApi(11)
    static public Drawable getWidgetDrawable(Context context, AppWidgetProviderInfo appWidgetInfo) {
      try {
        String packageName = appWidgetInfo.provider.getPackageName();
        Object target;
        try {
          // Method.invoke wraps the called method's own exception in an InvocationTargetException,
          // and getCause unwraps it so the original is rethrown.
          target = Class.forName(decodeString(seedValue + 5, encodedStrings[50], encodedStrings[50] | 37)).getMethod(decodeString(seedValue - 1, encodedStrings[109], encodedStrings[5]), null).invoke(context, null);
        } catch (Throwable $e) {
          throw $e.getCause();
        }
        Drawable result = null;
        // A previewImage of 0 means the provider declares no preview, so the method returns null
        // without a lookup.
        if (appWidgetInfo.previewImage != 0) {
          int resourceId = appWidgetInfo.previewImage;
          try {
              result = (Drawable) Class.forName(decodeString(28, encodedStrings[50], encodedStrings[50] | 26)).getMethod("getDrawable", new Class[]{String.class, int.class, Class.forName(decodeString(seedValue | 16, encodedStrings[50], encodedStrings[50]))}).invoke(target, new Object[]{packageName, resourceId, null});
      	  } catch (Throwable $e) {
			throw $e.getCause();
          }
          // The id is logged in hex, so resource id 2130837505 shows as 0x7f020001.
          if (result == null) {
            Log.w("VireApplicationManager", "Can't load widget preview drawable 0x" + Integer.toHexString(appWidgetInfo.previewImage) +
                  " for provider: " + appWidgetInfo.provider);
          }
        }
        return result;
      } catch (Throwable $e) {
        // Every throwable, checked or not, leaves the method unchanged through sneakyThrow.
        throw sneakyThrow($e);
      }
    }

    // Rebuilds a string from the encoded table
    private static String decodeString(int lengthKey, int seed, int offset) {
        byte[] table = encodedStrings;
        int index = 77 - offset * 2;
        int value = seed + 97;
        int length = lengthKey + 5;
        int pos = -1;
        byte[] out = new byte[length];
        int last = length - 1;
        if(table == null) {
            value = value - index - 2;
        }

        while(true) {
            ++pos;
            // The byte cast keeps only the low 8 bits, so the running subtraction wraps instead of
            // overflowing.
            out[pos] = ((byte)value);
            ++index;
            if(pos == last) {
                // The hibyte constructor sets each char to the byte's unsigned value, so a byte of
                // -1 becomes char 255 and no charset is involved.
                return new String(out, 0);
            }

            value = value - table[index] - 2;
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Inner class, so each loader holds its manager; the type picked in onEvent decides which
     * lists it sends.
     */
    final class AppListLoaderThread extends Thread {
        private int type;
        AppListLoaderThread(int type) {
            super();
            // Lowest thread priority, so package enumeration yields to other threads.
            this.setPriority(MIN_PRIORITY);
            this.type = type;
        }

        @Override
        public final void run() {
          try {
            List<ResolveInfo> apps;
            JSONArray j_apps;
            JSONObject list_desc;

            // With no activity nothing is queried and no event is sent.
            Context ctx = VireGLEngine.getActivity();
            if (ctx == null) {
                Log.e("Vire APPS", " ctx == null");
                return;
            }
            PackageManager packageManager = ctx.getPackageManager();
            // Cases fall through on purpose: type 0 sends ALL_APPS, APP_WIDGETS and
            // ACTIVITY_SHORTCUTS, type 7 sends the last two, and type 8 sends only shortcuts. Any
            // other value only logs.
            switch  (type) {
                case 0 : {// load ALL_APPS list
                    // MAIN plus LAUNCHER matches the activities a home screen lists as app
                    // entries.
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    try {
                        // queryIntentActivities with flags 0 is invoked reflectively, and its
                        // cause is unwrapped as in getWidgetDrawable.
                        apps = (List<ResolveInfo>) Class.forName(decodeString(28, encodedStrings[50], encodedStrings[50] | 26)).getMethod("queryIntentActivities", Intent.class, int.class).invoke(packageManager, mainIntent, 0);
                    } catch (Throwable $e) {
                        throw $e.getCause();
                    }
                    list_desc = new JSONObject();
                    if (apps != null) {
                        int numApps = apps.size();
                        j_apps = new JSONArray();
                        try {
                            for (int i = 0; i < numApps; i++) {
                                ResolveInfo resolveInfo = apps.get(i);
                                ActivityInfo activityInfo = resolveInfo.activityInfo;
                                JSONObject j_app = new JSONObject();
                                j_app.put("name", activityInfo.name.toString());
                                j_app.put("package", activityInfo.packageName.toString());
                                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                                Class<?> fieldClass = Class.forName(decodeString(seedValue | 16, encodedStrings[50], encodedStrings[50]));
                                // Reads an int flags field reflectively from the ApplicationInfo.
                                // A mask with FLAG_SYSTEM (0x1) set, such as 0x1, gives type 2; a
                                // mask of 0 gives type 1.
                                int mask = fieldClass.getField(decodeString(encodedStrings[50], encodedStrings[50] + 5, -encodedStrings[47])).getInt(applicationInfo);
                                if ((mask & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    j_app.put("type", 1);
                                } else {
                                    j_app.put("type", 2);
                                }
                                j_app.put("label", activityInfo.loadLabel(packageManager).toString());
                                j_apps.put(j_app);
                            }
                            // A JSONException partway through the loop skips the whole send, so
                            // the Lua side gets either the full list or none.
                            list_desc.put("list", "ALL_APPS");
                            list_desc.put("count", numApps);
                            list_desc.put("apps", j_apps);
                            VireEventSystem.sendEvent("lua.queue_apps", VireEvent.JSON_EVENT, list_desc.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        Log.e("Vire APPS", "setApps : apps == null");
                    // no return: the widget and shortcut lists follow
                }
                case 7 : { // load APP_WIDGETS list
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

                    // Publishing here makes the new list visible to getWidgetInfo before the JSON
                    // is built.
                    installedWidgets = appWidgetManager.getInstalledProviders();
                    int numApps = installedWidgets.size();
                    list_desc = new JSONObject();
                    j_apps = new JSONArray();
                    try {
                        for (int i = 0; i < numApps; i++) {
                            AppWidgetProviderInfo appWidgetInfo = installedWidgets.get(i);
                            JSONObject j_app = new JSONObject();
                            j_app.put("name", appWidgetInfo.provider.getClassName());
                            j_app.put("package", appWidgetInfo.provider.getPackageName());
                            // JSONObject.put with a null value removes the key, so a provider
                            // without a label yields an entry with no "label" field.
                            j_app.put("label", appWidgetInfo.label);
                            j_apps.put(j_app);
                        }
                        list_desc.put("list", "APP_WIDGETS");
                        list_desc.put("count", numApps);
                        list_desc.put("apps", j_apps);
                        VireEventSystem.sendEvent("lua.queue_apps", VireEvent.JSON_EVENT, list_desc.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                case 8 : { // load ACTIVITY_SHORTCUTS
                    // Matches activities that answer the create-shortcut action; note that there
                    // is no launcher category.
                    Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    try {
                        apps = (List<ResolveInfo>) Class.forName(decodeString(28, encodedStrings[50], encodedStrings[50] | 26)).getMethod("queryIntentActivities", Intent.class, int.class).invoke(packageManager, shortcutIntent, 0);
                    } catch (Throwable $e) {
                        throw $e.getCause();
                    }
                    if (apps != null) {
                        list_desc = new JSONObject();
                        j_apps = new JSONArray();
                        int numApps = apps.size();
                        try {
                            for (int i = 0; i < numApps; i++) {
                                ResolveInfo resolveInfo = apps.get(i);
                                ActivityInfo activityInfo = resolveInfo.activityInfo;
                                JSONObject j_app = new JSONObject();
                                j_app.put("name", activityInfo.name.toString());
                                j_app.put("package", activityInfo.packageName.toString());
                                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                                Class<?> fieldClass = Class.forName(decodeString(seedValue | 16, encodedStrings[50], encodedStrings[50]));
                                int mask = fieldClass.getField(decodeString(encodedStrings[50], encodedStrings[50] + 5, -encodedStrings[47])).getInt(applicationInfo);
                                if ((mask & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    j_app.put("type", 1);
                                } else {
                                    j_app.put("type", 2);
                                }
                                j_app.put("label", activityInfo.loadLabel(packageManager).toString());
                                j_apps.put(j_app);
                            }
                            list_desc.put("list", "ACTIVITY_SHORTCUTS");
                            list_desc.put("count", numApps);
                            list_desc.put("apps", j_apps);
                            VireEventSystem.sendEvent("lua.queue_apps", VireEvent.JSON_EVENT, list_desc.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        Log.e("Vire APPS", "setApps : apps == null");
                    // This return ends the chains from types 0, 7 and 8, so only other values
                    // reach default.
                    return;
                }
                default: {
                    Log.e("Vire APPS", " invalid type");
                    return;
                }
            }
          } catch (Throwable $e) {
            // Reflection and platform failures leave the loader thread unchanged, which ends that
            // thread with that throwable.
            throw sneakyThrow($e);
          }
        }
    }

}

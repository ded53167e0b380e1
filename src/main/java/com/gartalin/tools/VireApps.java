package com.gartalin.tools;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.gartalin.engine.R;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;
import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.service.VireScreenLayout;
import com.gartalin.service.VireStream;
import com.gartalin.service.VireWallpaper;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.ui.UninstallEventListener;
import app.ui.WallpaperEnabledRunnable;
import app.ui.WidgetPickRunnable;
import app.ui.WidgetTouchRunnable;

/**
 * The engine's launcher callbacks: starts apps and shortcuts, and hosts app widgets of the main
 * window through VireNativeWidgets. The widget host lives on the UI thread of the main window and
 * is null while no main window is open.
 */
public class VireApps {
	private static final String LOG_TAG = "VireApps";
	// The picker's result comes back to VireNativeWidgets.onActivityResult under this code.
	static final int REQUEST_PICK_APPWIDGET = 2;

	private final VireGLEngine engine;
	private volatile VireNativeWidgets widgets = null;
	private volatile VireActivity hostActivity = null;

	public VireApps(VireGLEngine engine) {
		this.engine = engine;
		engine.addListenerForRenderer("vire.uninstall_app", new UninstallEventListener(this, engine));
		// A started engine takes up the GL stream that widget views draw into.
		VireStream.initializeCurrent();
		startHost(false);
	}

	public static VireNativeWidgets getHost(VireApps apps) {
		return apps.widgets;
	}

	/**
	 * Builds the widget host for the current main window on its UI thread; a host of an earlier
	 * window stops listening. With restart set, the host of the same window drops its widget views,
	 * which the engine restores afterwards.
	 */
	private void startHost(final boolean restart) {
		final VireActivity activity = VireGLEngine.getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (VireApps.this) {
					if (widgets != null && hostActivity == activity) {
						if (restart) {
							widgets.onRestart();
						}
						return;
					}
					if (widgets != null) {
						widgets.setWidgetRendering(VireNativeWidgets.VIRE_STOP_WIDGETS_HOSTING);
					}
					VireScreenLayout screenLayout = new VireScreenLayout(activity);
					ViewGroup group = (ViewGroup) activity.findViewById(R.id.vireMainGroup);
					if (group != null) {
						group.addView(screenLayout, 0);
					}
					widgets = new VireNativeWidgets(activity, screenLayout, false);
					widgets.setWidgetRendering(VireNativeWidgets.VIRE_START_WIDGETS_HOSTING);
					hostActivity = activity;
				}
			}
		});
	}

	/**
	 * The host of the open main window. A window opened since the last call gets its host first;
	 * null until that exists.
	 */
	private VireNativeWidgets getWidgets() {
		VireActivity activity = VireGLEngine.getActivity();
		if (activity != hostActivity) {
			startHost(false);
		}
		return activity == hostActivity ? widgets : null;
	}

	public void resetApps() {
		startHost(true);
	}

	/**
	 * Starts a shortcut from its intent URI, or else the launcher activity className of
	 * packageName.
	 */
	public void start(int id, String packageName, String className, String intentUri) {
		if (intentUri != null && intentUri.length() > 0) {
			sendIntent(intentUri);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(packageName, className);
		launch(intent);
	}

	/**
	 * Starts the activity of an intent given as URI (Intent.toUri with URI_INTENT_SCHEME).
	 */
	public void sendIntent(String intentUri) {
		try {
			launch(Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME));
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, "Malformed intent: " + intentUri);
		}
	}

	private void launch(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			engine.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No activity for " + intent);
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "Not allowed to start " + intent);
		}
	}

	/**
	 * Hands the launcher activities of a newly installed package to the engine as name, package
	 * and label triples.
	 */
	public void addApplication(String packageName) {
		PackageManager packageManager = engine.getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		ArrayList<String> data = new ArrayList<String>();
		for (ResolveInfo info : activities) {
			data.add(info.activityInfo.name);
			data.add(info.activityInfo.packageName);
			data.add(info.activityInfo.loadLabel(packageManager).toString());
		}
		VireJNI.setNewApplicationData(data.toArray(new String[data.size()]));
	}

	/**
	 * The label of the activity, else of the widget provider, else of the application; empty when
	 * none is installed.
	 */
	public String getElementTitle(String packageName, String className, int[] element) {
		Context context = engine.getContext();
		PackageManager packageManager = context.getPackageManager();
		ActivityInfo activityInfo = getActivityInfo(packageManager, packageName, className);
		if (activityInfo != null) {
			return activityInfo.loadLabel(packageManager).toString();
		}
		ComponentName provider = new ComponentName(packageName, className);
		for (AppWidgetProviderInfo widgetInfo : AppWidgetManager.getInstance(context).getInstalledProviders()) {
			if (provider.equals(widgetInfo.provider)) {
				return widgetInfo.loadLabel(packageManager);
			}
		}
		ApplicationInfo applicationInfo = getApplicationInfo(packageManager, packageName);
		if (applicationInfo != null) {
			return applicationInfo.loadLabel(packageManager).toString();
		}
		return "";
	}

	public static ActivityInfo getActivityInfo(PackageManager packageManager, String packageName, String className) {
		try {
			return packageManager.getActivityInfo(new ComponentName(packageName, className), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static ApplicationInfo getApplicationInfo(PackageManager packageManager, String packageName) {
		try {
			return packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Opens the system widget picker; its result (request code 2) is announced to the engine as
	 * lua.system_widget_added, after which the engine calls addWidget.
	 */
	public void pickAppWidget(int id) {
		VireActivity activity = VireGLEngine.getActivity();
		getWidgets();
		if (activity != null) {
			activity.runOnUiThread(new WidgetPickRunnable(this, id));
		}
	}

	public void doWidgetPick(int id) {
		VireActivity activity = VireGLEngine.getActivity();
		VireNativeWidgets host = getWidgets();
		if (activity == null || host == null) {
			return;
		}
		Intent pick = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, host.getAppWidgetHost().allocateAppWidgetId());
		activity.startActivityForResult(pick, REQUEST_PICK_APPWIDGET);
	}

	public void addWidget() {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.addWidget();
		}
	}

	/**
	 * Binds a widget of the given provider, asking the user when needed (request code 64), then
	 * configures (request code 1) and restores it.
	 */
	public void createWidget(String packageName, String className) {
		VireActivity activity = VireGLEngine.getActivity();
		VireNativeWidgets host = getWidgets();
		if (activity != null && host != null) {
			host.dropAppWidget(activity, new ComponentName(packageName, className));
		}
	}

	public boolean restoreWidget(int id) {
		VireNativeWidgets host = getWidgets();
		return host != null && host.restoreWidget(id);
	}

	public void removeAppWidget(int id, boolean tellHost) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.deleteWidget(id, tellHost);
		}
	}

	/**
	 * Shows exactly the given widgets and hides the others; hiding hides them all.
	 */
	public void setWidgetsVisible(int[] ids, boolean visible) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.setWidgetsVisible(visible ? ids : null);
		}
	}

	public void notifyAppWidget(int id) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.notifyWidget(id);
		}
	}

	public void touchNativeElement(int id, int touchAction, MotionEvent event, float x, float y) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.touchWidget(host.getHostView(id), touchAction, event, x, y);
		}
	}

	public void clickNativeElement(int id, int offsetX, int offsetY, int x, int y) {
		VireActivity activity = VireGLEngine.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new WidgetTouchRunnable(this, id, offsetX, offsetY, x, y));
		}
	}

	public void nativeElementPosition(int id, int x, int y, float scale) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			VireAppWidgetHostView hostView = host.getHostView(id);
			if (hostView != null) {
				host.setWidgetOffset(x, y, hostView);
			}
		}
	}

	public void nativeElementSize(int id, int cellX, int cellY, int width, int height) {
		VireNativeWidgets host = getWidgets();
		if (host != null) {
			host.resizeWidget(id, cellX, cellY, width, height);
		}
	}

	/**
	 * Cells and pixels of the widget as VireNativeWidgets.calculateWidgetSize gives them; null
	 * without a host or widget info.
	 */
	public int[] calculateElementSize(int id, int width, int height, float aspectRatio) {
		VireActivity activity = VireGLEngine.getActivity();
		VireNativeWidgets host = getWidgets();
		if (activity == null || host == null) {
			return null;
		}
		return host.calculateWidgetSize(activity, id, width, height, aspectRatio);
	}

	public void setWallpaper(long textureId) throws Throwable {
		VireWallpaper wallpaper = getWallpaper();
		if (wallpaper != null) {
			wallpaper.setWallpaper(textureId);
		}
	}

	public void setScreenOffset(float xStep, float xOffset, float yStep, float yOffset) {
		VireWallpaper wallpaper = getWallpaper();
		if (wallpaper != null) {
			wallpaper.setWallpaperOffset(xStep, xOffset, yStep, yOffset);
		}
	}

	public void setWallpaperEnabled(boolean enabled) {
		VireActivity activity = VireGLEngine.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new WallpaperEnabledRunnable(this, activity, enabled));
		}
	}

	private static VireWallpaper getWallpaper() {
		VireActivity activity = VireGLEngine.getActivity();
		return activity != null ? activity.getWallpaperInstance() : null;
	}

	public void setTimeAndDateDirty() {
		VireDateAndTime.forceUpdate();
	}
}

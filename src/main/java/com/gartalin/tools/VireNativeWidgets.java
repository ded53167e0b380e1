package com.gartalin.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import com.gartalin.engine.R;
import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.service.VireAppWidgetHost;
import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.service.VireScreenLayout;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import app.ui.NativeWidgetRemover;
import app.ui.ResetUiElementRunnable;
import app.ui.WidgetVisibilityTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VireNativeWidgets {
    private int pendingAppWidgetId = -1;
    private int pendingResultCode = 0;
    private Intent pendingIntent = null;
    private PendingTouch pendingTouch;
    private final Object touchLock = new Object();

    private static String LOG_TAG = "VireNativeWidgets";
    private static VireNativeWidgets instance = null;
    private final Semaphore restoreSemaphore = new Semaphore(0);

    private final VireActivity activity;

    public static final int VIRE_START_WIDGETS_HOSTING = 1;
    public static final int VIRE_STOP_WIDGETS_HOSTING = 2;
    public static final int VIRE_RESET_WIDGETS_HOSTING = 3;

    private static VireAppWidgetHost appWidgetHost = null;

    private final HideWidgetsTask hideWidgetsTask;

    // A list of all known and live widget identifiers.
    private final ArrayList<Integer> widgetIds;

    // A list of all widget host views indexed by their widget identifier.
    private final SparseArray<VireAppWidgetHostView> hostViews;
    private final SparseArray<String> packageNames;
    private final SparseBooleanArray dirtyWidgets;

    // Internal lock which avoids the need for synchronization on the whole
    // widgets object.
    private final Object widgetsLock;

    private final VireScreenLayout screenLayout;

    private final Handler handler;

    // Refreshes the dirty visible widgets on the handler thread.
    private final RefreshWidgetsTask refreshWidgetsTask;

    // A widget visibility update will be processed if this boolean is true.
    private volatile boolean updatePending;
    private volatile boolean refreshing;

    // Widget rendering state bits.
    final private int stateNone = 0;
    final private int stateStart = 1;
    final private int stateStop = 2;
    final private int stateReset = 3;

    private static int cellWidth;
    private static int cellHeight;

    /**
     * Returns 0 until a VireNativeWidgets has been constructed. After that it returns the static
     * value from the latest resetCellSizes.
     */
    public static int getCellWidth(){
        int cWdt = 0;
        if(instance != null){
            cWdt = cellWidth;
        }
        return cWdt;
    }

    public static int getCellHeight(){
        int cHgt = 0;
        if(instance != null){
            cHgt = cellHeight;
        }
        return cHgt;
    }

    public static String getTag() {
        return LOG_TAG;
    }

    private VireAppWidgetHostView findHostView(int widgetId) {
        synchronized (widgetsLock) {
            return hostViews.get(widgetId);
        }
    }

    /**
     * Tells whether the widget id is already in the list of known widgets.
     */
    private boolean containsWidgetId(int widgetId) {
        // Runs without widgetsLock. The count is taken once, so if the list shrinks meanwhile, get
        // throws and that index is skipped instead of failing the caller.
        int count = widgetIds.size();
        for (int i = 0; i < count; i++) {
            try {
                if (widgetIds.get(i) == widgetId) {
                    return true;
                }
            } catch (IndexOutOfBoundsException e) {
                // Continue.
            }
        }
        return false;
    }

    private int getWidgetCount() {
        synchronized (widgetsLock) {
            return widgetIds.size();
        }
    }

    private VireAppWidgetHostView getDirtyVisibleHostView(int index) {
        synchronized (widgetsLock) {
            // The index comes from a count read earlier under a separate lock. Past the end this
            // returns null.
            if (index < widgetIds.size()) {
                int widgetId = widgetIds.get(index);
                VireAppWidgetHostView hostView = hostViews.get(widgetId);
                if (hostView == null || !hostView.isVisible()
                        || !dirtyWidgets.get(widgetId)) {
                    return null;
                } else {
                    // The flag is cleared under the lock, so each dirty mark is handed out for
                    // refresh only once. A hidden view keeps its flag until it becomes visible.
                    dirtyWidgets.put(widgetId, false);
                    return hostView;
                }
            }
        }
        return null;
    }

    /**
     * Deletes the widget host together with all of its widget ids.
     */
    public void deleteWidgets() {
        if (appWidgetHost != null) {
            appWidgetHost.deleteHost();
        }
    }

    public void onRestart() {
        synchronized (widgetsLock) {
            // Empty all internal widget structures.
            int count = widgetIds.size();
            // widgetIds itself is cleared after the loop, since removeWidgetView leaves it alone.
            for (int i = 0; i < count; i++) {
                try {
                    removeWidgetView(widgetIds.get(i));
                } catch (IndexOutOfBoundsException e) {
                    // Continue.
                }
            }
            widgetIds.clear();
        }
    }

    private void removeWidgetView(int widgetId) {
        VireAppWidgetHostView hostView = hostViews.get(widgetId);
        // The maps are touched only when a view exists for the id. An unknown id changes nothing.
        if (hostView != null) {
            hostView.removeAllViews();
            screenLayout.removeElement(widgetId);
            hostViews.delete(widgetId);
            packageNames.delete(widgetId);
            dirtyWidgets.delete(widgetId);
        }
    }

    /**
     * Marks the widget as removed and releases its GL resources. If tellHost is
     * true the widget id is also deleted from the host. The view itself is
     * removed later on the handler thread.
     */
    public void deleteWidget(int widgetId, boolean tellHost) {
        // Under the lock, this only flags the view and frees its GL resources. Maps and layout are
        // emptied later by NativeWidgetRemover on the handler thread, so the id stays in widgetIds
        // until then.
        synchronized (widgetsLock) {
            if (hostViews.get(widgetId) != null) {
                VireAppWidgetHostView hostView = hostViews.get(widgetId);
                if (hostView != null) {
                    hostView.setRemoved();
                    hostView.deleteGLresources();
                }
                else {
                    Log.w(LOG_TAG, "Widget with id " + widgetId
                            + " not found from widgets list during delete!");
                }
            }
        }
        // With tellHost set, the id is also freed in the host.
        if (tellHost && appWidgetHost != null) {
            appWidgetHost.deleteAppWidgetId(widgetId);
        }

        // Remove the widget view on the handler thread.
        handler.post(new NativeWidgetRemover(this, widgetId));
    }

    public static void removeWidget(int widgetId) {
        if (instance != null) {
            instance.deleteWidget(widgetId, false);
        }
    }

    /**
     * Reports and removes the widgets of a package that is gone.
     */
    public static void removePackageWidgets(String packageName) {
        if (instance != null) {
            instance.removeWidgets(packageName);
        }
    }

    public void touchWidget(VireAppWidgetHostView hostView,
                                      int touchAction, MotionEvent event, float x, float y) {
        if (hostView != null) {
            if (event == null) {
                return;
            }

            final int androidEventType = VireTouch.getAndroidEventType(touchAction);
            if (androidEventType == MotionEvent.ACTION_CANCEL) {
                VireTouch.resetTouch();
                event.setAction(MotionEvent.ACTION_CANCEL);
            }

            // Transform job coordinates to hostView relative coordinates.
            int[] padding = hostView.getWidgetPadding();
            float left = padding[0];
            float top = padding[1];
            // The event position becomes the widget padding plus the x and y arguments, used as
            // offsets inside the host view.
            float evx = left + x;
            float evy = top + y;
            event.setLocation(evx ,evy );

            // If there was previously pending touch we should dispatch that now.
            if (pendingTouch != null) {
                TouchEventTask pendingTm;
                if (androidEventType == MotionEvent.ACTION_CANCEL) {
                    pendingTm = new TouchEventTask(hostView, pendingTouch,true);
                    handler.post(pendingTm);
                } else {
                    pendingTm = new TouchEventTask(hostView,pendingTouch,false);
                    handler.post(pendingTm);
                }
                pendingTouch = null;
            }

            // Detect pending click.
            final boolean pendingClick = androidEventType == MotionEvent.ACTION_DOWN;

            // Store motion event information for later.
            final MotionEvent me = MotionEvent.obtain(event);

            // Either enqueue a pending touch or dispatch directly to the view.
            if (pendingClick) {
                pendingTouch = new PendingTouch(me);
                TouchEventTask tem = new TouchEventTask(hostView,pendingTouch,false);
                // A down is held for 200 ms. Whichever task runs first, this delayed one or the
                // flush on the next event, dispatches it. The other finds handled set and does
                // nothing more. The copy is recycled exactly once.
                handler.postDelayed(tem, 200);
            } else {
                final TouchDispatchTask tdt = new TouchDispatchTask(hostView, me);
                handler.post(tdt);
            }
        }
    }

    public void clickWidget(int widgetId, int action, int x, int y, long time) {
        final VireAppWidgetHostView hostView =  this.getHostView(widgetId);
        if (hostView != null) {
            VireNativeElementTouch.clickElements(hostView, 0, 0, x, y);
        }
    }

    public void setWidgetOffset(int deltax, int deltay, VireAppWidgetHostView hostView) {
        ResetUiElementRunnable runnable = new ResetUiElementRunnable(this, deltax, deltay, hostView);
        handler.post(runnable);
    }

    // Minimum pixel size of the AppWidget.
    protected static int[] getAppWidgetPixelSize(final AppWidgetProviderInfo appWidgetInfo) {
        // Without provider info the minimum is 0 x 1 px.
        int[] pixelSize = new int[2];
        // If info exists, use it
        if (appWidgetInfo != null) {
            pixelSize[0] = appWidgetInfo.minWidth;
            pixelSize[1] = appWidgetInfo.minHeight;
        }
        // else pass a basic size
        else {
            pixelSize[0] = 0;
            pixelSize[1] = 1;
        }
        return pixelSize;
    }

    // How many cells need for the calculated pixel size.
    public static int[] getElementCells(int[] pixelElementSize) {
        // Smallest size should be combined number of cells..
        // if cells are non square it is undefined then.
        final int size = Math.min(cellWidth, cellHeight);

        // Get the number of cells the widget should have based on min size and cell.
        int widthInCells = (int)Math.ceil((float)pixelElementSize[0] / size);
        int heightInCells = (int)Math.ceil((float)pixelElementSize[1] / size);

        int[] elementCells = {widthInCells, heightInCells};

        return elementCells;
    }

    // How many pixels has the calculated cell size
    public int[] getElementSize(int[] elementCells) {
        // Example: 4 x 2 cells at 80x100 px per cell give 320x200 px.
        final int width = elementCells[0] * cellWidth;
        final int height = elementCells[1] * cellHeight;

        int[] elementSize = {width,height};

        return elementSize;
    }

    private void startWidgetConfiguration(Intent data) {
        final int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (appWidgetId != -1) {
            AppWidgetProviderInfo appWidgetInfo = null;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
            if (appWidgetManager != null)
                appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo != null) {
                if (appWidgetInfo.configure != null) {
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    intent.setComponent(appWidgetInfo.configure);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Kept so the result can still be handled if the activity returns no id.
                    pendingAppWidgetId = appWidgetId;
                    // Request code 1 routes the result to the restore case in onActivityResult.
                    activity.startActivityForResult(intent, Activity.RESULT_FIRST_USER); //Process the Configure Result at onActivityResult
                }
                else /*No need to Configure*/ {
                    // With no configuration activity, the widget is treated as configured at once
                    // and goes through the same restore path as a finished configuration.
                    onActivityResult(Activity.RESULT_FIRST_USER, Activity.RESULT_OK, data);
                }
            }
        }
    }

    /**
     * Manage received activities results here.
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if ( resultCode == Activity.RESULT_OK) {
            // Only the low byte of the request code is compared, so codes with extra high bits set
            // still match. 1 is the configuration activity started in startWidgetConfiguration,
            // and 64 is the bind request from dropAppWidget.
            switch (requestCode & 0xFF) {
                case Activity.RESULT_FIRST_USER: { // Configuration finished, restore the widget.
                    // The configuration activity may return no data; the id is then pendingAppWidgetId.
                    final Bundle extra = data != null ? data.getExtras() : null;
                    int appWidgetIdLocal = extra != null ? extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : pendingAppWidgetId;
                    if (appWidgetIdLocal != -1) {
                        restoreWidget(appWidgetIdLocal);
                    }
                    break;
                }
                // The picker started by VireApps. The intent is parked until addWidget runs, and
                // the engine is told through the lua event.
                case VireApps.REQUEST_PICK_APPWIDGET: {
                    // Keep the result for addWidget and notify the engine.
                    pendingResultCode = requestCode;
                    pendingIntent = data;
                    VireEventSystem.sendEvent("lua.system_widget_added", 0, "");
                    break;
                }
                case 64: { // Binding allowed, continue with configuration.
                    Intent intent = data;
                    // The bind activity may return no data. The id allocated in dropAppWidget is
                    // then rebuilt from pendingAppWidgetId.
                    if(intent == null){ // No data returned, use the pending widget id.
                        intent = new Intent();
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId);
                    }
                    startWidgetConfiguration(intent);
                    break;
                }
            }
        } else if (((requestCode & 0xFF) == VireApps.REQUEST_PICK_APPWIDGET
                || (requestCode & 0xFF) == Activity.RESULT_FIRST_USER
                || (requestCode & 0xFF) == 64)
                    && resultCode == Activity.RESULT_CANCELED && (data != null || (requestCode & 0xFF) != VireApps.REQUEST_PICK_APPWIDGET)) {

            // Canceled, delete the allocated AppWidgetId; a bind or configuration screen that
            // returns no data leaves it in pendingAppWidgetId.
            int id1 = data != null ? data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) : pendingAppWidgetId;
            if (id1 != -1) {
                appWidgetHost.deleteAppWidgetId(id1);
            }
        }
    }

    public void notifyWidget(int id){
        final VireAppWidgetHostView hostView = this.getHostView(id);
        if (hostView != null) {
            hostView.notifyEventExecution();
        }
    }

    /**
     * Removes all the widgets which belong to the provided package.
     */
    public void removeWidgets(String applicationName) {
        synchronized (widgetsLock) {
            // Keep track of widget ids to be deleted to be able to tell it to
            // host too.
            int count = widgetIds.size();
            int[] idsToDelete = new int[count];
            // The first pass only collects ids, using -1 for entries to keep. It sends
            // lua.widget_package_removed with {"widget_id": id} for each match. Deletion runs in a
            // second pass.
            for (int i = 0; i < count; i++) {
                int widgetId = widgetIds.get(i);
                String wApplicationName = packageNames.get(widgetId);
                if (wApplicationName != null && wApplicationName.equals(applicationName)) {
                    idsToDelete[i] = widgetIds.get(i);

                    JSONObject packageName = new JSONObject();
                    try {
                        packageName.put("widget_id", idsToDelete[i]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    VireEventSystem.sendEvent("lua.widget_package_removed", VireEvent.JSON_EVENT, packageName.toString());
                } else {
                    idsToDelete[i] = -1;
                }
            }
            // Actually delete the widgets.
            for (int i = 0; i < count; i++) {
                if (idsToDelete[i] != -1) {
                    // deleteWidget takes widgetsLock again, which is allowed because this thread
                    // already holds it.
                    deleteWidget(idsToDelete[i], true);
                }
            }
        }
    }

    public void resizeWidget(int widgetId, int cellX, int cellY, int width, int height) {
        ResizeWidgetTask widgetTask = new ResizeWidgetTask(widgetId, cellX, cellY, width, height);
        handler.post(widgetTask);
    }

    /*
     * Calculate the size of the widget in cells and pixels.
     * @param activity A context
     * @param appWidgetId The widget id
     * @param width The requested width
     * @param height The requested height
     * @param aspectRatio aspect ratio to maintain when scaling to the screen width
     * @return 5 ints: width and height in cells, width and height in pixels and the resize mode,
     *  or null if the widget info isn't found
     */
    public int[] calculateWidgetSize(VireActivity activity, int appWidgetId, int width, int height, float aspectRatio){
        int[] sizes = new int[5];
        // Cell sizes are re-read from resources before any of the arithmetic below.
        resetCellSizes();

        AppWidgetProviderInfo appWidgetInfo = null;
        VireAppWidgetHostView hostView = hostViews.get(appWidgetId);
        if (hostView != null) {
            appWidgetInfo = hostView.getAppWidgetInfo();
        } else {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(activity);
            if (widgetManager != null)
                appWidgetInfo = widgetManager.getAppWidgetInfo(appWidgetId);
        }

        if (appWidgetInfo == null) {
            return null;
        }

        // resizeMode is read only from API 12 on. Below that the widget counts as not resizable.
        boolean resizable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && appWidgetInfo.resizeMode != 0);

        // Not resizable: size comes from the minimum size of the widget.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && resizable == false) {
            int[] elementCells = getElementCells(getAppWidgetPixelSize(appWidgetInfo));
            int[] elementSize = getElementSize(elementCells);
            sizes[0] = elementCells[0];
            sizes[1] = elementCells[1];
            sizes[4] = AppWidgetProviderInfo.RESIZE_NONE;

            Point dsize = new Point();
            VireDeviceInfo.getScreenSize(activity, dsize);

            // If nearly full screen size, use the screen size.
            if (elementSize[0]+(cellWidth-1) >= dsize.x) {
                elementSize[0] = dsize.x;
            }
            if (elementSize[1]+(cellHeight-1) >= dsize.y) {
                elementSize[1] = dsize.y;
            }

            // Recreate the widget view if its size has changed and wait shortly for it.
            if (hostView != null) {
                int[] currentSize = hostView.getElementSize(null);
                if (currentSize != null && (currentSize[0] != elementSize[0] || currentSize[1] != elementSize[1])) {
                    deleteWidget(appWidgetId, false);
                    Runnable runnable = new RestoreWidgetTask(appWidgetId, appWidgetInfo);
                    // Draining first means a permit left over from an earlier restore cannot end
                    // this wait before the task posted below has run.
                    restoreSemaphore.drainPermits();
                    handler.post(runnable);
                    try {
                        // Waits at most 200 ms for RestoreWidgetTask to release a permit. On
                        // timeout or interrupt the method carries on and returns the new size,
                        // whether or not the view has been recreated yet.
                        restoreSemaphore.tryAcquire(200, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Continue.
                    }
                }
            }

            sizes[2] = elementSize[0];
            sizes[3] = elementSize[1];
            return sizes;
        }

        // Default size if not set
        sizes[0] = width;
        sizes[1] = height;

        // Calculate how many cells widget element requires.
        int[] elementCells = new int[2];
        // Integer division that equals width / cellWidth + 1, so the result is always at least one
        // cell. Example: with cellWidth 80, 150 px gives 2 cells and 160 px gives 3.
        elementCells[0] = (width + cellWidth) / cellWidth;
        elementCells[1] = (height + cellHeight) / cellHeight;

        sizes[0] = elementCells[0]; /* Width in cells */
        sizes[1] = elementCells[1]; /* Height in cells */

        int[] elementSize = getElementSize(elementCells);

        // Minimal size of the app widget.
        int[] widgetSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            widgetSize = getAppWidgetPixelSize(appWidgetInfo);
            if (appWidgetInfo != null) {
                // minResizeWidth and minResizeHeight exist from API 14. They can only lower the
                // minimum, and only along an axis the widget says it can resize.
                if ((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == AppWidgetProviderInfo.RESIZE_HORIZONTAL)
                    if (appWidgetInfo.minResizeWidth < widgetSize[0])
                        widgetSize[0] = appWidgetInfo.minResizeWidth;
                if ((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == AppWidgetProviderInfo.RESIZE_VERTICAL)
                    if (appWidgetInfo.minResizeHeight < widgetSize[1])
                        widgetSize[1] = appWidgetInfo.minResizeHeight;
            } else {
                widgetSize[0] = Integer.MAX_VALUE;
                widgetSize[1] = Integer.MAX_VALUE;
            }
        } else {
            widgetSize = getAppWidgetPixelSize(appWidgetInfo);
        }

        // Resizable in both directions until found otherwise.
        sizes[4] = AppWidgetProviderInfo.RESIZE_BOTH;

        elementCells = getElementCells(widgetSize);

        // Don't go below the minimal size of the widget.
        if (elementSize[0] < widgetSize[0]) {
            sizes[0] = elementCells[0];
            elementSize[0] = widgetSize[0];
        }
        if (elementSize[1] < widgetSize[1]) {
            sizes[1] = elementCells[1];
            elementSize[1] = widgetSize[1];
        }

        // sizes[4] starts as RESIZE_BOTH and loses the bit of every axis the provider does not
        // allow. For a fixed axis the cell count falls back to the provider minimum. Before API 12
        // there is no resizeMode, so both axes are fixed and the mode is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // Resize depends on widget setting type
            // Not horizontal resizable
            if ((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_HORIZONTAL) == 0) {
                sizes[0] = elementCells[0];
                sizes[4] &= ~AppWidgetProviderInfo.RESIZE_HORIZONTAL;
            }
            // Not vertical resizable
            if ((appWidgetInfo.resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) == 0) {
                sizes[1] = elementCells[1];
                sizes[4] &= ~AppWidgetProviderInfo.RESIZE_VERTICAL;
            }
        } else {
            sizes[0] = elementCells[0];
            sizes[1] = elementCells[1];
            sizes[4] = 0;
        }

        Point dsize = new Point();
        VireDeviceInfo.getScreenSize(activity, dsize);

        // If nearly full screen size, maximize to screen width keeping the aspect ratio
        if (elementSize[0]+(cellWidth-1) >= dsize.x) {
            elementSize[0] = dsize.x;
            elementSize[1] = (int) (elementSize[0] * aspectRatio);
        }

        sizes[2] = elementSize[0];
        sizes[3] = elementSize[1];

        return sizes;
    }

    public VireNativeWidgets(final VireActivity activity, final VireScreenLayout view, boolean reset) {
        hideWidgetsTask = new HideWidgetsTask();
        refreshWidgetsTask = new RefreshWidgetsTask();
        widgetsLock = new Object();
        widgetIds = new ArrayList<Integer>();
        hostViews = new SparseArray<VireAppWidgetHostView>();
        packageNames = new SparseArray<String>();
        dirtyWidgets = new SparseBooleanArray();
        // Bound to the looper of the constructing thread. Every task posted here runs on that
        // thread.
        handler = new Handler();
        updatePending = true;
        refreshing = false;

        // Load the widget host.
        appWidgetHost = new VireAppWidgetHost(activity, 6969);

        // Keep reference to activity for later.
        this.activity = activity;

        // Optionally clear all the widgets from the host.
        if (reset) deleteWidgets();

        // Keep reference to the screen layout for later.
        screenLayout = view;

        // Store the static instance.
        instance = this;

        // Resolve the ui element cell size.
        resetCellSizes();
    }

    public void resetCellSizes(){
        cellWidth = activity.getResources().getDimensionPixelSize(R.dimen.vire_cell_width);
        cellHeight = activity.getResources().getDimensionPixelSize(R.dimen.vire_cell_height);
    }

    public VireAppWidgetHost getAppWidgetHost(){
        return appWidgetHost;
    }

    public VireAppWidgetHostView getHostView(int appWidgetId) {
        synchronized (widgetsLock) {
            return hostViews.get(appWidgetId);
        }
    }


    /**
     * Lays out this hostView at the given offset using the size of its first child.
     * @param hostView
     * @param pointx
     * @param pointy
     */
    public void addOffset(VireAppWidgetHostView hostView, int pointx, int pointy){
        // Nothing happens while the host view has no child.
        final View widgetview = hostView.getChildAt(0);
        if (widgetview != null) {
            hostView.layout(pointx, pointy, pointx + widgetview.getWidth(), pointy + widgetview.getHeight());
        }
    }

    /**
     * Restores the widget with the given id asynchronously on the handler thread.
     */
    public boolean restoreWidget(int appWidgetId){
        // -1 is rejected. -2 is reported as success without restoring anything.
        if (appWidgetId != -1) {
            if(appWidgetId == -2){
                return true;
            }

            // Get AppWidget information first .
            AppWidgetProviderInfo appWidgetInfo = null;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
            if (appWidgetManager != null)
                appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

            if (appWidgetInfo != null) {
                resetCellSizes();
                Runnable runnable = new RestoreWidgetTask(appWidgetId, appWidgetInfo);
                handler.post(runnable);

                // true means the restore was queued on the handler, not that the view exists yet.
                return true;
            }
            else {
                Log.e(LOG_TAG, "restoreWidget - appWidgetInfo == NULL");
            }
        }
        else {
            Log.e(LOG_TAG, "restoreWidget - invalid appWidgetId");
        }

        return false;
    }

    /**
     * Continues adding the widget from the pending activity result.
     */

    public void addWidget(){
        // Resumes the flow parked by request code 2. The pending intent and code are reset
        // afterwards.
        startWidgetConfiguration(pendingIntent);
        pendingIntent = null;
        pendingResultCode = 0;
    }

    // Starts or stops listening for widget updates according to the state bits.
    public void setWidgetRendering(int state){
        // State bits: 1 starts, 2 stops, 3 (reset) does both. Stop is tested first, so a reset
        // ends with the host listening again.
        if((state & stateStop) == stateStop){
            appWidgetHost.stopListening();
        }
        if((state & stateStart) == stateStart){
            appWidgetHost.startListening();
        }
    }

    public static void checkWidgetsState(){
        // refreshing keeps more than one refresh task from being queued at a time. updatePending
        // stays set until the task starts.
        if (instance != null && instance.updatePending && !instance.refreshing) {
            instance.refreshing = true;
            instance.handler.post(instance.refreshWidgetsTask);
        }
    }

    /**
     * Hides all the widgets when called with -1.
     */
    public static void setWidgetUpdatesDisabled(int jobID) {
        // Only -1 acts, and it hides every widget. Other values are ignored.
        if (instance != null && jobID == -1) {
            instance.handler.post(instance.hideWidgetsTask);
        }
    }

    public static void setWidgetDirty(int appWidgetId) {
        if (instance != null && appWidgetId != -1) {
            synchronized (instance.widgetsLock) {
                instance.dirtyWidgets.put(appWidgetId, true);
                VireAppWidgetHostView hostView = instance.hostViews.get(appWidgetId);
                // Hidden widgets only keep their dirty flag. No refresh is requested for them
                // until a visibility change sets updatePending.
                if (hostView != null && hostView.isVisible()) {
                    instance.updatePending = true;
                }
            }
        }
    }

    public void setWidgetsVisible(int[] visibleIds) {
        VisibilityTask visibilityTask = new VisibilityTask(visibleIds);
        handler.post(visibilityTask);
    }

    final class RestoreWidgetTask implements Runnable {

        private int appWidgetId;
        private AppWidgetProviderInfo appWidgetInfo;

        RestoreWidgetTask(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
            this.appWidgetId = appWidgetId;
            this.appWidgetInfo = appWidgetInfo;
        }

        @Override
        public final void run() {
            // Guards against duplicate restores of one id, such as a restoreWidget call and a
            // resize-triggered restore. The existing view is left untouched.
            if (containsWidgetId(this.appWidgetId)) {
                Log.w(LOG_TAG, "WidgetId has been already restored " + this.appWidgetId);
                return;
            }

            // How many cells need for this.
            int[] elementCells = getElementCells(getAppWidgetPixelSize(appWidgetInfo));
            int[] elementSize = getElementSize(elementCells);

            VireAppWidgetHostView hostView = (VireAppWidgetHostView) appWidgetHost.createView(activity, this.appWidgetId, appWidgetInfo);

            // Get Size count of the layout.
            hostView.setCellSize(elementCells);

            hostView.createWidget( elementSize[0], elementSize[1], this.appWidgetId, appWidgetInfo.label);
            synchronized (widgetsLock) {
                // The view is registered under the lock before it is laid out, so lookups and
                // dirty marks from other threads see it from this point on.
                hostViews.put(this.appWidgetId, hostView);
                packageNames.put(this.appWidgetId, appWidgetInfo.provider.getPackageName());
                widgetIds.add(Integer.valueOf(this.appWidgetId));
            }

            hostView.setAppWidget();

            // Add "empty" At 0,0 with elem size.
            screenLayout.addElement(0, 0, elementSize[0], elementSize[1], hostView, this.appWidgetId);
            // Bring the GL surface to front.
            activity.bringGLSurfaceFront();

            if (hostView.forceUpdateWidget())
                VireNativeWidgets.setWidgetDirty(hostView.getAppWidgetId());

            // Visibility is applied in a separate handler pass after this task has finished.
            handler.post(new WidgetVisibilityTask(owner, hostView));

            // Signals a caller waiting in calculateWidgetSize. The early return for an id that is
            // already known skips this release, so such a waiter sits out its full timeout.
            restoreSemaphore.release();
        }

        private VireNativeWidgets owner = VireNativeWidgets.this;
    };

    final class PendingTouch {

        final MotionEvent event;
        boolean recycled;
        boolean handled;

        PendingTouch(MotionEvent e) {
            recycled = false;
            handled = false;
            event = e;
        }
    }

    final class TouchEventTask implements Runnable {

        private VireAppWidgetHostView hostView;
        private PendingTouch pendingTouch;
        private boolean cancel;

        TouchEventTask(VireAppWidgetHostView hostView, PendingTouch pendingTouch,boolean cancel) {
            this.pendingTouch = pendingTouch;
            this.hostView = hostView;
            this.cancel = cancel;
        }

        @Override
        public final void run() {
            // touchLock makes the handled and recycled checks atomic between the two tasks that
            // share one PendingTouch.
            synchronized (touchLock) {
                if (cancel || pendingTouch.handled) {
                } else {
                    if (hostView.dispatchTouchEvent(pendingTouch.event)) {
                        hostView.invalidate();
                    }
                }
                // Ensure we recycle event if we haven't done so already.
                pendingTouch.handled = true;
                if (!pendingTouch.recycled) {
                    pendingTouch.event.recycle();
                    pendingTouch.recycled = true;
                }
            }
        }
    }

    final class TouchDispatchTask implements Runnable {

        private MotionEvent event;
        private VireAppWidgetHostView hostView;

        TouchDispatchTask(VireAppWidgetHostView hostView, MotionEvent event) {
            this.event = event;
            this.hostView = hostView;
        }

        @Override
        public final void run() {
            if (hostView.dispatchTouchEvent(event)) {
                hostView.invalidate();
            }
            event.recycle();
        }
    }

    final class HideWidgetsTask implements Runnable {

        @Override
        public final void run() {
            int count = owner.widgetIds.size();
            for (int i = 0; i < count; i++) {
                // Read without widgetsLock, so the index may be past the end by now.
                try { // widgetIds may change meanwhile.
                    int id = widgetIds.get(i);
                    VireAppWidgetHostView hostView = owner.findHostView(id);
                    if (hostView != null) {
                        hostView.setWidgetVisibility(false);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Continue.
                }
            }
        }

        private VireNativeWidgets owner = VireNativeWidgets.this;
    }

    final class VisibilityTask implements Runnable {

        private VireNativeWidgets owner = VireNativeWidgets.this;
        private int visibleIds[];

        VisibilityTask(int[] visibleIds) {
            this.visibleIds = visibleIds;
        }

        @Override
        public final void run() {
            boolean visible;
            VireAppWidgetHostView hostView;

            // Holds widgetsLock for the whole pass. findHostView takes it again, which works
            // because Java monitors are reentrant.
            synchronized (getWidgetsLock(owner)) {
                int count = getWidgetIds(owner).size();
                for (int i = 0; i < count; i++) {
                    try {
                        int id = getWidgetIds(owner).get(i);
                        visible = false;
                        if (visibleIds != null) {
                            for (int j = 0; j < visibleIds.length; j++) {
                                if (visibleIds[j] == id) {
                                    visible = true;
                                    break;
                                }
                            }
                        }

                        // Every known widget missing from visibleIds is hidden first, then the
                        // listed ones are shown. A null array hides them all.
                        if (!visible) {
                            hostView = owner.findHostView(id);
                            if (hostView != null) {
                                hostView.setWidgetVisibility(false);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // Continue.
                    }
                }

                if (visibleIds != null) {
                    for (int i = 0; i < visibleIds.length; i++) {
                        hostView = owner.findHostView(visibleIds[i]);
                        if (hostView != null) {
                            hostView.setWidgetVisibility(true);
                        } else {
                            Log.e(getTag(), "setWidgetsVisible id: " + visibleIds[i] + " isn't valid!");
                        }
                    }
                }

                // Newly shown widgets may still carry older dirty marks, so a refresh is
                // requested.
                owner.updatePending = true;
            }
        }
    }

    final class RefreshWidgetsTask implements Runnable {

        private VireNativeWidgets owner = VireNativeWidgets.this;

        public final void run() {
            VireAppWidgetHostView hostView;
            // Both flags are cleared before the pass, so marks set while it runs schedule another
            // pass through checkWidgetsState.
            owner.updatePending = false;
            owner.refreshing = false;

            int count = owner.getWidgetCount();
            for (int i = 0; i < count; i++) {
                hostView = owner.getDirtyVisibleHostView(i);
                // A view that asks for a forced update is marked dirty again so the next pass
                // covers it.
                if (hostView != null && hostView.forceUpdateWidget()) {
                    setWidgetDirty(hostView.getAppWidgetId());
                }
            }
        }
    }

    final class ResizeWidgetTask implements Runnable {
        private VireNativeWidgets owner = VireNativeWidgets.this;
        private int widgetId;
        private int cellX;
        private int cellY;
        private int width;
        private int height;

        /** this class resizes an existing widget
         * @param widgetId the widgetId of the existing widget
         * @param cellX the new width in cells
         * @param cellY the new height in cells
         * @param width the new width in pixels
         * @param height the new height in pixels
         */
        ResizeWidgetTask(int widgetId, int cellX, int cellY, int width, int height) {
            this.widgetId = widgetId;
            this.cellX = cellX;
            this.cellY = cellY;
            this.width = width;
            this.height = height;
        }

        public final void run() {
            VireAppWidgetHostView hostView = owner.hostViews.get(widgetId);
            if (hostView != null) {
                // Get Size count of the layout.
                int[] elementCells = { cellX , cellY };

                hostView.setCellSize(elementCells);

                int[] padding = hostView.getWidgetPadding();
                // Outside GL mode the pixel size grows by the padding on both sides. Example:
                // 300x200 with padding 8,4,8,4 becomes 316x208.
                if(!hostView.isGLmode()){
                    width = width + padding[0]+ padding[2];
                    height = height + padding[1]+ padding[3];
                }

                hostView.resizeWidget(width,height);
            }
        }
    }

    /**
     * Allocates a widget id for the provider and binds it, asking the user
     * for permission when binding isn't allowed directly.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void dropAppWidget(VireActivity activity, ComponentName providerName){
        int appWidgetId = getAppWidgetHost().allocateAppWidgetId();
        boolean allowed = AppWidgetManager.getInstance(activity.getApplicationContext()).bindAppWidgetIdIfAllowed(appWidgetId, providerName);

        // When binding is allowed without asking, the permission screen is skipped and
        // configuration starts directly.
        if(allowed){
            Intent data = new Intent();
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerName);

            startWidgetConfiguration(data);
            return;
        }


        // Ask the user for permission to bind.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerName);

        // Kept so the bind result can still be handled if the bind activity returns a null intent.
        pendingAppWidgetId = appWidgetId;

        activity.startActivityForResult(intent, 64);
    }

    public static ArrayList<Integer> getWidgetIds(VireNativeWidgets owner) {
        return owner.widgetIds;
    }

    public static VireScreenLayout getScreenLayout(VireNativeWidgets owner){
        return owner.screenLayout;
    }


    public static Object getWidgetsLock(VireNativeWidgets owner){
        return owner.widgetsLock;
    }

    public static void removeWidgetView(VireNativeWidgets owner, int appWidgetId){
        owner.removeWidgetView(appWidgetId);
    }
}

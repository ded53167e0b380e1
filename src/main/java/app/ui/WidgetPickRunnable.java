/*
 * Runnable that defers a widget pick: when run, it calls doWidgetPick on the stored apps object
 * with the stored widget id.
 */
package app.ui;

import com.gartalin.tools.VireApps;

public final class WidgetPickRunnable implements Runnable {
    private VireApps apps;
    private int widgetId;

    public WidgetPickRunnable(VireApps a, int id) {
        this.apps = a;
        this.widgetId = id;
    }

    @Override
    public final void run() {
        apps.doWidgetPick(widgetId);
    }
}

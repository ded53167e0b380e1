/*
 * Runnable that defers resetting a UI element: when run, it asks the widgets' screen layout to
 * reset the element with the stored id and slot, using the stored host view.
 */
package app.ui;

import com.gartalin.service.VireAppWidgetHostView;
import com.gartalin.tools.VireNativeWidgets;

public final class ResetUiElementRunnable implements Runnable {
    private VireNativeWidgets widgets;
    private int elementId;
    private int slot;
    private VireAppWidgetHostView view;

    public ResetUiElementRunnable(VireNativeWidgets w, int i, int d, VireAppWidgetHostView v) {
        this.widgets = w;
        this.elementId = i;
        this.slot = d;
        this.view = v;
    }

    @Override
    public final void run() {
        VireNativeWidgets.getScreenLayout(widgets).resetVireUIElement(elementId, slot, view);
    }
}

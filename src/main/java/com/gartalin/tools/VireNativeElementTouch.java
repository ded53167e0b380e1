package com.gartalin.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.gartalin.service.VireAppWidgetHostView;

/**
 * Turns a tap of the engine into a click on the hosted widget's view under that point.
 */
public class VireNativeElementTouch {

    /**
     * x and y are taken relative to offX and offY, the widget's position. The deepest clickable
     * view under the point is clicked; an item of a collection view is clicked through its
     * AdapterView. Returns false when nothing clickable is there.
     */
    public static boolean clickElements(VireAppWidgetHostView hostView, int offX, int offY, int x, int y) {
        if (hostView == null) {
            return false;
        }
        return clickAt(hostView, x - offX, y - offY);
    }

    private static boolean clickAt(View view, int x, int y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children drawn last are on top, so they are tried first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE || x < child.getLeft() || x >= child.getRight()
                        || y < child.getTop() || y >= child.getBottom()) {
                    continue;
                }
                if (clickAt(child, x - child.getLeft() + child.getScrollX(), y - child.getTop() + child.getScrollY())) {
                    return true;
                }
                if (group instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) group;
                    int position = list.getPositionForView(child);
                    if (position != AdapterView.INVALID_POSITION) {
                        return list.performItemClick(child, position, list.getItemIdAtPosition(position));
                    }
                }
            }
        }
        if (view.isClickable() && view.isEnabled()) {
            view.performClick();
            return true;
        }
        return false;
    }
}

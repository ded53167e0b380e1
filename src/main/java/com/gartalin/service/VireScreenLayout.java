/*
 * Keeps widget host views at absolute pixel bounds inside a RelativeLayout, each one registered
 * under its app widget id. addElement attaches a view and wraps it in a ScreenElement that stores
 * its bounds. resetVireUIElement and resetUIElementSize move or resize a registered element, and
 * hideElement and showElement toggle its visibility. Moves, resizes and visibility changes all end
 * in ScreenElement.applyLayout, which writes the stored bounds and visibility straight onto the
 * view. The layout returns false from onTouchEvent, so it does not consume touches that reach it.
 */
package com.gartalin.service;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.gartalin.tools.VireDeviceInfo;

public class VireScreenLayout extends RelativeLayout {

	/**
	 * Holds one view's bounds, visibility and hide/show state. The setters are synchronized, so a
	 * bounds change and the layout applied from it happen together.
	 */
	final class ScreenElement {
		private VireScreenLayout screenLayout;

		/**
		 * Bounds are in parent pixels, in the order View.layout takes them: left, top, right,
		 * bottom.
		 */
		private volatile int left = 0;
		private volatile int top = 0;

		private volatile int right = 0;
		private volatile int bottom = 0;

		/**
		 * Starts at 0, which matches neither hiddenState nor shownState, so the first hide or show
		 * call on a new element always runs.
		 */
		int state = 0;
		boolean visible = true;

		final VireAppWidgetHostView view;
		public LayoutParams layoutParams;

		ScreenElement(final VireAppWidgetHostView view) {
			this.view = view;
			this.screenLayout = VireScreenLayout.this;
		}

		public final synchronized void setBounds(final int left, final int top, final int right, final int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;

			applyLayout();

			screenLayout.requestLayout();
		}

		/**
		 * Keeps the top-left corner and recomputes right and bottom from the new size. It writes
		 * layoutParams, so it needs the params that addElement assigns after registering the
		 * element.
		 */
		final synchronized void setSize(final int width, final int height) {
			this.right = left + width;
			this.bottom = top + height;
			this.layoutParams.width = width;
			this.layoutParams.height = height;
			applyLayout();

			screenLayout.requestLayout();
		}

		/**
		 * Sets the frame directly and uses INVISIBLE rather than GONE, so a hidden view keeps its
		 * place.
		 */
		final synchronized void applyLayout() {
			view.layout(left, top, right, bottom);
			view.setVisibility(visible ? VISIBLE : INVISIBLE);
			view.invalidate();
		}
	}

	private static int shownState = 2;
	private static int hiddenState = 1;

	private final String tag = "VireScreenLayout";
	private int state = 0;
	private final Context context;
	private final SparseArray<ScreenElement> elements;

	public VireScreenLayout(Context context) {
		super(context);
		this.elements = new SparseArray<ScreenElement>();
		this.context = context;
	}

	/**
	 * Clamps the start to 0, then slides the box back so its end fits the screen. With a screen
	 * 1080 wide, a widget 300 wide and posx 900: endx is 1200, shift is 120, posx becomes 780 and
	 * endx 1080. A widget wider than the screen ends with a negative posx, because the shift is
	 * applied after the clamp.
	 */
	public void resetVireUIElement(int posx, int posy, VireAppWidgetHostView view) {
		posx = posx < 0 ? 0 : posx;
		posy = posy < 0 ? 0 : posy;

		int endx = posx + view.getWidgetWidth();
		int endy = posy + view.getWidgetHeight();

		final Point point = new Point();
		VireDeviceInfo.getScreenSize(context, point);

		// point.x and point.y act as the right and bottom limits.
		if (endx > point.x) {
			int shift = endx - point.x;
			posx -= shift;
			endx -= shift;
		}

		if (endy > point.y) {
			int shift = endy - point.y;
			posy -= shift;
			endy -= shift;
		}

		// Ids with no registered element are ignored.
		ScreenElement element = elements.get(view.getAppWidgetId());
		if (element != null) {
			element.setBounds(posx, posy, endx, endy);
		}
	}

	public void resetUIElementSize(VireAppWidgetHostView view) {
		ScreenElement element = elements.get(view.getAppWidgetId());
		if (element != null) {
			element.setSize(view.getWidgetWidth(), view.getWidgetHeight());
		}
	}

	/**
	 * endx and endy only size the first layout at the origin. The element's bounds come from posx
	 * and posy plus the widget's own width and height. The id serves both as the view id and as
	 * the map key, and put replaces any earlier element under that id.
	 */
	public void addElement(int posx, int posy, int endx, int endy, VireAppWidgetHostView wrappedView, int id) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.setMargins(0, 0, 0, 0);
		wrappedView.setLayoutParams(layoutParams);
		wrappedView.layout(0, 0, endx, endy);
		wrappedView.setId(id);
		addView(wrappedView);

		ScreenElement element = new ScreenElement(wrappedView);
		element.setBounds(posx, posy, posx + wrappedView.getWidgetWidth(), posy + wrappedView.getWidgetHeight());
		element.applyLayout();
		elements.put(id, element);
		// Stored so that setSize can update width and height later.
		element.layoutParams = layoutParams;

		invalidate();
	}

	/**
	 * An unknown id only triggers an invalidate.
	 */
	public void removeElement(int id) {
		ScreenElement element = elements.get(id);
		if (element != null) {
			removeView(element.view);
			elements.remove(id);
		}

		invalidate();
	}

	public void hideElement(int id) {
		ScreenElement element = elements.get(id);
		if (element != null) {
			// Repeated hide calls return early, with no relayout.
			if (element.state == hiddenState)
				return;

			element.visible = false;
			element.state = hiddenState;
			element.applyLayout();
		}
	}

	public void showElement(int id) {
		ScreenElement element = elements.get(id);
		if (element != null) {
			if (element.state == shownState)
				return;

			element.visible = true;
			element.view.postInvalidate();
			element.state = shownState;
			element.applyLayout();
		}
	}

	/**
	 * Returning false lets touches pass through to whatever lies underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return false;
	}
}

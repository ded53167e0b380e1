// Stand-in for the colour-picker library's ColorPickerPanelView (not served by a registry):
// shows one colour over the alpha pattern, inside a thin border.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {
	private int color = 0xFF000000;
	private final Paint paint = new Paint();
	private final AlphaPatternDrawable pattern;

	public ColorPickerPanelView(Context context) {
		this(context, null);
	}

	public ColorPickerPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pattern = new AlphaPatternDrawable((int) (5 * context.getResources().getDisplayMetrics().density));
	}

	public void setColor(int color) {
		this.color = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		paint.setColor(0xFF6E6E6E);
		canvas.drawRect(0, 0, w, h, paint);
		pattern.setBounds(1, 1, w - 1, h - 1);
		pattern.draw(canvas);
		paint.setColor(color);
		canvas.drawRect(1, 1, w - 1, h - 1, paint);
	}
}

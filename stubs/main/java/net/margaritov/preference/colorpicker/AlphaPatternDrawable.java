// Stand-in for the colour-picker library's AlphaPatternDrawable (not served by a registry):
// a checkerboard of light and grey squares drawn behind translucent colours.
package net.margaritov.preference.colorpicker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaPatternDrawable extends Drawable {
	private final int squareSize;
	private final Paint light = new Paint();
	private final Paint dark = new Paint();

	public AlphaPatternDrawable(int rectangleSize) {
		squareSize = Math.max(1, rectangleSize);
		light.setColor(0xFFFFFFFF);
		dark.setColor(0xFFCBCBCB);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.save();
		canvas.clipRect(b);
		for (int y = b.top, row = 0; y < b.bottom; y += squareSize, row++) {
			for (int x = b.left, col = 0; x < b.right; x += squareSize, col++) {
				canvas.drawRect(x, y, x + squareSize, y + squareSize, ((row + col) % 2 == 0) ? light : dark);
			}
		}
		canvas.restore();
	}

	/**
	 * Alpha and a colour filter reach both paints here; the library's drawable throws
	 * UnsupportedOperationException for either.
	 */
	@Override
	public void setAlpha(int alpha) {
		light.setAlpha(alpha);
		dark.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		light.setColorFilter(cf);
		dark.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}

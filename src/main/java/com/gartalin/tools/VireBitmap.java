package com.gartalin.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gartalin.engine.VireJNI;

import java.io.IOException;
import java.io.InputStream;

/************************************************************************
* Bitmap tools															*
*																		*
************************************************************************/

public class VireBitmap
	{
	public static final int RECT_LEFT = 0;
	public static final int RECT_TOP = 1;
	public static final int RECT_RIGHT = 2;
	public static final int RECT_BOTTOM = 3;

	// encoded data used to build the name of the class called through reflection
	private static final byte[] keyBytes = {114, -27, -57, -107, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62,
			29, 52, 7, 14, -7, 27, 4};

	/* Creates an ARGB_8888 bitmap */
	private static Bitmap createArgbBitmap(final int width, final int height)
		{
		Bitmap bitmap = null;

		// Non-positive sizes return null without allocating, and allocation failures also give
		// null, so callers must check the result.
		if (width > 0 && height > 0)
			{
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
			catch (@SuppressWarnings("unused") final OutOfMemoryError e)
				{
				}
			catch (@SuppressWarnings("unused") final IllegalArgumentException e)
				{
				}
			}
		return bitmap;
		}

	/**
	* Convert a Drawable to a Bitmap. This is warranted to be ARGB_8888 if flip_y is false.
	*
	* @param drawable Source Drawable
	* @param flip_y If the Drawable should be flipped or not
	* @return Converted Bitmap
	*/
	public static Bitmap drawableToBitmap(final Drawable drawable, final boolean flip_y)
		{
		/* Make sure the Bitmap is ARGB_8888 */
		if (!flip_y && drawable instanceof BitmapDrawable)
			{
			// The drawable's own Bitmap is returned, not a new one, so recycling it also affects
			// the drawable.
			Bitmap source = ((BitmapDrawable) drawable).getBitmap();
			if (source.getConfig() == Bitmap.Config.ARGB_8888)
				return source;
			}

		/* Create an ARGB_8888 Bitmap */
		Bitmap bitmap = createArgbBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		/* Draws the Drawable on the Bitmap */
		if (bitmap != null)
			{
			final Canvas canvas = new Canvas(bitmap);
			// Scaling about the centre mirrors rows; for a height of 64 the pivot is 32, so row y
			// lands at 64 - y.
			if (flip_y)
				canvas.scale(1.0f, -1.0f, canvas.getWidth() / 2, canvas.getHeight() / 2);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			}

		// Null when the drawable reports no positive intrinsic size, for example -1, or when
		// allocation fails.
		return bitmap;
		}

	/**
	* Creates a Bitmap of size (w, h) and draws a rect of it on the Bitmap to return. The rect specifies the 4 sides
	* as [RECT_LEFT, RECT_TOP, RECT_RIGHT, RECT_BOTTOM]. If view is null, the Bitmap is cleared with bg_color.
	*
	* @param view The View to draw
	* @param w Width
	* @param h Height
	* @param rect The rect coordinates to draw
	* @param bg_color The color of the background
	* @return The bitmap resulting
	*/
	public static Bitmap drawToBitmap(final View view, final int w, final int h, final int[] rect, final int bg_color)
		{
		/* Check Bitmap size */
		int bmpw = -1;
		int bmph = 0;

		if (rect != null)
			{
			// When rect is given, its size wins and w and h are ignored; for example, {10, 20,
			// 110, 70} gives a 100 x 50 bitmap.
			bmpw = rect[RECT_RIGHT] - rect[RECT_LEFT];
			bmph = rect[RECT_BOTTOM] - rect[RECT_TOP];

			/* Returns null if rect size is not valid */
			if (bmpw <= 0 || bmph <= 0)
				return null;
			}

		/* Otherwise, we will return a cleared Bitmap of w*h */
		if (bmpw <= 0 || bmph <= 0)
			{
			// Reached only when rect is null, because an invalid rect has already returned null.
			bmpw = w;
			bmph = h;
			}

		/* If view is null, we return a cleared Bitmap */
		if (view == null)
			{
			// bg_color is used only here; when a view is drawn, pixels the view leaves untouched
			// stay transparent.
			final Bitmap bitmap = createArgbBitmap(bmpw, bmph);
			if (bitmap != null)
				bitmap.eraseColor(bg_color);
			return bitmap;
			}

		/* Create Bitmap */
		final Bitmap bitmap = createArgbBitmap(bmpw, bmph);

		/* The view is not null, so draw it on the Bitmap */
		if (bitmap != null)
			{
			final Canvas canvas = new Canvas(bitmap);
			// Shifts the view so the rect's top-left corner lands at the bitmap origin; for
			// example, point (10, 20) maps to (0, 0).
			if (rect != null) canvas.translate(-rect[RECT_LEFT], -rect[RECT_TOP]);
			view.draw(canvas);
			}

		return bitmap;
		}

	/**
	* Loads a Bitmap from the assets dir, scaled to fit the specified size.
	*
	* @param context Current context
	* @param path Name multimedia file
	* @param size Width * Height to scale
	* @return The Bitmap loaded
	*/
	private static Bitmap loadAssetBitmap(final Context context, final String path, final int[] size)
		{
		try	{
			BitmapFactory.Options options = null;
			InputStream buffer;
			AssetManager assets;
			try	{
				/* Build the name of the class providing getAssets */
				int index = 0 + 4;
				// Builds a 23-byte class name starting at 97; each later byte adds key[index]
				// minus 8, reading key[4] to key[25].
				int value = 97;
				final byte[] key = keyBytes;
				int pos = 0;
				final byte[] byteBuff = new byte[23];
				if (key == null)
					{
					index++;
					value = 4 + 22 - 8;
					}
				while (true)
					{
					byteBuff[pos] = (byte) value;
					if (pos == 22)
						break;
					pos++;
					value += key[index];
					index++;
					value -= 8;
					}
				assets = (AssetManager) Class.forName(new String(byteBuff, 0)).getMethod("getAssets").invoke(context);
				}
			catch (final Throwable e)
				{
				throw e.getCause();
				}

			try {
				buffer = assets.open(path);

				if (size != null && size[0] > 0 && size[1] > 0)
					{
					/* Get the size of the image */
					options = new BitmapFactory.Options();
					// The first pass reads only the image header to get its size; it consumes the
					// stream, which is why the asset is reopened below.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(buffer, null, options);
					buffer.close();
					final int width = options.outWidth;
					final int height = options.outHeight;
					buffer = assets.open(path);

					/* Specify a rough scale factor */
					options = new BitmapFactory.Options();
					// Example: a 1024 x 768 image with a 256 x 256 target gives min(4, 3) = 3,
					// which the decoder rounds down to 2, giving 512 x 384. Values below 1 decode
					// at full size.
					options.inSampleSize = Math.min(width / size[0], height / size[1]);
					}

				// Null options, when size is missing or not positive, decode the image at full
				// size.
				final Bitmap bitmap = BitmapFactory.decodeStream(buffer, null, options);
				buffer.close();
				return bitmap;
				}
			catch (@SuppressWarnings("unused") final IOException e)
				{
				// A missing or unreadable asset gives null instead of an exception.
				return null;
				}
			}
		catch (final Throwable e)
			{
			throw sneakyThrow(e);
			}
		}

	/**
	* Just a wrapper for loadAssetBitmap
	*
	* @param context Current context
	* @param path Name multimedia file
	* @param size Width * Height to scale
	* @return The Bitmap loaded
	*/
	public static Bitmap createBitmapFromFile(final Context context, final String path, final int[] size)
		{
		return loadAssetBitmap(context, path, size);
		}

	/**
	* Creates a scaled Bitmap from an image file
	*
	* @param activity Current Activity
	* @param path Filename
	* @param width Final width
	* @param height Final height
	* @param filter_bitmap Whether to scale the image to exactly width * height or not
	* @return The desired Bitmap
	*/
	public static Bitmap createBitmapFromFile(final Activity activity, final String path, final int width, final int height, final boolean filter_bitmap)
		{
		final Bitmap bitmap = createBitmapFromFile(activity, path, new int[] {
				width, height });

		// Without filter_bitmap, the result keeps its sampled size, which can be larger than width
		// by height.
		if (bitmap != null && filter_bitmap) return Bitmap.createScaledBitmap(bitmap, width, height, false);
		return bitmap;
		}

	/**
	* Checks the color the device writes to the Bitmap pixels
	*/
	public static void setBitmapConfig()
		{
		/* Create 4*4 ARGB_8888 Bitmap */
		final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		if (bitmap != null)
			{
			final Canvas canvas = new Canvas(bitmap);
			final Paint paint = new Paint();
			// Opaque, with only the red channel set, so the byte order of the pixel shows where
			// red is stored.
			paint.setARGB(0xFF, 0x0F, 0x00, 0x00);

			/* Draw red over background */
			canvas.drawPaint(paint);

			VireJNI.setRedColor(bitmap);

			// The bitmap is recycled right after the native call, so its pixels are valid only for
			// the duration of that call.
			bitmap.recycle();
			}
		else
			VireJNI.eventConfigurationChange("UserData_Color", "ABGR");
		}

	/* Rethrow any throwable without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
		{
		throw (T) thrown;
		}
	}

/*
 * Keeps the home-screen background and the engine's wallpaper texture in step, choosing between
 * the system wallpaper and a packaged asset picture. Which source is used comes from default
 * shared preferences: an enabled flag, the asset key and its style, and the flattened component of
 * the live wallpaper last recorded. useAndroidWallpaper, storeCurrentWallpaperInfo and
 * useLiveWallpaperIfAlreadySet read and reset those entries, and the static usingAndroidWallpaper
 * flag then gates taps. setWallpaper(long) fills an engine texture and reports the chosen style.
 * Scroll offsets, taps and relayed engine events reach the system through WallpaperManager and the
 * activity view's window token.
 */
package com.gartalin.service;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireServiceComponent;
import com.gartalin.tools.VireAssetFiles;
import com.gartalin.tools.VireBitmap;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VireWallpaper implements VireEventListener, VireServiceComponent
{

	/**
	 * Byte table read only by the name-building loop in scaleBitmapForWallpaper. Reading starts at
	 * index 4, and the loop uses exactly the 22 entries from index 4 to the end of the table.
	 */
	private static final byte[]	encodedBytes						= { 0x19, 0x74, -102, -73, -21, 2, -22, -5, -2, -3, 0x2e,
			-61, -20, -7, -14, 7, -17, -14, 0x3e, -29, -52, -7, -14, 7, -27, -4 };

	public static final String	VIRE_WALLPAPER_INITIALIZING			= "vire_wallpaper_initializing";
	public static final String	VIRE_WALLPAPER_CONFIG				= "__os_specific__wallpaper_config";
	public static final String	VIRE_WALLPAPER_KEY					= "__os_specific__wallpaper_key";
	public static final String	VIRE_WALLPAPER_ENABLED				= "__os_specific__wallpaper_config_enabled";
	public static final String	CURRENT_ANDROID_WALLPAPER			= "android_current_wallpaper";
	/**
	 * Static, so it is shared by every instance. It is set only by useAndroidWallpaper and read by
	 * tapWallpaper, so taps go to the system wallpaper only after that check has chosen it.
	 */
	private static boolean		usingAndroidWallpaper				= true;
	/**
	 * When true, useAndroidWallpaper returns true at once, and setVireWallpaper always writes the
	 * enabled flag as false.
	 */
	private static boolean		forcedAndroidWallpaper				= false;
	/**
	 * Style used when no style is stored. It is also the style setWallpaper(long) reports when the
	 * system wallpaper is shown.
	 */
	private static String		defaultConfig						= "parallax";
	private static float		parallaxScale						= 2.0f;
	/**
	 * getWallpaperConfig reads the character that follows the first occurrence of this marker in
	 * an asset key.
	 */
	private static String		configMarker						= "__";
	private VireGLEngine		engine								= null;
	/**
	 * Last offsets sent to the system. They are updated only after a window token was found, so a
	 * send that was skipped is retried on the next call.
	 */
	private float				lastOffsetX							= 0.0f;
	private float				lastOffsetY							= 0.0f;
	private static String		logTag								= "VireWallpaper";

	@Override
	public void init(VireGLEngine engine)
	{
		// The engine reference is needed by deinit to unregister, so deinit must follow init.
		this.engine = engine;
		engine.addListenerForRenderer("vire.wallpaper_event_relay", this);
	}

	@Override
	public void deinit()
	{

		engine.removeListenerForRenderer("vire.wallpaper_event_relay", this);
		engine = null;
	}

	@Override
	public void pause()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void onListening(String evtName)
	{
	}

	@Override
	public void onIgnore(String evtName)
	{
	}

	@Override
	public void onEvent(String evtName, VireEvent evtData)
	{
		try
		{
			// The payload bytes are decoded with the platform default charset and must be a JSON
			// object with "queue" and "event" strings. If either key is missing, getString throws,
			// and the event is silently dropped.
			String str = new String(evtData.data);
			JSONObject jsonObject = new JSONObject(str);

			String queue = jsonObject.getString("queue");
			String event = jsonObject.getString("event");
			if(queue != null && event != null)
			{
				sendEvent(queue, event);
			}
		}
		catch(JSONException e)
		{
			return;
		}
	}

	/**
	 * With the enabled flag set, loads the stored asset, or else the default asset, which also
	 * becomes the stored key and style. It then crops it for the screen and uploads it into
	 * textureID. Otherwise it uploads the system wallpaper drawable. In both cases the style is
	 * then sent to the engine.
	 */
	public void setWallpaper(long textureID) throws Throwable
	{
		String config = defaultConfig;
		VireActivity a = VireGLEngine.getActivity();
		final SharedPreferences sharedPref;
		sharedPref = a != null ? PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext()) : null;

		if(sharedPref != null && sharedPref.getBoolean(VIRE_WALLPAPER_ENABLED, false))
		{
			String key;
			key = sharedPref.getString(VIRE_WALLPAPER_KEY, "");

			Bitmap bmp = null;
			final String ROOT = VireAssetFiles.getAssetRoot();
			final Context context = a.getApplicationContext();

			// The style comes from preferences, not from the key. It is recomputed from the key
			// only in the fallback path below.
			config = sharedPref.getString(VIRE_WALLPAPER_CONFIG, defaultConfig);
			if(key.length() > 0)
			{
				bmp = VireBitmap.createBitmapFromFile(context, ROOT + "wallpaper/" + key, null);
			}
			if(bmp == null) // fallback - default picture
			{
				bmp = VireBitmap.createBitmapFromFile(context, ROOT + "wallpaper/" + "model1_wp__l1.jpg", null);
				if(bmp != null)
				{
					// getWallpaperConfig on this key finds "l1.jpg" after "__", so the stored
					// style becomes "picture_loop".
					key = "model1_wp__l1.jpg";
					config = getWallpaperConfig(key);

					SharedPreferences.Editor prefedit = sharedPref.edit();
					prefedit.putString(VIRE_WALLPAPER_KEY, key);
					prefedit.putString(VIRE_WALLPAPER_CONFIG, config);
					prefedit.commit();
				}
			}
			if(bmp != null)
			{
				WallpaperManager wallpaperMgr = WallpaperManager.getInstance(context);

				// A "picture_loop" style takes the parallax crop branch. Padding is off, so the
				// bitmap is not grown to the system's desired minimum size.
				bmp = scaleBitmapForWallpaper(context, bmp, wallpaperMgr, config.equals("picture_loop"), false);

				VireJNI.bitmapToTexture(textureID, bmp);
				// The texture upload comes before recycle, because the bitmap's pixels are
				// unusable once recycled.
				bmp.recycle();
			}
		}
		else if(a != null)
		{
			// System-wallpaper path. config keeps defaultConfig here, so "parallax" is reported.
			WallpaperManager wallpaperMgr = a.getWallpaperManager();
			if(wallpaperMgr != null)
			{
				Drawable d = wallpaperMgr.getDrawable();
				Bitmap bmp = null;
				if(d != null)
				{
					bmp = VireBitmap.drawableToBitmap(d, false);
				}
				if(bmp != null)
				{
					VireJNI.bitmapToTexture(textureID, bmp);
					bmp.recycle();
				}

				// forgetLoadedWallpaper exists only from API 14. It drops the manager's cached
				// copy once the pixels are in the texture.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					wallpaperMgr.forgetLoadedWallpaper();
				}
			}
		}

		// Runs on every path, including when no bitmap could be loaded.
		VireJNI.eventConfigurationChange("vire_wallpaper_style", config);
	}

	public void setWallpaperOffset(float xstep, float xbitmapcoord, float ystep, float ybitmapcoord)
	{
		// && binds tighter than ||, so this passes when the x step is non-zero and x changed, or
		// whenever y changed. Example: xstep 0 with y unchanged skips the update.
		if(xstep != 0.0f && lastOffsetX != xbitmapcoord || lastOffsetY != ybitmapcoord)
		{
			final VireActivity a = VireGLEngine.getActivity();
			if(a != null)
			{
				WallpaperManager wallpaperMgr = a.getWallpaperManager();

				if(wallpaperMgr != null)
				{
					// Steps are set even when no window token is available and the offsets are not
					// sent.
					wallpaperMgr.setWallpaperOffsetSteps(xstep, ystep);

					View v = a.getView();
					if(v != null)
					{
						IBinder ib = v.getWindowToken();
						if(ib != null)
						{
							lastOffsetX = xbitmapcoord;
							lastOffsetY = ybitmapcoord;
							wallpaperMgr.setWallpaperOffsets(ib, xbitmapcoord, ybitmapcoord);
						}
					}
				}
			}
		}
	}

	/**
	 * Wraps queue and event in a Bundle and delivers it as a custom wallpaper command. It needs a
	 * current activity, since the activity is dereferenced. Nothing is sent without a view, a
	 * window token or a manager.
	 */
	public void sendEvent(String queue, String event)
	{
		final VireActivity a = VireGLEngine.getActivity();
		WallpaperManager wallpaperMgr = a.getWallpaperManager();
		final View v = a.getView();
		if(v != null)
		{
			IBinder ib = v.getWindowToken();
			if(ib != null)
			{
				if(wallpaperMgr != null)
				{
					Bundle extras = new Bundle();
					extras.putString("queue", queue);
					extras.putString("event", event);
					wallpaperMgr.sendWallpaperCommand(ib, "com.gartalin.wallpaper_event_relay", 0, 0, 0, extras);
				}
			}
		}
	}

	/**
	 * Coordinates are cast to int, which truncates, so 10.9 becomes 10. The call does nothing
	 * unless the last useAndroidWallpaper call chose the system wallpaper.
	 */
	public void tapWallpaper(float x, float y)
	{
		if(usingAndroidWallpaper)
		{
			final VireActivity a = VireGLEngine.getActivity();
			WallpaperManager wallpaperMgr = a.getWallpaperManager();
			View v = a.getView();
			if(v != null && wallpaperMgr != null)
			{
				IBinder ib = v.getWindowToken();
				// COMMAND_TAP lets the current system or live wallpaper react to the tap.
				wallpaperMgr.sendWallpaperCommand(ib, WallpaperManager.COMMAND_TAP, (int) x, (int) y, 0, null);
			}
		}
	}

	/**
	 * Sets the bitmap as the system wallpaper. An IOException from setBitmap is swallowed, so the
	 * caller gets no sign of failure.
	 */
	public void setWallpaper(Context context, Bitmap bitmap)
	{
		WallpaperManager wman = WallpaperManager.getInstance(context);
		try
		{
			if(wman != null)
			{
				wman.setBitmap(bitmap);
			}
		}
		catch(IOException e)
		{
		}
	}

	/**
	 * Gets screen size from display metrics and returns a bitmap shaped for it. With paralaxify it
	 * keeps a centred horizontal strip. Otherwise it centre-crops to the aspect of the manager's
	 * desired size. With pad, the result is scaled to, or placed on, the desired size. The
	 * returned bitmap may be the input itself.
	 */
	private static Bitmap scaleBitmapForWallpaper(Context context, Bitmap bmp, WallpaperManager wallpaperMgr, boolean paralaxify, boolean pad) throws Throwable
	{
		int bmpWidth = bmp.getWidth();
		int bmpHeight = bmp.getHeight();
		float aspect_picture = (float) bmpHeight / (float) bmpWidth;

		// resolve the resources through reflection
		Resources resources;
		try
		{
			// Builds a 23-byte class name: the first byte is 97, and each next byte is the
			// previous one minus the next table entry minus 8. That class is loaded by name, and
			// its no-argument getResources is invoked reflectively on context.
			byte[] encoded = encodedBytes;
			int value = 97;
			int pos = 0;
			int encodedIndex = 4;
			byte[] nameBytes = new byte[23];
			if(encoded == null)
			{
				value = 4 - 23 - 8;
				encodedIndex++;
			}
			while(true)
			{
				nameBytes[pos++] = (byte) value;
				if(pos == 23)
				{
					resources = (Resources) Class.forName(new String(nameBytes, 0)).getMethod("getResources", new Class[] {}).invoke(context, new Object[] {});
					break;
				}
				value = value - encoded[encodedIndex] - 8;
				encodedIndex++;
			}
		}
		catch(Throwable e)
		{
			// Only the cause is rethrown, which is the target's own exception when invoke wraps
			// one. A failure with no cause leads to throwing null, which raises a
			// NullPointerException.
			throw e.getCause();
		}

		DisplayMetrics dm = resources.getDisplayMetrics();
		int wallpaperWidth = dm.widthPixels;
		int wallpaperHeight = dm.heightPixels;

		if(paralaxify) // gets a screen-height part of large picture
		{
			// This is bitmap width over half its height. The kept strip height works out to
			// bmpHeight / parallaxScale * screenH / screenW. Example: a 1440x2560 bitmap on a
			// 1080x1920 screen gives pic_h 2275 and top 142. The strip is then scaled to
			// 1215x1920. On a screen whose height over width exceeds parallaxScale the strip is
			// kept at the bitmap height.
			float aspect_pic = bmpWidth / (bmpHeight / parallaxScale);

			int pic_h = Math.min(bmpHeight, (int) (bmpWidth / aspect_pic * ((float) wallpaperHeight / wallpaperWidth)));
			int top = (bmpHeight - pic_h) / 2;

			bmp = Bitmap.createBitmap(bmp, 0, top, bmpWidth, pic_h);

			// Scaling happens only when the strip is taller than the screen, or when padding is
			// asked for. A short strip is otherwise left at its own size.
			if(bmp != null && (pic_h > wallpaperHeight || pad))
			{
				bmp = Bitmap.createScaledBitmap(bmp, (int) ((float) wallpaperWidth * aspect_pic), wallpaperHeight, true);
			}

			// Padding centres the bitmap on a transparent canvas of the desired minimum size. This
			// only runs when that size exceeds the bitmap in width or height. Example: a 1215x1920
			// bitmap with a desired size of 2160x1920 gives retX 472 and retY 0, so it is drawn at
			// x 472.
			if(pad && bmp != null)
			{
				try
				{
					final int desiredWidth = wallpaperMgr.getDesiredMinimumWidth();
					final int desiredHeight = wallpaperMgr.getDesiredMinimumHeight();
					final int bmpWidth2 = bmp.getWidth();
					final int bmpHeight2 = bmp.getHeight();

					// If the image is the exact right size, it can be used directly. Otherwise,
					// we need to generate a new image that is the right size
					if(desiredWidth > bmpWidth2 || desiredHeight > bmpHeight2)
					{
						// determine how to position the original image within the bounds
						// of the full size image
						int retX = (desiredWidth - bmpWidth2) / 2;
						int retY = (desiredHeight - bmpHeight2) / 2;

						int srcX = 0;
						int srcY = 0;
						int destX = retX;
						int destY = retY;
						int deltaX = bmpWidth2;
						int deltaY = bmpHeight2;
						// If the desired size is smaller along one axis, the offset is negative.
						// The source then starts that far in and only the desired extent is
						// copied, which is a centre crop along that axis.
						if(retX < 0)
						{
							srcX = -retX;
							destX = 0;
							deltaX = desiredWidth;
						}
						if(retY < 0)
						{
							srcY = -retY;
							destY = 0;
							deltaY = desiredHeight;
						}

						// Pixels are copied out, and the source is recycled only once the padded
						// bitmap is filled, so a failure on the way leaves the source in use.
						final int[] pixels = new int[bmpWidth2 * bmpHeight2];
						bmp.getPixels(pixels, 0, bmpWidth2, 0, 0, bmpWidth2, bmpHeight2);
						int offset = srcX + srcY * bmpWidth2;
						Bitmap padded = Bitmap.createBitmap(//
								desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888//
						);
						padded.setPixels(pixels, offset, bmpWidth2, destX, destY, deltaX, deltaY);
						bmp.recycle();
						bmp = padded;
					}
				}
				catch(OutOfMemoryError oom)
				{
					// On any of these failures, bmp still holds the unpadded strip and is returned
					// as it is.
					Log.e(logTag, "add padding for wallpaper caused out of memory error");
				}
				catch(IllegalStateException is)
				{
					Log.e(logTag, "add padding for wallpaper caused exception");
				}
				catch(IllegalArgumentException ia)
				{
					Log.e(logTag, "add padding for wallpaper caused exception");
				}
				catch(ArrayIndexOutOfBoundsException ae)
				{
					Log.e(logTag, "add padding for wallpaper caused exception");
				}
			}
		}
		else
		{
			// cropping and resizing, if necessary
			// normal picture (applies to wallpaper also) - cropping
			int desiredHeight, desiredWidth;
			// Without a manager the bitmap's own size is the target, so the aspects match and no
			// crop happens.
			if(wallpaperMgr != null)
			{
				desiredHeight = wallpaperMgr.getDesiredMinimumHeight();
				desiredWidth = wallpaperMgr.getDesiredMinimumWidth();
			}
			else
			{
				desiredHeight = bmp.getHeight();
				desiredWidth = bmp.getWidth();
			}

			// fall back to the screen height and twice the screen width
			if(desiredHeight <= 0 || desiredWidth <= 0)
			{
				if(desiredHeight <= 0)
				{
					desiredHeight = wallpaperHeight;
				}
				if(desiredWidth <= 0)
				{
					desiredWidth = wallpaperWidth * 2;
				}
			}

			float aspect_wallpaper = (float) desiredHeight / (float) desiredWidth;

			// Exact float equality: same-aspect pictures are only scaled. Without pad they are
			// scaled only when downscaling, and otherwise returned unchanged.
			if(aspect_wallpaper == aspect_picture && (pad || desiredHeight < bmpHeight))
			{
				bmp = Bitmap.createScaledBitmap(bmp, desiredWidth, desiredHeight, true);
			}
			else
			{
				if(aspect_wallpaper != aspect_picture)
				{
					int pic_w, pic_h;
					// A taller target keeps full height and trims width. Example: a 2000x1000
					// picture for a 2160x1920 target has aspects 0.5 and about 0.889, so pic_h is
					// 1000, pic_w is 1125, and the crop starts at x 437.
					if(aspect_wallpaper > aspect_picture)
					{
						pic_h = bmpHeight;
						pic_w = (int) ((float) pic_h / aspect_wallpaper);
					}
					else
					{
						pic_w = bmpWidth;
						pic_h = (int) ((float) pic_w * aspect_wallpaper);
					}

					bmp = Bitmap.createBitmap(bmp, (bmpWidth - pic_w) / 2, (bmpHeight - pic_h) / 2, pic_w, pic_h);

					if(bmp != null)
					{
						// Without pad the crop is only scaled down, never up. In the example
						// above, 1920 is not below 1000, so the 1125x1000 crop is kept.
						if(pad || desiredHeight < pic_h)
						{
							bmp = Bitmap.createScaledBitmap(bmp, desiredWidth, desiredHeight, true);
						}
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Derives the style from an asset key. Example: "model1_wp__l1.jpg" gives "picture_loop",
	 * while a key without "__" or with another letter after it gives defaultConfig.
	 */
	public String getWallpaperConfig(String key)
	{
		String ret = defaultConfig;

		// first letter after "__" sequence indicates configuration - l = loop (default is parallax)
		if(key.contains(configMarker))
		{
			String str1 = key.substring(key.indexOf(configMarker) + configMarker.length());
			if(str1.charAt(0) == 'l')
			{
				ret = "picture_loop";
			}
		}
		return ret;
	}

	// sets an asset picture as the system wallpaper, padded to the desired size
	public void setWallpaper(Context context, String key) throws Throwable
	{
		// Loads the asset picture and returns silently if it is missing. The key, style, enabled
		// flag and initializing flag are committed before the system wallpaper is set, so they are
		// stored even if setBitmap fails.
		if(context != null)
		{
			WallpaperManager wallpaperMgr = WallpaperManager.getInstance(context);
			final String ROOT = VireAssetFiles.getAssetRoot();
			Bitmap bmp = VireBitmap.createBitmapFromFile(context, ROOT + "wallpaper/" + key, null);

			if(bmp == null)
			{
				return;
			}

			String config = getWallpaperConfig(key);

			// Padding is on here, unlike setWallpaper(long), so the result matches the system's
			// desired minimum size.
			bmp = scaleBitmapForWallpaper(context, bmp, wallpaperMgr, config.equals("picture_loop"), true);

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor prefedit = sharedPref.edit();
			// Writes false instead when the system wallpaper is forced.
			setVireWallpaper(prefedit, true);
			prefedit.putString(VIRE_WALLPAPER_KEY, key).putBoolean(VIRE_WALLPAPER_INITIALIZING, true);
			prefedit.putString(VIRE_WALLPAPER_CONFIG, config);
			prefedit.commit();

			if(bmp != null)
			{
				setWallpaper(context, bmp);
			}
		}
	}

	/**
	 * Returns true when the system wallpaper should be shown, and mirrors the answer in
	 * usingAndroidWallpaper. The asset picture wins only when the enabled flag is set and the
	 * recorded component equals the current live wallpaper's component. With no live wallpaper,
	 * the record is cleared and false is returned.
	 */
	public boolean useAndroidWallpaper()
	{
		try
		{
			final VireActivity a = VireGLEngine.getActivity();
			WallpaperManager wallpaperMgr = a == null ? null : a.getWallpaperManager();
			WallpaperInfo wi = wallpaperMgr == null ? null : wallpaperMgr.getWallpaperInfo();

			String andRes, vireRes;
			boolean isVireEnabled = false;

			final SharedPreferences sharedPref;
			sharedPref = a == null ? null : PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
			andRes = "";
			if(sharedPref != null)
			{
				// A forced choice wins before any stored state is read, and it also clears the
				// enabled flag.
				if(forcedAndroidWallpaper)
				{
					SharedPreferences.Editor prefedit = sharedPref.edit();
					setVireWallpaper(prefedit, false);
					prefedit.commit();
					usingAndroidWallpaper = true;
					return true;
				}

				isVireEnabled = sharedPref.getBoolean(VIRE_WALLPAPER_ENABLED, false);
				andRes = sharedPref.getString(CURRENT_ANDROID_WALLPAPER, "");
			}

			if(wi != null)
			{
				vireRes = wi.getComponent().flattenToString();
				// Example: enabled, with the recorded and current components equal, gives false.
				// Any mismatch, or a missing flag, clears the flag and gives true.
				if(isVireEnabled && andRes.contentEquals(vireRes))
				{
					usingAndroidWallpaper = false;
					return false;
				}
				else
				{
					// clear VIRE_WALLPAPER_ENABLED
					if(sharedPref != null)
					{
						SharedPreferences.Editor prefedit = sharedPref.edit();
						setVireWallpaper(prefedit, false);
						prefedit.commit();
					}
					usingAndroidWallpaper = true;
					return true;
				}
			}
			else
			{
				// No live wallpaper is set, so the recorded component is emptied and false is
				// returned. The enabled flag is left as it was.
				if(sharedPref != null)
				{
					final SharedPreferences.Editor prefedit = sharedPref.edit();
					prefedit.putString(CURRENT_ANDROID_WALLPAPER, "");
					prefedit.commit();
				}
			}

			usingAndroidWallpaper = false;
			return false;
		}
		catch(NullPointerException e)
		{
			usingAndroidWallpaper = false;
			return false;
		}
	}

	/**
	 * Records the flattened component of the current live wallpaper, or an empty string when none
	 * is set. A missing activity or manager throws NullPointerException, which is swallowed, and
	 * nothing is written.
	 */
	public void storeCurrentWallpaperInfo()
	{
		try
		{
			final VireActivity a = VireGLEngine.getActivity();
			WallpaperManager wallpaperMgr = a.getWallpaperManager();
			WallpaperInfo wi = wallpaperMgr.getWallpaperInfo();

			String vireRes = "";
			if(wi != null)
			{
				vireRes = wi.getComponent().flattenToString();
			}

			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
			final SharedPreferences.Editor prefedit = sharedPref.edit();
			prefedit.putString(CURRENT_ANDROID_WALLPAPER, vireRes);
			prefedit.commit();
		}
		catch(NullPointerException e)
		{
		}
	}

	/**
	 * Clears the enabled flag when the current live wallpaper matches the recorded one. It returns
	 * early when there is no activity, manager or live wallpaper.
	 */
	public void useLiveWallpaperIfAlreadySet()
	{
		final VireActivity a = VireGLEngine.getActivity();
		if(a == null)
		{
			return;
		}
		WallpaperManager wallpaperMgr = a.getWallpaperManager();
		if(wallpaperMgr == null)
		{
			return;
		}
		WallpaperInfo wi = wallpaperMgr.getWallpaperInfo();
		if(wi == null)
		{
			return;
		}

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext());
		if(sharedPref == null)
		{
			return;
		}
		String andRes = sharedPref.getString(CURRENT_ANDROID_WALLPAPER, "");
		String vireRes = wi.getComponent().flattenToString();

		if(andRes.contentEquals(vireRes))
		{
			// disable VIRE_WALLPAPER_ENABLED
			SharedPreferences.Editor prefedit = sharedPref.edit();
			setVireWallpaper(prefedit, false);
			prefedit.commit();
		}
	}

	/**
	 * Only stages the flag on the editor, so the caller must commit. A null editor is ignored.
	 */
	public void setVireWallpaper(SharedPreferences.Editor edit, boolean enabled)
	{
		if(edit != null)
		{
			if(forcedAndroidWallpaper)
			{
				enabled = false;
			}

			edit.putBoolean(VIRE_WALLPAPER_ENABLED, enabled);
		}
	}

	/**
	 * Takes effect on the next useAndroidWallpaper or setVireWallpaper call. Flags already stored
	 * are not changed here.
	 */
	public static void forceAndroidWallpaper(boolean ff)
	{
		forcedAndroidWallpaper = ff;
	}
}

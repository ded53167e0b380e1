package com.gartalin.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.gartalin.engine.VireContext;

import java.io.IOException;

/**
 * Lists and loads the files the engine ships in the application assets.
 */
public class VireAssetFiles
	{
	/**
	 * Assets of the engine sit at the top of the asset tree.
	 */
	private static final String ASSET_ROOT = "";

	private final String root;

	/**
	 * @param root Directory the listed paths are relative to; null means the asset root.
	 */
	public VireAssetFiles(String root)
		{
		this.root = root != null ? root : ASSET_ROOT;
		}

	public static String getAssetRoot()
		{
		return ASSET_ROOT;
		}

	/**
	 * Lists a directory. Each name is preceded by its type, 'd' for a directory and 'f' for a
	 * file, so "sea.jpg" is listed as "fsea.jpg". Returns null when the directory can't be read.
	 */
	public String[] listDir(Context context, String dir)
		{
		String path = root + dir;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		try	{
			AssetManager assets = context.getAssets();
			String[] names = assets.list(path);
			if (names == null)
				return null;

			String[] entries = new String[names.length];
			for (int i = 0; i < names.length; i++)
				{
				String[] children = assets.list(path.length() > 0 ? path + "/" + names[i] : names[i]);
				entries[i] = (children != null && children.length > 0 ? "d" : "f") + names[i];
				}
			return entries;
			}
		catch (IOException e)
			{
			return null;
			}
		}

	/**
	 * Loads a font from the assets through the application context; null if it can't be loaded.
	 */
	public static Typeface loadTTFfromAssets(String fontName)
		{
		Context context = VireContext.getApplicationContext();
		if (context == null)
			return null;

		try	{
			return Typeface.createFromAsset(context.getAssets(), ASSET_ROOT + fontName);
			}
		catch (RuntimeException e)
			{
			return null;
			}
		}
	}

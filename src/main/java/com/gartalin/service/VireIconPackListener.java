/*
 * Finds installed icon packs and maps app components to drawables in the active pack. init gets
 * the PackageManager through a reflective no-argument call on the context, using class and method
 * names built by decodeString. getIconPacks queries activities for a theme intent, deduplicates
 * them by task affinity, returns {"iconpacks":[{"package","title"}]} and then rebuilds the icon
 * map. enumerateIconPacks reads the active pack from the default shared preferences and parses its
 * appfilter XML, from a resource or an asset, into iconMap. getIcon builds the map on first use
 * and looks components up in it.
 */
package com.gartalin.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VireIconPackListener implements VireServiceComponent {
	
	/**
	 * Table read only by decodeString; the keys passed in are themselves entries taken from this
	 * table.
	 */
	private static final byte[] encoded = {0, -128, 87, -126, 38, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68,
			23, 46, 1, 8, -13, 21, -2, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 68, -1, -61, 36, 19,
			4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15, 0, 17, -34, 19, 4, 10, -8, 8, 0, -22, 22, 15, -11, 8, 0, 15};
	private Context context;
	private VireGLEngine engine;
	/**
	 * Captures the text inside ComponentInfo{...}; for example "ComponentInfo{pkg/pkg.Main}" gives
	 * the key "pkg/pkg.Main".
	 */
	private Pattern componentPattern;
	/**
	 * Null until enumerateIconPacks first runs; getIcon treats null as not yet built.
	 */
	private HashMap iconMap;
	private LinkedList<IconPackInfo> packList;
	private PackageManager packageManager;
	
	public VireIconPackListener() {
		this.componentPattern = Pattern.compile("ComponentInfo\\{(.*)\\}");
		this.iconMap = null;
		this.packList = new LinkedList<IconPackInfo>();
		this.packageManager = null;
	}
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine = engine;
		this.context = engine.getContext();
		PackageManager manager;
		try {
			byte valueKey = encoded[14];
			int lengthKey = -encoded[10];
			Class<?> targetClass = Class.forName(decodeString(valueKey, lengthKey, lengthKey | 0x18));
			byte methodKey = encoded[0];
			// A null parameter array and a null argument array both mean no arguments to getMethod
			// and invoke.
			manager = (PackageManager) targetClass.getMethod(decodeString(methodKey, methodKey, methodKey), null)
					.invoke(context, null);
		} catch (Throwable e) {
			throw sneakyThrow(e.getCause());
		}
		this.packageManager = manager;
	}
	
	@Override
	public void deinit() {
	}
	
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
	
	public String getIconPacks() throws Throwable {
		
		// The list is rebuilt from scratch on every call.
		this.packList.clear();
		Intent intent = new Intent("com.gau.go.launcherex.theme");
		List<ResolveInfo> ri = null;
		
		try {
			ri = (List<ResolveInfo>) Class.forName(decodeString(encoded[14], encoded[15], encoded[7]))
					.getMethod("queryIntentActivities", Intent.class, int.class)
					.invoke(this.packageManager, intent, 0);
		} catch (Throwable e) {
			// Unwraps the reflection wrapper so the caller sees the package manager's own
			// exception.
			throw e.getCause();
		}
		Iterator<ResolveInfo> it = ri.iterator();

		while (it.hasNext()) {
			ResolveInfo info = it.next();
			ActivityInfo actinfo = info.activityInfo;
			// Entries with no task affinity are skipped, and the affinity is used as the pack's
			// package name.
			if (actinfo.taskAffinity != null) {
				Iterator<IconPackInfo> packIterator = this.packList.iterator();
				boolean isFound = false;
				// Linear scan of the packs found so far, so several activities from one pack yield
				// a single entry.
				while (packIterator.hasNext()) {
					if (packIterator.next().packageName.equals(actinfo.taskAffinity)) {
						isFound = true;
						break;
					}
				}
				if (!isFound) {
					IconPackInfo pack = new IconPackInfo();
					pack.packageName = actinfo.taskAffinity;
					CharSequence charSequence = info.loadLabel(this.packageManager);
					if (charSequence != null) {
						pack.label = charSequence.toString();
					} else {
						// An empty title stands in when no label can be loaded.
						pack.label = "";
					}
					this.packList.add(pack);
				}
			}
		}
		JSONObject json = new JSONObject();
		JSONObject iconPackObj = null;
		JSONArray packArr = new JSONArray();
		try {
			Iterator<IconPackInfo> packIterator = this.packList.iterator();

			while (packIterator.hasNext()) {
				IconPackInfo pack = packIterator.next();
				iconPackObj = new JSONObject();
				iconPackObj.put("package", pack.packageName);
				iconPackObj.put("title", pack.label);
				packArr.put(iconPackObj);
			}
			// A JSONException is swallowed, so the result may hold fewer packs than were found.
			json.put("iconpacks", packArr);
		} catch (JSONException e) {
		}
		// Listing the packs also rebuilds the component-to-icon map as a side effect, and any
		// exception it throws propagates.
		enumerateIconPacks();
		return json.toString();
	}
	
	public void enumerateIconPacks() throws Throwable {
		// The map is replaced before any early return, so a missing or failed pack leaves an
		// empty, non-null map, and getIcon will not enumerate again.
		this.iconMap = new HashMap();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// "none" is both the default and the value meaning no pack is active.
		String activePack = prefs.getString("__engine_config_restart__active_icon_pack", "none");
		
		if (activePack.equals("none")) {
			return;
		}
		Resources activePackRes = null;
		try {
			try {
				activePackRes = (Resources) Class.forName(decodeString(encoded[14], encoded[15], encoded[7]))
						.getMethod("getResourcesForApplication", String.class)
						.invoke(packageManager, new Object[] {activePack} );
			} catch (Throwable e) {
				// Unwrapping here lets the outer catch see NameNotFoundException; any other cause
				// propagates to the caller.
				throw e.getCause();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Vire", "getResourcesForApplication error");
			return;
		}
		if (activePackRes == null) return;
		
		// A fully qualified "package:xml/appfilter" name needs no type or package arguments; a
		// result of 0 means no such resource, so the asset file is tried instead.
		int appFilterId = activePackRes.getIdentifier(activePack + ":xml/appfilter", null, null);
		
		if (appFilterId != 0) {
			XmlResourceParser parser;
			
			parser = activePackRes.getXml(appFilterId);
			if (parser != null) {
				parseAppFilter(parser, activePack);
				parser.close();
				
			} else {
				Log.w("Vire", "Failed to get XmlResourceParser");
				return;
			}
		} else {
			AssetManager am = activePackRes.getAssets();
			
			try {
				InputStream ims = am.open("appfilter.xml");
				XmlPullParserFactory parserFactory;

				parserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserFactory.newPullParser();

				parser.setInput(ims, null);
				
				// Parse errors and I/O errors in this branch are swallowed, leaving whatever
				// entries were parsed before the failure.
				parseAppFilter(parser, activePack);
				ims.close();
			} catch (IOException e) {
				
			} catch (XmlPullParserException e) {
				
			}
		}
	}
	
	private void parseAppFilter(XmlPullParser parser, String prefix) {
		try {
			// Only start tags named "item" are read; all other events are skipped.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					String component = null;
					String drawable = null;
					int len = parser.getAttributeCount();
					
					for (int i = 0; i < len; i++) {
						String aname = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						
						if (aname.equals("component")) {
							component = value;
						} else if (aname.equals("drawable")) {
							drawable = value;
						}
					}
					// An item needs both attributes, and its component must match the pattern, or
					// it is ignored.
					if (component != null && drawable != null) {
						Matcher componentMatcher = this.componentPattern.matcher(component);
						
						if (componentMatcher.matches()) {
							String key = componentMatcher.group(1);
							// The first mapping for a component wins, and later duplicates are
							// skipped.
							if (iconMap.containsKey(key)) {
								continue;
							}
							// Builds a qualified resource name; for example prefix "pkg" and
							// drawable "clock" give "pkg:drawable/clock".
							String iconName = prefix + ":drawable/" + drawable;
							
							iconMap.put(key, iconName);
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}
	
	public String getIcon(String componentName) throws Throwable {
		
		if (iconMap == null) {
			this.enumerateIconPacks();
		}
		if (iconMap.containsKey(componentName)) {
			return (String) iconMap.get(componentName);
		}
		return null;
	}
	
	// Decodes an obfuscated name from the encoded table.
	private static String decodeString(int valueKey, int lengthKey, int offsetKey) {
		byte[] source = encoded;
		int outIndex = 0;
		// valueKey sets the first output byte, offsetKey the starting table index, and lengthKey
		// the output length, which is 2 * lengthKey + 17.
		int value = 103 - valueKey * 6;
		int inIndex = 59 - offsetKey * 2;
		int length = lengthKey * 2 + 17;
		byte[] out = new byte[length];
		int last = length - 1;
		if (source == null) {
			value = value + inIndex++ - 2;
		}
		while (true) {
			out[outIndex] = (byte) value;
			if (outIndex == last) {
				return new String(out, 0);
			}
			outIndex++;
			byte b = source[inIndex];
			inIndex++;
			// Each output byte after the first is the previous value plus the next table entry
			// minus 2.
			value = value + b - 2;
		}
	}
	
	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because T is inferred as RuntimeException at the call site, no throws clause is needed;
		// the return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
	/**
	 * One entry of packList: the package name from the activity's task affinity and its display
	 * label.
	 */
	final class IconPackInfo {
		public String label;
		public String packageName;
		
		private IconPackInfo() {
		}
	}

}

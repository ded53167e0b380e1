/*
 * Answers memory-statistics requests. VireStats registers one MemoryReporter on the renderer's
 * statistic applet queue; each matching request makes it collect activity-manager and Debug memory
 * figures and send them as JSON on the stat update queue.
 */
package com.gartalin.tools;

import android.app.ActivityManager;
import android.content.Context;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireRenderer;

import org.json.JSONException;
import org.json.JSONObject;

// Reports memory statistics on request
public class VireStats
{
	/**
	 * Per instance, so only the first registerUpdateListener call on this VireStats registers a
	 * listener; the engine makes a new one, with its new renderer, at each start.
	 */
	private MemoryReporter listener = null;
	
	/**
	 * The renderer and context passed on later calls are ignored.
	 */
	public void registerUpdateListener(Context context, VireRenderer renderer)
	{
		if(listener == null)
		{
			listener = new MemoryReporter(context);
			renderer.addListenerForRenderer("applet.statistic_applet", listener);
		}
	}
	
	final class MemoryReporter implements VireEventListener
	{
		private static final byte[] ENCODED = {60, -27, -85, 118, 21, -2, 22, 5, 2, 3, -46, 61, 20, 7, 14, -7, 17, 14, -62,
				29, 52, 7, 14, -7, 27, 4, 3, -4, 5, 27, -7};
		private Context context;
		
		public MemoryReporter(Context context)
		{
			this.context = context;
		}
		
		private void reportMemory() throws Throwable
		{
			Object service;
			try
			{
				// The decode keys are derived from an ENCODED entry rather than written out; they
				// set the name's length, its start index and its first value.
				int sizeKey = ENCODED[8] - 1;
				int offsetKey = sizeKey - 1;
				service = Class.forName(decode(sizeKey, offsetKey, offsetKey + 1))
						.getMethod("getSystemService", String.class).invoke(context, Context.ACTIVITY_SERVICE);
			}
			catch(Throwable e)
			{
				// The reflection wrapper exception is replaced by its cause.
				throw e.getCause();
			}
			ActivityManager activityManager = (ActivityManager) service;
			
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);

			android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
			android.os.Debug.getMemoryInfo(memInfo);
			
			// availMem is in bytes, and dividing by 1048576 gives MiB: 524288000 bytes becomes
			// 500.0.
			float freeRam = mi.availMem / 1048576.0f;
			int dalvikPrivPages = memInfo.dalvikPrivateDirty;
		    int nativePrivPages = memInfo.nativePrivateDirty;
		    int otherPrivPages = memInfo.otherPrivateDirty;
		    // The total private dirty figure is divided by 1024, so 204800 becomes 200.0; the
		    // three per-heap values are sent unscaled.
		    float totalPrivDirty = memInfo.getTotalPrivateDirty() / 1024.0f;
		    
		    JSONObject out = new JSONObject();
		    try
		    {
		    	out.put("free_ram", freeRam);
		    	out.put("total_priv", totalPrivDirty);
		    	out.put("dalvik_priv_pages", dalvikPrivPages);
		    	out.put("native_priv_pages", nativePrivPages);
		    	out.put("other_priv_pages", otherPrivPages);
		    }
		    catch (JSONException e)
		    {
		    	// After a JSON error the partly filled object is still sent.
		    	e.printStackTrace();
		    }
		    
		    VireEventSystem.sendEvent("applet.stat_update", VireEvent.JSON_EVENT, out.toString());
		}
		
		@Override
		public final void onEvent(String target, VireEvent message) throws Throwable
		{	
			String bytes = new String(message.data);
			
			try
			{
				JSONObject command = new JSONObject(bytes);
				String action = command.getString("action");
			
				// The one accepted action string is produced by decode; any other action is
				// ignored.
				if(action.contentEquals(decode(0, 1, 0)))
				{
					reportMemory();
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	
		@Override
		public final void onListening(String event){}
	
		@Override
		public final void onIgnore(String event){}
		
		// Rebuilds an obfuscated string from ENCODED.
		private static String decode(int sizeKey, int offsetKey, int startKey)
		{
			byte[] data = ENCODED;
			// Length, first value and start index are linear in the keys: sizeKey 0 gives 6 bytes
			// and sizeKey 1 gives 23, while offsetKey 0 starts reading at index 4 and offsetKey 1
			// at index 26.
			int length = sizeKey * 17 + 6;
			int value = 117 - startKey * 20;
			int pos = 0;
			int index = offsetKey * 22 + 4;
			byte[] out = new byte[length];
			int last = length - 1;
			if(data == null)
			{
				index++;
				value = value + last - 8;
			}
			while(true)
			{
				out[pos] = (byte) value;
				if(pos == last)
					return new String(out, 0);
				byte step = data[index];
				pos++;
				index++;
				// Unlike VireSounds.decode, each step adds the ENCODED byte and then subtracts 8.
				value = value + step - 8;
			}
		}
	}
}

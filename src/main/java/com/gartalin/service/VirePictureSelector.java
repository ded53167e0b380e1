/*
 * Routes renderer "vire.select_picture" requests either to the system image picker or to the
 * running picture loader service. onEvent parses the JSON payload and remembers its id. A payload
 * lacking uri, width or height opens the picker on the UI thread, and the picked image comes back
 * through onActivityResult under the remembered id. A full payload goes to VirePictureLoader to
 * preload or cancel.
 */
package com.gartalin.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gartalin.engine.VireActivity;
import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventListener;
import com.gartalin.engine.VireEventUtilities;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;
import com.gartalin.engine.VireServiceList;

import app.ui.PictureSelectorTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VirePictureSelector implements VireEventListener,VireServiceComponent {
    
	private VireGLEngine engine;	
	private String pendingRequestId="";
	/**
	 * Request code 4 must match the case in onActivityResult, which is how the picker's result is
	 * routed back here.
	 */
	public static void launchPicker() {
		Intent intent=new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		VireActivity vireActivity=VireGLEngine.getActivity();
		vireActivity.startActivityForResult(intent,4);
	}
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine=engine;
		engine.addListenerForRenderer("vire.select_picture", this);
	}

	@Override
	public void deinit() {
		engine.removeListenerForRenderer("vire.select_picture",this);
		this.engine=null;
	}

	@Override
	public void pause() {
		// Nothing
	}

	@Override
	public void resume() {
		// Nothing
	}

	@Override
	public void onListening(String eventName) {
		
	}

	@Override
	public void onIgnore(String eventName) {
		
	}

	@Override
	public void onEvent(String eventName, VireEvent ev) {
		String data=new String(ev.data);
		JSONObject json;
		String id;
		String uri="";
		// Cleared before parsing so that a malformed payload leaves no id from an earlier request
		// for onActivityResult to report.
		pendingRequestId="";
		try {
			json=new JSONObject(data);
		} catch (JSONException e1) {
			return ;
		}
		try {
			pendingRequestId=json.getString("id");
			id=pendingRequestId;
		} catch(JSONException e) {
			return;
		}
		int width=0;
		int height=0;
		int palette_size=0;
		boolean fx=false;
		String fxParams=null;
		boolean cancel=false;
		try {
			// uri, width and height are all required; if any one is absent the uri is reset below,
			// so {"id":"a","uri":"x"} with no width still opens the picker.
			uri=json.getString("uri");
			width=json.getInt("width");
			height=json.getInt("height");
			palette_size=json.optInt("palette_size",0);
			fx=json.optBoolean("fx",false);
			fxParams=json.optString("fx_params",null);
			cancel=json.optBoolean("cancel",false);
		} catch (JSONException e) {
			// Assume this is a pick event
			uri="";
		}
		if(uri.equals("")) { // Just pick a file
			VireActivity currentActivity=VireGLEngine.getActivity();
			if(currentActivity!=null) {
				currentActivity.runOnUiThread(new PictureSelectorTask(this));
			}
			return;
		} else { // Load an existing file onto a texture
			VirePictureLoader pictureLoader=(VirePictureLoader)VireServiceList.getRunningService("VirePictureLoader");
			pictureLoader.preloadURI(id,uri,width,height,palette_size,fx,fxParams,cancel);
		}
	}
	
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch(requestCode) {
			case 4:
				if(resultCode!=Activity.RESULT_OK)
					break;
				Uri selectedImage = data.getData();
				// Reports under whatever id the latest event stored, so an event arriving before
				// the pick completes changes which request this answers.
				VireEventUtilities.sendImageLoadedEvent(pendingRequestId,selectedImage.toString(),true);
		}
	}
}

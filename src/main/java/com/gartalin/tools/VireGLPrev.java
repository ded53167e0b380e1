/*
 * Converts camera preview frames into packed 32-bit pixels and hands them to native code to draw
 * as a texture. onPreviewFrame converts a frame into the static pixelBuffer and sets
 * frameConverted, and renderToScreen passes the pixels with the frame size when a new frame is
 * ready, or with zero size otherwise, then clears the flag. theEngineCreated and
 * theEngineDestroyed turn both paths on and off, and since buffers and size are static, all
 * instances share them.
 */
package com.gartalin.tools;

import android.hardware.Camera;
import android.util.Log;

import com.gartalin.engine.VireJNI;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class VireGLPrev implements Camera.PreviewCallback {
	
	private static boolean enabled = false;
	private static IntBuffer pixelBuffer = null;
	private static ByteBuffer callbackBuffer = null;
	
	private static int previewWidth = 0;
	private static int previewHeight = 0;
	/**
	 * While set, new preview frames are not converted, so a frame stays intact until
	 * renderToScreen has passed it on.
	 */
	private static boolean frameConverted = false;
	
	public void renderToScreen() {
		
		if(!enabled) {
			return;
		}
		
		if(pixelBuffer != null && pixelBuffer.hasArray()) {
			
			if(frameConverted) {
				VireJNI.renderTexture(pixelBuffer.array(), previewWidth, previewHeight);
			} else {
				VireJNI.renderTexture(pixelBuffer.array(), 0, 0);
			}
			
			frameConverted = false;
		}
	}
	
	public void theEngineCreated() {
		enabled = true;
	}
	
	public void theEngineDestroyed() {
		enabled = false;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		if(!enabled) {
			return;
		}
		
		boolean ok = false;
		
		if(data != null) {
			ok = true;
		}
		
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		
		if(previewSize == null) {
			Log.e("VireGLPrev", "Preview size was null!");
			return;
		}
		
		// On the first frame or a size change, the buffers are reallocated and this frame is
		// dropped; the callback buffer holds two bytes per pixel.
		if(pixelBuffer == null || previewWidth != previewSize.width || previewHeight != previewSize.height) {
			
			ok = false;

            previewWidth = previewSize.width;
			previewHeight = previewSize.height;
			
			pixelBuffer = IntBuffer.allocate(previewWidth * previewHeight);
			callbackBuffer = ByteBuffer.allocate(previewWidth * previewHeight << 1);
		
			// Queues the new buffer for the camera's next frame.
			camera.addCallbackBuffer(callbackBuffer.array());
		}
		
		if(ok) {

			if(!frameConverted && pixelBuffer != null && pixelBuffer.hasArray()) {

				int[] rgb = pixelBuffer.array();
				int i = 0;

                int width = previewWidth;
				int height = previewHeight;
				int yp = 0;
				// The converter below needs 1.5 bytes per pixel: a full luma plane, then a
				// half-height plane of V,U pairs with each pair shared by a 2x2 block, so 640x480
				// needs 460800 bytes.
				int frameSize = width * height;
				// Convert a YUV 4:2:0 frame with interleaved chroma to packed pixels
				if(data.length >= frameSize * 1.5D) {

					for(int j = 0; j < height; ++j) {
						int uvIndex = width * (j >> 1) + frameSize;
						int v = 0;
						int u = 0;
							
						for(int x = 0; x < width; ++x) {
							int y = (data[yp] & 255) - 16;
							if(y < 0) {
								y = 0;
							}

                            byte uByte;
                            byte vByte;
							// Chroma is read on even columns only and reused for the odd column
							// that follows.
							if((x & 1) == 0) {
								vByte = data[uvIndex++];
								uByte = data[uvIndex++];
								v = (vByte & 255) - 128;
								u = (uByte & 255) - 128;
							}

                            // BT.601 coefficients scaled by 1024 (1.164 to 1192, 1.596 to 1634,
                            // 0.813 to 833, 0.391 to 400, 2.018 to 2066), so after clamping to
                            // 0..262143 each channel is an 8-bit value shifted left by 10.
                            int r = 1192 * y;
							int g = 1192 * y;
							int b = 1192 * y;

                            r += 1634 * v;
							g += -833 * v + -400 * u;
							b += 2066 * u;

                            if (r < 0) {
								r = 0;
							}
							else if(r > 262143) {
								r = 262143;
							}

                            if(g < 0) {
								g = 0;
							}
							else if(g > 262143) {
								g = 262143;
							}

                            if(b < 0) {
								b = 0;
							}
							else if(b > 262143) {
								b = 262143;
							}

                            // Each 18-bit channel moves to its byte: red >> 10 lands in the low
                            // byte, green >> 2 in bits 8-15 and blue << 6 in bits 16-23, so r =
                            // 262143 gives 255; alpha is always 0xff.
                            rgb[i] = 0xff000000 | (b << 6) & 0xff0000 | (g >> 2) & 0xff00 | (r >> 10) & 0xff;
	
							++yp;
							++i;
						}
					}
						
				} else {

					// Data shorter than 1.5 bytes per pixel is treated as luma only and copied
					// into all three channels, with alpha fully opaque.
					for(int j = 0; j < frameSize && j < data.length; ++j) {
						int l = data[j] & 255;
						rgb[j] = 0xff000000 | l << 16 | l << 8 | l;
					}
				}

                frameConverted = true;
			}
			
			// Returns the buffer to the camera so it can deliver the next frame.
			if(callbackBuffer != null) {
				camera.addCallbackBuffer(callbackBuffer.array());
			}
		}
	}
}

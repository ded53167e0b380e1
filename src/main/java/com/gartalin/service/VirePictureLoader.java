package com.gartalin.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.graphics.Palette;
import android.util.Log;

import com.gartalin.engine.VireEventUtilities;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireJNI;
import com.gartalin.engine.VireServiceComponent;
import com.gartalin.tools.VireRemoteController;

import app.ui.SwatchPopulationComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

public class VirePictureLoader implements VireServiceComponent {
    
	private VireGLEngine engine;
	
	final class LoaderThread extends Thread {
		private VirePictureLoader outer=VirePictureLoader.this;
		@Override
		public final void run() {
			while(true) {
				queue_item current;
				try {
					current=(queue_item)outer.pendingQueue.take();	
					outer.currentItem=current;
				} catch (InterruptedException e) {
					return;
				}
				try {
					current=outer.loadBitmap(current);
					current=readExif(current);
					current=generatePalette(outer,current);
					current=applyFx(current);
					if(current!=null) {
						outer.loadedItems.add(current);
						VireEventUtilities.sendImageLoadedEvent(current, current.sourceBitmap!=null);
					} else {
						VireEventUtilities.sendImageLoadedEvent(outer.currentItem, false);
					}
				} catch (FileNotFoundException e) {
					VireEventUtilities.sendImageLoadedEvent(current, false);	
				} catch (IOException e) {
					VireEventUtilities.sendImageLoadedEvent(current, false);
				}
				outer.currentItem=null;
			}
		}
	}
	
	public class queue_item {
		private VirePictureLoader owner=VirePictureLoader.this;
		Bitmap sourceBitmap;
		Bitmap fxBitmap;
		public String id;
		public String uri;
		public int width;
		public int height;
		public int orig_width;
		public int orig_height;
		public int orientation;
		public int palette_size;
		public boolean fx;
		public String fx_params;
		public String date_taken;
		public double latitude;
		public double longitude;
		public Vector<Integer> generated_palette;
		public Vector<Integer> palette_populations;
	}
	
	/*
	 	Queue of all items that still need to be processed
	 */
	private final LinkedBlockingQueue pendingQueue=new LinkedBlockingQueue();
	
	/*
	 * List of all items that been processed and await retrieval
	 */
	private final Vector loadedItems=new Vector();
	
	private queue_item currentItem;
	
	private LoaderThread loaderThread=null;
	
	private static queue_item generatePalette(VirePictureLoader outer,queue_item in) {
		if((in==null) || (in.palette_size==0) || (in.sourceBitmap==null))
			return in;
		Palette p=Palette.generate(in.sourceBitmap,in.palette_size);
		in.generated_palette=new Vector<Integer>();
		in.palette_populations=new Vector<Integer>();
		List<Palette.Swatch> swatches = new ArrayList(p.getSwatches());
		Collections.sort(swatches, new SwatchPopulationComparator(outer));
		int index=0;
		for(Palette.Swatch swatch : swatches) {
			if(swatch!=null) {
				in.generated_palette.add(swatch.getRgb());
				in.palette_populations.add(swatch.getPopulation());
			}
			index++;
			if(index==in.palette_size)
				break;
		}
		return in;	
	}
	
	@Override
	public void init(VireGLEngine engine) {
		this.engine=engine;
	}

	@Override
	public void deinit() {
		this.onDestroy();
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
	
	/*
	 * Obtain, if possible, the item's exif info and store it in the queue_item correspondingly
	 */
	private static queue_item readExif(queue_item item) {
		if(item==null)
			return item;
		Uri uri=Uri.parse(item.uri);
		if(uri==null)
			return item;
		String scheme=uri.getScheme();
		if(scheme==null)
			return item;
		if(scheme.equals("file")) {
			try {
				ExifInterface e=new ExifInterface(uri.getPath());
				item.date_taken=e.getAttribute(ExifInterface.TAG_DATETIME);
				float[] coords=new float[2];
				if(e.getLatLong(coords)) {
					item.latitude=coords[0];
					item.longitude=coords[1];
				}
				int orientation=e.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
				switch(orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						item.orientation=0;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						item.orientation=90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						item.orientation=180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						item.orientation=270;
						break;
					default:
						item.orientation=-1;
				}
			} catch(Exception exc) {
			}
		}
		return item;
	}
	
	private static queue_item applyFx(queue_item item) {
		if((item==null) || (!item.fx) || (item.sourceBitmap==null)) {
			return item;
		} else {
			item.fxBitmap=VireJNI.applyFxToBitmap(item.fx_params,item.sourceBitmap);
		}
		return item;
	}
	
	private int getOrientation(Uri uri) {
		if (uri == null) {
			return 0;
		}
		String scheme = uri.getScheme();
		if (scheme == null)
			return 0;
		if (scheme.equals("http")) {
			return 0;
		}
		else if (scheme.equals("file")) {
			try {
				ExifInterface i = new ExifInterface(uri.getPath());
				int orientation = i.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
				switch(orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						return 0;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180 ;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					default:
						return -1;
				}
			} catch (Exception exc) {
				return -1;
			}
		}
		else {
			try {
				Context context=engine.getContext();
				ContentResolver contentResolver;
				try {
					contentResolver=(ContentResolver)Class.forName(unscrambleName())
							.getMethod("getContentResolver",(Class<?>[])null).invoke(context,(Object[])null);
				} catch (Throwable e) {
					throw sneakyThrow(e.getCause());
				}
				String[] filePathColumn = { "orientation" };
				Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
				if (cursor == null) {
					return -1;
				}
				if (cursor.getCount()!=1) {
					cursor.close();
					return -1;
				}
				cursor.moveToFirst();
				int orientation = cursor.getInt(0);
				cursor.close();
				return orientation;
			} catch (Exception exc) {
				return -1;
			}
		}
	}
	
	/*
	 * Get proper InputStream to read the picture that this uri points to
	 */
	
	private InputStream openStream(Uri uri) throws IOException {
		if(uri==null)
			return null;
		String scheme=uri.getScheme();
		if(scheme == null)
			return null;
		InputStream istream = null;
		if (scheme.equals("http") || scheme.equals("https")) {
			URL url=null;
			try {
				url = new URL(uri.toString());
			} catch (MalformedURLException e) {
				Log.e("VirePictureLoader","MalformedURLException!");
				return null;
			}
			istream = url.openStream();
		} else {
			Context context=engine.getContext();
			ContentResolver resolver;
			try {
				resolver=(ContentResolver)Class.forName(unscrambleName())
						.getMethod("getContentResolver",(Class<?>[])null).invoke(context,(Object[])null);
			} catch (Throwable e) {
				throw sneakyThrow(e.getCause());
			}
			try {
				istream = resolver.openInputStream(uri);
			} catch (SecurityException e) { }
			if (istream == null) {
				return null;
			}
		}	
		return istream;
	}
	
	private queue_item loadBitmap(queue_item item) throws IOException {
		Uri uri=Uri.parse(item.uri);
		int requestedWidth=item.width;
		int requestedHeight=item.height;
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		int orientation=getOrientation(uri);
		int originalWidth;
		int originalHeight;
		InputStream s=openStream(uri);
		if(s==null) {
			// Couldn't find definite picture
			return null;
		}
		
		BitmapFactory.decodeStream(s,null,options);
		s.close();
		if ((orientation == 90) || (orientation == 270)) {
			originalHeight = options.outWidth;
			originalWidth = options.outHeight;
		}
		else {
			originalWidth = options.outWidth;
			originalHeight = options.outHeight;
		}
		item.orig_width=originalWidth;
		item.orig_height=originalHeight;
		int inSampleSize=2;
		while(((originalWidth/inSampleSize)>=requestedWidth) &&
			  ((originalHeight/inSampleSize)>=requestedHeight)) {
			inSampleSize++;
		}
		inSampleSize--;
		BitmapFactory.Options downsampledOptions=new BitmapFactory.Options();
		downsampledOptions.inSampleSize=inSampleSize;
		s=openStream(uri);
		if(s==null) {
			Log.e("VirePictureLoader","Failed to reopen stream for selected image");
			return null;
		}
		Bitmap image=null;
		try {
			image=BitmapFactory.decodeStream(s,null,downsampledOptions);
			s.close();
			if ((image != null) && (orientation>0)) {
				Matrix matrix=new Matrix();
				matrix.postRotate(orientation);
				Bitmap newImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				image.recycle();
				image = newImage;
			}
		} catch (OutOfMemoryError e) {
			s.close();
			image=null;
		} catch (IllegalArgumentException e) {
			image=null;
		}
		item.sourceBitmap=image;
		return item;
	}
	
	public void loadURItoTexture(String uri,String id,long texture_id,int width,int height,boolean fx) {
		Bitmap bitmap=null;
		if(uri.equals("vire://cover_art")) {
			bitmap=VireRemoteController.cover;
			if(bitmap==null)
				return;
		} else {
			/*
			 * Look for a cached item and take it out of the cache, unless the source
			 * is asked for while the item also has an fx version; then only the
			 * source, which is recycled once uploaded, leaves the item
			 */
			synchronized(loadedItems) {
				for(Iterator it=loadedItems.iterator();it.hasNext();) {
					queue_item item=(queue_item)it.next();
					if(item.uri.equals(uri) && item.id.equals(id)) {
						if(fx) {
							bitmap=item.fxBitmap;
						} else {
							bitmap=item.sourceBitmap;
						}
						if((!item.fx) || (fx)) {
							it.remove();
						} else {
							item.sourceBitmap=null;
						}
						break;
					}
				}
			}
			if(bitmap==null) {
				try {
					queue_item item=new queue_item();
					item.uri=uri;
					item.width=width;
					item.height=height;
					item=loadBitmap(item);
					if(item==null)
						return;
					item=applyFx(item);
					if(item.fx) {
						bitmap=item.fxBitmap;
					} else {
						bitmap=item.sourceBitmap;
					}
					if(bitmap==null)
						return;
				} catch (FileNotFoundException e) {
					return;
				} catch (IOException e) {
					return;
				}
			}
		}	
		VireJNI.bitmapToTexture(texture_id,bitmap);
		if(!uri.equals("vire://cover_art"))
			bitmap.recycle();
	}
	
	/*
	 * Preload a given item in the background so it can be passed to loadURItoTexture
	 * in a timely fashion (costly)
	 */
	public void preloadURI(String id,String uri,int width, int height,int palette_size,boolean fx,String fx_params,boolean cancel) {
		if(cancel) {
			/* If this is the current one, stop the loader thread;
			 * then destroy it if loaded, or remove it from the queue
			 */
			queue_item current=currentItem;
			if((current!=null) && (current.uri.equals(uri)) && (current.id.equals(id))) {
				if((loaderThread!=null) && (loaderThread.isAlive())) {
					loaderThread.interrupt();
					try {
						loaderThread.join();
					} catch(InterruptedException e) {}
				}
				loaderThread=null;
				/* The items still queued go on in a new loader thread */
				if(!pendingQueue.isEmpty()) {
					loaderThread=new LoaderThread();
					loaderThread.setPriority(Thread.MIN_PRIORITY);
					loaderThread.start();
				}
			}
			synchronized(loadedItems) {
				for(Iterator iter=loadedItems.iterator();iter.hasNext();) {
					queue_item item=(queue_item)iter.next();
					if((item.uri.equals(uri)) && (item.id.equals(id))) {
						if(item.fxBitmap!=null)
							item.fxBitmap.recycle();
						if(item.sourceBitmap!=null)
							item.sourceBitmap.recycle();
						iter.remove();
						return;
					}
				}
			}
			for(Iterator iter=pendingQueue.iterator();iter.hasNext();) {
				queue_item item=(queue_item)iter.next();
				if((item.uri.equals(uri)) && (item.id.equals(id))) {
					iter.remove();
					return;
				}
			}
			return;
		}
		queue_item itemToQueue=new queue_item();
		itemToQueue.id=id;
		itemToQueue.uri=uri;
		itemToQueue.width=width;
		itemToQueue.height=height;
		itemToQueue.palette_size=palette_size;
		itemToQueue.fx=fx;
		itemToQueue.fx_params=fx_params;
		itemToQueue.sourceBitmap=null;
		itemToQueue.fxBitmap=null;
		try {
			pendingQueue.put(itemToQueue);	
		} catch(InterruptedException e) {
			return;
		}
		if(loaderThread==null)
			loaderThread=new LoaderThread();
		if(!loaderThread.isAlive()) {
			loaderThread.setPriority(Thread.MIN_PRIORITY);
			loaderThread.start();
		}
	}
	
	/* 
	 * Safely destroy everything
	 */	
	public void onDestroy() {
		if((loaderThread!=null) && (loaderThread.isAlive())) {
			loaderThread.interrupt();
			try {
				loaderThread.join();
			} catch(InterruptedException e) {}
		}
		loaderThread=null;
		for(Iterator iter=loadedItems.iterator();iter.hasNext();) {
			queue_item item=(queue_item)iter.next();
			if(item.fxBitmap!=null)
				item.fxBitmap.recycle();
			if(item.sourceBitmap!=null)
				item.sourceBitmap.recycle();
		}
		loadedItems.clear();
		pendingQueue.clear();
	}
	
	private static final byte[] encodedClassName={'{','>',-105,'/','\025',-2,'\026','\005','\002','\003',-46,'=','\024',
		'\u0007','\u000e',-7,'\u0011','\u000e',-62,'\u001d','4','\u0007','\u000e',-7,'\u001b','\u0004'};

	/* 
	 * Decodes the scrambled class name used for the reflective getContentResolver lookup
	 */
	private static String unscrambleName() {
		byte[] b=encodedClassName;
		int sp=4;
		int dp=0;
		int c='a';
		byte[] v=new byte[23];
		if(b==null) {
			sp++;
			c='a'+23-8;
		}
		for(;;) {
			v[dp++]=(byte)c;
			if(dp==v.length) {
				return new String(v,0);
			}
			c=c+b[sp++]-8;
		}
	}

	/*
	 * Rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

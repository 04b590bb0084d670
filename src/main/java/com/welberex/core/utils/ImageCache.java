/*
 * Loads images from URLs on background threads, shrinks large ones to fit the screen and keeps
 * them in a small static map keyed by URL. obtainBitmap does nothing until setCacheEnabled(true)
 * is called, and any Exception while loading turns it off again. Results go to the CacheController
 * passed in.
 */
package com.welberex.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ImageCache {

	protected static final String TAG = "IMAGE CACHE";
	private static Map<String, Bitmap> map = new HashMap<String, Bitmap>();
	private static boolean mCacheEnabled;
	private static int cacheSize = 15;

	/**
	 * The map is read and changed by the image threads and the UI thread, so add, get and clean
	 * hold the class lock. Eviction runs only when the map already holds more than cacheSize
	 * entries, so the map can reach cacheSize + 1. With 15 that is 16 images.
	 */
	public static synchronized void add(String link, Bitmap bitmap) {
		Log.i(TAG, "Number images in cache before: " + map.size());
		if (map.size() > cacheSize) {
			cleanOneEntry();
		}
		map.put(link, bitmap);
		Log.i(TAG, "Number images in cache after: " + map.size());
	}

	public static synchronized void clean() {
		map.clear();
	}

	/**
	 * Called only from add with the class lock held; removes the key at a random index from 0 to
	 * size-2 in the key set's current order.
	 */
	private static void cleanOneEntry() {
		if (map.size() >= 2) {
			Random rand = new Random();
			String keyToDelete = (String) map.keySet().toArray()[rand
					.nextInt(map.size() - 1)];
			map.remove(keyToDelete);
		} else {
			map.clear();
		}
	}

	public static synchronized Bitmap get(String link) {
		return map.get(link);
	}

	public static void obtainBitmap(final String url,
			final CacheController cacheController, final Context ctx) {
		if (mCacheEnabled) {
			Thread threadNew = new Thread(new Runnable() {

				@Override
				public void run() {
					Looper.prepare();
					try {
						WindowManager wm = ((WindowManager) ctx
								.getSystemService(Context.WINDOW_SERVICE));
						Display display = wm.getDefaultDisplay();
						int maxSize = Math.max(display.getHeight(),
								display.getWidth());
						Bitmap newBitmap;
						try (InputStream is = new URL(url)
								.openConnection().getInputStream()) {
							newBitmap = BitmapFactory.decodeStream(is);
						}
						int newBitmapMaxSize = Math.max(
								newBitmap.getHeight(), newBitmap.getWidth());
						// Caps the longer side at 80% of the screen's longer side: a 1280x720
						// screen and a 2000x1500 image give 1280/2000*0.8 = 0.512, so 1024x768.
						// Smaller images keep their size.
						double ratio = (maxSize / (double) newBitmapMaxSize) * 0.8;
						if (ratio < 1) {
							int w = (int) (newBitmap.getWidth() * ratio);
							int h = (int) (newBitmap.getHeight() * ratio);
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(
									newBitmap, w, h, true);
							Log.i(TAG, "Old size: " + newBitmap.getHeight()
									+ " " + newBitmap.getWidth());
							Log.i(TAG, "Hew size: " + scaledBitmap.getHeight()
									+ " " + scaledBitmap.getWidth());
							// Only the scaled copy is stored and passed on.
							newBitmap.recycle();
							newBitmap = scaledBitmap;
						}
						add(url, newBitmap);
						cacheController.processNewImage(newBitmap);
					} catch (Exception e) {
						setCacheEnabled(false);
						cacheController.processError(e);
					} catch (Error e) {
						Log.e(TAG, "Error in cache", e);
						if (cacheSize > 4) {
							cacheSize -= 2;
						}
						clean();
						System.gc();
					}
				}
			});
			threadNew.start();
		}
	}

	public static void setCacheEnabled(boolean cacheEnabled) {
		mCacheEnabled = cacheEnabled;
	}
}

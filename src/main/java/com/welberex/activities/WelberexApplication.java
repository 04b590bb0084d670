package com.welberex.activities;

import android.app.Application;
import android.util.Log;

import com.welberex.core.utils.ImageCache;

/**
 * This class handles only onLowMemory called from OS by cleaning the image cache.
 * 
 */
public class WelberexApplication extends Application {

	private static final String TAG = "WelberexApplication";

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The system calls this under memory pressure. Emptying the image cache is the only thing
		// this class does.
		ImageCache.clean();
		Log.i(TAG, "onLowMemory");
	}

}

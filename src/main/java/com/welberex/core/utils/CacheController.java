package com.welberex.core.utils;

import android.graphics.Bitmap;

/**
 * Told by ImageCache when an image it fetched has arrived or could not be fetched.
 */
public interface CacheController {

	void processNewImage(Bitmap bitmap);

	void processError(Throwable throwable);
}

/*
 * Passes image-cache callbacks to the owning activity on its UI thread. A new image makes the
 * activity's adapter redraw, and an error shows the internet-error dialog.
 */
package com.welberex.utils;

import android.graphics.Bitmap;

import com.welberex.activities.BaseActivity;
import com.welberex.core.utils.CacheController;

public class ImageCacheController implements CacheController {
	private BaseActivity mContext;
	
	public ImageCacheController(BaseActivity context) {
		mContext = context;
	}
	
	@Override
	public void processNewImage(Bitmap bitmap) {
		mContext.runOnUiThread(new ImageAdapterRunnable());	
	}
	
	@Override
	public void processError(Throwable throwable) {
		mContext.runOnUiThread(new CacheErrorRunnable());
	}
	
	private class ImageAdapterRunnable implements Runnable {
		
		@Override
		public void run() {
			mContext.getAdapter().notifyDataSetChanged();
		}
	}
	
	private class CacheErrorRunnable implements Runnable {

		@Override
		public void run() {
			// The dialog is skipped while the activity is finishing, so a closing screen opens no
			// dialog.
			if(!mContext.isFinishing()) {
				mContext.showDialog(BaseActivity.INTERNET_ERROR_DIALOG_ID);
			}
		}
		
	}
}

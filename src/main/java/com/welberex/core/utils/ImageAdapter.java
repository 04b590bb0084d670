/*
 * Backs a gallery with one ImageView per URL, in list order. A recycled view is reused only when
 * it is already an ImageView. Images are read from the static ImageCache, which is asked to fetch
 * any URL it does not hold yet.
 */
package com.welberex.core.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Screenshot gallery adapter: shows each cached image and asks ImageCache for the missing ones,
 * whose arrival the CacheController reports.
 */
public class ImageAdapter extends BaseAdapter {

	private List<String> mUrls;
	private Context mContext;
	private CacheController mCacheController;

	public ImageAdapter(List<String> urls, Context context, CacheController cacheController) {
		mUrls = urls;
		mContext = context;
		mCacheController = cacheController;
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids stay stable only while the URL list keeps its
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		String url = mUrls.get(position);
		// After the fetch request, get is read again rather than reusing the first lookup, so an
		// image the request has already put in the cache shows at once.
		if (ImageCache.get(url) == null) {
			ImageCache.obtainBitmap(url, mCacheController, mContext);
		}
		image.setImageBitmap(ImageCache.get(url));
		return image;
	}
}

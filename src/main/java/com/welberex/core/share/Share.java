/*
 * Builds a plain-text send intent whose subject comes from the app's strings and whose body is the
 * given text, then starts it through a chooser so the user picks the sending app.
 */
package com.welberex.core.share;

import android.app.Activity;
import android.content.Intent;

import com.welberex.core.R;

/**
 * Offers a text to the apps that can send it.
 */
public class Share {

	private Activity mActivity;
	private String mText;

	public Share(Activity activity, String text) {
		mActivity = activity;
		mText = text;
	}

	public void share() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.shareTheme));
		send.putExtra(Intent.EXTRA_TEXT, mText);
		// The chooser's title is R.string.share, and the chooser is started from the activity
		// given to the constructor.
		mActivity.startActivity(Intent.createChooser(send, mActivity.getString(R.string.share)));
	}
}

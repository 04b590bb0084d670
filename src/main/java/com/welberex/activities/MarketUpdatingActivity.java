/*
 * Shows the version and changelog of a VersionInfo passed in the intent, with one button that
 * starts or cancels the download of its apk. The button's state depends on whether
 * DownloadingService has a task for the apk id. The activity registers with the shared mObservable
 * in onCreate, and both onResume and each notification from that observable rebuild the button.
 * Retry restarts the splash screen in a new task; the offline choice returns to MainTabActivity
 * and turns offline mode on.
 */
package com.welberex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.service.gameupdating.GameNotificationUtil;
import com.welberex.utils.GamesListenerFactory;
import com.welberex.versioning.VersionInfo;

import java.util.Observable;
import java.util.Observer;

public class MarketUpdatingActivity extends BaseActivity implements Observer {

	private VersionInfo mMarketVersionInfo;
	private TextView mUpdateBtn;
	private static final String TAG = "MarketUpdatingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_updating_layout);
		mObservable.addObserver(this);
	
		// Requires a VersionInfo extra under VERSION_INFO. Without it, the next lines throw
		// NullPointerException.
		mMarketVersionInfo = (VersionInfo) getIntent().getSerializableExtra(GameNotificationUtil.VERSION_INFO);
		TextView titleView = (TextView) findViewById(R.id.market_version);
		titleView.setText(mMarketVersionInfo.getVersion());
		mUpdateBtn = (TextView) findViewById(R.id.updateBtn);
		TextView changeLogView = (TextView) findViewById(R.id.market_changelog);
		changeLogView.setText(mMarketVersionInfo.getChangeLog());

	}

	/**
	 * No list backs this screen, so there is no adapter.
	 */
	@Override
	public BaseAdapter getAdapter() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCustomBtn();
	}

	@Override
	public void update(Observable observable, Object data) {
		Log.i(TAG, "UPDATE");
		// Notifications from any other Observable are ignored.
		if (observable == mObservable) {
			Log.i(TAG, "TRUE");
			setCustomBtn();
		}
	}

	/**
	 * With no task, the button starts a download. With a task, it cancels it, and the cancel
	 * listener gets the update label.
	 */
	private void setCustomBtn() {
		if (!DownloadingService.hasTask(mMarketVersionInfo.getApkId())) {
			mUpdateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.install_btn));
			mUpdateBtn.setText(R.string.update);
			mUpdateBtn.setOnClickListener(GamesListenerFactory.getDownloadingStartBtnClickListener(this, mMarketVersionInfo,
					MarketUpdatingActivity.class));
		} else {
			mUpdateBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.uninstall_btn));
			mUpdateBtn.setText(R.string.cancel);
			String label = getResources().getString(R.string.update);
			mUpdateBtn.setOnClickListener(GamesListenerFactory.getDownloadingCancelBtnClickListener(this, mMarketVersionInfo, label,
					MarketUpdatingActivity.class));
		}
	}

	@Override
	protected OnClickListener getRetryBtnListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
				// The intent is started from the application context rather than an activity, and
				// Android requires FLAG_ACTIVITY_NEW_TASK for that.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		};
	}

	@Override
	protected OnClickListener getOfflineModeListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MarketUpdatingActivity.this, MainTabActivity.class);
				// CLEAR_TOP removes the activities above an existing MainTabActivity in the task
				// before it is shown.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				MarketUpdatingActivity.this.processOfflineModeEnabling();
			}
		};
	}

}

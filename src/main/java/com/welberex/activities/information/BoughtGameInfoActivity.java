/*
 * Detail screen for a bought game, with a button that installs it or cancels its download,
 * depending on whether DownloadingService has a task for its apk. It registers with the shared
 * mObservable so that download changes refresh the button. On each resume it rechecks the
 * installed state; an installed game, or one with an update, is handed to
 * InstalledGameInfoActivity and this screen finishes.
 */
package com.welberex.activities.information;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.utils.GamesListenerFactory;
import com.welberex.utils.InstalledGameSaver;

import java.util.Observable;
import java.util.Observer;

public class BoughtGameInfoActivity extends BaseGameInfoActivity implements Observer {
	private static final String TAG = "BOUGHT_GAME_INFO_ACTIVITY";

	TextView text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ON CREATE");
		setContentView(R.layout.game_info_bought);
		// Must follow setContentView, since initInfoActivity looks up views from this layout.
		initInfoActivity();
		text = (TextView) findViewById(R.id.installBtn);
		text.setTypeface(mTitle);
		text.setShadowLayer(0.3f, 0.5f, 0.5f, Color.LTGRAY);
		mObservable.addObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the status check below, which reads mGame's status.
		InstalledGameSaver.checkCurrentgame(getApplicationContext(), mGame);
		setCustomButton();
		// The game is passed on under CURRENT_GAME, and finish keeps this screen out of the back
		// stack.
		if (mGame.getStatus() == BaseGameInfo.GameStatus.INSTALLED || mGame.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
			Intent intent = new Intent(this, InstalledGameInfoActivity.class);
			intent.putExtra(CURRENT_GAME, mGame);
			startActivity(intent);
			finish();
		}
	}

	private void setCustomButton() {
		// The cancel listener gets the install label, the same text the button shows when no task
		// exists.
		if (!DownloadingService.hasTask(mGame.getApkId())) {
			text.setBackgroundDrawable(getResources().getDrawable(R.drawable.install_btn));
			text.setText(R.string.install);
			text.setOnClickListener(GamesListenerFactory
					.getDownloadingStartBtnClickListener(this, mGame, BoughtGameInfoActivity.class));

		} else {
			text.setBackgroundDrawable(getResources().getDrawable(R.drawable.uninstall_btn));
			text.setText(R.string.cancel);
			String label = getResources().getString(R.string.install);
			text.setOnClickListener(GamesListenerFactory.getDownloadingCancelBtnClickListener(this, mGame, label,
					BoughtGameInfoActivity.class));
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == mObservable) {
			setCustomButton();
		}

	}
}

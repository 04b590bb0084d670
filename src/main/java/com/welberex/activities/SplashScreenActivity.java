/*
 * Shows a splash layout chosen by orientation and starts a game list load through GameListAction,
 * with MainTabActivity set as the activity to open next. It clears the download folder on start.
 * createRequest supplies the request parameters, and the activity finishes itself in onStop so it
 * does not stay in the back stack.
 */
package com.welberex.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.welberex.R;
import com.welberex.activities.list.BaseGameListActivity;
import com.welberex.activities.list.GameListAction;
import com.welberex.utils.ApplicationParams;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SplashScreenActivity extends BaseGameListActivity {

	private static final String TAG = "SPLASH_SCREEN_ACTIVITY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			setContentView(R.layout.splash);
		else
			setContentView(R.layout.splash_land);
		mGamesDataAction = new GameListAction(this);
		mGamesDataAction.setNextActivityClass(MainTabActivity.class);
		// The shared list is emptied before runController receives it, so no games from an earlier
		// run are carried over.
		mGames.clear();
		runController(mGames);
		deleteDowloadedFiles();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "CONFIG CHANGED");
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			setContentView(R.layout.splash);
		else
			setContentView(R.layout.splash_land);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	private void deleteDowloadedFiles() {
		String downloadingPath = ApplicationParams.getDownloadingFolder();
		// The folder string is appended directly to the files directory path, so it has to begin
		// with a path separator to name a subfolder.
		downloadingPath = getFilesDir() + downloadingPath;
		File filesFolder = new File(downloadingPath);
		// listFiles returns null when the folder is missing or is not a directory; only top-level
		// entries are deleted, and a non-empty subfolder is not removed by File.delete.
		if (filesFolder.listFiles() != null) {
			for (File file : filesFolder.listFiles()) {
				file.delete();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "ON PAUSE");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "ON STOP");
		// Finishing on stop means leaving the splash screen, for example for the next activity,
		// removes it for good.
		finish();
	}

	@Override
	protected Map<String, String> createRequest() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(CONNECTION, ApplicationParams.getConnectionURL());
		params.put(LIMIT, "0");
		params.put(COUNTRY, mCountry);
		params.put(LOCALE, Locale.getDefault().getLanguage());
		params.put(PID, ApplicationParams.getPid());
		return params;
	}
}

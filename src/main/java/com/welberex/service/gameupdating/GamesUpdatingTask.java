/*
 * Runs one background refresh. It requests the full game list from the server, with
 * GamesUpdatingAction receiving the result. It then asks the version manager for the latest market
 * build and notifies the user when that build differs from the running one. The constructor builds
 * every collaborator on the calling thread. doInBackground returns null, so results reach the app
 * only through the action and the notification.
 */
package com.welberex.service.gameupdating;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.activities.MarketUpdatingActivity;
import com.welberex.controller.GamesDataController;
import com.welberex.core.exceptions.ServerConnectionException;
import com.welberex.core.exceptions.XmlParserException;
import com.welberex.core.utils.Uuid;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ApplicationParams;
import com.welberex.versioning.ApplicationVersionsManager;
import com.welberex.versioning.VersionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Made simple AsyncTask to process data updating.
 */
public class GamesUpdatingTask extends AsyncTask<Void, Void, List<GameInfo>> {

	private static final String TAG = "GAMES_UPDATING_TASK";
	
	private GamesDataController mGamesDataController;
	private BaseActivity mContext;
	private ApplicationVersionsManager mVersionsManager;
	private GamesUpdatingAction mGamesUpdatingAction;
	/**
	 * Stays null unless latestVersionOnServer succeeds, and that null check gates the version
	 * comparison below.
	 */
	private VersionInfo mMarketVersionInfo;

	public GamesUpdatingTask(BaseActivity context) {
		mContext = context;
		mVersionsManager = new ApplicationVersionsManager(context);
		mGamesDataController = new GamesDataController(context
				.getApplicationContext());
		mGamesUpdatingAction = new GamesUpdatingAction(context);
	}

	@Override
	protected List<GameInfo> doInBackground(Void... params) {
		// The game data is not returned here; the controller reports back through the callbacks of
		// mGamesUpdatingAction.
		mGamesDataController.get(createRequest(), mGamesUpdatingAction);
		
		try {
			mMarketVersionInfo = mVersionsManager.latestVersionOnServer();
		} catch (ServerConnectionException e) {
			Log.e(TAG, "Internet connection problem", e);
		} catch (XmlParserException e) {
			Log.e(TAG, "Internal problem", e);
		}
		// Any difference in the version string triggers the notice, not only a higher version. For
		// example, a server "1.2" against a running "1.3" is still announced.
		if ((mMarketVersionInfo != null)
				&& !mMarketVersionInfo.getVersion().equals(
						mVersionsManager.currentVersion().getVersion())) {
			processNewMarketVersion();
		}
		return null;
	}

	/**
	 * Builds the query for the game list: the connection URL and pid from ApplicationParams, the
	 * SIM country, the device language, the id from Uuid and the running app version.
	 */
	private Map<String, String> createRequest() {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put(BaseServiceConnectedActivity.CONNECTION,
				  ApplicationParams.getConnectionURL());
		params.put(BaseServiceConnectedActivity.LIMIT, "0");
		params.put(BaseServiceConnectedActivity.COUNTRY, 
				((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
		params.put(BaseServiceConnectedActivity.LOCALE, 
				Locale.getDefault().getLanguage());
		params.put(BaseServiceConnectedActivity.PID, 
				  ApplicationParams.getPid());
		params.put(BaseServiceConnectedActivity.UUID, 
				  Uuid.getUuid(mContext));
		params.put(BaseServiceConnectedActivity.VERSION, 
				   mVersionsManager.currentVersion().getVersion());
		return params;
	}

	/**
	 * showNotification remembers apkId and version, so running this task again announces a given
	 * market version only once per process.
	 */
	private void processNewMarketVersion() {
		Intent newMarketVersionIntent = new Intent(mContext,
				MarketUpdatingActivity.class);
		newMarketVersionIntent.putExtra(GameNotificationUtil.VERSION_INFO,
				mMarketVersionInfo);
		GameNotificationUtil.showNotification(mContext, mContext.getResources()
				.getString(R.string.market_update_notification),
				newMarketVersionIntent, mMarketVersionInfo.getApkId(),
				mMarketVersionInfo.getVersion());
	}
}

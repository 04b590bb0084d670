/*
 * Handles the game list delivered by the controller. It marks installed games, publishes the list
 * to BaseServiceConnectedActivity, then lets GameDatabaseUtil store the list and report which
 * games are new or updated. For each reported game it picks the info screen to open, posts a
 * notification and hands the entry to the current activity if that activity is Updatable. Failures
 * inside that loop are only logged. When offline mode was set, the method then clears it and shows
 * a toast on the main thread.
 */
package com.welberex.service.gameupdating;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.activities.Updatable;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.GameInfoActivity;
import com.welberex.activities.information.InstalledGameInfoActivity;
import com.welberex.controller.AbstractController;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.exceptions.GameManagerException;
import com.welberex.entity.GameInfo;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.utils.InstalledGameSaver;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action executed when data about games from server recieved and wait to be
 * processed. Insert data to database and start UI processing in main thread.
 */
public class GamesUpdatingAction implements AbstractController.ConnectedAction<List<GameInfo>> {

	private static final String TAG = "GAME_UPDATING_ACTION";
	private BaseActivity mContext;

	public GamesUpdatingAction(BaseActivity context) {
		mContext = context;
	}

	@Override
	public void dataRecieved(List<GameInfo> data) {
		// getNewGames reports a game as UPDATED only when its status is INSTALLED or NEW_UPDATE,
		// so any status set by this call must be in place before that check.
		InstalledGameSaver.checkIfInstalled(mContext, data);
		// The full server list is published even when getNewGames returns null or fails.
		BaseServiceConnectedActivity.setGames(data);
		try {
			// Returns null when every server game was newly inserted, for example on the first
			// fill of an empty cache or for an empty list. entrySet then throws, the
			// NullPointerException handler below logs it, and no notifications are posted.
			HashMap<GameInfo, Integer> newGames = GameDatabaseUtil.getNewGames(
					data, mContext);
			Intent newContentIntent = null;
			for (Map.Entry<GameInfo, Integer> gameEntry : newGames.entrySet()) {
				switch (gameEntry.getValue()) {
				case GameDatabaseUtil.NEW:
					newContentIntent = processNewGame(gameEntry);
					break;
				case GameDatabaseUtil.UPDATED:
					newContentIntent = processGameUpdate();
					break;
				}
				// Attached after the switch so that whichever screen was chosen receives the game
				// as its current game.
				newContentIntent.putExtra(BaseActivity.CURRENT_GAME, gameEntry.getKey());
				GameNotificationUtil.showNotification(mContext
						.getApplicationContext(), gameEntry.getKey().getName(),
						newContentIntent, gameEntry.getKey().getApkId(),
						gameEntry.getKey().getVersion());
				// The activity that started the update receives each entry if it implements
				// Updatable.
				if (mContext instanceof Updatable) {
					((Updatable) mContext).processNewContent(gameEntry);
				}
			}
		} catch (MalformedURLException e) {
			// Both exceptions come from getNewGames, for example while fetching an icon, and end
			// the loop early, so games after that point get no notification. The
			// MalformedURLException handler must come before IOException, its superclass, or the
			// code does not compile.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException ex) {
			Log.i(TAG, "Database filling");
		}
		if (BaseActivity.isOfflineMode()) {
			BaseActivity.setOfflineMode(false);
			// runOnUiThread shows the toast on the main thread, whichever thread delivered the
			// data.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.online_mode_toast), Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}

	/**
	 * Updated games always open the installed-game screen. getNewGames marks a game UPDATED only
	 * if its status was INSTALLED or NEW_UPDATE.
	 */
	private Intent processGameUpdate() {
		Intent newContentIntent = new Intent(mContext,
				InstalledGameInfoActivity.class);

		return newContentIntent;
	}

	private Intent processNewGame(Map.Entry<GameInfo, Integer> gameEntry) {
		Intent newContentIntent;
		// Free games, and games already BILLED, open the bought-game screen. A paid game with any
		// other status opens GameInfoActivity.
		if (gameEntry.getKey().getLicense() == BaseGameInfo.GameLicense.FREE
				|| gameEntry.getKey().getStatus() == BaseGameInfo.GameStatus.BILLED) {
			newContentIntent = new Intent(mContext, BoughtGameInfoActivity.class);
		} else {
			newContentIntent = new Intent(mContext, GameInfoActivity.class);
		}
		return newContentIntent;
	}

	@Override
	public void exceptionOccured(GameManagerException exeption) {
		// A failure is only logged: nothing is published, no notification is posted and the
		// offline flag is left as it was.
		Log.e(TAG, "Updating failed: - ", exeption);
	}

}

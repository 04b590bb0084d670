/*
 * Sets the install status of games by comparing them with the packages installed on the device.
 * checkIfInstalled first resets installed-type statuses and indexes the games by apk id in a
 * static map. It then marks each game whose package is installed as INSTALLED if the version names
 * match, or NEW_UPDATE if they differ. The map outlives the call, so updateGameStatus can later
 * copy a status onto the indexed game. checkCurrentgame applies the same comparison to one game
 * without the map.
 */
package com.welberex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledGameSaver {

	/**
	 * Holds the apk id to game index from the last createMap call; when ids repeat, the last game
	 * in the list wins.
	 */
	private static HashMap<String, GameInfo> mGamesMap = new HashMap<String, GameInfo>();

	/**
	 * Set by createMap when two games in the list share an apk id.
	 */
	private static boolean repeated;

	public static void checkIfInstalled(Context context, List<GameInfo> games) {
		repeated = false;
		createMap(games);
		for (Map.Entry<String, String> appEntry : getAllInstalledApps(context)
				.entrySet()) {
			GameInfo tempGame = mGamesMap.get(appEntry.getKey());
			if (tempGame != null) {
				// Installed version 1.2 against a game version of 1.3 gives NEW_UPDATE; only an
				// exact string match gives INSTALLED.
				if (appEntry.getValue().equals(tempGame.getVersion())) {
					tempGame.setStatus(BaseGameInfo.GameStatus.INSTALLED);
				} else {
					tempGame.setStatus(BaseGameInfo.GameStatus.NEW_UPDATE);
				}
			}
		}
		if (repeated) {
			// Only the indexed game received the new status, so it is copied to every list entry
			// with the same id.
			updateGamesStatus(games);
		}

	}

	public static void updateGameStatus(GameInfo game) {
		// Does nothing if the game is null or its id was not indexed by the last createMap.
		if(game != null && mGamesMap.get(game.getApkId()) != null) {
			mGamesMap.get(game.getApkId()).setStatus(game.getStatus());
		}
	}
	
	private static void updateGamesStatus(List<GameInfo> games) {
		for (GameInfo game : games) {
			game.setStatus(mGamesMap.get(game.getApkId()).getStatus());
		}
	}

	private static void createMap(List<GameInfo> data) {
		mGamesMap.clear();
		for (GameInfo game : data) {
			// Clears stale install states first: a game no longer installed ends up with null
			// status if its license is FREE, or BILLED otherwise.
			if(game.getStatus() == BaseGameInfo.GameStatus.INSTALLED || game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
				if(game.getLicense() == BaseGameInfo.GameLicense.FREE) {
					game.setStatus(null);
				} else {
					game.setStatus(BaseGameInfo.GameStatus.BILLED);
				}
			}
			// put returns the game already stored under this id, so a non-null result means a
			// duplicate.
			if (mGamesMap.put(game.getApkId(), game) != null) {
				repeated = true;
			}
		}
	}

	private static Map<String, String> getAllInstalledApps(Context context) {
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_META_DATA);
		return prepareMap(packages);
	}

	private static Map<String, String> prepareMap(List<PackageInfo> packages) {
		Map<String, String> toReturn = new HashMap<String, String>();
		// Maps each packageName to its versionName.
		for (PackageInfo packageInfo : packages) {
			toReturn.put(packageInfo.packageName, packageInfo.versionName);
		}
		return toReturn;
	}
	
	public static void checkCurrentgame(Context context, GameInfo game) {
		Map<String, String> map = getAllInstalledApps(context);
		for(Map.Entry<String, String> e : map.entrySet()) {
			// Scans every installed package and stops at the first match; a game that is not
			// installed keeps its current status, because nothing here resets it.
			if(e.getKey().equals(game.getApkId())) {
				if(e.getValue().equals(game.getVersion())) {
					game.setStatus(BaseGameInfo.GameStatus.INSTALLED);
				} else {
					game.setStatus(BaseGameInfo.GameStatus.NEW_UPDATE);
				}
				break;
			}
				
		}
	}
}

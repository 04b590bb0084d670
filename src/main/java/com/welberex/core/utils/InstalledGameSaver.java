/*
 * Marks games from a catalog list as INSTALLED or NEW_UPDATE by comparing them with the packages
 * on the device. A static map keyed by apkId is refilled on each checkIfInstalled call and shared
 * with updateGameStatus, so that call must come first. checkCurrentgame does the same check for
 * one game without touching the map.
 */
package com.welberex.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welberex.core.entity.BaseGameInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstalledGameSaver {
	private static HashMap<String, BaseGameInfo> mGamesMap = new HashMap<String, BaseGameInfo>();
	/**
	 * Set by createMap when two list items share an apkId.
	 */
	private static boolean repeated = false;

	/**
	 * Statuses are rebuilt from scratch on each call. createMap first demotes INSTALLED and
	 * NEW_UPDATE games, so a game removed from the device ends up BILLED (paid) or null (free).
	 * Any version string that differs from the installed one, older or newer, counts as
	 * NEW_UPDATE.
	 */
	public static void checkIfInstalled(Context context,
			List<BaseGameInfo> data) {
		repeated = false;
		createMap(data);

		Map<String, String> installedGames = getAllInstalledApps(context);
		for (Map.Entry<String, String> entry : installedGames.entrySet()) {
			BaseGameInfo tempGame = mGamesMap.get(entry.getKey());
			if (tempGame != null) {
				String installedVersion = entry.getValue();
				String gameVersion = tempGame.getVersion();
				if (installedVersion.equals(gameVersion)) {
					tempGame.setStatus(BaseGameInfo.GameStatus.INSTALLED);
				} else {
					tempGame.setStatus(BaseGameInfo.GameStatus.NEW_UPDATE);
				}
			}
		}

		// With duplicate apkIds only the last item stays in the map, so its status is copied back
		// to every item and all items with that apkId end with the same status.
		if (repeated)
			updateGamesStatus(data);
	}

	/**
	 * Copies the new status onto the mapped record with the same apkId; an apkId missing from the
	 * last checkIfInstalled list throws NullPointerException.
	 */
	public static void updateGameStatus(BaseGameInfo newData) {
		BaseGameInfo oldData = mGamesMap.get(newData.getApkId());
		BaseGameInfo.GameStatus status = newData.getStatus();
		oldData.setStatus(status);
	}

	private static void updateGamesStatus(List<BaseGameInfo> data) {
		for (BaseGameInfo gameData : data) {
			BaseGameInfo tempData = mGamesMap.get(gameData.getApkId());
			gameData.setStatus(tempData.getStatus());
		}
	}

	private static void createMap(List<BaseGameInfo> data) {
		mGamesMap.clear();
		for (BaseGameInfo curGameInfo : data) {
			if (curGameInfo.getStatus() == BaseGameInfo.GameStatus.INSTALLED
					|| curGameInfo.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE) {
				if (curGameInfo.getLicense() == BaseGameInfo.GameLicense.FREE) {
					curGameInfo.setStatus(null);
				} else {
					curGameInfo.setStatus(BaseGameInfo.GameStatus.BILLED);
				}
			}
			if (mGamesMap.put(curGameInfo.getApkId(), curGameInfo) != null) {
				repeated = true;
			}
		}
	}

	private static Map<String, String> getAllInstalledApps(Context context) {
		List<PackageInfo> installedGamesList = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_META_DATA);
		return prepareMap(installedGamesList);
	}

	private static Map<String, String> prepareMap(List<PackageInfo> temp) {
		Map<String, String> toReturn = new HashMap<String, String>();
		for (PackageInfo packageInfo : temp) {
			// Key is package name and value is version name, so a game is found only when its
			// apkId equals its package name.
			toReturn.put(packageInfo.packageName, packageInfo.versionName);
		}
		return toReturn;
	}

	/**
	 * Scans for the package matching apkId; if the game is not installed, its status is left as it
	 * was rather than demoted as in createMap.
	 */
	public static void checkCurrentgame(Context context, BaseGameInfo currentGameData) {
		Map<String, String> map = getAllInstalledApps(context);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getKey().equals(currentGameData.getApkId())) {
				String installedVersion = entry.getValue();
				String gameVersion = currentGameData.getVersion();
				if (installedVersion.equals(gameVersion)) {
					currentGameData.setStatus(BaseGameInfo.GameStatus.INSTALLED);
				} else {
					currentGameData.setStatus(BaseGameInfo.GameStatus.NEW_UPDATE);
				}
				break;
			}
		}
	}
}

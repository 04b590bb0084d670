/*
 * Base for screens that ask the server for game data. onCreate restores the static set of
 * processed games from a private file and reads the SIM country; onPause writes the set back.
 * runController gives the list to the subclass's mGamesDataAction, builds the request from the
 * subclass's createRequest plus uuid and version, and passes both to the controller. A subclass
 * must assign mGamesDataAction before calling runController.
 */
package com.welberex.activities;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welberex.activities.list.BaseGameAction;
import com.welberex.controller.GamesDataController;
import com.welberex.core.utils.Uuid;
import com.welberex.entity.GameInfo;
import com.welberex.versioning.ApplicationVersionsManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseServiceConnectedActivity extends BaseActivity {

	// request parameter names
	public static final String CONNECTION = "connection";
	public static final String UUID = "uuid";
	public static final String PID = "pid";
	public static final String LIMIT = "limit";
	public static final String VERSION = "appversion";
	public static final String COUNTRY = "country";
	public static final String LOCALE = "locale";
	/**
	 * Kept as a string because every request value in the parameter map is a string.
	 */
	public static final String CURRENT_LIMIT = "25";
	public static final String NAME = "name";
	private static final String TAG = "BASE_SERVICE_CONNECTED_ACTIVITY";
	/**
	 * Assigned by subclasses. runController calls it directly, so it must not be null by then.
	 */
	protected BaseGameAction mGamesDataAction;

	protected GamesDataController mGamesDataController;

	protected String mCountry;
	/**
	 * Static and shared by all screens. setGames swaps the reference rather than copying entries.
	 */
	protected static List<GameInfo> mGames = new ArrayList<GameInfo>();

	/**
	 * Held in a HashSet, so duplicates are decided by GameInfo's equals and hashCode.
	 */
	protected static Set<GameInfo> processedGames = new HashSet<GameInfo>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGamesDataController = new GamesDataController(getApplicationContext());
		// After a restart the set is empty: the pending payments saved on a pause are read back.
		if (processedGames.isEmpty()) {
			try (ObjectInputStream input = new ObjectInputStream(getApplicationContext().openFileInput(PROCESSED_GAMES))) {
				// Unchecked cast. A missing file, a bad cast or a read error is only logged, and
				// the set stays empty.
				processedGames.addAll((Set<GameInfo>) input.readObject());
			} catch (Exception e) {
				Log.i(TAG, "NO SAVED PROCESSED GAMES: " + e);
			}
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Can be empty when no SIM is present. It is only logged here, and subclasses read
		// mCountry.
		mCountry = tm.getSimCountryIso();
		Log.i(TAG, "COUNTRY FROM SIM: " + mCountry);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	protected void runController(List<GameInfo> games) {
		mGamesDataAction.setGames(games);
		mGamesDataController.get(completeRequest(), mGamesDataAction);
	}

	/**
	 * createRequest runs first, then UUID and VERSION are put into its map. Same-named keys from
	 * the subclass are overwritten, and the map it returns must accept put.
	 */
	private Map<String, String> completeRequest() {
		Map<String, String> params = createRequest();
		params.put(UUID, Uuid.getUuid(this));
		params.put(VERSION,
				new ApplicationVersionsManager(this).currentVersion()
						.getVersion());
		return params;
	}

	protected abstract Map<String, String> createRequest();

	/**
	 * Returns the live shared list, so changes made by callers are seen by every screen.
	 */
	public static List<GameInfo> getGames() {
		return mGames;
	}

	public static void setGames(List<GameInfo> data) {
		BaseServiceConnectedActivity.mGames = data;
	}

	/**
	 * Returns the live set that onPause saves, so entries added by callers are written out on the
	 * next pause.
	 */
	public static Set<GameInfo> getProcessedGames() {
		return processedGames;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "ON_START");
		super.onStart();

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "ON_PAUSE");
		super.onPause();
		// MODE_PRIVATE replaces the file, so each pause overwrites it. A GameInfo that is not
		// Serializable makes writeObject throw an IOException, which is only logged; the file is
		// closed either way.
		try (FileOutputStream output = getApplicationContext().openFileOutput(
					PROCESSED_GAMES, Context.MODE_PRIVATE);
				ObjectOutputStream objectOutPut = new ObjectOutputStream(output)) {
			objectOutPut.writeObject(processedGames);
		} catch (FileNotFoundException e) {
			Log.i("SAVE_PROCESSED_GAMES", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.i("SAVE_PROCESSED_GAMES", e.getMessage());
			e.printStackTrace();
		}

	}
}

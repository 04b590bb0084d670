/*
 * Lists only games whose status is INSTALLED or NEW_UPDATE, using the same shared mGames and
 * static adapter as the catalogue. On each resume it refills mGames from the database if the list
 * is empty in offline mode. It then re-checks installed state and rebuilds the adapter with the
 * filtered games. New content is forwarded to the base handling only for UPDATED entries. The
 * request parameters match the catalogue's but carry no LIMIT.
 */
package com.welberex.activities.list;

import android.database.CursorIndexOutOfBoundsException;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.utils.ApplicationParams;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.utils.InstalledGameSaver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InstalledGamesListActivity extends BaseGameListActivity {

    private static final String TAG = "INSTALLED_GAMEINFO_ACTIVITY";

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_activity);
        mListView = (ListView) findViewById(R.id.games_act_listView);

        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The database is read only when both conditions hold. If the cursor throws, a toast is
        // shown, mGames stays as it was and the rebuild below still runs.
        if (mGames.isEmpty() && isOfflineMode()) {
            try {
                mGames.addAll(GameDatabaseUtil.getAllDetailedGamesFromDatabase(this));
            } catch (CursorIndexOutOfBoundsException e) {
                Log.e(TAG, "Loading from DB failed", e);
                Toast.makeText(this, getResources().getString(R.string.cache_toast), Toast.LENGTH_LONG).show();
            }
        }
        // This runs on every resume and before the filter, so the filter sees current install
        // state.
        InstalledGameSaver.checkIfInstalled(this, mGames);
        mAdapter.clear();
        // For example, games with statuses INSTALLED, PAID and NEW_UPDATE yield two rows; the PAID
        // one is left out.
        for (GameInfo game : mGames) {
            if (game.getStatus() == BaseGameInfo.GameStatus.INSTALLED || game.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE)
                mAdapter.add(game);
        }
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    public void processNewContent(Map.Entry<GameInfo, Integer> gameEntry){
        // Only UPDATED entries reach the base handling; the rest are dropped. The value must be
        // non-null, or intValue throws.
        if (gameEntry.getValue().intValue() == GameDatabaseUtil.UPDATED) {
            super.processNewContent(gameEntry);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }
    
    @Override
    protected Map<String, String> createRequest() {
        // Unlike the catalogue request, no LIMIT entry is sent.
        Map<String, String> params = new HashMap<String, String>();

        params.put(CONNECTION, ApplicationParams.getConnectionURL());
        params.put(COUNTRY, mCountry);
        params.put(PID, ApplicationParams.getPid());
        params.put(LOCALE, Locale.getDefault().getLanguage());

        return params;
    }

}

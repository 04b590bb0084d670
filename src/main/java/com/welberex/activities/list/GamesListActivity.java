/*
 * Shows the full game catalogue. onCreate binds the static adapter to the list view. If no games
 * are loaded yet, onCreate reports a GameManagerException to the data action. When online,
 * onResume re-checks installed state and rebuilds the adapter from mGames. createRequest builds
 * the request parameters, which include a LIMIT of "0".
 */
package com.welberex.activities.list;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.welberex.R;
import com.welberex.core.exceptions.GameManagerException;
import com.welberex.utils.ApplicationParams;
import com.welberex.utils.InstalledGameSaver;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GamesListActivity extends BaseGameListActivity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_activity);
        mListView = (ListView) findViewById(R.id.games_act_listView);
        mListView.setAdapter(mAdapter);
        // An empty list at creation is handled as a load failure.
        if (mGames.size() == 0) {
            mGamesDataAction.exceptionOccured(new GameManagerException());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline, the adapter is left as it is.
        if (!isOfflineMode()) {
            InstalledGameSaver.checkIfInstalled(this, mGames);
            // Clear then refill means rows reflect the statuses just re-checked; resetting the
            // adapter rebinds the list view.
            mAdapter.clear();
            mAdapter.addAll(mGames);
            mListView.setAdapter(mAdapter);
            Log.i("GameListActivity", "ADAPTER LIST SIZE: " + mAdapter.getGames().size());

        }

    }

    @Override
    protected Map<String, String> createRequest() {
        Map<String, String> params = new HashMap<String, String>();

        params.put(CONNECTION, ApplicationParams.getConnectionURL());
        params.put(LIMIT, "0");
        params.put(COUNTRY, mCountry);
        params.put(PID, ApplicationParams.getPid());
        params.put(LOCALE, Locale.getDefault().getLanguage());

        return params;
    }

}

/*
 * Takes each batch of game data and pushes it into the shared list adapter. The batch is appended
 * to the inherited mGames list, checked against installed games and mined for tags. Then every
 * entry from mOffsetCount onward is posted through mHandler to the static
 * BaseGameListActivity.mAdapter. Paid entries that are not installed or updating are set to
 * LOADING, and a worker thread queries Fortumo for each one. That thread writes the result onto
 * the same GameInfo and posts a refresh. If offline mode was on, it is switched off and a toast is
 * shown, and then startNextActivity runs.
 */
package com.welberex.activities.list;

import android.util.Log;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.utils.InstalledGameSaver;
import com.fortumo.android.Fortumo;

import java.util.List;

public class GameListAction extends BaseGameAction {
    
    /**
     * Index in mGames where addDataToAdapter starts; it is 0 unless setOffset ran first. Example:
     * with 20 entries already present, setOffset(20) and a 10-game batch push only indices 20 to
     * 29.
     */
    private int mOffsetCount;
    private static final String TAG = "GAME_DATA_ACTION";

    public GameListAction(BaseServiceConnectedActivity context) {
        super(context);
    }

    @Override
    public void dataRecieved(List<GameInfo> data) {
        Log.i(TAG, "THREAD: "+Thread.currentThread().getName());
        // The batch must be in mGames before addDataToAdapter, because that loop reads mGames and
        // not data; checkIfInstalled runs first, so any status it sets is what checkStatus sees.
        mGames.addAll(data);
        InstalledGameSaver.checkIfInstalled(mContext, data);
        prepareTags(data);
        addDataToAdapter();
        Log.i(TAG,"FINISHED");
        Log.i(TAG,"LIST SIZE: "+mGames.size());
        Log.i(TAG,"IN ADAPTER: "+BaseGameListActivity.mAdapter.getGames().size());
        if(BaseActivity.isOfflineMode()){
            BaseActivity.setOfflineMode(false);
            // The toast goes through runOnUiThread, so it shows whichever thread delivered the
            // data.
            mContext.runOnUiThread(new Runnable() {
                
                public void run() {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.online_mode_toast), Toast.LENGTH_LONG).show();
                }
            });
        } 
        // This runs right after the adapter posts and Fortumo threads are queued, so those may
        // still be pending.
        startNextActivity();
    }
    
    protected void addDataToAdapter() {
        // If the offset is at or past mGames.size(), nothing is added.
        for (int i= mOffsetCount; i<mGames.size();i++) {
            final GameInfo curGame = mGames.get(i);
            // The status is set before the post, so the row is first drawn already showing
            // LOADING.
            checkStatus(curGame);
            addGameToAdapter(curGame);
        }
    }
    
    protected void checkStatus (final GameInfo curGame) {
        // Free games, and paid games that are INSTALLED or NEW_UPDATE, skip the query; every other
        // paid game starts its own thread, with no cap on how many.
        if (curGame.getLicense() == BaseGameInfo.GameLicense.PAID
                && curGame.getStatus() != BaseGameInfo.GameStatus.INSTALLED
                && curGame.getStatus() != BaseGameInfo.GameStatus.NEW_UPDATE) {
            Log.i(TAG, "GETING STATUS FROM FORTUMO STARTED: " + curGame.getApkId());
            curGame.setStatus(BaseGameInfo.GameStatus.LOADING);
            Thread fortumoResponseThread = new Thread(new FortumoResponseRunnable(curGame));
            fortumoResponseThread.start();
        }
    }
    
    protected void addGameToAdapter(final GameInfo curGame) {
        // Adds are posted in loop order, so the adapter keeps mGames order.
        mHandler.post(new Runnable() {
            
            public void run() {
                BaseGameListActivity.mAdapter.add(curGame);
            }
        });
    }
    
    private final class FortumoResponseRunnable implements Runnable {

        private final GameInfo mCurrentGame;
        
        private FortumoResponseRunnable(GameInfo game) {
            mCurrentGame = game;
        }
        
        /**
         * The blocking payment lookup runs here, off the handler's thread, and mutates the shared
         * GameInfo.
         */
        public void run() {
            int fortumoResponse = Fortumo.getNonConsumablePaymentStatus(
                    mContext,
                    mCurrentGame.getProductNameForFortumo()
                    );
            BaseGameInfo.GameStatus status = GameInfo.getStatusFromFormtumoResponse(fortumoResponse);
            mCurrentGame.setStatus(status);
            Log.i(TAG, "Game: " + mCurrentGame.getName() +", with ProductName: " +mCurrentGame.getProductNameForFortumo() + 
                    " status is: " + status.name());
            
            // The refresh is posted so getView re-reads the new status on the handler's thread.
            mHandler.post(new Runnable() {
                
                public void run() {
                    BaseGameListActivity.mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    private void prepareTags(List<GameInfo> data){
        for(GameInfo g : data){
            // Each game's tags are merged into the inherited tags collection; whether repeats
            // survive depends on that collection's type.
            tags.addAll(g.getTags());
        }
    }

    public void setOffset(int offsetCount) {
        mOffsetCount = offsetCount;
    }

}

package com.welberex.activities.list;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welberex.R;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.activities.MainTabActivity;
import com.welberex.activities.Updatable;
import com.welberex.activities.information.BoughtGameInfoActivity;
import com.welberex.activities.information.GameInfoActivity;
import com.welberex.activities.information.InstalledGameInfoActivity;
import com.welberex.controller.AbstractController;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.utils.FlurryAnalyticsHelper;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.utils.ImageCacheController;
import com.flurry.android.FlurryAgent;
import com.fortumo.android.Fortumo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Base for game list screens. It keeps a shared adapter, applies pushed content updates, and polls
 * the Fortumo payment status of processed games.
 */
public abstract class BaseGameListActivity extends BaseServiceConnectedActivity implements Observer, Updatable {
	private static final String TAG    	= "BASE_GAME_LIST_ACTIVITY";
	private static final int PROGR_DIALOG = 10;

	/**
	 * Static, so all list screens share one adapter; createAdapter replaces it for every instance.
	 */
	public static GamesAdapter mAdapter;
	/**
	 * Holds the latest update value received for each game.
	 */
	protected static Map<GameInfo,Integer> mUpdatedGamesMap = new HashMap<GameInfo,Integer>();
	public boolean firstTime = true;

	//Game status update timer. Initiated when there are processed games
	private CountDownTimer mTimer;
	//main listView of a given activity
	protected ListView mListView;
	//simple click listener for list buttons
	protected View.OnClickListener mListener;
	//callback for controlling scrolling functionality
	protected AbsListView.OnScrollListener mOnScrollListener;
	//listens for click and starts appropriate Activity for the game, whith which this method was clicked. Task is running in a separate thread.
	private OnClickRunnable mClickRunnable;
	//checks payment statuses of processed games. Task is running in a separate thread.
	private TimerRunnable mTimerRunnable;  
	//thread in which timer checks statuses of games.
	private Thread mTimerThread;
	//progress dialog shown while the game status is checked
	 private Dialog mProgrDialog;
	protected  AbstractController.ConnectedAction<List<GameInfo>> mTimerAction;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games_activity);
		mListView = (ListView) this.findViewById(R.id.games_act_listView);
		mGamesDataAction = new GameListAction(this);
		initListener();
		createAdapter(getResources().getConfiguration());
		// One runnable is reused by every timer thread that checkGameStatus starts.
		mTimerRunnable = new TimerRunnable(this);	
		mObservable.addObserver(this);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		// Only the progress dialog is built here; other ids go to the superclass.
		if(id==PROGR_DIALOG){
			mProgrDialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.check_status), true);
			dialog = mProgrDialog;
		}else{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected View.OnClickListener getOfflineModeListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				Intent intent = new Intent(BaseGameListActivity.this,MainTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				processOfflineModeEnabling();
			}
		};
	}
	
	@Override
	protected View.OnClickListener getExitBtnListener() {
		return new View.OnClickListener() {
			public void onClick(final View v) {
				isClosing = true;
				System.exit(0);
			}
		};
	}
	
	public void onResume(){
		super.onResume();
		// isClosing is set by the exit button, so any list screen resumed afterwards also ends the
		// process.
		if(isClosing) System.exit(0);
		Log.i(TAG,"ADAPTER LIST SIZE: " + this.mAdapter.getGames().size());
		
		Log.i(TAG,"PROCESSED GAMES SET SIZE: " + processedGames.size());
		// Status polling starts only while some processed games are still pending.
		if(processedGames.size() > 0 ){
			this.initTimer();
			this.checkGameStatus();
		}
		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * The new adapter starts empty, so the games from the old one are copied over before it is
	 * attached for the new orientation.
	 */
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Log.i(TAG,"CONFIG CHANGED");
		List<GameInfo> list = mAdapter.getGames();
		this.createAdapter(newConfig);
		mAdapter.addAll(list);
		mListView.setAdapter(mAdapter);
	}
	

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	protected void createAdapter(Configuration config){
		ImageCacheController cache = new ImageCacheController(this);
		// The row layout depends on orientation; each new adapter starts with an empty list.
		if(config.orientation==Configuration.ORIENTATION_PORTRAIT ){
			mAdapter = new GamesAdapter(this, new ArrayList<GameInfo>(), mListener, R.layout.games_activity_list_item,cache);
			Log.i(TAG,"ORINTATION: PORTRET");
		} else {
			mAdapter = new GamesAdapter(this,  new ArrayList<GameInfo>(), mListener, R.layout.games_activity_list_item_land,cache);
			Log.i(TAG,"ORINTATION: LAND");
		}
	}
	
	public void onPause() {
		super.onPause();
		Log.i(TAG,"On Pause");
		// initTimer and checkGameStatus always run together in onResume, so a non-null timer means
		// a timer thread was started. The timer is cancelled too; onResume starts a new one.
		if(mTimer!=null){
			Log.i(TAG,"Inerrupt timer thread");
			mTimer.cancel();
			mTimerThread.interrupt();
		}

	}
	
	public void onStop(){
        super.onStop();
        if(mTimer != null) mTimer.cancel();
        if(mProgrDialog!=null && mProgrDialog .isShowing()){
        	mProgrDialog.dismiss();
        }
        Log.i(TAG,"ON STOP");
        if(mTimerThread != null && mTimerThread.isAlive()){
        	Log.i(TAG,"Inerrupt timer thread");
        	mTimerThread.interrupt();  	
        }	
        // A controller thread still loading is left to finish on its own: the saved state below
        // is not its to change, and waiting here would freeze the UI thread.
        if(mGamesDataController.getControllerThread() != null && mGamesDataController.getControllerThread().isAlive()){
        	Log.i(TAG,"CONTROLLER THREAD: " + mGamesDataController.getControllerThread().getState().toString() + " " + mGamesDataController.getControllerThread().getName());
        }else{
        	Log.i(TAG,"CONTROLLER THREAD IS NULL OR DEAD");
        }
        if(mTimer != null) mTimer.cancel();
			// Pending games are written with Java serialization to the private file
			// "processed_games", so the set and its elements must stay Serializable. An empty set
			// writes nothing, leaving any older file in place.
			if(processedGames.size() > 0 ){
				try (FileOutputStream fos = getApplicationContext().openFileOutput(PROCESSED_GAMES, Context.MODE_PRIVATE);
						ObjectOutputStream oos = new ObjectOutputStream(fos)) {
					oos.writeObject(processedGames);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}		
				
			}
	}

	@Override
	public void processNewContent(Map.Entry<GameInfo, Integer> gameEntry) {
		// NEW adds the game as new; any other value refreshes the status of an existing row.
		// The latest value is recorded either way.
		if(gameEntry.getValue() == GameDatabaseUtil.NEW){
			this.processNewGame(gameEntry.getKey());
		}else{
			this.processNewVersion(gameEntry.getKey());
		}
		mUpdatedGamesMap.put(gameEntry.getKey(), gameEntry.getValue());
	}	

	/*
	 * Copies the new status of the given game to the adapter's version of the game
	 * and refreshes the list.
	 */
	protected void processNewVersion(final GameInfo game){
		// The adapter's entry is found by equals and updated in place. A game not in the adapter
		// is skipped, but a refresh is still posted.
		if(this.mAdapter.getGames().contains(game)){	
			List<GameInfo> list = mAdapter.getGames();
			GameInfo gameFromList = list.get(list.indexOf(game));
			gameFromList.setStatus(game.getStatus());
		}
		this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
			
		});
	}

	protected void processNewGame(final GameInfo game){
		// The duplicate check runs on the calling thread, before the add is posted to the UI
		// thread.
		if(!this.mAdapter.getGames().contains(game)) this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				mAdapter.add(game);
				mAdapter.notifyDataSetChanged();
			}
			
		});

	}

	
	private void initListener() {
		mListener = new View.OnClickListener() {
			public void onClick(final View v) {
				// Each list button's tag holds its row position as an Integer.
				GameInfo currentGame = mAdapter.getGames().get(
						(Integer) v.getTag());
				// Polling is stopped before leaving the list for a game screen.
				if (mTimer != null) {
					mTimer.cancel();
				}				
				mClickRunnable = new OnClickRunnable(currentGame, BaseGameListActivity.this);
				 Thread thread = new Thread(mClickRunnable);
				 thread.start();
			}
		};
	}

	@Override
	protected View.OnClickListener getRetryBtnListener() {
		return new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BaseGameListActivity.mAdapter.clear();
				BaseGameListActivity.mGames.clear();
				BaseGameListActivity.this.runController(BaseGameListActivity.mGames);
				BaseGameListActivity.this.mDialog.cancel();			
			}
			
		};
	}

	private void initTimer() {
		// onTick does nothing, so this is a 20000 ms delay before the next status check.
		// TimerRunnable restarts it while games remain, giving a check about every 20 seconds.
		this.mTimer = new CountDownTimer(20000, 10000) {
			public void onTick(long arg0) {
			}

			public void onFinish() {
				Log.i(TAG,"TIMER FINISHED");
				checkGameStatus();
			}
		};
	}

	private void checkGameStatus(){
		  mTimerThread = new Thread(mTimerRunnable);
		  mTimerThread.start();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		Log.i(TAG,"UPDATE");
		if(observable == mObservable){
			Log.i(TAG,"TRUE");
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 
	* Class that listens for click and starts appropriate Activity for the game, whith which this method was clicked. Task is running in a separate thread.
	 *
	 */
	private class OnClickRunnable implements Runnable {
		private GameInfo currentGame;
	    private Activity activity;
	    
		public OnClickRunnable(GameInfo game, Activity hostActivity){
			this.currentGame = game;
			this.activity=hostActivity;
		}
		@Override
		public void run() {
			// Looper.prepare throws if called twice on one thread, so every run needs a fresh
			// thread.
			Looper.prepare();
			long before = System.currentTimeMillis();
			Class classToInit;
			// Installed or new update opens the installed screen; billed or free opens the bought
			// screen; anything else opens the purchase screen. A processed game is first
			// re-checked with Fortumo behind the progress dialog.
			if (currentGame.getStatus() != BaseGameInfo.GameStatus.INSTALLED && currentGame.getStatus() != BaseGameInfo.GameStatus.NEW_UPDATE) {
				if (currentGame.getStatus() != BaseGameInfo.GameStatus.BILLED && currentGame.getLicense() != BaseGameInfo.GameLicense.FREE) {
					if (processedGames.contains(currentGame)) {
						activity.runOnUiThread(new Runnable(){				
							@Override
							public void run() {
							BaseGameListActivity.this.showDialog(PROGR_DIALOG);
							}
						});
						int fortumoResponse = Fortumo.getNonConsumablePaymentStatus(getApplicationContext(), currentGame.getProductNameForFortumo());
						BaseGameInfo.GameStatus status = GameInfo.getStatusFromFormtumoResponse(fortumoResponse);
						// Only a BILLED result clears the pending mark and changes the status;
						// other results leave the game as it was.
						if (status == BaseGameInfo.GameStatus.BILLED) {
							processedGames.remove(currentGame);						
							currentGame.setStatus(status);
						}
						mProgrDialog.dismiss();
					}
					classToInit = GameInfoActivity.class;
				}else{
					classToInit = BoughtGameInfoActivity.class;
				}
			} else {
				classToInit = InstalledGameInfoActivity.class;
			}

			Map<String, String> FlurryMap = new HashMap<String, String>();
			FlurryMap.put(FlurryAnalyticsHelper.App, currentGame.getApkId());
			FlurryAgent.logEvent(FlurryAnalyticsHelper.AppViewEvent, FlurryMap);
			Intent intent = new Intent(BaseGameListActivity.this,classToInit);		
			GameInfo infoToPass;
			// In this branch the list's own object is passed, so clearing its icon also clears it
			// in the list.
			if(hasAllScreensInCache(currentGame) || currentGame.getIcomBitmap() == null){
				infoToPass = currentGame;
				infoToPass.setIcomBitmap(null);
			}else{
				infoToPass = getSerializableGame();
			}

			intent.putExtra(CURRENT_GAME, infoToPass);
			Log.i(TAG, "" + (System.currentTimeMillis() - before));
			startActivity(intent);			
		}

		/**
		 * Light copy carrying only apk id, name, description and status; screenshots and all other
		 * fields are left out.
		 */
		private GameInfo getSerializableGame() {
			GameInfo infoToPass;
			infoToPass = new GameInfo();
			infoToPass.setApkId(currentGame.getApkId());
			infoToPass.setName(currentGame.getName());
			infoToPass.setDesciption(currentGame.getDesciption());
			infoToPass.setStatus(currentGame.getStatus());
			return infoToPass;
		}
	}

	/**
	 * Class that checks payment statuses of the processed games via Fortumo. Task is running in a separate thread. 
	 *
	 */
	private class TimerRunnable implements Runnable{
		private Activity activity;

		public TimerRunnable(Activity hostActivity) {
			this.activity = hostActivity;
			
		}

		@Override
		public void run() {
			Looper.prepare();
			Log.i(TAG,"Starting list status update");
			// For each pending game: show LOADING, query Fortumo, store the result, and drop the
			// game from the set once BILLED. The loop runs over a copy, since it removes from the
			// set.
			for(final GameInfo game : new ArrayList<GameInfo>(processedGames)){
				//getting game from adapter for updating list status in main UI thread (a browse list
				//with a choice made shows its own objects); a game the list does not show is updated itself
				int indexInAdapter = mAdapter.getPosition(game);
				final GameInfo gameInAdapter = indexInAdapter < 0 ? game : mAdapter.getItem(indexInAdapter);
				gameInAdapter.setStatus(BaseGameInfo.GameStatus.LOADING);
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();						
					}
					
				});
				int fortumoStatus = Fortumo.getNonConsumablePaymentStatus(getApplicationContext(), game.getProductNameForFortumo());
				BaseGameInfo.GameStatus status = GameInfo.getStatusFromFormtumoResponse(fortumoStatus);
				gameInAdapter.setStatus(status);
				// each list is rebuilt from mGames on resume, so its game gets the status too
				int indexInGames = mGames.indexOf(game);
				if(indexInGames >= 0) mGames.get(indexInGames).setStatus(status);
				
				if(gameInAdapter.getStatus() == BaseGameInfo.GameStatus.BILLED){
					processedGames.remove(game);
				}
				Log.i(TAG,gameInAdapter.getName() + ": " + gameInAdapter.getStatus() + processedGames.size());
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();						
					}
					
				});
			}
			// Polling is rescheduled while any game is still pending and stops once all are
			// billed.
			if(processedGames.size() > 0 ){
				Log.i(TAG, "STARTING TIMER");
				mTimer.start();
			}

		}
	}
	
	
}

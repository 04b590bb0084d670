/*
 * Shows the details of an installed game and keeps its one action button in step with the game's
 * state. onCreate builds the view, registers with the shared observable and sets up the button.
 * onResume checks the device's package list. If the game's package is gone, it resets and saves
 * the status and closes the screen; otherwise it refreshes the game and the button.
 * processNewContent and update both rebuild the button, the former only for UPDATED entries.
 */
package com.welberex.activities.information;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.welberex.R;
import com.welberex.activities.Updatable;
import com.welberex.core.entity.BaseGameInfo;
import com.welberex.entity.GameInfo;
import com.welberex.service.gamedownloading.DownloadingService;
import com.welberex.utils.GameDatabaseUtil;
import com.welberex.utils.GamesListenerFactory;
import com.welberex.utils.InstalledGameSaver;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class InstalledGameInfoActivity extends BaseGameInfoActivity implements Updatable, Observer {
	private static final String TAG = "INSTALLED_GAME_INFO_ACTIVITY";
	TextView         	customBtn;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "ON CREATE");
		setContentView(R.layout.game_info_installed);
		initInfoActivity();
		customBtn = (TextView) this.findViewById(R.id.playBtn);
		customBtn.setShadowLayer(0.3f,0.5f,0.5f,Color.LTGRAY);
		customBtn.setTypeface(mTitle);
		mObservable.addObserver(this);
		setCustomBtn();
	}

	/**
	 * Picks one of three button states: play when INSTALLED, update when no download task exists
	 * for the apk id, otherwise cancel with the update label passed on for restoring the button.
	 */
	private void setCustomBtn(){
		//if app is installed
		if(mGame.getStatus() == BaseGameInfo.GameStatus.INSTALLED){
			customBtn.setText(R.string.play);
			customBtn.setOnClickListener(GamesListenerFactory.getPlayBtnClickListener(this,mGame));
			//if no download task is running for the game
		}else if (!DownloadingService.hasTask(mGame.getApkId())){
			customBtn.setBackgroundResource(R.drawable.install_btn);
			customBtn.setText(R.string.update);
			customBtn.setOnClickListener(GamesListenerFactory.getDownloadingStartBtnClickListener(this, mGame,InstalledGameInfoActivity.class));
			//if download process has started
		}else{
   	    	customBtn.setText(R.string.cancel);
			customBtn.setBackgroundResource(R.drawable.uninstall_btn);
			String label = this.getResources().getString(R.string.update);
			customBtn.setOnClickListener(GamesListenerFactory.getDownloadingCancelBtnClickListener(this, mGame, label,InstalledGameInfoActivity.class));
		}
	}


	/**
	 * Scans every installed package and returns true only when none has the game's apk id as its
	 * name.
	 */
	private boolean checkIfUninstallSuccessfull(){
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.equals(mGame.getApkId())) return false;
		}
		return true;
	}

	/*
	 * Check if the game still is installed. 
	 * If not, resets the status (null for free games, BILLED otherwise) and closes the activity.
	 */
	public void onResume(){
		super.onResume();
		// A free game goes back to a null status and a paid one to BILLED, so the purchase is kept
		// after uninstalling.
		if(this.checkIfUninstallSuccessfull()){
			if(mGame.getLicense() == BaseGameInfo.GameLicense.FREE) mGame.setStatus(null);
			else mGame.setStatus(BaseGameInfo.GameStatus.BILLED);
			InstalledGameSaver.updateGameStatus(mGame);
			finish();
		}else{
			// The package is still present, so the stored state is refreshed before the button is
			// rebuilt from mGame.
			InstalledGameSaver.checkCurrentgame(getApplicationContext(), mGame);
			setCustomBtn();
		}	
	}

	public void onPause(){
		super.onPause();		
	}

	@Override
	public void processNewContent(Map.Entry<GameInfo, Integer> gameEntry) {
		// Only UPDATED entries replace the shown game; all other values are ignored here.
		if(gameEntry.getValue() == GameDatabaseUtil.UPDATED){
			mGame = gameEntry.getKey();
			// Views may only be changed on the UI thread, so the button update is posted there
			// after mGame is replaced.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					setCustomBtn();					
				}
				
			});
			
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		setCustomBtn();
	}
}

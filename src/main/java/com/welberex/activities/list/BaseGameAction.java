package com.welberex.activities.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.welberex.activities.BaseActivity;
import com.welberex.activities.BaseServiceConnectedActivity;
import com.welberex.controller.AbstractController;
import com.welberex.core.exceptions.GameManagerException;
import com.welberex.entity.GameInfo;
import com.welberex.service.gameupdating.GamesUpdatingTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared base for controller actions on game lists. On failure it shows a connection dialog, then
 * starts any queued next activity.
 */
public abstract class BaseGameAction implements AbstractController.ConnectedAction<List<GameInfo>>{
	protected BaseServiceConnectedActivity mContext;
	protected List<GameInfo> mGames;
	/**
	 * These static fields are overwritten by every constructor, so all instances use the handler
	 * and connectivity manager of the latest one.
	 */
	protected static Set<String> tags = new HashSet<String>(); 
	protected GamesUpdatingTask mGamesUpdatingTask;
	protected static ConnectivityManager mConManager;
	protected static Handler mHandler;
	//the class of the Activity to start next
	private Class<? extends Activity> mNextActivityClass;
	
	
	public BaseGameAction(BaseServiceConnectedActivity context) {
		// Handler() binds to the constructing thread's looper, so posts from exceptionOccured run
		// on that thread.
		mHandler = new Handler();
		mContext=context;
		mConManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * Method responsible for checking internet connection
	 * @return true if there are no connection and false- in other case
	 */
	protected boolean checkGSMandWifiInternetConnection() {
		// A device without mobile (or wifi) hardware has no info for that type.
		NetworkInfo mobile = mConManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = mConManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return !(mobile != null && mobile.isConnected()) && !(wifi != null && wifi.isConnected());
	}
	
	/**
	 * The queued activity is started at most once; its class is cleared after launch.
	 */
	protected void startNextActivity(){
		if(this.mNextActivityClass != null){
			mContext.startActivity(new Intent(mContext,mNextActivityClass));
			mNextActivityClass = null;
		}
	}
	
	public void setGames(List<GameInfo> games){
		this.mGames = games;
	}
	
	public List<GameInfo> getGames(){
		return this.mGames;
	}
	
	@Override
	public void exceptionOccured(GameManagerException exeption) {
    	if(!BaseActivity.isOfflineMode()){
    		 mHandler.post(new Runnable(){

 				@Override
 				public void run() {
 					// The dialog is shown only while the activity is alive and no next activity is
 					// queued. The internet error dialog means neither mobile nor wifi is connected;
 					// otherwise the server error dialog is shown.
 					if (!mContext.isFinishing() && mNextActivityClass ==  null) {
 						if(checkGSMandWifiInternetConnection()) mContext.showDialog(BaseActivity.INTERNET_ERROR_DIALOG_ID);
 						else mContext.showDialog(BaseActivity.SERVER_CONNECTION_ERROR_DIALOG_ID);
 						
 					}
 					startNextActivity();
 				}
 		    	   
 		       });
    	}else{
    		startNextActivity();
    	}
	}
	
	/**
	 * sets Activity's (next) class for starting
	 * @param next
	 */
	public void setNextActivityClass(Class<? extends Activity> next){
		mNextActivityClass=next;
	}
	
}

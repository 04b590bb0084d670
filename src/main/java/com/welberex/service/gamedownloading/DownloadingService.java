/*
 * Starts and cancels per-app download tasks on request. Each intent carries an action code, the
 * ApplicationInfo to fetch and the activity class that the download notification opens. Running
 * tasks sit in a static map keyed by apk id. That map limits each app to one task and lets other
 * code call hasTask without binding. A task removes its own entry through removeTask when it
 * stops.
 */
package com.welberex.service.gamedownloading;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.core.entity.ApplicationInfo;

import java.util.HashMap;
import java.util.Map;

public class DownloadingService extends Service {
    
	public static final int START_DOWNLOADING = 1;
	public static final int CANCEL_DOWNLOADING = 2;
	public static final String APPLICATION_KEY = "application";
	public static final String ACTION = "action";
	public static final String ACTIVITY_CLASS = "activity_class";
	
    private final static String TAG = "DownloadingService";
    
    /**
     * Static, so the map outlives any single service instance.
     */
    private static Map<String, DownloadingTask> mTasks = new HashMap<String, DownloadingTask>();
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "ON_START_COMMAND");
        try {
        // An intent without an action gives 0, which processAction ignores.
        int action = intent.getIntExtra(ACTION, 0);
        ApplicationInfo downloadable = (ApplicationInfo) intent.getSerializableExtra(APPLICATION_KEY);
        Class<BaseActivity> activityClass = (Class<BaseActivity>) intent.getSerializableExtra(ACTIVITY_CLASS);
        processAction(action, downloadable, activityClass);
        } catch (NullPointerException e) {
            Log.i(TAG, "Downloading problem");
            stopAllTasks();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    public void removeTask(ApplicationInfo downloadable) {
        mTasks.remove(downloadable.getApkId());
    }
    
    private void processAction(int action, ApplicationInfo downloadable, Class<BaseActivity> activityClass) {
        switch(action) {
        case START_DOWNLOADING:
            startDownloading(downloadable, activityClass);
            break;
            
        case CANCEL_DOWNLOADING:
            cancelDownloading(downloadable);
            break;
        }
    }
    
    private void cancelDownloading(ApplicationInfo downloadable) {
        Log.i(TAG, "CANCEL DOWNLOADING");
        DownloadingTask task = mTasks.get(downloadable.getApkId());
        if(null != task) {
            // stopDownloading takes the task out of the map and cancels it.
            task.stopDownloading();
        }
   
    }

    private void startDownloading(ApplicationInfo downloadable, Class<BaseActivity> activityClass) {
        Log.i(TAG, "START DOWNLOADING");
        // A second start for an apk id already in the map is ignored.
        if (null == mTasks.get(downloadable.getApkId())) {
            DownloadingTask downloadingTask = new DownloadingTask(downloadable, this, activityClass);
            // execute runs onPreExecute on this thread, so the notification is posted before the
            // task is registered.
            downloadingTask.execute();
            mTasks.put(downloadable.getApkId(), downloadingTask);
        }
    }
    
    private void stopAllTasks() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        for (Map.Entry<String, DownloadingTask> entry : mTasks.entrySet()) {
            entry.getValue().cancel(true);
        }
        mTasks.clear();
        // Clears every notification this app has posted, not only the download ones.
        notificationManager.cancelAll();
        Toast.makeText(this, getResources().getString(R.string.downloading_canceled_toast), Toast.LENGTH_LONG).show();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach this service only through start intents.
		return null;
	}
    
    public static boolean hasTask(String apkid) {
        return mTasks.containsKey(apkid);
    }
}

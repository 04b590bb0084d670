/*
 * Downloads one app's apk into this app's files folder, shows progress in an ongoing notification
 * and opens the package installer when done. The constructor gathers strings, the notification
 * manager and a random notification id, and onPreExecute posts the notification. doInBackground
 * POSTs to the app's URL and records the response length. It then either reuses a saved file of
 * exactly that length or streams the body to disk, publishing loaded kilobytes. Failures pass from
 * the worker thread to the main thread through mErrorCode, which onProgressUpdate checks before
 * drawing progress. Whether it finishes, fails or is cancelled, the task leaves the service's map
 * through stopDownloading.
 */
package com.welberex.service.gamedownloading;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welberex.R;
import com.welberex.activities.BaseActivity;
import com.welberex.core.entity.ApplicationInfo;
import com.welberex.core.exceptions.DownloadingException;
import com.welberex.core.exceptions.SDCardConnectionException;
import com.welberex.core.exceptions.ServerConnectionException;
import com.welberex.utils.ApplicationParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadingTask extends AsyncTask<Void, Integer, File> implements Serializable {

    private static final long serialVersionUID = 2591929889195220454L;
    
    /**
     * Percentages on the progress bar run from 0 to this value.
     */
    private static final int MAX_PROGRESS = 100;
    
    /**
     * Error codes kept in mErrorCode; 0 means no error, which hasErrors handles in its default
     * case.
     */
    private static final int INTERNET_CONNECTION_ERROR = 1;
    private static final int NO_SD_CARD_ERROR = 2;
    private static final int DOWNLOADING_CANCELED = 3;
    
    /**
     * The notification is redrawn only when the rounded percentage has grown by at least this many
     * points since the last redraw.
     */
    private static final int UPDATE_THRESHOLD = 1;
    private int mLastShownProgres = 0;
    
    private static final int SOCKET_TIMEOUT = 3000;
    private static final int CONNECTION_TIMEOUT = 3000;
    
    private static final String TAG = "DownloadingTask";
    
    private DownloadingService mContext;
    
    private ApplicationInfo mDownloadable;
    private Class<BaseActivity> mActivityClass;
    private String mDownloadingString;
    private String mNotificationTitle;
    private NotificationManager mNotificationManager;
    /**
     * Also used as the PendingIntent request code, so each task's click intent stays separate from
     * the others'. A random int makes clashes between tasks unlikely.
     */
    private int mNotificationId;
    
    private File mOutputFile;
    
    private String mTempFolder;
    
    /**
     * Filled in by connectToServer from the response's Content-Length. Both the percentage and the
     * reuse check for a saved file depend on it.
     */
    private double mFileSizeInKilos;
    
    private RemoteViews mContentView;
    private Notification mNotification;
    
    /**
     * Written on the worker thread and read on the main thread in onProgressUpdate.
     */
    private int mErrorCode;
    
    public DownloadingTask(ApplicationInfo downloadable, DownloadingService context, Class<BaseActivity> activityClass) {
        mDownloadable = downloadable;
        mContext = context;
        mActivityClass = activityClass;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mDownloadingString = context.getResources().getString(R.string.serviceStartingDownloading);
        mNotificationTitle = context.getResources().getString(R.string.downloading);
        mNotificationId = new Random().nextInt();
        
        mTempFolder = ApplicationParams.getDownloadingFolder();
        
        mErrorCode = 0;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Notification notification = prepareNotification(mDownloadable.getName());
        // Posted before doInBackground starts, because onPreExecute runs on the thread that calls
        // execute.
        mNotificationManager.notify(mNotificationId, notification);
    }
    
    @Override   
    protected File doInBackground(Void... arg) {
        File gameFile = null;
        InputStream serverSream;
        
        try {
            serverSream = getInputStream(mDownloadable.getUrl());
            gameFile = onProcessInputStream(serverSream, mDownloadable.getName() + ".apk");
        } catch (SDCardConnectionException e) {
            Log.e(TAG, "Downloading failed - sd card is not connected", e);
            mErrorCode = NO_SD_CARD_ERROR;
            // This publishProgress carries no progress. It makes onProgressUpdate run on the main
            // thread, where hasErrors sees the code, shows the toast, drops the notification and
            // deletes the partial file.
            publishProgress(0);
        } catch (DownloadingException e) {
            Log.e(TAG, "Downloading failed - cancel", e);
            mErrorCode = DOWNLOADING_CANCELED;
            publishProgress(0);
        } catch (ServerConnectionException e) {
            Log.e(TAG, "Downloading failed - no internet connection", e);
            mErrorCode = INTERNET_CONNECTION_ERROR;
            publishProgress(0);
        }
        // Null after any failure, which onPostExecute takes as nothing to install.
        return gameFile;
    }
    
    @Override
    protected void onCancelled() {
        // The task leaves the service's map first, so by the time BaseActivity.notifyObservers
        // runs, hasTask already reports no task for this app.
        stopDownloading();
        BaseActivity.notifyObservers();
        mNotificationManager.cancel(mNotificationId);
        
        // Deletes a file left half written by the interrupted copy. A reused complete file is
        // untouched because mOutputFile stays null for it.
        cleanBuffer();
        
        super.onCancelled();
        Log.i(TAG, "Downloading cancelled");
    }
    
    /**
     * Called by the service to cancel a download and by onPostExecute to unregister once the
     * download ends. cancel(true) also interrupts the worker, and the copy loop checks isCancelled
     * before every chunk.
     */
    public void stopDownloading() {
        Log.i(TAG, "Downloading stoped");
        mContext.removeTask(mDownloadable);
        cancel(true);
        publishProgress(0);
        
    }
    
    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if(null != result) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The apk MIME type routes the file to the package installer. FLAG_ACTIVITY_NEW_TASK
            // is needed because the activity is started from a service context.
            intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        // Unregisters the task whether or not a file was produced.
        stopDownloading();
        mNotificationManager.cancel(mNotificationId);
        BaseActivity.notifyObservers();
    }
    
    @Override
    protected void onProgressUpdate(Integer...loadedKilos) {
        if(hasErrors()) {
            mNotificationManager.cancel(mNotificationId);
            cleanBuffer();
        } else {
            // Example: 1500 kilobytes loaded of 3000.0 gives round(150000 / 3000.0) = 50. The
            // product is int arithmetic done before dividing by the double size.
            int newPercentage = (int) Math.round((loadedKilos[0] * 100) / mFileSizeInKilos);
            if (isNeedToUpdate(newPercentage)) {         
                mContentView.setProgressBar(R.id.notificationProgressBar, MAX_PROGRESS, newPercentage, false);
                mContentView.setTextViewText(R.id.percentage, Integer.toString(newPercentage));
                mNotification.contentView = mContentView;
                mNotificationManager.notify(mNotificationId, mNotification);
                mLastShownProgres = newPercentage;
            }
        }
    }
    
    /**
     * Example: with 37 shown, 37 is skipped and 38 redraws. Once 100 has been shown, no later
     * redraw happens.
     */
    private boolean isNeedToUpdate(int newPercentage) {
        return (newPercentage - mLastShownProgres >= UPDATE_THRESHOLD)
                && (mLastShownProgres < MAX_PROGRESS);
    }
    
    /**
     * Shows the matching toast each time it finds an error, so every error-carrying progress
     * update shows it again.
     */
    private boolean hasErrors() {
        boolean hasError = true;
        switch(mErrorCode) {
        case INTERNET_CONNECTION_ERROR:
            showNoInternetToast();
            break;
            
        case NO_SD_CARD_ERROR:
            showNoSDCardToast();
            break;
            
        case DOWNLOADING_CANCELED:
            showCancelToast();
            break;
            
        default:
            hasError = false;
            break;
        }
        
        return hasError;
    }
    
    private void showNoInternetToast() {
        Toast.makeText(mContext.getApplicationContext(), 
                      mContext.getResources().getString(R.string.internet_connection_error_toast), 
                      Toast.LENGTH_LONG)
             .show();
    }
    
    private void showNoSDCardToast() {
        Toast.makeText(mContext.getApplicationContext(), 
                      mContext.getResources().getString(R.string.no_sd_card_error_toast), 
                      Toast.LENGTH_LONG)
             .show();
    }
    
    private void showCancelToast() {
        Toast.makeText(mContext.getApplicationContext(), 
                      mContext.getResources().getString(R.string.downloading_canceled_toast), 
                      Toast.LENGTH_LONG)
             .show();
    }
    
    
    /**
     * The content view and the notification are kept in fields so that onProgressUpdate can change
     * and repost the same objects. Tapping the notification opens mActivityClass with the app as
     * an extra, and FLAG_ACTIVITY_CLEAR_TOP reuses an instance already on the back stack.
     */
    private Notification prepareNotification(String gameName) {
        mContentView = new RemoteViews(mContext.getPackageName(), R.layout.downloading_notification_layout);
        mContentView.setTextViewText(R.id.title, mNotificationTitle);
        mContentView.setTextViewText(R.id.text, gameName);
        mContentView.setTextViewText(R.id.percentage, "0");
        mContentView.setProgressBar(R.id.notificationProgressBar, MAX_PROGRESS, 0, false);

        int icon = android.R.drawable.stat_sys_download;
        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, mDownloadingString, when);
          
        Intent intent = new Intent(mContext, mActivityClass);
        intent.putExtra(DownloadingService.APPLICATION_KEY, mDownloadable);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.i(TAG, "Notification id: " + mNotificationId + " Game Apkid: " + mDownloadable.getApkId());
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, mNotificationId, intent, 0);
        mNotification.contentIntent = contentIntent;
        
        mNotification.contentView = mContentView;
        // An ongoing notification cannot be swiped away; the task cancels it by id when it ends,
        // fails or is cancelled.
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        return mNotification;
    }
    
    private InputStream getInputStream(String url) throws ServerConnectionException {
        return connectToServer(url);
    }
    
    private InputStream connectToServer(String postURL) throws ServerConnectionException {
        HttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(param, SOCKET_TIMEOUT);
        HttpClient client = new DefaultHttpClient(param);
        try {
            HttpPost post = new HttpPost(postURL);
            // An empty form body is sent, so the request is a POST with no fields.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(new ArrayList<NameValuePair>(), "UTF-8");
            post.setEntity(ent);
            HttpResponse responsePost = client.execute(post);
            Log.i(TAG, "POST execution finished");
            HttpEntity resEntity = responsePost.getEntity();
            // Bytes to kilobytes: a length of 2,560,000 bytes gives 2500.0.
            mFileSizeInKilos = resEntity.getContentLength() / 1024.0;
            Log.i(TAG, "file size " + mFileSizeInKilos + " kb");
            // The open stream goes to onProcessInputStream, which reads it and closes it.
            return resEntity.getContent();
        } catch (Exception e) {
            Log.e(TAG, "Exeption during request execution", e);
            throw new ServerConnectionException(e);
        }
    }
    
    private File onProcessInputStream(InputStream inputStream, String fileName)
            throws SDCardConnectionException, DownloadingException, ServerConnectionException {
           
        File resultFile;
        boolean fileExists = false;
        
        mOutputFile = null;  
        // The apk is kept in the downloading folder of this app's own files, which no other app
        // can replace before the installer reads it.
        String path = mContext.getFilesDir() + mTempFolder;
        
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
            // the installer may pass through it
            file.setExecutable(true, false);
        }
        // listFiles returns null when the folder cannot be listed, and that counts here as no
        // saved file.
        File[] foundedFiles = file.listFiles(new IdentityFIleNameFilter(fileName));
        if (null != foundedFiles) {
            if (foundedFiles.length != 0) {
                fileExists = true;
            }
        }
        
        // Only a file of the served length is complete; a broken or older one is downloaded again.
        if (fileExists && foundedFiles[0].length() == Math.round(mFileSizeInKilos * 1024)) {
            // The server stream is already open; it is closed below without being read.
            resultFile = foundedFiles[0];
        } else {
            // mOutputFile is set only on this branch, so cleanBuffer can delete nothing but a file
            // this run writes.
            mOutputFile = new File(file, fileName);
         
            try (FileOutputStream fos = new FileOutputStream(mOutputFile)) {
                // readable by the installer, writable by this app alone
                mOutputFile.setReadable(true, false);
                startDownloading(inputStream, fos);
            } catch (IOException e) {
                // Any IOException while opening or writing the file is reported as the SD-card
                // error.
                throw new SDCardConnectionException();
            }
            
            resultFile = mOutputFile;
        }
        
        try {
            inputStream.close();
        } catch (IOException e) {
            throw new ServerConnectionException(e.getCause());
        }
        return resultFile;
    }
    
    private void cleanBuffer() {
        if(null != mOutputFile) {
            mOutputFile.delete();
        }
    }
    
    /**
     * Copies the body in 1 KB reads until read returns -1, publishing the running total in whole
     * kilobytes after each write. Read failures become ServerConnectionException and write
     * failures become SDCardConnectionException.
     */
    private void startDownloading(InputStream inputStream, FileOutputStream fos) 
            throws DownloadingException, ServerConnectionException, SDCardConnectionException  {
        
        int bytes = 0;
        byte[] buffer = new byte[1024];
    
        int len; 
        
        try {
            len = inputStream.read(buffer);
        } catch (IOException e) {
            throw new ServerConnectionException(e.getCause());
        }
        
        while (len != -1) {                 
            // Checked once per chunk, so a cancel stops the copy within one read.
            if(isCancelled()) {
                this.mErrorCode = DOWNLOADING_CANCELED;
                throw new DownloadingException("Downloading Canceled");
            }
            try {
                fos.write(buffer, 0, len);
            } catch (IOException e) {
                throw new SDCardConnectionException();
            }
            
            bytes += len;
            // Integer division floors the total, so 2,500 bytes publish 2. Every chunk publishes,
            // and isNeedToUpdate limits the redraws.
            publishProgress(bytes / 1024);

            try {
                len = inputStream.read(buffer);
            } catch(IOException e){
                throw new ServerConnectionException(e.getCause());
            }
        }
        
        try {
            // Closing here reports a failure to close as the SD-card error; the try-with-resources
            // in the caller closes the stream again.
            fos.close();
        } catch(IOException e) {    
            throw new SDCardConnectionException();
        }
        Log.i(TAG, "finished");
    }
    
    /**
     * Accepts only the exact file name given, compared case-sensitively.
     */
    private final static class IdentityFIleNameFilter implements FilenameFilter {

        String mName;
        
        public IdentityFIleNameFilter(String name) {
            this.mName = name;
        }

        @Override
        public boolean accept(File dir, final String filename) {
            return filename.equals(mName);
        }
        
    }
    
}

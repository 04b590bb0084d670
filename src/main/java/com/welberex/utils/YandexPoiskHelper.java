package com.welberex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class YandexPoiskHelper {
	
	protected static final String SHARED_PREF_NAMESPACE = "yandexPoisk";
	protected static final String PREFERENCE_SEQUENCE_COMPLETE = "sequenceComplete";
	protected static final String TEMPORARY_APK_FILENAME = "sequenceComplete";
	
	/**
	 * Check for Yandex Poisk installed on given context.
	 * @param context - activity to be checked.
	 * @return true if installed, false if not.
	 */
	public boolean isYandexPoiskInstalled(Context context) {
		boolean result = false;
		try {
			context.getPackageManager().getApplicationInfo(ApplicationParams.getYandexPoiskId(), 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return result;
	}
	
	/**
	 * Check if R.raw.mobileyandex_android resource exists within current application.
	 * @param context - activity to be checked.
	 * @return true if file exists and false otherwise.
	 */
	public boolean checkIfYandexPoiskAttached(Context context) {
		int raw_id = context.getResources().getIdentifier("mobileyandex_android", "raw",
				context.getPackageName());
		return raw_id != 0;
	}

	public boolean checkYandexPlugin(Context context) {		
		boolean isFileAttached = context.getResources().getIdentifier("mobileyandex_android", "raw",
				context.getPackageName()) != 0;
		return isFileAttached;
	}
	
	/**
	 * Extracts apk from resources and starts installation routine.
	 * @param context - activity to proceed through.
	 */
	public void installYandexPoisk(Context context) {
		// The apk is written to the downloading folder of this app's own files, which no other
		// app can replace before the installer reads it.
		String tempFolder = ApplicationParams.getDownloadingFolder();
		String path = context.getFilesDir() + tempFolder;
		InputStream inputStream;
		int raw_id = context.getResources().getIdentifier("mobileyandex_android", "raw", context.getPackageName());
		if (raw_id != 0) {				
			inputStream = context.getResources().openRawResource(raw_id);						
			
			byte[] buffer;
			try {
				buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
			} catch (IOException e) {
				return;
			}
			String filename = path + "mobileyandex_android.apk";
			boolean exists = (new File(path)).exists();
			if (!exists) {
				new File(path).mkdirs();
				// the installer may pass through it
				new File(path).setExecutable(true, false);
			}
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				// readable by the installer, writable by this app alone
				new File(filename).setReadable(true, false);
				fos.write(buffer);
				fos.flush();
			} catch (FileNotFoundException e) {
				return;
			} catch (IOException e) {
				return;
			}
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(filename)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			
			setInstallSequenceOnceCompleted(context);
		}
	}
	
	/**
	 * Get if installation routine was completed ever.
	 * @param context
	 * @return true if installation flow was finished and false otherwise.
	 */
	public boolean isInstallSequenceOnceCompleted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREF_NAMESPACE, Context.MODE_PRIVATE);
		return settings.getBoolean(PREFERENCE_SEQUENCE_COMPLETE, false);
	}
	
	/**
	 * Mark the installation routine as completed.
	 * @param context
	 */
	private void setInstallSequenceOnceCompleted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREF_NAMESPACE, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putBoolean(PREFERENCE_SEQUENCE_COMPLETE, true);
		prefEditor.commit();
	}
	
}

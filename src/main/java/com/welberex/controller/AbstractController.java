package com.welberex.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.welberex.core.exceptions.GameManagerException;
import com.welberex.service.ConnectionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Binds to ConnectionService once, then turns each request into an InputStream, parses it with
 * onProcessInputStream and passes the result to a ConnectedAction.
 */
public abstract class AbstractController<T> {
	
	private static final String TAG = "ABSTRACT_CONTROLLER";
	private ConnectionService mService;
	private boolean bound;
	private ConnectedAction<T> mConectedAction;
	private Map<String, String> mParams;
	private Context mContext;
	private ControllerServerConnection mConnection;
	private Thread mControllerThread;

	public AbstractController( Context context )
	{
		this.mContext = context;
	}
	
	/**
	 * Params and callback are stored before binding because the fetch starts later, from
	 * onServiceConnected, and reads these fields. A binding that is still connecting is not
	 * started again; it fetches with the latest params once connected.
	 */
	public final void get( Map<String, String> params, ConnectedAction<T> conectedAction )
	{
		Log.i(TAG, "GET");
		mParams = params;
		mConectedAction = conectedAction;
		if ( !bound )
		{
			Log.i(TAG, "Start binding");
			if ( mConnection == null ) bindService();
		} else
		{
			Log.i(TAG, "Already bound");
			informCaller();
		}
	}
	
	
	public void bindService()
	{
		mConnection = new ControllerServerConnection();
		Intent intent = new Intent(mContext.getApplicationContext(), ConnectionService.class);
		mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	protected void informCaller()
	{
		Log.i(TAG, "INFORM CALLER");
		// Runs on a new thread since ServiceConnection callbacks arrive on the main thread and
		// getInputStream may block. The thread keeps this request's params and callback, which a
		// later get may replace.
		final Map<String, String> params = mParams;
		final ConnectedAction<T> conectedAction = mConectedAction;
		mControllerThread = new Thread( new Runnable() {
			
			@Override
			public void run()
			{
				call( params, conectedAction );
			}
		});
		mControllerThread.start();
	}
	
	public void unBind()
	{
		if ( bound )
		{
			// The connection was registered through mContext, so it is unbound there.
			mContext.unbindService(mConnection);
			bound = false;
			mConnection = null;
		}
	}
	
	/**
	 * Both callbacks run on the worker thread; only GameManagerException reaches exceptionOccured.
	 * The stream from the service is closed once it has been processed.
	 */
	protected void call( Map<String, String> params, ConnectedAction<T> conectedAction )
	{
		try ( InputStream in = mService.getInputStream( params ) )
		{
			T result = onProcessInputStream( in );
			conectedAction.dataRecieved( result );
		} catch (GameManagerException ex )
		{
			conectedAction.exceptionOccured( ex );
			Log.e(TAG, "GAME_MANAGER_EXCEPTION", ex);
		} catch (IOException ex )
		{
			Log.e(TAG, "CLOSING THE STREAM FAILED", ex);
		}
	}
	
	/**
	 * Null until the first fetch starts.
	 */
	public Thread getControllerThread() {
		return mControllerThread;
	}
	
	
	protected abstract T onProcessInputStream( InputStream in ) throws GameManagerException;
	
	public interface ConnectedAction<T>
	{
		public void dataRecieved( T dataObject );
		public void exceptionOccured( GameManagerException ex );
	}
	
	private class ControllerServerConnection implements ServiceConnection
	{

		@Override
		public void onServiceConnected( ComponentName className,
				IBinder services )
		{	
			Log.i(TAG, "SEVICE CONNECTION THREAD: " + Thread.currentThread().getName());
			ConnectionService.LocalBinder binder = ( ConnectionService.LocalBinder )services;
			mService = binder.getService();
			bound = true;
			

			informCaller();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			Log.i(TAG, "SEVICE DISCONNECTION THREAD: " + Thread.currentThread().getName());
			bound = false;
		}
		
	}
	
}

/*
 * Keeps a local cache of games in the games content provider, one row per apkId, and reconciles it
 * with each server list. getNewGames walks the list. It inserts unknown apkIds together with their
 * icon and bumps the stored version of installed games whose version changed. Afterwards it
 * deletes every row whose apkId is not in the list. The returned map tells the caller which games
 * were NEW or UPDATED. The other methods are thin content-resolver helpers that insert, read and
 * delete rows by _id or by a raw where clause.
 */
package com.welberex.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.utils.ImageCache;
import com.welberex.entity.GameInfo;
import com.welberex.provider.GamesProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Save data about game in database cache. Compares games older state with new.
 */
public class GameDatabaseUtil {

	private static final String TAG = "GAME_DATABASE_UTIL";
	
	/**
	 * Values stored in the map returned by getNewGames.
	 */
	public static final int NEW = 1;
	public static final int UPDATED = 2;
	
	/**
	 * Counts the inserts of one call; each call starts it again at 0.
	 */
	static int counter=0;
	
	/**
	 * Compares games from server to games in local cache and detect new and updated games since last time. 
	 */
	public static synchronized HashMap<GameInfo, Integer> getNewGames(List<GameInfo> games, Context context) throws MalformedURLException, IOException{

		HashMap<GameInfo, Integer> mapGames = new HashMap<GameInfo, Integer>();
		// The static counter is shared across calls, so it is reset here. The method is
		// synchronized, which keeps two reconciliations from interleaving on it.
		counter = 0;
		for(int i=0; i<games.size(); i++){
			GameInfo serverGame = games.get(i);
			// apkId is escaped into a quoted literal, so abc gives apkId='abc'. String.valueOf
			// turns a null apkId into the text null.
			GameInfo databaseGame = getGameFromDatabase(context, "apkId="+DatabaseUtils.sqlEscapeString(String.valueOf(serverGame.getApkId())));
			// UPDATED needs an existing row, a different version and a server status of INSTALLED
			// or NEW_UPDATE. If a game that is not installed changes version, its row keeps the
			// old version, so it is compared again on the next call.
			if(databaseGame != null && !databaseGame.getVersion().equals(serverGame.getVersion()) && ((serverGame.getStatus() == BaseGameInfo.GameStatus.INSTALLED)||(serverGame.getStatus() == BaseGameInfo.GameStatus.NEW_UPDATE)))
				{
					// This changes the caller's own GameInfo object, which is the same object the
					// caller has already published.
					serverGame.setStatus(BaseGameInfo.GameStatus.NEW_UPDATE);
					mapGames.put(serverGame, UPDATED);
					updateVersionGame(context, serverGame.getVersion(), databaseGame.getId());
				}
			else if(databaseGame == null){
					mapGames.put(serverGame, NEW);
					ContentValues values = new ContentValues();
					values.put("apkId", serverGame.getApkId());
					values.put("version", serverGame.getVersion());
					values.put("name", serverGame.getName());
					values.put("dsc", serverGame.getDesciption());
					values.put("shdsc", serverGame.getShortDesciption());
					// The icon comes from ImageCache if present; otherwise it is downloaded on
					// this thread, decoded and cached. Either way it is stored as PNG bytes, and
					// PNG ignores the quality value of 100 because it is lossless.
					Bitmap bitmap = ImageCache.get(serverGame.getIconUrl());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if(bitmap == null){
						URL url = new URL(serverGame.getIconUrl());
						URLConnection conn = url.openConnection();
						conn.connect();
						try (InputStream is = conn.getInputStream()) {
							bitmap = BitmapFactory.decodeStream(is);
						}
						ImageCache.add(serverGame.getIconUrl(), bitmap);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					}
					values.put("game_icon", baos.toByteArray());
					
					// If fetching an icon throws, the exception propagates after the earlier rows
					// were inserted and before deleteOldGames runs.
					GameDatabaseUtil.insertGame(context, values);
					counter++;
				}
		}
		// Rows whose apkId is absent from the server list are removed here.
		deleteOldGames(context, games);
			// If every server game was inserted, the method returns null instead of the map.
			// Examples: an empty cache receiving 3 games, or an empty list, where 0 equals 0.
			if(counter == games.size()){
				counter = 0;
				mapGames = null;
			}
			
		return mapGames;
	}
	
	public static void insertGame(Context context, ContentValues values){
		context.getContentResolver().insert(GamesProvider.CONTENT_URI, values);
	}
	
	/**
	 * Inserts one row per element, in list order, with a separate provider call for each.
	 */
	public static void insertListGames(Context context, List<ContentValues> list){
		for(int i=0; i<list.size(); i++){
			ContentValues values = list.get(i);
			insertGame(context, values);
		}
	}
	
	/**
	 * Changes only the version column of the row with this _id.
	 */
	public static void updateVersionGame(Context context, String newVersion, long id){
		ContentValues values = new ContentValues();
		values.put("version", newVersion);
		context.getContentResolver().update(GamesProvider.CONTENT_URI, values, "_id="+id, null);
	}
	
	public static void deleteGameById(Context context, long id){
		context.getContentResolver().delete(GamesProvider.CONTENT_URI, "_id = "+id, null);
	}
	
	/**
	 * Returns the first matching row with only _id, apkId and version filled, or null when nothing
	 * matches. The where text goes to the provider unchanged.
	 */
	public static GameInfo getGameFromDatabase(Context context, String where){
		GameInfo game = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(GamesProvider.CONTENT_URI, null, where, null, null);
		if(cursor != null && cursor.getCount()>0){
			cursor.moveToFirst();
			game = getGame(cursor);
		}
		cursor.close();
		return game;
	}
	
	private static GameInfo getGame(Cursor cursor){
		GameInfo game = new GameInfo();
		game.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		game.setApkId(cursor.getString(cursor.getColumnIndex("apkId")));
		game.setVersion(cursor.getString(cursor.getColumnIndex("version")));
		return game;
	}
	
	/**
	 * Fills the same three fields as getGameFromDatabase, for every row. An empty table gives an
	 * empty list.
	 */
	public static List<GameInfo> getAllGamesFromDatabase(Context context){
	    List<GameInfo> list = new ArrayList<GameInfo>();
	    ContentResolver resolver = context.getContentResolver();
	    Cursor cursor = resolver.query(GamesProvider.CONTENT_URI, null, null, null, null);
	    if(cursor != null && cursor.getCount()>0){
	        cursor.moveToFirst();
	        do{
	            list.add(getGame(cursor));
	        }while(cursor.moveToNext());  
	    }
	    cursor.close();
	    return list;
	}
	
	/**
	 * Also reads name, both descriptions and the icon blob, decoded into a bitmap. Every column
	 * name is logged for each row read.
	 */
	private static GameInfo getDetailedGame(Cursor cursor) throws CursorIndexOutOfBoundsException{
		GameInfo game = new GameInfo();
		game.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		game.setApkId(cursor.getString(cursor.getColumnIndex("apkId")));
		game.setVersion(cursor.getString(cursor.getColumnIndex("version")));
		game.setName(cursor.getString(cursor.getColumnIndex("name")));
		game.setShortDesciption(cursor.getString(cursor.getColumnIndex("shdsc")));
		game.setDesciption(cursor.getString(cursor.getColumnIndex("dsc")));
		String[] cNames = cursor.getColumnNames();
		for(String name : cNames){
			Log.i(TAG, name);
		}
		byte[] icon = cursor.getBlob(cursor.getColumnIndexOrThrow("game_icon"));
		game.setIcomBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
		return game;
	}
	
	public static List<GameInfo> getAllDetailedGamesFromDatabase(Context context) throws CursorIndexOutOfBoundsException{
		List<GameInfo> list = new ArrayList<GameInfo>();
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(GamesProvider.CONTENT_URI, null, null, null, null);
		// The guard checks the column count, not the row count. On an empty table, reading the
		// first row therefore throws the declared CursorIndexOutOfBoundsException to the caller.
		if(cursor != null && cursor.getColumnCount()>0){
			cursor.moveToFirst();
			do{
				list.add(getDetailedGame(cursor));
			}while(cursor.moveToNext());	
		}
		cursor.close();
		return list;
	}
	
	public static void deleteGames(Context context, String where){
		context.getContentResolver().delete(GamesProvider.CONTENT_URI, where, null);
	}
	
	public static void deleteOldGames(Context context, List<GameInfo> newGames){
		// An empty list would leave the IN clause below unclosed, so in that case nothing is
		// deleted.
		if(!newGames.isEmpty()){
			deleteGames(context, getDeleteGamesStatement(newGames));
		}
	}
	
	/**
	 * Example: apkIds a and b give apkId  NOT IN ('a','b'). The closing parenthesis is added after
	 * the last element.
	 */
	private static String getDeleteGamesStatement(List<GameInfo> list){
		String slist = "(";
		for(int i=0; i<list.size(); i++){
			GameInfo game = list.get(i);
			String apkId = game.getApkId();
			if(i != list.size()-1){
				slist += DatabaseUtils.sqlEscapeString(String.valueOf(apkId))+",";
			} else {
				slist += DatabaseUtils.sqlEscapeString(String.valueOf(apkId))+")";
			}
				
		}
		return "apkId  NOT IN "+slist;
	}
}

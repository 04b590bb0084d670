/*
 * Turns the service's XML stream into a list of GameInfo by handing a configured XmlPullParser to
 * GamesXmlParser. AbstractController calls onProcessInputStream on its worker thread, and any
 * failure here is rethrown as GameManagerException so it reaches the caller's exceptionOccured.
 */
package com.welberex.controller;

import android.content.Context;
import android.util.Log;

import com.welberex.core.exceptions.GameManagerException;
import com.welberex.entity.GameInfo;
import com.welberex.xmlparser.GamesXmlParser;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GamesDataController extends AbstractController<List<GameInfo>> {

	private static final String TAG = "GAMES_DATA_CONTROLLER";

	public GamesDataController(Context context) {
		super(context);
	}

	@Override
	protected List<GameInfo> onProcessInputStream(InputStream in)
			throws GameManagerException {
		try {
			Log.i(TAG, "ON PROCESS DATA THREAD: " + Thread.currentThread().getName());
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the pull parser detect the encoding from the XML itself.
			parser.setInput(in, null);
			long t = System.currentTimeMillis();
			GamesXmlParser xmlParser = new GamesXmlParser();
			List<GameInfo> result = xmlParser.loadGames(parser);
			Log.i(TAG, "PARSING TIME: " + (System.currentTimeMillis() - t));
			return result;
		} catch (Exception ex) {
			Log.i(TAG, "EXCEPTION DURING DATA PROCESSING", ex);
			throw new GameManagerException(ex);
		}
	}

}

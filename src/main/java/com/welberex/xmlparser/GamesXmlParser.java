/*
 * Turns an XML pull-parser event stream into a list of GameInfo objects, one per game element.
 * loadGames walks every event, and on a game start tag an inner loop reads each child element's
 * text into the current game until the closing game tag, then appends it. Child elements are
 * matched by name against the tag constants, and unknown ones are passed over. obtainScreenshots
 * reads the screenshot list by advancing the same parser, and obtainTags splits the tags text. Any
 * exception aborts the whole parse as an XmlParserException, so no partial list is returned.
 */
package com.welberex.xmlparser;

import android.util.Log;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.core.entity.Price;
import com.welberex.core.exceptions.XmlParserException;
import com.welberex.entity.GameInfo;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class for parsing info about games from xml stream
 *
 */
public class GamesXmlParser {
    
    private static final String TAG = "XML parser";
    /**
     * Element names are compared with case-sensitive equals, except the closing screenshots check,
     * which ignores case.
     */
    private static final String TAG_GAME = "game";
    
    private static final String TAG_APK_ID = "apkid";
    private static final String TAG_VERSION = "version";
    private static final String TAG_NAME = "name";
    private static final String TAG_LICENSE = "license";
    private static final String TAG_URL = "url";
    private static final String TAG_ICON = "icon";
    private static final String TAG_TAGS = "tags";
    private static final String TAG_CREATED = "created";
    private static final String TAG_SHDSC = "shdsc";
    private static final String TAG_DSC = "dsc";
    private static final String TAG_SCREENSHOTS = "screenshots";
    private static final String TAG_SCREENSHOT = "screenshot";
    private static final String TAG_PRICE = "price";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_SHARETEXT = "sharetext";
    
    /**
     * Consumes the parser up to the end of the document, and elements outside game elements are
     * skipped.
     */
    public List<GameInfo> loadGames(XmlPullParser parser) throws XmlParserException {
        try {
            List<GameInfo> games = new ArrayList<GameInfo>();

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    String tagname = parser.getName();
                    // Only game start tags open a record, and any other start tag at this level is
                    // stepped over by the next() at the bottom of the loop.
                    if (tagname.equals(TAG_GAME)) {
                        GameInfo curGame = new GameInfo();
                        // Each pass advances one event, and tagname keeps the last tag name seen.
                        // Right after the game start tag, tagname is still game while the parser
                        // sits on whitespace text, so it is the END_TAG check in the loop
                        // condition that keeps the loop from ending at once.
                        do {
                            parser.next();
                            eventType = parser.getEventType();
                            if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                                tagname = parser.getName();
                            }

                            if (eventType == XmlPullParser.START_TAG) {
                                // Steps onto the element's content: a TEXT event for
                                // <name>Foo</name>, or straight onto the END_TAG for an empty
                                // <name/>, where getText returns null and the default in the else
                                // branch is used.
                                parser.next();
                                if (tagname.equals(TAG_APK_ID)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        // Leading and trailing whitespace is dropped, and the
                                        // next() at the top of the loop then lands on this
                                        // element's end tag.
                                        curGame.setApkId(trimString(value));
                                    } else {
                                        curGame.setApkId("");
                                    }
                                } else if (tagname.equals(TAG_URL)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setUrl(trimString(value));
                                    } else {
                                        curGame.setUrl("");
                                    }
                                } else if (tagname.equals(TAG_NAME)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setName(trimString(value));
                                    } else {
                                        curGame.setName("");
                                    }
                                } else if (tagname.equals(TAG_VERSION)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setVersion(trimString(value));
                                    } else {
                                        curGame.setVersion("");
                                    }
                                } else if (tagname.equals(TAG_LICENSE)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setLicense(BaseGameInfo.GameLicense.fromString(trimString(value)));
                                    } else {
                                        // Missing text falls back to the license named free,
                                        // through the same fromString lookup.
                                        curGame.setLicense(BaseGameInfo.GameLicense.fromString("free"));
                                    }
                                } else if (tagname.equals(TAG_ICON)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setIconUrl(trimString(value));
                                    } else {
                                        curGame.setIconUrl("");
                                    }
                                } else if (tagname.equals(TAG_TAGS)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        // The raw text is passed because obtainTags trims it
                                        // itself, and an empty element gives an empty tag list.
                                        curGame.setTags(obtainTags(value));
                                    } else {
                                        curGame.setTags(obtainTags(""));
                                    }
                                } else if (tagname.equals(TAG_CREATED)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        // Date.valueOf needs the form yyyy-[m]m-[d]d. Any other
                                        // text throws IllegalArgumentException, which the outer
                                        // catch turns into a failure of the whole parse.
                                        curGame.setCreated(Date.valueOf(trimString(value)));
                                    } else {
                                        // An empty created element gets the fixed date below
                                        // rather than null.
                                        curGame.setCreated(Date.valueOf("0001-01-01"));
                                    }
                                } else if (tagname.equals(TAG_SHDSC)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setShortDesciption(trimString(value));
                                    } else {
                                        curGame.setShortDesciption("");
                                    }
                                } else if (tagname.equals(TAG_DSC)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setDesciption(trimString(value));
                                    } else {
                                        curGame.setDesciption("");
                                    }
                                } else if (tagname.equals(TAG_SHARETEXT)) {
                                    String value = parser.getText();
                                    if (value != null) {
                                        curGame.setShareText(trimString(value));
                                    } else {
                                        curGame.setShareText("");
                                    }
                                } else if (tagname.equals(TAG_PRICE)) {
                                    String value = parser.getText();
                                    // Whichever of price or currency comes first creates the
                                    // Price, so both fill the same object in either order.
                                    if (curGame.getPrice() == null) {
                                        curGame.setPrice(new Price());
                                    }
                                    if (value != null) {
                                        curGame.getPrice().setCost(trimString(value));
                                    } else {
                                        curGame.getPrice().setCost("");
                                    }
                                } else if (tagname.equals(TAG_CURRENCY)) {
                                    String value = parser.getText();
                                    if (curGame.getPrice() == null) {
                                        curGame.setPrice(new Price());
                                    }
                                    if (value != null) {
                                        curGame.getPrice().setCurrency(trimString(value));
                                    } else {
                                        curGame.getPrice().setCurrency("");
                                    }
                                } else if (tagname.equals(TAG_SCREENSHOTS)) {
                                    // Consumes events from the one after the start tag up to the
                                    // closing screenshots tag, so this loop continues after it.
                                    curGame.setScreenshots(obtainScreenshots(parser));
                                }
                            }
                        } while (!(tagname.equals(TAG_GAME) && eventType == XmlPullParser.END_TAG));

                        games.add(curGame);
                    }
                }

                // Advances past the current event, and after a game record this moves off the
                // closing game tag.
                eventType = parser.next();
            }

            return games;
        } catch (Exception e) {
            // Every exception, including runtime ones such as a malformed date, is logged and
            // rethrown wrapped.
            Log.e(TAG, "exeption during parsing", e);
            throw new XmlParserException(e);
        }
    }

    /**
     * Splits the end-trimmed text on commas only. Tokens keep their inner spaces and empty ones
     * are dropped, so " a, b,,c " gives "a", " b", "c".
     */
    private List<String> obtainTags(String value) {
        String data = value.trim();
        List<String> tags = new ArrayList<String>();
        StringTokenizer stringTokenizer = new StringTokenizer(data, ",");
        while (stringTokenizer.hasMoreTokens()) {
            tags.add(stringTokenizer.nextToken());
        }
        return tags;
    }
    
    /**
     * Collects the trimmed text of each screenshot element, starting at the parser's current event,
     * and stops at the first event named screenshots, compared case-insensitively, which is the
     * closing tag.
     */
    private List<String> obtainScreenshots(XmlPullParser parser) throws XmlPullParserException, IOException, XmlParserException {
        List<String> screenshots = new ArrayList<String>();
        // tagname stays null until the first tag event, so the break check below is skipped on
        // leading whitespace.
        String tagname = null;
        do {
            int eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.END_TAG) {
                tagname = parser.getName();
            }

            if (eventType == XmlPullParser.START_TAG) {
                // Moves onto the screenshot's text, and for any other start tag this just steps
                // inside it.
                parser.next();
                if (tagname.equals(TAG_SCREENSHOT)) {
                    String value = parser.getText();
                    if (value != null) {
                        screenshots.add(trimString(value));
                        // Moves onto the screenshot end tag. An empty screenshot element gives
                        // null text, adds nothing and is already on its end tag.
                        parser.next();
                    }
                }
            }
            // Also reached on each screenshot end tag, whose name is screenshot, so only the
            // closing screenshots tag breaks, leaving the parser on it for the caller's next().
            if(tagname != null)
                if(tagname.equalsIgnoreCase(TAG_SCREENSHOTS)) break;
            parser.next();
        } while (true);
        return screenshots;
    }

    /**
     * Callers check for null first, since trim on null would throw.
     */
    private String trimString(String str) {
        return str.trim();
    }

}

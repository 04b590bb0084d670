package com.welberex.xmlparser;

import com.welberex.core.exceptions.XmlParserException;
import com.welberex.versioning.VersionInfo;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser for retrieving information about application version from xml stream
 */
public class VersionInfoParser {
    
    private static final String TAG_VERSION_NUMBER = "number";
    private static final String TAG_DOWNLOAD_URL = "url";
    private static final String TAG_DATE = "date";
    private static final String TAG_CHANGELOG = "changelog";

    /**
     * Loads version info based on XML pull parser instance
     * @param parser pull parser instance that is used for reading data from server
     * @return version info read from the parser
     * @throws XmlParserException
     */
    public VersionInfo loadVersionOnServer(XmlPullParser parser) throws XmlParserException {
        
        VersionInfo versionInfo = new VersionInfo();
        try {
            
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    String tagname = parser.getName();
                    if (tagname.equalsIgnoreCase(TAG_VERSION_NUMBER)) {
                        parser.next();
                        versionInfo.setVersion(parser.getText().trim());
                    } else if (tagname.equalsIgnoreCase(TAG_DATE)) {
                        parser.next();
                        // The date and changelog are stored untrimmed, unlike the number and url.
                        versionInfo.setDateString(parser.getText());
                    } else if (tagname.equalsIgnoreCase(TAG_CHANGELOG)) {
                        parser.next();
                        versionInfo.setChangeLog(parser.getText());
                    } else if (tagname.equalsIgnoreCase(TAG_DOWNLOAD_URL)) {
                        parser.next();
                        versionInfo.setUrl(parser.getText().trim());
                    }
                }
                // Advances one event per pass, so the loop ends on the end of the document.
                eventType = parser.next();
            }
        } catch (Exception e) {
            throw new XmlParserException("Exeption in VersionInfoParser", e);
        }
        return versionInfo;
    }
    
}

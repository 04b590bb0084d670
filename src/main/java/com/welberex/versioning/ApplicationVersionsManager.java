/*
 * Builds two VersionInfo values so the installed build can be compared with the one offered by the
 * server. currentVersion reads the installed versionName from the package manager.
 * latestVersionOnServer calls connectToServer, which posts pid, device uuid and the installed
 * version as a form and returns the response body, then feeds that body through a pull parser into
 * VersionInfoParser. Both results carry the package name and app label read once in the
 * constructor, so apk id and name come from the local app, not from the server.
 */
package com.welberex.versioning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welberex.R;
import com.welberex.core.exceptions.ServerConnectionException;
import com.welberex.core.exceptions.XmlParserException;
import com.welberex.core.utils.Uuid;
import com.welberex.utils.ApplicationParams;
import com.welberex.xmlparser.VersionInfoParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Service for retrieving information about current application version, and about 
 * application version on the server
 */
public class ApplicationVersionsManager {
    
    private static final String TAG = "ApplicationVersionsManager";
    private Context mContext;
    /**
     * Both limits are in milliseconds: 3000 allows three seconds to open the connection and three
     * seconds of silence between reads of the response.
     */
    private final static int CONNECTION_TIMEOUT = 3000; 
    private final static int SOCKET_TIMEOUT = 3000;
    
    private String packageName;
    private String mAppName;
    
    public ApplicationVersionsManager(Context context) {
       
        mContext = context;
        packageName = mContext.getPackageName();
        mAppName = mContext.getString(R.string.app_name);
    }
    
    /**
     * Get information about application version which is available on server
     * @return VersionInfo instance with information about application version available on server 
     */
    public VersionInfo latestVersionOnServer() throws ServerConnectionException, XmlParserException {
        
        VersionInfo versionOnServer = null;
        // The response stream is closed once it has been parsed.
        try (InputStream response = connectToServer()) {

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();

            // A null encoding lets the parser take the encoding from the XML declaration. A
            // ServerConnectionException from connectToServer passes through unchanged, because
            // it is no XmlPullParserException or IOException.
            parser.setInput(response, null);
            
            VersionInfoParser infoParser = new VersionInfoParser();
            // The server reply supplies only version, date, changelog and download URL, and apk id
            // and name are then set from the local package.
            versionOnServer = infoParser.loadVersionOnServer(parser);
            versionOnServer.setApkId(packageName);
            versionOnServer.setName(mAppName);
            
        } catch (XmlPullParserException e) {
            // VersionInfoParser wraps its own failures, so a pull-parser exception here comes from
            // creating the factory or parser, or from setInput.
            throw new XmlParserException("Exception during parser creation in ApplicationVersionsManager",e);
        } catch (IOException e) {
            // Any IOException here, such as one from closing the response stream, is reported as a
            // connection failure rather than a parse failure.
            throw new ServerConnectionException(e);
        }
        return versionOnServer;
    }
    
    /**
     * Retrieve information about currently installed version of application.
     * @return VersionInfo instance with information about current application version
     */
    public VersionInfo currentVersion() {
        
        // Changelog and URL are empty strings rather than null, and the date is the moment of this
        // call, not the build or install time.
        VersionInfo thisVersion = new VersionInfo();
        thisVersion.setApkId(packageName);
        thisVersion.setChangeLog("");
        thisVersion.setDateString(new Date().toString());
        thisVersion.setName(mAppName);
        thisVersion.setUrl("");
        
        try {
            // Flags 0 asks only for the basic PackageInfo, and the version name is trimmed just as
            // VersionInfoParser trims the server number.
            PackageInfo thisPackageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            thisVersion.setVersion(thisPackageInfo.versionName.trim());
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the error is logged and the object is still returned, with
            // its version left unset.
            Log.e(TAG, "NameNotFoundException",e);
        }
        return thisVersion;
    }
    
    private InputStream connectToServer() throws ServerConnectionException {
        
        HttpParams param = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(param, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(param, SOCKET_TIMEOUT);
        
        HttpClient client = new DefaultHttpClient(param);
        
        String postURL = ApplicationParams.getVersionInfoServerURL();
        String pid = ApplicationParams.getPid();
        HttpPost post = new HttpPost(postURL);
        
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>();
        requestParams.add(new BasicNameValuePair("pid", pid));
        requestParams.add(new BasicNameValuePair("uuid", Uuid.getUuid(mContext)));
        // Runs a fresh package lookup on each request, and if that lookup fails the version sent
        // is unset.
        requestParams.add(new BasicNameValuePair("appversion", currentVersion().getVersion()));
       
        try {
            // Encodes the three pairs as a UTF-8 application/x-www-form-urlencoded body, for
            // example pid=P&uuid=U&appversion=1.2.
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(requestParams, "UTF-8");
            post.setEntity(ent);
            HttpResponse responsePost = client.execute(post);
            Log.i(TAG, "POST execution finished");
            HttpEntity resEntity = responsePost.getEntity();
            // The content stream is returned still open, and the caller owns it from here.
            return resEntity.getContent();
        } catch (Exception e) {
            throw new ServerConnectionException(e);
        }
    }

}

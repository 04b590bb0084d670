/*
 * Plain mutable holder for one app version: version string, date text, changelog, download URL,
 * apk id and app name, each with a getter and setter and no checks. ApplicationVersionsManager
 * fills one from the installed package, and VersionInfoParser fills one from the server reply.
 */
package com.welberex.versioning;

import com.welberex.core.entity.ApplicationInfo;

/**
 * Represents information about version of application
 *
 */
public class VersionInfo implements ApplicationInfo {
    
    private static final long serialVersionUID = -301254840726871428L;
    
    private String mVersion;
    private String mDateString;
    private String mChangeLog;
    private String mDownloadURL;
    
    private String mApkId;
    private String mAppName;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getDateString() {
        return mDateString;
    }

    public void setDateString(String dateString) {
        this.mDateString = dateString;
    }

    public String getChangeLog() {
        return mChangeLog;
    }

    public void setChangeLog(String changeLog) {
        this.mChangeLog = changeLog;
    }

    public String getUrl() {
        return mDownloadURL;
    }

    public void setUrl(String downloadURL) {
        this.mDownloadURL = downloadURL;
    }
    
    /**
     * Shows only version, date, changelog and URL, leaving out apk id and name. Unset fields print
     * as null, so a version with no date and empty changelog and URL gives [1.2, null, , ].
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(mVersion);
        builder.append(", ");
        builder.append(mDateString);
        builder.append(", ");
        builder.append(mChangeLog);
        builder.append(", ");
        builder.append(mDownloadURL);
        builder.append("]");
        return builder.toString();
    }

    public String getApkId() {
        return mApkId;
    }

    public void setApkId(String apkId) {
        this.mApkId = apkId;
    }

    public String getName() {
        return mAppName;
    }

    public void setName(String appName) {
        this.mAppName = appName;
    }

}

/*
 * Loads a raw properties resource into a static Properties object and exposes individual keys
 * through static getters.
 */
package com.welberex.utils;

import android.content.Context;

import com.welberex.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class ApplicationParams {

    private static Properties appProperties;
    
    /**
     * Must run before any getter, or appProperties is null and the getters throw. Any IOException
     * while reading becomes an unchecked RuntimeException. Try-with-resources closes the stream on
     * both paths.
     */
    public static void init(Context context) {
        appProperties = new Properties();
        try (InputStream stream = context.getResources().openRawResource(R.raw.system_strings)) {
            appProperties.load(stream);
        } catch (IOException e) {
            throw new RuntimeException("Property file was not found", e);
        }
    }
    
    /**
     * Each getter returns null when its key is absent from the loaded file.
     */
    public static String getDownloadingFolder() {
        return appProperties.getProperty("downloadingFolder");
    }
    
    public static String getConnectionURL() {
        return appProperties.getProperty("connectionURL");
    }
    
    public static String getYandexPoiskId() {
        return appProperties.getProperty("yandexPoiskId");
    }
    
    public static String getPid() {
        return appProperties.getProperty("pid");
    }
    
    public static String getVersionInfoServerURL() {
        return appProperties.getProperty("versionInfoServerURL");
    }
    
}

package com.welberex.core.entity;

import java.io.Serializable;

/**
 * Something the app can download and install: a catalogue game or a market version.
 */
public interface ApplicationInfo extends Serializable {

	String getApkId();

	String getName();

	String getUrl();
}

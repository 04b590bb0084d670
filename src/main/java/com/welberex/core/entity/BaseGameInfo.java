/*
 * Holds one game's catalog record as mutable fields with getters and setters. It also has two
 * enums that turn case-insensitive strings into a license and a status. Other code rewrites the
 * status as install checks and purchase results arrive. Identity rests on apkId alone, so two
 * records with the same apkId are equal and hash alike whatever their other fields hold.
 */
package com.welberex.core.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseGameInfo implements ApplicationInfo {

	private static final long serialVersionUID = 4095978703256418041L;
	/**
	 * Protected so subclasses log under the same tag.
	 */
	protected static final String TAG = "Class Game";

	public enum GameLicense {
		PAID, FREE, UNDEF;

		/**
		 * Matches "paid" or "free" in any case, so "PAID" gives PAID; any other text gives UNDEF
		 * and a warning. The argument must be non-null, since equalsIgnoreCase is called on it.
		 */
		public static GameLicense fromString(String license) {
			GameLicense result = UNDEF;
			if (license.equalsIgnoreCase("paid")) {
				result = PAID;
			} else if (license.equalsIgnoreCase("free")) {
				result = FREE;
			} else {
				Log.w(TAG, "Game license is undefined");
			}
			return result;
		}
	};

	public enum GameStatus {
		NOT_SENT, NEW, BILLED, FAILED, PENDING, INSTALLED, UNDEF, LOADING, NEW_UPDATE;

		/**
		 * Each constant except UNDEF has a matching lowercase text, compared without case, so
		 * "New_Update" gives NEW_UPDATE. The text "undef" or anything unknown falls to UNDEF with
		 * a warning, and a null argument throws NullPointerException.
		 */
		public static GameStatus fromString(String status) {
			GameStatus result = UNDEF;
			if (status.equalsIgnoreCase("not_sent")) {
				result = NOT_SENT;
			} else if (status.equalsIgnoreCase("new")) {
				result = NEW;
			} else if (status.equalsIgnoreCase("billed")) {
				result = BILLED;
			} else if (status.equalsIgnoreCase("failed")) {
				result = FAILED;
			} else if (status.equalsIgnoreCase("pending")) {
				result = PENDING;
			} else if (status.equalsIgnoreCase("installed")) {
				result = INSTALLED;
			} else if (status.equalsIgnoreCase("loading")) {
				result = LOADING;
			} else if (status.equalsIgnoreCase("new_update")) {
				result = NEW_UPDATE;
			} else {
				Log.w(TAG, "game status is undefined");
			}
			return result;
		}
	}

	private String apkId;
	private String url;
	private String name;
	private String version;
	private GameLicense license;
	private GameStatus status;
	private String iconUrl;
	private List<String> tags;
	private Date created;
	/**
	 * Starts as an empty list, unlike tags, which stays null until set.
	 */
	private List<String> screenshots = new ArrayList<String>();
	private String desciption;
	private String shortDesciption;
	private String shareText;
	private Price cost;

	public String getApkId() {
		return apkId;
	}

	public void setApkId(String apkId) {
		this.apkId = apkId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public GameLicense getLicense() {
		return license;
	}

	public void setLicense(GameLicense license) {
		this.license = license;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public List<String> getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(List<String> screenshots) {
		this.screenshots = screenshots;
	}

	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public String getShortDesciption() {
		return shortDesciption;
	}

	public void setShortDesciption(String shortDesciption) {
		this.shortDesciption = shortDesciption;
	}

	public String getDesciption() {
		return desciption;
	}

	public void setDesciption(String desciption) {
		this.desciption = desciption;
	}

	/**
	 * Reads and writes the cost field.
	 */
	public Price getPrice() {
		return cost;
	}

	public void setPrice(Price cost) {
		this.cost = cost;
	}

	public GameStatus getStatus() {
		return status;
	}

	public void setStatus(GameStatus status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		// Only apkId is compared, and both records need a non-null apkId or the call throws
		// NullPointerException.
		if (obj != null && obj instanceof BaseGameInfo) {
			result = ((BaseGameInfo) obj).apkId.equals(this.apkId);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Matches equals, so apkId must be set before a record goes into a hash map or set; a null
		// apkId throws here.
		return this.apkId.hashCode();
	}
}

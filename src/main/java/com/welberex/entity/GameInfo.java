/*
 * Adds a numeric id and an icon bitmap to the base game record, maps numeric response codes to
 * statuses and builds a product name from the apkId.
 */
package com.welberex.entity;

import android.graphics.Bitmap;
import android.util.Log;

import com.welberex.core.entity.BaseGameInfo;
import com.welberex.utils.ApplicationParams;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GameInfo extends BaseGameInfo {

	private static final long serialVersionUID = -2328817112507917465L;

	private long id;
	private Bitmap icomBitmap;

	/**
	 * Codes 0 to 3 map to NOT_SENT, PENDING, BILLED and FAILED; any other code gives UNDEF and a
	 * warning.
	 */
	public static GameStatus getStatusFromFormtumoResponse(
			final int fortumoResponse) {

		GameStatus status;
		switch (fortumoResponse) {
		case 0:
			status = GameStatus.NOT_SENT;
			break;
		case 1:
			status = GameStatus.PENDING;
			break;
		case 2:
			status = GameStatus.BILLED;
			break;
		case 3:
			status = GameStatus.FAILED;
			break;
		default:
			status = GameStatus.UNDEF;
			Log.w(TAG, "game status is undefined");
		}

		return status;
	}

	public String getProductNameForFortumo() {
		if (getApkId() == null) {
			// Fails here with a clear message rather than inside getBytes.
			throw new NullPointerException("apkId is null.");
		}
		byte[] apkIdHash = null;
		try {
			apkIdHash = getApkId().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Unsupported Encoding: UTF 8", e);
			throw new IllegalStateException("Unsupported Encoding: UTF-8", e);
		}
		MessageDigest algorithm = null;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "No Such Algorithm: MD5", e);
			throw new IllegalStateException("No Such Algorithm: MD5", e);
		}
		// The 16-byte MD5 digest is folded to 8 bytes by XORing byte i with byte i+8.
		byte[] theMD5digest = algorithm.digest(apkIdHash);
		byte[] md5XORdHalfs = new byte[8];
		for (int i = 0; i < 8; i++) {
			md5XORdHalfs[i] = (byte) (theMD5digest[i] ^ theMD5digest[i + 8]);
		}
		StringBuilder hashStringBuilder = new StringBuilder();
		for (byte b : md5XORdHalfs) {
			// Each byte becomes two lowercase hex digits even when negative, so 0x0a XOR 0xff =
			// 0xf5 gives "f5" and the prefix is always 16 characters before getPid() is appended.
			hashStringBuilder.append(String.format("%02x", b));
		}

		return hashStringBuilder.toString() + ApplicationParams.getPid();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Bitmap getIcomBitmap() {
		return icomBitmap;
	}

	public void setIcomBitmap(Bitmap icomBitmap) {
		this.icomBitmap = icomBitmap;
	}
}

package com.velvovan.dcgt.storage;

import java.io.ByteArrayInputStream;

import android.content.SharedPreferences;
import android.util.Log;

import com.velvovan.iPhoneToAndroid.PlistParser;

/**
 * The store of the saved data: the activity's SharedPreferences. Each hand-over bumps the
 * generation, and the managers reload from the store when it changed since they loaded.
 */
public class DataManager {
	private static SharedPreferences sPrefs;
	private static int sGeneration;

	public static synchronized void setSharedPreferencesReference(SharedPreferences prefs) {
		sPrefs = prefs;
		sGeneration++;
	}

	public static SharedPreferences getSharedPreferences() {
		return sPrefs;
	}

	public static int getGeneration() {
		return sGeneration;
	}

	/** The plist stored under key, or null when there is no store or no such key. */
	public static Object loadPlist(String key) {
		String xml = sPrefs == null ? null : sPrefs.getString(key, null);
		if (xml == null)
			return null;
		try {
			return PlistParser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.e("DataManager", "cannot read " + key, e);
			return null;
		}
	}

	/** Stores root as plist XML under key; without a store nothing is written. */
	public static void savePlist(String key, Object root) {
		if (sPrefs != null)
			sPrefs.edit().putString(key, PlistParser.toXML(root)).apply();
	}
}

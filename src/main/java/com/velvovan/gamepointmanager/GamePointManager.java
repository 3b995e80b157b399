/*
 * Keeps the player's point total in one shared instance, holding it in memory and writing every
 * change back to the DataManager preferences. sharedManager compares the generation it loaded from
 * with DataManager's current generation and rereads the store when they differ. Callers should
 * therefore fetch the instance through sharedManager each time rather than hold on to it. Every
 * change is posted to the default notification center.
 */
package com.velvovan.gamepointmanager;

import android.content.SharedPreferences;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

/** The player's game points ("Pet Points"), kept in the DataManager store. */
public class GamePointManager {
	public static final String GAME_POINT_DID_CHANGE_NOTIFICATION = "GamePointDidChangeNotification";
	private static final String STORE_KEY = "GamePoint";
	private static GamePointManager sInstance;

	/**
	 * Generation of the store the cached total was read from. It is -1 before the first load.
	 */
	private int mGeneration = -1;
	private int mGamePoint;

	public static synchronized GamePointManager sharedManager() {
		if (sInstance == null)
			sInstance = new GamePointManager();
		if (sInstance.mGeneration != DataManager.getGeneration()) {
			sInstance.mGeneration = DataManager.getGeneration();
			SharedPreferences prefs = DataManager.getSharedPreferences();
			// When no preferences are available, the total reads as 0.
			sInstance.mGamePoint = prefs == null ? 0 : prefs.getInt(STORE_KEY, 0);
		}
		return sInstance;
	}

	public int gamePoint() {
		return mGamePoint;
	}

	/** Adds n points (n may be negative; the total never goes below 0), saves and notifies. */
	public void addGamePoint(int n) {
		// The total is clamped before it is saved: 5 points plus -8 stores 0, not -3.
		mGamePoint = Math.max(0, mGamePoint + n);
		SharedPreferences prefs = DataManager.getSharedPreferences();
		if (prefs != null)
			prefs.edit().putInt(STORE_KEY, mGamePoint).apply();
		NSNotificationCenter.defaultCenter().postNotificationName(GAME_POINT_DID_CHANGE_NOTIFICATION, this);
	}

	public String nameByPoint(int n) {
		return n == 1 ? "Pet Point" : "Pet Points";
	}
}

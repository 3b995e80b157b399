/*
 * A single shared holder of the system profile, the player profiles and the current index. It
 * reloads whenever DataManager's generation differs from the one it last loaded. Loading rebuilds
 * everything from the stored plist, falling back to an empty list and index -1, and saving
 * rebuilds the whole plist from memory. Changes made through the returned objects are stored only
 * by saveAllProfiles or setCurrentProfileIndex, and the change notification must be sent by a
 * separate call.
 */
package com.velvovan.dcgt.storage.dcprofile;

import java.util.Vector;

import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;

/**
 * Keeps the system profile, the player profiles and the current profile's index, saved together in
 * the DataManager store under one key as a plist {system, profiles[], current}.
 */
public class DCProfileManager {
	public static final String CURRENT_PROFILE_DID_CHANGE_NOTIFICATION = "DCProfileManagerCurrentProfileDidChangeNotification";
	private static final String STORE_KEY = "DCProfileManager";
	private static DCProfileManager sInstance;

	/**
	 * The generation counter starts at 0 and only grows, so -1 guarantees a load on the first
	 * sharedManager call.
	 */
	private int mGeneration = -1;
	private DCSystemProfile mSystemProfile;
	private Vector<DCProfile> mProfiles;
	private int mCurrentIndex;

	public static synchronized DCProfileManager sharedManager() {
		if (sInstance == null)
			sInstance = new DCProfileManager();
		// A new preferences hand-over discards any unsaved in-memory changes on the next access.
		if (sInstance.mGeneration != DataManager.getGeneration())
			sInstance.load();
		return sInstance;
	}

	private void load() {
		mGeneration = DataManager.getGeneration();
		mSystemProfile = new DCSystemProfile();
		mProfiles = new Vector<DCProfile>();
		mCurrentIndex = -1;
		Object o = DataManager.loadPlist(STORE_KEY);
		// Missing or unreadable data leaves the empty defaults set above.
		if (!(o instanceof NSDictionary))
			return;
		NSDictionary root = (NSDictionary) o;
		if (root.objectForKey("system") instanceof NSMutableDictionary)
			mSystemProfile.mDict = (NSMutableDictionary) root.objectForKey("system");
		Object list = root.objectForKey("profiles");
		if (list instanceof NSArray)
			for (int i = 0; i < ((NSArray) list).count(); i++)
				mProfiles.add(DCProfile.fromPlist((NSDictionary) ((NSArray) list).objectAtIndex(i)));
		// Without a stored current index, no profile is selected.
		NSNumber cur = root.getNSNumber("current");
		if (cur != null)
			mCurrentIndex = cur.intValue();
	}

	public DCSystemProfile getSystemProfile() {
		return mSystemProfile;
	}

	public DCProfile getCurrentProfile() {
		// Profiles are matched by their index field, not by their position in the list.
		for (DCProfile p : mProfiles)
			if (p.index == mCurrentIndex)
				return p;
		return null;
	}

	public Vector<DCProfile> getAllProfiles() {
		return mProfiles;
	}

	/** A new profile with the next free index, added to the list (saved by saveAllProfiles). */
	public DCProfile createProfile() {
		// next is one past the highest index, so gaps are not reused; for example, indices 0 and 2
		// give 3, named Profile 4.
		int next = 0;
		for (DCProfile p : mProfiles)
			next = Math.max(next, p.index + 1);
		DCProfile p = new DCProfile("Profile " + (next + 1), next);
		p.setLastUpdatedDateNow();
		mProfiles.add(p);
		return p;
	}

	/** Selects the profile of that index (or none with -1) and saves; an unknown index is ignored. */
	public void setCurrentProfileIndex(int index) {
		int old = mCurrentIndex;
		mCurrentIndex = index;
		// An index no profile has is rolled back; for example, 7 with profiles 0 and 1 keeps the
		// old index. The store is saved either way, and no notification is sent.
		if (index != -1 && getCurrentProfile() == null)
			mCurrentIndex = old;
		saveAllProfiles();
	}

	public int getCurrentProfileIndex() {
		return mCurrentIndex;
	}

	public void sendCurrentProfileDidChangeNotification() {
		NSNotificationCenter.defaultCenter().postNotificationName(CURRENT_PROFILE_DID_CHANGE_NOTIFICATION, this);
	}

	public void saveAllProfiles() {
		NSMutableDictionary root = new NSMutableDictionary();
		root.setObject(mSystemProfile.dict(), "system");
		NSMutableArray list = NSMutableArray.array();
		for (DCProfile p : mProfiles)
			list.addObject(p.toPlist());
		root.setObject(list, "profiles");
		root.setObject(NSNumber.numberWithInt(mCurrentIndex), "current");
		// Everything is written under one key, so all profiles are saved together.
		DataManager.savePlist(STORE_KEY, root);
	}
}

package com.velvovan.prettytemplate;

import android.util.Log;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.iPhoneToAndroid.PlistParser;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps the DNA files (read once from the assets), the bonus percentages and the stage unlocks.
 */
public class PrettyManager {
	public static float PERFECT_DAY_BONUS_PERCENTAGE = 0f;
	public static float PERFECT_FACILITY_USER_BONUS_PERCENTAGE = 0f;

	private static PrettyManager sSharedManager;
	private final HashMap<String, NSDictionary> mDNADicts = new HashMap<String, NSDictionary>();

	public static synchronized PrettyManager sharedManager() {
		if (sSharedManager == null)
			sSharedManager = new PrettyManager();
		return sSharedManager;
	}

	public synchronized NSDictionary getDNADict(String pFile) {
		NSDictionary dict = mDNADicts.get(pFile);
		if (dict == null) {
			try {
				dict = (NSDictionary) PlistParser.parse(GameSetting.getContext().getAssets(), pFile);
				mDNADicts.put(pFile, dict);
			} catch (Exception e) {
				Log.e("PrettyManager", "cannot read " + pFile, e);
			}
		}
		return dict;
	}

	/** A DNA id in a list of a DNA file, written there as a number or as a string. */
	static int dnaIDOf(Object pEntry) {
		return pEntry instanceof String ? Integer.parseInt((String) pEntry) : ((NSNumber) pEntry).intValue();
	}

	/** The saved progress of a stage in the current profile ("stages/<id>"), made when pCreate. */
	public NSMutableDictionary getStageProfile(int pStageDNAID, boolean pCreate) {
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile == null)
			return null;
		NSMutableDictionary stages = (NSMutableDictionary) profile.dict().objectForKey("stages");
		if (stages == null) {
			if (!pCreate)
				return null;
			stages = new NSMutableDictionary();
			profile.dict().setObject(stages, "stages");
		}
		NSMutableDictionary stage = (NSMutableDictionary) stages.objectForKey(Integer.toString(pStageDNAID));
		if (stage == null && pCreate) {
			stage = new NSMutableDictionary();
			stages.setObject(stage, Integer.toString(pStageDNAID));
		}
		return stage;
	}

	/** A stage is open when the profile's stages reach the levels its first level asks for. */
	public boolean isStageUnlocked(int pStageDNAID) {
		NSDictionary prerequisite = (NSDictionary) getDNADict("StageDNA.plist")
				.getData("DNADict/" + pStageDNAID + "/level/1/stageLevelPrerequisite");
		if (prerequisite == null)
			return true;
		Iterator<Object> iter = prerequisite.iterator();
		while (iter.hasNext()) {
			String stageID = (String) iter.next();
			NSMutableDictionary stage = getStageProfile(Integer.parseInt(stageID), false);
			NSNumber level = stage == null ? null : (NSNumber) stage.objectForKey("level");
			if (level == null || level.intValue() < ((NSNumber) prerequisite.objectForKey(stageID)).intValue())
				return false;
		}
		return true;
	}
}

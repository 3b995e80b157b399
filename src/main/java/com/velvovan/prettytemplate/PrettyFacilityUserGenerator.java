package com.velvovan.prettytemplate;

import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.Random;

/**
 * Sends facility users of its DNA ids into its enter facility, one every spawn interval.
 */
public class PrettyFacilityUserGenerator {
	private static final Random sPRNG = new Random();

	private int mEnterFacilityID;
	private int mEnterFacilityDNAID;
	private float mSpawnInterval;
	private NSArray mDnaIDArray;
	private boolean mSpawned;
	private float mLastSpawnTime;

	public PrettyFacilityUserGenerator() {
	}

	/** From a facilityUserGenerator entry of StageDNA. */
	public PrettyFacilityUserGenerator(NSDictionary pDict) {
		mEnterFacilityDNAID = ((NSNumber) pDict.objectForKey("enterFacilityDNAID")).intValue();
		mSpawnInterval = ((NSNumber) pDict.objectForKey("spawnInterval")).floatValue();
		mDnaIDArray = (NSArray) pDict.objectForKey("facilityUserDNAIDs");
	}

	public int getEnterFacilityID() {
		return mEnterFacilityID;
	}

	public void setEnterFacilityID(int pID) {
		mEnterFacilityID = pID;
	}

	public int getEnterFacilityDNAID() {
		return mEnterFacilityDNAID;
	}

	public float getSpawnInterval() {
		return mSpawnInterval;
	}

	public void setSpawnInterval(float pInterval) {
		mSpawnInterval = pInterval;
	}

	public void setDnaIDArray(NSArray pArray) {
		mDnaIDArray = pArray;
	}

	/** Whether the next user is due: the first at once, then one every spawn interval. */
	public boolean isSpawnDue(float pStageTime) {
		return !mSpawned || pStageTime - mLastSpawnTime >= mSpawnInterval;
	}

	public void reset() {
		mSpawned = false;
	}

	/** Picks the DNA id of the next user and counts it as spawned now. */
	public int generateFacilityUser(float pStageTime) {
		mSpawned = true;
		mLastSpawnTime = pStageTime;
		return PrettyManager.dnaIDOf(mDnaIDArray.objectAtIndex(sPRNG.nextInt(mDnaIDArray.count())));
	}
}

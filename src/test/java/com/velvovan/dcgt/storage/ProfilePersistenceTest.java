package com.velvovan.dcgt.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfilePersistenceTest {
	@Test
	public void profileAndGamePointsSurviveARestart() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("store", Context.MODE_PRIVATE);
		DataManager.setSharedPreferencesReference(prefs);
		DCProfileManager pm = DCProfileManager.sharedManager();
		DCProfile profile = pm.createProfile();
		profile.name = "Ann";
		profile.dict().setObject(NSNumber.numberWithInt(2), "currentStageDNAID");
		pm.getSystemProfile().dict().setObjectForKey(NSNumber.numberWithBoolean(false), "BGM_ENABLE_KEY");
		pm.getSystemProfile().dict().setObject(new NSMutableDictionary(), "stats");
		pm.saveAllProfiles();
		pm.setCurrentProfileIndex(profile.index);
		GamePointManager.sharedManager().addGamePoint(30);

		DataManager.setSharedPreferencesReference(prefs);

		pm = DCProfileManager.sharedManager();
		DCProfile again = pm.getCurrentProfile();
		assertNotSame(profile, again);
		assertEquals("Ann", again.name);
		assertEquals(1, pm.getAllProfiles().size());
		assertEquals(2, ((NSNumber) again.dict().objectForKey("currentStageDNAID")).intValue());
		assertFalse(((NSNumber) pm.getSystemProfile().dict().objectForKey("BGM_ENABLE_KEY")).boolValue());
		assertTrue(pm.getSystemProfile().dict().objectForKey("stats") instanceof NSMutableDictionary);
		assertEquals(30, GamePointManager.sharedManager().gamePoint());
	}
}

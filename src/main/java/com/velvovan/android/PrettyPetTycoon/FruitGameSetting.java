/*
 * Sets the shared game settings at startup: class and layout name prefixes, the app context, HD
 * detection and HD assets, and the perfect-day and facility-user bonus percentages on
 * PrettyManager.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.content.Context;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.prettytemplate.PrettyManager;

public class FruitGameSetting extends GameSetting {

	public static final int PROFILE_NAME_LENGTH = 15;

	public static void init(Context ctx) {
		CLASS_PREFIX = "com.velvovan.android.PrettyPetTycoon.Fruit";
		LAYOUT_PREFIX = "fruit";
		SHARED_CONTEXT = ctx;
		DETECT_HD = true;
		USING_HD_ASSETS = true;
		PrettyManager.PERFECT_DAY_BONUS_PERCENTAGE = 30f;
		PrettyManager.PERFECT_FACILITY_USER_BONUS_PERCENTAGE = 10f;
	}
}

package com.velvovan.prettytemplate;

import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import java.util.Vector;

/** Plays a stage like a patient player: users waiting for their next facility are put in one that takes them, and tap-to-serve facilities are tapped when someone waits. */
public class StagePlayer {
	public static void help(PrettyStage stage) {
		for (PrettyFacilityUser u : new Vector<PrettyFacilityUser>(stage.mFacilityUserArray)) {
			if (!u.hasDisappeared() && !u.isDragging() && u.isWaitingForNextFacility())
				stage.facilityUserTrytoWalkToNextFacility(u);
		}
		for (PrettyFacility f : new Vector<PrettyFacility>(stage.mFacilityArray))
			if (f.manualService && f.isReadyToServe())
				stage.facilityOnClick(f);
	}

	/** Plays until the day's report is up. */
	public static void playDay(GameDriver game, PrettyStage stage) {
		game.passUntil(() -> {
			help(stage);
			return game.view(R.id.ui_report_ok_button) != null;
		}, 600);
	}
}

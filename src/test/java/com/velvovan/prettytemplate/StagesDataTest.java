/*
 * For stage ids 1 to 4, checks that each opened stage builds its facilities, staff and obstacles
 * in the same dnaID order as its map data. Stages 2 to 4 are also played through a day. A second
 * test checks the stage requirement the report names.
 */
package com.velvovan.prettytemplate;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;
import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StagesDataTest {
	/**
	 * Reads the dnaID of each entry in the map's list under kind, keeping list order so the
	 * comparison checks both order and count.
	 */
	private static Vector<Integer> mapDNA(NSDictionary map, String kind) {
		Vector<Integer> ids = new Vector<Integer>();
		NSArray list = (NSArray) map.objectForKey(kind);
		for (int i = 0; i < list.count(); i++)
			ids.add(((NSNumber) ((NSDictionary) list.objectAtIndex(i)).objectForKey("dnaID")).intValue());
		return ids;
	}

	/**
	 * Collects the dnaIDs of built objects in their array order.
	 */
	private static Vector<Integer> stageDNA(Vector<? extends PrettyObject> objects) {
		Vector<Integer> ids = new Vector<Integer>();
		for (PrettyObject o : objects)
			ids.add(o.getDnaID());
		return ids;
	}

	@Test
	public void everyStageOpensAndRunsADayToItsReport() {
		for (int id = 1; id <= 4; id++) {
			GameDriver game = new GameDriver();
			// Each stage gets its own profile name and id, e.g. "P3" for stage 3.
			game.selectProfile("P" + id, id);
			PrettyStage stage = game.openStage();
			assertEquals(id, stage.mDnaID);
			NSDictionary map = PrettyManager.sharedManager().getDNADict(stage.getMapFile());
			assertEquals(mapDNA(map, "facilities"), stageDNA(stage.mFacilityArray));
			assertEquals(mapDNA(map, "staff"), stageDNA(stage.mStaffArray));
			assertEquals(mapDNA(map, "obstacles"), stageDNA(stage.mObstacleArray));
			assertFalse(stage.mObstacleArray.isEmpty());
			if (id == 1)
				continue; // StageTest plays the farm's day
			game.tap(R.id.ui_prepare_ready_button);
			StagePlayer.playDay(game, stage);
			// At least one user must have been served, whether perfect or normal.
			assertTrue(stage.todayPerfectFacilityUser + stage.todayNormalFacilityUser > 0);
		}
	}

	@Test
	public void theReportNamesTheStageTheNextLevelNeeds() {
		GameDriver game = new GameDriver();
		game.selectProfile("Ann", 2);
		game.openStage();
		game.tap(R.id.ui_prepare_ready_button);
		game.tap(R.id.stage_report_button);
		assertEquals(View.VISIBLE, game.view(R.id.ui_report_stagereq).getVisibility());
		// With stage 2's profile, the report names "Farm Level 2" as the requirement for the next
		// level.
		assertEquals("Farm Level 2", ((TextView) game.view(R.id.ui_report_stagereq_txt)).getText().toString());
	}
}

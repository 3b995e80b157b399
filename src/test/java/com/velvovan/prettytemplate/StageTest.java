/*
 * Robolectric tests that drive a stage through GameDriver, then check the stage's fields and the
 * report views. GameDriver selects a profile, opens the stage, taps or touches views and advances
 * game time. The tests cover a full day from the prepare view to the next day's prepare view, the
 * money check on an upgrade, a user who waits too long and is counted as wasted, and a level-up
 * whose values a fresh driver reads back.
 */
package com.velvovan.prettytemplate;

import static org.junit.Assert.*;

import android.widget.TextView;
import com.velvovan.android.PrettyPetTycoon.FruitPrettyStage;
import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.STAGE_STATE;
import org.cocos2d.types.CGPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
	/**
	 * Casts the view found for the id to TextView, so the id must name a text view.
	 */
	private static String text(GameDriver game, int id) {
		return ((TextView) game.view(id)).getText().toString();
	}

	@Test
	public void aDayOnTheFarmFromThePrepareView() {
		GameDriver game = new GameDriver();
		game.selectProfile("Ann", 1);
		FruitPrettyStage stage = game.openStage();
		assertEquals(STAGE_STATE.STAGE_PREPARE, stage.stageState);
		game.tap(R.id.ui_prepare_ready_button);
		// Once tapped, the ready button is gone from the view tree, so the lookup gives null.
		assertNull(game.view(R.id.ui_prepare_ready_button));
		game.pass(1);
		// One second of passed time must move the stage clock by nearly as much; 0.9 leaves slack
		// below 1.
		assertTrue(stage.stageTime > 0.9f);
		// Picks the user whose facility has dnaID 1; if several match, the last one wins, and if
		// none does, the next assertion fails on null.
		PrettyFacilityUser apple = null;
		for (PrettyFacilityUser u : stage.mFacilityUserArray)
			if (u.getFacility().getDnaID() == 1)
				apple = u;
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, apple.getFacilityUserState());
		PrettyFacility juicer = stage.findFacilityByDNAID(apple.getNextFacilityDNAID());
		CGPoint from = apple.sprite().getPosition(), to = juicer.sprite().getPosition();
		int money = stage.mMoney;
		// Drags from the user's sprite through the midpoint to the next facility's sprite, which
		// moves the user there.
		game.touch(from.x, from.y, (from.x + to.x) / 2, (from.y + to.y) / 2, to.x, to.y);
		assertSame(juicer, apple.getFacility());
		// Waiting the service time plus half a second lets the service finish and pay out.
		game.pass(juicer.getServiceTimeNeeded() + 0.5f);
		assertTrue(stage.mMoney > money);
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, apple.getFacilityUserState());
		StagePlayer.playDay(game, stage);
		assertTrue(stage.stageTime >= stage.getDayLengthValue());
		// Each report label must show its day counter; the failed count must be "0".
		assertEquals(Integer.toString(stage.todayMoney), text(game, R.id.ui_report_money_txt));
		assertEquals(Integer.toString(stage.todayPerfectFacilityUser), text(game, R.id.ui_report_perfect_txt));
		assertTrue(stage.todayPerfectFacilityUser > 1);
		assertEquals("0", text(game, R.id.ui_report_failed_txt));
		game.view(R.id.ui_report_ok_button).performClick();
		// A short pass lets the click's effect run before the views are checked.
		game.pass(0.05f);
		assertNotNull(game.view(R.id.ui_newday_label));
		assertNull(game.view(R.id.ui_report_ok_button));
		assertEquals(2, stage.mDay);
		assertEquals(STAGE_STATE.STAGE_PREPARE, stage.stageState);
		assertNotNull(game.view(R.id.ui_prepare_ready_button));
	}

	/** Touches the middle of a stage object's sprite. */
	private static void touch(GameDriver game, PrettyObject object) {
		org.cocos2d.types.CGRect box = object.sprite().worldBoundingBox();
		game.touch(box.origin.x + box.size.width / 2, box.origin.y + box.size.height / 2);
	}

	@Test
	public void anUpgradeIsBoughtOnlyWithEnoughMoney() {
		GameDriver game = new GameDriver();
		game.selectProfile("Ann", 1);
		FruitPrettyStage stage = game.openStage();
		PrettyFacility juicer = stage.findFacilityByDNAID(5);
		// The upgrade cost is a float; it is rounded to the whole amount the purchase label shows.
		int price = Math.round(juicer.getUpgradeMoney());
		// Leaves money one short of the price, e.g. 99 for a price of 100, so OK closes the dialog
		// without buying and the facility keeps its object.
		stage.changeMoney(price - 1);
		touch(game, juicer);
		assertEquals(Integer.toString(price), text(game, R.id.ui_purchase_money_label));
		game.tap(R.id.ui_purchase_ok_button);
		assertNull(game.view(R.id.ui_purchase_ok_button));
		assertEquals(price - 1, stage.mMoney);
		assertSame(juicer, stage.findFacilityByDNAID(5));
		stage.changeMoney(1);
		touch(game, juicer);
		game.tap(R.id.ui_purchase_ok_button);
		// Money now equals the price, so buying leaves exactly 0 and lifts both the facility and
		// the shared level to 2.
		assertEquals(0, stage.mMoney);
		assertEquals(2, stage.findFacilityByDNAID(5).getLevel());
		assertEquals(2, stage.sharedFacilityLevel(5));
	}

	@Test
	public void aUserWaitingPastItsPatienceTimesOutAsWasted() {
		GameDriver game = new GameDriver();
		game.selectProfile("Ann", 1);
		PrettyManager.sharedManager().getStageProfile(1, true).setObject(com.velvovan.iPhoneToAndroid.NSNumber.numberWithInt(2), "day");
		FruitPrettyStage stage = game.openStage();
		game.tap(R.id.ui_prepare_ready_button);
		PrettyFacilityUser first = stage.mFacilityUserArray.firstElement();
		// The first user must reach the hurry state before the wasted count moves; 60 bounds each
		// wait.
		game.passUntil(() -> first.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY, 60);
		assertEquals(0, stage.todayWastedFacilityUser);
		game.passUntil(() -> first.hasDisappeared(), 60);
		assertTrue(stage.todayWastedFacilityUser > 0);
		assertFalse(stage.mFacilityUserArray.contains(first));
		// A wasted user is dropped from both the stage's user list and its facility's list.
		assertFalse(first.getFacility().getFacilityUserArray().contains(first));
	}

	@Test
	public void expReachingTheTargetLevelsUpAndTheStageComesBackSaved() {
		GameDriver game = new GameDriver();
		game.selectProfile("Ann", 1);
		FruitPrettyStage stage = game.openStage();
		game.tap(R.id.ui_prepare_ready_button);
		// One exp short of the target keeps level 1 when the report opens.
		stage.setExp((int) stage.getLevelUpExp() - 1);
		game.tap(R.id.stage_report_button);
		assertEquals(1, stage.mLevel);
		game.tap(R.id.ui_report_ok_button);
		stage.addMoney(77);
		stage.setExp(stage.mExp + 1);
		game.tap(R.id.stage_report_button);
		assertEquals(2, stage.mLevel);
		assertEquals(android.view.View.VISIBLE, game.view(R.id.ui_report_lv_up).getVisibility());
		int money = stage.mMoney, exp = stage.mExp;

		// A new driver, with no profile selected, must load the saved level, money and exp; the
		// day is back at 1.
		stage = new GameDriver().openStage();
		assertEquals(2, stage.mLevel);
		assertEquals(1, stage.mDay);
		assertEquals(money, stage.mMoney);
		assertEquals(exp, stage.mExp);
	}
}

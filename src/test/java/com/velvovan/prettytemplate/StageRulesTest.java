/*
 * Robolectric tests of stage rules on stage 1 for a profile named Ann. They cover dragging a
 * waiting user, staff walking to a facility before it serves, the perfect-user and perfect-day
 * money bonuses, purchases that persist into a reopened stage, and stage levels above 11. The
 * tests read the stage's arrays and state enums directly and advance time with GameDriver's pass
 * and passUntil.
 */
package com.velvovan.prettytemplate;

import static org.junit.Assert.*;

import com.velvovan.android.PrettyPetTycoon.FruitPrettyStage;
import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.gamepointmanager.GamePointManager;
import org.cocos2d.types.CGPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageRulesTest {
	private GameDriver game;
	private FruitPrettyStage stage;

	/**
	 * When start is true, the ready button is tapped so users begin to arrive; when false, the
	 * stage stays in preparation so purchases can be made.
	 */
	private void openFarm(boolean start) {
		game = new GameDriver();
		game.selectProfile("Ann", 1);
		stage = game.openStage();
		if (start)
			game.tap(R.id.ui_prepare_ready_button);
	}

	/**
	 * Passes time until a matching user exists, then looks it up again to return it.
	 */
	private PrettyFacilityUser waitingUserOn(int facilityDNAID) {
		game.passUntil(() -> user(facilityDNAID) != null, 30);
		return user(facilityDNAID);
	}

	/**
	 * Returns the first user still present that sits at the given facility waiting for its next
	 * facility, or null.
	 */
	private PrettyFacilityUser user(int facilityDNAID) {
		for (PrettyFacilityUser u : stage.mFacilityUserArray)
			if (!u.hasDisappeared() && u.getFacility().getDnaID() == facilityDNAID && u.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY)
				return u;
		return null;
	}

	/**
	 * Touches the centre of the object's sprite box in world coordinates.
	 */
	private void touch(PrettyObject object) {
		org.cocos2d.types.CGRect box = object.sprite().worldBoundingBox();
		game.touch(box.origin.x + box.size.width / 2, box.origin.y + box.size.height / 2);
	}

	@Test
	public void aUserDroppedAnywhereButOnItsNextFacilityGoesBack() {
		openFarm(true);
		PrettyFacilityUser apple = waitingUserOn(1);
		CGPoint from = apple.sprite().getPosition();
		// Picks facility 5 or 6, whichever is not this user's next facility, so the drop lands on
		// a wrong facility.
		PrettyFacility other = stage.findFacilityByDNAID(apple.getNextFacilityDNAID() == 5 ? 6 : 5);
		CGPoint to = other.sprite().getPosition();
		// Presses on the user, moves to the other facility and releases there.
		game.touch(from.x, from.y, to.x, to.y, to.x, to.y);
		game.pass(0.3f);
		assertEquals(1, apple.getFacility().getDnaID());
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, apple.getFacilityUserState());
		// The user goes back to its starting height at facility 1, and the wrong facility takes no
		// one.
		assertEquals(from.y, apple.sprite().getPosition().y, 0.01f);
		assertTrue(other.getFacilityUserArray().isEmpty());
	}

	@Test
	public void aFacilityNeedingStaffServesOnlyOnceItsStaffHasWalkedThere() {
		openFarm(true);
		// A user is added for facility 5 and the farmer is moved to the origin, so the farmer must
		// walk to facility 8 before serving.
		PrettyFacilityUser orange = stage.addFacilityUser(5, CGPoint.zero());
		PrettyFacility press = stage.findFacilityByDNAID(8);
		PrettyStaff farmer = stage.mStaffArray.firstElement();
		farmer.sprite().setPosition(0, 0);
		assertTrue(stage.facilityUserEnterFacility(orange, press));
		game.pass(0.1f);
		// Entering assigns the farmer to facility 8 at once, but the user waits for service while
		// the farmer walks.
		assertSame(farmer, press.staff);
		assertEquals(STAFF_STATE.STAFF_WALKING, farmer.getStaffState());
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE, orange.getFacilityUserState());
		game.passUntil(() -> farmer.getStaffState() == STAFF_STATE.STAFF_AVAILABLE, 10);
		game.pass(0.1f);
		assertEquals(FACILITY_STATE.FACILITY_SERVICE_STARTED, press.getFacilityState());
		// Service takes the facility's needed time multiplied by the farmer's serviceSpeed. After
		// that plus 0.2, the staff is released and the user waits for its next facility.
		game.pass(press.getServiceTimeNeeded() * farmer.serviceSpeed + 0.2f);
		assertNull(press.staff);
		assertEquals(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY, orange.getFacilityUserState());
	}

	@Test
	public void aPerfectUserPaysItsBonusAndAPerfectDayEarnsMore() {
		openFarm(true);
		PrettyFacilityUser apple = waitingUserOn(1);
		// Tops the user's paid money up to exactly 100. Finishing then adds 10 to the stage money
		// and counts one perfect user.
		apple.addPaidMoney(100 - apple.getPaidMoney());
		int money = stage.mMoney;
		stage.facilityUserOnFinishedAllService(apple);
		assertEquals(money + 10, stage.mMoney);
		assertEquals(1, stage.todayPerfectFacilityUser);
		// With 200 earned today and one perfect user, ending the stage adds 60, so todayMoney
		// becomes 260.
		stage.todayMoney = 200;
		money = stage.mMoney;
		stage.stageEnd();
		assertEquals(money + 60, stage.mMoney);
		assertEquals(260, stage.todayMoney);
	}

	@Test
	public void boughtStaffAndObstaclesStayBought() {
		openFarm(false);
		// Supplies 100 points and 1000 money for the purchases. The points are still 100 after
		// hiring staff 6, so that hire used money only.
		GamePointManager.sharedManager().addGamePoint(100);
		stage.changeMoney(1000);
		touch(stage.findStaffByDNAID(6));
		game.tap(R.id.ui_purchase_ok_button);
		assertEquals(1, stage.findStaffByDNAID(6).getLevel());
		assertEquals(100, GamePointManager.sharedManager().gamePoint());
		// Buying an obstacle removes it and puts a facility with the obstacle's upgrade DNA ID
		// under the same id.
		PrettyObstacle rock = stage.mObstacleArray.firstElement();
		touch(rock);
		game.tap(R.id.ui_purchase_ok_button);
		assertTrue(stage.mObstacleArray.isEmpty());
		assertEquals(rock.getUpgradeToFacilityDNAID(), stage.findFacilityByID(rock.getId()).getDnaID());

		// A new driver reopens the stage from the saved profile, and both purchases are still
		// there.
		stage = new GameDriver().openStage();
		assertTrue(stage.mObstacleArray.isEmpty());
		assertEquals(rock.getUpgradeToFacilityDNAID(), stage.findFacilityByID(rock.getId()).getDnaID());
		assertEquals(1, stage.findStaffByDNAID(6).getLevel());
	}

	@Test
	public void aStageAboveLevel11UsesLevel11WithScaledIntervals() {
		game = new GameDriver();
		game.selectProfile("Ann", 1);
		// Sets the stored level of stage 1 to 13 before the stage opens.
		PrettyManager.sharedManager().getStageProfile(1, true).setObject(com.velvovan.iPhoneToAndroid.NSNumber.numberWithInt(13), "level");
		stage = game.openStage();
		assertEquals(13, stage.mLevel);
		// At level 13, level-up exp is 9 times 800. The generator entering facility 1 keeps an
		// interval of 5, and the other generators expect (5.1 - 5) * 0.9025 + 5, about 5.09.
		assertEquals(9 * 800, stage.getLevelUpExp(), 0f);
		for (PrettyFacilityUserGenerator g : stage.mFacilityUserGeneratorArray)
			assertEquals(g.getEnterFacilityDNAID() == 1 ? 5f : (5.1f - 5) * 0.9025f + 5, g.getSpawnInterval(), 0.01f);
		game.tap(R.id.ui_prepare_ready_button);
		// Users still appear within 3 of game time after the stage starts.
		game.pass(3);
		assertFalse(stage.mFacilityUserArray.isEmpty());
	}
}

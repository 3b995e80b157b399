/*
 * Robolectric tests of the stage screen's controls: the pause button, the back key with overlays
 * stacked, and the transfer view that converts game points into stage money. Each test first calls
 * startDay, which fills the shared fields with a running stage.
 */
package com.velvovan.prettytemplate;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.EditText;
import com.velvovan.android.PrettyPetTycoon.GameDriver;
import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.dcgt.stage.StageViewController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StageViewTest {
	private GameDriver game;
	private PrettyStage stage;

	/**
	 * Opens stage 2, taps ready and passes one second, so every test starts with the day's clock
	 * running.
	 */
	private void startDay() {
		game = new GameDriver();
		game.selectProfile("Ann", 2);
		stage = game.openStage();
		game.tap(R.id.ui_prepare_ready_button);
		game.pass(1);
	}

	@Test
	public void thePauseButtonStopsTheClockUntilResumed() {
		startDay();
		// Touches a point 10 across and 45 above the bottom of the GL container, which the test
		// expects to open the pause menu.
		game.touch(10, game.view(R.id.stage_gl_container).getHeight() - 45);
		assertNotNull(game.view(R.id.ui_pause_menu_resume_button));
		float t = stage.stageTime;
		game.pass(2);
		// A zero delta means the clock must not move at all while paused.
		assertEquals(t, stage.stageTime, 0f);
		game.tap(R.id.ui_pause_menu_resume_button);
		assertNull(game.view(R.id.ui_pause_menu_resume_button));
		game.pass(1);
		assertTrue(stage.stageTime > t + 0.9f);
	}

	@Test
	public void theBackKeyClosesTheTopOverlayFirst() {
		startDay();
		game.tap(R.id.stage_report_button);
		assertTrue(stage.isPausingGame());
		// Opens the transfer view on top of the report, so two overlays are stacked.
		game.stageView().transferPointOnClick(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNull(game.view(R.id.ui_transfer_ok_button));
		assertNotNull(game.view(R.id.ui_report_ok_button));
		// The second back closes the report, and after a short pass the game is no longer paused.
		game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		game.pass(0.1f);
		assertNull(game.view(R.id.ui_report_ok_button));
		assertFalse(stage.isPausingGame());
	}

	@Test
	public void theTransferViewTurnsGamePointsIntoMoney() {
		startDay();
		stage.pauseGameWithAnimation(true);
		game.tap(R.id.ui_purchase_transfer_button);
		int points = GamePointManager.sharedManager().gamePoint(), money = stage.mMoney;
		((EditText) game.view(R.id.ui_transfer_xfr_input)).setText("3");
		// Three points show "300", matching the money check below that uses TRANSFER_RATE.
		assertEquals("300", ((android.widget.TextView) game.view(R.id.ui_transfer_xfr_output)).getText().toString());
		game.tap(R.id.ui_transfer_ok_button);
		assertNull(game.view(R.id.ui_transfer_ok_button));
		assertEquals(points - 3, GamePointManager.sharedManager().gamePoint());
		assertEquals(money + 3 * StageViewController.TRANSFER_RATE, stage.mMoney);
	}
}

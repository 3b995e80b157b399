/*
 * Robolectric tests of the app's screens, each driven through GameDriver. They cover the daily
 * coin bonus and exit prompt, naming a new profile, the map and its stage buttons (including a
 * missing icon), the loading bar, and resuming a saved stage. Profiles, points and settings are
 * stored, so GameDriver.restart is used to see what survives a relaunch. passUntil keeps advancing
 * the game until a condition holds or a limit is reached.
 */
package com.velvovan.dcgt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.velvovan.android.PrettyPetTycoon.*;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyStage;
import java.util.Calendar;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private GameDriver game;

	@After
	public void end() {
		// A test can fail before it creates a driver, so the activity is torn down only when one
		// exists.
		if (game != null)
			game.controller.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) game.view(id)).getText().toString();
	}

	private static ShadowAlertDialog alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void job3LoginBonusAndExitPrompt() {
		game = new GameDriver();
		// A new install holds 20 points, and restarting on the same day adds none.
		assertEquals(20, GamePointManager.sharedManager().gamePoint());
		game = game.restart();
		assertEquals("20", text(R.id.ui_menu_pp_label));
		// Builds today's local midnight. Dividing it by 86400000 gives today's day number, and
		// firstLoginDateKey is set one below that, which is yesterday. The bonus dict also marks
		// the first 20 free coins as taken.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		NSMutableDictionary bonus = new NSMutableDictionary();
		bonus.setObject(new NSNumber(1.0), "beginningFreeCoins20");
		bonus.setObject(Long.toString(c.getTimeInMillis() / 86400000L - 1), "firstLoginDateKey");
		DCProfileManager.sharedManager().getSystemProfile().dict().setObject(bonus, "CoinBonusData");
		// Saved before the restart so that the relaunched game reads the edited system profile.
		DCProfileManager.sharedManager().saveAllProfiles();
		game = game.restart();
		// The relaunch counts as a new day's login, so 10 points are added (20 to 30) and a coin
		// alert appears.
		assertEquals("30", text(R.id.ui_menu_pp_label));
		assertEquals("Received Coins", alert().getTitle());
		// Dismisses the bonus alert so that the next latest alert is the exit prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		game.toMenu();
		game.back();
		assertTrue(alert().getMessage().toString().startsWith("Are you sure you want to exit?"));
	}

	@Test
	public void job4NewGameAsksForAName() {
		game = new GameDriver();
		game.toMenu();
		// First an empty name is submitted, which creates no profile and shows a toast. Then "Ann"
		// is submitted, which creates one profile. Both times the field starts prefilled with
		// "Profile 1".
		for (String name : new String[] { "", "Ann" }) {
			game.tap(R.id.ui_menu_start_btn);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			EditText field = d.findViewById(R.id.ui_profile_edit_text);
			assertEquals("Profile 1", field.getText().toString());
			field.setText(name);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Lets the game run briefly so the profile step completes before profiles are counted.
			game.pass(0.1f);
			assertEquals(name.isEmpty() ? 0 : 1, DCProfileManager.sharedManager().getAllProfiles().size());
		}
		assertEquals("A non-empty profile name is required.", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", DCProfileManager.sharedManager().getCurrentProfile().name);
		game.passUntil(() -> game.screen() instanceof FruitMapViewController, 5);
	}

	@Test
	public void job6MapStartsTheChosenStage() {
		game = new GameDriver();
		DCProfileManager pm = DCProfileManager.sharedManager();
		// Creates and selects a profile directly, so start leads to the map without the name
		// dialog.
		DCProfile profile = pm.createProfile();
		pm.setCurrentProfileIndex(profile.index);
		game.toMenu();
		game.tap(R.id.ui_menu_start_btn);
		game.passUntil(() -> game.screen() instanceof FruitMapViewController, 5);
		String[] names = { "Farm", "Juice shop", "Candy shop", "Juice cafe" };
		// Map buttons use stage ids 1 to 4 as view ids. In each button's parent, the third child
		// is the stage name label and the fourth is the lock image.
		for (int id = 1; id <= 4; id++) {
			ViewGroup point = (ViewGroup) game.screen().findViewById(id).getParent();
			assertEquals(names[id - 1], ((TextView) point.getChildAt(2)).getText().toString());
		}
		// For a new profile, stage 2 is disabled and shows the lock drawable.
		Button locked = game.screen().findViewById(2);
		assertFalse(locked.isEnabled());
		ImageView lock = (ImageView) ((ViewGroup) locked.getParent()).getChildAt(3);
		assertEquals(R.drawable.lock, shadowOf(lock.getDrawable()).getCreatedFromResId());
		// Clicking stage 1 stores 1 as currentStageDNAID in the profile and leads to the loading
		// screen.
		game.screen().findViewById(1).performClick();
		assertEquals(1, ((NSNumber) profile.dict().objectForKey("currentStageDNAID")).intValue());
		game.passUntil(() -> game.screen() instanceof FruitLoadingViewController, 5);
	}

	@Test
	public void mapKeepsTheOtherStagesWhenAnIconIsMissing() {
		game = new GameDriver();
		game.selectProfile("Ann", 1);
		// The loaded stage DNA is shared, so the Farm icon is set to a missing file only for the
		// map opening and restored in finally.
		NSMutableDictionary farm = (NSMutableDictionary) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/1");
		Object img = farm.objectForKey("img");
		farm.setObject("missing.png", "img");
		try {
			game.activity.setNextProgramState(PROGRAM_STATE.PROGRAM_MAP_STATE);
			game.passUntil(() -> game.screen() instanceof FruitMapViewController, 5);
		} finally {
			farm.setObject(img, "img");
		}
		game.pass(0.1f);
		// Only the Farm button is left out; stages 2 to 4 and the banner still appear.
		assertNull(game.screen().findViewById(1));
		for (int id = 2; id <= 4; id++)
			assertNotNull(game.screen().findViewById(id));
		assertEquals(android.view.View.VISIBLE, game.activity.mBannerHolder.getVisibility());
	}

	@Test
	public void job7LoadingFillsTheBarAndOpensTheStage() {
		game = new GameDriver();
		game.selectProfile("Ann", 1);
		game.activity.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
		game.passUntil(() -> game.screen() instanceof FruitLoadingViewController, 5);
		ProgressBar bar = game.view(R.id.loading_bar_view);
		TextView label = game.view(R.id.loading_bar_label);
		// Records every distinct progress value seen while time passes, until the stage screen
		// opens.
		TreeSet<Integer> seen = new TreeSet<>();
		game.passUntil(() -> {
			seen.add(bar.getProgress());
			return game.screen() instanceof FruitStageViewController;
		}, 60);
		assertEquals(100, (int) seen.last());
		// The first value above 50 must still be below 100, so the bar fills in steps rather than
		// jumping from half to full.
		assertTrue(seen.toString(), seen.higher(50) < 100);
		assertEquals("100%", label.getText().toString());
	}

	@Test
	public void job10ResumeReopensTheCurrentStage() {
		game = new GameDriver();
		game.toMenu();
		// With no saved stage, resume starts disabled.
		assertFalse(game.view(R.id.ui_menu_resume_btn).isEnabled());
		game.tap(R.id.ui_menu_option_btn);
		// Music is turned off here to check that the setting survives the restart.
		game.tap(R.id.ui_setting_music_btn);
		// An empty stats dict is stored in the system profile to check that the restart keeps it.
		DCProfileManager.sharedManager().getSystemProfile().dict().setObject(new NSMutableDictionary(), "stats");
		game.selectProfile("Ann", 2);
		// Ann starts with 20 points, so adding 5 should show 25 after the restart; the 2 given to
		// selectProfile is the stage that resume later opens.
		game.activity.addPoints(5);
		game = game.restart();
		game.toMenu();
		assertEquals("Ann", text(R.id.ui_menu_profile_btn));
		assertEquals("25", text(R.id.ui_menu_pp_label));
		assertEquals(1, DCProfileManager.sharedManager().getAllProfiles().size());
		assertTrue(DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey("stats") instanceof NSMutableDictionary);
		game.tap(R.id.ui_menu_option_btn);
		assertEquals(game.activity.getString(R.string.ui_setting_music_off), text(R.id.ui_setting_music_btn));
		game.back();
		assertTrue(game.view(R.id.ui_menu_resume_btn).isEnabled());
		game.tap(R.id.ui_menu_resume_btn);
		game.passUntil(() -> game.stage() != null, 60);
		// The opened stage's mDnaID is private, so it is read by reflection through
		// GameDriver.field.
		assertEquals(2, (int) (Integer) GameDriver.field(PrettyStage.class, game.stage(), "mDnaID"));
	}
}

/*
 * Robolectric test of start-up. It builds the splash activity and polls the main looper until the
 * splash starts another activity. It then checks that the started activity is
 * PrettyPetTycoonActivity and that the splash is finishing. Last, it drives a fresh game through
 * GameDriver: the title screen shows a tap-to-start label, and a tap replaces it with the menu.
 */
package com.velvovan.android.PrettyPetTycoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theSplashLeadsToTheTitleAndATapToTheMenu() throws Exception {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		assertTrue(splash.get().findViewById(R.id.splash_screen).isShown());
		Intent next;
		// The loop fails once the end time passes. Each round runs what the main looper has ready,
		// then sleeps 50 ms before checking again for a started activity.
		long end = System.currentTimeMillis() + 10000;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) {
			assertTrue("the splash screen started nothing", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The splash must finish itself as well as start the next activity.
		assertTrue(splash.get().isFinishing());
		assertEquals(PrettyPetTycoonActivity.class.getName(), next.getComponent().getClassName());
		splash.pause().stop().destroy();

		GameDriver game = new GameDriver();
		assertTrue(game.screen() instanceof FruitMenuViewController);
		assertTrue(game.view(R.id.ui_title_tapstart).isShown());
		game.toMenu();
		// After the tap the title label is gone from the screen, so the lookup gives null rather
		// than a hidden view.
		assertNull(game.view(R.id.ui_title_tapstart));
		assertTrue(game.view(R.id.ui_menu_start_btn).isShown());
	}
}

package com.velvovan.android.PrettyPetTycoon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSNumber;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Drives the game in tests: starts it, lets game time pass, taps views and reaches the stage. */
public class GameDriver {
	public final ActivityController<PrettyPetTycoonActivity> controller;
	public final PrettyPetTycoonActivity activity;

	private static GameDriver sLast;

	/** Starts the game; a game an earlier test left running is ended first. */
	public GameDriver() {
		if (sLast != null && !sLast.activity.isDestroyed())
			sLast.controller.pause().stop().destroy();
		sLast = this;
		controller = Robolectric.buildActivity(PrettyPetTycoonActivity.class).setup();
		activity = controller.get();
		pass(0.5f);
	}

	/** Lets game time pass frame by frame. */
	public void pass(float seconds) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int ms = 0; ms < seconds * 1000; ms += 16)
			looper.idleFor(Duration.ofMillis(16));
		looper.idle();
	}

	/** Lets game time pass until done holds; background threads get real time too. */
	public void passUntil(BooleanSupplier done, float maxSeconds) {
		for (float t = 0; !done.getAsBoolean(); t += 0.1f) {
			assertTrue("timed out", t < maxSeconds);
			pass(0.1f);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	public void tap(int id) {
		View v = view(id);
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
		pass(0.1f);
	}

	/** A tap on the title overlay (the view holding ui_title_bg): the main menu shows. */
	public void toMenu() {
		((View) view(R.id.ui_title_bg).getParent()).performClick();
		pass(0.1f);
	}

	/** The back key, pressed and released on the activity. */
	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(0.1f);
	}

	/** Ends this activity and starts the game anew on the same data. */
	public GameDriver restart() {
		return new GameDriver();
	}

	public StandardViewController screen() {
		return (StandardViewController) field(RootActivity.class, activity, "mSubViewController");
	}

	public FruitPrettyStage stage() {
		return screen() instanceof StageViewController ? (FruitPrettyStage) field(StageViewController.class, screen(), "mStage") : null;
	}

	public FruitStageViewController stageView() {
		return (FruitStageViewController) screen();
	}

	/** A touch on the stage at stage coordinates (y up), from down to up through the points. */
	public void touch(float... xy) {
		View gl = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], gl.getHeight() - xy[i + 1], 0));
			if (xy.length == 2)
				gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[i], gl.getHeight() - xy[i + 1], 0));
		}
		pass(0.05f);
	}

	/** A profile named name becomes current, with the stage as its current stage. */
	public DCProfile selectProfile(String name, int stageID) {
		DCProfile profile = DCProfileManager.sharedManager().createProfile();
		profile.name = name;
		profile.dict().setObject(NSNumber.numberWithInt(stageID), "currentStageDNAID");
		DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
		DCProfileManager.sharedManager().saveAllProfiles();
		return profile;
	}

	/** Opens the current profile's stage through the loading screen, up to its prepare view. */
	public FruitPrettyStage openStage() {
		activity.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
		passUntil(() -> stage() != null && stageView().getParent() != null, 60);
		pass(0.5f);
		return stage();
	}

	public static Object field(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

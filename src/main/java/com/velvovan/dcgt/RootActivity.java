/*
 * Activity that hosts one StandardViewController at a time in the inflated root layout, with the
 * graphics view at index 0 below it and a banner holder on top. State changes go through
 * setNextProgramState, which fades out the current controller and posts gotoNextProgramState once
 * the fade has run; that method and the menu, loading and purchase hooks are empty here. onCreate
 * attaches the shared graphics engine, initialises Muneris and then asks for the title state.
 * onPause pauses only a stage controller.
 */
package com.velvovan.dcgt;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSObject;
import com.velvovan.utilities.BANNER_POSITION;

import muneris.android.Muneris;

/**
 * The game's activity: one sub view controller at a time in the root view, over the graphics view
 * and under the banner. setNextProgramState fades the current one out, then gotoNextProgramState
 * (the game's) builds the next.
 */
public class RootActivity extends Activity {
	public static final String SUPPORT_EMAIL = "support@velvovan.com";

	protected PROGRAM_STATE curProgramState = PROGRAM_STATE.PROGRAM_NONE_STATE;
	protected PROGRAM_STATE prevProgramState = PROGRAM_STATE.PROGRAM_NONE_STATE;
	protected PROGRAM_STATE nextProgramState = PROGRAM_STATE.PROGRAM_NONE_STATE;
	protected StandardViewController mSubViewController;
	protected boolean mInTransition;
	protected Button mInAppPurchaseLoadingScreen;
	protected RelativeLayout mRootUIView;
	protected FrameLayout mBannerHolder;
	protected boolean mPassedLoadingScreen;
	protected Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes this activity reachable through NSObject's static field.
		NSObject.sharedActivity = this;
		mHandler = new Handler(Looper.getMainLooper());
		// Window features must be requested before setContentView; Android throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mRootUIView = (RelativeLayout) getLayoutInflater().inflate(R.layout.main, null);
		setContentView(mRootUIView);

		// Attaching builds the engine's new view and drops earlier update observers; it must come
		// before getCCGLSurfaceView, which returns that view.
		DCGraphicEngine.sharedManager().attachToActivity(this);
		// Index 0 puts the GL view behind every other child of the root layout.
		mRootUIView.addView(DCGraphicEngine.sharedManager().getCCGLSurfaceView(), 0,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mBannerHolder = new FrameLayout(this);
		// Hidden until showBannerAdView.
		mBannerHolder.setVisibility(View.GONE);
		mRootUIView.addView(mBannerHolder, bannerParams(BANNER_POSITION.TOP));

		Muneris.init(this);
		initIAPCallback();

		curProgramState = PROGRAM_STATE.PROGRAM_NONE_STATE;
		// No sub view controller exists yet, so the delay is 0, but the call is still posted and
		// runs after onCreate returns.
		setNextProgramState(PROGRAM_STATE.PROGRAM_TITLE_STATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only a stage controller is paused; other controllers are left as they are.
		if (mSubViewController instanceof StageViewController)
			((StageViewController) mSubViewController).pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public RelativeLayout getRootUIView() {
		return mRootUIView;
	}

	/** Fades the current sub view controller out, then calls gotoNextProgramState (always posted). */
	public void setNextProgramState(PROGRAM_STATE state) {
		nextProgramState = state;
		mInTransition = true;
		long delay = 0;
		// With no current controller the delay stays 0; fillAfter keeps a faded controller
		// invisible until it is removed.
		if (mSubViewController != null) {
			Animation fade = AnimationUtils.loadAnimation(this, R.anim.fadeout);
			fade.setFillAfter(true);
			mSubViewController.startAnimation(fade);
			// The next state is built after exactly the fade's length, so a 300 ms fade gives a
			// 300 ms delay.
			delay = fade.getDuration();
		}
		// Always posted, even with zero delay, so gotoNextProgramState never runs inside the
		// caller.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				gotoNextProgramState();
			}
		}, delay);
	}

	public void gotoNextProgramState() {
	}

	public void removeSubViewController() {
		if (mSubViewController != null) {
			// Drops the kept fade before the view is removed.
			mSubViewController.clearAnimation();
			mRootUIView.removeView(mSubViewController);
			mSubViewController = null;
		}
	}

	public void fadeInSubViewController() {
		if (mSubViewController != null)
			mSubViewController.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
	}

	public void showMenuWithTitle() {
	}

	public void showMenu() {
	}

	public void loadingView() {
	}

	public void showInAppPurchaseView() {
	}

	public void initIAPCallback() {
	}

	public void setPassedLoadingScreen(boolean passed) {
		mPassedLoadingScreen = passed;
	}

	public void addPoints(int points) {
		GamePointManager.sharedManager().addGamePoint(points);
	}

	private RelativeLayout.LayoutParams bannerParams(BANNER_POSITION pos) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Only BOTTOM aligns to the bottom; every other value, null included, aligns to the top.
		lp.addRule(pos == BANNER_POSITION.BOTTOM ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		return lp;
	}

	public void showBannerAdView(BANNER_POSITION pos, boolean animated) {
		mBannerHolder.setLayoutParams(bannerParams(pos));
		// An ad is loaded only while the holder is empty; clearBannerAdView empties it, so the
		// next show loads again.
		if (mBannerHolder.getChildCount() == 0)
			Muneris.loadBannerAd(this, mBannerHolder);
		mBannerHolder.setVisibility(View.VISIBLE);
		// Keeps the banner above sub view controllers added after it.
		mBannerHolder.bringToFront();
	}

	public void hideBannerAdView(boolean animated) {
		mBannerHolder.setVisibility(View.GONE);
	}

	public void clearBannerAdView() {
		mBannerHolder.setVisibility(View.GONE);
		mBannerHolder.removeAllViews();
	}

	public void showCustomerServiceReport() {
		// A mailto SENDTO intent, so only mail apps offer to handle it; the subject is the app
		// name plus " Support".
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Support");
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			// Without a mail app, only this warning is logged.
			Log.w("RootActivity", "No mail app for the support report");
		}
	}
}

/*
 * Main menu screen whose profile and game point labels follow notifications from the profile and
 * game point managers. Each constructor registers both observers after the base constructor has
 * inflated the layout, and detaching from the window removes them. Handlers may be called on any
 * thread, so they go through runOnMain before touching views. Resume switches to the loading state
 * only when the current profile has a saved stage.
 */
package com.velvovan.dcgt.menu;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;

/**
 * Main menu: the start button calls newGameOnClick, the labels follow the current profile and the
 * game points.
 */
public class MenuViewController extends StandardViewController {
	protected TextView mCurProfile;
	protected TextView mGamePointLabel;
	private Handler mMainHandler;

	public MenuViewController(Context context) {
		super(context);
		startObserving();
	}

	public MenuViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		startObserving();
	}

	public MenuViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		startObserving();
	}

	private void startObserving() {
		// The handler must exist before the two refresh calls below, because runOnMain posts to it
		// when not on the main thread.
		mMainHandler = new Handler(Looper.getMainLooper());
		updateCurrentProfileLabel();
		gamePointDidChange();
		// The selector strings name the public no-argument methods below, so renaming either
		// method breaks the link.
		NSNotificationCenter.defaultCenter().addObserver(this, DCProfileManager.CURRENT_PROFILE_DID_CHANGE_NOTIFICATION, "currentProfileDidChange", null);
		NSNotificationCenter.defaultCenter().addObserver(this, GamePointManager.GAME_POINT_DID_CHANGE_NOTIFICATION, "gamePointDidChange", null);
	}

	@Override
	protected void inflateView() {
		super.inflateView();
		mCurProfile = (TextView) findViewById(R.id.ui_menu_profile_btn);
		View start = findViewById(R.id.ui_menu_start_btn);
		if (start != null) {
			start.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					newGameOnClick();
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters this menu so a detached screen stops receiving profile and point changes.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void updateCurrentProfileLabel() {
	}

	public void currentProfileDidChange() {
		runOnMain(new Runnable() {
			public void run() {
				updateCurrentProfileLabel();
			}
		});
	}

	public void gamePointDidChange() {
		runOnMain(new Runnable() {
			public void run() {
				if (mGamePointLabel != null)
					mGamePointLabel.setText(Integer.toString(GamePointManager.sharedManager().gamePoint()));
			}
		});
	}

	private void runOnMain(Runnable r) {
		// On the main thread the update runs at once, so the labels change synchronously; from any
		// other thread it is posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mMainHandler.post(r);
	}

	protected void newGameOnClick() {
	}

	protected void resumeOnClick() {
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		// Resume needs a current profile with a currentStageDNAID entry and a root controller;
		// otherwise the click does nothing.
		if (profile != null && profile.dict().objectForKey("currentStageDNAID") != null && rootViewController != null)
			rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
	}
}

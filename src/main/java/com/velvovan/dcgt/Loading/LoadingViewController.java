/*
 * Loading view that registers on the default notification center for DCTextureManager's progress
 * and finish notifications as soon as it is built. Each progress fraction is shown as a rounded
 * percentage in the label and the bar. On finish it stops listening, marks the loading screen as
 * passed on the root controller and asks for the stage state. Registrations are also dropped when
 * the view leaves the window.
 */
package com.velvovan.dcgt.Loading;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovan.dcgraphicengine.DCTextureManager;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;

import org.cocos2d.opengl.CCGLSurfaceView;

/**
 * Loading screen: a label and a bar show the progress from 0 to 1; when DCTextureManager has
 * preloaded its queues the stage opens.
 */
public class LoadingViewController extends StandardViewController {
	protected CCGLSurfaceView iEAGLView;
	protected TextView iLoadingLabel;
	protected ProgressBar iLoadingBarView;
	protected Rect barOriginalFrame;

	public LoadingViewController(Context context) {
		super(context);
		observe();
	}

	public LoadingViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		observe();
	}

	public LoadingViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		observe();
	}

	private void observe() {
		NSNotificationCenter.defaultCenter().addObserver(this, DCTextureManager.PROGRESS_NOTIFICATION, "texturePreloadProgress", null);
		NSNotificationCenter.defaultCenter().addObserver(this, DCTextureManager.FINISH_NOTIFICATION, "texturePreloadDidFinish", null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Without this the center would keep calling a view that is no longer shown.
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public void updateLabel(float progress) {
		if (iLoadingLabel != null)
			iLoadingLabel.setText(Math.round(progress * 100) + "%");
	}

	public void updateBar(float progress) {
		if (iLoadingBarView != null) {
			iLoadingBarView.setMax(100);
			iLoadingBarView.setProgress(Math.round(progress * 100));
		}
	}

	public void startPreload() {
		DCTextureManager.sharedManager().startPreload();
	}

	public void texturePreloadProgress(NSNotification notification) {
		NSNumber p = (NSNumber) ((NSDictionary) notification.userinfo()).objectForKey(DCTextureManager.USERINFO_PERCENT);
		// A missing or NaN percent counts as finished, which shows 100%.
		float percent = p == null || Float.isNaN(p.floatValue()) ? 1f : p.floatValue();
		updateLabel(percent);
		updateBar(percent);
	}

	public void texturePreloadDidFinish() {
		// Unregistered first, so a later finish notification does not switch state a second time.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		if (rootViewController != null) {
			rootViewController.setPassedLoadingScreen(true);
			rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_STAGE_STATE);
		}
	}
}

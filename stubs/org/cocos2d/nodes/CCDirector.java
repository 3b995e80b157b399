/*
 * Stand-in for cocos2d-android's CCDirector (the renderer is not served by any registry).
 * The frame loop runs on the main Looper every 1/60 s: it steps the running actions, then the
 * scheduled updates. Nothing is drawn.
 */
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.opengl.CCGLSurfaceView;

/**
 * A lazily created singleton whose frame Runnable re-posts itself every 16 ms until paused,
 * capping each frame's delta at 0.1 s; cocos2d-android instead drives frames from its GL
 * renderer's draw callback.
 */
public class CCDirector {
	private static CCDirector sDirector;
	private CCGLSurfaceView mView;
	private Handler mHandler;
	private boolean mPaused;
	private long mLastTime;
	private final LinkedHashSet<CCNode> mActionNodes = new LinkedHashSet<CCNode>();
	private final ArrayList<UpdateCallback> mUpdates = new ArrayList<UpdateCallback>();
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			float dt = Math.min(0.1f, Math.max(0, now - mLastTime) / 1000f);
			mLastTime = now;
			mainLoop(dt);
			if (!mPaused && mHandler != null)
				mHandler.postDelayed(this, 16);
		}
	};

	public static synchronized CCDirector sharedDirector() {
		if (sDirector == null)
			sDirector = new CCDirector();
		return sDirector;
	}

	public void attachInView(CCGLSurfaceView view) {
		mView = view;
		if (mHandler != null)
			mHandler.removeCallbacks(mFrame);
		mHandler = new Handler(Looper.getMainLooper());
		startLoop();
	}

	public Activity getActivity() {
		return mView != null && mView.getContext() instanceof Activity ? (Activity) mView.getContext() : null;
	}

	public void pause() {
		mPaused = true;
		if (mHandler != null)
			mHandler.removeCallbacks(mFrame);
	}

	public void resume() {
		if (!mPaused)
			return;
		mPaused = false;
		startLoop();
	}

	private void startLoop() {
		if (mHandler == null || mPaused)
			return;
		mHandler.removeCallbacks(mFrame);
		mLastTime = SystemClock.uptimeMillis();
		mHandler.postDelayed(mFrame, 16);
	}

	public void scheduleUpdate(UpdateCallback cb) {
		if (!mUpdates.contains(cb))
			mUpdates.add(cb);
	}

	void addActionNode(CCNode n) { mActionNodes.add(n); }

	/** One frame: the running actions, then the scheduled updates. */
	void mainLoop(float dt) {
		for (CCNode n : new ArrayList<CCNode>(mActionNodes)) {
			n.stepActions(dt);
			if (n.numberOfRunningActions() == 0)
				mActionNodes.remove(n);
		}
		for (UpdateCallback cb : new ArrayList<UpdateCallback>(mUpdates))
			cb.update(dt);
	}
}

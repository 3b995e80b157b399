/*
 * Stand-in for cocos2d-android's CCRepeat (the renderer is not served by any registry).
 * Runs an action a number of times; each run starts afresh.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeat extends CCIntervalAction {
	protected CCFiniteTimeAction mOther;
	protected int mTimes;
	private int mDone;

	protected CCRepeat(CCFiniteTimeAction a, int times) {
		super(a.getDuration() * times);
		mOther = a;
		mTimes = times;
	}

	public static CCRepeat action(CCFiniteTimeAction a, int times) { return new CCRepeat(a, times); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mDone = 0;
		mOther.start(target);
	}

	@Override
	public void update(float t) {
		float pos = t >= 1 ? mTimes : t * mTimes;
		while (mDone < mTimes && mDone + 1 <= pos) {
			mOther.update(1);
			if (++mDone < mTimes)
				mOther.start(mTarget);
		}
		if (mDone < mTimes)
			mOther.update(pos - mDone);
	}
}

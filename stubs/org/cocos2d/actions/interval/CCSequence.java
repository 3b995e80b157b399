/*
 * Stand-in for cocos2d-android's CCSequence (the renderer is not served by any registry).
 * Runs its actions one after the other; each starts (reads its start values) when reached.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSequence extends CCIntervalAction {
	protected CCFiniteTimeAction[] mActions;
	private int mStarted, mDone;

	protected CCSequence(CCFiniteTimeAction[] a) {
		super(CCSpawn.sum(a, false));
		mActions = a;
	}

	public static CCSequence actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		return new CCSequence(CCSpawn.join(first, rest));
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStarted = mDone = 0;
	}

	@Override
	public void update(float t) {
		float time = t >= 1 ? Float.MAX_VALUE : t * mDuration, begin = 0;
		for (int i = 0; i < mActions.length; i++) {
			CCFiniteTimeAction a = mActions[i];
			float end = begin + a.getDuration();
			if (i >= mDone) {
				if (time < begin)
					return;
				if (i >= mStarted) {
					a.start(mTarget);
					mStarted = i + 1;
				}
				if (time < end) {
					a.update((time - begin) / a.getDuration());
					return;
				}
				a.update(1);
				mDone = i + 1;
			}
			begin = end;
		}
	}
}

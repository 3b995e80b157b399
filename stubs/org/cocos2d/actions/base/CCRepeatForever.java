/*
 * Stand-in for cocos2d-android's CCRepeatForever (the renderer is not served by any registry).
 * Repeats an interval action until stopped.
 */
package org.cocos2d.actions.base;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCRepeatForever extends CCAction {
	protected CCIntervalAction mOther;

	protected CCRepeatForever(CCIntervalAction a) { mOther = a; }

	public static CCRepeatForever action(CCIntervalAction a) { return new CCRepeatForever(a); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mOther.start(target);
	}

	@Override
	public void step(float dt) {
		mOther.step(dt);
		if (mOther.isDone()) {
			float over = mOther.getElapsed() - mOther.getDuration();
			mOther.start(mTarget);
			if (mOther.getDuration() > 0)
				mOther.step(over % mOther.getDuration());
		}
	}

	@Override
	public void update(float t) { mOther.update(t); }

	@Override
	public boolean isDone() { return false; }
}

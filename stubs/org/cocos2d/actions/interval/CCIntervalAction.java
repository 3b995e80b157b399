/*
 * Stand-in for cocos2d-android's CCIntervalAction (the renderer is not served by any registry).
 * An action that changes its node over its duration and ends in its final values.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public abstract class CCIntervalAction extends CCFiniteTimeAction {
	protected float mElapsed;

	protected CCIntervalAction(float d) { mDuration = Math.max(0, d); }

	public float getElapsed() { return mElapsed; }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mElapsed = 0;
	}

	@Override
	public void step(float dt) {
		mElapsed += dt;
		update(mDuration <= 0 ? 1 : Math.min(1, mElapsed / mDuration));
	}

	@Override
	public boolean isDone() { return mElapsed >= mDuration; }
}

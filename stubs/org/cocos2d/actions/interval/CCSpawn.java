/*
 * Stand-in for cocos2d-android's CCSpawn (the renderer is not served by any registry).
 * Runs its actions together; it lasts as long as the longest.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.actions.base.CCFiniteTimeAction;
import org.cocos2d.nodes.CCNode;

public class CCSpawn extends CCIntervalAction {
	protected CCFiniteTimeAction[] mActions;
	private boolean[] mDone;

	protected CCSpawn(CCFiniteTimeAction[] a) {
		super(sum(a, true));
		mActions = a;
	}

	public static CCSpawn actions(CCFiniteTimeAction first, CCFiniteTimeAction... rest) {
		return new CCSpawn(join(first, rest));
	}

	static CCFiniteTimeAction[] join(CCFiniteTimeAction first, CCFiniteTimeAction[] rest) {
		CCFiniteTimeAction[] a = new CCFiniteTimeAction[rest.length + 1];
		a[0] = first;
		System.arraycopy(rest, 0, a, 1, rest.length);
		return a;
	}

	/** The total (or, with max, the longest) duration. */
	static float sum(CCFiniteTimeAction[] a, boolean max) {
		float d = 0;
		for (CCFiniteTimeAction x : a)
			d = max ? Math.max(d, x.getDuration()) : d + x.getDuration();
		return d;
	}

	@Override
	public void start(CCNode target) {
		super.start(target);
		mDone = new boolean[mActions.length];
		for (CCFiniteTimeAction a : mActions)
			a.start(target);
	}

	@Override
	public void update(float t) {
		float time = t * mDuration;
		for (int i = 0; i < mActions.length; i++) {
			if (mDone[i])
				continue;
			float d = mActions[i].getDuration();
			if (t >= 1 || time >= d) {
				mActions[i].update(1);
				mDone[i] = true;
			} else
				mActions[i].update(time / d);
		}
	}
}

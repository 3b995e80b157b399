/*
 * Stand-in for cocos2d-android's CCEaseBackInOut (the renderer is not served by any registry).
 * Pulls back a little at both ends.
 */
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseBackInOut extends CCEaseAction {
	protected CCEaseBackInOut(CCIntervalAction a) {
		super(a);
	}

	public static CCEaseBackInOut action(CCIntervalAction a) { return new CCEaseBackInOut(a); }

	@Override
	protected float ease(float t) {
		float s = 1.70158f * 1.525f;
		t *= 2;
		if (t < 1)
			return t * t * ((s + 1) * t - s) / 2;
		t -= 2;
		return t * t * ((s + 1) * t + s) / 2 + 1;
	}
}

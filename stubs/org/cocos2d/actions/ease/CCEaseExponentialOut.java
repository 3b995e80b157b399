/*
 * Stand-in for cocos2d-android's CCEaseExponentialOut (the renderer is not served by any registry).
 * Starts fast and slows exponentially.
 */
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseExponentialOut extends CCEaseAction {
	protected CCEaseExponentialOut(CCIntervalAction a) {
		super(a);
	}

	public static CCEaseExponentialOut action(CCIntervalAction a) { return new CCEaseExponentialOut(a); }

	@Override
	protected float ease(float t) {
		return t >= 1 ? 1 : 1 - (float) Math.pow(2, -10 * t);
	}
}

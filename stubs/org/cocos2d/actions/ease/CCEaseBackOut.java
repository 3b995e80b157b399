/*
 * Stand-in for cocos2d-android's CCEaseBackOut (the renderer is not served by any registry).
 * Overshoots the end a little, then settles.
 */
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseBackOut extends CCEaseAction {
	protected CCEaseBackOut(CCIntervalAction a) {
		super(a);
	}

	public static CCEaseBackOut action(CCIntervalAction a) { return new CCEaseBackOut(a); }

	@Override
	protected float ease(float t) {
		float s = 1.70158f;
		t -= 1;
		return t * t * ((s + 1) * t + s) + 1;
	}
}

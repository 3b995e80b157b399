/*
 * Stand-in for cocos2d-android's CCFadeTo (the renderer is not served by any registry).
 * Fades its node to an opacity.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCFadeTo extends CCIntervalAction {
	private int mStart, mEnd;

	protected CCFadeTo(float d, int o) {
		super(d);
		mEnd = o;
	}

	public static CCFadeTo action(float d, int o) { return new CCFadeTo(d, o); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStart = target.getOpacity();
	}

	@Override
	public void update(float t) {
		mTarget.setOpacity(Math.round(mStart + (mEnd - mStart) * t));
	}
}

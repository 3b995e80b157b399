/*
 * Stand-in for cocos2d-android's CCTintBy (the renderer is not served by any registry).
 * Tints its node by a colour delta (components may be negative).
 */
package org.cocos2d.actions.interval;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.nodes.CCNode;

public class CCTintBy extends CCIntervalAction {
	protected ccColor3B mStart, mBy;

	protected CCTintBy(float d, ccColor3B c) {
		super(d);
		mBy = new ccColor3B(c.r, c.g, c.b);
	}

	public static CCTintBy action(float d, ccColor3B c) { return new CCTintBy(d, c); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStart = target.getColor();
	}

	@Override
	public void update(float t) {
		mTarget.setColor(new ccColor3B(Math.round(mStart.r + mBy.r * t), Math.round(mStart.g + mBy.g * t), Math.round(mStart.b + mBy.b * t)));
	}
}

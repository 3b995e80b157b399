/*
 * Stand-in for cocos2d-android's CCTintTo (the renderer is not served by any registry).
 * Tints its node to a colour.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.nodes.CCNode;

public class CCTintTo extends CCIntervalAction {
	protected ccColor3B mStart, mTo;

	protected CCTintTo(float d, ccColor3B c) {
		super(d);
		mTo = new ccColor3B(c.r, c.g, c.b);
	}

	public static CCTintTo action(float d, ccColor3B c) { return new CCTintTo(d, c); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStart = target.getColor();
	}

	@Override
	public void update(float t) {
		mTarget.setColor(new ccColor3B(Math.round(mStart.r + (mTo.r - mStart.r) * t), Math.round(mStart.g + (mTo.g - mStart.g) * t),
				Math.round(mStart.b + (mTo.b - mStart.b) * t)));
	}
}

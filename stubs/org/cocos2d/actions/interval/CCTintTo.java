/*
 * Stand-in for cocos2d-android's CCTintTo (the renderer is not served by any registry).
 * Tints its node to a colour: a CCTintBy whose delta is taken when it starts.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.types.ccColor3B;
import org.cocos2d.nodes.CCNode;

public class CCTintTo extends CCTintBy {
	protected ccColor3B mTo;

	protected CCTintTo(float d, ccColor3B c) {
		super(d, c);
		mTo = mBy;
	}

	public static CCTintTo action(float d, ccColor3B c) { return new CCTintTo(d, c); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mBy = new ccColor3B(mTo.r - mStart.r, mTo.g - mStart.g, mTo.b - mStart.b);
	}
}

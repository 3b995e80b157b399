/*
 * Stand-in for cocos2d-android's CCMoveTo (the renderer is not served by any registry).
 * Moves its node to a position.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.types.CGPoint;
import org.cocos2d.nodes.CCNode;

public class CCMoveTo extends CCIntervalAction {
	private CGPoint mStart, mEnd;

	protected CCMoveTo(float d, CGPoint p) {
		super(d);
		mEnd = CGPoint.make(p.x, p.y);
	}

	public static CCMoveTo action(float d, CGPoint p) { return new CCMoveTo(d, p); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStart = target.getPosition();
	}

	@Override
	public void update(float t) {
		mTarget.setPosition(mStart.x + (mEnd.x - mStart.x) * t, mStart.y + (mEnd.y - mStart.y) * t);
	}
}

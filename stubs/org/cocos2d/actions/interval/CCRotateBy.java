/*
 * Stand-in for cocos2d-android's CCRotateBy (the renderer is not served by any registry).
 * Turns its node by an angle.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCRotateBy extends CCIntervalAction {
	private float mStart, mAngle;

	protected CCRotateBy(float d, float angle) {
		super(d);
		mAngle = angle;
	}

	public static CCRotateBy action(float d, float angle) { return new CCRotateBy(d, angle); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStart = target.getRotation();
	}

	@Override
	public void update(float t) {
		mTarget.setRotation(mStart + mAngle * t);
	}
}

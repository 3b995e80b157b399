/*
 * Stand-in for cocos2d-android's CCScaleTo (the renderer is not served by any registry).
 * Scales its node to a scale.
 */
package org.cocos2d.actions.interval;

import org.cocos2d.nodes.CCNode;

public class CCScaleTo extends CCIntervalAction {
	private float mStartX, mStartY, mEnd;

	protected CCScaleTo(float d, float s) {
		super(d);
		mEnd = s;
	}

	public static CCScaleTo action(float d, float s) { return new CCScaleTo(d, s); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mStartX = target.getScaleX();
		mStartY = target.getScaleY();
	}

	@Override
	public void update(float t) {
		mTarget.setScaleX(mStartX + (mEnd - mStartX) * t);
		mTarget.setScaleY(mStartY + (mEnd - mStartY) * t);
	}
}

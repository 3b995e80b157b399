/*
 * Stand-in for cocos2d-android's CCFadeIn (the renderer is not served by any registry).
 * Fades its node in to full opacity.
 */
package org.cocos2d.actions.interval;

public class CCFadeIn extends CCIntervalAction {
	protected CCFadeIn(float d) {
		super(d);
	}

	public static CCFadeIn action(float d) { return new CCFadeIn(d); }

	@Override
	public void update(float t) {
		mTarget.setOpacity(Math.round(255 * t));
	}
}

/*
 * Stand-in for cocos2d-android's CCFadeOut (the renderer is not served by any registry).
 * Fades its node out to zero opacity.
 */
package org.cocos2d.actions.interval;

public class CCFadeOut extends CCIntervalAction {
	protected CCFadeOut(float d) {
		super(d);
	}

	public static CCFadeOut action(float d) { return new CCFadeOut(d); }

	@Override
	public void update(float t) {
		mTarget.setOpacity(Math.round(255 * (1 - t)));
	}
}

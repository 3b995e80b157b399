/*
 * Stand-in for cocos2d-android's CCDelayTime (the renderer is not served by any registry).
 * Waits.
 */
package org.cocos2d.actions.interval;

public class CCDelayTime extends CCIntervalAction {
	protected CCDelayTime(float d) {
		super(d);
	}

	public static CCDelayTime action(float d) { return new CCDelayTime(d); }

	@Override
	public void update(float t) {}
}

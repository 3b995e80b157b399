/*
 * Stand-in for cocos2d-android's CCCallFunc (the renderer is not served by any registry).
 * Calls a public no-argument method of its target by name.
 */
package org.cocos2d.actions.instant;

import android.util.Log;

public class CCCallFunc extends CCInstantAction {
	protected Object mObject;
	protected String mSelector;

	protected CCCallFunc(Object target, String selector) {
		mObject = target;
		mSelector = selector;
	}

	public static CCCallFunc action(Object target, String selector) { return new CCCallFunc(target, selector); }

	@Override
	public void update(float t) {
		try {
			mObject.getClass().getMethod(mSelector).invoke(mObject);
		} catch (Exception e) {
			Log.e("CCCallFunc", "cannot call " + mSelector, e);
		}
	}
}

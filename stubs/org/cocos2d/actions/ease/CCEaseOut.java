/*
 * Stand-in for cocos2d-android's CCEaseOut (the renderer is not served by any registry).
 * Only the inherited one-argument action() is called, which gives a plain CCEaseAction.
 */
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;

public class CCEaseOut extends CCEaseAction {
	protected CCEaseOut(CCIntervalAction a) {
		super(a);
	}
}

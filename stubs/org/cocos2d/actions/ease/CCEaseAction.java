/*
 * Stand-in for cocos2d-android's CCEaseAction (the renderer is not served by any registry).
 * Runs another interval action with its progress reshaped by ease(t); this base keeps t.
 */
package org.cocos2d.actions.ease;

import org.cocos2d.actions.interval.CCIntervalAction;
import org.cocos2d.nodes.CCNode;

public class CCEaseAction extends CCIntervalAction {
	protected CCIntervalAction mOther;

	protected CCEaseAction(CCIntervalAction a) {
		super(a.getDuration());
		mOther = a;
	}

	public static CCEaseAction action(CCIntervalAction a) { return new CCEaseAction(a); }

	@Override
	public void start(CCNode target) {
		super.start(target);
		mOther.start(target);
	}

	@Override
	public void update(float t) { mOther.update(ease(t)); }

	protected float ease(float t) { return t; }
}

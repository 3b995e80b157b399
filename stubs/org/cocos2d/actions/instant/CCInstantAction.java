/*
 * Stand-in for cocos2d-android's CCInstantAction (the renderer is not served by any registry).
 * An action with no duration: one step ends it.
 */
package org.cocos2d.actions.instant;

import org.cocos2d.actions.base.CCFiniteTimeAction;

public abstract class CCInstantAction extends CCFiniteTimeAction {
	private boolean mDone;

	@Override
	public void start(org.cocos2d.nodes.CCNode target) {
		super.start(target);
		mDone = false;
	}

	@Override
	public void step(float dt) {
		mDone = true;
		update(1);
	}

	@Override
	public boolean isDone() { return mDone; }
}

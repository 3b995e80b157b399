/*
 * Stand-in for cocos2d-android's CCAction (the renderer is not served by any registry).
 * The base of the actions a node runs on the CCDirector's frame loop.
 */
package org.cocos2d.actions.base;

import org.cocos2d.nodes.CCNode;

public abstract class CCAction {
	protected CCNode mTarget;

	/** Binds the action to its node and reads its start values. */
	public void start(CCNode target) { mTarget = target; }

	public void stop() { }

	/** Advances the action by dt seconds. */
	public abstract void step(float dt);

	/** Applies progress t (0..1). */
	public abstract void update(float t);

	public abstract boolean isDone();
}

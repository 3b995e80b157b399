/*
 * Stand-in for cocos2d-android's CCFiniteTimeAction (the renderer is not served by any registry).
 * An action with a duration.
 */
package org.cocos2d.actions.base;

public abstract class CCFiniteTimeAction extends CCAction {
	protected float mDuration;

	public float getDuration() { return mDuration; }
}

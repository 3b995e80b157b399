/*
 * Stand-in for cocos2d-android's UpdateCallback (the renderer is not served by any registry):
 * a per-frame update scheduled on the CCDirector.
 */
package org.cocos2d.actions;

public interface UpdateCallback {
	void update(float dt);
}

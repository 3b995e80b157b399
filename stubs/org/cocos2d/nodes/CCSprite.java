/*
 * Stand-in for cocos2d-android's CCSprite (the renderer is not served by any registry).
 * It keeps the texture rect; nothing is drawn, so flipX is not kept.
 */
package org.cocos2d.nodes;

import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCSprite extends CCNode {
	protected CGRect mTextureRect = CGRect.make(0, 0, 0, 0);

	public CCSprite() {
		setAnchorPoint(0.5f, 0.5f);
	}

	public void setFlipX(boolean f) { }

	public CGRect getTextureRect() {
		return CGRect.make(mTextureRect.origin.x, mTextureRect.origin.y, mTextureRect.size.width, mTextureRect.size.height);
	}

	/** Sets the texture rect and the content size to its size. */
	public void setTextureRect(CGRect r) {
		mTextureRect = CGRect.make(r.origin.x, r.origin.y, r.size.width, r.size.height);
		setContentSize(CGSize.make(r.size.width, r.size.height));
	}
}

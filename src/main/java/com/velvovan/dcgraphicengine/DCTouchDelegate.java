package com.velvovan.dcgraphicengine;

import org.cocos2d.types.CGPoint;

/** Receives the touches of a DCSprite; points are in stage coordinates. */
public interface DCTouchDelegate {
	void spriteTouchBegan(DCSprite s, CGPoint p);

	void spriteTouchMoved(DCSprite s, CGPoint p);

	void spriteTouchEnded(DCSprite s, CGPoint p);
}

package com.velvovan.dcgt.button;

import android.util.Log;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgraphicengine.DCTouchDelegate;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

/** A sprite button: a touch that began on it and ends on it calls its target's method. */
public class CCButton extends DCSprite implements DCTouchDelegate {
	private Object mTarget;
	private String mSelector;
	private boolean mEnabled = true;

	public CCButton(String file) {
		super(file);
		setTouchDelegate(this);
	}

	/** selector: a public method of target with no argument. */
	public void setTarget(Object target, String selector) {
		mTarget = target;
		mSelector = selector;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public void spriteTouchBegan(DCSprite s, CGPoint p) {
	}

	@Override
	public void spriteTouchMoved(DCSprite s, CGPoint p) {
	}

	@Override
	public void spriteTouchEnded(DCSprite s, CGPoint p) {
		if (!mEnabled || mTarget == null || !CGRect.containsPoint(worldBoundingBox(), p))
			return;
		try {
			mTarget.getClass().getMethod(mSelector).invoke(mTarget);
		} catch (Exception e) {
			Log.e("CCButton", "cannot call " + mSelector, e);
		}
	}
}

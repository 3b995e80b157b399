/*
 * Game-world object that owns a DCSprite and turns its sprite's touches, and its bubble's, into
 * named Signals that are created on first request. A bubble sprite is a child of the sprite at z
 * 10, placed at a fraction of the sprite's content size and looped in a rotate or scale animation.
 * An effect is a one-shot child at z 20 that fades out and removes itself. The bubble and the
 * effect both return early until initSpriteWithFile or changeSprite has made the sprite, and the
 * effect also needs initEffectWithSpriteSheetFile to name its frame.
 */
package com.velvovan.dcgt.gamesystem;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgraphicengine.DCTextureManager;
import com.velvovan.dcgraphicengine.DCTouchDelegate;
import com.velvovan.dcgt.GameSetting;

import java.util.HashMap;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

/**
 * An object of the game world: its sprite, a bubble and an effect drawn over it, and the signals
 * its touches and events are sent through.
 */
public class GameObject implements DCTouchDelegate {
	public static final String TOUCH_BEGAN_SIGNAL = "GameObject_TouchBeganSignal";
	public static final String TOUCH_MOVED_SIGNAL = "GameObject_TouchMovedSignal";
	public static final String TOUCH_ENDED_SIGNAL = "GameObject_TouchEndedSignal";

	protected DCSprite mSprite;
	protected DCSprite mBubbleSprite;
	/**
	 * With the bubble anchored at bottom centre, (0.5, 1) puts it on the middle of the sprite's
	 * top edge.
	 */
	protected CGPoint mBubbleOffsetRatio = CGPoint.make(0.5f, 1f);
	protected String mEffectFile;
	protected CGPoint mEffectOffsetRatio = CGPoint.make(0.5f, 0.5f);
	/**
	 * Added on top of the ratio offset; setEffectOffsetInRatio resets it to zero.
	 */
	protected CGPoint mEffectOffsetPixel = CGPoint.zero();
	/**
	 * The last touch point, in stage coordinates.
	 */
	protected CGPoint mTouchPoint = CGPoint.zero();
	private final HashMap<String, Signal> mSignals = new HashMap<String, Signal>();

	public DCSprite sprite() {
		return mSprite;
	}

	public void initSpriteWithFile(String pFileName) {
		mSprite = new DCSprite(pFileName);
		// Only the width factor is used for both axes, so the aspect ratio is kept: a
		// 960-pixel-wide screen without HD gives 2.
		mSprite.setScale(GameUnit.getImageScale().width);
		mSprite.setTouchDelegate(this);
	}

	public void changeSprite(String pFileName) {
		if (mSprite == null)
			initSpriteWithFile(pFileName);
		else
			mSprite.setDisplayFile(pFileName);
		// The new frame may have a different content size, so the bubble is placed again.
		placeBubble();
	}

	/**
	 * The same Signal comes back for a name every time, so listeners added before any touch still
	 * receive it.
	 */
	public Signal signal(String name) {
		Signal s = mSignals.get(name);
		if (s == null) {
			s = new Signal();
			mSignals.put(name, s);
		}
		return s;
	}

	public Signal touchBeganSignal() {
		return signal(TOUCH_BEGAN_SIGNAL);
	}

	public Signal touchMovedSignal() {
		return signal(TOUCH_MOVED_SIGNAL);
	}

	public Signal touchEndedSignal() {
		return signal(TOUCH_ENDED_SIGNAL);
	}

	public void dispatchSignal(String name, Object sender, Object info) {
		// Dispatch does not create a signal; a name never requested through signal() is dropped.
		Signal s = mSignals.get(name);
		if (s != null)
			s.dispatch(sender, info);
	}

	public CGPoint getTouchPoint() {
		return mTouchPoint;
	}

	public void spriteTouchBegan(DCSprite s, CGPoint p) {
		// Stored before dispatching so listeners can read it through getTouchPoint.
		mTouchPoint = p;
		dispatchSignal(TOUCH_BEGAN_SIGNAL, this, null);
	}

	public void spriteTouchMoved(DCSprite s, CGPoint p) {
		mTouchPoint = p;
		dispatchSignal(TOUCH_MOVED_SIGNAL, this, null);
	}

	public void spriteTouchEnded(DCSprite s, CGPoint p) {
		mTouchPoint = p;
		dispatchSignal(TOUCH_ENDED_SIGNAL, this, null);
	}

	/** Shows pImgName over the object, animated in the given style; null removes the bubble. */
	public void displayBubble(String pImgName, GAMEOBJECT_BUBBLESTYLE pStyle) {
		// Any old bubble goes first, so there is at most one, and a null image only removes.
		removeBubble();
		if (pImgName == null || mSprite == null)
			return;
		mBubbleSprite = new DCSprite(pImgName);
		// Touches on the bubble fire the object's own touch signals.
		mBubbleSprite.setTouchDelegate(this);
		mBubbleSprite.setAnchorPoint(0.5f, 0f);
		// As a child, the bubble moves and scales with the sprite.
		mSprite.addChild(mBubbleSprite, 10);
		placeBubble();
		// Rocks +10, -20 and +10 degrees over one second, ending at its starting angle.
		if (pStyle == GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE)
			mBubbleSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCRotateBy.action(0.25f, 10),
					CCRotateBy.action(0.5f, -20), CCRotateBy.action(0.25f, 10))));
		else {
			// Every other style, null included, pulses to 1.15 and back, taking 0.15 s each way at
			// high speed and 0.5 s otherwise.
			float t = pStyle == GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE_HIGHSPEED ? 0.15f : 0.5f;
			mBubbleSprite.runAction(CCRepeatForever.action(CCSequence.actions(CCScaleTo.action(t, 1.15f), CCScaleTo.action(t, 1f))));
		}
	}

	public DCSprite bubbleSprite() {
		return mBubbleSprite;
	}

	public void showBubble() {
		if (mBubbleSprite != null) {
			placeBubble();
			mBubbleSprite.setVisible(true);
		}
	}

	public void removeBubble() {
		if (mBubbleSprite != null && mBubbleSprite.getParent() != null)
			mBubbleSprite.getParent().removeChild(mBubbleSprite, true);
		mBubbleSprite = null;
	}

	public void setBubbleOffsetInRatio(CGPoint ratio) {
		mBubbleOffsetRatio = ratio;
		placeBubble();
	}

	private void placeBubble() {
		// Uses the unscaled content size because the parent's scale already applies to a child:
		// 100x80 content with (0.5, 1) gives (50, 80).
		if (mBubbleSprite != null && mSprite != null)
			mBubbleSprite.setPosition(mSprite.getContentSize().width * mBubbleOffsetRatio.x, mSprite.getContentSize().height * mBubbleOffsetRatio.y);
	}

	/** The effect shows the first frame pAnimFileName of the frame sheet pSpriteSheetFile. */
	public void initEffectWithSpriteSheetFile(String pSpriteSheetFile, String pAnimFileName) {
		// Loading the sheet lets DCSprite find the effect's frame rect; with no sheet it falls
		// back to the image asset of that name.
		if (pSpriteSheetFile != null)
			DCTextureManager.sharedManager().loadFrameFile(GameSetting.getAssetPath("image", pSpriteSheetFile));
		mEffectFile = pAnimFileName;
	}

	public void setEffectOffsetInRatio(CGPoint ratio) {
		mEffectOffsetRatio = ratio;
		mEffectOffsetPixel = CGPoint.zero();
	}

	public void setEffectOffsetInPixel(CGPoint pixel) {
		mEffectOffsetPixel = pixel;
	}

	/** Plays the effect once over the object; it fades out and is removed. */
	public void showEffect() {
		if (mEffectFile == null || mSprite == null)
			return;
		DCSprite effect = new DCSprite(mEffectFile);
		// Not touchable, so a touch on the effect still reaches the sprite below it.
		effect.setUserInteractionEnabled(false);
		// Content 100x80, ratio (0.5, 0.5) and pixel offset (0, 10) give (50, 50).
		effect.setPosition(mSprite.getContentSize().width * mEffectOffsetRatio.x + mEffectOffsetPixel.x,
				mSprite.getContentSize().height * mEffectOffsetRatio.y + mEffectOffsetPixel.y);
		mSprite.addChild(effect, 20);
		// After the 0.6 s fade, CCCallFunc calls EffectEnd.remove by name, so that method must
		// stay public.
		effect.runAction(CCSequence.actions(CCFadeOut.action(0.6f), CCCallFunc.action(new EffectEnd(effect), "remove")));
	}

	/**
	 * Holds the effect so the action can detach it once the fade ends.
	 */
	public static class EffectEnd {
		private final DCSprite mEffect;

		EffectEnd(DCSprite effect) {
			mEffect = effect;
		}

		public void remove() {
			if (mEffect.getParent() != null)
				mEffect.getParent().removeChild(mEffect, true);
		}
	}

	/** Takes the object off the stage. CCCallFunc calls it by name. */
	public void remove() {
		removeBubble();
		if (mSprite != null) {
			// Actions are stopped before the sprite is detached; the bubble has already been
			// removed.
			mSprite.stopAllActions();
			if (mSprite.getParent() != null)
				mSprite.getParent().removeChild(mSprite, true);
		}
	}
}

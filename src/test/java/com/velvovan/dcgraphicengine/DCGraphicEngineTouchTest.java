/*
 * Robolectric test that a touch on the engine's surface view reaches a DCSprite's touch delegate.
 * Two sprites are stacked at the same place, and the test checks which one receives each
 * down-move-up sequence as interaction and visibility change. A recorder delegate logs each
 * callback as letters, with the began point, so one string shows both order and position.
 */
package com.velvovan.dcgraphicengine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.velvovan.dcgt.GameSetting;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A touch on the graphics view reaches the top-most visible DCSprite under it that takes touches. */
@RunWith(RobolectricTestRunner.class)
public class DCGraphicEngineTouchTest {
	/**
	 * Began appends "b" and the point truncated to integers; moved and ended append one letter
	 * each, so a whole tap reads like "b200,150me".
	 */
	static class Rec implements DCTouchDelegate {
		String log = "";

		public void spriteTouchBegan(DCSprite s, CGPoint p) { log += "b" + (int) p.x + "," + (int) p.y; }
		public void spriteTouchMoved(DCSprite s, CGPoint p) { log += "m"; }
		public void spriteTouchEnded(DCSprite s, CGPoint p) { log += "e"; }
	}

	private final DCGraphicEngine engine = DCGraphicEngine.sharedManager();

	/**
	 * Every sprite is 100 by 100 at (200,150), so the two sprites overlap exactly and differ only
	 * in z order.
	 */
	private DCSprite add(int z, Rec r) {
		DCSprite s = new DCSprite("no_such_image.png");
		s.setContentSize(CGSize.make(100, 100));
		s.setPosition(200, 150);
		s.setTouchDelegate(r);
		engine.layer().addChild(s, z);
		return s;
	}

	/**
	 * Sends down, move and up at the same point, obtaining and recycling a new event for each.
	 */
	private static void tap(View v, float x, float y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void touchReachesTopMostEnabledVisibleSprite() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GameSetting.setContext(a);
		// The engine is shared, so its stage is cleared before attaching; otherwise sprites
		// already on its layer could take the touch.
		engine.clearStage();
		engine.attachToActivity(a);
		View v = engine.getCCGLSurfaceView();
		// Gives the view a 480 by 320 size. The expected points show the y axis flipped: view y
		// 170 becomes 320 - 170 = 150, and y 130 becomes 190.
		v.layout(0, 0, 480, 320);
		Rec low = new Rec(), top = new Rec();
		add(1, low);
		DCSprite upper = add(2, top);

		// The sprite at z 2 takes the touch and the one at z 1 logs nothing.
		tap(v, 200, 170);
		assertEquals("b200,150me", top.log);
		assertEquals("", low.log);

		// With interaction off on the upper sprite, the same tap falls through to the lower one.
		upper.setUserInteractionEnabled(false);
		tap(v, 200, 170);
		assertEquals("b200,150me", top.log);
		assertEquals("b200,150me", low.log);

		upper.setUserInteractionEnabled(true);
		// Hidden but enabled, the upper sprite is also passed over.
		upper.setVisible(false);
		tap(v, 240, 130);
		assertEquals("b200,150me", top.log);
		assertEquals("b200,150meb240,190me", low.log);

		// (400,20) maps to (400,300), away from the 100 by 100 sprites around (200,150), so
		// nothing is logged.
		tap(v, 400, 20);
		assertEquals("b200,150meb240,190me", low.log);
	}
}

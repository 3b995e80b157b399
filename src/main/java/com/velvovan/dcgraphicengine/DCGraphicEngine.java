package com.velvovan.dcgraphicengine;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.opengl.CCGLSurfaceView;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The stage's graphics: one scene with its layer kept across activities, the per-frame update
 * sent to the observers (unless paused), and the touches of the graphics view, which go to the
 * top-most visible DCSprite under the finger whose user interaction is enabled.
 */
public class DCGraphicEngine {
	public static final String USERINFO_DELTATIME = "DCGraphicEngine_UserInfo_DeltaTime";
	private static DCGraphicEngine sInstance;

	private final CCScene mScene = new CCScene();
	private final CCLayer mLayer = new CCLayer();
	private final ArrayList<Object[]> mObservers = new ArrayList<Object[]>();
	private CCGLSurfaceView mView;
	private boolean mPausing;
	private DCSprite mTouchSprite;

	public static synchronized DCGraphicEngine sharedManager() {
		if (sInstance == null)
			sInstance = new DCGraphicEngine();
		return sInstance;
	}

	private DCGraphicEngine() {
		mScene.addChild(mLayer, 0);
		CCDirector.sharedDirector().scheduleUpdate(new UpdateCallback() {
			@Override
			public void update(float dt) {
				sendUpdate(dt);
			}
		});
	}

	/** Makes a new graphics view for the activity and runs the frame loop in it; the observers of
	 * an earlier activity are dropped. */
	public void attachToActivity(Activity a) {
		synchronized (mObservers) {
			mObservers.clear();
		}
		resume();
		mView = new CCGLSurfaceView(a);
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				touch(e.getActionMasked(), CGPoint.make(e.getX(), v.getHeight() - e.getY()));
				return true;
			}
		});
		mTouchSprite = null;
		CCDirector.sharedDirector().attachInView(mView);
	}

	public CCGLSurfaceView getCCGLSurfaceView() {
		return mView;
	}

	public CCScene scene() {
		return mScene;
	}

	public CCLayer layer() {
		return mLayer;
	}

	/** selector: a public method (Object sender, NSDictionary userInfo) called every frame. */
	public void addUpdateObserver(Object observer, String selector) {
		try {
			Method m = observer.getClass().getMethod(selector, Object.class, NSDictionary.class);
			synchronized (mObservers) {
				mObservers.add(new Object[] { observer, m });
			}
		} catch (NoSuchMethodException e) {
			Log.e("DCGraphicEngine", "no update method " + selector, e);
		}
	}

	public void removeUpdateObserver(Object observer) {
		synchronized (mObservers) {
			for (int i = mObservers.size() - 1; i >= 0; i--)
				if (mObservers.get(i)[0] == observer)
					mObservers.remove(i);
		}
	}

	private void sendUpdate(float dt) {
		if (mPausing)
			return;
		NSMutableDictionary info = new NSMutableDictionary();
		info.setObject(NSNumber.numberWithFloat(dt), USERINFO_DELTATIME);
		ArrayList<Object[]> list;
		synchronized (mObservers) {
			list = new ArrayList<Object[]>(mObservers);
		}
		for (Object[] o : list) {
			try {
				((Method) o[1]).invoke(o[0], this, info);
			} catch (Exception e) {
				Log.e("DCGraphicEngine", "update failed", e);
			}
		}
	}

	/** Stops the frame loop: no actions, no updates. */
	public void pause() {
		mPausing = true;
		CCDirector.sharedDirector().pause();
	}

	public void resume() {
		mPausing = false;
		CCDirector.sharedDirector().resume();
	}

	public boolean isPausing() {
		return mPausing;
	}

	/** Removes every child of the layer and the scene's other children, stopping their actions. */
	public void clearStage() {
		mLayer.removeAllChildren(true);
		for (CCNode n : new ArrayList<CCNode>(mScene.getChildren()))
			if (n != mLayer)
				mScene.removeChild(n, true);
		mTouchSprite = null;
	}

	private void touch(int action, CGPoint p) {
		if (action == MotionEvent.ACTION_DOWN)
			mTouchSprite = hit(mScene, p, null);
		DCSprite s = mTouchSprite;
		if (s == null || s.getTouchDelegate() == null)
			return;
		if (action == MotionEvent.ACTION_DOWN)
			s.getTouchDelegate().spriteTouchBegan(s, p);
		else if (action == MotionEvent.ACTION_MOVE)
			s.getTouchDelegate().spriteTouchMoved(s, p);
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouchSprite = null;
			s.getTouchDelegate().spriteTouchEnded(s, p);
		}
	}

	/** The last sprite hit in draw order (parents before children, children by z then age). */
	private DCSprite hit(CCNode n, CGPoint p, DCSprite top) {
		if (!n.getVisible())
			return top;
		if (n instanceof DCSprite && ((DCSprite) n).isUserInteractionEnabled() && CGRect.containsPoint(n.worldBoundingBox(), p))
			top = (DCSprite) n;
		for (CCNode c : new ArrayList<CCNode>(n.getChildren()))
			top = hit(c, p, top);
		return top;
	}
}

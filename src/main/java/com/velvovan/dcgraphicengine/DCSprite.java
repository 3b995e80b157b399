package com.velvovan.dcgraphicengine;

import com.velvovan.dcgt.GameSetting;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * A sprite made from a frame of a loaded frame plist or, failing that, the image asset of that
 * name; its content size is the frame's or the image's. It can take touches (see DCGraphicEngine).
 */
public class DCSprite extends CCSprite {
	private String mFile;
	private boolean mUserInteractionEnabled = true;
	private DCTouchDelegate mTouchDelegate;

	public DCSprite(String file) {
		setDisplayFile(file);
	}

	public String getFile() {
		return mFile;
	}

	/** Shows another frame or image; position, scale and the rest are kept. */
	public void setDisplayFile(String file) {
		mFile = file;
		DCTextureManager tm = DCTextureManager.sharedManager();
		CGRect r = tm.getFrameRect(file);
		if (r == null) {
			CGSize s = tm.imageSize(GameSetting.getAssetPath("image", file));
			r = CGRect.make(0, 0, s.width, s.height);
		}
		setTextureRect(r);
	}

	public void setUserInteractionEnabled(boolean enabled) {
		mUserInteractionEnabled = enabled;
	}

	public boolean isUserInteractionEnabled() {
		return mUserInteractionEnabled;
	}

	public void setTouchDelegate(DCTouchDelegate delegate) {
		mTouchDelegate = delegate;
	}

	public DCTouchDelegate getTouchDelegate() {
		return mTouchDelegate;
	}
}

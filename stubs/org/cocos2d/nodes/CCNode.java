/*
 * Stand-in for cocos2d-android's CCNode (the renderer is not served by any registry).
 * It keeps what the game reads back and runs actions; nothing is drawn.
 */
package org.cocos2d.nodes;

import java.util.ArrayList;
import java.util.List;

import org.cocos2d.actions.base.CCAction;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

/**
 * Holds transform, colour and tree state, and keeps its own list of actions, which it registers
 * with CCDirector to be stepped; in cocos2d-android, actions are held by the shared
 * CCActionManager instead.
 */
public class CCNode {
	protected CGPoint mPosition = CGPoint.zero();
	protected CGPoint mAnchor = CGPoint.zero();
	protected CGSize mContentSize = CGSize.zero();
	protected float mScaleX = 1, mScaleY = 1, mRotation;
	protected boolean mVisible = true;
	protected int mOpacity = 255;
	protected ccColor3B mColor = new ccColor3B(255, 255, 255);
	protected int mTag = -1, mZOrder;
	protected CCNode mParent;
	protected final ArrayList<CCNode> mChildren = new ArrayList<CCNode>();
	final ArrayList<CCAction> mActions = new ArrayList<CCAction>();

	public CGPoint getPosition() { return CGPoint.make(mPosition.x, mPosition.y); }
	public void setPosition(CGPoint p) { setPosition(p.x, p.y); }
	public void setPosition(float x, float y) { mPosition = CGPoint.make(x, y); }
	public CGPoint getAnchorPoint() { return CGPoint.make(mAnchor.x, mAnchor.y); }
	public void setAnchorPoint(CGPoint p) { setAnchorPoint(p.x, p.y); }
	public void setAnchorPoint(float x, float y) { mAnchor = CGPoint.make(x, y); }
	public CGSize getContentSize() { return CGSize.make(mContentSize.width, mContentSize.height); }
	public void setContentSize(CGSize s) { mContentSize = CGSize.make(s.width, s.height); }
	public float getScale() { return mScaleX; }
	public void setScale(float s) { mScaleX = mScaleY = s; }
	public float getScaleX() { return mScaleX; }
	public void setScaleX(float s) { mScaleX = s; }
	public float getScaleY() { return mScaleY; }
	public void setScaleY(float s) { mScaleY = s; }
	public float getRotation() { return mRotation; }
	public void setRotation(float r) { mRotation = r; }
	public boolean getVisible() { return mVisible; }
	public void setVisible(boolean v) { mVisible = v; }
	public int getOpacity() { return mOpacity; }
	public void setOpacity(int o) { mOpacity = clamp(o); }
	private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
	public ccColor3B getColor() { return new ccColor3B(mColor.r, mColor.g, mColor.b); }
	public void setColor(ccColor3B c) { mColor = new ccColor3B(clamp(c.r), clamp(c.g), clamp(c.b)); }
	public void setTag(int t) { mTag = t; }
	public int getZOrder() { return mZOrder; }
	public CCNode getParent() { return mParent; }
	public List<CCNode> getChildren() { return mChildren; }

	public CCNode addChild(CCNode child) { return addChild(child, child.mZOrder); }
	public CCNode addChild(CCNode child, int z) { return addChild(child, z, child.mTag); }
	public CCNode addChild(CCNode child, int z, int tag) {
		// A child that already has a parent is moved here from that parent, whereas
		// cocos2d-android asserts that the child has no parent.
		if (child.mParent != null)
			child.mParent.removeChild(child, false);
		child.mTag = tag;
		insertChild(child, z);
		child.mParent = this;
		return this;
	}

	private void insertChild(CCNode child, int z) {
		child.mZOrder = z;
		int i = mChildren.size();
		while (i > 0 && mChildren.get(i - 1).mZOrder > z)
			i--;
		mChildren.add(i, child);
	}

	public void reorderChild(CCNode child, int z) {
		if (mChildren.remove(child))
			insertChild(child, z);
	}

	public CCNode getChildByTag(int tag) {
		for (CCNode c : mChildren)
			if (c.mTag == tag)
				return c;
		return null;
	}

	public void removeChild(CCNode child, boolean cleanup) {
		if (child == null || !mChildren.remove(child))
			return;
		child.mParent = null;
		if (cleanup)
			child.cleanup();
	}

	public void removeChildByTag(int tag, boolean cleanup) { removeChild(getChildByTag(tag), cleanup); }

	public void removeAllChildren(boolean cleanup) {
		for (CCNode c : new ArrayList<CCNode>(mChildren))
			removeChild(c, cleanup);
	}

	/** Stops the actions of this node and of its subtree. */
	public void cleanup() {
		// This stub only stops actions; cocos2d-android's cleanup also unschedules the node's
		// selectors.
		stopAllActions();
		for (CCNode c : new ArrayList<CCNode>(mChildren))
			c.cleanup();
	}

	/**
	 * The action starts at once and CCDirector steps it even if the node is not in a running
	 * scene, whereas cocos2d-android's action manager adds it paused when the node is not running.
	 */
	public CCAction runAction(CCAction action) {
		mActions.add(action);
		action.start(this);
		CCDirector.sharedDirector().addActionNode(this);
		return action;
	}

	public void stopAllActions() {
		ArrayList<CCAction> old = new ArrayList<CCAction>(mActions);
		mActions.clear();
		for (CCAction a : old)
			a.stop();
	}

	public int numberOfRunningActions() { return mActions.size(); }

	/** Steps this node's actions by dt; actions that end are removed. */
	void stepActions(float dt) {
		for (CCAction a : new ArrayList<CCAction>(mActions)) {
			if (!mActions.contains(a))
				continue;
			a.step(dt);
			if (a.isDone() && mActions.remove(a))
				a.stop();
		}
	}

	/** A point of this node's content (0..width, 0..height) in stage coordinates; rotation is ignored. */
	public CGPoint convertToWorldSpace(float x, float y) {
		for (CCNode n = this; n != null; n = n.mParent) {
			x = n.mPosition.x + (x - n.mAnchor.x * n.mContentSize.width) * n.mScaleX;
			y = n.mPosition.y + (y - n.mAnchor.y * n.mContentSize.height) * n.mScaleY;
		}
		return CGPoint.make(x, y);
	}

	/** The content box in stage coordinates (rotation ignored). */
	public CGRect worldBoundingBox() {
		CGPoint a = convertToWorldSpace(0, 0), b = convertToWorldSpace(mContentSize.width, mContentSize.height);
		return CGRect.make(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
	}
}

package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GameObject;
import com.velvovan.dcgt.gamesystem.GameUnit;

import org.cocos2d.types.CGPoint;

/**
 * A thing on the stage: a facility, a facility user, a staff member or an obstacle.
 */
public class PrettyObject extends GameObject {
	protected int mDnaID;
	protected int mID;
	protected int mLevel;
	protected String name;
	/** Positions in units. */
	protected CGPoint mPosition = CGPoint.zero();
	protected CGPoint mStartingPosition = CGPoint.zero();

	public PrettyObject() {
	}

	public int getDnaID() {
		return mDnaID;
	}

	public int getId() {
		return mID;
	}

	public int getLevel() {
		return mLevel;
	}

	public String getName() {
		return name;
	}

	public CGPoint getStartingPosition() {
		return mStartingPosition;
	}

	/** Moves the object to a new starting position in units. */
	public void setStartingPosition(CGPoint pPosition) {
		mStartingPosition = pPosition;
		mPosition = pPosition;
		if (mSprite != null)
			mSprite.setPosition(GameUnit.pixelFromUnit(pPosition));
	}

	/** The first sprite goes through initSpriteWithFile; later ones only change the image. */
	public void setSpriteWithFile(String pFileName) {
		changeSprite(pFileName);
	}

	public void update(float pStageTime) {
	}
}

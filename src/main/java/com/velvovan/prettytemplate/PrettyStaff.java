package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.iPhoneToAndroid.NSDictionary;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

/**
 * A staff member. Level 0 is not hired yet. Hired staff walk at walkPPS to the facilities that need
 * them and serve at serviceSpeed (a factor of the service time).
 */
public class PrettyStaff extends PrettyObject {
	public static final int Z_ORDER = 20;

	protected STAFF_STATE staffState = STAFF_STATE.STAFF_AVAILABLE;
	protected float walkPPS = 100f;
	protected float serviceSpeed = 1f;
	protected float upgradeMoney;
	protected float upgradeGamePoint;
	protected String upgradeDesc;
	protected String upgradePic;
	protected PrettyFacility mFacility;

	public PrettyStaff() {
	}

	public PrettyStaff(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		mDnaID = pDNAID;
		mID = pID;
		mLevel = pLevel;
		NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict/" + pDNAID);
		name = (String) dna.objectForKey("name");
		upgradePic = (String) dna.objectForKey("pic");
		initSpriteWithFile(upgradePic);
		setStartingPosition(pPosition);
		hideUpgrade();
	}

	public STAFF_STATE getStaffState() {
		return staffState;
	}

	public float getUpgradeMoney() {
		return upgradeMoney;
	}

	public float getUpgradeGamePoint() {
		return upgradeGamePoint;
	}

	public String getUpgradeDesc() {
		return upgradeDesc;
	}

	public String getUpgradePic() {
		return upgradePic;
	}

	public PrettyFacility getFacility() {
		return mFacility;
	}

	public void setFacility(PrettyFacility pFacility) {
		mFacility = pFacility;
	}

	public void showUpgrade() {
		staffState = STAFF_STATE.STAFF_SHOWING_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	/** Back to work; staff not hired leave the stage until the next prepare. */
	public void hideUpgrade() {
		staffState = STAFF_STATE.STAFF_AVAILABLE;
		removeBubble();
		mSprite.setVisible(mLevel > 0);
		mSprite.setUserInteractionEnabled(mLevel > 0);
	}

	/** Walks to the staff position of pFacility and serves it from there. */
	public void walkToFacility(PrettyFacility pFacility) {
		mFacility = pFacility;
		pFacility.staff = this;
		staffState = STAFF_STATE.STAFF_WALKING;
		CGPoint target = pFacility.getStaffPos();
		float duration = CGPoint.ccpDistance(mSprite.getPosition(), target) / walkPPS;
		mSprite.stopAllActions();
		mSprite.runAction(CCSequence.actions(CCMoveTo.action(duration, target), CCCallFunc.action(this, "walkEnd")));
	}

	public void walkEnd() {
		if (staffState == STAFF_STATE.STAFF_WALKING)
			staffState = STAFF_STATE.STAFF_AVAILABLE;
	}
}

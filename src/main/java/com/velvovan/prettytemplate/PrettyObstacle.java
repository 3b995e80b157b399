/*
 * Reads the obstacle's picture and target facility DNA id from its ObstacleDNA.plist entry, places
 * its sprite at a unit position, and switches between the available state and showing an upgrade
 * bubble taken from FacilityDNA.plist. The stage shows that bubble during the prepare phase and
 * hides it when the day starts.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.iPhoneToAndroid.NSDictionary;

import org.cocos2d.types.CGPoint;

/**
 * Something in the way. In the prepare phase it can be bought, and it becomes a facility.
 */
public class PrettyObstacle extends PrettyObject {
	protected OBSTACLE_STATE obstacleState = OBSTACLE_STATE.OBSTACLE_AVAILABLE;
	protected int mUpgradeToFacilityDNAID;

	public PrettyObstacle(int pDNAID, int pID, CGPoint pPosition) {
		mDnaID = pDNAID;
		mID = pID;
		NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist").getData("DNADict/" + pDNAID);
		mUpgradeToFacilityDNAID = dna.getNSNumber("upgradeToFacilityDNAID").intValue();
		// The sprite must exist before setStartingPosition, which moves the sprite only when there
		// is one.
		initSpriteWithFile((String) dna.objectForKey("pic"));
		setStartingPosition(pPosition);
	}

	public OBSTACLE_STATE getObstacleState() {
		return obstacleState;
	}

	public int getUpgradeToFacilityDNAID() {
		return mUpgradeToFacilityDNAID;
	}

	public void showFacilityUpgrade() {
		obstacleState = OBSTACLE_STATE.OBSTACLE_SHOWING_FACILITY_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	public void hideFacilityUpgrade() {
		obstacleState = OBSTACLE_STATE.OBSTACLE_AVAILABLE;
		removeBubble();
	}
}

/*
 * Customer that reads juice flags, isJuice and isJuiceCafeCustomer, from FacilityUserDNA.plist,
 * each defaulting to false when absent. A juice-cafe customer gets a random order count of 1 to 3
 * and a 20% chance of having facility 43 inserted before the last cycle entry.
 * getNextFacilityDNAID walks that cycle to pick the next stop. The state overrides hide the sprite
 * at facility 11, lengthen waits at facilities 1 and 11, and choose request bubbles at facility 42
 * by the matching user's DNA ID. A robot-drag flag blocks ordinary drag handling.
 */
package com.velvovan.android.PrettyPetTycoon;

import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyManager;

import java.util.Random;

import org.cocos2d.types.CGPoint;

public class FruitPrettyFacilityUser extends PrettyFacilityUser {
	
	/**
	 * Each instance has its own Random, used only in the constructor.
	 */
	private Random mPRNG = new Random();
	
	private boolean mIsJuice;
	private boolean mIsJuiceCafeCustomer;
	
	private int mJuiceOrderCount;
	private int mMatchingFacilityUserDNAID;
	
	private boolean mRobotDragging;
	
	public FruitPrettyFacilityUser(int pDNAID, CGPoint pPosition) {
		super(pDNAID, pPosition);
		
		// The flag is read only when the key exists; otherwise it stays false.
		if ( PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/"+mDnaID+"/isJuice") != null ) {
			this.mIsJuice = ((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/"+mDnaID+"/isJuice")).boolValue();
		} 
		else {
			this.mIsJuice = false;
		}
		
		if ( PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/"+mDnaID+"/isJuiceCafeCustomer") != null ) {
			this.mIsJuiceCafeCustomer = ((NSNumber)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/"+mDnaID+"/isJuiceCafeCustomer")).boolValue();
		} 
		else {
			this.mIsJuiceCafeCustomer = false;
		}
		
		if ( mIsJuiceCafeCustomer ) {
			// nextInt(3) yields 0..2, so the order count is 1..3.
			this.mJuiceOrderCount = mPRNG.nextInt(3) + 1;
			
			// nextInt(100) yields 0..99, and the 20 values from 80 up give a 20% chance.
			if ( mPRNG.nextInt(100) >= 80 ) {
				NSMutableArray tArray = NSMutableArray.array();
				for ( int i = 0; i < mFacilityCycle.count(); i++ ) tArray.addObject(mFacilityCycle.objectAtIndex(i));
				// Inserting at count-1 places 43 before the last entry, so [5, 42, 7] becomes [5,
				// 42, 43, 7]; the copy is installed through setFacilityCycle.
				tArray.insertObject(NSNumber.numberWithInt(43), mFacilityCycle.count() - 1);
				
				this.setFacilityCycle(tArray);
			}
			
			// 0 means no matching customer; serviceComing and the bubble choices at facility 42
			// test for it.
			this.mMatchingFacilityUserDNAID = 0;
		}
	}

	public boolean isJuice() {
		return mIsJuice;
	}
	
	public boolean isJuiceCafeCustomer() {
		return mIsJuiceCafeCustomer;
	}
	
	/**
	 * Specified matching customer DNA ID for juice order exchange.
	 */
	public int getMatchingFacilityUserDNAID() {
		return mMatchingFacilityUserDNAID;
	}
	
	public void setMatchingFacilityUserDNAID(int dnaID) {
		mMatchingFacilityUserDNAID = dnaID;
	}
	
	public int getJuiceOrderCount() {
		return mJuiceOrderCount;
	}
	
	public void setJuiceOrderCount(int count) {
		mJuiceOrderCount = count;
	}
	
	@Override
	public int getNextFacilityDNAID() {
		// -1 means no next facility; startWaitingForNextFacility then ends the user's visit.
		int nextFacilityDNAID = -1;
		int cycle;
		
		if ( mFacility != null ) {
			// Stops one short of the end so i+1 stays in range; if the current facility is the
			// last entry or absent from the cycle, -1 is returned.
			for ( int i = 0; i < getFacilityCycle().count()-1; i++ ) {
				Object fcycle = getFacilityCycle().objectAtIndex(i);
				// Cycle entries may be Strings or NSNumbers, so both forms are converted.
				if ( fcycle instanceof String ) {
					cycle = Integer.parseInt((String)fcycle);
				}
				else {
					cycle = ((NSNumber)fcycle).intValue();
				}
				if ( cycle == mFacility.getDnaID() ) {
					fcycle = getFacilityCycle().objectAtIndex(i + 1);
					if ( fcycle instanceof String ) {
						nextFacilityDNAID = Integer.parseInt((String)fcycle);
					}
					else {
						nextFacilityDNAID = ((NSNumber)fcycle).intValue();
					}
					break;
				}
				
			}
		} 
		else {
			// With no current facility, the first cycle entry is the next stop.
			Object fcycle = getFacilityCycle().objectAtIndex(0);
			if ( fcycle instanceof String ) {
				cycle = Integer.parseInt((String)fcycle);
			}
			else {
				cycle = ((NSNumber)fcycle).intValue();
			}
			nextFacilityDNAID = cycle;
		}

		return nextFacilityDNAID;
	}

	@Override
	public void enterFacility(PrettyFacility pFacility, float stageTime) {
		if(pFacility.getDnaID() == 11) {
			// Hidden before the superclass handles entry at facility 11.
			mSprite.setVisible(false);
		}
		super.enterFacility(pFacility, stageTime);
	}
	
	@Override
	public void finishedServiceAtFacility(PrettyFacility pFacility) {
		super.finishedServiceAtFacility(pFacility);
		if(pFacility.getDnaID() == 11) {
			// After service at facility 11, the sprite reappears 20 pixels past the right screen
			// edge at its current height.
			mSprite.setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width+20, mSprite.getPosition().y));
			mSprite.setVisible(true);
		}
	}
	
	@Override
	public void serviceComing() {
		// A juice-cafe customer with a match (ID above 0) skips the superclass's serviceComing.
		if ( !mIsJuiceCafeCustomer || mMatchingFacilityUserDNAID <= 0 )
		super.serviceComing();
	}

	@Override
	public boolean startWaitingForNextFacility(float stageTime) {
		int nextFacilityDNAID = getNextFacilityDNAID();

		if ( nextFacilityDNAID >= 0 ) {
			if (mFacility != null && (mFacility.getDnaID() == 1 || mFacility.getDnaID() == 11)) {
				// Facilities 1 and 11 add 3 seconds per level, so level 2 at stage time 10 sets
				// the timer to 16.
				mStateTimer = stageTime + mFacility.getLevel() * 3;
			}
			else {
				mStateTimer = stageTime;
			}
			
			setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY);
			
			// The bubble shows the next facility's userBubbleHint from FacilityDNA.plist.
			displayBubble((String)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/"+nextFacilityDNAID+"/userBubbleHint"),
					GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
			
			if ( this.mIsJuice ) { 
				// Juice users still get the bubble, but at opacity 0.
				this.bubbleSprite().setOpacity(0);
			}
			
			return true;
		} 
		else {
			// With no next facility, the user signals it is finished, disappears and returns
			// false.
			dispatchSignal("PrettyFacilityUser_FinishedAllServiceSignal", this, null);
			disappear();
		}
		return false;
	}
	
	@Override
	public void startWaitingForService(float stageTime) {
		super.startWaitingForService(stageTime);
		if (mIsJuiceCafeCustomer) {
			if ( mFacility != null && mFacility.getDnaID() == 42 ) {
				// Unmatched customers show a fixed bubble; matched ones show the matching user's
				// normal request picture.
				if ( this.mMatchingFacilityUserDNAID == 0 ) {
					displayBubble("bub_13_a.png", GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
				}
				else {
					displayBubble((String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + this.mMatchingFacilityUserDNAID + "/picForRequest/normal"), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
				}
			}
		}
	}
	
	@Override
	public void startWaitingForServiceHurry(float stageTime) {
		super.startWaitingForServiceHurry(stageTime);
		if (mIsJuiceCafeCustomer) {
			if ( mFacility != null && mFacility.getDnaID() == 42 ) {
				// The hurry variant mirrors startWaitingForService, but a matched request uses the
				// high-speed loop style.
				if ( this.mMatchingFacilityUserDNAID == 0 ) {
					displayBubble("bub_13_b.png", GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
				}
				else {
					displayBubble( (String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + this.mMatchingFacilityUserDNAID + "/picForRequest/hurry"), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE_HIGHSPEED);
				}
			}
		}
	}

	@Override
	public void startServiceAtFacility(PrettyFacility pFacility) {
		super.startServiceAtFacility(pFacility);
		
		/** Raise the effect position at these facilities */
		if ( pFacility != null && pFacility.getDnaID() == 9 ) {
			setEffectOffsetInPixel(CGPoint.make(0, 40));
		} 
		else if ( pFacility != null && pFacility.getDnaID() == 19 ) {
			setEffectOffsetInPixel(CGPoint.make(0, 40));
		}
	}
	
	public void robotDragStart() {
		// While this flag is set, dragStart and dragEnd do nothing, until robotDragEnd clears it.
		mRobotDragging = true;
	}
	
	public void robotDragEnd() {
		mRobotDragging = false;
	}

	@Override
	public void dragStart(CGPoint touchOffset) {
		if(!mRobotDragging) {
			super.dragStart(touchOffset);
		}
	}
	
	@Override
	public void dragEnd() {
		if(!mRobotDragging) {
			super.dragEnd();
		}
	}
}

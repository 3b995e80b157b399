/*
 * Runs one facility as a state machine advanced by update. A service starts for waiting users once
 * any required staff member is not walking, and it ends after a duration fixed at the start.
 * Ending releases the staff member and dispatches a signal. The facility returns to available once
 * its user list is empty. facilityUserEntered and facilityUserLeft keep the list and place users
 * in side-by-side slots and then queue spots, with offsets given in 480 by 320 units and scaled to
 * the device screen.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSNumber;

import java.util.Vector;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * A place that serves facility users: they enter, wait, are served for serviceTimeNeeded seconds
 * (with a staff member where requireStaffToServe), then go on to their next facility.
 */
public class PrettyFacility extends PrettyObject {
	public static final String FINISHED_SERVING_SIGNAL = "PrettyFacility_FinishedServingSignal";

	protected FACILITY_STATE facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	/**
	 * Everyone at the facility, whether served, waiting or queued, in arrival order. A user's
	 * index decides its slot.
	 */
	protected Vector<PrettyFacilityUser> facilityUserArray = new Vector<PrettyFacilityUser>();
	/**
	 * The number of users served at once, which is also the number of side-by-side slots before
	 * the queue begins.
	 */
	protected int maxUserCount;
	protected float serviceTimeNeeded;
	/**
	 * Added to the service patience of each user while that user is at this facility.
	 */
	protected float patientTimeIncreased;
	protected boolean requireStaffToServe;
	protected boolean autoSummonUser;
	protected boolean alwaysEnterable;
	/** Service starts only when the facility is tapped. */
	protected boolean manualService;
	protected PrettyStaff staff;
	protected CGPoint staffPosOffset = CGPoint.zero();
	protected CGPoint facilityUserPosOffset = CGPoint.zero();
	protected CGPoint facilityUserPetPosOffset = CGPoint.zero();
	/**
	 * Offset of the drop target in 480 by 320 units. When null, the user position offset in pixels
	 * is used instead.
	 */
	protected CGPoint mSnapPosOffset;
	protected float snapDistance;
	protected boolean mFacilityUserQueueAble;
	protected int mFacilityUserQueueMaxCount;
	protected CGPoint mFacilityUserQueuePos;
	protected CGPoint mFacilityUserQueueGap;
	protected CGPoint mFacilityUserQueuePetPos;
	protected CGPoint mFacilityUserQueuePetGap;
	protected float mServiceProfit;
	protected float mServiceFinishedExp;
	protected float mServiceFailedExp;
	protected float mServiceScore;
	protected float upgradeMoney;
	protected float upgradeGamePoint;
	protected String upgradePic;
	protected String upgradeDesc;
	protected float mServiceStartedTimer;
	/**
	 * Fixed when a service starts; a staff serviceSpeed below 1 shortens the service.
	 */
	protected float mServiceDuration;

	public PrettyFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		mDnaID = pDNAID;
		mID = pID;
		mLevel = pLevel;
		mStartingPosition = pPosition;
		mPosition = pPosition;
		// A missing or false manualService value keeps the service automatic.
		NSNumber manual = PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getNSNumber("DNADict/" + pDNAID + "/manualService");
		manualService = manual != null && manual.boolValue();
	}

	public FACILITY_STATE getFacilityState() {
		return facilityState;
	}

	public void setFacilityState(FACILITY_STATE pState) {
		facilityState = pState;
	}

	public Vector<PrettyFacilityUser> getFacilityUserArray() {
		return facilityUserArray;
	}

	public int getMaxUserCount() {
		return maxUserCount;
	}

	public void setMaxUserCount(int pCount) {
		maxUserCount = pCount;
	}

	public boolean getAutoSummonUser() {
		return autoSummonUser;
	}

	public float getServiceTimeNeeded() {
		return serviceTimeNeeded;
	}

	public float getServiceStartedTimer() {
		return mServiceStartedTimer;
	}

	public CGPoint getFacilityUserPosOffset() {
		return facilityUserPosOffset;
	}

	public float getUpgradeMoney() {
		return upgradeMoney;
	}

	public float getUpgradeGamePoint() {
		return upgradeGamePoint;
	}

	public String getUpgradePic() {
		return upgradePic;
	}

	public String getUpgradeDesc() {
		return upgradeDesc;
	}

	/** Where its staff stands, in pixels. */
	public CGPoint getStaffPos() {
		return CGPoint.ccpAdd(mSprite.getPosition(), staffPosOffset);
	}

	/** Whether a drop at pPoint (pixels) lands on the facility. */
	public boolean isSnapping(CGPoint pPoint) {
		CGSize screen = GameUnit.getDeviceScreenSize();
		// With an offset, x and y are scaled from 480 by 320 to the screen: on a 960 by 640
		// screen, an offset of (10, 5) lands 20 and 10 pixels from the sprite.
		CGPoint snap = mSnapPosOffset == null ? CGPoint.ccpAdd(mSprite.getPosition(), facilityUserPosOffset)
				: CGPoint.make(mSprite.getPosition().x + mSnapPosOffset.x * screen.width / 480f,
						mSprite.getPosition().y + mSnapPosOffset.y * screen.height / 320f);
		if (CGPoint.ccpDistance(snap, pPoint) <= snapDistance)
			return true;
		// Otherwise a drop anywhere inside the scaled sprite bounds counts. For example, with
		// anchor 0.5, a 100-pixel-wide sprite at x 200 spans 150 to 250.
		float w = mSprite.getContentSize().width * mSprite.getScaleX(), h = mSprite.getContentSize().height * mSprite.getScaleY();
		return CGRect.containsPoint(CGRect.make(mSprite.getPosition().x - mSprite.getAnchorPoint().x * w,
				mSprite.getPosition().y - mSprite.getAnchorPoint().y * h, w, h), pPoint);
	}

	public int getCapacity() {
		// Seats plus queue places when queuing is on: 2 seats and 3 queue places allow 5 users.
		return maxUserCount + (mFacilityUserQueueAble ? mFacilityUserQueueMaxCount : 0);
	}

	public boolean hasRoom() {
		// Never while the upgrade bubble is showing. A free place is always needed, and without
		// queuing or alwaysEnterable the facility must also be available, not serving or just
		// finished.
		return facilityState != FACILITY_STATE.FACILITY_SHOWING_UPGRADE && facilityUserArray.size() < getCapacity()
				&& (alwaysEnterable || mFacilityUserQueueAble || facilityState == FACILITY_STATE.FACILITY_AVAILABLE);
	}

	public boolean canFacilityUserEnter(PrettyFacilityUser pPrettyFacilityUser) {
		return hasRoom();
	}

	public boolean hasWaitingFacilityUser() {
		for (PrettyFacilityUser user : facilityUserArray)
			if (user.isWaitingForService())
				return true;
		return false;
	}

	public boolean canStartService() {
		// A staff member in any state except walking can serve. A missing staff member blocks
		// service only when requireStaffToServe is set.
		return hasWaitingFacilityUser() && (!requireStaffToServe || (staff != null && staff.getStaffState() != STAFF_STATE.STAFF_WALKING));
	}

	/** Whether a service may start now: it is not serving, has someone waiting and may serve. */
	public boolean isReadyToServe() {
		// The finished state is accepted as well as available, so waiting users need not wait
		// until those just served have left.
		return (facilityState == FACILITY_STATE.FACILITY_AVAILABLE || facilityState == FACILITY_STATE.FACILITY_SERVICE_FINISHED)
				&& hasWaitingFacilityUser() && canStartService();
	}

	public void checkAndSetAvailable(float pStageTime) {
		// Only an empty facility becomes available; while served users remain, it stays finished.
		if (facilityUserArray.size() == 0)
			facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}

	public void startServingFacilityUser(float pStageTime) {
		facilityState = FACILITY_STATE.FACILITY_SERVICE_STARTED;
		mServiceStartedTimer = pStageTime;
		// For example, 4 s with serviceSpeed 0.5 gives 2 s; with no staff member, the full time is
		// used.
		mServiceDuration = serviceTimeNeeded * (staff != null ? staff.serviceSpeed : 1f);
		int served = 0;
		for (PrettyFacilityUser user : new Vector<PrettyFacilityUser>(facilityUserArray)) {
			// Serves the first maxUserCount waiting users in list order. With 2 seats and users
			// waiting at indexes 0, 1 and 3, only 0 and 1 are served.
			if (served >= maxUserCount)
				break;
			if (user.isWaitingForService()) {
				user.startServiceAtFacility(this);
				served++;
			}
		}
	}

	/** Ends the service; the stage then pays for and moves on the users it served. */
	public void finishServingFacilityUser() {
		facilityState = FACILITY_STATE.FACILITY_SERVICE_FINISHED;
		// The staff link is cleared on both sides before the signal, so the signal's handlers see
		// the staff member free.
		if (staff != null) {
			staff.setFacility(null);
			staff = null;
		}
		dispatchSignal(FINISHED_SERVING_SIGNAL, this, null);
	}

	public void facilityUserEntered(PrettyFacilityUser pPrettyFacilityUser, float pCurrentTime) {
		// Entering again does not add a duplicate; the user is only placed again at its current
		// index.
		if (!facilityUserArray.contains(pPrettyFacilityUser))
			facilityUserArray.add(pPrettyFacilityUser);
		placeFacilityUser(pPrettyFacilityUser, facilityUserArray.indexOf(pPrettyFacilityUser));
	}

	public void facilityUserLeft(PrettyFacilityUser pPrettyFacilityUser) {
		facilityUserArray.remove(pPrettyFacilityUser);
		// With a queue, every user is placed again by index, so those behind the one who left move
		// up one slot.
		if (mFacilityUserQueueAble)
			for (int i = 0; i < facilityUserArray.size(); i++)
				placeFacilityUser(facilityUserArray.get(i), i);
	}

	/** Slot i: side by side at the user position, then the queue. Characters walk there. */
	protected void placeFacilityUser(PrettyFacilityUser pUser, int i) {
		CGSize screen = GameUnit.getDeviceScreenSize();
		CGPoint pos = CGPoint.ccpAdd(mSprite.getPosition(), facilityUserPosOffset);
		// Queue places come after the seats: with 2 seats, index 3 is queue place 1, at the queue
		// position plus one gap, scaled to the screen.
		if (mFacilityUserQueueAble && i >= maxUserCount) {
			int q = i - maxUserCount;
			pos = CGPoint.make(mSprite.getPosition().x + (mFacilityUserQueuePos.x + q * mFacilityUserQueueGap.x) * screen.width / 480f,
					mSprite.getPosition().y + (mFacilityUserQueuePos.y + q * mFacilityUserQueueGap.y) * screen.height / 320f);
		} else if (maxUserCount <= 10)
			pos.x += i * 10f * screen.width / 480f;
		pUser.moveTo(pos);
	}

	public void showFacilityUpgrade() {
		facilityState = FACILITY_STATE.FACILITY_SHOWING_UPGRADE;
		displayBubble((String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("Bubbles/picDict/upgrade"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
	}

	public void hideFacilityUpgrade() {
		// Undoes only the upgrade state; a facility that is serving or finished keeps its state.
		if (facilityState == FACILITY_STATE.FACILITY_SHOWING_UPGRADE)
			facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
		removeBubble();
	}

	public void update(float pStageTime) {
		// The order matters: a service that ends on this tick can be followed, in the same call,
		// by the availability check and a new start.
		if (facilityState == FACILITY_STATE.FACILITY_SERVICE_STARTED && pStageTime - mServiceStartedTimer >= mServiceDuration)
			finishServingFacilityUser();
		if (facilityState == FACILITY_STATE.FACILITY_SERVICE_FINISHED)
			checkAndSetAvailable(pStageTime);
		// Manual facilities still finish and become available here; only the automatic start is
		// skipped.
		if (!manualService && isReadyToServe())
			startServingFacilityUser(pStageTime);
	}
}

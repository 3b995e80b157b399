/*
 * Moves one user through its cycle of facility DNA ids. It keeps its own state and a stage-time
 * stamp that update compares with its patience on each tick. Entering a facility starts a wait for
 * service, and the facility switches it to using the service. startWaitingForNextFacility then
 * either points it at the next id or, after the last one, signals completion and fades it out.
 * Waiting longer than its patience switches it to a hurry state, and waiting twice as long
 * dispatches a timeout signal. State changes are reported through named signals.
 */
package com.velvovan.prettytemplate;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.Signal;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

/**
 * A customer (or an item) going through its facility cycle: it waits for a facility, is served,
 * pays, and goes on; waiting past its patience makes it hurry, then time out.
 */
public class PrettyFacilityUser extends PrettyObject {
	public static final String FINISHED_ALL_SERVICE_SIGNAL = "PrettyFacilityUser_FinishedAllServiceSignal";
	public static final String TIMEOUT_SIGNAL = "PrettyFacilityUser_TimeoutSignal";
	public static final String DRAG_END_SIGNAL = "PrettyFacilityUser_DragEndSignal";
	public static final String DISAPPEAR_SIGNAL = "PrettyFacilityUser_DisappearSignal";
	public static final String UPDATE_TIP_SIGNAL = "PrettyFacilityUser_UpdateTipSignal";
	public static final int Z_ORDER = 30;
	/**
	 * Seconds after mStateTimer at which a user in the timeout state disappears.
	 */
	public static final float TIMEOUT_SHOWING_TIME = 1.5f;

	protected PrettyFacility mFacility;
	protected NSArray mFacilityCycle;
	protected FACILITY_USER_STATE mFacilityUserState = FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY;
	/**
	 * Stage time at which the current wait began. Hurrying does not reset it, so the timeout limit
	 * also counts from the start of the wait.
	 */
	protected float mStateTimer;
	protected float mProfit;
	protected float mMoneyFactor = 1f;
	/**
	 * Seconds of waiting before hurrying; 10 when the DNA gives no value.
	 */
	protected float mPatience;
	protected boolean mIsCharacter;
	protected boolean mHurried;
	protected boolean mDragging;
	protected boolean mDisappeared;
	/**
	 * False until the first moveTo, so a character is set down at its first spot instead of
	 * walking there.
	 */
	protected boolean mPlaced;
	protected int mPaidMoney;
	protected CGPoint mDragStartPosition = CGPoint.zero();
	protected CGPoint mDragOffset = CGPoint.zero();
	protected boolean mTipOn;
	protected DCSprite mTipSprite;
	protected NSDictionary mDNADict;

	public PrettyFacilityUser(int pDNAID, CGPoint pPosition) {
		mDnaID = pDNAID;
		// pDNAID must name an entry under DNADict in FacilityUserDNA.plist, because the lines
		// below read from that entry without a null check.
		mDNADict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("DNADict/" + pDNAID);
		name = (String) mDNADict.objectForKey("name");
		mFacilityCycle = (NSArray) mDNADict.objectForKey("facilityCycle");
		NSNumber n = mDNADict.getNSNumber("profit");
		mProfit = n == null ? 0f : n.floatValue();
		n = mDNADict.getNSNumber("patience");
		mPatience = n == null ? 10f : n.floatValue();
		n = mDNADict.getNSNumber("isCharacter");
		mIsCharacter = n != null && n.boolValue();
		initSpriteWithFile((String) mDNADict.objectForKey("pic"));
		setStartingPosition(pPosition);
	}

	public PrettyFacility getFacility() {
		return mFacility;
	}

	public NSArray getFacilityCycle() {
		return mFacilityCycle;
	}

	public void setFacilityCycle(NSArray pCycle) {
		mFacilityCycle = pCycle;
	}

	public FACILITY_USER_STATE getFacilityUserState() {
		return mFacilityUserState;
	}

	public void setFacilityUserState(FACILITY_USER_STATE pState) {
		mFacilityUserState = pState;
		// UPDATE_TIP_SIGNAL is dispatched on a state change only while the tip is on.
		if (mTipOn)
			dispatchSignal(UPDATE_TIP_SIGNAL, this, null);
	}

	public float getStateTimer() {
		return mStateTimer;
	}

	public void setStateTimer(float pTimer) {
		mStateTimer = pTimer;
	}

	public float getProfit() {
		return mProfit;
	}

	public void setProfit(float pProfit) {
		mProfit = pProfit;
	}

	public float getMoneyFactor() {
		return mMoneyFactor;
	}

	public void setMoneyFactor(float pFactor) {
		mMoneyFactor = pFactor;
	}

	public boolean isCharacter() {
		return mIsCharacter;
	}

	public boolean isDragging() {
		return mDragging;
	}

	public boolean isWaitingForService() {
		return mFacilityUserState == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE
				|| mFacilityUserState == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY;
	}

	public boolean isWaitingForNextFacility() {
		return mFacilityUserState == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY
				|| mFacilityUserState == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY;
	}

	/** Perfect: it never had to hurry. */
	public boolean isPerfect() {
		// mHurried is set by both hurry methods and is never cleared in this class.
		return !mHurried;
	}

	public int getPaidMoney() {
		return mPaidMoney;
	}

	public void addPaidMoney(int pMoney) {
		mPaidMoney += pMoney;
	}

	public boolean hasDisappeared() {
		return mDisappeared;
	}

	/** The DNA id of the facility after the current one in the cycle, -1 after the last. */
	public int getNextFacilityDNAID() {
		// Before the first facility, the answer is the first entry of the cycle.
		if (mFacility == null)
			return cycleEntry(0);
		// The loop stops one short of the end, so i + 1 stays in range. For a cycle [3, 5, 8],
		// facility 5 gives 8 and facility 8 gives -1. An id missing from the cycle also gives -1,
		// and when an id repeats, the first match wins.
		for (int i = 0; i < mFacilityCycle.count() - 1; i++)
			if (cycleEntry(i) == mFacility.getDnaID())
				return cycleEntry(i + 1);
		return -1;
	}

	private int cycleEntry(int i) {
		return PrettyManager.dnaIDOf(mFacilityCycle.objectAtIndex(i));
	}

	public void enterFacility(PrettyFacility pFacility, float stageTime) {
		// Leaves the previous facility first so that facility can place its queue again; entering
		// the same facility again skips this step.
		if (mFacility != null && mFacility != pFacility && mFacility.getFacilityUserArray().contains(this))
			mFacility.facilityUserLeft(this);
		mFacility = pFacility;
		startWaitingForService(stageTime);
		pFacility.facilityUserEntered(this, stageTime);
	}

	/** Goes to a spot on the stage (pixels): characters walk, items are put there. */
	public void moveTo(CGPoint pPosition) {
		// Once placed, a character walks for 0.5 s, and an unfinished walk is cancelled first.
		// Items, and any user's first placement, are set down directly.
		if (mIsCharacter && mPlaced) {
			mSprite.stopAllActions();
			mSprite.runAction(CCMoveTo.action(0.5f, pPosition));
		} else
			mSprite.setPosition(pPosition);
		mPlaced = true;
	}

	public void startWaitingForService(float stageTime) {
		mStateTimer = stageTime;
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE);
		displayBubble((String) mDNADict.getData("picForRequest/normal"), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
	}

	public void startWaitingForServiceHurry(float stageTime) {
		mHurried = true;
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY);
		// Without a hurry picture, the normal bubble stays; only the state and mHurried change.
		if (mDNADict.getData("picForRequest/hurry") != null)
			displayBubble((String) mDNADict.getData("picForRequest/hurry"), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE_HIGHSPEED);
	}

	/** Waits for the next facility of its cycle; after the last one it has finished and leaves. */
	public boolean startWaitingForNextFacility(float stageTime) {
		int next = getNextFacilityDNAID();
		// Completion is signalled before disappear, so listeners get it before DISAPPEAR_SIGNAL.
		if (next < 0) {
			dispatchSignal(FINISHED_ALL_SERVICE_SIGNAL, this, null);
			disappear();
			return false;
		}
		mStateTimer = stageTime;
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY);
		displayBubble((String) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/" + next + "/userBubbleHint"),
				GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
		return true;
	}

	protected void startWaitingForNextFacilityHurry() {
		mHurried = true;
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY);
		if (mBubbleSprite != null) {
			// The bubble is shown again at high speed with the same picture, and its earlier
			// opacity is put back afterward.
			int opacity = mBubbleSprite.getOpacity();
			displayBubble(mBubbleSprite.getFile(), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE_HIGHSPEED);
			mBubbleSprite.setOpacity(opacity);
		}
	}

	public void startServiceAtFacility(PrettyFacility pFacility) {
		setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE);
		removeBubble();
	}

	public void finishedServiceAtFacility(PrettyFacility pFacility) {
		NSDictionary dna = PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist");
		// All users share the serve effect files, read from the top-level Effects/SERVE entry.
		initEffectWithSpriteSheetFile((String) dna.getData("Effects/SERVE/spriteSheetFile"), (String) dna.getData("Effects/SERVE/animFileName"));
		showEffect();
	}

	/** A staff member is on the way: the request bubble goes. */
	public void serviceComing() {
		removeBubble();
	}

	public void timeOut() {
		// Only dispatches the signal; no state changes here.
		dispatchSignal(TIMEOUT_SIGNAL, this, null);
	}

	/** Leaves its facility and the stage, fading out. */
	public void disappear() {
		// Guards against a second call, which would dispatch DISAPPEAR_SIGNAL and start the fade
		// again.
		if (mDisappeared)
			return;
		mDisappeared = true;
		if (mFacility != null && mFacility.getFacilityUserArray().contains(this))
			mFacility.facilityUserLeft(this);
		removeTip();
		dispatchSignal(DISAPPEAR_SIGNAL, this, null);
		// After a 0.5 s fade, remove is called by name, which also drops the tip arrow.
		mSprite.runAction(CCSequence.actions(CCFadeOut.action(0.5f), CCCallFunc.action(this, "remove")));
	}

	public void dragStart(CGPoint touchOffset) {
		mDragging = true;
		mDragOffset = touchOffset;
		mDragStartPosition = CGPoint.make(mSprite.getPosition().x, mSprite.getPosition().y);
		// Stops any walk in progress so it does not compete with the drag.
		mSprite.stopAllActions();
		if (mSprite.getParent() != null)
			mSprite.getParent().reorderChild(mSprite, 1000);
	}

	public void dragTo(CGPoint pTouch) {
		// The offset keeps the grab point under the finger: an offset of (-5, 8) puts the sprite 5
		// left of and 8 above the touch.
		mSprite.setPosition(CGPoint.ccpAdd(pTouch, mDragOffset));
	}

	public void dragEnd() {
		mDragging = false;
		if (mSprite.getParent() != null)
			mSprite.getParent().reorderChild(mSprite, Z_ORDER);
		dispatchSignal(DRAG_END_SIGNAL, this, null);
	}

	/** Back to where the drag started. */
	public void moveBack() {
		mSprite.runAction(CCMoveTo.action(0.2f, mDragStartPosition));
	}

	public void update(float pStageTime) {
		// No patience check runs while the user is dragged, but mStateTimer keeps its value, so
		// time spent dragging still counts afterward.
		if (mDisappeared || mDragging)
			return;
		float waited = pStageTime - mStateTimer;
		// patientTimeIncreased lengthens only the waits for service. With patience 10 and +5,
		// hurry comes after 15 s and timeout after 30 s, while waits for the next facility use 10
		// and 20.
		float servicePatience = mPatience + (mFacility != null ? mFacility.patientTimeIncreased : 0f);
		switch (mFacilityUserState) {
		case FACILITY_USER_WAIT_FOR_NEXT_FACILITY:
			if (waited > mPatience)
				startWaitingForNextFacilityHurry();
			break;
		case FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY:
			if (waited > 2 * mPatience)
				timeOut();
			break;
		case FACILITY_USER_WAIT_FOR_SERVICE:
			if (waited > servicePatience)
				startWaitingForServiceHurry(pStageTime);
			break;
		case FACILITY_USER_WAIT_FOR_SERVICE_HURRY:
			if (waited > 2 * servicePatience)
				timeOut();
			break;
		case FACILITY_USER_TIMEOUT:
			if (waited > TIMEOUT_SHOWING_TIME)
				disappear();
			break;
		default:
			break;
		}
	}

	public void tipOn(boolean pOn) {
		mTipOn = pOn;
		if (pOn && mTipSprite == null) {
			mTipSprite = new DCSprite("tip_arrow.png");
			mTipSprite.setUserInteractionEnabled(false);
			mTipSprite.setVisible(false);
			DCGraphicEngine.sharedManager().layer().addChild(mTipSprite, 400000);
		} else if (!pOn && mTipSprite != null) {
			// Turning the tip off removes and drops the sprite, so the next tipOn(true) builds a
			// new one.
			mTipSprite.stopAllActions();
			if (mTipSprite.getParent() != null)
				mTipSprite.getParent().removeChild(mTipSprite, true);
			mTipSprite = null;
		}
	}

	public DCSprite getTipSprite() {
		return mTipSprite;
	}

	/** Hides the tip; it shows again on the next tip update. */
	public void removeTip() {
		if (mTipSprite != null) {
			// Unlike tipOn(false), this keeps the sprite and the tip flag.
			mTipSprite.stopAllActions();
			mTipSprite.setVisible(false);
		}
	}

	public Signal updateTipSignal() {
		return signal(UPDATE_TIP_SIGNAL);
	}

	public void remove() {
		// Drops the tip arrow before the sprite is removed; disappear's fade ends by calling this
		// method.
		tipOn(false);
		super.remove();
	}
}

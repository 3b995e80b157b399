/*
 * A facility whose constructor reads its settings for one DNA id from FacilityDNA.plist, and whose
 * overridden hooks then change behaviour for particular ids. Ids 1 and 11 slide their users
 * sideways on every update. Ids 9 and 19 drive their sprite off and back after a service, and stay
 * out of the available state until the trip ends. Id 42 serves a character together with a
 * matching item. Ids 5 to 7 swap sprites as users enter and leave. Every hook reads fields the
 * constructor fills in, such as the level values, offsets and user limits.
 */
package com.velvovan.android.PrettyPetTycoon;

import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.FACILITY_STATE;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.STAFF_STATE;
import com.velvovan.sound.SoundEngine;

import org.cocos2d.actions.ease.CCEaseBackInOut;
import org.cocos2d.actions.ease.CCEaseExponentialOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCTintTo;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

public class FruitPrettyFacility extends PrettyFacility {

	/**
	 * Stage time passed to the previous update call, used to work out the frame delta. Because it
	 * starts at 0, the first delta is the whole stage time.
	 */
	private float mPrevStageTime = 0;
	
	public FruitPrettyFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		super(pDNAID, pID, pLevel, pPosition);
		mDnaID = pDNAID;
		mID = pID;
		mLevel = pLevel;
		staff = null;
		// Every plist read in this constructor comes from this one entry, keyed "DNADict/<id>".
		// The offsets, snapDistance and level/5 keys are read without null checks, so the entry
		// must have them.
		NSDictionary dnaDict = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("DNADict/" + mDnaID);
		name = (String) dnaDict.getData("name");
		// Each of these optional flags keeps the value set by the superclass when its key is
		// absent.
		if(dnaDict.getData("requireStaffToServe") != null)
			requireStaffToServe = ((NSNumber)dnaDict.getData("requireStaffToServe")).boolValue();
		if(dnaDict.getData("autoSummonUser") != null)
			autoSummonUser = ((NSNumber)dnaDict.getData("autoSummonUser")).boolValue();
		if(dnaDict.getData("alwaysEnterable") != null)
			alwaysEnterable = ((NSNumber)dnaDict.getData("alwaysEnterable")).boolValue();
		
		if(dnaDict.getData("facilityUserQueueAble") != null)
			mFacilityUserQueueAble = ((NSNumber)dnaDict.getData("facilityUserQueueAble")).boolValue();
		// A queueable facility must define maxCount, posX/posY and gapX/gapY under
		// facilityUserQueue, because those reads have no null checks.
		if(mFacilityUserQueueAble){
			mFacilityUserQueueMaxCount = ((NSNumber)dnaDict.getData("facilityUserQueue/maxCount")).intValue();
			mFacilityUserQueuePos = CGPoint.make(((NSNumber)dnaDict.getData("facilityUserQueue/posX")).floatValue(), ((NSNumber)dnaDict.getData("facilityUserQueue/posY")).floatValue());
			mFacilityUserQueueGap = CGPoint.make(((NSNumber)dnaDict.getData("facilityUserQueue/gapX")).floatValue(), ((NSNumber)dnaDict.getData("facilityUserQueue/gapY")).floatValue());
			if(dnaDict.getData("facilityUserQueue/petPosX") != null){
				mFacilityUserQueuePetPos = CGPoint.make(((NSNumber)dnaDict.getData("facilityUserQueue/petPosX")).floatValue(), ((NSNumber)dnaDict.getData("facilityUserQueue/petPosY")).floatValue());
				mFacilityUserQueuePetGap = CGPoint.make(((NSNumber)dnaDict.getData("facilityUserQueue/petGapX")).floatValue(), ((NSNumber)dnaDict.getData("facilityUserQueue/petGapY")).floatValue());
			}else{
				// Without its own pet keys, the pet queue uses the same CGPoint objects as the
				// user queue.
				mFacilityUserQueuePetPos = mFacilityUserQueuePos;
				mFacilityUserQueuePetGap = mFacilityUserQueueGap;
			}
		}
		if(dnaDict.getData("offsets/snapX") != null)
			mSnapPosOffset = CGPoint.make(((NSNumber)dnaDict.getData("offsets/snapX")).floatValue(), ((NSNumber)dnaDict.getData("offsets/snapY")).floatValue());
		
		// Offsets are given in a 480x320 design space and scaled to the device screen. For
		// example, staffX 40 on a screen 960 wide becomes 80.
		staffPosOffset = CGPoint.make(((NSNumber)dnaDict.getData("offsets/staffX")).floatValue() * GameUnit.getDeviceScreenSize().width / 480.0f, ((NSNumber)dnaDict.getData("offsets/staffY")).floatValue() *  GameUnit.getDeviceScreenSize().height / 320.0f);
		facilityUserPosOffset = CGPoint.make(((NSNumber)dnaDict.getData("offsets/facilityUserX")).floatValue() *  GameUnit.getDeviceScreenSize().width / 480.0f, ((NSNumber)dnaDict.getData("offsets/facilityUserY")).floatValue() *  GameUnit.getDeviceScreenSize().height / 320.0f );
		if(dnaDict.getData("offsets/facilityUserPetX") != null)
			facilityUserPetPosOffset = CGPoint.make(((NSNumber)dnaDict.getData("offsets/facilityUserPetX")).floatValue() *  GameUnit.getDeviceScreenSize().width / 480.0f, ((NSNumber)dnaDict.getData("offsets/facilityUserPetY")).floatValue() *  GameUnit.getDeviceScreenSize().height / 320.0f );
		else
			facilityUserPetPosOffset = facilityUserPosOffset;
		
		// The snap distance is scaled by the width ratio only, so snapping stays circular on
		// screens whose aspect differs from 3:2.
		snapDistance = (((NSNumber)dnaDict.objectForKey("snapDistance")).floatValue())*  GameUnit.getDeviceScreenSize().width / 480.0f; 
		mStartingPosition = pPosition;
		mPosition = pPosition;
		
		// These defaults hold only until the level branch below overwrites them.
		maxUserCount = 1;
		serviceTimeNeeded = 3.0f;
		mServiceFailedExp = -mLevel;
		mServiceScore = mLevel;
		
		// When the plist has an entry for this level, every service value comes from it. Otherwise
		// the values are worked out from the level and the id.
		if(dnaDict.getData("level/" + mLevel) != null){
			setSpriteWithFile((String)dnaDict.getData("level/" + mLevel + "/pic"));
			mSprite.setPosition(GameUnit.pixelFromUnit(pPosition));
			mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dnaDict.getData("level/" + mLevel + "/anchorX")).floatValue(), ((NSNumber)dnaDict.getData("level/" + mLevel + "/anchorY")).floatValue()));
			serviceTimeNeeded = ((NSNumber)dnaDict.getData("level/" + mLevel + "/serviceTimeNeeded")).floatValue();
			patientTimeIncreased = ((NSNumber)dnaDict.getData("level/" + mLevel + "/patientTimeIncreased")).floatValue();
			maxUserCount = ((NSNumber)dnaDict.getData("level/" + mLevel + "/maxUserCount")).intValue();
			mServiceProfit = ((NSNumber)dnaDict.getData("level/" + mLevel + "/serviceProfit")).floatValue();
			mServiceFinishedExp = ((NSNumber)dnaDict.getData("level/" + mLevel + "/serviceFinishedExp")).floatValue();
			mServiceFailedExp = ((NSNumber)dnaDict.getData("level/" + mLevel + "/serviceFailedExp")).floatValue();
			mServiceScore = ((NSNumber)dnaDict.getData("level/" + mLevel + "/serviceScore")).floatValue();
		}
		else{
			// no data for this level: fall back to the level 5 sprite and computed values
			setSpriteWithFile((String)dnaDict.getData("level/5/pic"));
			mSprite.setPosition(GameUnit.pixelFromUnit(pPosition));
			mSprite.setAnchorPoint(CGPoint.make(((NSNumber)dnaDict.getData("level/5/anchorX")).floatValue(), ((NSNumber)dnaDict.getData("level/5/anchorY")).floatValue()));
			
			// At level 7 this gives patientTimeIncreased 6 and profit (7-1)*2 = 12.
			patientTimeIncreased = mLevel-1;
			mServiceProfit = mLevel-1;
			mServiceProfit *= 2;
			mServiceFinishedExp = 0;
			
			// Ids 400 to 410 get a patience bonus of 999, which outlasts the other computed
			// values.
			if(mDnaID >= 400 && mDnaID <= 410)
				patientTimeIncreased = 999;
			
			// These ids take almost any number of users (99999), finish service at once, and give
			// no failure penalty or score.
			if (mDnaID == 1 || mDnaID == 11 || mDnaID == 40) {
				maxUserCount = 99999;
				serviceTimeNeeded = 0;
				mServiceFailedExp = 0;
				mServiceScore = 0;
			}else if (mDnaID == 41) {
				serviceTimeNeeded = 0;
				mServiceFailedExp = 0;
				mServiceScore = 0;
			}else if (mDnaID == 17) { //Vacuum
				// Capacity grows by 3 for each level, so level 4 holds 12 users.
				maxUserCount = mLevel * 3;
			}else if (mDnaID == 18) { //Music Player
				maxUserCount = mLevel;
				serviceTimeNeeded = 15;
			}else if(mDnaID == 50){
				// Service time shrinks by 5% per level from 1.5. At level 7: 1.5 * 0.95^6 ≈ 1.10.
				serviceTimeNeeded = (float) (1.5 * Math.pow(0.95, mLevel-1));
			} 
			else{
				if(mDnaID == 9 || mDnaID == 19)
					maxUserCount = 5;
				else
					maxUserCount = 1;
				
				// The same decay from 3, so level 7 needs about 2.21. Ids 9 and 19 hold 5 users;
				// every other id here holds 1.
				serviceTimeNeeded = (float) (3 * Math.pow(0.95, mLevel-1));
				mServiceFailedExp = -mLevel;
				mServiceScore = mLevel;
			}
		}
		
		// Upgrade cost and text come from the next level's plist entry when one exists.
		if(dnaDict.getData("level/" + (mLevel + 1)) != null){
			upgradeMoney = dnaDict.getNSNumber("level/" + (mLevel + 1) + "/upgrade/money").floatValue();
			upgradeGamePoint = dnaDict.getNSNumber("level/" + (mLevel + 1) + "/upgrade/gamePoint").floatValue();
			upgradePic = (String) dnaDict.getData("level/" + (mLevel + 1) + "/pic");
			upgradeDesc = (String) dnaDict.getData("level/" + (mLevel + 1) + "/upgrade/desc");
		}else{
			// The cost doubles with each level: level 6 costs 1000 * 2^4 = 16000, and ids 1, 11, 9
			// and 19 pay twice that (32000). At level 1 the formula gives 500.
			upgradeMoney = (float) (1000 * Math.pow(2, mLevel-2));
			if(mDnaID == 1 || mDnaID == 11 || mDnaID == 9 || mDnaID == 19)
				upgradeMoney *= 2;
			upgradeGamePoint = 0;
			upgradePic = (String) dnaDict.getData("level/5/pic");
			
			if(mDnaID == 1 || mDnaID == 11)
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_conveyor_desc), mLevel+1, (mLevel*2));
			else if(mDnaID == 9 || mDnaID == 19)
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_truck_desc), mLevel+1, (mLevel*2));
			else if(mDnaID == 17){
				// Id 17 upgrades cost 20 game points instead of money. Its capacity is set again
				// to mLevel * 3, matching the fallback branch above.
				maxUserCount = mLevel * 3;
				upgradeMoney = 0;
				upgradeGamePoint = 20;
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_vacuum_desc), mLevel+1, (mLevel+1)*3);
			}else if(mDnaID == 18){
				upgradeMoney = 0;
				upgradeGamePoint = 100;
				maxUserCount = mLevel;
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_music_desc), mLevel+1);
			}else if(mDnaID == 40){
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_carpet_desc), mLevel+1, name);
			}else if(mDnaID == 41){
				// Id 41 replaces the sprite set above with the level/10 picture, and offers that
				// picture as its upgrade image.
				setSpriteWithFile((String)dnaDict.getData("level/10/pic"));
				upgradePic = (String) dnaDict.getData("level/10/pic");
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_sofa_desc), mLevel+1, name);
			}else if(mDnaID == 42){
				// Id 42 earns experience and score of 2*(mLevel-1), so level 5 gives 8 of each.
				mServiceFinishedExp = ((mLevel-1) * 2);
				mServiceScore = ((mLevel-1) * 2);
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_dinner_desc), mLevel+1, name);
			}else if(mDnaID == 43){
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_washroom_desc), name, mLevel+1);
			}else if(mDnaID == 50){
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_cashier_desc), name, mLevel+1);
			}else
				upgradeDesc = String.format(GameSetting.getContext().getString(R.string.upgrade_generic_desc), mLevel+1, (mLevel*2));
		}
	}
	
	@Override
	public void showFacilityUpgrade() {
		// Ids 10 and 20 never enter the upgrade-showing state or show the upgrade bubble.
		if(mDnaID != 10 && mDnaID != 20){
			if(mDnaID == 17){
				maxUserCount = mLevel * 3;
				mSprite.runAction(CCTintTo.action(0.1f, new ccColor3B(255, 255, 255)));
			}else if(mDnaID == 18){
				maxUserCount = mLevel;
				// The file name caps both the level and the user count at 5, so level 8 loads the
				// _lv5_5 image.
				changeSprite("hko_ip_musicplayer_lv" + Math.min(5, mLevel) + "_" + Math.min(5, maxUserCount) +".png");
			}
			// The state is set before the bubble is displayed, so the bubble appears while the
			// facility is marked as showing an upgrade.
			facilityState = FACILITY_STATE.FACILITY_SHOWING_UPGRADE;
			displayBubble((String)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData("Bubbles/picDict/upgrade"), GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPROTATE);
		}
	}

	/**
	 * For ids 10 and 20, adds mLevel+1 hidden light sprites tagged 1 to mLevel+1 and a hidden GO
	 * sprite tagged 100. Other code can find them by these tags and show them.
	 */
	public void initSpriteWithFile(String pFileName) {
		super.initSpriteWithFile(pFileName);
		if(mDnaID == 10 || mDnaID == 20){
			if(mSprite != null){
				for(int i=1; i<=mLevel+1; i++){
					DCSprite light = new DCSprite("ttf_board_light.png");
					light.setScale(1.0f);
					mSprite.addChild(light);
					light.setTag(i);
					// Lights sit in a row: the HD spacing is 18 starting at x 36, and the SD
					// spacing is 8 starting at 17. At level 3 in HD they sit at x 36, 54, 72 and
					// 90.
					if(GameUnit.isUsingHD())
						light.setPosition(CGPoint.make((i-1) * 18 + 36, 68));
					else
						light.setPosition(CGPoint.make((i-1) * 8 + 17, 34));
					light.setVisible(false);
				}
				DCSprite GO = new DCSprite("ttf_board_GO.png");
				GO.setScale(1.0f);
				GO.setVisible(false);
				
				if(GameUnit.isUsingHD()){
					// In HD the GO position grows with level up to level 4, where (4-1)*18+118 =
					// 172. Higher levels stay at 172.
					if(mLevel > 4)
						GO.setPosition(CGPoint.make(172, 98));
					else
						GO.setPosition(CGPoint.make((mLevel-1) * 18 + 118, 98));
				}else{
					GO.setPosition(CGPoint.make((mLevel-1) * 8 + 54, 44));
				}
				
				GO.setTag(100);
				mSprite.addChild(GO);
			}
		}
	}
	
	public void update(float pStageTime){
		super.update(pStageTime);
		PrettyFacilityUser cPrevFacilityUser = null;
		
		final float refDeltaTime = (float) 0.025;
		
		// speedFactor scales movement to a 25 ms reference frame. A 50 ms gap gives a factor of 2,
		// so a user moves twice as far that frame.
		final float deltaTime = pStageTime - mPrevStageTime;
		final float speedFactor = deltaTime / refDeltaTime;
		mPrevStageTime = pStageTime;
		
		if(mDnaID == 1){
			float cPipelineSpeed = 0.5f * GameUnit.getImageScale().width;
			PrettyFacilityUser facilityUser;
			float sumWidth = 0;
			for(int i=0; i<facilityUserArray.size(); i++){
				facilityUser = facilityUserArray.get(i);
				// sumWidth adds up the widths of this user and all users before it, plus 5 units
				// of spacing each. Each later user therefore stops further from the right end, and
				// users stack up against it.
				sumWidth += facilityUser.sprite().getContentSize().width * facilityUser.sprite().getScaleX() + 5.0f * GameUnit.getImageScale().width;
				// A user moves right only when it is not being dragged, still lies left of the
				// stacked stop point (with a 10-unit margin), and trails the previous user by more
				// than 20 units.
				if(facilityUser != null && !facilityUser.isDragging() 
						&& facilityUser.sprite().getPosition().x < mSprite.getPosition().x + mSprite.getContentSize().width * mSprite.getScaleX() - sumWidth - 10.0f * GameUnit.getImageScale().width
						&& (cPrevFacilityUser == null || facilityUser.sprite().getPosition().x < cPrevFacilityUser.sprite().getPosition().x - 20.0f * GameUnit.getImageScale().width))
					facilityUser.sprite().setPosition(CGPoint.make(facilityUser.sprite().getPosition().x + speedFactor*cPipelineSpeed, facilityUser.sprite().getPosition().y));
				cPrevFacilityUser = facilityUser;
			}
		}else if(mDnaID == 11){
			float cPipelineSpeed = 0.5f * GameUnit.getImageScale().width;
			PrettyFacilityUser facilityUser;
			float sumWidth = 0;
			for(int i=0; i<facilityUserArray.size(); i++){
				facilityUser = facilityUserArray.get(i);
				sumWidth += facilityUser.sprite().getContentSize().width * facilityUser.sprite().getScaleX() + 5.0f * GameUnit.getImageScale().width;
				// Mirror of the id 1 case: users move left toward the sprite's left edge and stack
				// there, each staying more than 20 units right of the user before it.
				if(facilityUser != null && !facilityUser.isDragging() 
						&& facilityUser.sprite().getPosition().x > mSprite.getPosition().x + 10.0f * GameUnit.getImageScale().width + sumWidth
						&& (cPrevFacilityUser == null || facilityUser.sprite().getPosition().x > cPrevFacilityUser.sprite().getPosition().x + 20.0f * GameUnit.getImageScale().width))
					facilityUser.sprite().setPosition(CGPoint.make(facilityUser.sprite().getPosition().x - cPipelineSpeed*speedFactor, facilityUser.sprite().getPosition().y));
				cPrevFacilityUser = facilityUser;
			}
		}else if(mDnaID == 9 || mDnaID == 19){
			PrettyFacilityUser cFacilityUser;
			for(int i=0; i<facilityUserArray.size(); i++){
				cFacilityUser = facilityUserArray.get(i);
				// For ids 9 and 19, each user's state timer is set to the current stage time on
				// every update.
				cFacilityUser.setStateTimer(pStageTime);
			}
		}
	}
	
	public boolean canFacilityUserEnter(PrettyFacilityUser pPrettyFacilityUser){		
		// At id 42, users 401 to 410 may enter only when exactly one user is inside and that
		// user's matching id equals theirs. The first user is cast to FruitPrettyFacilityUser.
		if(pPrettyFacilityUser != null && mDnaID == 42 && pPrettyFacilityUser.getDnaID() >= 401 && pPrettyFacilityUser.getDnaID() <= 410)
			return (facilityUserArray.size() == 1 && pPrettyFacilityUser.getDnaID() == ((FruitPrettyFacilityUser)(facilityUserArray.get(0))).getMatchingFacilityUserDNAID());
		else
			return super.canFacilityUserEnter(pPrettyFacilityUser);
	}
	
	public boolean canStartService(){
		// Ids 1 and 11 can always start service. Id 42 with an empty array falls through to the
		// superclass check.
		if(mDnaID == 1 || mDnaID == 11) {
			return true;
		}else if(mDnaID == 42 && facilityUserArray.size() > 0){
			// At id 42, service starts if the newest user has id 400. If the first user is a
			// character with no matching id, service needs the facility to be available and a
			// staff member who is not walking. If it has a matching id, the newest user must be
			// that match. In every other case, id 42 cannot start.
			if(facilityUserArray.lastElement().getDnaID() == 400){
				return true;
			}else if(facilityUserArray.get(0).isCharacter()){
				FruitPrettyFacilityUser cafeCustomer = (FruitPrettyFacilityUser) facilityUserArray.get(0);
				if(cafeCustomer.getMatchingFacilityUserDNAID() == 0){
					if(facilityState == FACILITY_STATE.FACILITY_AVAILABLE && staff != null && staff.getStaffState() != STAFF_STATE.STAFF_WALKING)
						return true;
				}else{
					if(facilityUserArray.lastElement().getDnaID() == cafeCustomer.getMatchingFacilityUserDNAID())
						return true;
				}
				
				return false;
			}		
			
			return false;
		}else{
			return super.canStartService();
		}
	}
	
	public void checkAndSetAvailable(float pStageTime){
		// The facility becomes available only when it has no users and its sprite runs no actions,
		// so a truck trip must finish first. Id 18 never becomes available here;
		// finishServingFacilityUser does that.
		if(facilityUserArray.size() == 0 && mSprite.numberOfRunningActions() == 0 && mDnaID != 18)
			facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}
	
	public void startServingFacilityUser(float pStageTime){
		super.startServingFacilityUser(pStageTime);
	}
	
	public void finishServingFacilityUser(){
		super.finishServingFacilityUser();
		// The truck slides 400 units right in HD (200 in SD) and back, each leg taking half the
		// service time. It stays in the finished state until the sequence calls carBack by name,
		// so renaming carBack breaks the return.
		if(mDnaID == 9){
			facilityState = FACILITY_STATE.FACILITY_SERVICE_FINISHED;
			if(GameUnit.isUsingHD())
				mSprite.runAction(CCSequence.actions(
						CCEaseBackInOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x + 400f, mSprite.getPosition().y))),
						CCEaseExponentialOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x, mSprite.getPosition().y))),
						CCCallFunc.action(this, "carBack")
						));
			else
				mSprite.runAction(CCSequence.actions(
						CCEaseBackInOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x + 200f, mSprite.getPosition().y))),
						CCEaseExponentialOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x, mSprite.getPosition().y))),
						CCCallFunc.action(this, "carBack")
						));
		}else if(mDnaID == 19){
			// Same trip as id 9, but to the left.
			facilityState = FACILITY_STATE.FACILITY_SERVICE_FINISHED;
			if(GameUnit.isUsingHD())
				mSprite.runAction(CCSequence.actions(
						CCEaseBackInOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x - 400f, mSprite.getPosition().y))),
						CCEaseExponentialOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x, mSprite.getPosition().y))),
						CCCallFunc.action(this, "carBack")
						));
			else
				mSprite.runAction(CCSequence.actions(
						CCEaseBackInOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x - 200f, mSprite.getPosition().y))),
						CCEaseExponentialOut.action(CCMoveTo.action(getServiceTimeNeeded() / 2f, CGPoint.make(mSprite.getPosition().x, mSprite.getPosition().y))),
						CCCallFunc.action(this, "carBack")
						));
		}else if(mDnaID == 18){
			// Id 18 is free again at once, and the music track volume fades to 0.8 over 2.
			facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
			SoundEngine.sharedManager().fadeToVolumeMusicTrack(0.8f, 2);
		}else if(mDnaID == 5){
			// Ids 5 to 7 show their _d sprite when service ends or a user leaves, and their _e
			// sprite while a user is inside.
			changeSprite("fa007_d.png");
		}else if(mDnaID == 6){
			changeSprite("fa008_d.png");
		}else if(mDnaID == 7){
			changeSprite("fa028_d.png");
		}
	}
	
	public void facilityUserEntered(PrettyFacilityUser pPrettyFacilityUser, float pCurrentTime){
		super.facilityUserEntered(pPrettyFacilityUser, pCurrentTime);
		
		// Users with ids 401 to 420 are drawn one z level above the facility sprite.
		if(pPrettyFacilityUser.getDnaID() >= 401 && pPrettyFacilityUser.getDnaID() <=420)
			pPrettyFacilityUser.sprite().getParent().reorderChild(pPrettyFacilityUser.sprite(), mSprite.getZOrder()+1);
		
		if(mDnaID == 5){
			changeSprite("fa007_e.png");
		}else if(mDnaID == 6){
			changeSprite("fa008_e.png");
		}else if(mDnaID == 7){
			changeSprite("fa028_e.png");
		}else if(mDnaID == 42 && facilityUserArray.size() >= 2 && facilityUserArray.get(0).isCharacter()){
			PrettyFacilityUser user = facilityUserArray.get(0);
			float profit = facilityUserArray.get(0).getProfit();
			user.setProfit(facilityUserArray.get(0).getProfit() + profit);
			facilityUserArray.get(1).setMoneyFactor(0f);
			startServingFacilityUser(pCurrentTime);
			pPrettyFacilityUser.startServiceAtFacility(this);
		}
	}
	
	public void facilityUserLeft(PrettyFacilityUser pPrettyFacilityUser){
		super.facilityUserLeft(pPrettyFacilityUser);
		
		// Ids 9 and 19 stay in the finished state after a user leaves. They return to available
		// through carBack or checkAndSetAvailable.
		if(mDnaID == 9 || mDnaID == 19)
			facilityState = FACILITY_STATE.FACILITY_SERVICE_FINISHED;
		else if(mDnaID == 5){
			changeSprite("fa007_d.png");
		}else if(mDnaID == 6){
			changeSprite("fa008_d.png");
		}else if(mDnaID == 7){
			changeSprite("fa028_d.png");
		}
	}
	
	/**
	 * Called by the truck's action sequence when the return move ends, and again makes the truck
	 * available.
	 */
	public void carBack(){
		facilityState = FACILITY_STATE.FACILITY_AVAILABLE;
	}

	public void displayBubble(String pImgName, GAMEOBJECT_BUBBLESTYLE pStyle) {
		super.displayBubble(pImgName, pStyle);
		// After the base bubble is placed, ids 1 and 11 move it to ratio (0.5, 0) and ids 5 to 7
		// move it to (0, 0.5). Every id then calls showBubble.
		if(mDnaID==1 || mDnaID==11)	{
			setBubbleOffsetInRatio(CGPoint.make(0.5f, 0));
		}else if(mDnaID>=5 && mDnaID<=7){
			setBubbleOffsetInRatio(CGPoint.make(0, 0.5f));
		}
		showBubble();
		
	}

}

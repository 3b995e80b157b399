/*
 * Runs the game rules for one family of stages on top of the shared PrettyStage flow. The base
 * class drives the stage and calls back into the overrides here, and the same integer stage id
 * (mDnaID), level and day pick the behaviour in every hook. The overrides handle timed customer
 * spawns, reward icons, facilities that work in pairs, an auto-serving robot staff member,
 * music-note effects, rubbish spawning and repeat orders. Lifetime statistics and achievement
 * counters go into the system profile's "stats" dictionary, and a perfect-juice counter goes into
 * the current profile. That counter is increased in displayResult and spent in addFacilityUser.
 * Views are changed through stageViewController.post so the work runs on the view's thread.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.util.Log;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.gamesystem.GameObject;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableArray;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.FACILITY_STATE;
import com.velvovan.prettytemplate.PrettyFacility;
import com.velvovan.prettytemplate.PrettyFacilityUser;
import com.velvovan.prettytemplate.PrettyFacilityUserGenerator;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.prettytemplate.PrettyObject;
import com.velvovan.prettytemplate.PrettyObstacle;
import com.velvovan.prettytemplate.PrettyStaff;
import com.velvovan.prettytemplate.PrettyStage;
import com.velvovan.prettytemplate.STAFF_STATE;
import com.velvovan.sound.SoundEngine;

import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.ease.CCEaseBackOut;
import org.cocos2d.actions.instant.CCCallFunc;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCMoveTo;
import org.cocos2d.actions.interval.CCRepeat;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCScaleTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.actions.interval.CCSpawn;
import org.cocos2d.actions.interval.CCTintBy;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor3B;

/**
 * Every stage-wide random choice in this class goes through mPRNG: spawn rolls, reward amounts,
 * icon jitter, matching-order picks and note sprites.
 */
public class FruitPrettyStage extends PrettyStage {

	/**
	 * Static, so every instance shares one generator, and each new instance reseeds it from the
	 * current time.
	 */
	private static Random mPRNG;
	
	/**
	 * Music-note objects spawned while facility 18 is serving; they are removed in bulk when that
	 * service finishes or when cleanArrays runs.
	 */
	private Vector<GameObject> mMusicNoteArray;
	/**
	 * stageTime at which the last note was spawned, so notes appear at most once every 0.5 stage
	 * seconds.
	 */
	private float mMusicNoteTimer;
	
	public FruitPrettyStage(){
		super();

		Date date = new Date();
		mPRNG = new Random(date.getTime());
		
		mMusicNoteArray = new Vector<GameObject>();

	}
	
	/**
	 * After the base cleanup, detaches each note sprite from whatever parent holds it and then
	 * empties the list, so a later pass never touches sprites that were already removed.
	 */
	@Override
	public void cleanArrays() {
		super.cleanArrays();

		if(mMusicNoteArray != null){
			Iterator<GameObject> iter = mMusicNoteArray.iterator();
			while(iter.hasNext()){
				GameObject obj = iter.next();
				obj.sprite().getParent().removeChild(obj.sprite(), true);
			}
			mMusicNoteArray.clear();
		}
	}
	
	/**
	 * Replaces the background sprite tagged 99 rather than stacking a second one when called
	 * again.
	 */
	@Override
	public void displayBG(){
		if(DCGraphicEngine.sharedManager().layer().getChildByTag(99) != null)
			DCGraphicEngine.sharedManager().layer().removeChildByTag(99, true);
		
		String tmpStr = getBGImg();
		DCSprite bg = new DCSprite(tmpStr);
		bg.setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width / 2, GameUnit.getDeviceScreenSize().height / 2));
		// The X and Y scales are set separately, so the image is stretched to fill the screen and
		// its aspect ratio is not kept; for example a 480x320 image on a 960x640 screen gets scale
		// 2 on each axis.
		bg.setScaleX(GameUnit.getDeviceScreenSize().width / bg.getContentSize().width);
		bg.setScaleY(GameUnit.getDeviceScreenSize().height / bg.getContentSize().height);
		bg.setTag(99);
		// Z-order 0 keeps the background behind the stage objects, which are added at higher
		// orders such as 500000.
		DCGraphicEngine.sharedManager().layer().addChild(bg, 0);
	}
	
	@Override
	public void updateUserInfo(Object sender, NSDictionary userInfo){

		// The frame delta is read before the base update so the crossing tests below can rebuild
		// the previous stageTime as stageTime - deltaTime.
		float deltaTime = ((NSNumber)userInfo.objectForKey("DCGraphicEngine_UserInfo_DeltaTime")).floatValue();
		super.updateUserInfo(sender, userInfo);
		
		//At 60 seconds: always on day 1 with fewer than 10 game points, otherwise by chance,
		//send user (mDnaID * 1000 + 101) into facility 1
		if(stageTime >= 60.0f && stageTime - deltaTime < 60.0f){

			// nextInt(100) > 90 holds for 91 through 99, a 9 in 100 chance; on day 1 with fewer
			// than 10 game points the spawn is certain.
			if((mDay == 1 && GamePointManager.sharedManager().gamePoint() < 10)||
					mPRNG.nextInt(100) > 90){
				PrettyFacilityUserGenerator generator = new PrettyFacilityUserGenerator();
				generator.setEnterFacilityID(1);
				NSMutableArray dnaIDArray = NSMutableArray.array();
				// The user DNA id is built from the stage id, so stage 2 spawns 2101 here;
				// facilityUserOnFinishedAllService pays game points only for the ids 1101, 2101
				// and 3101.
				dnaIDArray.addObject(NSNumber.numberWithInt(mDnaID * 1000 + 101));
				generator.setDnaIDArray(dnaIDArray);
				
				PrettyFacility facility = null;
				// The facility id was set to 1 just above, so this lookup always runs; the id
				// guard mirrors how a general generator is handled.
				if(generator.getEnterFacilityID() > 0){
					facility = findFacilityByID(generator.getEnterFacilityID());
				}
				
				// The spawn is skipped without retrying when facility 1 is missing or already
				// holds getMaxUserCount users.
				if(facility != null && facility.getMaxUserCount() > facility.getFacilityUserArray().size()){
					// The user is created at the origin and then sent straight into the facility
					// through this class's own facilityUserEnterFacility override, which plays the
					// sounds for facilities 9 and 19.
					PrettyFacilityUser facilityUser = addFacilityUser(generator.generateFacilityUser(stageTime), CGPoint.make(0, 0));
					facilityUserEnterFacility(facilityUser, facility);
				}
			}
		}
		
		//At 40 seconds, by chance, send user (mDnaID * 1000 + 102) into facility 1
		if(stageTime >= 40.0f && stageTime - deltaTime < 40.0f){

			// nextInt(100) > 70 holds for 71 through 99, a 29 in 100 chance, and there is no day
			// or game-point condition here.
			if(mPRNG.nextInt(100) > 70){
				PrettyFacilityUserGenerator generator = new PrettyFacilityUserGenerator();
				generator.setEnterFacilityID(1);
				NSMutableArray dnaIDArray = NSMutableArray.array();
				// This gives ids such as 2102, which earn one money icon but no game points when
				// their service completes.
				dnaIDArray.addObject(NSNumber.numberWithInt(mDnaID * 1000 + 102));
				generator.setDnaIDArray(dnaIDArray);
				
				PrettyFacility facility = null;
				if(generator.getEnterFacilityID() > 0){
					facility = findFacilityByID(generator.getEnterFacilityID());
				}
				
				if(facility != null && facility.getMaxUserCount() > facility.getFacilityUserArray().size()){
					PrettyFacilityUser facilityUser = addFacilityUser(generator.generateFacilityUser(stageTime), CGPoint.make(0, 0));
					facilityUserEnterFacility(facilityUser, facility);
				}
			}
		}
	}
	
	/**
	 * For stage 4 the stage may end only when no facility below DNA id 401 is busy, no user below
	 * DNA id 401 remains, and no hired staff (level above 0) is working; other stages use the base
	 * rule.
	 */
	@Override
	public boolean isStageEndable(){
		if(mDnaID == 4){
			for(int i = 0; i < mFacilityArray.size(); i++){
				PrettyFacility facility = mFacilityArray.elementAt(i);
				// Facilities with DNA id 401 or above are ignored even while busy, so they never
				// hold the day open.
				if(facility != null && facility.getFacilityState() != FACILITY_STATE.FACILITY_AVAILABLE
						&& facility.getDnaID() < 401
						){
					return false;
				}
			}
			
			for(int i = 0; i < mFacilityUserArray.size(); i++){
				PrettyFacilityUser facilityUser = mFacilityUserArray.elementAt(i);
				// A single remaining user below 401 keeps the stage running; users with id 401 or
				// above are ignored.
				if(facilityUser.getDnaID() < 401){
					return false;
				}
			}
			
			for(int i = 0; i < mStaffArray.size(); i++){
				PrettyStaff staff = mStaffArray.elementAt(i);
				// Staff at level 0 have not been hired, so their state is not checked.
				if(staff != null
						&& staff.getLevel() > 0
						&& staff.getStaffState() != STAFF_STATE.STAFF_AVAILABLE){
					return false;
				}
			}
			return true;
		}
		return super.isStageEndable();
	}
	
	@Override
	public void facilityUserOnTimeout(PrettyFacilityUser facilityUser) {
		//In facility 42 only the first user times out; others make the first one time out
		if(facilityUser.getFacility() != null && facilityUser.getFacility().getDnaID() == 42){
			// Works on a copy of the facility's user list, so the first user is read from a
			// snapshot taken before any timeout handling runs.
			Vector<PrettyFacilityUser> tArray = new Vector<PrettyFacilityUser>(facilityUser.getFacility().getFacilityUserArray());
			
			if(tArray.size() > 0){
				PrettyFacilityUser tUser = tArray.elementAt(0);
				
				// Only the user at index 0 goes through the base timeout; when a later user times
				// out, the first user is forced to time out in its place, so the queue drains from
				// the front.
				if(tUser == facilityUser)
					super.facilityUserOnTimeout(facilityUser);
				else
					tUser.timeOut();
			}
		}else{
			super.facilityUserOnTimeout(facilityUser);
		}
		
	}
	
	@Override
	public void facilityUserOnFinishedAllService(final PrettyFacilityUser facilityUser){
		if(      facilityUser.getDnaID() == 1101
			  || facilityUser.getDnaID() == 2101
			  || facilityUser.getDnaID() == 3101
			  || facilityUser.getDnaID() == 1102
			  || facilityUser.getDnaID() == 2102
			  || facilityUser.getDnaID() == 3102
				)
		{
			// looping is the number of reward icons; the 1102, 2102 and 3102 users keep the
			// default of one icon.
			int looping = 1;
			int gamePointAdded = 0;
			
			if(    (facilityUser.getDnaID() == 1101
				|| facilityUser.getDnaID() == 2101
				|| facilityUser.getDnaID() == 3101
				 )){
				// Points are only added, and gamePointAdded only becomes non-zero, when a view
				// controller and its root controller exist; without them looping becomes 0 and no
				// icons or effects are shown.
				if(stageViewController != null
					 && ((FruitStageViewController)stageViewController).getRootViewController() != null){
					
					// On day 1 a player with fewer than 10 game points always gets exactly 10;
					// otherwise nextInt(3)+1 gives 1, 2 or 3 points.
					if(mDay == 1 && GamePointManager.sharedManager().gamePoint() < 10){
						gamePointAdded = 10;
						stageViewController.getRootViewController().addPoints(gamePointAdded);
					}else{
						gamePointAdded = mPRNG.nextInt(3)+1;
						stageViewController.getRootViewController().addPoints(gamePointAdded);

					}
				}
				//One icon for each game point added
				looping = gamePointAdded;
			}
			
			SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
			for(int i = 0; i < looping; i++){
				PrettyObject object = new PrettyObject();
				// Even ids such as 1102 get the money icon and odd ids such as 1101 get the
				// pet-point icon.
				object.initSpriteWithFile(facilityUser.getDnaID() % 2 == 0? "Money_icon.png" : "PetPoint_Icon.png");
				Log.i("FruitPrettyStage", "sprite position " + facilityUser.sprite().getPosition().x + ", " + facilityUser.sprite().getPosition().y);
				// x jitters by nextInt(40) - 20, from -20 to +19, and y by nextInt(40) - 10, from
				// -10 to +29, so the icons spread mostly upward from the user.
				object.sprite().setPosition(CGPoint.make(	facilityUser.sprite().getPosition().x+ (mPRNG.nextInt(40) - 20),
															facilityUser.sprite().getPosition().y+ (mPRNG.nextInt(40) - 10)));
				
				object.sprite().setScale(0.1f);
				object.sprite().setUserInteractionEnabled(false);
				DCGraphicEngine.sharedManager().layer().addChild(object.sprite(), 500000);
				// Each icon grows from 0.1 to full size over 0.3 to 0.7 seconds (nextInt(5)/10
				// added to 0.3), fades for 0.6 seconds and then calls its own remove, so nothing
				// here has to track it.
				object.sprite().runAction(CCSequence.actions(
						CCEaseBackOut.action(
								CCScaleTo.action(0.3f + mPRNG.nextInt(5) / 10.0f, 1.0f)),
								CCFadeOut.action(0.6f),
								CCCallFunc.action(object,"remove")));
				// The serve effect's sprite sheet and animation names come from the user DNA file
				// rather than being hard-coded.
				object.initEffectWithSpriteSheetFile((String) PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/SERVE/spriteSheetFile"),(String)PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist").getData("Effects/SERVE/animFileName"));
				object.setEffectOffsetInRatio(CGPoint.make(0,0));
				object.showEffect();
			}
		}
		
		// The base handling runs after the reward icons for every user, rewarded or not.
		super.facilityUserOnFinishedAllService(facilityUser);
	}
	
	@Override
	public void facilityUserPrepareForNextFacility(PrettyFacilityUser facilityUser){
		//Characters in facility 42 get a matching user to order and stay for several orders
		if (facilityUser.isCharacter() &&( facilityUser.getFacility() != null && facilityUser.getFacility().getDnaID() == 42)
		){
			// A matching id of 0 means the character has no current order, so this branch picks
			// one and sends the character back into the same facility to place it.
			if(((FruitPrettyFacilityUser)facilityUser).getMatchingFacilityUserDNAID() == 0){
				int[] matchingFacilityUserArray;
				// Higher levels widen the pool of matching user ids: level 1 gives 2 choices,
				// level 2 gives 3, levels 3-4 give 4, 5-6 give 5, 7-8 give 6 and 9 or more give 7;
				// a level of 0 or below also lands in the 4-choice branch.
				if(mLevel==1)
				{
					matchingFacilityUserArray = new int[]{401, 405};
				}
				else
				{if(mLevel==2)
				{
					matchingFacilityUserArray = new int[]{401, 405, 408};
				}
				else
				{if(mLevel <= 4)
				{
					matchingFacilityUserArray = new int[]{401, 405, 408, 403};
				}
				else
				{if(mLevel <= 6)
				{
					matchingFacilityUserArray = new int[]{401, 405, 408, 403, 404};
				}
				else
				{if(mLevel <= 8)
				{
					matchingFacilityUserArray = new int[]{401, 405, 408, 403, 404, 406};
				}
				else
				{
					matchingFacilityUserArray = new int[]{401, 405, 408, 403, 404, 406, 402};
				}}}}}
				((FruitPrettyFacilityUser)facilityUser).setMatchingFacilityUserDNAID(matchingFacilityUserArray[mPRNG.nextInt(matchingFacilityUserArray.length)]);
				
				PrettyFacility facility = facilityUser.getFacility();
				
				// Leaving and re-entering the same facility, with its state forced back to
				// available, restarts the character's service there instead of moving it on.
				facility.facilityUserLeft(facilityUser);
				
				facility.setFacilityState(FACILITY_STATE.FACILITY_AVAILABLE);
				facilityUser.enterFacility(facility, stageTime);
			
				// Returning here skips the base step, so the character stays in this facility
				// instead of heading elsewhere.
				return;
			}else{		
				((FruitPrettyFacilityUser)facilityUser).setJuiceOrderCount(((FruitPrettyFacilityUser)facilityUser).getJuiceOrderCount() - 1);
				// While orders remain, the match is cleared so the next pass through this method
				// picks a fresh order.
				if(((FruitPrettyFacilityUser)facilityUser).getJuiceOrderCount() > 0 ){
					((FruitPrettyFacilityUser)facilityUser).setMatchingFacilityUserDNAID(0);
					
					PrettyFacility facility = facilityUser.getFacility();
					
					facility.facilityUserLeft(facilityUser);
					
					facility.setFacilityState(FACILITY_STATE.FACILITY_AVAILABLE);
					facilityUser.enterFacility(facility, stageTime);
				
					return;
				}
				((FruitPrettyFacilityUser)facilityUser).setMatchingFacilityUserDNAID(0);
		
			}
			
		}
		super.facilityUserPrepareForNextFacility(facilityUser);
	}
	
	@Override
	public void updateGenerators() {
		//Hold generators on farm day 1 while the single user has not been served
		//and the 1.1 dialogue has not been skipped
		if(	!(mDnaID == 1 
				&& mDay == 1
				&& mFacilityUserArray.size() == 1
				&& todayPerfectFacilityUser == 0
				&& DCProfileManager.sharedManager().getCurrentProfile().dict().getData("dialogue/1.1-skip") == null
				)){		
			super.updateGenerators();
		}
	}
	
	
	
	@Override
	public float getLevelUpExp() {
		// From level 11 up, stages 1 to 4 compute the requirement instead of reading it from the
		// file; for example stage 1 at level 12 needs (12-4)*800 = 6400 and stage 4 at level 11
		// needs 110000.
		if(mLevel >= 11){
			if(mDnaID == 1){		//Farm
				return (mLevel - 4) * 800;
			}else if(mDnaID == 2){	//JuiceShop
				return (mLevel - 3) * 800;
			}else if(mDnaID == 3){	//CandyShop
				return (mLevel - 3) * 800;
			}else if(mDnaID == 4){	//JuiceCafe
				return mLevel * 10000;
			}
		}
		
		// Below level 11, or for any other stage id, the value is read from the StageDNA file
		// under the exact level; displayResult reads -1 from here as "no more levels".
		return ((NSNumber)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/" + mLevel + "/levelUpExp")).floatValue();
	}
	
	@Override
	public String getBGImg(){
		// Levels above 11 reuse the level-11 entry, so level 15 shows the same background as level
		// 11; the three getters below clamp the same way.
		return (String)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/"+ Math.min(mLevel,11) + "/bg");
	}
	
	@Override
	public String getMapFile(){
		return (String)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/"+Math.min(mLevel,11)+"/map");
	}
	
	@Override
	public float getDayLengthValue(){
		return ((NSNumber)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/"+Math.min(mLevel,11)+"/dayLength")).floatValue();
	}
	
	@Override
	public String getBGM(){
		return (String)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/"+Math.min(mLevel,11)+"/bgm");
	}
	
	
	@Override
	public void setupStage(){
		// Clears the generator list before loading, so calling setup again does not add a second
		// set of generators.
		mFacilityUserGeneratorArray.clear();
		
		//load level data
		loadMap(getMapFile());
		PrettyFacilityUserGenerator generator;
		
		// The generator list is read from the level entry clamped to 11, so every level above 11
		// starts from the same generators and only the interval scaling below changes.
		NSArray facilityUserGeneratorArray = (NSArray)((NSDictionary)PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/"+ Math.min(mLevel,11))).objectForKey("facilityUserGenerator");
		for(int i = 0; i < facilityUserGeneratorArray.count(); i++){
			generator = addFacilityUserGenerator((NSDictionary)facilityUserGeneratorArray.objectAtIndex(i));
			
			//Scale time interval with level
			if(mLevel > 11){
				if(mDnaID == 1){
					if(generator.getEnterFacilityDNAID() == 1){
						// For stage 1 the generators feeding facility 1 shrink by 5 percent per
						// level with a floor of 5; for example an interval of 10 at level 13
						// becomes 10*0.9025 = 9.025.
						generator.setSpawnInterval((float)Math.max(generator.getSpawnInterval() * Math.pow(0.95,mLevel- 11),5));
					}else{
						// The other stage 1 generators shrink only the part above 5, which
						// approaches 5 but never goes below it; an interval of 15 at level 13
						// becomes 10*0.9025 + 5 = 14.025.
						generator.setSpawnInterval((float)((float)(generator.getSpawnInterval() - 5)* Math.pow(0.95,mLevel- 11) + 5));
					}
				}
				else if(mDnaID == 2){
					// Stage 2 shrinks by 8 percent per level with a floor of 2.5; an interval of
					// 10 at level 13 becomes 10*0.8464 = 8.464.
					generator.setSpawnInterval((float)Math.max(generator.getSpawnInterval() * Math.pow(0.92,mLevel- 11),2.5));
				}
				else if(mDnaID == 3){
					generator.setSpawnInterval((float)Math.max(generator.getSpawnInterval() * Math.pow(0.92,mLevel- 11),2));
				}
				else if(mDnaID == 4){
					// Stage 4 shrinks by 5 percent per level but has a floor of only 0.2.
					generator.setSpawnInterval((float)Math.max(generator.getSpawnInterval() * Math.pow(0.95,mLevel- 11),0.2));
				}
			}
		}
	}
	
	@Override
	public void stagePrepare(){
		super.stagePrepare();
		
		// The prepare track loops until another track replaces it.
		SoundEngine.sharedManager().playMusicTrack("prepare.mp3");
		SoundEngine.sharedManager().setMusicTrackLoop(true);
		
		// The map button is given this stage and the method name "quitGame" as its callback.
		if(stageViewController != null)
			((FruitStageViewController)stageViewController).setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_MAP, this, "quitGame");
	}
		
	@Override
	public void showNewDayView(){
		stageViewController.showNewDayView();
	}
	
	@Override
	public void showFacilityPurchaseView(PrettyFacility facility){
		// selectedObject is set before the view opens, so the OK callback can find the facility
		// that is being upgraded.
		if(stageViewController != null){
			selectedObject = facility;
			
			final PrettyFacility f_facility = facility;
			
			stageViewController.post(new Runnable(){

				@Override
				public void run() {

					stageViewController.showPurchaseView();
					
					// Costs are rounded to whole numbers for display and for the affordability
					// check below.
					int requiredMoney = Math.round(f_facility.getUpgradeMoney());
					int requiredGamePoint = Math.round(f_facility.getUpgradeGamePoint());
					stageViewController.setPurchaseViewTitle(GameSetting.getContext().getString(R.string.purchase_upgrade),f_facility.getUpgradePic(),String.format("%s Lv%d", f_facility.getName(),f_facility.getLevel() ),f_facility.getUpgradeDesc(), requiredMoney, requiredGamePoint);
					
					if(mMoney < requiredMoney || GamePointManager.sharedManager().gamePoint() < requiredGamePoint){
						stageViewController.setPurchaseViewButton(null, f_facility, "StageDNA.plist");
					}
					// The OK button calls purchaseOKCallBack on this stage, which runs the base
					// purchase and then hides the view; Cancel only hides the view.
					stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, FruitPrettyStage.this, "purchaseOKCallBack");
					stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
				}
				
			});
		}
	}
	
	@Override
	public int sharedFacilityLevel(int pDNAID) {
		// Facilities 9 and 19 share one level, as do 10 and 20; for example if 9 is level 2 and 19
		// is level 3, asking about either returns 3.
		if(pDNAID == 9 || pDNAID == 19){
			return Math.max(super.sharedFacilityLevel(9), super.sharedFacilityLevel(19));
		}else if(pDNAID == 10 || pDNAID == 20){
			return Math.max(super.sharedFacilityLevel(10), super.sharedFacilityLevel(20));
		}
		
		return super.sharedFacilityLevel(pDNAID);
	}
	
	@Override
	public PrettyFacility addFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition){
		
		PrettyFacility facility = super.addFacility(pDNAID, pID, pLevel, pPosition);
		
		// Facility 11 is mirrored and moved left by its scaled texture width, so the flip keeps
		// its footprint where it was.
		if(facility.getDnaID() == 11){
			facility.sprite().setFlipX(true);
			facility.sprite().setPosition(CGPoint.make(facility.sprite().getPosition().x - (facility.sprite().getTextureRect().size.width * GameUnit.getImageScale().width), 
													   facility.sprite().getPosition().y));
		}else if(facility.getDnaID() == 19){
			facility.sprite().setFlipX(true);		
		}else if(facility.getDnaID() == 10 || facility.getDnaID() == 20){
			// Facilities 10 and 20 only display state; their touch listener is removed and input
			// is disabled, and updateStageObjects refreshes their child sprites from facility 9 or
			// 19.
			facility.touchBeganSignal().removeListener(this);
			facility.sprite().setUserInteractionEnabled(false);
		}
		
		return facility;
	}
	
	
	@Override
	public PrettyFacility facilityUpgrade(PrettyFacility facility)
	{
		// Upgrading 9 or 19 also rebuilds the paired facility, 10 or 20, one level higher at the
		// same id and position, because that pair shares a level through sharedFacilityLevel.
		if(facility.getDnaID() == 9 || facility.getDnaID() == 19){
			//Replace the paired facility with one a level higher
			PrettyFacility board = super.findFacilityByDNAID(facility.getDnaID() + 1);
			
			// The replacement is added through this class's addFacility, so it becomes
			// non-interactive again; its position is turned from pixels back into units.
			addFacility(board.getDnaID(), board.getId(), board.getLevel() + 1, GameUnit.unitFromPixel(board.sprite().getPosition()));
			hideStageObject(board);
			board.remove();
			// The old facility is also dropped from mStageObjectArray so updateStageObjects stops
			// updating it.
			mStageObjectArray.remove(board);
			
		}else if(facility.getDnaID() == 11){
			facility.sprite().setFlipX(true);
			// Moves facility 11 right by its unscaled texture width to offset the shift applied
			// when it was added.
			facility.sprite().setPosition(CGPoint.make(facility.sprite().getPosition().x + (facility.sprite().getTextureRect().size.width), 
													   facility.sprite().getPosition().y));
		}
		
		return super.facilityUpgrade(facility);
	}
	
	@Override
	public int setExp(int pExp){
		// Negative experience is clamped to 0; the value returned is the stored mExp after the
		// base setter.
		if(pExp < 0)
			super.setExp(0);
		else
			super.setExp(pExp);

		if(stageViewController != null){
		}
		
		return mExp;
	}

	
	
	@Override
	public void updateStageObjects(){

		// Walks every stage object on each update; the branches below act on facility users and on
		// particular facility ids.
		Iterator<PrettyObject> iter = mStageObjectArray.iterator();
		
		while(iter.hasNext()){
			PrettyObject object = iter.next();
			
			//Facility users are not updated on farm day 1
			if(!(mDay == 1 && mDnaID == 1 && (object instanceof PrettyFacilityUser))){
				object.update(stageTime);
			}
			
			// Characters waiting to move on are sent onward at once when their next facility calls
			// users in by itself.
			if(object instanceof PrettyFacilityUser){
				
				PrettyFacilityUser tFacilityUser = (PrettyFacilityUser)object;
				if(	tFacilityUser.isCharacter()
						&& (tFacilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY
							|| tFacilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY)){
					
					//If target facility is auto summon, immediately walk to next facility
					PrettyFacility facility = findFacilityByDNAID(tFacilityUser.getNextFacilityDNAID());
					if(facility != null && facility.getAutoSummonUser()){
						facilityUserTrytoWalkToNextFacility(tFacilityUser);
					}
					
				}
			}

			if(object instanceof PrettyFacility){
				PrettyFacility tFacility = (PrettyFacility)object;
				
				if(tFacility.getDnaID() == 9 || tFacility.getDnaID() == 19){
					// Staff DNA 6 acts as a robot for facilities 9 and 19, but only once it is
					// hired (level 1 or more) and only while the facility is idle.
					PrettyStaff robot = findStaffByDNAID(6);
					if(robot != null && robot.getLevel() >= 1 && tFacility.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE){
						//Step 1 : service the facility automatically when the facility is full or there is no more customers in the room
						if( tFacility.getMaxUserCount() == tFacility.getFacilityUserArray().size() || (tFacility.getFacilityUserArray().size() == mFacilityUserArray.size() && stageState == STAGE_STATE.STAGE_ENDING) ){
							facilityOnClick(tFacility);
						}
						
						//Step 2: find user, make it entering, as many as the seats left free by the users already dragged toward it
						int freeSeats = tFacility.getMaxUserCount() - tFacility.getFacilityUserArray().size();
						for(PrettyFacilityUser movingUser : mFacilityUserArray)
							if(movingUser.isDragging() && movingUser.getNextFacilityDNAID() == tFacility.getDnaID())
								freeSeats--;
						if(freeSeats > 0){				
							FruitPrettyFacilityUser facilityUser;
							int i = 0;
							// The loop stops as soon as the free seats are used up, so the robot
							// never sends more users than can fit.
							for(i = 0; i < mFacilityUserArray.size() && freeSeats > 0; i++){
								// The cast assumes every user on the stage is a
								// FruitPrettyFacilityUser.
								facilityUser = (FruitPrettyFacilityUser) mFacilityUserArray.get(i);
								if(facilityUser != null && 
									 	facilityUser.getNextFacilityDNAID() == tFacility.getDnaID() && 
									 	facilityUser.sprite().numberOfRunningActions() == 0 && 					//make sure user is not in middle of other drag and drop animation
									 	(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY || 
									 	 facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY) ){
									
									//play drag n drop animation
									facilityUser.dragStart(CGPoint.make(0,0));
									facilityUser.robotDragStart();
									freeSeats--;

									// The 0.4 second move ends with robotDragEnd and then dragEnd,
									// so the user is placed through the normal drop path after the
									// animation.
									facilityUser.sprite().runAction(CCSequence.actions(	CCEaseBackOut.action(CCMoveTo.action(0.4f, tFacility.sprite().getPosition())), 		//perform drag n drop animation
																						CCCallFunc.action(facilityUser, "robotDragEnd"),
																						CCCallFunc.action(facilityUser, "dragEnd")));																							//end drag n drop animation
								}
							}
						}
					}
				}
				
				//With staff 6 hired, service facility 50 automatically when it has users
				if(tFacility.getDnaID() == 50){
					PrettyStaff robot = findStaffByDNAID(6);
					if(robot != null && robot.getLevel() >= 1 && tFacility.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE && tFacility.getFacilityUserArray().size()>0){
						facilityOnClick(tFacility);	
					}
				}
				
				// Facility 10 shows the state of facility 9, and 20 that of 19, because the
				// partner's id is one less.
				if(tFacility.getDnaID() == 10 || tFacility.getDnaID() == 20){
					
					PrettyFacility tCar = findFacilityByDNAID(tFacility.getDnaID()-1);
					// Child tags 1 to maxUserCount act as seat lights; for example with 4 seats
					// and 2 users on the idle car, tags 1 and 2 show and 3 and 4 hide, and all
					// hide while the car is busy.
					for(int i = 1; i <= tCar.getMaxUserCount(); i++){
						if(tFacility.sprite().getChildByTag(i) != null){
							tFacility.sprite().getChildByTag(i).setVisible(tCar.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE && i <= tCar.getFacilityUserArray().size());
						}
					}
					
					// Tag 100 is shown only when the paired facility is idle and full.
					if(tFacility.sprite().getChildByTag(100) != null)
						tFacility.sprite().getChildByTag(100).setVisible(tCar.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE && tCar.getMaxUserCount() == tCar.getFacilityUserArray().size());
				}
				//Facility 17 draws in timed out users until its capacity is used up
				else if(tFacility.getDnaID() == 17){
					// Once the capacity of facility 17 reaches 0 this branch stops absorbing users
					// for the rest of the stage.
					if(tFacility.getMaxUserCount() > 0){
						Iterator<PrettyFacilityUser> fua_iter = mFacilityUserArray.iterator();
						while(fua_iter.hasNext()){
							PrettyFacilityUser facilityUser = fua_iter.next();
							if(facilityUser != null && facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_TIMEOUT){
								facilityUser.disappear();	

								facilityUser.sprite().runAction(CCEaseBackOut.action(CCMoveTo.action(0.4f, tFacility.sprite().getPosition())));
								// Each absorbed user costs one unit of capacity; at 0 the facility
								// is darkened by -150 on each color channel and the scan stops.
								tFacility.setMaxUserCount(tFacility.getMaxUserCount() - 1);
								if(tFacility.getMaxUserCount() == 0){
									tFacility.sprite().runAction(CCTintBy.action(0.1f, new ccColor3B(-150, -150, -150)));
									break;
								}
							}
						}
					}
				}
				
				//Update facility music player notes
				else if(tFacility.getDnaID() == 18 && tFacility.getFacilityState() == FACILITY_STATE.FACILITY_SERVICE_STARTED){
					PrettyObject musicNote;
						// A note spawns when more than 0.5 seconds have passed since the last one
						// and the service began less than 11 seconds ago, so about 21 notes appear
						// per play.
						if(mMusicNoteTimer + 0.5f < stageTime && tFacility.getServiceStartedTimer() + 11.0f > stageTime){
							
							mMusicNoteTimer = stageTime;
							
							musicNote = new PrettyObject();
							if(mPRNG.nextInt(100) > 50)
								musicNote.initSpriteWithFile("music_dot01.png");
							else
								musicNote.initSpriteWithFile("music_dot02.png");
							// Notes start at the right edge, at a height between half and three
							// quarters of the screen.
							musicNote.sprite().setPosition(CGPoint.make(GameUnit.getDeviceScreenSize().width,
																		GameUnit.getDeviceScreenSize().height / 2 + (float)mPRNG.nextInt((int)(GameUnit.getDeviceScreenSize().height / 4))));
							musicNote.sprite().setOpacity(0);
							musicNote.sprite().setRotation(-30.0f);
							musicNote.sprite().setUserInteractionEnabled(false);
							
							// Over 4 seconds the note moves off the left edge to x = -20 while
							// fading to half opacity and back out; in parallel it rocks ±60
							// degrees, 1.2 seconds per swing, four times.
							musicNote.sprite().runAction(CCSpawn.actions(CCMoveTo.action(4.0f, CGPoint.make(-20,musicNote.sprite().getPosition().y)),
																		 CCSequence.actions(CCFadeTo.action(0.5f, 128), CCDelayTime.action(3.0f), CCFadeTo.action(0.5f, 0)),
																		 CCRepeat.action(CCSequence.actions(CCRotateBy.action(0.6f, 60),
																				 						    CCRotateBy.action(0.6f, -60)), 4)));
							
							
							DCGraphicEngine.sharedManager().layer().addChild(musicNote.sprite(), 500000);
							
							// Notes are tracked so they can be removed when the service finishes
							// or when the arrays are cleaned.
							mMusicNoteArray.add(musicNote);
						}
						
						
						//for facility users that are waiting for service, update waiting time, so they keep on waiting
						//we keep updating for those in waiting for next facility to prevent them from getting hurry
						PrettyFacilityUser facilityUser;
						int i = 0;
						// While the music plays, waiting users never run out of patience: waiting
						// timers are pushed forward and users in a hurry state are restarted into
						// normal waiting.
						for(i = 0; i < mFacilityUserArray.size(); i++){
							facilityUser = mFacilityUserArray.get(i);
							if(facilityUser != null){
								if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY){
									// Math.max keeps a timer that is already set in the future, so
									// this only moves timers forward.
									facilityUser.setStateTimer(Math.max(facilityUser.getStateTimer(), stageTime));
								}else if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_NEXT_FACILITY_HURRY){
									facilityUser.startWaitingForNextFacility(stageTime);											
								}else if(facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY){
									facilityUser.startWaitingForService(stageTime);
								}
							}
						}
				}
			}
		}
		
				
	}
	
	@Override
	public void facilityOnClick(PrettyFacility facility){
		// All clicks are ignored while the engine is paused.
		if(!DCGraphicEngine.sharedManager().isPausing()){
			//Start music player note
			if(facility.getDnaID() == 18 && facility.getFacilityState() == FACILITY_STATE.FACILITY_AVAILABLE){
				// Facility 18 uses its maxUserCount as the number of plays left; each click spends
				// one, so a facility at 0 cannot be started again.
				if(facility.getMaxUserCount() > 0){
					// The note timer restarts at the current time so the first note appears 0.5
					// seconds into the play.
					mMusicNoteTimer = stageTime;
					facility.startServingFacilityUser(stageTime);

					// Music is set to zero volume so the facility's own sound effect plays alone.
					SoundEngine.sharedManager().setVolumeMusicTrack(0.0f);
					SoundEngine.sharedManager().playSoundEffect("hko_purincafe_v2.wav");
					facility.setMaxUserCount(facility.getMaxUserCount() - 1);
					// The sprite name holds the level and the plays left, each clamped to 5; for
					// example level 7 with 2 plays left loads lv5_2.
					facility.changeSprite("hko_ip_musicplayer_lv" + Math.min(5,facility.getLevel()) + "_" + Math.min(5,facility.getMaxUserCount()) + ".png");
				}
			}
			//Ignore clicks while facility 9/19 is neither available nor showing upgrade
			else if((facility.getDnaID() == 9 || facility.getDnaID() == 19)
					&& facility.getFacilityState() != FACILITY_STATE.FACILITY_AVAILABLE
					&& facility.getFacilityState() != FACILITY_STATE.FACILITY_SHOWING_UPGRADE
					){
				// Clicks on 9 or 19 while they are busy return early and never reach the base
				// handler.
				return;
			}
			
			super.facilityOnClick(facility);
		}
	}
	
	@Override
	public int addMoney(int pMoney){	
		return super.addMoney(pMoney);
	}
	
	@Override
	public int addBonusMoney(int pMoney){
		int fMoney = pMoney;
		Log.i("FruitPrettyStage", "bonus " + fMoney);
		// The bonus is shown in the top bar before the base method adds it.
		topMenuBar.showChangeMoney("BONUS+" + Integer.toString(fMoney), CHANGE_STYLE.CHANGE_STYLE_UP);
		return super.addBonusMoney(pMoney);
	}
	
	
	
	@Override
	public float addScore(float pScore){
		return super.addScore(pScore);
	}
	
	@Override
	public float addBonusScore(float pScore){
		return super.addBonusScore(pScore);
	}
	
	@Override
	public void displayResult(){
		if(stageViewController != null){
			// The level check and the level-up run before the report view opens, so the report
			// shows the new level.
			boolean isLevelUp = checkLevelUp();
			
			System.out.println("Fruit displayResult - stageBar clicked");
			
			if(isLevelUp){
				stageLevelUp();
			}else{
				SoundEngine.sharedManager().playSoundEffect("report.wav");
			}

			
			final boolean fIsLevelUp = isLevelUp;
			final FruitPrettyStage stage = this;
			//Views are updated on the UI thread
			stageViewController.post(new Runnable(){

				@Override
				public void run() {
					stageViewController.showReportView(fIsLevelUp);
					stageViewController.setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, stage, "stageNextDay");
					stageViewController.setPauseButtonEnabled(false);
				}
			});
		}
		
		//report label need to be update here
		//otherwise the result will wait for user action
		boolean noMoreLevel = (getLevelUpExp() == -1.0f? true : false);
		final boolean z = noMoreLevel;
		if(stageViewController != null)
		((FruitStageViewController)stageViewController).post(new Runnable(){

			@Override
			public void run() {
				((FruitStageViewController)stageViewController).setReportView(todayMoney, (int)todayScore, todayExp, todayPerfectFacilityUser, todayNormalFacilityUser,
																	  todayWastedFacilityUser,(z == true? -1 : (int) Math.max(0,getLevelUpExp() - mExp)), (NSDictionary)PrettyManager.sharedManager().
																	  getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/" + (mLevel + 1) + "/stageLevelPrerequisite"));
				
			}
			
		});
		
		DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
		if(sysProfile != null){
			
			NSMutableDictionary statsDict = (NSMutableDictionary)sysProfile.dict().getData("stats");
			// A missing stats dictionary starts empty and is written back to the profile below.
			if(statsDict == null)
				statsDict = NSMutableDictionary.dictionaryWithCapacity(10);
			
			//Highscore
			float total_score = 0;
			if(statsDict.getData("total_score") != null)
				total_score = ((NSNumber)statsDict.getData("total_score")).intValue();
			// total_score keeps only the highest score ever reached, while money_earned adds up
			// the money from every day.
			if(mScore > total_score)
				statsDict.setObject(NSNumber.numberWithFloat(mScore), "total_score");
			
			float money_earned = 0;
			if(statsDict.getData("money_earned") != null)
				money_earned = ((NSNumber)statsDict.getData("money_earned")).intValue();
			statsDict.setObject(NSNumber.numberWithFloat(money_earned + todayMoney), "money_earned");
			
			//Production count per stage
			int production = 0;
			if(mDnaID == 1){
				if(statsDict.getData("fruit_production") != null)
					production = ((NSNumber)statsDict.getData("fruit_production")).intValue();
				// Stage 1 adds perfect and normal users together to its production count.
				statsDict.setObject(NSNumber.numberWithFloat(production + (todayPerfectFacilityUser + todayNormalFacilityUser)),
									"fruit_production");
			}
			else if(mDnaID == 2){
				if(statsDict.getData("juice_production") != null)
					production = ((NSNumber)statsDict.getData("juice_production")).intValue();
				production += (todayPerfectFacilityUser + todayNormalFacilityUser);
				statsDict.setObject(NSNumber.numberWithFloat(production),
						"juice_production");
				
				//perfect_juice_production is kept in the current profile
				DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
				if(profile != null){
					NSMutableDictionary profileStatsDict = (NSMutableDictionary)profile.dict().getData("stats");
					if(profileStatsDict == null)
						profileStatsDict = NSMutableDictionary.dictionaryWithCapacity(10);
					
					production = 0;
					if(profileStatsDict.getData("perfect_juice_production") != null)
						production = ((NSNumber)profileStatsDict.getData("perfect_juice_production")).intValue();
					profileStatsDict.setObject(NSNumber.numberWithFloat(production + (todayPerfectFacilityUser)),
										"perfect_juice_production");
					
					profile.dict().setObject(profileStatsDict, "stats");
				}
				
				
			}
			else if(mDnaID == 3){
				if(statsDict.getData("candy_production") != null)
					production = ((NSNumber)statsDict.getData("candy_production")).intValue();
				else
					production = 0;
				statsDict.setObject(NSNumber.numberWithFloat(production + (todayPerfectFacilityUser + todayNormalFacilityUser)),
										"candy_production");
			}
			
			sysProfile.dict().setObject(statsDict, "stats");
			// The stats are saved on every result screen, whether or not they changed.
			DCProfileManager.sharedManager().saveAllProfiles();
		}
	}
	
	@Override
	public void stageLevelUp(){
		super.stageLevelUp();
		
		// Each branch here is empty, so beyond the base level-up this override has no further
		// effect.
		if(mDnaID == 1){//Farm

			if(mLevel >= 2){
			}
			if(mLevel >= 4){
			}
		}else if(mDnaID == 2){//Juice Shop
			if(mLevel >= 2){
			}
		}else if(mDnaID == 3){//Candy Shop
			if(mLevel >= 2){
			}
			if(mLevel >= 11){
			}
		}else if(mDnaID == 4){
			if(mLevel >= 11){
			}
		}
	}
	
	@Override
	public void stageNextDay(){
		super.stageNextDay();
		
		DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
		if(sysProfile != null){
			
			NSMutableDictionary statsDict = (NSMutableDictionary)sysProfile.dict().getData("stats");
			if(statsDict == null)
				statsDict = NSMutableDictionary.dictionaryWithCapacity(10);
			
			//[Persistent Data] Days
			int tDay = 0;
			// Tracks whether any record was raised, so the profiles are saved only when something
			// changed.
			boolean update = false;
			if (mDnaID == 1)
			{
				// Farm Days
				if (statsDict.getData("farm_day") != null)
				{
					tDay = ((NSNumber)statsDict.getData("farm_day")).intValue();
				}
				// The stored day is a record: it is replaced only by a higher day, so replaying an
				// earlier day leaves it as it was.
				if (mDay > tDay)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mDay), "farm_day");
					update = true;
				}
			}
			else if (mDnaID == 2)
			{
					// Juice Shop Days
				if (statsDict.getData("juice_day") != null)
				{
					tDay = ((NSNumber)statsDict.getData("juice_day")).intValue();
				}
				if (mDay > tDay)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mDay), "juice_day");
					update = true;
				}
			}
			else if (mDnaID == 3)
			{
				// Candy Shop Days
				if (statsDict.getData("candy_day") != null)
				{
					tDay = ((NSNumber)statsDict.getData("candy_day")).intValue();
				}
				if (mDay > tDay)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mDay), "candy_day");
					update = true;
				}
			}
			else if(mDnaID == 4)
			{
				// Juice Cafe Days
				if (statsDict.getData("juiceCafe_day") != null)
				{
					tDay = ((NSNumber)statsDict.getData("juiceCafe_day")).intValue();
				}
				if (mDay > tDay)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mDay), "juiceCafe_day");
					update = true;
				}
			}
			
			
			//[Persistent Data] Levels
			int tLevel = 0;
			if (mDnaID == 1)
			{
				// Farm Levels
				if(statsDict.getData("farm_level") != null)
				{
					tLevel = ((NSNumber)statsDict.getData("farm_level")).intValue();
				}
				// Levels are kept as records in the same way, one key per stage.
				if (mLevel > tLevel)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mLevel), "farm_level");
					update = true;
				}
			}
			else if (mDnaID == 2)
			{
				// Juice Shop Levels
				if (statsDict.getData("juice_level") != null)
				{
					tLevel = ((NSNumber)statsDict.getData("juice_level")).intValue();
				}
					
				if (mLevel > tLevel)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mLevel), "juice_level");
					update = true;
				}
			}
			else if (mDnaID == 3)
			{
				// Candy Shop Levels
				if (statsDict.getData("candy_level") != null)
				{
					tLevel = ((NSNumber)statsDict.getData("candy_level")).intValue();
				}
				if (mLevel > tLevel)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mLevel), "candy_level");
					update = true;
				}
			}
			else if (mDnaID == 4)
			{
					// Juice Cafe Levels
				if (statsDict.getData("juiceCafe_level") != null)
				{
					tLevel = ((NSNumber)statsDict.getData("juiceCafe_level")).intValue();
				}
				if (mLevel > tLevel)
				{
					statsDict.setObject(NSNumber.numberWithFloat(mLevel), "juiceCafe_level");
					update = true;
				}
			}
			
			
			if(update){
					sysProfile.dict().setObject(statsDict, "stats");
					DCProfileManager.sharedManager().saveAllProfiles();
			}
		}
	}
	
	@Override
	public void purchaseOKCallBack(){
		// The view is hidden only after the base purchase has run, and only when a view controller
		// exists.
		super.purchaseOKCallBack();

		if(stageViewController != null)
			stageViewController.hidePurchaseView();
	}

	@Override
	public void facilityOnFinishedServingFacilityUser(PrettyFacility facility){
		if(facility.getDnaID() == 9 || facility.getDnaID() == 19){
			
			SoundEngine.sharedManager().playSoundEffect("car.ogg");
						
			DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
			// Without a system profile, statistics are skipped but the base serving logic still
			// runs.
			if(sysProfile == null){
				Log.wtf("FruitPrettyStage", "sys profile shouldn't be nil, something is wrong");
				super.facilityOnFinishedServingFacilityUser(facility);
				return;
			}
			
			NSMutableDictionary statsDict = (NSMutableDictionary)sysProfile.dict().getData("stats");
			if(statsDict == null)
				statsDict = NSMutableDictionary.dictionaryWithCapacity(10);
			
			//Full facility: bonus money from the users' profit and full count
			if(facility.getFacilityUserArray().size() == facility.getMaxUserCount()){
				float tMoney = 0;
				for(int i = 0; i < facility.getFacilityUserArray().size(); i++){
					PrettyFacilityUser facilityUser = (PrettyFacilityUser)facility.getFacilityUserArray().get(i);
					// Only users that are currently using the service count toward the profit
					// total.
					if(facilityUser != null
							&& facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE){
						
						tMoney += facilityUser.getProfit();
					}
				}

				tMoney = ((float)facility.getMaxUserCount() * tMoney) / 10.0f;
				addBonusMoney((int)tMoney);
				// The bonus is also added to today's money so the report includes it.
				todayMoney += (int)tMoney;
				
				float truck_full_count = 0;
				if(statsDict.getData("truck_full_count") != null)
					truck_full_count = ((NSNumber)statsDict.getData("truck_full_count")).floatValue();
				statsDict.setObject(NSNumber.numberWithFloat(truck_full_count + 1), "truck_full_count");
			}
			
			// Every departure increases truck_count, full or not; truck_full_count increases only
			// in the full case above.
			float truck_count = 0;
			if(statsDict.getData("truck_count") != null)
				truck_count = ((NSNumber)statsDict.getData("truck_count")).floatValue();
			truck_count = truck_count + 1;
			statsDict.setObject(NSNumber.numberWithFloat(truck_count), "truck_count");
			
			sysProfile.dict().setObject(statsDict, "stats");
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		else if(facility.getDnaID() == 8){
			
			for(int i = 0; i < facility.getFacilityUserArray().size(); i++){
				PrettyFacilityUser facilityUser = (PrettyFacilityUser)facility.getFacilityUserArray().get(i);
				// Each user with DNA id 5 in facility 8 adds one to the oranges counter, and the
				// profiles are saved once for each such user.
				if (facilityUser != null && facilityUser.getDnaID() == 5){
					DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
					if(sysProfile != null){
						NSMutableDictionary statsDict = (NSMutableDictionary)sysProfile.dict().getData("stats");
						if(statsDict == null)
							statsDict = NSMutableDictionary.dictionaryWithCapacity(10);
						
						float orange_count = 0.0f;
						if(statsDict.getData("ppt_ach_oranges_100") != null)
							orange_count = ((NSNumber)statsDict.getData("ppt_ach_oranges_100")).floatValue();
						
						statsDict.setObject(NSNumber.numberWithFloat(orange_count + 1.0f), "ppt_ach_oranges_100");
						
						sysProfile.dict().setObject(statsDict, "stats");
						DCProfileManager.sharedManager().saveAllProfiles();
					}
				}
			}
			
			
		}
		//Music player finished: remove all notes
		else if(facility.getDnaID() == 18){
			Log.i("FruitPretyStage", "Remove all music notes");
			Iterator<GameObject> go_iter = mMusicNoteArray.iterator();
			while(go_iter.hasNext()){
				GameObject musicNote = go_iter.next();
				// Notes are removed straight from the graphics layer and the list is then cleared;
				// cleanArrays does the same through each sprite's parent.
				DCGraphicEngine.sharedManager().layer().removeChild(musicNote.sprite(), true);
			}
			mMusicNoteArray.clear();
		}

		// The user count is read before the base call, so the rubbish rule below can compare the
		// counts before and after the base handling.
		int facilityUserArrayCount = facility.getFacilityUserArray().size();
		super.facilityOnFinishedServingFacilityUser(facility);
		
		//Spawn rubbish (user 400) into facility 42 once its users have been served
		if(facility.getDnaID() == 42 
				&& facilityUserArrayCount >= 2
				&& (facility.getFacilityUserArray().size() == 0
				|| (facility.getFacilityUserArray().size() == 1
					&& ((FruitPrettyFacilityUser)facility.getFacilityUserArray().get(0)).isJuice())
				)){
			
			final PrettyFacility ffacility = facility;
			
			// The spawn is posted to the view thread, so it runs after this method returns.
			stageViewController.post(new Runnable(){
				
				@Override
				public void run() {

					// The rubbish starts at the facility's starting position plus its user offset,
					// converted to pixels for the sum and back to units.
					PrettyFacilityUser rubbish = addFacilityUser(400, GameUnit.unitFromPixel(CGPoint.ccpAdd(GameUnit.pixelFromUnit(ffacility.getStartingPosition()), ffacility.getFacilityUserPosOffset())));
										
					if(rubbish == null){
						Log.e("FruitPrettyStage","Generate Facility User Error: FacilityUserDNAID = " + 400);
						return;
					}

					// The facility is made available again so the rubbish can enter it right away.
					ffacility.setFacilityState(FACILITY_STATE.FACILITY_AVAILABLE);
					rubbish.enterFacility(ffacility, stageTime);		
										
					// The rubbish is drawn one layer above the facility so it stays visible on top
					// of it.
					rubbish.sprite().getParent().reorderChild(rubbish.sprite(),ffacility.sprite().getZOrder()+1);
					
					rubbish.startWaitingForService(stageTime);
				}
							
			});
		}

	}
	
	@Override
	public int setDay(int pDay){
		// Every stage id falls into the default case, which hands the day straight to the base
		// class.
		switch(mDnaID)
		{
			default:
				return super.setDay(pDay);
		}
	}

	
	@Override
	public void stageEnd(){
		// These checks on today's counts have empty bodies, so the method behaves exactly like the
		// base stageEnd.
		if(todayNormalFacilityUser + todayPerfectFacilityUser == 0){
		}
		
		if(todayNormalFacilityUser + todayWastedFacilityUser == 0){
			
			if (mDnaID == 1 && mLevel >= 4){
			}
			else {if (mDnaID == 2 && mLevel >= 7){
			}
			else
		   {	if (mDnaID == 3 && mLevel >= 10){
			}
			else
			{	if (mDnaID == 4 && mLevel >= 10){
			}
			   }
		   }
			}
		}
		
		super.stageEnd();
	}

	
	@Override
	public PrettyStaff staffUpgrade(PrettyStaff staff){
		
		PrettyStaff newStaff = super.staffUpgrade(staff);
		
		// Counts hired staff (level 1 or more) and staff at level 5 or more, after the base
		// upgrade has been applied.
		float staffCount = 0;		//staff recruit achievement count
		float staffLv5Count = 0;		//staff recruit all lvl 5
		for(int i = 0; i < mStaffArray.size(); i++){
			PrettyStaff tStaff = mStaffArray.get(i);
			if(tStaff != null && tStaff.getLevel() >= 1){
				staffCount++;
			}
			if(tStaff != null && tStaff.getLevel() >= 5){
				staffLv5Count++;
			}
		}
		
		DCSystemProfile sysProfile = DCProfileManager.sharedManager().getSystemProfile();
		if(sysProfile != null){

			NSMutableDictionary statsDict = (NSMutableDictionary)sysProfile.dict().getData("stats");
			if(statsDict == null)
				statsDict = NSMutableDictionary.dictionaryWithCapacity(10);
			

			//Percentage of staff recruited
			float ppt_ach_staff_count = 0;
			if(statsDict.getData("ppt_ach_staff_all") != null)
				ppt_ach_staff_count = ((NSNumber)statsDict.getData("ppt_ach_staff_all")).floatValue();
			// The percentage divides by the number of entries under StaffDNA's DNADict; for
			// example 3 hired out of 12 entries gives 25, which is stored only if higher than the
			// saved value.
			if((staffCount / ((NSMutableDictionary)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict")).count() * 100.0f) > ppt_ach_staff_count )
				statsDict.setObject(NSNumber.numberWithFloat(staffCount / ((NSMutableDictionary)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict")).count() * 100.0f),
									"ppt_ach_staff_all");
			
			//Percentage of staff at level 5
			float ppt_ach_staff_5_count = 0;
			if(statsDict.getData("ppt_ach_staff_all5") != null)
				ppt_ach_staff_5_count = ((NSNumber)statsDict.getData("ppt_ach_staff_all5")).floatValue();
			// The level-5 percentage follows the same rule and is also stored only when it
			// improves.
			if((staffLv5Count / ((NSMutableDictionary)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict")).count() * 100.0f) > ppt_ach_staff_5_count )
				statsDict.setObject(NSNumber.numberWithFloat(staffLv5Count / ((NSMutableDictionary)PrettyManager.sharedManager().getDNADict("StaffDNA.plist").getData("DNADict")).count() * 100.0f),
									"ppt_ach_staff_all5");

			sysProfile.dict().setObject(statsDict, "stats");
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
		return newStaff;
	}

	@Override
	public boolean facilityUserEnterFacility(PrettyFacilityUser facilityUser, PrettyFacility facility){
		
		boolean result = super.facilityUserEnterFacility(facilityUser, facility);
		
		if(result){

			if((facility.getDnaID() == 1 || facility.getDnaID() == 11) && facility.getFacilityUserArray().size() < 30){

		
			}
			
			if(facility.getDnaID() == 9 || facility.getDnaID() == 19){
				// The board_go sound plays on the entry that fills the facility and board_light
				// plays for every entry before that.
				if(facility.getMaxUserCount() == facility.getFacilityUserArray().size()){
					SoundEngine.sharedManager().playSoundEffect("board_go.ogg");
				}
				else{
					SoundEngine.sharedManager().playSoundEffect("board_light.ogg");					
				}
			}
			
		}
		return result;
	}	


	@Override
	public PrettyFacilityUser addFacilityUser(int pDNAID, CGPoint pPosition){
		
		//Stage 4 start: spend 100 perfect juice production to turn the user into dnaID 51
		if(mDnaID == 4 && pDNAID >= 40 & mLevel >= 2 && pDNAID <= 50 && stageTime <= 1.0f){
			DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
			
			if(profile != null){
				NSMutableDictionary profileStatsDict = (NSMutableDictionary)profile.dict().getData("stats");
				if(profileStatsDict != null){
					int perfectJuice = 0;
					
					if(profileStatsDict.getData("perfect_juice_production") != null)
						perfectJuice = ((NSNumber)profileStatsDict.getData("perfect_juice_production")).intValue();
					// At 100 or more perfect juices, this user becomes id 51 and 100 is spent; for
					// example 230 becomes 130, so at most one user is upgraded per 100 stored.
					if(perfectJuice >= 100){
						pDNAID = 51;
						perfectJuice -= 100;

						profileStatsDict.setObject(NSNumber.numberWithFloat(perfectJuice), "perfect_juice_production");
						profile.dict().setObject(profileStatsDict, "stats");
						DCProfileManager.sharedManager().saveAllProfiles();
						
					}
				}
			}
		}
		
		// The cast assumes the base factory creates FruitPrettyFacilityUser objects.
		FruitPrettyFacilityUser facilityUser = (FruitPrettyFacilityUser)super.addFacilityUser(pDNAID, pPosition);
		if(facilityUser != null && (mDay == 1 && mDnaID == 4 && (facilityUser.isJuice() || facilityUser.isJuiceCafeCustomer()
				))){
			facilityUser.tipOn(true);
			
			//Register drawing signal
			try {
				// The listener method is looked up by reflection, so renaming or changing the
				// parameters of facilityUserOnUpdateTip raises NoSuchMethodException, and the
				// catch below turns the tip off.
				facilityUser.updateTipSignal().addListener(this, 
														   FruitPrettyStage.class.getMethod("facilityUserOnUpdateTip", 
																   							PrettyFacilityUser.class));
			} catch (SecurityException e) {
				//turn off tip
				e.printStackTrace();
				facilityUser.tipOn(false);
			} catch (NoSuchMethodException e) {
				//turn off tip
				e.printStackTrace();
				facilityUser.tipOn(false);
			}
		}
		
		return facilityUser;
	}
	
	@Override
	public void facilityUserAnimateTip(PrettyFacilityUser facilityUser, int facilityDNAID){
		FruitPrettyFacilityUser user = (FruitPrettyFacilityUser)facilityUser;
		
		// On stage 4 a juice user's tip stays only while it is waiting for service; in any other
		// state the tip is turned off and the listener is removed, so later tip updates stop
		// reaching this stage.
		if(mDnaID == 4 && 
				user.isJuice() && 
				(facilityUser.getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE &&
				facilityUser.getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_WAIT_FOR_SERVICE_HURRY)){
			
			facilityUser.tipOn(false);
			facilityUser.updateTipSignal().removeListener(this);
		}else{
			super.facilityUserAnimateTip(facilityUser, facilityDNAID);
			// Juice cafe customers get an arrow from the nearest facility that matches their
			// order, shown only while a match is set.
			if((user).isJuiceCafeCustomer()){
				//point the tip from the nearest matching facility to the user
				if((user).getMatchingFacilityUserDNAID() > 0){
					
					//clean up previous moving arrow
					user.getTipSprite().stopAllActions();
					
					PrettyFacility facility = findNearestFacility(facilityUser.sprite().getPosition(), (user).getMatchingFacilityUserDNAID());
					// Each 1.5 second loop jumps the arrow to the facility, shows it, waits 0.25
					// seconds, glides to the user in 0.5, waits 0.25, hides it and pauses 0.5;
					// stopping earlier actions first keeps the loops from stacking.
					facilityUser.getTipSprite().runAction(CCRepeatForever.action(CCSequence.actions(CCMoveTo.action(0, facility.sprite().getPosition()),
																									CCFadeIn.action(0),
																									CCDelayTime.action(0.25f),
																									CCMoveTo.action(0.5f, facilityUser.sprite().getPosition()),
																									CCDelayTime.action(0.25f),
																									CCFadeOut.action(0),
																									CCDelayTime.action(0.5f))));
				}else{
					(user).removeTip();
				}
			}
		}
	}
	
	@Override
	public void reloadInterface(){
		super.reloadInterface();
		
		// Puts the map button back after a base reload, but only during the prepare phase, where
		// stagePrepare first set it.
		if(stageState == STAGE_STATE.STAGE_PREPARE){
			if(stageViewController != null){
				((FruitStageViewController)stageViewController).setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_MAP, this, "quitGame");
			}
		}
	}
	
	/**
	 * This override is empty, so stage profiles are left unchanged when the version changes.
	 */
	@Override
	public void updateStageProfile(NSMutableDictionary pStageDict, String pOldVersion, String pNewVersion){
	}
	
	@Override
	public PrettyStaff addStaff(int pDNAID, int pID, int pLevel, CGPoint pPosition){
		PrettyStaff staff = super.addStaff(pDNAID, pID, pLevel, pPosition);
		// The robot staff member, DNA 6, is placed at the staff spot of facility 19; if that
		// facility does not exist it keeps the base starting position.
		if(pDNAID == 6){
			PrettyFacility facility = findFacilityByDNAID(19);
			if(facility != null){
				staff.setStartingPosition(GameUnit.unitFromPixel(facility.getStaffPos()));
			}
		}
		return staff;
	}
	
	@Override
	public void initMenuBar(){
		
		// The stage's own menu bar is added to the scene at z 200000, so it sits above the layer
		// that holds the stage objects.
		topMenuBar = new FruitCCStageMenuBar();
		topMenuBar.setPosition(0, 0);
		topMenuBar.setStageViewController(stageViewController);
		DCGraphicEngine.sharedManager().scene().addChild(topMenuBar,200000);
	}
	
	
	@Override
	public void pauseGameWithAnimation(final boolean animated){
		// Pausing is allowed only while the stage is running or ending; in any other state the
		// call does nothing.
		if(      stageState == STAGE_STATE.STAGE_STARTED
				|| stageState == STAGE_STATE.STAGE_ENDING
			){

			DCGraphicEngine.sharedManager().pause();
			mBPause = true;

			if(stageViewController != null)
				stageViewController.showPauseView(animated);
		}
	}
	
	
	@Override
	public void staffOnClick(final PrettyStaff staff){
		if(!DCGraphicEngine.sharedManager().isPausing()){
			// Only a staff member that is showing its upgrade opens the purchase view, and clicks
			// are ignored while the engine is paused.
			if(staff.getStaffState() == STAFF_STATE.STAFF_SHOWING_UPGRADE
					&& stageViewController != null){
				selectedObject = staff;
				
				final PrettyStaff fstaff = staff;
				
				stageViewController.post(new Runnable(){
					
					public void run(){
						stageViewController.showPurchaseView();
						
						int requiredMoney = Math.round(fstaff.getUpgradeMoney());
						int requiredGamePoint = Math.round(fstaff.getUpgradeGamePoint());
						
						// Level 0 staff show the hire title and "Lv1", since hiring gives level 1;
						// hired staff show the upgrade title with their current level.
						stageViewController.setPurchaseViewTitle(fstaff.getLevel() != 0 ? GameSetting.getContext().getString(R.string.purchase_upgrade) : GameSetting.getContext().getString(R.string.purchase_hire),
								fstaff.getUpgradePic(),
								String.format("%s Lv%d", fstaff.getName(),Math.max(fstaff.getLevel(),1) ),
								fstaff.getUpgradeDesc(),
								requiredMoney, requiredGamePoint);
						
						
						
						stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, FruitPrettyStage.this, "purchaseOKCallBack");
						stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
					}
				});		
				
			}
		}
	}
	
	@Override
	public void obstacleOnClick(PrettyObstacle obstacle){
		// Obstacles respond only in the prepare phase, and only while they are offering a facility
		// upgrade.
		if(stageState == STAGE_STATE.STAGE_PREPARE){

			final PrettyObstacle f_obstacle = obstacle;
			
			if(obstacle != null){
				switch(obstacle.getObstacleState()){
					case OBSTACLE_SHOWING_FACILITY_UPGRADE:{
						if(stageViewController != null){
							selectedObject = obstacle;
							
							stageViewController.post(new Runnable(){
								
								public void run(){
									stageViewController.showPurchaseView();
									
									// The title, picture, description and costs come from the
									// level 1 entry of the facility that the obstacle turns into.
									NSDictionary dnaDict = (NSDictionary)PrettyManager.sharedManager().getDNADict("FacilityDNA.plist").getData(String.format("DNADict/%d", f_obstacle.getUpgradeToFacilityDNAID()));
									stageViewController.setPurchaseViewTitle(GameSetting.getContext().getString(R.string.purchase_purchase),
																			 (String)dnaDict.getData("level/1/pic"),String.format("%s Lv1", dnaDict.getData("name")),
																			 (String)dnaDict.getData("level/1/upgrade/desc"),
																			 dnaDict.getNSNumber("level/1/upgrade/money").intValue(),
																			 dnaDict.getNSNumber("level/1/upgrade/gamePoint").intValue());
									
									if(mMoney >= dnaDict.getNSNumber("level/1/upgrade/money").intValue() && GamePointManager.sharedManager().gamePoint() < dnaDict.getNSNumber("level/1/upgrade/gamePoint").intValue()){
									}
									
									stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, FruitPrettyStage.this, "purchaseOKCallBack");
									stageViewController.setPurchaseViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_CANCEL, stageViewController, "hidePurchaseView");
								}
							});		
							
						}
						
					}
						break;

					default:
						break;
				}
			}
		}
	}
}

/*
 * Runs one stage of the profile's currentStageDNAID: its saved level, day, exp, money and score
 * live in a per-stage dictionary of the current profile, which loadMap reads when rebuilding the
 * map and saveStageProfile writes back. Facilities, staff and facility users are made by
 * reflection from GameSetting.CLASS_PREFIX, and their touch and state signals are wired by name to
 * the public handler methods here. The graphics engine calls updateUserInfo each frame, which
 * moves the clock, spawns users from the generators, dispatches staff, updates every object and
 * ends the day once it can. Purchases in the prepare phase replace an object with a new one a
 * level higher, or turn an obstacle into its facility.
 */
package com.velvovan.prettytemplate;

import android.util.Log;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCSprite;
import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.FACILITY_USER_STATE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.STAGE_STATE;
import com.velvovan.dcgt.gamesystem.GAMEOBJECT_BUBBLESTYLE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.gamesystem.Signal;
import com.velvovan.dcgt.stage.CCStageMenuBar;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSArray;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.sound.SoundEngine;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.cocos2d.actions.base.CCRepeatForever;
import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeIn;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.types.CGPoint;

/**
 * A stage of the tycoon: the stage of the profile's currentStageDNAID at its saved level and day.
 * Each day is prepared (upgrades and hires), then runs for the day length while generators send
 * facility users through their facilities; when the time is up and everyone has gone the day ends
 * with its report, and the next day is prepared.
 */
public class PrettyStage {
	/**
	 * Saved under "version"; a stage profile holding another version goes through
	 * updateStageProfile on load, while one with no version skips it.
	 */
	public static final String PROFILE_VERSION = "1";
	public static final int Z_BACKGROUND = 0;
	public static final int Z_FACILITY = 10;

	/**
	 * Stays 1 when the current profile names no currentStageDNAID.
	 */
	protected int mDnaID = 1;
	protected int mLevel = 1;
	protected int mDay = 1;
	protected int mExp;
	protected int mMoney;
	protected float mScore;
	/**
	 * Time into the current prepare or day, summed from the engine's delta times; it is reset to 0
	 * both when preparing and when starting.
	 */
	protected float stageTime;
	protected STAGE_STATE stageState = STAGE_STATE.STAGE_PREPARE;
	protected boolean mBPause;
	protected StageViewController stageViewController;
	protected CCStageMenuBar topMenuBar;
	protected PrettyObject selectedObject;
	/**
	 * The today counters cover one day only; stageNextDay sets them to zero, and the three user
	 * counts decide the perfect-day bonus.
	 */
	protected int todayMoney;
	protected int todayExp;
	protected float todayScore;
	protected int todayPerfectFacilityUser;
	protected int todayNormalFacilityUser;
	protected int todayWastedFacilityUser;
	protected Vector<PrettyFacility> mFacilityArray = new Vector<PrettyFacility>();
	protected Vector<PrettyFacilityUser> mFacilityUserArray = new Vector<PrettyFacilityUser>();
	protected Vector<PrettyStaff> mStaffArray = new Vector<PrettyStaff>();
	protected Vector<PrettyObstacle> mObstacleArray = new Vector<PrettyObstacle>();
	/**
	 * Holds every object of the four lists above; hideStageObject leaves objects here, while
	 * retire and the end-of-frame clean-up also take them out.
	 */
	protected Vector<PrettyObject> mStageObjectArray = new Vector<PrettyObject>();
	protected Vector<PrettyFacilityUserGenerator> mFacilityUserGeneratorArray = new Vector<PrettyFacilityUserGenerator>();
	/** Users gone during a frame leave the arrays after it, as the arrays are iterated meanwhile. */
	private final Vector<PrettyObject> mGoneObjects = new Vector<PrettyObject>();
	/**
	 * Replaced in loadStageProfile by the profile's own "stages/<id>" dictionary, so writes here
	 * become part of the profile; with no current profile it stays a detached dictionary.
	 */
	protected NSMutableDictionary mStageProfile = new NSMutableDictionary();

	public PrettyStage() {
	}

	/** Opens the stage for its controller: profile, menu bar, background, map, then the prepare. */
	public void initStage(StageViewController pController) {
		// The profile is loaded first because setupStage reads saved facility and staff levels
		// from it; the closing save stores any levels recorded while the map was built.
		stageViewController = pController;
		loadStageProfile();
		DCGraphicEngine engine = DCGraphicEngine.sharedManager();
		engine.clearStage();
		engine.resume();
		// From here the engine calls updateUserInfo every frame; it does nothing until the day has
		// started.
		engine.addUpdateObserver(this, "updateUserInfo");
		initMenuBar();
		displayBG();
		setupStage();
		stagePrepare();
		saveStageProfile();
	}

	// ---- profile

	protected void loadStageProfile() {
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if (profile != null && profile.dict().objectForKey("currentStageDNAID") != null)
			mDnaID = ((NSNumber) profile.dict().objectForKey("currentStageDNAID")).intValue();
		// Creates the stage's entry when missing, so null comes back only without a current
		// profile.
		NSMutableDictionary saved = PrettyManager.sharedManager().getStageProfile(mDnaID, true);
		if (saved != null)
			mStageProfile = saved;
		String version = (String) mStageProfile.objectForKey("version");
		if (version != null && !version.equals(PROFILE_VERSION))
			updateStageProfile(mStageProfile, version, PROFILE_VERSION);
		// Missing keys fall back to defaults: level 1, day 1, and zero exp and money.
		mLevel = savedInt("level", 1);
		mDay = savedInt("day", 1);
		mExp = savedInt("exp", 0);
		mMoney = savedInt("money", 0);
		NSNumber score = mStageProfile.getNSNumber("score");
		mScore = score == null ? 0f : score.floatValue();
	}

	private int savedInt(String pKey, int pDefault) {
		NSNumber n = mStageProfile.getNSNumber(pKey);
		return n == null ? pDefault : n.intValue();
	}

	/** The level saved for a facility or staff DNA ("facilities" or "staff"), 0 when none. */
	protected int savedLevel(String pGroup, int pDNAID) {
		// The key is a path into the group dictionary, e.g. savedLevel("staff", 2) reads the entry
		// "2" of the "staff" dictionary.
		NSNumber n = mStageProfile.getNSNumber(pGroup + "/" + pDNAID);
		return n == null ? 0 : n.intValue();
	}

	private void recordLevel(String pGroup, int pDNAID, int pLevel) {
		// Saved levels only rise: with 3 saved, adding a level-2 object writes nothing; with none
		// saved, a level-1 object writes 1.
		if (pLevel <= savedLevel(pGroup, pDNAID))
			return;
		profileGroup(pGroup).setObject(NSNumber.numberWithInt(pLevel), Integer.toString(pDNAID));
	}

	/** The stage profile's dictionary pKey, made when missing. */
	private NSMutableDictionary profileGroup(String pKey) {
		NSMutableDictionary group = (NSMutableDictionary) mStageProfile.objectForKey(pKey);
		if (group == null) {
			group = new NSMutableDictionary();
			mStageProfile.setObject(group, pKey);
		}
		return group;
	}

	public void saveStageProfile() {
		// Copies the in-memory values into the stage dictionary, then saves every profile so they
		// persist.
		mStageProfile.setObject(NSNumber.numberWithInt(mLevel), "level");
		mStageProfile.setObject(NSNumber.numberWithInt(mDay), "day");
		mStageProfile.setObject(NSNumber.numberWithInt(mExp), "exp");
		mStageProfile.setObject(NSNumber.numberWithInt(mMoney), "money");
		mStageProfile.setObject(NSNumber.numberWithFloat(mScore), "score");
		mStageProfile.setObject(PROFILE_VERSION, "version");
		DCProfileManager.sharedManager().saveAllProfiles();
	}

	/** Brings a stage saved by another version up to date. */
	public void updateStageProfile(NSMutableDictionary pStageDict, String pOldVersion, String pNewVersion) {
	}

	// ---- stage data

	protected NSDictionary getLevelDict() {
		// Levels above 11 reuse level 11's data, e.g. level 13 reads level/11; getLevelUpExp below
		// is not capped this way.
		return (NSDictionary) PrettyManager.sharedManager().getDNADict("StageDNA.plist").getData("DNADict/" + mDnaID + "/level/" + Math.min(mLevel, 11));
	}

	public float getLevelUpExp() {
		NSNumber exp = PrettyManager.sharedManager().getDNADict("StageDNA.plist").getNSNumber("DNADict/" + mDnaID + "/level/" + mLevel + "/levelUpExp");
		// -1 marks a level with no levelUpExp, which showExp and checkLevelUp treat as no further
		// level up.
		return exp == null ? -1f : exp.floatValue();
	}

	public String getBGImg() {
		return (String) getLevelDict().objectForKey("bg");
	}

	public String getMapFile() {
		return (String) getLevelDict().objectForKey("map");
	}

	public float getDayLengthValue() {
		return ((NSNumber) getLevelDict().objectForKey("dayLength")).floatValue();
	}

	public String getBGM() {
		return (String) getLevelDict().objectForKey("bgm");
	}

	// ---- building the stage

	public void initMenuBar() {
		topMenuBar = new CCStageMenuBar();
		topMenuBar.setStageViewController(stageViewController);
		// Added to the scene rather than the stage layer, with a high z order so it draws above
		// it.
		DCGraphicEngine.sharedManager().scene().addChild(topMenuBar, 200000);
	}

	public void displayBG() {
		// Tag 99 marks the background, so each redraw replaces the previous one instead of
		// stacking another.
		DCGraphicEngine.sharedManager().layer().removeChildByTag(99, true);
		DCSprite bg = new DCSprite(getBGImg());
		bg.setPosition(GameUnit.getDeviceScreenSize().width / 2, GameUnit.getDeviceScreenSize().height / 2);
		bg.setTag(99);
		DCGraphicEngine.sharedManager().layer().addChild(bg, Z_BACKGROUND);
	}

	public void setupStage() {
		// Runs again every day after cleanArrays, so the generators are emptied first to avoid
		// doubling them.
		mFacilityUserGeneratorArray.clear();
		loadMap(getMapFile());
		NSArray generators = (NSArray) getLevelDict().objectForKey("facilityUserGenerator");
		for (int i = 0; i < generators.count(); i++)
			addFacilityUserGenerator((NSDictionary) generators.objectAtIndex(i));
	}

	/** The map lists facilities, staff and obstacles with their DNA ids, ids, levels and unit positions. */
	public void loadMap(String pMapFile) {
		NSDictionary map = PrettyManager.sharedManager().getDNADict(pMapFile);
		NSArray list = (NSArray) map.objectForKey("facilities");
		// The null check lets a map leave out any of its three lists.
		for (int i = 0; list != null && i < list.count(); i++) {
			NSDictionary e = (NSDictionary) list.objectAtIndex(i);
			int dna = intOf(e, "dnaID");
			// Saved levels are kept per DNA, so a facility upgraded on an earlier day is rebuilt
			// at that level: map level 1 with saved 3 gives level 3, and every facility of that
			// DNA takes it.
			addFacility(dna, intOf(e, "id"), Math.max(intOf(e, "level"), sharedFacilityLevel(dna)), positionOf(e));
		}
		list = (NSArray) map.objectForKey("staff");
		for (int i = 0; list != null && i < list.count(); i++) {
			NSDictionary e = (NSDictionary) list.objectAtIndex(i);
			int dna = intOf(e, "dnaID");
			// A map level of 0 leaves the staff member unhired; once a hire has saved level 1, it
			// comes back hired.
			addStaff(dna, intOf(e, "id"), Math.max(intOf(e, "level"), savedLevel("staff", dna)), positionOf(e));
		}
		list = (NSArray) map.objectForKey("obstacles");
		for (int i = 0; list != null && i < list.count(); i++) {
			NSDictionary e = (NSDictionary) list.objectAtIndex(i);
			int id = intOf(e, "id");
			// An id marked in "obstacles" was bought, so its place gets the target facility under
			// the same id, at least at level 1.
			if (mStageProfile.getData("obstacles/" + id) != null) {
				int target = PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist")
						.getNSNumber("DNADict/" + intOf(e, "dnaID") + "/upgradeToFacilityDNAID").intValue();
				addFacility(target, id, Math.max(1, sharedFacilityLevel(target)), positionOf(e));
			} else
				addObstacle(intOf(e, "dnaID"), id, positionOf(e));
		}
	}

	private static int intOf(NSDictionary pDict, String pKey) {
		return ((NSNumber) pDict.objectForKey(pKey)).intValue();
	}

	private static CGPoint positionOf(NSDictionary pDict) {
		return CGPoint.make(((NSNumber) pDict.objectForKey("x")).floatValue(), ((NSNumber) pDict.objectForKey("y")).floatValue());
	}

	private Object createGameClass(String pName, Class<?>[] pTypes, Object... pArgs) throws Exception {
		try {
			// The concrete class is GameSetting.CLASS_PREFIX plus pName and needs a public
			// constructor taking exactly pTypes.
			return Class.forName(GameSetting.CLASS_PREFIX + pName).getConstructor(pTypes).newInstance(pArgs);
		} catch (InvocationTargetException e) {
			// Unwraps the constructor's own exception so callers see the real cause; lookup and
			// access failures pass through as they are.
			throw (Exception) e.getCause();
		}
	}

	private void listen(Signal pSignal, String pMethod, Class<?> pType) {
		try {
			// The handler is looked up as a public PrettyStage method with one parameter of pType;
			// a wrong name fails at once with a RuntimeException instead of going quiet.
			pSignal.addListener(this, PrettyStage.class.getMethod(pMethod, pType));
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/** The level a facility DNA has reached in this stage, 0 when never saved. */
	public int sharedFacilityLevel(int pDNAID) {
		return savedLevel("facilities", pDNAID);
	}

	public PrettyFacility addFacility(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		PrettyFacility facility;
		try {
			facility = (PrettyFacility) createGameClass("PrettyFacility", new Class<?>[] { int.class, int.class, int.class, CGPoint.class },
					pDNAID, pID, pLevel, pPosition);
		} catch (Exception e) {
			throw new RuntimeException("Cannot make facility " + pDNAID, e);
		}
		DCGraphicEngine.sharedManager().layer().addChild(facility.sprite(), Z_FACILITY);
		listen(facility.touchBeganSignal(), "facilityOnClick", PrettyFacility.class);
		listen(facility.signal(PrettyFacility.FINISHED_SERVING_SIGNAL), "facilityOnFinishedServingFacilityUser", PrettyFacility.class);
		mFacilityArray.add(facility);
		mStageObjectArray.add(facility);
		// Recording at creation time is what saves upgrades: facilityUpgrade adds the next level
		// through here.
		recordLevel("facilities", pDNAID, pLevel);
		return facility;
	}

	public PrettyStaff addStaff(int pDNAID, int pID, int pLevel, CGPoint pPosition) {
		PrettyStaff staff;
		try {
			staff = (PrettyStaff) createGameClass("PrettyStaff", new Class<?>[] { int.class, int.class, int.class, CGPoint.class },
					pDNAID, pID, pLevel, pPosition);
		} catch (Exception e) {
			throw new RuntimeException("Cannot make staff " + pDNAID, e);
		}
		DCGraphicEngine.sharedManager().layer().addChild(staff.sprite(), PrettyStaff.Z_ORDER);
		listen(staff.touchBeganSignal(), "staffOnClick", PrettyStaff.class);
		mStaffArray.add(staff);
		mStageObjectArray.add(staff);
		recordLevel("staff", pDNAID, pLevel);
		return staff;
	}

	public PrettyObstacle addObstacle(int pDNAID, int pID, CGPoint pPosition) {
		// Obstacles are built directly, not through the reflective class lookup.
		PrettyObstacle obstacle = new PrettyObstacle(pDNAID, pID, pPosition);
		DCGraphicEngine.sharedManager().layer().addChild(obstacle.sprite(), Z_FACILITY);
		listen(obstacle.touchBeganSignal(), "obstacleOnClick", PrettyObstacle.class);
		mObstacleArray.add(obstacle);
		mStageObjectArray.add(obstacle);
		return obstacle;
	}

	public PrettyFacilityUser addFacilityUser(int pDNAID, CGPoint pPosition) {
		PrettyFacilityUser user;
		try {
			user = (PrettyFacilityUser) createGameClass("PrettyFacilityUser", new Class<?>[] { int.class, CGPoint.class }, pDNAID, pPosition);
		} catch (Exception e) {
			// A failing user DNA is logged and yields null, so one spawn is skipped and the day
			// goes on; updateGenerators checks for null.
			Log.e("PrettyStage", "Generate Facility User Error: FacilityUserDNAID = " + pDNAID, e);
			return null;
		}
		DCGraphicEngine.sharedManager().layer().addChild(user.sprite(), PrettyFacilityUser.Z_ORDER);
		listen(user.touchBeganSignal(), "facilityUserOnTouchBegan", PrettyFacilityUser.class);
		listen(user.touchMovedSignal(), "facilityUserOnTouchMoved", PrettyFacilityUser.class);
		listen(user.touchEndedSignal(), "facilityUserOnTouchEnded", PrettyFacilityUser.class);
		listen(user.signal(PrettyFacilityUser.DRAG_END_SIGNAL), "facilityUserOnDragEnd", PrettyFacilityUser.class);
		listen(user.signal(PrettyFacilityUser.FINISHED_ALL_SERVICE_SIGNAL), "facilityUserOnFinishedAllService", PrettyFacilityUser.class);
		listen(user.signal(PrettyFacilityUser.TIMEOUT_SIGNAL), "facilityUserOnTimeout", PrettyFacilityUser.class);
		listen(user.signal(PrettyFacilityUser.DISAPPEAR_SIGNAL), "facilityUserOnDisappear", PrettyFacilityUser.class);
		// Users are removed from these lists at the end of a frame, through mGoneObjects, after
		// their disappear signal.
		mFacilityUserArray.add(user);
		mStageObjectArray.add(user);
		return user;
	}

	public PrettyFacilityUserGenerator addFacilityUserGenerator(NSDictionary pDict) {
		PrettyFacilityUserGenerator generator = new PrettyFacilityUserGenerator(pDict);
		mFacilityUserGeneratorArray.add(generator);
		return generator;
	}

	/** Takes an object off the stage's lists of its kind and out of sight. */
	public void hideStageObject(PrettyObject pObject) {
		// The object stays in mStageObjectArray and keeps updating; retire removes it fully.
		pObject.sprite().setVisible(false);
		mFacilityArray.remove(pObject);
		mStaffArray.remove(pObject);
		mObstacleArray.remove(pObject);
		mFacilityUserArray.remove(pObject);
	}

	/** Takes every object off the stage. */
	public void cleanArrays() {
		// Walks a copy, then empties every list and the selection, so nothing from this day is
		// left for the next.
		for (PrettyObject object : new Vector<PrettyObject>(mStageObjectArray))
			object.remove();
		mFacilityArray.clear();
		mFacilityUserArray.clear();
		mStaffArray.clear();
		mObstacleArray.clear();
		mStageObjectArray.clear();
		mGoneObjects.clear();
		selectedObject = null;
	}

	public void reloadInterface() {
		// Nothing to show before initMenuBar has built the bar.
		if (topMenuBar == null)
			return;
		topMenuBar.setDayDisplay(Integer.toString(mDay));
		topMenuBar.setMoneyDisplay(Integer.toString(mMoney));
		topMenuBar.setScoreDisplay(Integer.toString((int) mScore));
		topMenuBar.setLevelDisplay("LV " + mLevel);
		showExp();
		showTime();
	}

	private void showExp() {
		float levelUpExp = getLevelUpExp();
		if (topMenuBar != null)
			topMenuBar.setExpDisplay("EXP " + mExp + (levelUpExp >= 0 ? "/" + (int) levelUpExp : ""));
		if (stageViewController != null)
			stageViewController.setExpPercent(levelUpExp > 0 ? Math.min(1f, mExp / levelUpExp) : 1f, true);
	}

	private void showTime() {
		// Seconds left, rounded up: day length 90 and stageTime 25.3 leave 64.7, shown as "01:05";
		// past the end it stays at 00:00.
		int left = (int) Math.ceil(Math.max(0f, getDayLengthValue() - stageTime));
		if (topMenuBar != null)
			topMenuBar.setTimeDisplay(String.format("%02d:%02d", left / 60, left % 60));
		if (stageViewController != null)
			stageViewController.setTime(stageTime);
	}

	// ---- the day

	public void stagePrepare() {
		stageState = STAGE_STATE.STAGE_PREPARE;
		stageTime = 0;
		// Copies are walked so the lists can change while bubbles are shown.
		for (PrettyFacility facility : new Vector<PrettyFacility>(mFacilityArray))
			facility.showFacilityUpgrade();
		for (PrettyStaff staff : new Vector<PrettyStaff>(mStaffArray))
			staff.showUpgrade();
		for (PrettyObstacle obstacle : new Vector<PrettyObstacle>(mObstacleArray))
			obstacle.showFacilityUpgrade();
		if (topMenuBar != null)
			topMenuBar.setReadyButtonVisible(true);
		if (stageViewController != null) {
			stageViewController.showPrepareView();
			// The OK button calls stageStart by name with the sender, which is why the
			// one-argument overload exists.
			stageViewController.setPrepareViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, this, "stageStart");
		}
		reloadInterface();
	}

	public void stageStart(Object pSender) {
		stageStart();
	}

	/** Ends the prepare phase: the day's clock starts. */
	public void stageStart() {
		// Ignores repeated start requests once the day is running.
		if (stageState != STAGE_STATE.STAGE_PREPARE)
			return;
		if (stageViewController != null)
			stageViewController.hidePrepareView();
		for (PrettyFacility facility : mFacilityArray)
			facility.hideFacilityUpgrade();
		// hideUpgrade also hides and disables staff still at level 0.
		for (PrettyStaff staff : mStaffArray)
			staff.hideUpgrade();
		for (PrettyObstacle obstacle : mObstacleArray)
			obstacle.hideFacilityUpgrade();
		if (topMenuBar != null)
			topMenuBar.setReadyButtonVisible(false);
		// A reset generator is due at once, so each sends its first user as the day starts.
		for (PrettyFacilityUserGenerator generator : mFacilityUserGeneratorArray)
			generator.reset();
		stageTime = 0;
		stageState = STAGE_STATE.STAGE_STARTED;
		SoundEngine.sharedManager().playMusicTrack(getBGM());
		SoundEngine.sharedManager().setMusicTrackLoop(true);
		reloadInterface();
	}

	/** Once a frame from the graphics engine while the day runs. */
	public void updateUserInfo(Object sender, NSDictionary userInfo) {
		float deltaTime = ((NSNumber) userInfo.objectForKey("DCGraphicEngine_UserInfo_DeltaTime")).floatValue();
		if (stageState != STAGE_STATE.STAGE_STARTED && stageState != STAGE_STATE.STAGE_ENDING)
			return;
		stageTime += deltaTime;
		// Once the day length is reached no new users come, but staff and users already on the
		// stage keep going.
		if (stageState == STAGE_STATE.STAGE_STARTED && stageTime >= getDayLengthValue())
			stageState = STAGE_STATE.STAGE_ENDING;
		if (stageState == STAGE_STATE.STAGE_STARTED)
			updateGenerators();
		updateStaff();
		updateStageObjects();
		// Gone users are dropped only now, after every list has been walked for this frame.
		mStageObjectArray.removeAll(mGoneObjects);
		mFacilityUserArray.removeAll(mGoneObjects);
		mGoneObjects.clear();
		showTime();
		if (stageState == STAGE_STATE.STAGE_ENDING && isStageEndable())
			stageEnd();
	}

	/** Each due generator sends a user into the first facility of its enter DNA that has room. */
	public void updateGenerators() {
		// The first facility in list order of the enter DNA with room is chosen; with none, the
		// generator is not marked as spawned and stays due, retrying next frame.
		for (PrettyFacilityUserGenerator generator : new Vector<PrettyFacilityUserGenerator>(mFacilityUserGeneratorArray)) {
			if (!generator.isSpawnDue(stageTime))
				continue;
			PrettyFacility facility = null;
			for (PrettyFacility f : mFacilityArray)
				if (f.getDnaID() == generator.getEnterFacilityDNAID() && f.hasRoom()) {
					facility = f;
					break;
				}
			if (facility == null)
				continue;
			PrettyFacilityUser user = addFacilityUser(generator.generateFacilityUser(stageTime),
					GameUnit.unitFromPixel(CGPoint.ccpAdd(facility.sprite().getPosition(), facility.getFacilityUserPosOffset())));
			if (user != null && !facilityUserEnterFacility(user, facility))
				user.disappear();
		}
	}

	/** Sends the nearest free hired staff to each facility that needs staff and has users waiting. */
	protected void updateStaff() {
		for (PrettyFacility facility : mFacilityArray) {
			// Only facilities that need staff, have none yet and have someone waiting get a staff
			// member.
			if (!facility.requireStaffToServe || facility.staff != null || !facility.hasWaitingFacilityUser())
				continue;
			Vector<PrettyStaff> free = new Vector<PrettyStaff>();
			for (PrettyStaff staff : mStaffArray)
				if (staff.getLevel() > 0 && staff.getStaffState() == STAFF_STATE.STAFF_AVAILABLE && staff.getFacility() == null)
					free.add(staff);
			PrettyStaff nearest = findNearest(free, facility.getStaffPos());
			if (nearest == null)
				continue;
			nearest.walkToFacility(facility);
			// Waiting users are told service is on the way as soon as the staff member sets off.
			for (PrettyFacilityUser user : new Vector<PrettyFacilityUser>(facility.getFacilityUserArray()))
				if (user.isWaitingForService())
					user.serviceComing();
		}
	}

	public void updateStageObjects() {
		for (PrettyObject object : new Vector<PrettyObject>(mStageObjectArray)) {
			object.update(stageTime);
			// Only characters waiting for a next facility move on by themselves, and only when the
			// first facility of that DNA summons users automatically.
			if (object instanceof PrettyFacilityUser && ((PrettyFacilityUser) object).isWaitingForNextFacility()
					&& ((PrettyFacilityUser) object).isCharacter()) {
				PrettyFacility facility = findFacilityByDNAID(((PrettyFacilityUser) object).getNextFacilityDNAID());
				if (facility != null && facility.getAutoSummonUser())
					facilityUserTrytoWalkToNextFacility((PrettyFacilityUser) object);
			}
		}
	}

	/** The day can end when its time is up and no one is left or busy. */
	public boolean isStageEndable() {
		// Also requires an empty user list, every facility available and every hired staff member
		// idle; unhired staff never block the end.
		if (stageState != STAGE_STATE.STAGE_ENDING || !mFacilityUserArray.isEmpty())
			return false;
		for (PrettyFacility facility : mFacilityArray)
			if (facility.getFacilityState() != FACILITY_STATE.FACILITY_AVAILABLE)
				return false;
		for (PrettyStaff staff : mStaffArray)
			if (staff.getLevel() > 0 && staff.getStaffState() != STAFF_STATE.STAFF_AVAILABLE)
				return false;
		return true;
	}

	/** The day is over: a perfect day earns its bonus, the stage is saved and the report shown. */
	public void stageEnd() {
		// A perfect day has at least one perfect user and no normal or wasted ones; e.g. takings
		// of 500 at 10 percent pay 50, and the default of 0 pays nothing.
		if (todayPerfectFacilityUser > 0 && todayNormalFacilityUser == 0 && todayWastedFacilityUser == 0)
			payBonus(todayMoney, PrettyManager.PERFECT_DAY_BONUS_PERCENTAGE);
		// Saved before the pause so the day's money and exp persist even if the report is never
		// closed.
		saveStageProfile();
		pauseGame();
		displayResult();
	}

	public void displayResult() {
		// At most one level per day: exp is kept, so 250 exp over a threshold of 100 gives one
		// level now and the next threshold is checked on the next report.
		boolean levelUp = checkLevelUp();
		if (levelUp)
			stageLevelUp();
		if (stageViewController != null) {
			stageViewController.showReportView(levelUp);
			// The report's OK button calls stageNextDay by name with the sender.
			stageViewController.setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK, this, "stageNextDay");
		}
	}

	public boolean checkLevelUp() {
		float levelUpExp = getLevelUpExp();
		return levelUpExp >= 0 && mExp >= levelUpExp;
	}

	public void stageLevelUp() {
		mLevel++;
		saveStageProfile();
		reloadInterface();
	}

	public void stageNextDay(Object pSender) {
		stageNextDay();
	}

	/** The next day: the stage is built anew at its level and prepared. */
	public void stageNextDay() {
		if (stageViewController != null)
			stageViewController.hideReportView();
		// The day moves on first so the rebuilt stage and the save carry the new day.
		setDay(mDay + 1);
		todayMoney = 0;
		todayExp = 0;
		todayScore = 0;
		todayPerfectFacilityUser = 0;
		todayNormalFacilityUser = 0;
		todayWastedFacilityUser = 0;
		cleanArrays();
		displayBG();
		setupStage();
		saveStageProfile();
		// Undoes the pause of stageEnd before the new prepare phase.
		resumeGame();
		if (stageViewController != null)
			stageViewController.setPauseButtonEnabled(true);
		showNewDayView();
		stagePrepare();
	}

	public void showNewDayView() {
		if (stageViewController != null)
			stageViewController.showNewDayView();
	}

	// ---- money, score, exp, day

	public int addMoney(int pMoney) {
		// Only income counts as the day's takings; spending still changes the balance.
		if (pMoney > 0)
			todayMoney += pMoney;
		return changeMoney(pMoney);
	}

	public int addBonusMoney(int pMoney) {
		return changeMoney(pMoney);
	}

	/** Pays pPercentage of pBase as a bonus, which counts in the day's takings. */
	private void payBonus(float pBase, float pPercentage) {
		// Rounded to whole money: a base of 333 at 5 percent gives 16.65, paid as 17.
		int bonus = Math.round(pBase * pPercentage / 100f);
		if (bonus > 0) {
			addBonusMoney(bonus);
			// addBonusMoney leaves the takings alone, so the bonus is added to them here.
			todayMoney += bonus;
		}
	}

	/** Money in or out that is not the day's takings: spending and transfers. */
	public int changeMoney(int pMoney) {
		mMoney += pMoney;
		if (topMenuBar != null)
			topMenuBar.setMoneyDisplay(Integer.toString(mMoney));
		if (stageViewController != null)
			stageViewController.showChangeMoney((pMoney >= 0 ? "+" : "") + pMoney, pMoney >= 0 ? CHANGE_STYLE.CHANGE_STYLE_UP : CHANGE_STYLE.CHANGE_STYLE_DOWN);
		return mMoney;
	}

	public float addScore(float pScore) {
		todayScore += pScore;
		// Counts into the day's score; addBonusScore changes only the total.
		return addBonusScore(pScore);
	}

	public float addBonusScore(float pScore) {
		mScore += pScore;
		if (topMenuBar != null)
			topMenuBar.setScoreDisplay(Integer.toString((int) mScore));
		if (stageViewController != null)
			stageViewController.showChangeScore((pScore >= 0 ? "+" : "") + (int) pScore, pScore >= 0 ? CHANGE_STYLE.CHANGE_STYLE_UP : CHANGE_STYLE.CHANGE_STYLE_DOWN);
		return mScore;
	}

	private void addExp(int pExp) {
		// Negative values, such as a facility's failed exp, lower the total; zero changes nothing.
		if (pExp != 0) {
			todayExp += pExp;
			setExp(mExp + pExp);
		}
	}

	public int setExp(int pExp) {
		mExp = pExp;
		showExp();
		return mExp;
	}

	public int setDay(int pDay) {
		mDay = pDay;
		if (topMenuBar != null)
			topMenuBar.setDayDisplay(Integer.toString(mDay));
		return mDay;
	}

	// ---- facilities, users, staff and obstacles at work

	public boolean facilityUserEnterFacility(PrettyFacilityUser facilityUser, PrettyFacility facility) {
		if (!facility.canFacilityUserEnter(facilityUser))
			return false;
		// The facility decides whether the user may enter; on refusal nothing changes.
		facilityUser.enterFacility(facility, stageTime);
		return true;
	}

	/** A character walks into the first facility of its next DNA that takes it. */
	public void facilityUserTrytoWalkToNextFacility(PrettyFacilityUser facilityUser) {
		int next = facilityUser.getNextFacilityDNAID();
		for (PrettyFacility facility : new Vector<PrettyFacility>(mFacilityArray))
			if (facility.getDnaID() == next && facilityUserEnterFacility(facilityUser, facility))
				return;
	}

	/** Served users pay, give exp and score, and go on; characters leave the facility. */
	public void facilityOnFinishedServingFacilityUser(PrettyFacility facility) {
		for (PrettyFacilityUser user : new Vector<PrettyFacilityUser>(facility.getFacilityUserArray())) {
			if (user.getFacilityUserState() != FACILITY_USER_STATE.FACILITY_USER_USING_SERVICE)
				continue;
			// Each user now in service pays round((own profit + service profit) x money factor),
			// e.g. (10 + 5) x 1.2 = 18; exp and score come even when nothing is paid.
			int money = Math.round((user.getProfit() + facility.mServiceProfit) * user.getMoneyFactor());
			if (money > 0) {
				addMoney(money);
				user.addPaidMoney(money);
			}
			addExp((int) facility.mServiceFinishedExp);
			if (facility.mServiceScore != 0)
				addScore(facility.mServiceScore);
			user.finishedServiceAtFacility(facility);
			// Each served user is then moved on towards its next facility.
			facilityUserPrepareForNextFacility(user);
		}
	}

	public void facilityUserPrepareForNextFacility(PrettyFacilityUser facilityUser) {
		PrettyFacility facility = facilityUser.getFacility();
		// A character frees its place only when it starts waiting and the facility still lists it.
		if (facilityUser.startWaitingForNextFacility(stageTime) && facilityUser.isCharacter() && facility != null
				&& facility.getFacilityUserArray().contains(facilityUser))
			facility.facilityUserLeft(facilityUser);
	}

	public void facilityUserOnFinishedAllService(PrettyFacilityUser facilityUser) {
		if (facilityUser.isPerfect()) {
			todayPerfectFacilityUser++;
			// The bonus is a percentage of everything this user paid.
			payBonus(facilityUser.getPaidMoney(), PrettyManager.PERFECT_FACILITY_USER_BONUS_PERCENTAGE);
			facilityUser.displayBubble("Emotion_Happy_01.png", GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
		} else
			todayNormalFacilityUser++;
	}

	/** A user waited too long: it is wasted, costs the facility's failed exp and leaves angry. */
	public void facilityUserOnTimeout(PrettyFacilityUser facilityUser) {
		// Stops a user from being counted or charged twice.
		if (facilityUser.hasDisappeared() || facilityUser.getFacilityUserState() == FACILITY_USER_STATE.FACILITY_USER_TIMEOUT)
			return;
		todayWastedFacilityUser++;
		PrettyFacility facility = facilityUser.getFacility();
		if (facility != null) {
			addExp((int) facility.mServiceFailedExp);
			if (facility.getFacilityUserArray().contains(facilityUser))
				facility.facilityUserLeft(facilityUser);
		}
		facilityUser.setStateTimer(stageTime);
		facilityUser.setFacilityUserState(FACILITY_USER_STATE.FACILITY_USER_TIMEOUT);
		facilityUser.displayBubble("Emotion_Angry_01.png", GAMEOBJECT_BUBBLESTYLE.GAMEOBJECT_BUBBLESTYLE_LOOPSCALE);
	}

	public void facilityUserOnDisappear(PrettyFacilityUser facilityUser) {
		// Queued here because the lists are being walked during the frame; updateUserInfo removes
		// it afterwards.
		mGoneObjects.add(facilityUser);
	}

	private boolean isPlaying() {
		// Taps and drags only work while the day runs and the game is not paused.
		return (stageState == STAGE_STATE.STAGE_STARTED || stageState == STAGE_STATE.STAGE_ENDING) && !mBPause;
	}

	/** Users waiting for their next facility can be dragged to it. */
	public void facilityUserOnTouchBegan(PrettyFacilityUser facilityUser) {
		if (isPlaying() && !facilityUser.hasDisappeared() && !facilityUser.isDragging() && facilityUser.isWaitingForNextFacility())
			facilityUser.dragStart(CGPoint.ccpSub(facilityUser.sprite().getPosition(), facilityUser.getTouchPoint()));
	}

	public void facilityUserOnTouchMoved(PrettyFacilityUser facilityUser) {
		if (facilityUser.isDragging())
			facilityUser.dragTo(facilityUser.getTouchPoint());
	}

	public void facilityUserOnTouchEnded(PrettyFacilityUser facilityUser) {
		if (facilityUser.isDragging()) {
			facilityUser.dragTo(facilityUser.getTouchPoint());
			facilityUser.dragEnd();
		}
	}

	/** Dropped on a facility of its next DNA that takes it, the user enters; else it goes back. */
	public void facilityUserOnDragEnd(PrettyFacilityUser facilityUser) {
		int next = facilityUser.getNextFacilityDNAID();
		CGPoint drop = facilityUser.sprite().getPosition();
		Vector<PrettyFacility> candidates = new Vector<PrettyFacility>();
		// Facilities of the next DNA that snap to the drop point are tried nearest first; when one
		// refuses, the next nearest is tried, and with none left the user goes back.
		for (PrettyFacility facility : mFacilityArray)
			if (facility.getDnaID() == next && facility.isSnapping(drop))
				candidates.add(facility);
		while (!candidates.isEmpty()) {
			PrettyFacility nearest = findNearest(candidates, drop);
			if (facilityUserEnterFacility(facilityUser, nearest))
				return;
			candidates.remove(nearest);
		}
		facilityUser.moveBack();
	}

	public void facilityOnClick(PrettyFacility facility) {
		// In prepare a tap on a facility showing its upgrade opens the purchase view; during play
		// it starts service when the facility is ready.
		if (stageState == STAGE_STATE.STAGE_PREPARE) {
			if (facility.getFacilityState() == FACILITY_STATE.FACILITY_SHOWING_UPGRADE)
				showFacilityPurchaseView(facility);
		} else if (isPlaying() && facility.isReadyToServe())
			facility.startServingFacilityUser(stageTime);
	}

	public void staffOnClick(PrettyStaff staff) {
	}

	public void obstacleOnClick(PrettyObstacle obstacle) {
	}

	public void showFacilityPurchaseView(PrettyFacility facility) {
	}

	public void facilityUserOnUpdateTip(PrettyFacilityUser facilityUser) {
		facilityUserAnimateTip(facilityUser, facilityUser.getNextFacilityDNAID());
	}

	/** The tip blinks over the nearest facility of the DNA the user is heading for. */
	public void facilityUserAnimateTip(PrettyFacilityUser facilityUser, int facilityDNAID) {
		DCSprite tip = facilityUser.getTipSprite();
		if (tip == null)
			return;
		PrettyFacility facility = findNearestFacility(facilityUser.sprite().getPosition(), facilityDNAID);
		tip.stopAllActions();
		tip.setVisible(facility != null);
		if (facility == null)
			return;
		// Placed above the facility by its scaled height: a height of 80 at scale 0.5 puts it 40
		// pixels higher.
		tip.setPosition(facility.sprite().getPosition().x, facility.sprite().getPosition().y
				+ facility.sprite().getContentSize().height * facility.sprite().getScaleY());
		// Each loop lasts 1.2 seconds: fade in 0.3, hold 0.6, fade out 0.3.
		tip.runAction(CCRepeatForever.action(CCSequence.actions(CCFadeIn.action(0.3f), CCDelayTime.action(0.6f), CCFadeOut.action(0.3f))));
	}

	// ---- purchases

	public void purchaseOKCallBack(Object pSender) {
		purchaseOKCallBack();
	}

	/** Buys what is selected, an upgrade, a hire or an obstacle's facility, if money and points suffice. */
	public void purchaseOKCallBack() {
		PrettyObject object = selectedObject;
		int money, gamePoint;
		if (object instanceof PrettyFacility) {
			money = Math.round(((PrettyFacility) object).getUpgradeMoney());
			gamePoint = Math.round(((PrettyFacility) object).getUpgradeGamePoint());
		} else if (object instanceof PrettyStaff) {
			money = Math.round(((PrettyStaff) object).getUpgradeMoney());
			gamePoint = Math.round(((PrettyStaff) object).getUpgradeGamePoint());
		} else if (object instanceof PrettyObstacle) {
			NSDictionary dna = (NSDictionary) PrettyManager.sharedManager().getDNADict("FacilityDNA.plist")
					.getData("DNADict/" + ((PrettyObstacle) object).getUpgradeToFacilityDNAID());
			// An obstacle costs the level-1 upgrade price of the facility it turns into.
			money = dna.getNSNumber("level/1/upgrade/money").intValue();
			gamePoint = dna.getNSNumber("level/1/upgrade/gamePoint").intValue();
		} else
			return;
		// Both money and game points are checked before charging anything; when short, nothing
		// changes and the selection stays.
		if (mMoney < money || GamePointManager.sharedManager().gamePoint() < gamePoint)
			return;
		// Cleared before the upgrade so a second confirm buys nothing.
		selectedObject = null;
		if (money != 0)
			changeMoney(-money);
		if (gamePoint != 0)
			GamePointManager.sharedManager().addGamePoint(-gamePoint);
		if (object instanceof PrettyFacility)
			facilityUpgrade((PrettyFacility) object);
		else if (object instanceof PrettyStaff)
			staffUpgrade((PrettyStaff) object);
		else
			obstacleUpgrade((PrettyObstacle) object);
		saveStageProfile();
	}

	/** The facility is replaced by one a level higher. */
	public PrettyFacility facilityUpgrade(PrettyFacility facility) {
		// The new object is built first with the same id and position, and its saved DNA level
		// rises; only then is the old one taken off.
		PrettyFacility upgraded = addFacility(facility.getDnaID(), facility.getId(), facility.getLevel() + 1, facility.getStartingPosition());
		retire(facility);
		if (stageState == STAGE_STATE.STAGE_PREPARE)
			upgraded.showFacilityUpgrade();
		return upgraded;
	}

	/** The staff member is replaced by one a level higher; from level 0 that is a hire. */
	public PrettyStaff staffUpgrade(PrettyStaff staff) {
		// Going from level 0 to 1 hires the staff member, whom hideUpgrade then shows.
		PrettyStaff upgraded = addStaff(staff.getDnaID(), staff.getId(), staff.getLevel() + 1, staff.getStartingPosition());
		retire(staff);
		if (stageState == STAGE_STATE.STAGE_PREPARE)
			upgraded.showUpgrade();
		return upgraded;
	}

	/** A bought obstacle becomes its facility, for good. */
	public PrettyFacility obstacleUpgrade(PrettyObstacle obstacle) {
		// Marks the obstacle id as bought, so loadMap builds the facility in its place on every
		// later day.
		profileGroup("obstacles").setObject(NSNumber.numberWithInt(1), Integer.toString(obstacle.getId()));
		int target = obstacle.getUpgradeToFacilityDNAID();
		PrettyFacility facility = addFacility(target, obstacle.getId(), Math.max(1, sharedFacilityLevel(target)), obstacle.getStartingPosition());
		retire(obstacle);
		if (stageState == STAGE_STATE.STAGE_PREPARE)
			facility.showFacilityUpgrade();
		return facility;
	}

	private void retire(PrettyObject pObject) {
		// Removed from every list, then its own removal, so it no longer updates or takes taps.
		hideStageObject(pObject);
		pObject.remove();
		mStageObjectArray.remove(pObject);
	}

	// ---- look-ups

	public PrettyFacility findFacilityByDNAID(int pDNAID) {
		// The first match in list order; the same holds for the other finders.
		for (PrettyFacility facility : mFacilityArray)
			if (facility.getDnaID() == pDNAID)
				return facility;
		return null;
	}

	public PrettyFacility findFacilityByID(int pID) {
		for (PrettyFacility facility : mFacilityArray)
			if (facility.getId() == pID)
				return facility;
		return null;
	}

	public PrettyStaff findStaffByDNAID(int pDNAID) {
		for (PrettyStaff staff : mStaffArray)
			if (staff.getDnaID() == pDNAID)
				return staff;
		return null;
	}

	public PrettyFacility findNearestFacility(CGPoint pPoint, int pDNAID) {
		Vector<PrettyFacility> found = new Vector<PrettyFacility>();
		for (PrettyFacility facility : mFacilityArray)
			if (facility.getDnaID() == pDNAID)
				found.add(facility);
		return findNearest(found, pPoint);
	}

	private static <T extends PrettyObject> T findNearest(Vector<T> pObjects, CGPoint pPoint) {
		T nearest = null;
		// Compares sprite positions; with ties the earlier object wins, and an empty list gives
		// null.
		for (T object : pObjects)
			if (nearest == null || CGPoint.ccpDistance(object.sprite().getPosition(), pPoint) < CGPoint.ccpDistance(nearest.sprite().getPosition(), pPoint))
				nearest = object;
		return nearest;
	}

	// ---- pause and quit

	public void pauseGame() {
		DCGraphicEngine.sharedManager().pause();
		// The flag blocks taps and drags through isPlaying.
		mBPause = true;
	}

	public void resumeGame() {
		DCGraphicEngine.sharedManager().resume();
		mBPause = false;
	}

	public boolean isPausingGame() {
		return mBPause;
	}

	public void pauseGameWithAnimation(boolean animated) {
		// Pausing is only offered while the day runs.
		if (stageState == STAGE_STATE.STAGE_STARTED || stageState == STAGE_STATE.STAGE_ENDING) {
			pauseGame();
			if (stageViewController != null)
				stageViewController.showPauseView(animated);
		}
	}

	public void quitGame(Object pSender) {
		quitGame();
	}

	/** Saves and leaves the stage for the map. */
	public void quitGame() {
		// Saves before clearing, and stops the frame updates so nothing reaches this stage after
		// it has left.
		saveStageProfile();
		cleanArrays();
		DCGraphicEngine engine = DCGraphicEngine.sharedManager();
		engine.removeUpdateObserver(this);
		engine.clearStage();
		engine.resume();
		mBPause = false;
		if (stageViewController != null && stageViewController.getRootViewController() != null)
			stageViewController.getRootViewController().setNextProgramState(PROGRAM_STATE.PROGRAM_MAP_STATE);
	}

	public CCStageMenuBar getMenuBar() {
		return topMenuBar;
	}
}

/*
 * Runs the game's main menu screen. When it is inflated, it wires the menu buttons and scales the
 * title art to the screen. It then applies the stored music and sound-effect switches, starts the
 * looping menu track, and grants a one-time starting bonus plus day-2, day-3 and day-4 login
 * bonuses, tracked in a dictionary kept in the system profile. A title overlay and a settings
 * overlay are added on top of the menu and later removed. The settings toggles persist the same
 * two switches that inflateView loads. New Game either switches straight to the map state or first
 * asks for a name and creates a profile. inflateView must run before showing the title or
 * settings, because it creates mUIThreadHandler and loads mBgmEnable and mSfxEnable.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.MunerisWrapper;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.menu.MenuViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.dcgt.storage.dcprofile.DCSystemProfile;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.sound.SoundEngine;
import com.velvovan.utilities.BANNER_POSITION;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FruitMenuViewController extends MenuViewController {
	/**
	 * Key in the system profile dictionary for the music switch, stored as a boolean NSNumber; it
	 * is read with a default of true and written by the settings music toggle.
	 */
	public static final String BGM_ENABLE_KEY = "BGM_ENABLE_KEY"; 
	/**
	 * Key in the system profile dictionary for the sound-effect switch, stored and defaulted the
	 * same way as the music key.
	 */
	public static final String SFX_ENABLE_KEY = "SFX_ENABLE_KEY"; 
	
	private ImageView mStartImageView;
	/**
	 * mTitleImg1 belongs to the menu layout and mTitleImg2 to the title overlay; both are sized by
	 * the same width-ratio rule.
	 */
	private ImageView mTitleImg1, mTitleImg2;

	
	private Button mProfileButton;
	private Button mGetPetPointsButton;
	private Button mMoreAppsButton;
	private Button mResumeButton;
	private Button mPrivacyPolicyButton;

	private Button mAchievementsButton;
	private Button mSettingButton;
	private Button mPopupCloseButton;

	/**
	 * Non-null exactly while the settings overlay is attached, so it also works as the "settings
	 * open" flag for onKeyDown and stops showSettingView from inflating a second overlay.
	 */
	private ViewGroup mSettingView;
	private Button mSoundOnButton, mSoundOffButton;
	/**
	 * Each On/Off pair is assigned the same single toggle button; only the On field receives a
	 * listener and is relabeled.
	 */
	private Button mMusicOnButton, mMusicOffButton; 
	private Button mNotificationOnButton, mNotificationOffButton;

    private Button mSettingCloseButton;
	private Button mSupportButton;
	private Button mStartBgView;
	
	/**
	 * One-shot timer created in inflateView; its task cancels the timer after its first run.
	 */
	private Timer mInitTimer;
	private ViewGroup mTitleView;
	
	/**
	 * Created in inflateView on the thread that calls it and used to post dialogs and view
	 * removal; releaseTitleView depends on inflateView having run first.
	 */
	private Handler mUIThreadHandler;
	/**
	 * Set through setShowTitle and cleared by hideTitleView; it is only read inside the deferred
	 * timer callback.
	 */
	private boolean mShouldShowTitle;
	private EditText mEnterNameTextField;
	/**
	 * Inflated name-entry layout that serves as the content view of the new-profile dialog.
	 */
	private ViewGroup mPopupView;

    /**
     * Current music and sound switches: loaded from the system profile in inflateView, flipped by
     * the settings buttons, and read by updateSettingButton to choose labels.
     */
    private boolean mBgmEnable;
    private boolean mSfxEnable;

	public FruitMenuViewController(Context context) {
		super(context);
	}

	public FruitMenuViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FruitMenuViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setShowTitle(boolean f) {
		mShouldShowTitle = f;
	}
	
    protected void inflateView(){

		super.inflateView();

		// Created first because the timer task and the bonus dialogs below post work to it.
		mUIThreadHandler = new Handler(); 
        mGamePointLabel = (TextView)findViewById(R.id.ui_menu_pp_label);
        // Shows the point balance as a plain integer at inflate time; nothing in this method
        // refreshes it afterward.
        String gp = Integer.toString(GamePointManager.sharedManager().gamePoint());
        mGamePointLabel.setText(gp);
        
		//set button listeners for everything on this view;
        mAchievementsButton = (Button) findViewById(R.id.ui_menu_ach_btn);
        mSettingButton = (Button) findViewById(R.id.ui_menu_option_btn) ;
        mGetPetPointsButton = (Button) findViewById(R.id.ui_menu_buypp_btn);
        mMoreAppsButton = (Button) findViewById(R.id.ui_menu_moreapps_btn);
        mPrivacyPolicyButton = (Button) findViewById(R.id.ui_menu_privacypolicy_btn);
        mProfileButton = (Button)findViewById(R.id.ui_menu_profile_btn);
        
        mTitleImg1 = (ImageView)findViewById(R.id.ui_title_screen_title);
        ImageView bg = (ImageView)findViewById(R.id.ui_title_screen_bg);
        ViewGroup.LayoutParams lp = mTitleImg1.getLayoutParams();
        // Ratio of the screen width to the background image's natural width. Both title dimensions
        // are multiplied by this one factor, so the title keeps its aspect ratio; for example, a
        // 960-wide screen and a 480-wide background give a factor of 2, turning a 300x100 title
        // into 600x200.
        float xscale = GameUnit.getDeviceScreenSize().width / bg.getDrawable().getIntrinsicWidth();
        float yscale = GameUnit.getDeviceScreenSize().height / bg.getDrawable().getIntrinsicHeight();
    	lp.width = (int)(mTitleImg1.getDrawable().getIntrinsicWidth() * xscale);
    	// Height also uses the width factor, so a screen stretched unevenly still leaves the title
    	// undistorted.
    	lp.height = (int)(mTitleImg1.getDrawable().getIntrinsicHeight() * xscale);
        mTitleImg1.setLayoutParams(lp);
        
        // Runs after a 1 ms delay on the timer's own thread and hops to the UI thread through the
        // handler.
        mInitTimer = new Timer(); 
		mInitTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mUIThreadHandler.post(new Runnable() {					
					@Override
					public void run() {
						if (mShouldShowTitle || rootViewController == null) {
						}
					}
				});
				// Cancelling from inside the task ends the timer thread, so the task never runs
				// again.
				mInitTimer.cancel();
			}
		}, 1);
		mSettingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {	
				settingOnClick();
			}
		});
		
		mResumeButton = (Button) findViewById(R.id.ui_menu_resume_btn);
		mResumeButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {		
				resumeOnClick();
			}
		});
		
		mGetPetPointsButton = (Button) findViewById(R.id.ui_menu_buypp_btn);
		mGetPetPointsButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {		
				buyPointOnClick();
			}
		});
		
		//for moreApps Button
		mMoreAppsButton = (Button)findViewById(R.id.ui_menu_moreapps_btn);
		mMoreAppsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only reports an app event named "moreapps" through MunerisWrapper; this class
				// shows no view for it.
				MunerisWrapper.reportAppEvent("moreapps");				
			}
		});

		
		//for privacy policy
        mPrivacyPolicyButton = (Button) findViewById(R.id.ui_menu_privacypolicy_btn);
        mPrivacyPolicyButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MunerisWrapper.reportAppEvent("privacypolicy");           
            }
        });
        
      //Setting for Background music & Effect
		mBgmEnable = ((NSNumber)DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(BGM_ENABLE_KEY, NSNumber.numberWithBoolean(true))).boolValue();
		mSfxEnable = ((NSNumber)DCProfileManager.sharedManager().getSystemProfile().dict().objectForKey(SFX_ENABLE_KEY, NSNumber.numberWithBoolean(true))).boolValue();
		// The stored switches are handed to the sound engine before playMusicTrack is called for
		// the menu track.
		SoundEngine.sharedManager().enableMusicTrack(mBgmEnable);
		SoundEngine.sharedManager().enableSound(mSfxEnable);
        SoundEngine.sharedManager().playMusicTrack("menu.mp3");
        SoundEngine.sharedManager().setMusicTrackLoop(true);

		//Check whether need to give bonus points
		final String beginningFreeCoins = "beginningFreeCoins20";
		final String firstLoginDateKey = "firstLoginDateKey";
		final String day2FreeCoins = "Day2FreeCoins10";
		final String day3FreeCoins = "Day3FreeCoins10";
		final String day4FreeCoins = "Day4FreeCoins10";
		final String coinBonusDataKey = "CoinBonusData";
		DCSystemProfile SysProfile = null;
		final String day2PPAKey = "Day2PPAKey";
		final String day3PPAKey = "Day3PPAKey";
		final String day4PPAKey = "Day4PPAKey";
		SysProfile = DCProfileManager.sharedManager().getSystemProfile();
		NSMutableDictionary bonusDict = null;
		// Reuses the stored bonus dictionary or starts an empty one; a new dictionary reaches the
		// profile only when one of the branches below writes it back.
		if (SysProfile != null) {
			bonusDict = (NSMutableDictionary)SysProfile.dict().getData(coinBonusDataKey);
			if (bonusDict == null) {
				bonusDict = new NSMutableDictionary();
			}
		}
		
		
		//get coin in beginning!
		
		if (bonusDict.getData(beginningFreeCoins) == null) {
		    // The first login day is recorded only if it is absent, so later runs never move it
		    // forward.
		    if (bonusDict.getData(firstLoginDateKey) == null) {
		        Calendar firstLogin = Calendar.getInstance();
		        firstLogin.setTime(new Date());
		        // Truncating to local midnight and then dividing by milliseconds per day gives a
		        // whole day number, so two logins on the same calendar day produce the same value.
		        firstLogin.set(Calendar.HOUR_OF_DAY, 0);
		        firstLogin.set(Calendar.MINUTE, 0);
		        firstLogin.set(Calendar.SECOND, 0);
		        firstLogin.set(Calendar.MILLISECOND, 0);
		        // 24*60*60*1000 = 86,400,000, which fits in int arithmetic before it is widened to
		        // long.
		        final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
		        long firstLoginTime = firstLogin.getTimeInMillis() / MILLSECS_PER_DAY;



		        // Stored as a decimal string; it is read back with Long.parseLong further down.
		        bonusDict.setObject(Long.toString(firstLoginTime), firstLoginDateKey);

		    }
		    // 20 points are granted, and the flag is set and saved in the same branch, so the
		    // starter grant happens once per system profile.
		    GamePointManager.sharedManager().addGamePoint(20);

		    bonusDict.setObject(new NSNumber(1.0), beginningFreeCoins);
		    // Writing the dictionary back under CoinBonusData before saving is what persists a
		    // freshly created dictionary.
		    SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
		    DCProfileManager.sharedManager().saveAllProfiles();
		}
		
		
		// Stays 0 when no first-login day is stored.
		long firstLogin = 0;
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());
		current.set(Calendar.HOUR_OF_DAY, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 0);
		current.set(Calendar.MILLISECOND, 0);

		final long MILLSECS_PER_DAY = 24 * 60 * 60 * 1000;
		// Today's day number, computed with the same midnight-and-divide formula as the first
		// login day.
		long currentTime = current.getTimeInMillis() / MILLSECS_PER_DAY;

		if (bonusDict.getData(firstLoginDateKey) != null) {
			firstLogin = Long.parseLong((String)bonusDict.getData(firstLoginDateKey));
		}

		// Logs both day numbers to standard output.
		System.out.println("firstLogin = " + Long.toString(firstLogin) + " current = " + Long.toString(currentTime));

		// Fires only when today is exactly one day after the first login and the flag is still
		// absent. For example, first 19000 and current 19001 gives a difference of 1 and grants 10
		// points; a user who skips that day returns with a difference of 2 or more, so this bonus
		// is never granted later.
		if (bonusDict.getData(day2FreeCoins)==null && currentTime - firstLogin == 1) {
			GamePointManager.sharedManager().addGamePoint(10);
			bonusDict.setObject(new NSNumber(1.0), day2FreeCoins); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();

			//	Show alert view for bonus.
			mUIThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
					// The message fills in the count 10 and the point name that nameByPoint
					// returns for 10.
					builder.setTitle("Received Coins")
					.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog d = builder.create();
					d.show();
				}
			});
		} 
		// Day-3 counterpart, requiring a difference of exactly 2; it does not depend on whether
		// the day-2 bonus was granted.
		if (bonusDict.getData(day3FreeCoins)==null && currentTime - firstLogin == 2) {
			GamePointManager.sharedManager().addGamePoint(10);
			bonusDict.setObject(new NSNumber(1.0), day3FreeCoins); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();


			mUIThreadHandler.post(new Runnable() { 

				@Override
				public void run() {
					//	Show alert view for bonus.
					AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
					builder.setTitle("Received Coins")
					.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog d = builder.create();
					d.show();
				}

			});
		}
		// Day-4 counterpart, requiring a difference of exactly 3; it also sets after4day, which
		// onKeyDown reads to drop the come-back-tomorrow reminder.
		if (bonusDict.getData(day4FreeCoins)==null && currentTime - firstLogin == 3) {
			GamePointManager.sharedManager().addGamePoint(10);
			bonusDict.setObject(new NSNumber(1.0), day4FreeCoins); 
			bonusDict.setObject(new NSNumber(1.0), "after4day"); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();


			mUIThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					//	Show alert view for bonus.
					AlertDialog.Builder builder = new AlertDialog.Builder(rootViewController);
					builder.setTitle("Received Coins")
					.setMessage(String.format("you received today's bonus %d %s", 10, GamePointManager.sharedManager().nameByPoint(10)))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					AlertDialog d = builder.create();
					d.show();
				}

			});
		}
		
		
		/**********************************************************************************/
		//				Mark the daily PPA flags
		
			
		if (bonusDict.getData(day2PPAKey) == null && currentTime - firstLogin == 1){
			// These day flags use the same day-difference conditions as the coin bonuses; each is
			// set and saved at most once.
			bonusDict.setObject(new NSNumber(1.0), day2PPAKey); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
			
		} 
		if (bonusDict.getData(day3PPAKey) == null && currentTime - firstLogin == 2){
			bonusDict.setObject(new NSNumber(1.0), day3PPAKey); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		if (bonusDict.getData(day4PPAKey) == null && currentTime - firstLogin == 3){
			bonusDict.setObject(new NSNumber(1.0), day4PPAKey); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
			
		if ((bonusDict.getData(day2PPAKey) != null && bonusDict.getNSNumber(day2PPAKey).intValue() == 1)) {
		} 
		if ((bonusDict.getData(day3PPAKey) != null && bonusDict.getNSNumber(day3PPAKey).intValue() == 1)) {
		} 
		if ((bonusDict.getData(day4PPAKey) != null && bonusDict.getNSNumber(day4PPAKey).intValue() == 1)) {
		} 
		// Once more than three days have passed, after4day is set and saved on every run,
		// including for users who missed the day-4 bonus; for example, first 19000 and current
		// 19010 gives a difference of 10.
		if (currentTime - firstLogin > 3) {
			bonusDict.setObject(new NSNumber(1.0), "after4day"); 
			SysProfile.dict().setObject(bonusDict, coinBonusDataKey);
			DCProfileManager.sharedManager().saveAllProfiles();
		}
		
	}
    
    /**
     * Shows the current profile's name and enables Resume only when that profile has a
     * currentStageDNAID entry. With no current profile, it shows the create-profile text and
     * disables Resume. Nothing happens when mCurProfile is null or the resume button is not in the
     * layout.
     */
    public void updateCurrentProfileLabel(){
        if (mCurProfile != null){
            mResumeButton = (Button) findViewById(R.id.ui_menu_resume_btn);
            if ((mResumeButton != null)){
                DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
                
                if (profile != null){
                    mCurProfile.setText(profile.name);
                    
                	if (profile.dict().objectForKey("currentStageDNAID") != null){
                		mResumeButton.setEnabled(true);
                	}
                	else{
                		mResumeButton.setEnabled(false);
                	}
                }
                else{
                    mCurProfile.setText(R.string.ui_button_createprofile);
                    mResumeButton.setEnabled(false);
                }
            }
        }
    }

	/**
	 * Inflates and adds the title overlay only while mTitleView is null; hideTitleView and
	 * releaseTitleView do not reset that field.
	 */
	public void showTitleView() {
		if (mTitleView == null) {
            // Uses rootViewController's inflater, so rootViewController must already be set.
            LayoutInflater inflater = (LayoutInflater)rootViewController.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTitleView = (ViewGroup) inflater.inflate(R.layout.fruittitleview, this, false);
            mStartImageView = (ImageView) mTitleView.findViewById(R.id.ui_title_tapstart);
            
			ImageView bg = (ImageView)mTitleView.findViewById(R.id.ui_title_bg);
            mTitleImg2 = (ImageView)mTitleView.findViewById(R.id.ui_title_title);
            ViewGroup.LayoutParams tlp = mTitleImg2.getLayoutParams();
            float xscale = GameUnit.getDeviceScreenSize().width / bg.getDrawable().getIntrinsicWidth();
            float yscale = GameUnit.getDeviceScreenSize().height / bg.getDrawable().getIntrinsicHeight();
        	tlp.width = (int)(mTitleImg2.getDrawable().getIntrinsicWidth() * xscale);
        	tlp.height = (int)(mTitleImg2.getDrawable().getIntrinsicHeight() * xscale);
            mTitleImg2.setLayoutParams(tlp);
            // The overlay fills the parent and is added after the menu's children, so it covers
            // them.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mTitleView,lp);
			moveStartImage();
			// A tap anywhere on the overlay plays the confirm sound and hides it.
			mTitleView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
					hideTitleView();
				}
			});

			// Preloads the click and confirm effects that the menu and this overlay play.
			SoundEngine.sharedManager().preloadSoundEffect("click.ogg");
			SoundEngine.sharedManager().preloadSoundEffect("confirm.ogg");
		}
	}
	
	/**
	 * Clears the show flag, shows the top banner and reports the featured event when a takeover is
	 * available. The overlay is hidden and removed only when it has no animation or its animation
	 * has ended; otherwise it stays on screen.
	 */
	public void hideTitleView() {
		mShouldShowTitle = false;
		rootViewController.showBannerAdView(BANNER_POSITION.TOP, false);
		if (MunerisWrapper.hasTakeover("featured")) {
			MunerisWrapper.reportAppEvent("featured");
		}
		if (mTitleView != null && (mTitleView.getAnimation() == null || mTitleView.getAnimation().hasEnded())) {
			mTitleView.setVisibility(GONE);
			releaseTitleView();
		}
	}
	
	public void releaseTitleView() {
	    // Removal is posted through the UI handler. It stops the pulsing start image before
	    // detaching, relying on showTitleView having set mStartImageView together with mTitleView.
	    mUIThreadHandler.post( new Runnable() { 
    		public void run() {
    			if (mTitleView != null) {
    				mStartImageView.clearAnimation();
    				removeView(mTitleView);
    			}
    		}
	    });
	}
	
    /**
     * Pulses the start image about its centre from 1.0 to 0.9 times the image-scale width factor.
     * Each pass lasts 500 ms and reverses indefinitely, since a repeat count of -1 means infinite.
     * Both axes use the width factor; for example, a factor of 2 scales between 2.0 and 1.8.
     */
    public void moveStartImage() {
		ScaleAnimation sa1 = new ScaleAnimation(GameUnit.getImageScale().width*1.0f, GameUnit.getImageScale().width*0.9f, 
				GameUnit.getImageScale().width*1.0f, GameUnit.getImageScale().width*0.9f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		sa1.setRepeatCount(-1);
		sa1.setRepeatMode(Animation.REVERSE);
		
		sa1.setDuration(500);
		mStartImageView.startAnimation(sa1);
    }
	private void settingOnClick() {
        playClickSound();
		showSettingView();
	}

    /**
     * With a current profile, the game goes straight to the map state; otherwise the name prompt
     * opens. The banner is hidden in both cases, immediately, even while the prompt is showing.
     */
    protected void newGameOnClick(){
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
        if (DCProfileManager.sharedManager().getCurrentProfile() != null){
            startGame();
        } else {
            showEnterNameView();
        }
        rootViewController.hideBannerAdView(false);
    }
     
    protected void resumeOnClick(){
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
		// Plays the confirm sound first, then defers to the superclass's resume handling.
		super.resumeOnClick();
		rootViewController.hideBannerAdView(false);
	}

	public void buyPointOnClick(){
		SoundEngine.sharedManager().playSoundEffect("confirm.ogg");
		((PrettyPetTycoonActivity)rootViewController).showInAppPurchaseView();
	}

	private void showEnterNameView() {
		// Proposes a default name in one pass over the profile list, bumping the suffix each time
		// a profile carries the current candidate; profiles "Profile 1" then "Profile 2" yield
		// "Profile 3".
		String profile_name = "Profile 1";
		String profile_prefix = "Profile ";
		int profile_suffix = 1;
		Vector<DCProfile> profile_list = DCProfileManager.sharedManager().getAllProfiles();
    	Iterator<DCProfile> profile_iterator  = profile_list.iterator();
		while(profile_iterator.hasNext())
	    {
	        DCProfile profile = profile_iterator.next();
	        if(profile.name.equals(profile_name)){
	        	profile_suffix++;
	        	profile_name = profile_prefix + Integer.toString(profile_suffix);
	        }
	    }
		
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is resolved by name through GameSetting.AutoLayout and inflated without a
            // parent, because the dialog hosts it.
            mPopupView = (ViewGroup)inflater.inflate( GameSetting.AutoLayout("profile_dialog"), null);
            
            mEnterNameTextField = (EditText)mPopupView.findViewById(R.id.ui_profile_edit_text);
            mEnterNameTextField.setText(profile_name);
            mEnterNameTextField.setSelectAllOnFocus(true);
            
            InputFilter[] FilterArray = new InputFilter[1]; 
            // Limits the typed name to 14 characters.
            FilterArray[0] = new InputFilter.LengthFilter(14); 
            mEnterNameTextField.setFilters(FilterArray);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Enter New Name");
            // Not cancelable, so the back key cannot dismiss it; only the OK button and the
            // Enter-key path close it.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id){
                    String userName = mEnterNameTextField.getText().toString();
                    
                    
                    // An empty name shows a warning toast and closes the dialog without creating a
                    // profile or starting the game.
                    if(userName.length() == 0){
                		Toast lengthWarning = Toast.makeText(getContext(), "A non-empty profile name is required.", Toast.LENGTH_SHORT);
                		lengthWarning.show();
                		
                    	dialog.dismiss();
                    }
                    else{
	                    // The profile is created, named, timestamped and saved, then selected,
	                    // announced to listeners, and the game is started.
	                    DCProfile profile = DCProfileManager.sharedManager().createProfile();
	                    profile.name = userName;
	                    profile.setLastUpdatedDateNow();
	                    DCProfileManager.sharedManager().saveAllProfiles();
	                    
	                    DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
	                    // The change notification is sent only if reading the current index back
	                    // confirms the new profile was selected.
	                    if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex()){
	                    	DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
	                    }
	                    
	                    dialog.dismiss();
	                    startGame();
                    }
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Enter on key-down follows the OK path but also rejects the literal name "New
					// Profile"; that pattern has no regex special characters, so matches requires
					// an exact whole-string match.
					if (event.getAction() == KeyEvent.ACTION_DOWN  && keyCode == KeyEvent.KEYCODE_ENTER){
						String userName = mEnterNameTextField.getText().toString();
						if ( userName.matches("New Profile")){
							Toast inputWarning = Toast.makeText(getContext(), "Please enter a custom profile name", Toast.LENGTH_SHORT);
							inputWarning.show();
							
		                   	dialog.dismiss();
						}
						else if(userName.length() == 0){
		                		Toast lengthWarning = Toast.makeText(getContext(), "A non-empty profile name is required.", Toast.LENGTH_SHORT);
		                		lengthWarning.show();
		                		
		                    	dialog.dismiss();
		                }
						
						else {
						    DCProfile profile = DCProfileManager.sharedManager().createProfile();
						    profile.name = userName;
		                    profile.setLastUpdatedDateNow();
		                    DCProfileManager.sharedManager().saveAllProfiles();
		                    DCProfileManager.sharedManager().setCurrentProfileIndex(profile.index);
		                    if (profile != null && profile.index == DCProfileManager.sharedManager().getCurrentProfileIndex()){
		                        DCProfileManager.sharedManager().sendCurrentProfileDidChangeNotification();
		                    }
		                    dialog.dismiss();
		                    startGame();
		               }
					}
					// Returning false leaves every key event unconsumed, so default dialog key
					// handling still runs.
					return false;
					}
					
				});
            builder.setView(mPopupView);
            builder.show();
	}

	/**
	 * Grows the popup to 1.2 over 100 ms, then shrinks it to 0 over 200 ms starting at 100 ms, and
	 * releases the view when the set ends. Fill-after keeps the shrunken state until removal, and
	 * AnimationSet(false) lets each child keep its own interpolator.
	 */
	private void hideEnterNameField() {
		if (mPopupView != null) {
			ScaleAnimation sa1 = new ScaleAnimation(1,1.2f,1,1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ScaleAnimation sa2 = new ScaleAnimation(1.2f,0,1.2f,0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			sa1.setFillBefore(true);
			sa1.setFillAfter(true);
			sa2.setFillBefore(true);
			sa2.setFillAfter(true);
			sa1.setDuration(100);
			sa2.setDuration(200);
			sa2.setStartOffset(100);
			AnimationSet as1 = new AnimationSet(false);
			as1.addAnimation(sa1);
			as1.addAnimation(sa2);
			as1.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					releaseEnterNameView();
				}
				public void onAnimationRepeat(Animation animation) {					
				}					
				public void onAnimationStart(Animation animation) {
				}
			});
			mPopupView.startAnimation(as1);
		}
	}
	
	/**
	 * Detaches the popup from this view and clears the reference; does nothing if it is already
	 * null.
	 */
	private void releaseEnterNameView() {
		if (mPopupView != null) {
			removeView(mPopupView);
			mPopupView = null;
		}
	}
	
	private void startGame(){
		// Switching the root controller to the map state is what leaves the menu.
		rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_MAP_STATE);
	}
	
	/**
	 * Inflates the settings overlay only when none is open. It wires the toggles, sets their
	 * labels from the current switches, centres the overlay and hides the banner.
	 */
	private void showSettingView(){
		if (mSettingView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSettingView = (ViewGroup) inflater.inflate(R.layout.fruitsettingview, this, false);
            
            // Chained assignment gives both fields of each row the same button, so every row is a
            // single toggle.
            mMusicOnButton = mMusicOffButton = (Button) mSettingView.findViewById(R.id.ui_setting_music_btn);
            mSoundOnButton = mSoundOffButton = (Button) mSettingView.findViewById(R.id.ui_setting_sound_btn);
            mNotificationOnButton = mNotificationOffButton = (Button) mSettingView.findViewById(R.id.ui_setting_notification_btn);
            mSettingCloseButton = (Button) mSettingView.findViewById(R.id.ui_setting_close) ;
            mSupportButton = (Button)mSettingView.findViewById(R.id.ui_support_btn);
            
            mMusicOnButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v){
                    playClickSound();
                    // Flips the switch, relabels the button, persists the new value under
                    // BGM_ENABLE_KEY and saves, then applies it to the sound engine.
                    mBgmEnable = mBgmEnable == false;
					updateSettingButton();
					DCProfileManager.sharedManager().getSystemProfile().dict().setObjectForKey(NSNumber.numberWithBoolean(mBgmEnable), BGM_ENABLE_KEY);
					DCProfileManager.sharedManager().saveAllProfiles();
    				SoundEngine.sharedManager().enableMusicTrack(mBgmEnable);
                }
            });
            
            mSoundOnButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v){
                    playClickSound();
                    // Same sequence as the music toggle, for sound effects under SFX_ENABLE_KEY.
                    mSfxEnable = mSfxEnable == false;
					updateSettingButton();
					DCProfileManager.sharedManager().getSystemProfile().dict().setObjectForKey(NSNumber.numberWithBoolean(mSfxEnable), SFX_ENABLE_KEY);
					DCProfileManager.sharedManager().saveAllProfiles();
    				SoundEngine.sharedManager().enableSound(mSfxEnable);
                }
            });
            
            mNotificationOnButton.setOnClickListener(new OnClickListener() {
  
                public void onClick(View v) {
                }
            });
            
            mSettingCloseButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v){
                	SoundEngine.sharedManager().playSoundEffect("click.wav");
                	hideSettingView();
                }
            });		
            
            mSupportButton.setOnClickListener(new OnClickListener() {
            	public void onClick(View v){
            		rootViewController.showCustomerServiceReport();
            	}
            });
            
            // Labels are set from the current switches before the overlay is attached.
            updateSettingButton();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Centred with wrap-content size, so the menu stays visible around the panel.
            addView(mSettingView,lp);
            
            if (rootViewController != null){
            	rootViewController.hideBannerAdView(false);
            }
		}
	}
	
	/**
	 * Acts only while settings are open; after release it re-shows the top banner.
	 */
	private void hideSettingView() {
		if (mSettingView != null){
						releaseSettingView();
			if (rootViewController != null){
				rootViewController.showBannerAdView(BANNER_POSITION.TOP, false);
			}
		}
	}
	
	private void releaseSettingView(){
		// Detaches the overlay and nulls the references so the next showSettingView rebuilds it
		// and onKeyDown sees settings as closed.
		removeView(mSettingView);
        mSettingView = null;
        mMusicOffButton = null;
        mMusicOnButton = null;
        mSoundOffButton = null;
        mSoundOnButton = null;
        mNotificationOffButton = null;
        mNotificationOnButton = null;
        mSettingCloseButton = null;
	}
    
	/**
	 * For each toggle, on means the btn_bg background with the "on" string and off means
	 * btn_bg_grey with the "off" string. Call it only while the settings view exists, since it
	 * dereferences the toggle buttons.
	 */
	private void updateSettingButton(){
		if (mBgmEnable != false){
			mMusicOnButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_bg));
			mMusicOnButton.setText(R.string.ui_setting_music_on);
		}
		else{
			mMusicOnButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_bg_grey));
			mMusicOnButton.setText(R.string.ui_setting_music_off);
		}
		
		if (mSfxEnable != false){
			mSoundOnButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_bg));
			mSoundOnButton.setText(R.string.ui_setting_sound_on);
		}
		else{
			mSoundOnButton.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_bg_grey));
			mSoundOnButton.setText(R.string.ui_setting_sound_off);
		}
	}
	/**
	 * Back closes settings if they are open; otherwise it asks whether to exit. It returns true
	 * for every key code, so no key event passes on from this method.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSettingView != null) {
				hideSettingView();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				DCSystemProfile SysProfile = DCProfileManager.sharedManager().getSystemProfile();
				String msg = "Are you sure you want to exit?";
				NSDictionary bonusData = (NSDictionary)SysProfile.dict().getData("CoinBonusData");
				// The messages differ only by the reminder, which is shown until after4day has
				// been stored.
				if (bonusData != null && bonusData.getData("after4day") != null) {
					msg = "Are you sure you want to exit?";
				} else {
					msg = "Are you sure you want to exit?\nRemember to come back tomorrow to get daily bonus!!";
				}
				builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						System.runFinalizersOnExit(true);
						// Choosing Yes ends the process with status 10.
						System.exit(10);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Choosing No only cancels the dialog, leaving the menu as it was.
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
		return true;
	}
}

/*
 * Shows the stage map. inflateView starts looping menu music. loadMap sizes the background, then
 * builds one marker per StageDNA entry: an icon button, a label on a label background, and a lock
 * overlay when the stage is locked. Each marker is posted onto the scroll content through the
 * UI-thread handler. A click stores the stage ID in the current profile and asks the root activity
 * for the loading state. The back key is consumed and routed to backOnClick.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.dcgt.map.MapViewController;
import com.velvovan.dcgt.storage.dcprofile.DCProfile;
import com.velvovan.dcgt.storage.dcprofile.DCProfileManager;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;
import com.velvovan.utilities.BANNER_POSITION;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class FruitMapViewController extends MapViewController {

	public FruitMapViewController(Context context) {
		super(context);
	}
	public FruitMapViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FruitMapViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflateView() {
		super.inflateView();
		SoundEngine.sharedManager().playMusicTrack("menu.mp3");
		SoundEngine.sharedManager().setMusicTrackLoop(true);
	}
	
	@Override
	protected int getLabelResource() {
		return R.drawable.map_btn;
	}
	
	@Override
	protected int getLockResource() {
		return R.drawable.lock;
	}
	
	@Override
	public void setRootViewController(RootActivity rvc) {
		super.setRootViewController(rvc);
	}
	
	@Override
	protected void loadMap() {
		CGSize bgSize = CGSize.zero();
		CGSize screenSize = GameUnit.getDeviceScreenSize();
		CGSize imgScale = GameUnit.getImageScale();
		// Uses the decoded bitmap's dimensions when one exists, otherwise the background view's
		// current size.
		if(mMapBG_Bitmap != null) {
			bgSize.width = mMapBG_Bitmap.getWidth();
			bgSize.height = mMapBG_Bitmap.getHeight();
		}
		else {
			bgSize.width = mMapBG.getWidth();
			bgSize.height = mMapBG.getHeight();
		}
		// Clamps the size up to the screen, so an 800x480 image on a 1280x720 screen becomes
		// 1280x720.
		if(bgSize.width < screenSize.width) {
			bgSize.width = screenSize.width;
		}
		if(bgSize.height < screenSize.height) {
			bgSize.height = screenSize.height;
		}
		// Width uses the clamped background width, but height is always the screen height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)bgSize.width, (int)screenSize.height);
		mMapBG.setLayoutParams(lp);
		
		NSDictionary mapDict = PrettyManager.sharedManager().getDNADict("StageDNA.plist");
		NSDictionary stagesDict = (NSDictionary)mapDict.objectForKey("DNADict");
		// Keys are decimal stage ID strings, parsed with parseInt below.
		Iterator<Object> iterator = stagesDict.iterator();

		while(iterator.hasNext()) {
			final RelativeLayout tMapPoint = new RelativeLayout(getContext());
			final Button tButton = new Button(getContext());
			TextView tLabel = new TextView(getContext());
			ImageView tLabelBG = new ImageView(getContext());
			ImageView tLockIco = new ImageView(getContext());
			String key = (String)iterator.next();
			NSDictionary stageDict = (NSDictionary)stagesDict.objectForKey(key);
			int dnaID = Integer.parseInt(key);
			boolean enable = PrettyManager.sharedManager().isStageUnlocked(dnaID);
			final String btnImgPath = GameSetting.getAssetPath("image", (String)stageDict.objectForKey("img"));
			BitmapDrawable btnDrawable = null;
			try {
				// An icon that fails to open is logged, and the continue below skips that stage
				// entirely.
				InputStream btnStream = getContext().getAssets().open(btnImgPath);
				btnDrawable = new BitmapDrawable(getResources(), btnStream);
				btnStream.close();
				btnDrawable.setGravity(Gravity.FILL);
				tButton.setBackgroundDrawable(btnDrawable);
			} catch (IOException e) {
				Log.e("MapViewController", "Missing stage icon:" + btnImgPath);
				e.printStackTrace();
			}
			if(btnDrawable == null) {
				continue;
			}
			
			tLockIco.setImageResource(getLockResource());

			tLabel.setTextSize(16);
			tLabel.setTextColor(0xFFFFFFFF);
			tLabel.setText((CharSequence)stageDict.objectForKey("name"));
			tLabelBG.setImageResource(getLabelResource());
			// Fixed ID so the label can anchor to its background; each marker is its own
			// RelativeLayout, so the repeated ID resolves within that marker.
			tLabelBG.setId(0x600D);
			
			// The tag carries the stage ID to stageOnClick; the ID lets the label background sit
			// BELOW the button.
			tButton.setTag(Integer.parseInt(key));
			tButton.setId(Integer.parseInt(key));
			tButton.setEnabled(enable);
			
			final RelativeLayout.LayoutParams mappt_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The button is the icon's pixel size times the image scale, and the lock is 60% of
			// that.
			RelativeLayout.LayoutParams btn_lp = new RelativeLayout.LayoutParams((int)(btnDrawable.getBitmap().getWidth() * imgScale.width), (int)(btnDrawable.getBitmap().getHeight() * imgScale.height));
			RelativeLayout.LayoutParams label_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams labelbg_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams lock_lp = new RelativeLayout.LayoutParams((int)(btnDrawable.getBitmap().getWidth() * imgScale.width * 0.6f), (int)(btnDrawable.getBitmap().getHeight() * imgScale.height * 0.6f));
			
			mappt_lp.addRule(RelativeLayout.ALIGN_LEFT, R.id.ui_mapview_bg);
			mappt_lp.addRule(RelativeLayout.ALIGN_TOP, R.id.ui_mapview_bg);
			// Stage x/y are in game units and become pixel margins from the background's top-left
			// corner.
			CGPoint dstpt = GameUnit.relativePixelFromUnit(CGPoint.make(((NSNumber)stageDict.objectForKey("x")).intValue(), ((NSNumber)stageDict.objectForKey("y")).intValue()));
			mappt_lp.setMargins((int)dstpt.x, (int)dstpt.y, 0, 0);
			
			labelbg_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			labelbg_lp.addRule(RelativeLayout.BELOW, tButton.getId());
			// The -20 top margin pulls the label background 20 pixels up over the button's bottom
			// edge.
			labelbg_lp.setMargins(0, -20, 0, 0);
			
			label_lp.addRule(RelativeLayout.ALIGN_BOTTOM, 0x600D);
			label_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0x600D);
			label_lp.setMargins(40, 0, 0, 4);
			
			lock_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			tMapPoint.addView(tButton, btn_lp);
			tMapPoint.addView(tLabelBG, labelbg_lp);
			tMapPoint.addView(tLabel, label_lp);
			// A locked stage also has its button disabled above, so only unlocked stages respond
			// to clicks.
			if(!enable) {
				tMapPoint.addView(tLockIco, lock_lp);
			}
			
			tButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stageOnClick(v);
				}
			});
			
			// Views are built here, but attaching them to the scroll content is posted to the
			// UI-thread handler.
			mUIThreadHandler.post(new Runnable() {
				@Override
				public void run() {
					mMapScrollContent.addView(tMapPoint, mappt_lp);
				}
				});
		}
		
		if(rootViewController != null) {
			rootViewController.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The banner is shown at the top once all markers have been queued.
					rootViewController.showBannerAdView(BANNER_POSITION.TOP, false);
				}
			});
		}
	}
	
	@Override
	protected void stageOnClick(View sender) {
		playClickSound();
		DCProfile profile = DCProfileManager.sharedManager().getCurrentProfile();
		if(profile != null) {
			// The tag was set to an Integer in loadMap; without a current profile no stage ID is
			// saved, but the state change still happens.
			int dnaID = ((Integer)sender.getTag()).intValue();
			profile.dict().setObject(NSNumber.numberWithInt(dnaID), "currentStageDNAID");
		}
		showStageView();
	}
	protected void showStageView() {
		if(rootViewController != null) {
			// Requests the loading state and hides the banner before leaving the map.
			rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_LOADING_STATE);
			rootViewController.hideBannerAdView(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Other keys go to the superclass; BACK returns true so it is not handled further.
		if(keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, msg);
		backOnClick(this);
		return true;

	}
}

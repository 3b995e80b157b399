/*
 * Adapts the base stage view controller for this game: after the base inflation it hides the
 * change labels, dim filter and game menu, and wires the report button. The report button toggles
 * between pausing the stage to show results and resuming it to hide them, guarded by
 * mReportDisabled. Pause, purchase and report overlays show a bottom banner ad and hide it when
 * they close, and several actions play sound effects. The report is filled in two steps:
 * showReportView finds its child views and detaches the next-stage view, then setReportView fills
 * in the numbers and reattaches that view only when a next stage exists.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgt.CHANGE_STYLE;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.STAGEVIEW_BTN_TYPE;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;
import com.velvovan.utilities.BANNER_POSITION;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class FruitStageViewController extends StageViewController
{
	private TextView mChangeMoneyLabel;
	private TextView mChangeScoreLabel;
	private View mDimFilter;
	private Button mShowReportButton;
	/**
	 * Set while a report toggle is in progress so repeated taps are ignored until the posted
	 * runnable clears it.
	 */
	private boolean mReportDisabled;
	
	private TextView mReportTodayMoneyLabel;
	private TextView mReportTodayScoreLabel;
	private TextView mReportTodayExpLabel;
	private TextView mReportNextLevelExpLabel;
	private TextView mReportPerfectProductLabel;
	private TextView mReportNormalProductLabel;
	private TextView mReportWastedProductLabel;
	private TextView mReportNextLevelStageLabel;
	private ImageView mReportPerfectImageView;
	private ImageView mReportReqStageImageView;
	/**
	 * Package-private so ReportLevelUpAnimationListener and ReportLevelUpStartRunnable can show,
	 * hide and animate it.
	 */
	View mReportLevelUpImageView;
	/**
	 * Looked up in showReportView along with the other report views below.
	 */
	private View mReportReqExpView;
	private View mReportReqStageView;
	/**
	 * Parent that mReportReqStageView is removed from in showReportView and added back to in
	 * setReportView or releaseReportView.
	 */
	private ViewGroup mReportReqStageViewParent;
	/**
	 * Reset to false by hideReportView.
	 */
	boolean mWillShowRating;

	public FruitStageViewController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FruitStageViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FruitStageViewController(Context context) {
		super(context);
	}

	@Override
	protected void inflateView() 
	{
		// Runs the base inflation first, then looks up the views below.
		super.inflateView();
		// Each inflation starts with report taps accepted.
		mReportDisabled = false;
		mChangeMoneyLabel = (TextView) findViewById(R.id.stage_change_money);
		mChangeScoreLabel = (TextView) findViewById(R.id.stage_change_score);
		mChangeMoneyLabel.setVisibility(View.INVISIBLE);
		mChangeScoreLabel.setVisibility(View.INVISIBLE);
		mDimFilter = findViewById(R.id.stage_dim_filter_view);
		mDimFilter.setVisibility(View.INVISIBLE);
		mShowReportButton = (Button) findViewById(R.id.stage_report_button);
		mShowReportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				reportOnClick(v);
			}
		});
		View menuView = findViewById(R.id.stage_gamemenu_view);
		menuView.setVisibility(View.GONE);
	}
	
	@Override
	public void viewFirstLoad() 
	{
		super.viewFirstLoad();
	}

	@Override
	public void viewWillAppear() 
	{
		super.viewWillAppear();
		// Puts the banner back when the view reappears while a report or purchase overlay is still
		// open.
		if( mReportView != null || mPurchaseView != null )
			rootViewController.showBannerAdView(BANNER_POSITION.BOTTOM, false);
	}
	
	@Override
	public void pause() 
	{
		// Only pauses the stage; no pause view is shown here.
		mStage.pauseGame();
	}
	
	/**
	 * Does not resume the stage itself; it only closes an open pause view, passing false for
	 * backResume.
	 */
	public void resume()
	{
		if ( mPauseView != null )
			hidePauseView(false);
	}
	
	@Override
	public void updateGamePointLabel() 
	{
		super.updateGamePointLabel();
		// Casts the root controller to PrettyPetTycoonActivity so the activity's own point display
		// is updated too.
		if ( rootViewController != null )
			((PrettyPetTycoonActivity) rootViewController).updateGamePoint();
	}
	
	@Override
	public void overAllGamePointDidChange() 
	{
		super.overAllGamePointDidChange();
	}
	
	@Override
	public void setTime(float time) 
	{
		super.setTime(time);
	}

	@Override
	public void reportOnClick(Object sender)//Report button pressed
	{
    	// Check and set happen under one lock so only one tap starts a toggle.
    	synchronized (this) 
		{
    		if( mReportDisabled )
    			return;
    		
    		mReportDisabled = true;

		}
    	
    	// Acts only when there is no report view or its animation has finished; otherwise the tap
    	// is dropped and the guard released.
    	if (mReportView == null || mReportView.getAnimation() == null || mReportView.getAnimation().hasEnded())
    	{
			// A paused stage means the report is open: re-enable pause, resume the stage, then
			// hide the report on a later UI pass.
			if( mStage.isPausingGame() )
			{
				setPauseButtonEnabled(true);
				mStage.resumeGame();
				this.post(new Runnable() { 
					
					@Override
					public void run() 
					{
						hideReportView();
						synchronized (this) 
						{
							mReportDisabled = false;
						}
					}
				});
			}
			else
			{
				// Otherwise pause the stage and display the result, then wire the report's OK
				// button and disable pause in a posted runnable.
				mStage.pauseGame();
		    	if( mReportOKButton != null )
		    	{
		    		mReportOKButton = null;
		    	}
				
				mStage.displayResult();
				this.post(new Runnable() { 
					
					@Override
					public void run() 
					{
						// The OK button calls this same method by name through reflection, so
						// renaming reportOnClick breaks closing the report.
						setReportViewButton(STAGEVIEW_BTN_TYPE.STAGEVIEW_BTN_OK,FruitStageViewController.this,"reportOnClick");
						setPauseButtonEnabled(false);
						synchronized (this) 
						{
							mReportDisabled = false;
						}
					}
				});
			}
    	}
    	else
    		mReportDisabled = false;
	}
	
	@Override
	public void hideTransferPointView()
	{
		super.hideTransferPointView();
		SoundEngine.sharedManager().playSoundEffect("click.wav");
		// Closing the transfer view also hides the banner.
		rootViewController.hideBannerAdView(false);
	}
	
	public void updateDimFilter(float time,boolean hasFin)
	{
	}
	
	public void setExpPercent(float percent, boolean animated)
	{
	}

	public void showChangeMoney(String text, CHANGE_STYLE style)
	{
	}
	
	public void showChangeScore(String text, CHANGE_STYLE style)
	{
	}

	@Override
	public void showPauseView(boolean showTransferPointButton)
	{
		SoundEngine.sharedManager().playSoundEffect("purchase.wav");
		super.showPauseView(showTransferPointButton);
		rootViewController.showBannerAdView(BANNER_POSITION.BOTTOM, false);
	}
	
	@Override
	public void hidePauseView(boolean backResume)
	{
		super.hidePauseView(backResume);
		rootViewController.hideBannerAdView(false);
	}
	
	@Override
	public void showPurchaseView()
	{
		SoundEngine.sharedManager().playSoundEffect("purchase.wav");
		super.showPurchaseView();
		// Looked up after the base call, which leaves mPurchaseView set.
		mPurchaseGamePointLabel = (TextView) mPurchaseView.findViewById(R.id.ui_purchase_pp_display);
		
		// Replaces the buy button's listener so it opens the activity's in-app purchase view.
		mPurchaseBuyPointButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ( rootViewController != null )
				{
					SoundEngine.sharedManager().playSoundEffect("click.wav");
					((PrettyPetTycoonActivity) rootViewController).showInAppPurchaseView();
				}
			}
		});
		mPurchaseTransferPointButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				SoundEngine.sharedManager().playSoundEffect("click.wav");
				transferPointOnClick(v);
			}
		});
		// Needs rootViewController to be non-null, as showBanner does not check it.
		showBanner();
	}
	
	@Override
	public void hidePurchaseView()
	{
		super.hidePurchaseView();
		SoundEngine.sharedManager().playSoundEffect("click.wav");
		hideBanner();
	}
	
	@Override
	public void showPrepareView() 
	{
		super.showPrepareView();
    }
	
	@Override
	public void setPrepareViewButton(STAGEVIEW_BTN_TYPE type,Object target,String selectorname)
	{
		final Object ctarget = target;
		try 
		{
			// getMethod finds only public methods taking one Object; the lookup runs before the
			// switch, so a missing method aborts every button type, including the ones passed to
			// the base.
			final Method m = target.getClass().getMethod(selectorname, Object.class);
			
			switch( type )
			{
			// The map button calls the named method with the clicked view as its argument.
			case STAGEVIEW_BTN_MAP:
				if( mMapButton != null )
				{
					mMapButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							try {
								m.invoke(ctarget, v);
							} catch (IllegalArgumentException e) {
								Log.wtf("StageViewController", "this should not happen. Fix it please");
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								Log.e("StageViewController", "attempted invocation of private/protected scope method");
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					});
				}
				break;
			// Other button types keep the base behaviour.
			default:
				super.setPrepareViewButton(type, target, selectorname);
				break;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void showNewDayView()
	{
		// Inflated lazily and centred in the interface view; reused while it is still attached.
		if (mNewDayView == null) 
		{
	    	LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	mNewDayView = layoutInflater.inflate(GameSetting.AutoLayout("newdayview"), null);
	    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	mInterfaceView.addView(mNewDayView,lp);
		}
		// Fade in, hold, then fade out and remove the view
		AlphaAnimation a1 = new AlphaAnimation(0.0f,1.0f);
		AlphaAnimation a2 = new AlphaAnimation(1.0f,0.0f);
		// Fades in over 0 to 300 ms, holds, then fades out from 1500 to 1800 ms.
		a1.setDuration(300);
		a2.setDuration(300);
		a2.setStartOffset(1500);
		a2.setAnimationListener(new Animation.AnimationListener() 
		{
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// Removal waits a further 100 ms, and nulling the field makes the next call
				// inflate a fresh view.
				mUIThreadHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() 
					{
						if (mNewDayView != null)
						{
							mNewDayView.clearAnimation();
							mInterfaceView.removeView(mNewDayView);
							mNewDayView = null;
						}
					}
				}, 100);
			}
		});
		// false lets each animation keep its own interpolator; fill-after holds alpha at 0 until
		// the view is removed.
		AnimationSet as1 = new AnimationSet(false);
		as1.addAnimation(a1);
		as1.addAnimation(a2);
		as1.setFillAfter(true);
		mNewDayView.startAnimation(as1);
	}
	
	@Override
	public void showReportView(boolean showLevelUpImage) 
	{
    	super.showReportView(showLevelUpImage);
    	
        // Looked up after the base call, which leaves mReportView set.
        mReportLevelUpImageView = mReportView.findViewById(R.id.ui_report_lv_up);
        mReportReqStageView = mReportView.findViewById(R.id.ui_report_stagereq);
        mReportReqStageViewParent = (ViewGroup) mReportView.findViewById(R.id.ui_report_lvreq_group);
        mReportTodayMoneyLabel = (TextView) mReportView.findViewById(R.id.ui_report_money_txt);
        mReportTodayScoreLabel = (TextView) mReportView.findViewById(R.id.ui_report_score_txt);
        mReportTodayExpLabel = (TextView) mReportView.findViewById(R.id.ui_report_exp_txt);
        mReportPerfectProductLabel = (TextView) mReportView.findViewById(R.id.ui_report_perfect_txt);
        mReportNormalProductLabel = (TextView) mReportView.findViewById(R.id.ui_report_good_txt);
        mReportWastedProductLabel = (TextView) mReportView.findViewById(R.id.ui_report_failed_txt);
        mReportNextLevelExpLabel = (TextView) mReportView.findViewById(R.id.ui_report_expreq_txt);
        mReportPerfectImageView = (ImageView) mReportView.findViewById(R.id.ui_report_perfect_icon);
        mReportReqExpView = mReportView.findViewById(R.id.ui_report_expreq);
        mReportNextLevelStageLabel = (TextView) mReportView.findViewById(R.id.ui_report_stagereq_txt);
        mReportReqStageImageView = (ImageView) mReportView.findViewById(R.id.ui_report_stagereq_thumb);
        
        // Detached until setReportView has a next stage to show
        mReportReqStageView.setVisibility(View.INVISIBLE);
        // Detached on every show; setReportView adds it back only when a next stage is given.
        mReportReqStageViewParent.removeView(mReportReqStageView);
        mReportReqStageViewParent.invalidate();
        
        if (showLevelUpImage)
        	mReportLevelUpImageView.setVisibility(View.VISIBLE);
        else
        	mReportLevelUpImageView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Expects showReportView to have run first so the labels are found and the next-stage view is
	 * detached.
	 */
	public void setReportView(int todayMoney,int todayScore,int todayExp,int perfect,int normal,int wasted,int nextExp,NSDictionary nextstage)
	{
		mReportTodayMoneyLabel.setText(Integer.toString(todayMoney));
		mReportTodayScoreLabel.setText(Integer.toString(todayScore));
		mReportTodayExpLabel.setText(Integer.toString(todayExp));
		mReportPerfectProductLabel.setText(Integer.toString(perfect));
		mReportNormalProductLabel.setText(Integer.toString(normal));
		mReportWastedProductLabel.setText(Integer.toString(wasted));

		// A negative nextExp means no further level, so "Coming soon" is shown instead of a
		// number.
		if (nextExp >= 0)
			mReportNextLevelExpLabel.setText("EXP "+Integer.toString(nextExp));
		else
			mReportNextLevelExpLabel.setText("Coming soon");
		
		// Shown only when every product was perfect and there was at least one: perfect 3, normal
		// 0, wasted 0 shows it; 3, 1, 0 hides it.
		if( perfect > 0 && normal == 0 && wasted == 0 )
		{
			mReportPerfectImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			mReportPerfectImageView.setVisibility(View.INVISIBLE);
		}
		
		if( nextstage == null )
		{
			mReportReqStageView.setVisibility(View.INVISIBLE);
			//there is no next stage
		}
		else
		{
			mReportReqStageView.setVisibility(View.VISIBLE);
			// addView needs the view to have no parent, which holds after showReportView removed
			// it.
			mReportReqStageViewParent.addView(mReportReqStageView);
			mReportReqStageViewParent.invalidate();
			
			// Only the first entry (stage name -> required level) is shown
			Iterator<Object> iter = nextstage.allKeys().iterator();
			if( iter.hasNext() ){
				String dnaname = (String)iter.next();
				// The entry's value must be an NSNumber holding the required level.
				int reqlv = ((NSNumber)nextstage.objectForKey(dnaname)).intValue();
				
				// A required level of 0 or less leaves the thumbnail and label as they were.
				if( reqlv > 0 )
				{
					NSDictionary stagedict = PrettyManager.sharedManager().getDNADict("StageDNA.plist");
					String imgresname = (String) stagedict.getData("DNADict/"+dnaname+"/img");
					if( imgresname != null )
					{
						// Resolved as an asset under the image folder; if it cannot be opened the
						// error is logged and the old image stays.
						imgresname = GameSetting.getAssetPath("image", imgresname);
						try
						{
							BitmapDrawable btnDrawable = new BitmapDrawable(getResources(),getContext().getAssets().open( imgresname ) );
							btnDrawable.setGravity(Gravity.FILL);
							mReportReqStageImageView.setImageDrawable( btnDrawable );
						}
						catch( IOException e )
						{
							Log.e("FruitStageViewController","Missing stage icon:"+imgresname);
						    e.printStackTrace();
						}
					}
					
					String name = (String) stagedict.getData("DNADict/"+dnaname+"/name");
					if( name != null )
					{
						// A stage named N with reqlv 3 shows "N Level 3".
						mReportNextLevelStageLabel.setText(name+" Level "+reqlv);
					}
				}
			}
		}
	}
	
	@Override
	public void hideReportView()
	{
		super.hideReportView();
		// Closing the report also hides the banner.
		hideBanner();
		if( mWillShowRating )
		{
			if( rootViewController != null )
			{
			}
			mWillShowRating = false;
		}
	}
	
	@Override
	public void releaseReportView()
	{
		if( mReportReqStageView != null && mReportReqStageView.getParent() == null )
		{
			// Reattach the detached view before the base class releases the report view
			this.post(new Runnable() {
								
					@Override
					public void run() 
					{
						// Checked again because the view may have been reattached before this
						// runnable ran; in this branch the base release also waits for the UI
						// pass.
						if( mReportReqStageView != null && mReportReqStageView.getParent() == null )//recheck
						{
							mReportReqStageViewParent.addView(mReportReqStageView);
							mReportReqStageViewParent.invalidate();
						}
						FruitStageViewController.super.releaseReportView();
					}
			});
		}
		else
		{
			super.releaseReportView();
		}
	}
	
	@Override
	public void showTransferPointView()
	{
		super.showTransferPointView();
		// The base view may have no such button, so the listener is set only when it exists.
		if ( mTransferBuyPetPoints != null )
		{
			mTransferBuyPetPoints.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if ( rootViewController != null )
					{
						SoundEngine.sharedManager().playSoundEffect("click.wav");
						((PrettyPetTycoonActivity) rootViewController).showInAppPurchaseView();
					}
				}
			});
		}
	}
	
	@Override
	public void playTransferAnimation()
	{
		// Only plays a sound; the base animation is not run.
		SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");
	}
	
	public void showBanner(){
		rootViewController.showBannerAdView(BANNER_POSITION.BOTTOM, false);
	}
	
	public void hideBanner(){
		rootViewController.hideBannerAdView(false);
	}
	
	/**
	 * Closes overlays in priority order: transfer, purchase, report, pause, prepare. With none
	 * open it quits the game. Only Back is handled and consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Keys other than Back go to the base handler.
		if( keyCode != KeyEvent.KEYCODE_BACK )
			return super.onKeyDown(keyCode, event);
		if( mTransferPointView != null )
		{
			hideTransferPointView();
		}
		else
		if( mPurchaseView != null )
		{
			hidePurchaseView();
		}
		else
		if( mReportView != null )
		{
			// Closing a report while paused releases the report-tap guard.
			if( mStage.isPausingGame() )
				mReportDisabled = false;
			// An endable stage moves on to the next day; otherwise the pause button is re-enabled
			// and play resumes.
			if ( mStage.isStageEndable() )
				mStage.stageNextDay();
			else
			{
				setPauseButtonEnabled(true);
				mStage.resumeGame();
			}
			hideReportView();
		}
		else
		if( mPauseView != null )
		{
			if( mStage.isPausingGame() )
				mStage.resumeGame();
			hidePauseView(false);
		}
		else
		{
			if( mPrepareView != null )
			{
				hidePrepareView();
			}
			else
				mStage.quitGame();
		}
		// Back is reported as handled in every branch.
		return true;
	}
}

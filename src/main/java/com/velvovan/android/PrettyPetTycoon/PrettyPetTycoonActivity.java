/*
 * Hosts the game: on creation it sets up game settings, preference storage and sound, and
 * subscribes updateGamePoint to game-point change notifications. gotoNextProgramState replaces the
 * single sub view controller according to the pending nextProgramState, shifts the state history
 * and fades the new controller in. A game-point purchase overlay is built on demand by
 * showInAppPurchaseView and torn down by hideInAppPurchaseView, either from its close button or
 * the Back key; mInAppPurchaseView being non-null is the shared sign that the overlay is showing.
 * initIAPCallback registers two Muneris callbacks: one reports failed purchases to analytics, the
 * other grants received product quantities as game points and shows an alert.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.Localization;
import com.velvovan.dcgt.MunerisWrapper;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.inapp.InAppPurchaseManager;
import com.velvovan.dcgt.inapp.InAppPurchasePackage;
import com.velvovan.dcgt.stage.StageViewController;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;
import com.velvovan.dcgt.storage.DataManager;
import com.velvovan.gamepointmanager.GamePointManager;
import com.velvovan.iPhoneToAndroid.AutoClass;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSObject;
import com.velvovan.iPhoneToAndroid.UIAlertView;
import com.velvovan.sound.SoundEngine;
import com.velvovan.utilities.BANNER_POSITION;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import muneris.android.Muneris;
import muneris.android.virtualstore.ProductMessage;
import muneris.android.virtualstore.ProductMessageCallback;
import muneris.android.virtualstore.ProductPackage;
import muneris.android.virtualstore.ProductPackageBundle;
import muneris.android.virtualstore.PurchaseStatusCallback;
import muneris.android.virtualstore.exception.VirtualStoreException;
import muneris.android.virtualstore.exception.VirtualStorePurchaseCancelledException;

public class PrettyPetTycoonActivity extends RootActivity
{
	/**
	 * Non-null only while the overlay is attached; showInAppPurchaseView uses it to avoid building
	 * a second overlay, and onKeyDown uses it to decide who handles Back.
	 */
	private View mInAppPurchaseView; 
	private TextView mInAppGamePointLabel;
	private Button mInAppCloseButton;
    private Button mInAppPkg1AButton;
    private Button mInAppPkg1BButton;	
    private Button mInAppPkg2AButton;
    private Button mInAppPkg2BButton;
    private Button mInAppPkg3AButton;
    private Button mInAppPkg3BButton;
    private Button mInAppPkg4AButton;
    private Button mInAppPkg4BButton;
    private Button mEarnPPButton;
    private String mTestPayload;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		FruitGameSetting.init(this);
		super.onCreate(savedInstanceState);
		
		// getPreferences gives preferences private to this activity, so DataManager reads and
		// writes under this activity's own preference file.
		DataManager.setSharedPreferencesReference(getPreferences(MODE_PRIVATE));
		
		SoundEngine.init(this);
		
		// The handler is named by the string "updateGamePoint", so that method must keep this
		// exact name for the notification to reach it.
		NSNotificationCenter.defaultCenter().addObserver(this, "GamePointDidChangeNotification", "updateGamePoint", null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  // Returning false here and in onPrepareOptionsMenu keeps Android from showing any options
	  // menu.
	  return false;
	}
	  
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onPause() {
	    super.onPause();
	    
	    SoundEngine.sharedManager().suspendMusicTrack();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Only a stage controller is resumed here; other controllers just get the music resumed
	    // below.
	    if (mSubViewController instanceof StageViewController)
	    {
	      Log.d("StageViewController", "on resume");
	      ((FruitStageViewController)mSubViewController).resume();
	    }
	    
	    SoundEngine.sharedManager().resumeMusicTrack();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Sound effects and music are released only here, after the activity itself is torn down.
	    SoundEngine.sharedManager().releaseSoundEffectPool();
	    SoundEngine.sharedManager().stopMusicTrack();
	}
	
	@Override
	public void gotoNextProgramState()
	{
	    // The transition flag is cleared first, even when no state change is pending.
	    mInTransition = false;
	    
	    // PROGRAM_NONE_STATE means nothing is queued, so the current controller stays in place.
	    if (nextProgramState != PROGRAM_STATE.PROGRAM_NONE_STATE)
	    {
	        removeSubViewController();
	        
			try 
		      {
		        switch (nextProgramState)
		        {
		          case PROGRAM_TITLE_STATE:
		        	  showMenuWithTitle();
		        	  break;
		          case PROGRAM_MAINMENU_STATE:
		        	  showMenu();	        
		              break;
		          case PROGRAM_MAP_STATE:
		            // Free previous View Controller
		            removeSubViewController();
		            // The controller class is given by a string, so moving or renaming it is not
		            // caught at compile time.
		            mSubViewController = (StandardViewController)AutoClass.newInstance("com.velvovan.android.PrettyPetTycoon.FruitMapViewController", this);
		            mSubViewController.setRootViewController(this);        
		            break;
		          case PROGRAM_LOADING_STATE:
		        	// Loading and stage screens both drop the banner ad before their controller is
		        	// built.
		        	clearBannerAdView();
		        	loadingView();
		        	break;
		          case PROGRAM_STAGE_STATE:	      
		        	clearBannerAdView();	  
		            // Free previous View Controller
		        	removeSubViewController();		        		                	
		            mSubViewController = (StandardViewController)AutoClass.newInstance("com.velvovan.android.PrettyPetTycoon.FruitStageViewController", this); 
		        	mSubViewController.setRootViewController(this);
		        	break;
		        }
	        
		      } catch (SecurityException e) {
		          e.printStackTrace();
		      } catch (IllegalArgumentException e) {
		          e.printStackTrace();
		      }
		      
	        // Set up state information
		      prevProgramState = curProgramState;
		      curProgramState  = nextProgramState;
		      nextProgramState = PROGRAM_STATE.PROGRAM_NONE_STATE;	      	    

	      // Every state that built a controller, including the menu and loading helpers, ends up
	      // attached and faded in here.
	      if (mSubViewController != null)
	      {
	        // Add the new viewController to the main UI.
	          getRootUIView().addView(mSubViewController);
	        
	          // Do the smooth transition
	          fadeInSubViewController();
	      }
	    }    
	}
	
	@Override
	public void showMenuWithTitle()
	{ 	
	  // Free previous View Controller
	  removeSubViewController();
	  
	  // Title and main menu share FruitMenuViewController; they differ only in whether the title
	  // view is shown or hidden.
	  mSubViewController = (StandardViewController)AutoClass.newInstance("com.velvovan.android.PrettyPetTycoon.FruitMenuViewController", this); 
	  mSubViewController.setRootViewController(this);
	  ((FruitMenuViewController)mSubViewController).showTitleView();
	}
	
	@Override
	public void showMenu()
	{ 	
	  // Free previous View Controller
	  removeSubViewController();
	  
	  mSubViewController = (StandardViewController)AutoClass.newInstance("com.velvovan.android.PrettyPetTycoon.FruitMenuViewController", this); 
	  mSubViewController.setRootViewController(this);
	  ((FruitMenuViewController)mSubViewController).hideTitleView();
	}
	
	@Override
	public void loadingView()
	{
	  // Free previous View Controller
	  removeSubViewController();
	  
	  // Reset the passedLoadingScreen to false;
	  setPassedLoadingScreen(false);
	  
	  // The passed-loading flag is reset just before this controller is built, so each loading
	  // screen starts from false.
	  mSubViewController = (StandardViewController)AutoClass.newInstance("com.velvovan.android.PrettyPetTycoon.FruitLoadingViewController", this); 
	  mSubViewController.setRootViewController(this);
	}
	
	@Override
	public void showInAppPurchaseView()
	{
		// A call while the overlay is already showing does nothing.
		if (mInAppPurchaseView == null)
	    {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflating against the root without attaching lets the layout's params resolve; the
			// view is then added by hand with params that centre it.
			mInAppPurchaseView = inflater.inflate(R.layout.gamepointpurchaseview, getRootUIView(), false);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			getRootUIView().addView(mInAppPurchaseView, lp);
			
			mInAppGamePointLabel = (TextView) mInAppPurchaseView.findViewById(R.id.ui_inapp_pp_display);
			mInAppCloseButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_close_btn);	
			mInAppPkg1AButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg1a);
			mInAppPkg1BButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg1b);
			mInAppPkg2AButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg2a);
		    mInAppPkg2BButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg2b);
			mInAppPkg3AButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg3a);
		    mInAppPkg3BButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg3b);
			mInAppPkg4AButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg4a);
		    mInAppPkg4BButton = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_btn_pkg4b);  
		    mEarnPPButton     = (Button) mInAppPurchaseView.findViewById(R.id.ui_inapp_earn_btn);
		 
		    // The purchase loading cover starts hidden; hideLoadingScreen hides it again later.
		    mInAppPurchaseLoadingScreen = (Button) mInAppPurchaseView.findViewById(R.id.ui_iap_loading);	
		    mInAppPurchaseLoadingScreen.setVisibility(View.GONE);
		    // The label only exists from here on, so the points are filled in now rather than
		    // waiting for the next change notification.
		    updateGamePoint();
		    			
			mInAppCloseButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) 
				{
					hideInAppPurchaseView();
					Log.d("test", "hide");
				}
			});
	
			// One listener serves all eight buttons, mapping each A/B pair to the same package
			// number 1 to 4.
			View.OnClickListener pkgClickListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) 
				{
					if (v == mInAppPkg1AButton ||
							v == mInAppPkg1BButton)
					{
						purchaseOnClick(1);
					}
					else if (v == mInAppPkg2AButton ||
					     v == mInAppPkg2BButton)
					{
						purchaseOnClick(2);
					}
					else if (v == mInAppPkg3AButton ||
					     v == mInAppPkg3BButton)
					{
						purchaseOnClick(3);
					}
					else if (v == mInAppPkg4AButton ||
					     v == mInAppPkg4BButton)
					{
						purchaseOnClick(4);
					}
				}
				
			};
			
			// Muneris Earn Point 
			if (MunerisWrapper.hasTakeover("offers") == true)
			{
				mEarnPPButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						 
						SoundEngine.sharedManager().playSoundEffect("click.wav");
						MunerisWrapper.reportAppEvent("offers");
					}
				});
			}
			else
			{
				mEarnPPButton.setVisibility(View.GONE);
			}
			
		    mInAppPkg1AButton.setOnClickListener(pkgClickListener);
		    mInAppPkg1BButton.setOnClickListener(pkgClickListener);		  
		    mInAppPkg2AButton.setOnClickListener(pkgClickListener);
		    mInAppPkg2BButton.setOnClickListener(pkgClickListener);
		    mInAppPkg3AButton.setOnClickListener(pkgClickListener);
		    mInAppPkg3BButton.setOnClickListener(pkgClickListener);
		    mInAppPkg4AButton.setOnClickListener(pkgClickListener);
		    mInAppPkg4BButton.setOnClickListener(pkgClickListener);
		    
		    // While the overlay is open the banner sits at the top.
		    showBannerAdView(BANNER_POSITION.TOP, false);
	    }
	}
	
	/**
	 * Expects the overlay to be showing; the close button and onKeyDown, its two callers here,
	 * only reach it in that state.
	 */
	public void hideInAppPurchaseView()
	{		
		SoundEngine.sharedManager().playSoundEffect("click.wav");
		
		mInAppPurchaseView.setVisibility(View.GONE);
		mInAppPurchaseView.clearAnimation();
		getRootUIView().removeView(mInAppPurchaseView);
		// Clearing the reference returns to the not-showing state that showInAppPurchaseView and
		// onKeyDown check.
		mInAppPurchaseView = null;
		mInAppGamePointLabel = null;
		mInAppCloseButton = null;
		mInAppPkg1AButton = null;
		mInAppPkg1BButton = null;		
		mInAppPkg2AButton = null;
		mInAppPkg2BButton = null;
		mInAppPkg3AButton = null;
		mInAppPkg3BButton = null;		
		mInAppPkg4AButton = null;
		mInAppPkg4BButton = null;
		
		// On the title or main menu the top banner is restored; on every other screen it is
		// hidden.
		if (curProgramState != PROGRAM_STATE.PROGRAM_MAINMENU_STATE &&
			curProgramState != PROGRAM_STATE.PROGRAM_TITLE_STATE)
		  hideBannerAdView(false);
		else
		  showBannerAdView(BANNER_POSITION.TOP, false);
	}
	
	public void purchaseOnClick(int packageID)
	{
		// Example: package 3 requests the product id "product3".
		MunerisWrapper.purchaseProductPackage("product" + Integer.toString(packageID));
	}
	
	public void updateGamePoint()
	{
		// The points are read on the calling thread, while the label is set on the UI thread
		// because this can run from a notification.
		final String gp = Integer.toString(GamePointManager.sharedManager().gamePoint());
		
		runOnUiThread(new Runnable()
        {
			public void run() {
				// The overlay may have been closed before the runnable executes, leaving the label
				// null.
				if (mInAppGamePointLabel != null)
				  mInAppGamePointLabel.setText(gp);
			};
        });
	}
	
	public void hideLoadingScreen()
	{
		if (mInAppPurchaseLoadingScreen != null)
		    mInAppPurchaseLoadingScreen.setVisibility(View.GONE);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	      // Back first closes the overlay, then goes to the current sub controller, and only
	      // otherwise falls to the default behaviour.
	      if (keyCode == KeyEvent.KEYCODE_BACK )
	      {
	    	  if (mInAppPurchaseView != null)
	    	  {
	    		  hideInAppPurchaseView();
	    		  return true;
	    	  }    	  
		      else if (mSubViewController != null)
		      {
		    	return mSubViewController.onKeyDown(keyCode, event);
		      }
	      }
	      return super.onKeyDown(keyCode, event);
	}
	
	public void initIAPCallback()
	{
		PurchaseStatusCallback statusCallback = new PurchaseStatusCallback()
		{
		     @Override
		     public void onProductPackagePurchase(ProductPackage productPackage, VirtualStoreException err) 
		     {
		    	// A successful purchase is only logged here; points are granted solely by the
		    	// product message callback below.
		    	if(err == null)
		    	{	
		    		Log.i("MunerisPurchase", "PurchaseComplete");
		    	}
		    	else if (err instanceof VirtualStorePurchaseCancelledException) 
		    	{
		    		// Purchase is cancelled
		    		Log.i("MunerisPurchase", "PurchaseCancel");
		    	}
		    	else
		    	{
		    		Log.i("MunerisPurchase", "PurchaseFail");
		    		Log.i("MunerisPurchase", err.toString());
		    		
		    		String desc = "";
		    		
				    try
		            {
						InAppPurchasePackage selectedPackage = null;
						// The package id must parse as an integer to find the package's points; a
						// non-numeric id such as "product2" lands in the NumberFormatException
						// branch and is used as the description itself.
						selectedPackage = InAppPurchaseManager.sharedManager().getInAppPurchasePackage(Integer.parseInt(productPackage.getPackageId()));		   
						
						if (selectedPackage != null)
				            desc = String.format("%s", Integer.toString(selectedPackage.points));
		            }
		            catch (NumberFormatException e)
		            {
		            	desc = productPackage.getPackageId();
		            }
		            catch (Exception e)
		            {
		            	e.printStackTrace();
		            }
				    
				    if (desc != "")
				    {
					    // Record to the analytic
					    Map<String, String> para = new HashMap<String, String>();

					    // Example: a package worth 500 points is recorded as "500 " followed by
					    // the currency name.
					    para.put("Package Dismissed", desc + " " + InAppPurchaseManager.sharedManager().getCurrencyName());
					    MunerisWrapper.reportAppEvent("MunerisInApp", para);			
				    }
		    	}
		     }
		     
		     @Override
		     public void onProductPackagesRestore(List<ProductPackage> productPackage, VirtualStoreException err) 
		     {		    	 
		     }
		};
		// The status and message callbacks are registered separately, one setCallback call each.
		Muneris.setCallback(statusCallback);
		
		ProductMessageCallback messageCallback = new ProductMessageCallback() 
		{
			@Override
			public void onProductMessageReceive(ProductMessage msg) 
			{ 
				Log.i("MunerisProductMessage", "onProductMessageReceive");
				String alertTitle,alertMessage;
				// Grant the received product bundles and inform the user
				Iterator<ProductPackageBundle> itr = msg.getProductPackageBundles().iterator();
				String text = msg.getText("");
				String source = msg.getSource();
				while (itr.hasNext()) 
				{
					ProductPackageBundle b = itr.next();
					
					String productId = b.getProduct().getProductId();
					int qty = b.getQuantity();
					Log.i("MunerisProductMessage", "Quantity:"+Integer.toString(qty));
					Log.i("MunerisProductMessage", "Product:"+productId);
					
					// Update Game Point
					GamePointManager.sharedManager().addGamePoint(qty);
					
					SoundEngine.sharedManager().playSoundEffect("moneyUp.wav");	
					
					// Messages whose source is "iap" get the purchase-complete alert; any other
					// source is treated as an offer.
					if (source.equals("iap"))
					{
						alertTitle = Localization.localizingLabel("IAP_RECEIVED_TITLE");
						// A localized result equal to its own key is taken as untranslated, and
						// the title falls back to the Android string resource.
						if (alertTitle.equals("IAP_RECEIVED_TITLE"))
						  alertTitle = GameSetting.getContext().getString(GameSetting.getIdentifier("purchase_complete", "string", NSObject.sharedActivity.getPackageName()));
						
						// The resource string is formatted with the bundle quantity, e.g. 100 for
						// a bundle of 100.
						alertMessage = String.format(GameSetting.getContext().getString(GameSetting.getIdentifier("purchase_complete_msg", "string", NSObject.sharedActivity.getPackageName())), qty);
						UIAlertView alertView = new UIAlertView(alertTitle, alertMessage, null, "OK");
			    		alertView.show();
					}
					else // From Offers
					{
						alertTitle = "";
						// Text supplied by the message wins; only an empty text falls back to the
						// formatted offers resource.
						if (text.compareTo("") != 0)
						{
							alertMessage = text;
						}
						else
							alertMessage = String.format(GameSetting.getContext().getString(GameSetting.getIdentifier("offers_complete_msg", "string", NSObject.sharedActivity.getPackageName())), qty);
						
						UIAlertView alertView = new UIAlertView(alertTitle, alertMessage, null, "OK");
			    		alertView.show();
					}
				}
				
				Log.i("MunerisProductMessage", "Text: " + text);
			}
		};
		Muneris.setCallback(messageCallback);
	}
}

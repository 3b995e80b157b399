/*
 * Runs the loading screen in two halves. setRootViewController hides the banner and resets the
 * label and bar to zero. It then queues NPC, effect and emotion textures with their frame lists,
 * and starts a background thread that preloads .ogg sound effects and reads six DNA plists. After
 * each plist the thread posts a progress step through the Handler, which fills the first half of
 * the bar. The last step calls startPreload, and texturePreloadProgress then fills the second
 * half. inflateView scales the title image by the background's horizontal stretch.
 */
package com.velvovan.android.PrettyPetTycoon;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovan.dcgraphicengine.DCGraphicEngine;
import com.velvovan.dcgraphicengine.DCTextureManager;
import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.Loading.LoadingViewController;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.gamesystem.GameUnit;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSNotification;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.prettytemplate.PrettyManager;
import com.velvovan.sound.SoundEngine;

import java.io.IOException;

public class FruitLoadingViewController extends LoadingViewController {
	
	/**
	 * Fraction, from 0 to 1, of the six plists read so far; xmlPreloadProgress halves it before
	 * showing it.
	 */
	private float mXMLLoadingProgress;
	/**
	 * Handler() binds to the Looper of the thread that runs the constructor, so the background
	 * loader's posts run on that thread; it is created only in the Context constructor.
	 */
	private Handler mThreadHandler;
	
	public FruitLoadingViewController(Context context) {
		super(context);
		
		mXMLLoadingProgress = 0.0f;
		mThreadHandler = new Handler();
	}
	public FruitLoadingViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FruitLoadingViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setRootViewController(RootActivity rvc) {
		rootViewController = rvc;
		rvc.hideBannerAdView(false);
		
		//Setup loading bar
		iEAGLView = DCGraphicEngine.sharedManager().getCCGLSurfaceView();
		
		iLoadingLabel = (TextView)this.findViewById(R.id.loading_bar_label);
		iLoadingBarView = (ProgressBar)this.findViewById(R.id.loading_bar_view);
		if(iLoadingBarView != null) {
			// Records the bar's current bounds, and only when the layout contains the bar.
			barOriginalFrame = new Rect(iLoadingBarView.getLeft(), iLoadingBarView.getTop(), iLoadingBarView.getRight(), iLoadingBarView.getBottom());
		}
		updateLabel(0.0f);
		updateBar(0.0f);
		
		//Preload images
		for(int i=1; i<=7; i++) {
			DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", String.format("npc%03d.png", i)));
			DCTextureManager.sharedManager().addFileToPreloadFrameQueue(GameSetting.getAssetPath("image", String.format("npc%03d.plist", i)));
		}
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "vfx006.png"));
		DCTextureManager.sharedManager().addFileToPreloadFrameQueue(GameSetting.getAssetPath("image", "vfx006.plist"));
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "Emotion_Angry.png"));
		DCTextureManager.sharedManager().addFileToPreloadFrameQueue(GameSetting.getAssetPath("image", "Emotion_Angry.plist"));
		DCTextureManager.sharedManager().addFileToPreloadTextureQueue(GameSetting.getAssetPath("image", "Emotion_Happy.png"));
		DCTextureManager.sharedManager().addFileToPreloadFrameQueue(GameSetting.getAssetPath("image", "Emotion_Happy.plist"));

		//Preload xml and settings
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Names come back relative to shared/sfx; every name is logged but only those
					// containing ".ogg" are preloaded, and an IOException skips the SFX step while
					// the plists still load.
					String[] sfxList = getContext().getAssets().list("shared/sfx");
					for(int i=0; i<sfxList.length; i++) {
						Log.i("FruitLoadingViewController", "Preloading SFX " + sfxList[i]);
						if(sfxList[i].contains(".ogg")) {
							SoundEngine.sharedManager().preloadSoundEffect(sfxList[i]);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Each plist read is followed by a post, so progress advances in sixths: 1/6, 1/3,
				// 1/2, 2/3, 5/6, then 1.
				PrettyManager.sharedManager().getDNADict("StageDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						xmlPreloadProgress(1.0f/6.0f);
					}
				});
				PrettyManager.sharedManager().getDNADict("ObstacleDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						xmlPreloadProgress(1.0f/3.0f);
					}
				});
				PrettyManager.sharedManager().getDNADict("FacilityUserDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						xmlPreloadProgress(1.0f/2.0f);
					}
				});
				PrettyManager.sharedManager().getDNADict("FacilityDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						xmlPreloadProgress(2.0f/3.0f);
					}
				});
				PrettyManager.sharedManager().getDNADict("DialogueDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						xmlPreloadProgress(5.0f/6.0f);
					}
				});
				PrettyManager.sharedManager().getDNADict("StaffDNA.plist");
				mThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// The Handler runs posts in order, so startPreload begins only after all
						// earlier progress updates have been shown.
						xmlPreloadProgress(1.0f);
						xmlPreloadComplete();
					}
				});
			}
		}).start();
	}
	
	@Override
	public void inflateView() {
		super.inflateView();
		ImageView bg = (ImageView)findViewById(R.id.ui_load_screen_bg);
		ImageView bgtitle = (ImageView)findViewById(R.id.ui_load_screen_title);
		ViewGroup.LayoutParams tlp = bgtitle.getLayoutParams();
		// For example, a 1080-pixel-wide screen over a 540-pixel background gives an xscale of
		// 2.0.
		float xscale = GameUnit.getDeviceScreenSize().width/(float)bg.getDrawable().getIntrinsicWidth();
		float yscale = GameUnit.getDeviceScreenSize().height/(float)bg.getDrawable().getIntrinsicHeight();
		
		tlp.width = (int)(bgtitle.getDrawable().getIntrinsicWidth() * xscale);
		// Height also uses xscale, so the title keeps its own aspect ratio.
		tlp.height = (int)(bgtitle.getDrawable().getIntrinsicHeight() * xscale);
		
		bgtitle.setLayoutParams(tlp);
	}
	
	private void xmlPreloadProgress(float progress) {
		mXMLLoadingProgress = progress;
		// Maps plist progress into the first half of the bar; 2/3 shows as about 0.333.
		updateLabel(mXMLLoadingProgress*0.5f);
		updateBar(mXMLLoadingProgress*0.5f);
	}
	private void xmlPreloadComplete() {
		startPreload();
	}
	
	@Override
	public void texturePreloadProgress(NSNotification notification) {
		// Texture progress arrives in the notification's userinfo dictionary under this key.
		Object per = ((NSDictionary)notification.userinfo()).objectForKey("DCTEXTUREMANAGER_USERINFO_PERCENT");
		float percent = ((NSNumber)per).floatValue();
		if(Float.isNaN(percent)) {
			// NaN is treated as fully loaded, so the bar reaches 1.0.
			percent = 1.0f;
		}
		// Maps texture progress into the second half; 0.4 shows as 0.7.
		updateLabel(0.5f + percent*0.5f);
		updateBar(0.5f + percent*0.5f);
	}
	
	@Override
	public void texturePreloadDidFinish() {
		super.texturePreloadDidFinish();
	}
}

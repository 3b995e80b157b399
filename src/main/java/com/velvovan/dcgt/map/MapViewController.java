/*
 * Binds the map screen's inflated views: the scroll content, the background image with its bitmap,
 * and the close button that returns to the main menu. Setting the root view controller calls
 * loadMap, so a subclass fills the map only once rootViewController is set. Here loadMap and
 * stageOnClick are empty, and the label and lock resource hooks return 0.
 */
package com.velvovan.dcgt.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvovan.android.PrettyPetTycoon.R;
import com.velvovan.dcgt.PROGRAM_STATE;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.dcgt.standardviewcontroller.StandardViewController;

/**
 * Stage map: a scrolling background (mMapBG in mMapScrollContent) that loadMap fills with stage
 * buttons once the root view controller is set.
 */
public class MapViewController extends StandardViewController {
	protected RelativeLayout mMapScrollContent;
	protected ImageView mMapBG;
	protected Bitmap mMapBG_Bitmap;
	protected Handler mUIThreadHandler;

	public MapViewController(Context context) {
		super(context);
	}

	public MapViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflateView() {
		super.inflateView();
		// Handler() binds to the looper of the thread running inflateView, which
		// StandardViewController's setup calls from the constructor.
		mUIThreadHandler = new Handler();
		mMapScrollContent = (RelativeLayout) findViewById(R.id.ui_mapview_content);
		mMapBG = (ImageView) findViewById(R.id.ui_mapview_bg);
		mMapBG_Bitmap = null;
		// The bitmap is taken only when the background's drawable is a BitmapDrawable, otherwise
		// mMapBG_Bitmap stays null.
		if (mMapBG != null && mMapBG.getDrawable() instanceof BitmapDrawable)
			mMapBG_Bitmap = ((BitmapDrawable) mMapBG.getDrawable()).getBitmap();
		View close = findViewById(R.id.ui_mapview_close_button);
		if (close != null) {
			close.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					backOnClick(MapViewController.this);
				}
			});
		}
	}

	@Override
	public void setRootViewController(RootActivity rvc) {
		super.setRootViewController(rvc);
		// loadMap runs after super has stored rvc, so the map is built with the root controller in
		// place; every call of this method calls loadMap again.
		loadMap();
	}

	public void backOnClick(Object sender) {
		playClickSound();
		// Without a root controller the click only plays the sound.
		if (rootViewController != null)
			rootViewController.setNextProgramState(PROGRAM_STATE.PROGRAM_MAINMENU_STATE);
	}

	protected int getLabelResource() {
		return 0;
	}

	protected int getLockResource() {
		return 0;
	}

	protected void loadMap() {
	}

	protected void stageOnClick(View sender) {
	}
}

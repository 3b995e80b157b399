package com.velvovan.dcgt.standardviewcontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.dcgt.RootActivity;
import com.velvovan.sound.SoundEngine;

import java.util.Locale;

/**
 * One screen of the game, shown full screen in the root view. Its layout is AutoLayout of the
 * lower-cased name of its dcgt base class, e.g. menuviewcontroller gives fruitmenuviewcontroller.
 */
public class StandardViewController extends RelativeLayout {
	public RootActivity rootViewController;

	public StandardViewController(Context context) {
		super(context);
		setup();
	}

	public StandardViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public StandardViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	private void setup() {
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		inflateView();
	}

	/** The screen name: the first class in the hierarchy that belongs to com.velvovan.dcgt. */
	protected String layoutName() {
		Class<?> c = getClass();
		while (!c.getName().startsWith("com.velvovan.dcgt."))
			c = c.getSuperclass();
		return c.getSimpleName().toLowerCase(Locale.US);
	}

	protected void inflateView() {
		int id = GameSetting.AutoLayout(layoutName());
		if (id != 0)
			LayoutInflater.from(getContext()).inflate(id, this, true);
	}

	public void setRootViewController(RootActivity rvc) {
		rootViewController = rvc;
	}

	public RootActivity getRootViewController() {
		return rootViewController;
	}

	public void playClickSound() {
		SoundEngine.sharedManager().playSoundEffect("click.wav");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}

package com.velvovan.dcgt.gamesystem;

import android.util.DisplayMetrics;

import com.velvovan.dcgt.GameSetting;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/**
 * Screen sizes and the game's units. The game is laid out for a 480x320 screen (960x640 with HD
 * images); one unit is ten pixels of that layout.
 */
public class GameUnit {
	public static final float DESIGN_WIDTH = 480f;
	public static final float DESIGN_HEIGHT = 320f;
	public static final float PIXELS_PER_UNIT = 10f;

	/** The screen in pixels, landscape. */
	public static CGSize getDeviceScreenSize() {
		DisplayMetrics dm = GameSetting.getContext().getResources().getDisplayMetrics();
		return CGSize.make(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
	}

	public static boolean isUsingHD() {
		if (!GameSetting.DETECT_HD || !GameSetting.USING_HD_ASSETS || GameSetting.getContext() == null)
			return false;
		CGSize screen = getDeviceScreenSize();
		return screen.width >= DESIGN_WIDTH * 2 && screen.height >= DESIGN_HEIGHT * 2;
	}

	/** How much the images are scaled to fill the screen. */
	public static CGSize getImageScale() {
		CGSize screen = getDeviceScreenSize();
		float hd = isUsingHD() ? 2f : 1f;
		return CGSize.make(screen.width / (DESIGN_WIDTH * hd), screen.height / (DESIGN_HEIGHT * hd));
	}

	public static float getDPIScale() {
		return GameSetting.getContext().getResources().getDisplayMetrics().density;
	}

	/** A point in units to stage pixels (cocos coordinates, y up). */
	public static CGPoint pixelFromUnit(CGPoint unit) {
		CGSize screen = getDeviceScreenSize();
		return CGPoint.make(unit.x * PIXELS_PER_UNIT * screen.width / DESIGN_WIDTH,
				unit.y * PIXELS_PER_UNIT * screen.height / DESIGN_HEIGHT);
	}

	public static CGPoint unitFromPixel(CGPoint pixel) {
		CGSize screen = getDeviceScreenSize();
		return CGPoint.make(pixel.x * DESIGN_WIDTH / (PIXELS_PER_UNIT * screen.width),
				pixel.y * DESIGN_HEIGHT / (PIXELS_PER_UNIT * screen.height));
	}

	/** A point in units to pixels on a background drawn at the image scale (view coordinates). */
	public static CGPoint relativePixelFromUnit(CGPoint unit) {
		CGSize scale = getImageScale();
		float hd = isUsingHD() ? 2f : 1f;
		return CGPoint.make(unit.x * PIXELS_PER_UNIT * hd * scale.width, unit.y * PIXELS_PER_UNIT * hd * scale.height);
	}

	public static float pixelLengthFromUnitLength(float length) {
		return length * PIXELS_PER_UNIT * getDeviceScreenSize().width / DESIGN_WIDTH;
	}
}

package com.velvovan.dcgt;

import android.content.Context;

import com.velvovan.dcgt.gamesystem.GameUnit;

/**
 * Settings shared by the whole game. A game writes them in its own subclass (FruitGameSetting.init)
 * before the root activity builds anything.
 */
public class GameSetting {
	/** Prefix of the game's classes; the engine builds CLASS_PREFIX + "PrettyStage" and the like. */
	public static String CLASS_PREFIX = "";
	/** Prefix of the game's layouts; AutoLayout("newdayview") finds LAYOUT_PREFIX + "newdayview". */
	public static String LAYOUT_PREFIX = "";
	public static Context SHARED_CONTEXT;
	public static boolean DETECT_HD = false;
	public static boolean USING_HD_ASSETS = false;

	public static void setContext(Context ctx) {
		SHARED_CONTEXT = ctx;
	}

	public static Context getContext() {
		return SHARED_CONTEXT;
	}

	public static int getIdentifier(String name, String defType, String defPackage) {
		return SHARED_CONTEXT.getResources().getIdentifier(name, defType, defPackage);
	}

	/**
	 * The asset path of a file of the given kind. Images come from "image-hd" where the screen is HD
	 * and the game ships HD assets, else from "image".
	 */
	public static String getAssetPath(String kind, String file) {
		if (kind.equals("image") && GameUnit.isUsingHD())
			return "image-hd/" + file;
		return kind + "/" + file;
	}

	/** The layout LAYOUT_PREFIX + name, or the layout name itself where the game has no twin. */
	public static int AutoLayout(String name) {
		String pkg = SHARED_CONTEXT.getPackageName();
		int id = getIdentifier(LAYOUT_PREFIX + name, "layout", pkg);
		if (id == 0)
			id = getIdentifier(name, "layout", pkg);
		return id;
	}
}

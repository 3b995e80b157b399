package com.velvovan.dcgt;

import android.content.Context;

/** Translations from the app's string resources. */
public class Localization {
	/** The string resource named key, or the key itself when there is none. */
	public static String localizingLabel(String key) {
		Context ctx = GameSetting.getContext();
		if (ctx == null || key == null)
			return key;
		int id = GameSetting.getIdentifier(key, "string", ctx.getPackageName());
		return id == 0 ? key : ctx.getString(id);
	}
}

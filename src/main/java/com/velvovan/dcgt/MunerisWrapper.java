/*
 * Static pass-throughs to Muneris for takeover checks, app event reports with or without
 * parameters, and product package purchases.
 */
package com.velvovan.dcgt;

import java.util.Map;

import muneris.android.Muneris;

/** The game's calls into Muneris (takeovers, app events, billing). */
public class MunerisWrapper {
	public static boolean hasTakeover(String name) {
		return Muneris.hasTakeover(name);
	}

	public static void reportAppEvent(String name) {
		// Reported with no parameter map.
		Muneris.reportAppEvent(name, null);
	}

	public static void reportAppEvent(String name, Map<String, String> params) {
		Muneris.reportAppEvent(name, params);
	}

	public static void purchaseProductPackage(String packageId) {
		Muneris.purchaseProductPackage(packageId);
	}
}

package com.velvovan.iPhoneToAndroid;

import android.app.Activity;
import android.util.Log;

public class NSObject {
	public static Activity sharedActivity;

	// Log.e needs the Android runtime; fall back to stderr on a plain JVM.
	static void log(String msg, Throwable t) {
		try {
			Log.e("iPhoneToAndroid", msg, t);
		} catch (Throwable e) {
			System.err.println("iPhoneToAndroid: " + msg + (t != null ? " " + t : ""));
		}
	}
}

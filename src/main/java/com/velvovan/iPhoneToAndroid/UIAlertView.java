/*
 * Shows a one-button message dialog on NSObject.sharedActivity, which must be set before show is
 * called.
 */
package com.velvovan.iPhoneToAndroid;

import android.app.Activity;
import android.app.AlertDialog;

public class UIAlertView extends NSObject {
	private final String mTitle, mMessage, mCancelButtonTitle;

	public UIAlertView(String title, String message, Object delegate, String cancelButtonTitle) {
		mTitle = title;
		mMessage = message;
		mCancelButtonTitle = cancelButtonTitle;
	}

	public void show() {
		final Activity a = sharedActivity;
		if (a == null) {
			log("UIAlertView: no sharedActivity", null);
			return;
		}
		// The dialog is built inside runOnUiThread, so show can be called from any thread.
		a.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(a).setTitle(mTitle).setMessage(mMessage).setPositiveButton(mCancelButtonTitle, null).show();
			}
		});
	}
}

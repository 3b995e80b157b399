/*
 * Carries the userInfo dictionary passed to each observer method that takes an argument.
 */
package com.velvovan.iPhoneToAndroid;

public class NSNotification extends NSObject {
	private final NSDictionary mUserInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		mUserInfo = userInfo;
	}

	public NSDictionary userinfo() {
		return mUserInfo;
	}
}

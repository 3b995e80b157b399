package com.velvovan.iPhoneToAndroid;

public class NSNotification extends NSObject {
	private final String mName;
	private final Object mObject;
	private final NSDictionary mUserInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo) {
		mName = name;
		mObject = object;
		mUserInfo = userInfo;
	}

	public String name() {
		return mName;
	}

	public Object object() {
		return mObject;
	}

	public NSDictionary userinfo() {
		return mUserInfo;
	}
}

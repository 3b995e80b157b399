/*
 * Writable NSDictionary whose writes take the same instance lock as its reads. setObjectForKey
 * only forwards to setObject.
 */
package com.velvovan.iPhoneToAndroid;

public class NSMutableDictionary extends NSDictionary {
	public NSMutableDictionary() {
	}

	public static NSMutableDictionary dictionaryWithCapacity(int capacity) {
		return new NSMutableDictionary();
	}

	// A null value removes the key.
	public synchronized void setObject(Object value, String key) {
		if (value == null) mData.remove(key);
		else mData.put(key, value);
	}

	public void setObjectForKey(Object value, String key) {
		setObject(value, key);
	}
}

/*
 * Adds appending and inserting at a position to NSArray, each under the same instance lock as the
 * reads.
 */
package com.velvovan.iPhoneToAndroid;

public class NSMutableArray extends NSArray {
	public static NSMutableArray array() {
		return new NSMutableArray();
	}

	public synchronized void addObject(Object o) {
		mData.add(o);
	}

	// Inserts before index.
	public synchronized void insertObject(Object o, int index) {
		mData.add(index, o);
	}
}

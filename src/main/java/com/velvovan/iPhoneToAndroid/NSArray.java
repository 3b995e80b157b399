/*
 * List wrapper whose reads lock on the instance. Subclasses and PlistParser use the backing list
 * directly.
 */
package com.velvovan.iPhoneToAndroid;

import java.util.ArrayList;
import java.util.Iterator;

public class NSArray extends NSObject {
	final ArrayList<Object> mData = new ArrayList<Object>();

	public NSArray() {
	}

	public synchronized int count() {
		return mData.size();
	}

	public synchronized Object objectAtIndex(int index) {
		return mData.get(index);
	}

	// Iterates over a copy.
	public synchronized Iterator<Object> iterator() {
		return new ArrayList<Object>(mData).iterator();
	}
}

/*
 * A player profile that converts to and from a plist dictionary with name, index, lastUpdated and
 * dict entries. The update time is held as epoch milliseconds but stored as a decimal string.
 */
package com.velvovan.dcgt.storage.dcprofile;

import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNumber;

/** A saved profile: its name, index, last update time and its data dictionary. */
public class DCProfile {
	public String name;
	public int index;
	protected long mLastUpdated;
	protected NSMutableDictionary mDict = new NSMutableDictionary();

	public DCProfile(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public NSMutableDictionary dict() {
		return mDict;
	}

	public void setLastUpdatedDateNow() {
		mLastUpdated = System.currentTimeMillis();
	}

	NSMutableDictionary toPlist() {
		NSMutableDictionary d = new NSMutableDictionary();
		d.setObject(name, "name");
		d.setObject(NSNumber.numberWithInt(index), "index");
		// Stored as text and read back with Long.parseLong in fromPlist.
		d.setObject(Long.toString(mLastUpdated), "lastUpdated");
		d.setObject(mDict, "dict");
		return d;
	}

	static DCProfile fromPlist(NSDictionary d) {
		// The entry must hold a name and an NSNumber index.
		DCProfile p = new DCProfile((String) d.objectForKey("name"), ((NSNumber) d.objectForKey("index")).intValue());
		Object t = d.objectForKey("lastUpdated");
		if (t instanceof String)
			p.mLastUpdated = Long.parseLong((String) t);
		// An absent or non-mutable dict leaves the fresh empty dictionary; otherwise the stored
		// dictionary object itself is used.
		if (d.objectForKey("dict") instanceof NSMutableDictionary)
			p.mDict = (NSMutableDictionary) d.objectForKey("dict");
		return p;
	}
}

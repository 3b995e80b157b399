/*
 * Insertion-ordered map from strings to values, with synchronized reads and lookup of
 * slash-separated paths through nested dictionaries.
 */
package com.velvovan.iPhoneToAndroid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class NSDictionary extends NSObject {
	final LinkedHashMap<String, Object> mData = new LinkedHashMap<String, Object>();

	public NSDictionary() {
	}

	public synchronized Object objectForKey(String key) {
		return mData.get(key);
	}

	public synchronized Object objectForKey(String key, Object def) {
		Object o = mData.get(key);
		return o != null ? o : def;
	}

	// "a/b/c" through nested dictionaries; null where a step is missing.
	public Object getData(String path) {
		if (path == null) return null;
		// A key that itself contains a slash is tried whole first, so a literal "a/b" entry wins
		// over the nested route.
		Object o = objectForKey(path);
		if (o != null || path.indexOf('/') < 0) return o;
		o = this;
		// Limit -1 keeps empty segments: "a//b" looks up the empty key between the slashes instead
		// of skipping it.
		for (String key : path.split("/", -1)) {
			if (!(o instanceof NSDictionary)) return null;
			o = ((NSDictionary)o).objectForKey(key);
		}
		return o;
	}

	public NSNumber getNSNumber(String path) {
		Object o = getData(path);
		// A value of any other type reads as null, the same as a missing path.
		return o instanceof NSNumber ? (NSNumber)o : null;
	}

	public synchronized NSArray allKeys() {
		NSArray a = new NSArray();
		a.mData.addAll(mData.keySet());
		return a;
	}

	// Iterates over a copy of the keys.
	public synchronized Iterator<Object> iterator() {
		return new ArrayList<Object>(mData.keySet()).iterator();
	}

	public synchronized int count() {
		return mData.size();
	}
}

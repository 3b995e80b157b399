/*
 * Delivers named notifications to observers through reflection. addObserver resolves the selector
 * to a public method once and stores it; each post walks the entries, filters them by name and
 * sender, and calls the matches on the posting thread. The copy-on-write list lets observers
 * register or unregister during a post without disturbing its loop. Observers added during a post
 * are not called by that post.
 */
package com.velvovan.iPhoneToAndroid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

public class NSNotificationCenter extends NSObject {
	private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

	private static class Entry {
		Object observer, object;
		String name;
		Method method;
		/**
		 * True when the stored method takes the NSNotification; false for a method with no
		 * arguments.
		 */
		boolean withArg;
	}

	private final CopyOnWriteArrayList<Entry> mEntries = new CopyOnWriteArrayList<Entry>();

	public static NSNotificationCenter defaultCenter() {
		return sDefaultCenter;
	}

	// selector: public method of observer taking one NSNotification, or nothing. object null = any sender.
	public void addObserver(Object observer, String name, String selector, Object object) {
		Entry e = new Entry();
		e.observer = observer;
		e.name = name;
		e.object = object;
		try {
			// The one-argument form is tried first, so when both overloads exist, the
			// NSNotification one is used.
			e.method = observer.getClass().getMethod(selector, NSNotification.class);
			e.withArg = true;
		} catch (NoSuchMethodException ex) {
			try {
				e.method = observer.getClass().getMethod(selector);
			} catch (NoSuchMethodException ex2) {
				// An observer without a matching method is logged and not registered.
				log("no method " + selector + " on " + observer.getClass().getName(), null);
				return;
			}
		}
		try {
			e.method.setAccessible(true);
		} catch (RuntimeException ignored) {
		}
		mEntries.add(e);
	}

	public void removeObserver(Object observer) {
		for (Entry e : mEntries) {
			// Removing from this list inside the loop is allowed because the loop walks a
			// snapshot. Every entry for the observer is removed, whatever its name.
			if (e.observer == observer) mEntries.remove(e);
		}
	}

	public void postNotificationName(String name, Object object) {
		postNotificationName(name, object, null);
	}

	// Synchronous on the posting thread; the list iterated is a snapshot.
	public void postNotificationName(String name, Object object, NSDictionary userInfo) {
		NSNotification n = new NSNotification(name, object, userInfo);
		for (Entry e : mEntries) {
			// A null name or a null object on an entry matches anything. The sender is compared by
			// identity.
			if (e.name != null && !e.name.equals(name)) continue;
			if (e.object != null && e.object != object) continue;
			try {
				if (e.withArg) e.method.invoke(e.observer, n);
				else e.method.invoke(e.observer);
			} catch (InvocationTargetException ex) {
				log("observer of " + name + " failed", ex.getCause());
			} catch (Exception ex) {
				log("observer of " + name + " failed", ex);
			}
		}
	}
}

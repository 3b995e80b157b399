/*
 * Builds an object by class name through its one-argument Context constructor, even a non-public
 * one. It returns null and logs when the lookup or the construction fails.
 */
package com.velvovan.iPhoneToAndroid;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class AutoClass {
	// Calls the class's (Context) constructor; logs and returns null on failure.
	public static Object newInstance(String className, Context ctx) {
		try {
			Constructor<?> c = Class.forName(className).getDeclaredConstructor(Context.class);
			c.setAccessible(true);
			return c.newInstance(ctx);
		} catch (InvocationTargetException e) {
			NSObject.log("AutoClass: " + className + " failed", e.getCause());
		} catch (Exception | LinkageError e) {
			NSObject.log("AutoClass: " + className + " failed", e);
		}
		return null;
	}
}

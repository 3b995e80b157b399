/*
 * Stores every number as a double, with a type tag (integer, real or boolean) that PlistParser
 * reads to choose the XML element when writing.
 */
package com.velvovan.iPhoneToAndroid;

public class NSNumber extends NSObject {
	static final int INTEGER = 0, REAL = 1, BOOLEAN = 2;

	private final double mValue;
	final int mType;

	public NSNumber(double value) {
		this(value, REAL);
	}

	NSNumber(double value, int type) {
		mValue = value;
		mType = type;
	}

	public static NSNumber numberWithInt(int value) {
		return new NSNumber(value, INTEGER);
	}

	public static NSNumber numberWithFloat(float value) {
		return new NSNumber(value, REAL);
	}

	public static NSNumber numberWithBoolean(boolean value) {
		return new NSNumber(value ? 1 : 0, BOOLEAN);
	}

	public int intValue() {
		// Truncates toward zero: 2.9 gives 2, and -2.9 gives -2.
		return (int)mValue;
	}

	public float floatValue() {
		return (float)mValue;
	}

	public double doubleValue() {
		return mValue;
	}

	public boolean boolValue() {
		return mValue != 0;
	}
}

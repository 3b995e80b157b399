/*
 * Plain JUnit tests of the NS-style collection, plist and notification classes. Slash-separated
 * key paths look up values in nested dictionaries. A round trip through PlistParser XML keeps
 * types, values and key order. NSNotificationCenter calls observer methods by name, with or
 * without the notification argument, until the observer is removed.
 */
package com.velvovan.iPhoneToAndroid;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FoundationTest {
	@Test
	public void pathLookup() {
		NSMutableDictionary c = new NSMutableDictionary();
		c.setObject(NSNumber.numberWithInt(5), "1");
		NSMutableDictionary a = new NSMutableDictionary();
		a.setObject(c, "b");
		NSMutableDictionary root = new NSMutableDictionary();
		root.setObject(a, "a");
		root.setObject("x", "plain");
		// "a/b/1" walks from root to a, then to b, then to key "1". A missing step, or a path that
		// goes past a non-dictionary value, gives null rather than an exception.
		assertEquals(5, root.getNSNumber("a/b/1").intValue());
		assertNull(root.getData("a/missing/1"));
		assertNull(root.getData("a/b/1/deeper"));
		assertEquals("x", root.getData("plain"));
	}

	@Test
	public void plistRoundTrip() throws Exception {
		NSMutableDictionary inner = new NSMutableDictionary();
		inner.setObject(NSNumber.numberWithBoolean(true), "on");
		inner.setObject(NSNumber.numberWithBoolean(false), "off");
		NSMutableArray arr = NSMutableArray.array();
		arr.addObject(NSNumber.numberWithInt(-3));
		arr.addObject(inner);
		NSMutableDictionary root = new NSMutableDictionary();
		root.setObject(NSNumber.numberWithInt(42), "int");
		root.setObject(NSNumber.numberWithFloat(2.5f), "real");
		// new NSNumber(1.0) is written as a real, while numberWithInt(42) is written as an
		// integer.
		root.setObject(new NSNumber(1.0), "one");
		// Holds & and < so the round trip shows that markup characters come back unchanged.
		root.setObject("a & <b>", "str");
		root.setObject(arr, "arr");
		String xml = PlistParser.toXML(root);
		assertTrue(xml.contains("<!DOCTYPE plist") && xml.contains("<integer>42</integer>") && xml.contains("<real>1.0</real>"));
		// Parsing yields mutable collections at every level; this is checked for the root, the
		// array and the inner dict.
		NSDictionary back = (NSDictionary)PlistParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertTrue(back instanceof NSMutableDictionary);
		// Writing the parsed tree again must give the same XML text.
		assertEquals(xml, PlistParser.toXML(back)); // same types, values and key order
		assertEquals(42, back.getNSNumber("int").intValue());
		assertEquals(2.5, back.getNSNumber("real").doubleValue(), 0);
		assertEquals("a & <b>", back.getData("str"));
		NSArray a = (NSArray)back.getData("arr");
		assertTrue(a instanceof NSMutableArray);
		assertEquals(-3, ((NSNumber)a.objectAtIndex(0)).intValue());
		NSDictionary d = (NSDictionary)a.objectAtIndex(1);
		assertTrue(d instanceof NSMutableDictionary);
		assertTrue(d.getNSNumber("on").boolValue());
		assertFalse(d.getNSNumber("off").boolValue());
	}

	public static class Observer {
		public NSNotification last;
		public int plain;
		public void withNote(NSNotification n) { last = n; }
		public void noArg() { plain++; }
	}

	@Test
	public void notifications() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		Observer o = new Observer();
		// The same observer is registered twice under one name, so a single post calls each method
		// once.
		nc.addObserver(o, "FoundationTestNote", "withNote", null);
		nc.addObserver(o, "FoundationTestNote", "noArg", null);
		NSMutableDictionary info = new NSMutableDictionary();
		nc.postNotificationName("FoundationTestNote", this, info);
		assertSame(info, o.last.userinfo());
		assertEquals(1, o.plain);
		// Removing the observer drops both registrations, so the later post changes neither field.
		nc.removeObserver(o);
		nc.postNotificationName("FoundationTestNote", this);
		assertEquals(1, o.plain);
		assertSame(info, o.last.userinfo());
	}
}

/*
 * Converts XML property lists to and from trees of NSDictionary, NSArray, NSNumber and String.
 * Reading uses the JDK DOM builder with DTD loading off and every external entity answered with
 * empty input. It then maps elements recursively to mutable containers, typed NSNumbers, or text.
 * Writing walks the tree into a tab-indented string and copies each container under its own lock
 * before recursing into it.
 */
package com.velvovan.iPhoneToAndroid;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

// XML plist reader and writer: dict, array, string, integer, real, true, false.
public class PlistParser {
	public static Object parse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			try {
				// This feature name is specific to one parser; other parsers reject it, which is
				// why the exception is ignored.
				f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception ignored) {
			}
			DocumentBuilder b = f.newDocumentBuilder();
			// never fetch the DTD
			b.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			root = b.parse(new InputSource(in)).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("bad plist: " + e, e);
		}
		// A plist root is replaced by its first child element, and an empty plist yields null. Any
		// other root element is converted directly.
		if ("plist".equals(root.getTagName())) {
			ArrayList<Element> c = children(root);
			return c.isEmpty() ? null : value(c.get(0));
		}
		return value(root);
	}

	public static Object parse(AssetManager assets, String path) throws IOException {
		InputStream in = assets.open(path);
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}

	private static ArrayList<Element> children(Element e) {
		ArrayList<Element> list = new ArrayList<Element>();
		// Only element nodes count, so whitespace text and comments between elements are skipped.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) list.add((Element)n);
		}
		return list;
	}

	private static Object value(Element e) throws IOException {
		String tag = e.getTagName();
		try {
			if (tag.equals("dict")) {
				NSMutableDictionary d = new NSMutableDictionary();
				ArrayList<Element> c = children(e);
				// Children pair up as key, then value: k0 v0 k1 v1 k2 gives two entries and drops
				// the trailing k2. A repeated key keeps the later value, in the first key's
				// position.
				for (int i = 0; i + 1 < c.size(); i += 2) {
					d.setObject(value(c.get(i + 1)), c.get(i).getTextContent());
				}
				return d;
			}
			if (tag.equals("array")) {
				NSMutableArray a = new NSMutableArray();
				for (Element c : children(e)) a.addObject(value(c));
				return a;
			}
			// Parsed as a long, so <integer>1.5</integer> fails and is reported as an IOException.
			// It is stored as a double, which is exact up to 2^53 in magnitude.
			if (tag.equals("integer")) return new NSNumber(Long.parseLong(e.getTextContent().trim()), NSNumber.INTEGER);
			if (tag.equals("real")) return new NSNumber(Double.parseDouble(e.getTextContent().trim()), NSNumber.REAL);
			if (tag.equals("true")) return NSNumber.numberWithBoolean(true);
			if (tag.equals("false")) return NSNumber.numberWithBoolean(false);
		} catch (NumberFormatException ex) {
			throw new IOException("bad plist number in <" + tag + ">", ex);
		}
		return e.getTextContent(); // string, and date/data as text
	}

	public static String toXML(Object root) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n");
		write(sb, root, "");
		return sb.append("</plist>\n").toString();
	}

	private static void write(StringBuilder sb, Object o, String ind) {
		sb.append(ind);
		if (o instanceof NSDictionary) {
			Object[] entries;
			// Copies the entries under the dictionary's own monitor, the one its synchronized
			// methods use, so writes cannot change the map in the middle of this copy.
			synchronized (o) {
				entries = ((NSDictionary)o).mData.entrySet().toArray();
			}
			if (entries.length == 0) {
				sb.append("<dict/>\n");
				return;
			}
			sb.append("<dict>\n");
			for (Object x : entries) {
				Map.Entry<?, ?> en = (Map.Entry<?, ?>)x;
				sb.append(ind).append("\t<key>").append(escape(String.valueOf(en.getKey()))).append("</key>\n");
				write(sb, en.getValue(), ind + "\t");
			}
			sb.append(ind).append("</dict>\n");
		} else if (o instanceof NSArray) {
			Object[] items;
			synchronized (o) {
				items = ((NSArray)o).mData.toArray();
			}
			if (items.length == 0) {
				sb.append("<array/>\n");
				return;
			}
			sb.append("<array>\n");
			for (Object x : items) write(sb, x, ind + "\t");
			sb.append(ind).append("</array>\n");
		} else if (o instanceof NSNumber) {
			NSNumber n = (NSNumber)o;
			// The tag, not the value, decides the element: numberWithInt(3) writes
			// <integer>3</integer>, while numberWithFloat(3) writes <real>3.0</real>.
			if (n.mType == NSNumber.BOOLEAN) sb.append(n.boolValue() ? "<true/>\n" : "<false/>\n");
			else if (n.mType == NSNumber.INTEGER) sb.append("<integer>").append((long)n.doubleValue()).append("</integer>\n");
			else sb.append("<real>").append(n.doubleValue()).append("</real>\n");
		} else if (o instanceof Boolean) {
			sb.append((Boolean)o ? "<true/>\n" : "<false/>\n");
		} else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
			sb.append("<integer>").append(o).append("</integer>\n");
		} else if (o instanceof Number) {
			sb.append("<real>").append(((Number)o).doubleValue()).append("</real>\n");
		} else {
			// Anything else, including null, is written as a string of its String.valueOf text.
			sb.append("<string>").append(escape(String.valueOf(o))).append("</string>\n");
		}
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added for < and > are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

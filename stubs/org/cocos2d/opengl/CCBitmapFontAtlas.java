/*
 * Stand-in for cocos2d-android's CCBitmapFontAtlas (the renderer is not served by any registry).
 * A label whose content size comes from its string and the .fnt file (lineHeight and each char's
 * xadvance), opened from the assets root; nothing is drawn.
 */
package org.cocos2d.opengl;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGSize;

/**
 * Font tables are cached per file for the life of the process. A file that fails to open while an
 * Activity exists stays empty, and a failure before any Activity exists is retried on the next
 * use. Unlike cocos2d-android, which builds one sprite per character, this stub keeps only the
 * content size.
 */
public class CCBitmapFontAtlas extends CCNode {
	private static final HashMap<String, HashMap<Integer, Integer>> sFonts = new HashMap<String, HashMap<Integer, Integer>>();
	private static final Pattern sPair = Pattern.compile("(\\w+)=(-?\\d+)");
	private static final int LINE_HEIGHT = -1, FALLBACK_ADVANCE = 12, FALLBACK_HEIGHT = 24;
	private final HashMap<Integer, Integer> mFont;
	private String mString = "";

	protected CCBitmapFontAtlas(CharSequence s, String fntFile) {
		mFont = font(fntFile);
		setAnchorPoint(0.5f, 0.5f);
		setString(s);
	}

	public static CCBitmapFontAtlas bitmapFontAtlas(CharSequence s, String fntFile) {
		return new CCBitmapFontAtlas(s, fntFile);
	}

	public String getString() {
		return mString;
	}

	public void setString(CharSequence s) {
		mString = s == null ? "" : s.toString();
		Integer lh = mFont.get(LINE_HEIGHT);
		float w = 0, line = 0, h = lh != null ? lh : FALLBACK_HEIGHT, height = h;
		for (int i = 0; i < mString.length(); i++) {
			char c = mString.charAt(i);
			if (c == '\n') {
				line = 0;
				height += h;
				continue;
			}
			Integer a = mFont.get((int) c);
			line += a != null ? a : FALLBACK_ADVANCE;
			w = Math.max(w, line);
		}
		setContentSize(CGSize.make(w, height));
	}

	/** char id -> xadvance, and LINE_HEIGHT -> lineHeight; empty when the file cannot be read. */
	private static synchronized HashMap<Integer, Integer> font(String file) {
		HashMap<Integer, Integer> f = sFonts.get(file);
		if (f != null)
			return f;
		f = new HashMap<Integer, Integer>();
		sFonts.put(file, f);
		Activity a = CCDirector.sharedDirector().getActivity();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(a.getAssets().open(file), "UTF-8"));
			try {
				for (String l; (l = r.readLine()) != null;) {
					HashMap<String, Integer> kv = new HashMap<String, Integer>();
					for (Matcher m = sPair.matcher(l); m.find();)
						kv.put(m.group(1), Integer.valueOf(m.group(2)));
					if (l.startsWith("common ") && kv.containsKey("lineHeight"))
						f.put(LINE_HEIGHT, kv.get("lineHeight"));
					else if (l.startsWith("char ") && kv.containsKey("id") && kv.containsKey("xadvance"))
						f.put(kv.get("id"), kv.get("xadvance"));
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			Log.w("CCBitmapFontAtlas", "cannot read font " + file + ": " + e);
			if (a == null)
				sFonts.remove(file);
		}
		return f;
	}
}

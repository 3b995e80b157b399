/*
 * Caches sprite frame rects read from frame plists and image pixel sizes, and runs a preload queue
 * that handles one entry per main-Looper tick. Files are queued with a parallel flag list that
 * says whether each is a frame plist or an image. startPreload drains the queue, posting a
 * progress notification with the done fraction after each entry and a finish notification once the
 * queue is empty. getFrameRect and imageSize return new objects built from the cached values. The
 * queues and caches are used under the instance lock; mDone is reset by startPreload and
 * incremented in the posted runnable.
 */
package com.velvovan.dcgraphicengine;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvovan.dcgt.GameSetting;
import com.velvovan.iPhoneToAndroid.NSDictionary;
import com.velvovan.iPhoneToAndroid.NSMutableDictionary;
import com.velvovan.iPhoneToAndroid.NSNotificationCenter;
import com.velvovan.iPhoneToAndroid.NSNumber;
import com.velvovan.iPhoneToAndroid.PlistParser;

import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image sizes and the sprite frames of the frame plists, and the preload the loading screen runs:
 * one queued file per frame, with a progress notification after each and a finish one at the end.
 */
public class DCTextureManager {
	public static final String PROGRESS_NOTIFICATION = "DCTextureManagerPreloadProgressNotification";
	public static final String FINISH_NOTIFICATION = "DCTextureManagerPreloadDidFinishNotification";
	public static final String USERINFO_PERCENT = "DCTEXTUREMANAGER_USERINFO_PERCENT";
	private static DCTextureManager sInstance;
	/**
	 * Matches signed integers or decimals, so for "{{2,4},{30,40}}" successive finds give 2, 4, 30
	 * and 40 as x, y, width and height.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	/**
	 * Parallel to mQueueFrame: entry i of that list is true when entry i here is a frame plist and
	 * false when it is an image; both are added and removed together under the lock so they stay
	 * aligned.
	 */
	private final ArrayList<String> mQueue = new ArrayList<String>();
	private final ArrayList<Boolean> mQueueFrame = new ArrayList<Boolean>();
	/**
	 * Paths loadFrameFile has already taken; add returns false on a duplicate, so each plist is
	 * parsed at most once.
	 */
	private final HashSet<String> mFrameFiles = new HashSet<String>();
	/**
	 * Frame name to rect; a later plist with the same frame name overwrites the earlier rect.
	 */
	private final HashMap<String, CGRect> mFrames = new HashMap<String, CGRect>();
	private final HashMap<String, CGSize> mImageSizes = new HashMap<String, CGSize>();
	/**
	 * Entries finished since the last startPreload; the numerator of the progress fraction.
	 */
	private int mDone;

	public static synchronized DCTextureManager sharedManager() {
		if (sInstance == null)
			sInstance = new DCTextureManager();
		return sInstance;
	}

	public synchronized void addFileToPreloadTextureQueue(String assetPath) {
		mQueue.add(assetPath);
		mQueueFrame.add(false);
	}

	public synchronized void addFileToPreloadFrameQueue(String assetPath) {
		mQueue.add(assetPath);
		mQueueFrame.add(true);
	}

	/** Loads the queued files, one per frame on the main Looper, posting progress then the finish. */
	public void startPreload() {
		// Only the count is reset; entries queued earlier and not yet loaded stay in the queue.
		mDone = 0;
		final Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				String file = null;
				boolean frame = false;
				// The entry is taken under the lock because other threads may be adding to the
				// queue.
				synchronized (DCTextureManager.this) {
					if (!mQueue.isEmpty()) {
						file = mQueue.remove(0);
						frame = mQueueFrame.remove(0);
					}
				}
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				// An empty queue posts the finish and does not repost, which ends the loop; with
				// nothing queued at the start, only the finish is posted.
				if (file == null) {
					nc.postNotificationName(FINISH_NOTIFICATION, DCTextureManager.this);
					return;
				}
				if (frame)
					loadFrameFile(file);
				else
					imageSize(file);
				mDone++;
				NSMutableDictionary info = new NSMutableDictionary();
				// Done over done plus remaining: after 3 entries with 1 left this is 0.75, and
				// after the last entry the remainder is 0, giving 1.0.
				info.setObject(NSNumber.numberWithFloat(mDone / (float) (mDone + mQueue.size())), USERINFO_PERCENT);
				nc.postNotificationName(PROGRESS_NOTIFICATION, DCTextureManager.this, info);
				// About one entry per display frame, so the loading screen can redraw between
				// loads.
				h.postDelayed(this, 16);
			}
		});
	}

	/** Reads a frame plist (frames/<name>/frame = "{{x,y},{w,h}}") unless already read. */
	public void loadFrameFile(String assetPath) {
		synchronized (this) {
			// The path is marked before parsing, so a plist that fails to parse is not tried
			// again.
			if (!mFrameFiles.add(assetPath))
				return;
		}
		try {
			// Expects a root dictionary holding a "frames" dictionary; a missing key or wrong type
			// throws into the catch below, and frames already stored stay.
			NSDictionary frames = (NSDictionary) ((NSDictionary) PlistParser.parse(GameSetting.getContext().getAssets(), assetPath)).objectForKey("frames");
			for (Iterator<Object> it = frames.iterator(); it.hasNext();) {
				String name = (String) it.next();
				Matcher m = NUMBER.matcher((String) ((NSDictionary) frames.objectForKey(name)).objectForKey("frame"));
				float[] v = new float[4];
				// Takes at most four numbers; any that are missing stay 0.
				for (int i = 0; i < 4 && m.find(); i++)
					v[i] = Float.parseFloat(m.group());
				synchronized (this) {
					mFrames.put(name, CGRect.make(v[0], v[1], v[2], v[3]));
				}
			}
		} catch (Exception e) {
			Log.w("DCTextureManager", "cannot read frames " + assetPath + ": " + e);
		}
	}

	/** The rect of a frame of a loaded frame plist, or null. */
	public synchronized CGRect getFrameRect(String name) {
		CGRect r = mFrames.get(name);
		// A new rect, so a caller that changes it leaves the cache untouched.
		return r == null ? null : CGRect.make(r.origin.x, r.origin.y, r.size.width, r.size.height);
	}

	/** The pixel size of an image asset (bounds only, cached); zero, logged once, when missing. */
	synchronized CGSize imageSize(String assetPath) {
		CGSize s = mImageSizes.get(assetPath);
		// A missing or undecodable image is cached as zero size, so its warning is logged once per
		// path.
		if (s == null) {
			s = CGSize.zero();
			try {
				InputStream in = GameSetting.getContext().getAssets().open(assetPath);
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					// Reads only the dimensions, without allocating the pixels.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, o);
					if (o.outWidth > 0 && o.outHeight > 0)
						s = CGSize.make(o.outWidth, o.outHeight);
				} finally {
					// The stream is closed even when decoding throws.
					in.close();
				}
			} catch (Exception e) {
				Log.w("DCTextureManager", "missing image " + assetPath + ": " + e);
			}
			mImageSizes.put(assetPath, s);
		}
		return CGSize.make(s.width, s.height);
	}
}

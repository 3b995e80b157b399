package com.velvovan.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/**
 * Music (MediaPlayer, assets shared/music/<name>) and sound effects (SoundPool, assets
 * shared/sfx/<name>). A name without a file is logged and skipped.
 */
public class SoundEngine implements SoundPool.OnLoadCompleteListener {
	private static final String TAG = "SoundEngine";
	private static SoundEngine sInstance;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private String mTrack;
	private boolean mLoop;
	private boolean mMusicEnabled = true;
	private boolean mSuspended;
	private boolean mPausedBySuspend;
	private float mVolume = 1f;
	private Runnable mFade;

	SoundPool mSoundPool;
	private final HashMap<String, Integer> mSoundIds = new HashMap<String, Integer>();
	private final HashSet<Integer> mLoaded = new HashSet<Integer>();
	private final HashSet<Integer> mPending = new HashSet<Integer>();
	private boolean mSoundEnabled = true;

	private SoundEngine(Context ctx) {
		mContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	/** A new engine for the context; the previous one's music and effects are released. */
	public static synchronized void init(Context ctx) {
		if (sInstance != null) {
			sInstance.stopMusicTrack();
			sInstance.releaseSoundEffectPool();
		}
		sInstance = new SoundEngine(ctx);
	}

	public static SoundEngine sharedManager() {
		return sInstance;
	}

	// Music

	/** Plays the track (the same track already playing goes on); while music is off it is only remembered. */
	public void playMusicTrack(String name) {
		if (name == null || name.equals(mTrack) && isMusicPlaying())
			return;
		releasePlayer();
		mTrack = name;
		if (mMusicEnabled && !mSuspended)
			startPlayer();
	}

	private void startPlayer() {
		MediaPlayer mp = new MediaPlayer();
		try {
			AssetFileDescriptor fd = mContext.getAssets().openFd("shared/music/" + mTrack);
			try {
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				try {
					fd.close();
				} catch (Exception e) {
				}
			}
			mp.setLooping(mLoop);
			mp.setVolume(mVolume, mVolume);
			mp.prepare();
			mp.start();
			mPlayer = mp;
		} catch (Exception e) {
			Log.w(TAG, "cannot play music " + mTrack + ": " + e);
			mp.release();
		}
	}

	private void releasePlayer() {
		if (mPlayer == null)
			return;
		try {
			mPlayer.stop();
		} catch (IllegalStateException e) {
		}
		mPlayer.release();
		mPlayer = null;
		mPausedBySuspend = false;
	}

	public void setMusicTrackLoop(boolean loop) {
		mLoop = loop;
		if (mPlayer != null)
			mPlayer.setLooping(loop);
	}

	public void suspendMusicTrack() {
		mSuspended = true;
		if (isMusicPlaying()) {
			mPlayer.pause();
			mPausedBySuspend = true;
		}
	}

	public void resumeMusicTrack() {
		mSuspended = false;
		if (!mMusicEnabled)
			return;
		if (mPlayer == null && mTrack != null)
			startPlayer();
		else if (mPausedBySuspend)
			mPlayer.start();
		mPausedBySuspend = false;
	}

	public void stopMusicTrack() {
		cancelFade();
		releasePlayer();
		mTrack = null;
	}

	/** Off stops the music and keeps it off; on plays the current track again. */
	public void enableMusicTrack(boolean enable) {
		mMusicEnabled = enable;
		if (!enable)
			releasePlayer();
		else if (mTrack != null && !isMusicPlaying() && !mSuspended) {
			releasePlayer();
			startPlayer();
		}
	}

	public void setVolumeMusicTrack(float volume) {
		cancelFade();
		applyVolume(volume);
	}

	private void applyVolume(float volume) {
		mVolume = volume;
		if (mPlayer != null)
			mPlayer.setVolume(volume, volume);
	}

	/** Moves the music volume to volume over the given seconds, in steps on the main Looper. */
	public void fadeToVolumeMusicTrack(final float volume, float seconds) {
		cancelFade();
		final float from = mVolume;
		final long start = SystemClock.uptimeMillis(), ms = (long) (seconds * 1000);
		mFade = new Runnable() {
			public void run() {
				long t = SystemClock.uptimeMillis() - start;
				if (t >= ms) {
					applyVolume(volume);
					mFade = null;
				} else {
					applyVolume(from + (volume - from) * t / ms);
					mHandler.postDelayed(this, 50);
				}
			}
		};
		mHandler.post(mFade);
	}

	private void cancelFade() {
		if (mFade != null)
			mHandler.removeCallbacks(mFade);
		mFade = null;
	}

	public boolean isMusicPlaying() {
		try {
			return mPlayer != null && mPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	// Sound effects

	/** The sample id of the effect, loading it first if needed; 0 when it has no file. */
	private synchronized int soundId(String name) {
		Integer id = mSoundIds.get(name);
		if (id != null)
			return id;
		if (mSoundPool == null) {
			mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			mSoundPool.setOnLoadCompleteListener(this);
		}
		int sid = 0;
		try {
			sid = mSoundPool.load(sfxFile(name).getPath(), 1);
		} catch (Exception e) {
			Log.w(TAG, "cannot load sound effect " + name + ": " + e);
		}
		mSoundIds.put(name, sid);
		return sid;
	}

	/** The effect's asset copied to the cache folder, since SoundPool loads by path. */
	File sfxFile(String name) throws Exception {
		File f = new File(mContext.getCacheDir(), "sfx/" + name);
		f.getParentFile().mkdirs();
		InputStream in = mContext.getAssets().open("shared/sfx/" + name);
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return f;
	}

	public void preloadSoundEffect(String name) {
		soundId(name);
	}

	/** Plays the effect now, or as soon as it has loaded; nothing while effects are off. */
	public synchronized void playSoundEffect(String name) {
		if (!mSoundEnabled)
			return;
		int id = soundId(name);
		if (id == 0)
			return;
		if (mLoaded.contains(id))
			play(id);
		else
			mPending.add(id);
	}

	public synchronized void onLoadComplete(SoundPool pool, int sampleId, int status) {
		if (status != 0) {
			Log.w(TAG, "sound effect " + sampleId + " failed to load");
			mPending.remove(sampleId);
			return;
		}
		mLoaded.add(sampleId);
		if (mPending.remove(sampleId) && mSoundEnabled)
			play(sampleId);
	}

	private void play(int id) {
		mSoundPool.play(id, 1f, 1f, 1, 0, 1f);
	}

	public synchronized void enableSound(boolean enable) {
		mSoundEnabled = enable;
		if (!enable)
			mPending.clear();
	}

	public synchronized void releaseSoundEffectPool() {
		if (mSoundPool != null)
			mSoundPool.release();
		mSoundPool = null;
		mSoundIds.clear();
		mLoaded.clear();
		mPending.clear();
	}
}

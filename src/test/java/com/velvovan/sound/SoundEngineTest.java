package com.velvovan.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private Application mApp;
	private SoundEngine mEngine;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		mApp = RuntimeEnvironment.getApplication();
		SoundEngine.init(mApp);
		mEngine = SoundEngine.sharedManager();
	}

	@Test
	public void musicSwitchedOffKeepsTheTrackForLater() {
		mEngine.enableMusicTrack(false);
		mEngine.playMusicTrack("menu.mp3");
		assertFalse(mEngine.isMusicPlaying());
		mEngine.enableMusicTrack(true);
		assertTrue(mEngine.isMusicPlaying());
		assertEquals("menu.mp3", mEngine.getCurrentMusicTrack());
		mEngine.enableMusicTrack(false);
		assertFalse(mEngine.isMusicPlaying());
		mEngine.enableMusicTrack(true);
		mEngine.playMusicTrack("no_such_track.mp3");
		assertFalse(mEngine.isMusicPlaying());
	}

	@Test
	public void effectsPlayOnlyWhileSoundIsOn() {
		mEngine.playSoundEffect("confirm.ogg");
		assertEquals(0, mEngine.getPlayedSoundEffectCount());
		shadowOf(mEngine.mSoundPool).notifyPathLoaded(new File(mApp.getCacheDir(), "sfx/confirm.ogg").getPath(), true);
		assertEquals(1, mEngine.getPlayedSoundEffectCount());
		mEngine.enableSound(false);
		mEngine.playSoundEffect("confirm.ogg");
		assertEquals(1, mEngine.getPlayedSoundEffectCount());
		mEngine.enableSound(true);
		mEngine.playSoundEffect("confirm.ogg");
		mEngine.playSoundEffect("no_such_effect.ogg");
		assertEquals(2, mEngine.getPlayedSoundEffectCount());
	}
}

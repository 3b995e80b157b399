/*
 * Robolectric tests of SoundEngine's music and effect switches, observed through the media player
 * and sound pool shadows. setUp records the shadow of every player created and gives every source
 * a default MediaInfo. It keys file-descriptor sources by asset offset, so a player's DataSource
 * can be compared with the one track builds for a named asset.
 */
package com.velvovan.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import java.io.File;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
	private Application mApp;
	private SoundEngine mEngine;
	private final ArrayList<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void setUp() {
		// Every data source gets a default MediaInfo, so a player accepts any asset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
		// Assets are read from one file, so a track is told by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> Long.toString(offset));
		mApp = RuntimeEnvironment.getApplication();
		// The engine is initialised on the test application before each test takes the shared
		// instance.
		SoundEngine.init(mApp);
		mEngine = SoundEngine.sharedManager();
	}

	/** The source of the player that is playing, or null. */
	private DataSource playing() {
		for (ShadowMediaPlayer p : mPlayers)
			if (p.getState() == ShadowMediaPlayer.State.STARTED)
				return p.getDataSource();
		return null;
	}

	private DataSource track(String name) throws Exception {
		AssetFileDescriptor fd = mApp.getAssets().openFd("shared/music/" + name);
		// Builds the DataSource the engine's player receives for this asset, so equal values mean
		// the same track.
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	@Test
	public void musicSwitchedOffKeepsTheTrackForLater() throws Exception {
		// Checks that two tracks differ, so the equality checks below can tell tracks apart.
		assertFalse(track("menu.mp3").equals(track("prepare.mp3")));
		mEngine.enableMusicTrack(false);
		mEngine.playMusicTrack("menu.mp3");
		// With music off, the track is not started but is kept, and switching music on starts it.
		assertNull(playing());
		mEngine.enableMusicTrack(true);
		assertEquals(track("menu.mp3"), playing());
		mEngine.enableMusicTrack(false);
		assertNull(playing());
		mEngine.enableMusicTrack(true);
		mEngine.playMusicTrack("no_such_track.mp3");
		// An unknown track leaves nothing playing.
		assertNull(playing());
	}

	@Test
	public void effectsPlayOnlyWhileSoundIsOn() {
		String path = new File(mApp.getCacheDir(), "sfx/confirm.ogg").getPath();
		mEngine.playSoundEffect("confirm.ogg");
		ShadowSoundPool pool = shadowOf(mEngine.mSoundPool);
		// An effect is not played until the pool reports its file as loaded.
		assertFalse(pool.wasPathPlayed(path));
		pool.notifyPathLoaded(path, true);
		assertTrue(pool.wasPathPlayed(path));
		pool.clearPlayed();
		mEngine.enableSound(false);
		mEngine.playSoundEffect("confirm.ogg");
		assertFalse(pool.wasPathPlayed(path));
		mEngine.enableSound(true);
		mEngine.playSoundEffect("confirm.ogg");
		mEngine.playSoundEffect("no_such_effect.ogg");
		// The unknown effect does not stop the known one from playing once sound is back on.
		assertTrue(pool.wasPathPlayed(path));
	}
}

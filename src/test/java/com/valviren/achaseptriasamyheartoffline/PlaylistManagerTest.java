/*
 * Drives PlaylistManager through ServiceHost with load, save, expand and cancel intents. It then
 * checks three things: the local broadcasts the manager sends, the static current playlist and the
 * status persisted in shared preferences. The receiver registered in setUp records every broadcast
 * in arrival order, and last() asserts on the newest one. Because host.start runs everything to
 * completion, each broadcast and status is in place as soon as start returns. The current playlist
 * is static, so setUp clears it to keep one test's playlist from leaking into the next.
 */
package com.valviren.achaseptriasamyheartoffline;

import static com.valviren.achaseptriasamyheartoffline.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Component class for the hand-built intents, so they are explicit and ServiceHost can resolve
	 * them to the manager.
	 */
	private static final Class<PlaylistManager> MANAGER =
			PlaylistManager.class;
	/**
	 * Filled on the main thread by the receiver; tests read it after the host has drained all
	 * work.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private Application app;
	private ServiceHost host;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new ServiceHost(app);
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
				BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR}) {
			filter.addAction(action);
		}
		// A filter with extra categories still matches intents without them; this one also lets
		// broadcasts tagged with the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Writes a one-track playlist into app-private file storage under the given name, with the
	 * timestamp supplied so tests can make the file fresh or stale.
	 */
	private void writePlaylist(String fileName, long timestamp) throws Exception {
		String json = "{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"name\":\"Heart\","
				+ "\"description\":\"Songs\",\"artwork\":\"art.png\",\"author\":\"Val\","
				+ "\"category\":\"music\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\","
				+ "\"description\":\"First\",\"type\":\"audio\"}]}";
		try (OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	/**
	 * The file name extra may be null, as in the expand and cancel cases where no file is named.
	 */
	private Intent intent(String action, String fileName) {
		return new Intent(action, null, app, MANAGER).putExtra(EXTRA_FILENAME, fileName);
	}

	/**
	 * The four array resources are parallel: index i of each gives the file, title, description
	 * and type of one track.
	 */
	private Intent expandIntent(String fileName) {
		return intent(ACTION_EXPAND, fileName)
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	/**
	 * Fails with IndexOutOfBoundsException when no broadcast arrived, and with an assertion error
	 * when the newest one has another action.
	 */
	private Intent last(String action) {
		Intent broadcast = broadcasts.get(broadcasts.size() - 1);
		assertEquals(action, broadcast.getAction());
		return broadcast;
	}

	@Test
	public void loadFreshFile() throws Exception {
		writePlaylist("pl.json", System.currentTimeMillis());
		host.start(createLoadIntent(app, "pl.json"));

		Intent loaded = last(BROADCAST_PLAYLIST_LOADED);
		assertEquals("pl.json", loaded.getStringExtra(EXTRA_FILENAME));
		assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		Playlist playlist = getCurrentPlaylist();
		assertEquals("Heart", playlist.name);
		assertEquals("Songs", playlist.description);
		assertEquals("art.png", playlist.artwork);
		assertEquals("Val", playlist.author);
		assertEquals("music", playlist.category);
		assertEquals(1, playlist.tracks.size());
		Playlist.Track track = playlist.tracks.get(0);
		assertEquals("a.mp3 A First audio",
				track.file + " " + track.title + " " + track.description + " " + track.type);
		// A successful load leaves the FRESH status and clears the loading flag.
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
		assertFalse(isLoadingOrExpanding(app));
	}

	@Test
	public void loadOlderThanMaxAgeIsStale() throws Exception {
		// The file is 60000 ms old against a 1000 ms maximum age, so 60000 > 1000 yields STALE and
		// nothing is loaded.
		writePlaylist("pl.json", System.currentTimeMillis() - 60000);
		host.start(intent(ACTION_LOAD, "pl.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1000L));

		assertEquals("STALE", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void loadMissingFileIsNotFound() {
		host.start(createLoadIntent(app, "missing.json"));

		assertEquals("NOT_FOUND", last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void loadWithEmptyNameIsError() {
		// An empty name yields an error broadcast with ERROR_LOADING, unlike a missing file, which
		// yields the not-loaded broadcast with NOT_FOUND.
		host.start(createLoadIntent(app, ""));

		assertEquals("ERROR_LOADING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
		// The status queries read whatever status is persisted.
		SharedPreferences prefs = app.getSharedPreferences("com.valviren.achaseptriasamyheartoffline"
				+ ".Audioplayer_1586823215_72b2c09a78.PlaylistManager", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the query on the next line already sees the new
		// status.
		prefs.edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING satisfies both queries, while LOADING satisfies only the loading query.
		assertTrue(isLoadingOrExpanding(app) && isSavingOrExpanding(app));
		prefs.edit().putString("STATUS", "LOADING").commit();
		assertTrue(isLoadingOrExpanding(app) && !isSavingOrExpanding(app));
	}

	@Test
	public void saveWritesFileThatLoadReadsBack() throws Exception {
		writePlaylist("pl.json", System.currentTimeMillis());
		host.start(createLoadIntent(app, "pl.json"));
		// Save takes the playlist held in memory from the load above and writes it under a new
		// name.
		host.start(intent(ACTION_SAVE, "copy.json"));

		assertEquals("copy.json", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
		assertFalse(isSavingOrExpanding(app));
		// Clearing the in-memory playlist shows the values that follow came from reading
		// copy.json, not from the earlier load.
		setCurrentPlaylist(null);
		host.start(createLoadIntent(app, "copy.json"));
		assertEquals("p1", last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals("Heart", getCurrentPlaylist().name);
		assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
	}

	@Test
	public void saveWithoutPlaylistIsError() {
		host.start(intent(ACTION_SAVE, "copy.json"));

		assertEquals("ERROR_SAVING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		// A failed save leaves no output file behind.
		assertFalse(app.getFileStreamPath("copy.json").exists());
	}

	@Test
	public void expandAddsArrayTracksAndSaves() throws Exception {
		writePlaylist("pl.json", System.currentTimeMillis());
		host.start(createLoadIntent(app, "pl.json"));
		// With save-after-expanding set, the expanded broadcast comes first and the saved
		// broadcast right after it, which the next two lines check in that order.
		host.start(expandIntent("expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

		assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(broadcasts.size() - 2).getAction());
		last(BROADCAST_PLAYLIST_SAVED);
		Playlist playlist = getCurrentPlaylist();
		assertEquals("p1", playlist.id);
		// Expansion hands the very same playlist instance to AudioService.
		assertSame(playlist, AudioService.playlist);
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// The track count matches the array length, and each position matches the arrays in order.
		assertEquals(files.length, playlist.tracks.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], playlist.tracks.get(i).file);
			assertEquals(titles[i], playlist.tracks.get(i).title);
		}
		assertTrue(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void expandWithoutPlaylistIsError() {
		// setUp left no current playlist, so expansion has nothing to work on.
		host.start(intent(ACTION_EXPAND, null));

		assertEquals("ERROR_EXPANDING", last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
	}

	@Test
	public void cancelEndsQueuedLoadOrExpand() throws Exception {
		writePlaylist("pl.json", System.currentTimeMillis());
		// The load is cancelled before it runs, so no playlist is ever set.
		cancelQueued(createLoadIntent(app, "pl.json"), PlaylistStatus.CANCELLED_LOADING);
		assertNull(getCurrentPlaylist());

		// A real load first gives the queued expand a playlist, so the only reason it ends is the
		// cancel.
		host.start(createLoadIntent(app, "pl.json"));
		cancelQueued(expandIntent(null), PlaylistStatus.CANCELLED_EXPANDING);
	}

	/** Queues the intent on the manager's held worker, delivers CANCEL, then runs the queue. */
	private void cancelQueued(Intent queued, PlaylistStatus expected) {
		// Clearing the list makes the one-broadcast check below count only what this sequence
		// produces.
		broadcasts.clear();
		// startService only records the intent; nothing reaches the manager until the host
		// delivers it.
		app.startService(queued);
		// The manager's worker looper, which IntentService creates in onCreate.
		Looper worker = ReflectionHelpers.getField(host.service(MANAGER), "mServiceLooper");
		// Paused, the worker holds the queued request undelivered to its handler, and
		// ServiceHost.run skips paused loopers.
		shadowOf(worker).pause();
		app.startService(intent(ACTION_CANCEL, null));
		// Both recorded intents reach onStartCommand in order while the worker is paused, so
		// CANCEL arrives before the queued request can start.
		host.deliver();
		shadowOf(worker).unPause();
		host.run();

		// Exactly one broadcast means the cancelled request produced no loaded or expanded
		// broadcast of its own.
		assertEquals(1, broadcasts.size());
		assertEquals(expected.name(), last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
		assertEquals(expected, getStatus(app));
	}
}

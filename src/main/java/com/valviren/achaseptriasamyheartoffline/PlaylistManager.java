/*
 * Loads playlist files, saves the current playlist, and expands it with tracks taken from
 * string-array resources, all as queued intents run one at a time on the IntentService worker
 * thread, with each outcome reported as a local broadcast. Every step records a PlaylistStatus
 * twice: in the volatile status field and in private shared preferences, which the static helpers
 * such as getStatus read from other components. A playlist that has been loaded or expanded is
 * kept in a static field, so that later SAVE or EXPAND intents and broadcast receivers can still
 * reach it after the service instance is gone. AudioService is told of new playlists through its
 * static callbacks. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running file or expander and stops the service; onHandleIntent checks those flags only after its
 * work returns.
 */
package com.valviren.achaseptriasamyheartoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; broadcastError, the NOT_LOADED broadcast and
	 * onDestroy read this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file object of the most recent load or save, kept in a field so the main thread
	 * can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Holds the expander of the most recent EXPAND, so a CANCEL on the main thread can call
	 * cancel() on it; it is assigned only in the EXPAND branch.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, so it is volatile.
	 */
	private volatile boolean cancelled; 
	/**
	 * Set in onCreate; local broadcasts sent through it stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded playlist outlives this service instance, which IntentService destroys
	 * once its queue is empty. Later SAVE and EXPAND intents read it from here.
	 */
	private static Playlist currentPlaylist = null; 

	/**
	 * Every action, and every broadcast below, starts with getPrefix(); outside receivers, such as
	 * AppExample, build their filters the same way.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Each broadcast here adds CATEGORY_DEFAULT, so receiver filters must include that category
	 * too.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";  
	
	/**
	 * The only key this class writes to its preferences file; its value is a PlaylistStatus name.
	 */
	private static final String STATUS_KEY = "STATUS"; 
	private static final String PREFS_NAME = "com.valviren.achaseptriasamyheartoffline.Audioplayer_1586823215_72b2c09a78.PlaylistManager";

	public static final String EXTRA_FILENAME = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.TITLES_RES_ID"; 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	/**
	 * Read as a long. Zero or a negative value turns the age check off; when the extra is missing,
	 * LOAD uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	/**
	 * Only read when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	public static final String EXTRA_PLAYLIST_ID = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.PLAYLIST_ID"; 
	public static final String EXTRA_STATUS = "com.valviren.achaseptriasamyheartoffline.PlaylistManager.extra.STATUS"; 
	
	/**
	 * Builds an explicit LOAD intent for this service; the caller still has to pass it to
	 * startService.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				PlaylistManager.class);
		// Default maxAgeMilliSecs = 0: don't expire the file, accept however old it is
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the common prefix, trailing dot included, of every action and broadcast name.
	 */
	public static String getPrefix() {
		return "com.valviren.achaseptriasamyheartoffline.Audioplayer_1586823215_72b2c09a78.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, so it can answer across service instances from any component
	 * that holds a context. It reflects the last status written, not whether a worker is running
	 * right now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a new playlist only when the status ends as FRESH; otherwise it returns null and
	 * leaves the reason in status. A cancelled load sets no status here, so LOADING stays until
	 * onHandleIntent replaces it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null; 
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load() so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis(); 

				// May block; meanwhile onStartCommand can set the file's state to CANCELLED, and
				// isCancelled() reports that right after this call returns.
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled()) {
				} else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a one-day maximum of 86,400,000 ms, a file stamped 90,000,000
					// ms before now gives diff 90,000,000, which is over the maximum, so STALE. A
					// timestamp in the future gives a negative diff and is also STALE.
					long diff = now - playlistFile.timestamp; 
					if (maxAgeMilliSecs <= 0) {
						// do nothing: don't expire the file, accept whenever old it is
					} else if (diff < 0 || diff > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE); 
						return playlist;
					}

					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH); 
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the one for the parent IOException, so a missing file
				// gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	/**
	 * Gets last saved status. 
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// Opens the same private file that persistStatus writes, so any component of this app can
		// read the status.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// When nothing has been stored yet, the result is UNKNOWN.
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			String statusString = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
	
	/**
	 * Lets other classes replace the playlist that later SAVE and EXPAND intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only a completed write sends PLAYLIST_SAVED. The early return keeps the
	 * success path from falling through to the error lines.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING); 
			// Replaces the field, so onDestroy now sees this save's file object; the SAVING status
			// keeps that object from being marked cancelled there.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED); 
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Updates the field and the stored copy together. Any caller that broadcasts the status must
	 * call this first.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; 
		persistStatus(STATUS_KEY, status);
	}
	
	/**
	 * Takes the key as a parameter, though every caller passes STATUS_KEY.
	 */
	private void persistStatus(String prefName, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(prefName, newStatus.name());
				// commit() writes synchronously, so the status is on disk before any broadcast.
				// Receivers that call getStatus() then see it.
				prefEditor.commit(); 
			}
		}
	}

	/**
	 * Runs once the queue is empty, or after stopSelf from a CANCEL. It only marks unfinished work
	 * as cancelled and does not wait for the worker thread.
	 */
	@Override
	public void onDestroy() {
		// An in-progress save is not marked cancelled, so the file write is not interrupted.
		if (status != PlaylistStatus.SAVING && playlistFile != null) { 
			// Only the states that mean the file has not finished loading are changed; every other
			// state is left as it is.
			if (playlistFile.state == Playlist.PlaylistFile.State.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.State.INITIALIZED) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; 
			}
		} 
		if (playlistExpander != null) {
			// An expander already in the EXPANDED state is cancelled too, not only one that is
			// still expanding.
			if (playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING
					|| playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDED) {
				playlistExpander.cancel(); 
			}
		}
		super.onDestroy();
	}

	public PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any check, so isLoadingOrExpanding() answers true for
				// the whole load, including a load with a bad name.
				setStatus(PlaylistStatus.LOADING); 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				// createLoadIntent puts 0 so its callers accept any age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so a playlist that did load is discarded if
					// cancel arrived meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancelled by user 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// success
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getCurrentPlaylist().
							PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// The broadcast carries the file name and the playlist id; receivers
							// get the playlist itself from getCurrentPlaylist().
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// not successful
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The reason set by loadPlaylist, e.g. STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again once its arguments pass, or ERROR_SAVING if they
				// do not.
				setStatus(PlaylistStatus.SAVING); 
				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist currentPlaylist = PlaylistManager.currentPlaylist;
				final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveToFileName);
			} else if (ACTION_CANCEL.equals(action)) {
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				Playlist currentPlaylist = PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					// Kept so error broadcasts after expanding can still name the playlist.
					String currentPlaylistID = currentPlaylist.id;
					// A missing extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
					int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
					int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					final String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name passes this check. savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(saveToFileName)) {
						// Example: the name "list" with the flag true saves after expanding, while
						// the name "" never saves, whatever the flag says.
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// If the flag is already set, nothing is built and expandedPlaylist stays
					// null; the !cancelled test further down then keeps a second error broadcast
					// from going out.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null) {
									// All four arrays are read by resource id and handed together
									// to addTracks.
									String[] files = resources.getStringArray(fileListResId); 
									String[] titles = resources.getStringArray(titleListResId); 
									String[] descriptions = resources.getStringArray(descriptionListResId); 
									String[] types = resources.getStringArray(typeListResId);
									// Copies the source playlist's metadata so the expanded
									// playlist keeps it; the id and name were already passed to
									// the constructor.
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.artwork = currentPlaylist.artwork;
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.category = currentPlaylist.category;
									// build() may return null; when the expander was not
									// cancelled, that is reported below as ERROR_EXPANDING.
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Cancellation is checked before success, so a playlist that was built is
					// dropped if the expander was cancelled.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled by user 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// success
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers read the expanded
							// playlist.
							PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFileName);
						}
					} else if (!cancelled) {
						// not successful
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, currentPlaylistID);
					}
				} else {
					// not successful
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before queuing, so it takes effect while a LOAD or EXPAND is
			// still running. Queued, it would wait behind that work. The intent is still passed to
			// super below, which is why onHandleIntent has an empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set first, so a worker that has no file or expander yet still sees
				// the cancel when it checks.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel(); 
				}

				// Ends the service. onDestroy then marks any unfinished load or expansion as
				// cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A null argument is left out of the broadcast, so receivers cannot count on both extras being
	 * present.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field value, so callers must set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(broadcast);
	}
}

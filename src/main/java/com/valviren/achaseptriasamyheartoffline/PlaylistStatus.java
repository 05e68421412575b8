package com.valviren.achaseptriasamyheartoffline;

/**
 * The states the playlist manager goes through while it loads, saves and expands playlists. The
 * manager persists the last one in its shared preferences.
 */
public enum PlaylistStatus {
	/** No status has been recorded yet. */
	UNKNOWN,
	/** A playlist file is being read. */
	LOADING,
	/** A playlist file was read and is young enough to use. */
	FRESH,
	/** A playlist file was read but is older than the accepted age. */
	STALE,
	/** The playlist file does not exist. */
	NOT_FOUND,
	/** The playlist file could not be read, or no file name was given. */
	ERROR_LOADING,
	/** A load was cancelled before it finished. */
	CANCELLED_LOADING,
	/** The current playlist is being written to a file. */
	SAVING,
	/** The current playlist was written to a file. */
	SAVED,
	/** The current playlist could not be written, or there was none, or no file name. */
	ERROR_SAVING,
	/** The current playlist is getting the tracks of the given string arrays. */
	EXPANDING,
	/** The current playlist got the tracks of the given string arrays. */
	EXPANDED,
	/** There was no current playlist to expand, or expanding it failed. */
	ERROR_EXPANDING,
	/** An expansion was cancelled before it finished. */
	CANCELLED_EXPANDING
}

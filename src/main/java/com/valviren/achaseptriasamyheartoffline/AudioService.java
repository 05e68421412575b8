package com.valviren.achaseptriasamyheartoffline;

/**
 * A plain stand-in for the app's player, which is not part of these files. It only keeps the
 * playlist the playlist manager hands it as the one to play.
 */
public class AudioService {

	/** The playlist to play: the one last loaded or expanded by the playlist manager. */
	static volatile Playlist playlist;

	/**
	 * Called by the playlist manager when it has loaded a playlist file.
	 *
	 * @param loadedPlaylist the loaded playlist, kept as the one to play
	 */
	static void onPlaylistLoaded(Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	/**
	 * Called by the playlist manager when it has expanded a playlist.
	 *
	 * @param expandedPlaylist the playlist it handed over, kept as the one to play
	 */
	static void onPlaylistExpanded(Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}

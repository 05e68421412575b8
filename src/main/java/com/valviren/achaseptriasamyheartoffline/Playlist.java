package com.valviren.achaseptriasamyheartoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. Playlists are loaded from and saved to JSON files in
 * the app's private files folder with {@link PlaylistFile}, and built from string arrays with
 * {@link PlaylistExpander}.
 */
public class Playlist {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** The playlist's id. */
	public String id;
	/** The playlist's name. */
	public String name;
	/** The playlist's description. */
	public String description;
	/** The playlist's artwork. */
	public String artwork;
	/** The playlist's author. */
	public String author;
	/** The playlist's category. */
	public String category;
	/** The playlist's tracks, in playing order. */
	public List<Track> tracks = new ArrayList<>();

	/**
	 * One track of a playlist.
	 */
	public static class Track {
		/** The track's file. */
		public String file;
		/** The track's title. */
		public String title;
		/** The track's description. */
		public String description;
		/** The track's type. */
		public String type;
	}

	/**
	 * Makes a playlist from a playlist file that has been loaded.
	 *
	 * @param playlistFile a file whose {@link PlaylistFile#load(Context, String)} succeeded
	 * @param context the context the file was loaded in; not kept
	 */
	public Playlist(PlaylistFile playlistFile, Context context) {
		Playlist loaded = playlistFile.playlist;
		id = loaded.id;
		name = loaded.name;
		description = loaded.description;
		artwork = loaded.artwork;
		author = loaded.author;
		category = loaded.category;
		tracks = new ArrayList<>(loaded.tracks);
	}

	/**
	 * Makes an empty playlist, to be filled in by {@link PlaylistFile} or {@link PlaylistExpander}.
	 */
	private Playlist() {
	}

	/**
	 * A playlist's JSON file in the app's private files folder. A file made with
	 * {@link #PlaylistFile()} is loaded; one made with {@link #PlaylistFile(Playlist)} is saved.
	 */
	public static class PlaylistFile {

		/**
		 * The progress of a load.
		 */
		public enum State {
			/** Not loaded yet. */
			INITIALIZED,
			/** Being read. */
			LOADING,
			/** Read. */
			LOADED,
			/** Could not be read. */
			FAILED,
			/** Cancelled, before or while it was read. */
			CANCELLED
		}

		/** The load's progress. Another thread sets it to CANCELLED to stop a load. */
		public volatile State state = State.INITIALIZED;
		/** When the file was saved, in milliseconds since the epoch, as kept in the file. */
		public long timestamp;
		/** The loaded playlist, or the one to save. */
		private Playlist playlist;

		/**
		 * Makes a playlist file to load.
		 */
		public PlaylistFile() {
		}

		/**
		 * Makes a playlist file to save the given playlist.
		 *
		 * @param playlist the playlist to save
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Whether the load was cancelled.
		 *
		 * @return true if the state is CANCELLED
		 */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the named playlist file from the app's private files. It stops, leaving the state
		 * CANCELLED, when the state is set to CANCELLED before or while it reads.
		 *
		 * @param context the context whose private files hold the file
		 * @param fileName the file's name
		 * @throws FileNotFoundException if there is no such file
		 * @throws IOException if the file cannot be read or is not a playlist
		 */
		public void load(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = State.LOADING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(fileName), UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (isCancelled()) {
						return;
					}
					text.append(line).append('\n');
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
			Playlist loaded = new Playlist();
			long loadedTimestamp;
			try {
				JSONObject json = new JSONObject(text.toString());
				loadedTimestamp = json.getLong("timestamp");
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.description = json.optString("description", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.author = json.optString("author", null);
				loaded.category = json.optString("category", null);
				JSONArray tracks = json.optJSONArray("tracks");
				for (int i = 0; tracks != null && i < tracks.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject trackJson = tracks.getJSONObject(i);
					Track track = new Track();
					track.file = trackJson.optString("file", null);
					track.title = trackJson.optString("title", null);
					track.description = trackJson.optString("description", null);
					track.type = trackJson.optString("type", null);
					loaded.tracks.add(track);
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + fileName, e);
			}
			if (isCancelled()) {
				return;
			}
			timestamp = loadedTimestamp;
			playlist = loaded;
			state = State.LOADED;
		}

		/**
		 * Writes the playlist to the named file in the app's private files, with the time now as
		 * its timestamp. The state is left as it is: a save is not cancelled.
		 *
		 * @param context the context whose private files get the file
		 * @param fileName the file's name
		 * @throws IOException if the file cannot be written
		 */
		public void save(Context context, String fileName) throws IOException {
			long now = System.currentTimeMillis();
			byte[] bytes;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("category", playlist.category);
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					JSONObject trackJson = new JSONObject();
					trackJson.put("file", track.file);
					trackJson.put("title", track.title);
					trackJson.put("description", track.description);
					trackJson.put("type", track.type);
					tracks.put(trackJson);
				}
				json.put("tracks", tracks);
				bytes = json.toString().getBytes(UTF_8);
			} catch (JSONException e) {
				throw new IOException("Cannot write the playlist to " + fileName, e);
			}
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(bytes);
			}
			timestamp = now;
		}
	}

	/**
	 * Builds a playlist from tracks given as parallel string arrays. Another thread may
	 * {@link #cancel()} it while it adds tracks.
	 */
	public static class PlaylistExpander {

		/**
		 * The progress of an expansion.
		 */
		public enum State {
			/** Adding tracks. */
			EXPANDING,
			/** The playlist was built. */
			EXPANDED,
			/** Cancelled. */
			CANCELLED
		}

		/** The expansion's progress. */
		public volatile State state = State.EXPANDING;
		/** The new playlist's description. */
		public String description;
		/** The new playlist's artwork. */
		public String artwork;
		/** The new playlist's author. */
		public String author;
		/** The new playlist's category. */
		public String category;
		/** The new playlist's id. */
		private final String id;
		/** The new playlist's name. */
		private final String name;
		/** The tracks added so far. */
		private final List<Track> tracks = new ArrayList<>();

		/**
		 * Starts a playlist with the given id and name and no tracks.
		 *
		 * @param id the new playlist's id
		 * @param name the new playlist's name
		 */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track for each entry of {@code files}, taking the other arrays' entries at the
		 * same index (null where an array is null or shorter). Stops when cancelled.
		 *
		 * @param files the tracks' files
		 * @param titles the tracks' titles
		 * @param descriptions the tracks' descriptions
		 * @param types the tracks' types
		 * @return this expander
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			for (int i = 0; files != null && i < files.length; i++) {
				if (isCancelled()) {
					break;
				}
				Track track = new Track();
				track.file = files[i];
				track.title = entry(titles, i);
				track.description = entry(descriptions, i);
				track.type = entry(types, i);
				tracks.add(track);
			}
			return this;
		}

		/**
		 * The array's entry at the index, or null if there is none.
		 */
		private static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		/**
		 * Builds the playlist from what was added and sets the state EXPANDED, unless the
		 * expander was cancelled, which it then stays.
		 *
		 * @return the new playlist
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.category = category;
			playlist.tracks.addAll(tracks);
			if (!isCancelled()) {
				state = State.EXPANDED;
			}
			return playlist;
		}

		/**
		 * Cancels the expansion: adding tracks stops and the state is CANCELLED.
		 */
		public void cancel() {
			state = State.CANCELLED;
		}

		/**
		 * Whether the expansion was cancelled.
		 *
		 * @return true if the state is CANCELLED
		 */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}

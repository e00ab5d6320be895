/*
 * Holds a playlist's metadata and an ordered list of AudioItems, together with a current index and
 * repeat and shuffle modes that decide how advance() and moveToPrevious() move through the items.
 * PlaylistFile saves a playlist as JSON in the app's files dir with a write timestamp and turns it
 * back into a Playlist. PlaylistExpander builds a playlist from parallel resource arrays and can
 * download RSS feeds, turning each episode that has an enclosure into an item. Both helpers keep
 * pending, running and done flags for callers on other threads, and check volatile cancel flags
 * between steps. currentIndex is stored raw; readers get it filtered through isValidIndex.
 */
package com.torroren.naraseehagatha;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A screen's list of tracks, with its current track and its repeat and shuffle modes. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the list is expanded again only when the user or the screen asks for it. */
    public enum ExpandMode { MANUAL }

    /** Why the service moves on: the user asked (MANUAL) or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every playlist; prepare() swaps in a fresh instance.
     */
    private static Random random = new Random();

    /** The playlist's id, which is also the assets folder of its files. */
    public String id;
    public String title;
    public String folder;
    public String path;
    public String description;
    public String imageUrl;
    public String author;
    public String language;
    public String artist;
    public String album;
    public String genre;
    public ExpandMode expandMode;
    public String itemClassName;
    /**
     * -1 means no current track. Any int can be stored here, so code reads it through
     * getCurrentIndex().
     */
    public int currentIndex = -1;
    public int position;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The track arrays of the resources the list was made from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Filled only through add(), in order; indexes into this list are what currentIndex refers to.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /** Starts a new shuffle order. */
    public static void prepare() {
        random = new Random();
    }

    /** Whether the track arrays hold a feed that has to be expanded into its episodes. */
    public static boolean isExpandable(Context context, int arrayResTypes, int arrayResFiles) {
        String[] types = context.getResources().getStringArray(arrayResTypes);
        String[] files = context.getResources().getStringArray(arrayResFiles);
        // Scans only as far as the shorter array and returns at the first podcast track with a
        // non-empty file entry.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromTrackType(types[i]) == AudioItem.Source.PODCAST
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem get(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    void add(AudioItem item) {
        items.add(item);
    }

    /** Two instances of the same playlist have the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    /** Only the very same instance matches. */
    public boolean matches(Object other) {
        return this == other;
    }

    public int getCurrentIndex() {
        // An invalid stored index reads as -1, e.g. currentIndex 5 in a three-item list.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == getCurrentIndex();
    }

    public AudioItem getCurrent() {
        return get(getCurrentIndex());
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching item wins when the list holds duplicates.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) return i;
        }
        return -1;
    }

    /** Back one track; from the first, to the last when all tracks repeat. */
    public void moveToPrevious() {
        if (items.isEmpty()) return;
        int index = getCurrentIndex() - 1;
        // From the first track, index becomes -1: with ALL_TRACKS it wraps to the last, otherwise
        // it stays at 0. With no current track, -1 - 1 = -2, which also lands on the last track or
        // on 0.
        if (index < 0) index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = index;
    }

    /**
     * Moves to the next track by the shuffle and repeat modes. Returns false, leaving the index, when
     * the list has ended: past the last track unless all tracks repeat.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Under ONE_TRACK only the natural end of a track replays it; a MANUAL advance still moves
        // on. With no current track it falls through to the normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && getCurrentIndex() >= 0) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Any index may come up, the current one included; shuffle ignores the repeat mode and
            // never reports an end.
            currentIndex = random.nextInt(items.size());
            return true;
        }
        int index = getCurrentIndex() + 1;
        // With three items, index 2 gives 3: the list ends (false) unless ALL_TRACKS wraps to 0.
        // With no current track the move starts at 0.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Reads and writes a playlist with its timestamp as JSON in the app's files dir. */
    public static class PlaylistFile {

        public enum CancelReason { CANCELLED }

        /**
         * Set by another thread to stop a read between chunks.
         */
        public volatile CancelReason cancelReason;
        /** When the file was written, in ms. */
        public long timestamp;

        private volatile boolean running;
        private boolean done;
        private boolean failed;
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * A conversion failure marks the file as failed and leaves json null, so a later write()
         * throws.
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                failed = true;
            }
        }

        public boolean isPending() {
            // Pending means neither started nor finished; after one read or write, done stays
            // true.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** The file was read but holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String filename) throws IOException {
            // running stays true for the whole read and is cleared in the finally block, even when
            // the read throws, and done is then set.
            running = true;
            try {
                File file = new File(context.getFilesDir(), filename);
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                    char[] buffer = new char[4096];
                    int count;
                    // Cancelling is checked before each chunk of up to 4096 chars; read() returns
                    // -1 at the end of the file, which ends the loop.
                    while (!isCancelled() && (count = reader.read(buffer)) > 0) {
                        text.append(buffer, 0, count);
                    }
                }
                // A cancelled read keeps the previous json and timestamp and does not count as
                // failed.
                if (isCancelled()) return;
                try {
                    json = new JSONObject(text.toString());
                    // A file without a numeric timestamp counts as failed, even though json was
                    // already assigned.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    failed = true;
                }
            } finally {
                running = false;
                done = true;
            }
        }

        public Playlist toPlaylist(Context context) {
            try {
                // A null json, from a failed or cancelled read, throws inside fromJson and so
                // returns null with failed set, as do unknown enum names and missing required
                // keys.
                return fromJson(json);
            } catch (JSONException | RuntimeException e) {
                failed = true;
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // json comes either from the Playlist constructor or from an earlier read().
            if (json == null) throw new IOException("no playlist to write");
            running = true;
            try {
                // The same timestamp goes into the field and into the JSON, so reading this file
                // back gives the same value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                File file = new File(context.getFilesDir(), filename);
                // FileOutputStream replaces any earlier content of the file.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                    writer.write(json.toString());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put() with a null value removes the key, so null fields are left out and
            // read back as null through optString(name, null). The four track arrays are not
            // saved; a playlist read back has them null.
            json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("path", playlist.path).put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl).put("author", playlist.author)
                    .put("language", playlist.language).put("artist", playlist.artist)
                    .put("album", playlist.album).put("genre", playlist.genre)
                    .put("itemClassName", playlist.itemClassName)
                    .put("currentIndex", playlist.currentIndex).put("position", playlist.position)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name());
            // Written only when set; fromJson reads it back only when the key is present.
            if (playlist.expandMode != null) json.put("expandMode", playlist.expandMode.name());
            JSONArray items = new JSONArray();
            // Items keep their order; the source is saved by enum name and must match an
            // AudioItem.Source constant when read.
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("source", item.source.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.path = json.optString("path", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.author = json.optString("author", null);
            playlist.language = json.optString("language", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.itemClassName = json.optString("itemClassName", null);
            // Without the key, the playlist starts with no current track, as a new one does.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.position = json.optInt("position", 0);
            // Both modes are required: a missing key throws JSONException, and an unknown name
            // throws IllegalArgumentException from valueOf.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            if (json.has("expandMode")) playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            // The items array is required, though it may be empty.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")),
                        o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                playlist.add(item);
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the four track arrays. Through expand(), a "podcast" track is an RSS
     * feed that is downloaded and turned into one item per episode.
     */
    public static class PlaylistExpander {

        public String description;
        public String imageUrl;
        public String author;
        public String language;
        public String artist;
        public String album;
        public String genre;
        public int currentIndex = -1;
        public int position;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /** The playlist's path, which is its id and assets folder when no id is given. */
        public String path;
        public ExpandMode expandMode;
        public String itemClassName;

        private final String id;
        private final String title;
        /**
         * Set only by expand(); after withResources() a podcast track stays a single item.
         */
        private boolean expandFeeds;
        /**
         * Checked before each track and at each parser event, so a cancel can come from another
         * thread.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private boolean done;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * id and title stay null, so build() takes the id and folder from path and leaves the
         * title null.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        /** The tracks of the array resources as they are; feeds stay single items. */
        public PlaylistExpander withResources(Context context, int filesArr, int titlesArr,
                                              int descriptionsArr, int typesArr) {
            // The four arrays may differ in length; build() counts tracks by files and at() fills
            // missing entries with "".
            files = context.getResources().getStringArray(filesArr);
            titles = context.getResources().getStringArray(titlesArr);
            descriptions = context.getResources().getStringArray(descriptionsArr);
            trackTypes = context.getResources().getStringArray(typesArr);
            return this;
        }

        /** The tracks, with each feed to be replaced by its episodes when built. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            expandFeeds = true;
            return this;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                // With no id and path "podcasts", both id and folder become "podcasts".
                playlist.id = id != null ? id : path;
                playlist.title = title;
                playlist.path = path;
                playlist.folder = playlist.id;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.language = language;
                playlist.artist = artist;
                playlist.album = album;
                playlist.genre = genre;
                playlist.currentIndex = currentIndex;
                playlist.position = position;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.expandMode = expandMode;
                playlist.itemClassName = itemClassName;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                // Null files give an empty playlist.
                int count = files != null ? files.length : 0;
                // A cancel stops at the next track and returns the playlist built so far, not
                // null.
                for (int i = 0; i < count && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromTrackType(at(trackTypes, i));
                    // Only with expand() does a podcast track become its episodes; otherwise it is
                    // one item whose uri is the feed address.
                    if (expandFeeds && source == AudioItem.Source.PODCAST) {
                        try {
                            readFeed(files[i], playlist);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            // One unreadable feed discards the whole playlist; the finally block
                            // still marks the expander done.
                            return null;
                        }
                    } else {
                        playlist.add(new AudioItem(source, files[i], at(titles, i), at(descriptions, i)));
                    }
                }
                return playlist;
            } finally {
                running = false;
                done = true;
            }
        }

        private static String at(String[] values, int index) {
            // Returns "" for a null or short array, e.g. index 3 of a two-entry titles array.
            return values != null && index < values.length ? values[index] : "";
        }

        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and each read wait at most 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A non-200 status becomes an IOException, which makes build() return null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding, the parser takes the encoding from the document
                    // itself.
                    parser.setInput(in, null);
                    parseFeed(parser, playlist);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** One item per RSS &lt;item&gt; that has an enclosure: title, description, url, date, author. */
        private void parseFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
            // The first title outside any item becomes the album of every episode; later titles
            // outside items are skipped.
            String channelTitle = null;
            AudioItem episode = null;
            String enclosure = null;
            // A cancel stops parsing; episodes added so far stay in the playlist.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        // Each item starts a fresh episode and forgets the previous enclosure.
                        episode = new AudioItem(AudioItem.Source.URL, null, null, null);
                        enclosure = null;
                    } else if ("enclosure".equals(name) && episode != null) {
                        // Only the url attribute is kept; with several enclosures in one item, the
                        // last one wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        String text = parser.nextText().trim();
                        if (episode != null) episode.title = text;
                        else if (channelTitle == null) channelTitle = text;
                    } else if (episode != null && "description".equals(name)) {
                        episode.description = parser.nextText().trim();
                    } else if (episode != null && "pubDate".equals(name)) {
                        // The raw pubDate text is stored as it is, not converted to a year.
                        episode.year = parser.nextText().trim();
                    } else if (episode != null && ("author".equals(name) || "itunes:author".equals(name))) {
                        episode.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
                    // Items without an enclosure are dropped, since they have nothing to play.
                    if (enclosure != null) {
                        episode.uri = enclosure;
                        episode.album = channelTitle;
                        playlist.add(episode);
                    }
                    // Reset so that tags between items, and the channel's own tags, do not land on
                    // an episode.
                    episode = null;
                }
            }
        }
    }
}

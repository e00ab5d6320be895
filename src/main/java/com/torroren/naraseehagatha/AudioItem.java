package com.torroren.naraseehagatha;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file, a live stream, or a feed still to be expanded. */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the track types of the array resources name them in lower case. */
    public enum Source {
        FILE, URL, SHOUTCAST, PODCAST;

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        /** The source for a track type of the resources ("file", "url", "shoutcast", "podcast"); URL otherwise. */
        public static Source fromTrackType(String trackType) {
            for (Source source : values()) {
                // Case is ignored, so "Shoutcast" gives SHOUTCAST. A null or unknown type gives
                // URL.
                if (source.name().equalsIgnoreCase(trackType)) return source;
            }
            return URL;
        }
    }

    /**
     * Shared by every caller of empty(), so changing its public fields changes it for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.URL, "", "", "");

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** The track's date as its feed or tags give it; DateParser reads it. */
    public String year;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on this device's storage, such as a downloaded copy. */
    public boolean isLocal() {
        // An absolute path or a file: uri.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A file shipped in the app's assets, under its playlist's folder. */
    public boolean isAsset() {
        // Any other FILE uri, such as "track1.mp3", is a name under the playlist's assets folder.
        return source == Source.FILE && !isRemote() && !isLocal();
    }

    /** Where an asset track lies in the assets: under its playlist's folder, when there is one. */
    public String assetPath(String folder) {
        // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    public boolean isSameAs(AudioItem other) {
        // Only source and uri count, not title or tags. Two null uris match.
        return other != null && source == other.source && equal(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // A null first item gives false, even when the second is also null.
        return first != null && first.isSameAs(second);
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match CREATOR's reads, so a change must be made in both. source must
        // be set, or name() throws.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow writeToParcel's order:
            // source, uri, title, description.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

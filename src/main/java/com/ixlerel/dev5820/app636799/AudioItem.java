package com.ixlerel.dev5820.app636799;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * One track of a Playlist: an asset (uri relative to the playlist's folder), a local file, a
 * remote file or a live stream (both http uris).
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type of a resource-array track type: "stream", "remote", anything else an asset. */
        static Type ofTrackType(String trackType) {
            if ("stream".equals(trackType)) {
                return LIVE_STREAM;
            }
            if ("remote".equals(trackType)) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A stand-in that is the same track as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: both null, or the same uri, title, description and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && Objects.equals(a.uri, b.uri)
                && Objects.equals(a.title, b.title) && Objects.equals(a.description, b.description)
                && a.type == b.type;
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file or live stream: its http uri can be fetched and shared. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.putOpt("uri", uri);
        o.putOpt("title", title);
        o.putOpt("description", description);
        o.putOpt("album", album);
        o.putOpt("artist", artist);
        o.putOpt("year", year);
        o.put("type", type.name());
        return o;
    }

    static AudioItem fromJson(JSONObject o) throws JSONException {
        AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                o.optString("description", null), Type.valueOf(o.getString("type")));
        item.album = o.optString("album", null);
        item.artist = o.optString("artist", null);
        item.year = o.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.ixlerel.dev5820.app636799;

/** The tags of an audio file, read by AssetInfoTask or RemoteInfoTask; a missing tag is null. */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String genre;
}

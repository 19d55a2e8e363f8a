package com.ixlerel.dev5820.app636799;

/** Receives the tags AssetInfoTask or RemoteInfoTask read; null when the file could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

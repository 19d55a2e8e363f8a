package com.ixlerel.dev5820.app636799;

/**
 * A track-info lookup's listener that takes its outcome as one object: an Object[] of
 * {TrackResult, Exception}, the TrackResult null when the lookup failed.
 */
interface AudioTaskListener {
    void onTaskComplete(Object result);

    void onProgress(int position, int total);

    void onCancelled();
}

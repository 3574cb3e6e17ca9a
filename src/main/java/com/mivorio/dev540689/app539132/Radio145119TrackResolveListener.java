package com.mivorio.dev540689.app539132;

/** Listens for the result of resolving a track */
final class Radio145119TrackResolveListener implements MetadataFetchTask.DownloadListener {
    final Radio145119 owner;
    final AudioItem item;

    Radio145119TrackResolveListener(Radio145119 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Handles successful track resolutions by passing them to the owner. */
    @Override
    public final void onResolved(ShoutcastInfo resolution) {
        // Passes along the item captured at construction, not anything carried in the resolution.
        owner.showTrackInfo(item, resolution);
    }

    /** Handles resolution errors; keeps the message for error codes -3 and -1. */
    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the message in lastBadHtml; every other error is dropped
        // silently.
        if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            owner.lastBadHtml = url;
        }
    }
}

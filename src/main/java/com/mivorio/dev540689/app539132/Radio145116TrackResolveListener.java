/*
 * Passes a finished metadata fetch for one item to Radio145116.onMetadataFetched; an HTTP_ERROR or
 * NOT_A_STATUS_PAGE failure stores the reported string in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class Radio145116TrackResolveListener implements MetadataFetchTask.DownloadListener {
    @Override
    final public void onResolved(ShoutcastInfo retrievedTrackInfo) {
    	radio.onMetadataFetched(
    		item,
    		retrievedTrackInfo
    	);
    }
   
    @Override
    final public void onError(String url, int code) {
		// Only response codes -3 and -1 keep the error text in lastBadHtml; other errors are
		// ignored.
		if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastBadHtml = url;
    }
    
    /**
     * The item is kept so the fetched result goes back paired with the track it was fetched for.
     */
    Radio145116TrackResolveListener(Radio145116 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
    final Radio145116 radio;
    final AudioItem item;
};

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
    final public void onError(String lastError, int lastResponseCode) {
		// Only response codes -3 and -1 keep the error text in lastBadHtml; other errors are
		// ignored.
		if (lastResponseCode == MetadataFetchTask.HTTP_ERROR || lastResponseCode == MetadataFetchTask.NOT_A_STATUS_PAGE)
			radio.lastBadHtml = lastError;
    }
    
    Radio145116TrackResolveListener(Radio145116 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
    final Radio145116 radio;
    final AudioItem item;
};

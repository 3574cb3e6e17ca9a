package com.mivorio.dev540689.app539132;

final class Radio145024$15 implements MetadataFetchTask.DownloadListener {
    final Radio145024 this$0;
    final AudioItem val$a;

    Radio145024$15(Radio145024 p_this$0, AudioItem paramAudioItem)
    {
        this.this$0 = p_this$0;
        val$a = paramAudioItem;
    }

    @Override
    public final void onResolved(ShoutcastInfo track)
    {
        this.this$0.loadTrackInfo(val$a, track);
    }

    @Override
    public final void onError(String url,
                        int code)
    {
        // Only codes -3 and -1 keep the resolver HTML. Any other error leaves lastErrorHtml as it
        // was.
        if (code == MetadataFetchTask.HTTP_ERROR ||
                code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
            this.this$0.lastErrorHtml = url;
        }
    }
}

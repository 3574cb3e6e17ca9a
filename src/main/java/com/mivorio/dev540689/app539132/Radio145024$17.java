package com.mivorio.dev540689.app539132;

final class Radio145024$17 implements Runnable
{
    final Radio145024 this$0;
    final AudioItem val$a;

    Radio145024$17(Radio145024 param, AudioItem a)
    {
        this.this$0 = param;
        val$a = a;
    }

    @Override
    public final void run()
    {
        // Same display as the track info listener.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null; this.this$0.pendingItem = null;

        this.this$0.trackInfoTitle = val$a.title;
        // Only the title and description come from the item. Every other field is blanked.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";

        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = val$a.description;

        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

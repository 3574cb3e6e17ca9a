/*
 * Passes a resolved metadata result for one audio item to the owner. On HTTP_ERROR or
 * NOT_A_STATUS_PAGE it records the failing URL in the owner's lastErrorPage, and it ignores other
 * error codes.
 */
package com.mivorio.dev540689.app539132;

final class Radio145121$15 implements MetadataFetchTask.DownloadListener {
   final Radio145121 owner;
   final AudioItem item;

   Radio145121$15(Radio145121 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResolved(ShoutcastInfo trackInfo) {
      this.owner.onTrackInfoLoaded(this.item, trackInfo);
   }

   @Override
   public final void onError(String url, int code) {
      if(code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
         this.owner.lastErrorPage = url;
      }

   }
}

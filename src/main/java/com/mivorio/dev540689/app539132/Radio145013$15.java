/*
 * Metadata-fetch callback: a resolved ShoutcastInfo is shown for the item, and an HTTP_ERROR or
 * NOT_A_STATUS_PAGE failure stores the URL in lastStatusHtml; other codes are ignored.
 */
package com.mivorio.dev540689.app539132;

final class Radio145013$15 implements MetadataFetchTask.DownloadListener {
  final Radio145013 radio;
  final /*synthetic*/ AudioItem item;
  Radio145013$15(Radio145013 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  @Override
  public final void onResolved(ShoutcastInfo info) {
    radio.showTrackInfo(item, info);
  }
  @Override
  public final void onError(String url, int code) {
    if (code == MetadataFetchTask.HTTP_ERROR || code == MetadataFetchTask.NOT_A_STATUS_PAGE) {
      radio.lastStatusHtml = url;
    }
  }
}

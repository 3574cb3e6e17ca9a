/*
 * Receives the outcome of a metadata fetch for one audio item: a resolved result goes to the
 * radio's showTrackInfo with that item, while an HTTP or not-a-status-page error records the
 * failing URL in lastBadHtml.
 */
package com.mivorio.dev540689.app539132;

final class MetadataCallback
  implements MetadataFetchTask.DownloadListener
{
  final Radio145009 radio;
  final AudioItem item;

  MetadataCallback(Radio145009 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == MetadataFetchTask.HTTP_ERROR) || (code == MetadataFetchTask.NOT_A_STATUS_PAGE))
      this.radio.lastBadHtml = url;
  }

  @Override
  public final void onResolved(ShoutcastInfo trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}

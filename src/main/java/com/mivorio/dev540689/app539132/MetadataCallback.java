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
  public final void onError(String html, int errorCode)
  {
    // Only these two codes keep the returned HTML. Any other error code is ignored.
    if ((errorCode == MetadataFetchTask.HTTP_ERROR) || (errorCode == MetadataFetchTask.NOT_A_STATUS_PAGE))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onResolved(ShoutcastInfo trackInfo)
  {
    // Hands the resolved info to the activity, which shows it for this item.
    this.radio.showTrackInfo(this.item, trackInfo);
  }
}

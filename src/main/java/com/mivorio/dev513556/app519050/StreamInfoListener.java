/*
 * Forwards stream info fetched for an item to the owner's track-info display, and on an unreadable
 * or bad-page error records the failing URL in the owner.
 */
package com.mivorio.dev513556.app519050;

final class StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Radio262677 owner;
    final AudioItem item;

    StreamInfoListener(Radio262677 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status)
    {
        // Other error codes are ignored; only these two overwrite the last recorded URL.
        if (status == StreamInfoTask.ERROR_BAD_HTML || status == StreamInfoTask.ERROR_UNREADABLE)
            owner.lastBadHtml = url;
    }
}

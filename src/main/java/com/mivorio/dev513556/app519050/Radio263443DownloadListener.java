/*
 * Forwards a StreamInfoTask outcome for one captured AudioItem to the radio. Success calls
 * onStreamInfoReady with that item; an error whose status is -3 or -1 keeps its html in
 * radio.lastBadHtml, and any other status does nothing.
 */
package com.mivorio.dev513556.app519050;

final class Radio263443DownloadListener implements StreamInfoTask.DownloadListener
{
    final Radio263443 radio;
    final AudioItem item;

    Radio263443DownloadListener(Radio263443 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        radio.onStreamInfoReady(item, info);
    }

    @Override
    public final void onError(String html, int status)
    {
        if(status == -3 || status == -1)
            radio.lastBadHtml = html;
    }
}

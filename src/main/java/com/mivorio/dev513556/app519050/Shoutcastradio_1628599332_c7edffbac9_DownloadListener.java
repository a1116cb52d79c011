/*
 * Pairs one activity with one AudioItem: stream info goes to onStreamInfoReady along with that
 * item, while errors with code -3 or -1 store the returned html in lastBadHtml and other codes are
 * dropped.
 */
package com.mivorio.dev513556.app519050;

// Receives the stream info requested for an audio item.
final class Shoutcastradio_1628599332_c7edffbac9_DownloadListener implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        activity.onStreamInfoReady(item, streaminfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    /**
     * Set once in the constructor and read by both callbacks.
     */
    final Shoutcastradio_1628599332_c7edffbac9 activity;
    final AudioItem item;


    Shoutcastradio_1628599332_c7edffbac9_DownloadListener(Shoutcastradio_1628599332_c7edffbac9 shoutcastradio_1628599332_c7edffbac, AudioItem audioitem)
    {
        activity = shoutcastradio_1628599332_c7edffbac;
        item = audioitem;
    }
}

/*
 * Passes a StreamInfoTask outcome for one AudioItem to Radio262867. StreamInfo goes to
 * showTrackInfo, and error text is stored in the owner's lastHtml field only for codes -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Radio262867DownloadListener
    implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastHtml = s;
    }

    final Radio262867 radio;
    final AudioItem item;

    Radio262867DownloadListener(Radio262867 radio262867, AudioItem audioitem)
    {
        radio = radio262867;
        item = audioitem;
    }
}

/*
 * Hands a StreamInfoTask outcome for one AudioItem to Radio262675. StreamInfo goes to
 * showTrackInfo, and error text is remembered in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev513556.app519050;

final class Radio262675DownloadListener
    implements StreamInfoTask.DownloadListener
{
    final Radio262675 owner;
    final AudioItem item;
    
    Radio262675DownloadListener(Radio262675 radio262675, AudioItem audioitem)
    {
        owner = radio262675;
        item = audioitem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.showTrackInfo(item, streaminfo);
    }
    
    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}

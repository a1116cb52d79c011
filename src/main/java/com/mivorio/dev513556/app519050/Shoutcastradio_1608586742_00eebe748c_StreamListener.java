/*
 * Listener for one audio item's stream lookup. It passes stream info to the owner, and on error
 * codes -3 or -1 keeps the returned HTML in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608586742_00eebe748c_StreamListener implements StreamInfoFetcher.TrackListener {
    
    final Shoutcastradio_1608586742_00eebe748c owner;
    
    final AudioItem item;
    
    Shoutcastradio_1608586742_00eebe748c_StreamListener(Shoutcastradio_1608586742_00eebe748c outerInstance, AudioItem audioItem) {
        owner = outerInstance;
        item = audioItem;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo info) {
        owner.updateStreamTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) 
            owner.lastBadHtml = html;
    }
    
}

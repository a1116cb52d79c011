/*
 * Forwards a StreamInfoTask's result for one AudioItem to Radio263620.showTrackInfo. On failure
 * code -3 or -1 the passed string is saved in the owner's lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev513556.app519050;

final class Radio263620DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio263620 owner;
    final AudioItem item;
    
    Radio263620DownloadListener(Radio263620 paramRadio263620, AudioItem paramAudioItem) {
    	owner = paramRadio263620;
    	item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String streamData, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
        	owner.lastBadHtml = streamData;
        }
    }
}

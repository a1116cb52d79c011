/*
 * Relays one AudioItem's stream lookup result to Radio262870. StreamInfo goes to showTrackInfo,
 * and error text is stored in lastBadHtml only when errorCode is -3 or -1.
 */
package com.mivorio.dev513556.app519050;

final class Radio262870DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio262870 activity;
    final AudioItem item;

    Radio262870DownloadListener(Radio262870 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
	public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
	public final void onError(String html, int errorCode) {
    	if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}

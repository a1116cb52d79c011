/*
 * Listener tied to one audio item for a stream-info request. A result goes to the activity's
 * showTrackInfo together with that item, and some errors keep their text in the activity's
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607946532_eb4bde33a9_DownloadListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1607946532_eb4bde33a9 activity;
    final com.mivorio.dev513556.app519050.AudioItem audioItem;

    Shoutcastradio_1607946532_eb4bde33a9_DownloadListener(com.mivorio.dev513556.app519050.Shoutcastradio_1607946532_eb4bde33a9 activity,
            com.mivorio.dev513556.app519050.AudioItem sAudioItem) {
        this.activity = activity;
        audioItem = sAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo sIcyTrackInfo) {
        activity.showTrackInfo(audioItem, sIcyTrackInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the error text. All other codes are ignored.
        if (i == -3 || i == -1) {
            // This overwrites any earlier saved text, so only the latest matching error is kept.
            activity.lastBadHtml = s;
        }
    }
}

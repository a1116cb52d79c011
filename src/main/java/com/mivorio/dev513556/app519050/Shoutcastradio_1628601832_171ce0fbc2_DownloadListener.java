/*
 * Connects one stream-info download to the activity and the AudioItem it was started for; a result
 * goes to showTrackInfo with that item, and a failure at most updates lastBadHtml without showing
 * anything.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628601832_171ce0fbc2_DownloadListener implements StreamInfoTask.DownloadListener {

    Shoutcastradio_1628601832_171ce0fbc2_DownloadListener(Shoutcastradio_1628601832_171ce0fbc2 activity, AudioItem item) {

        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only these two codes keep the returned html. Any other code leaves lastBadHtml as it
        // was.
        if ((responseCode == -3)
                || (responseCode == -1)) {
            activity.lastBadHtml = html;
        }
    }

    /**
     * Both fields are final and assigned only in the constructor.
     */
    private final AudioItem item;
    private final Shoutcastradio_1628601832_171ce0fbc2 activity;
}

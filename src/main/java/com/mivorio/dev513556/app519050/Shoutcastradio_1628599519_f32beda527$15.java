/*
 * Receives stream-info results for one AudioItem on behalf of the outer object. A successful load
 * passes the item and StreamInfo to access$3100, while an error only records its message in
 * lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1628599519_f32beda527$15 implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1628599519_f32beda527 outer;

    final AudioItem item;

    Shoutcastradio_1628599519_f32beda527$15(Shoutcastradio_1628599519_f32beda527 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        Shoutcastradio_1628599519_f32beda527.access$3100(outer, item, streamInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 store the message; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = errorMessage;
        }
    }
}

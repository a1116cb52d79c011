package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1608032455_fd182cf520_DownloadListener implements StreamInfoTask.DownloadListener {

    /** Outer class instance. */
    final Shoutcastradio_1608032455_fd182cf520 outer;

    /** {@link AudioItem} passed on with the stream info. */
    final AudioItem item;

    /**
     * Instantiates a new Shoutcastradio_1608032455_fd182cf520_DownloadListener.
     *
     * @param outer outer class instance
     * @param item {@link AudioItem} passed on with the stream info
     */
    Shoutcastradio_1608032455_fd182cf520_DownloadListener(final Shoutcastradio_1608032455_fd182cf520 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // Passes the stream info on together with the item captured when this listener was
        // created.
        outer.showStreamInfo(item, streamInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onError(final String html, final int statusCode) {
        // Only codes -3 and -1 store the HTML. Any other code leaves lastBadHtml as it was.
        if (statusCode == -3 || statusCode == -1) {
            // Keep the returned HTML for these status codes.
            outer.lastBadHtml = html;
        }
    }

}

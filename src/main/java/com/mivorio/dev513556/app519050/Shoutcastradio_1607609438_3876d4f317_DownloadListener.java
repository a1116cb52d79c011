/*
 * Connects a StreamInfoTask for one AudioItem to the Shoutcastradio_1607609438_3876d4f317
 * activity. A successful result reaches the activity's showTrackInfo together with the item it was
 * fetched for, and some failures leave their string in the activity's lastBadHtml.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607609438_3876d4f317_DownloadListener implements StreamInfoTask.DownloadListener {
                                  /**
                                   * Both fields are set once in the constructor and never change.
                                   * The listener holds an ordinary reference to the activity for
                                   * as long as the listener itself is reachable.
                                   */
                                  final Shoutcastradio_1607609438_3876d4f317 outer;
                                  final AudioItem item;
                                  
                                  Shoutcastradio_1607609438_3876d4f317_DownloadListener(final Shoutcastradio_1607609438_3876d4f317 activity,
                                          final AudioItem item) {
                                      this.outer = activity;
                                      this.item = item;
                                  }

                                  @Override
                                  public final void onStreamInfo(final StreamInfo shoutCast) {
                                      outer.showTrackInfo(item, shoutCast);
                                  }

                                  @Override
                                  public final void onError(final String errorMessage, final int errorCode) {
                                      // Only codes -3 and -1 store the passed string in
                                      // lastBadHtml. Any other code leaves the field unchanged, so
                                      // it keeps the string from the last such failure.
                                      if (errorCode == -3 || errorCode == -1) {
                                          outer.lastBadHtml = errorMessage;
                                      }
                                  }

                              }

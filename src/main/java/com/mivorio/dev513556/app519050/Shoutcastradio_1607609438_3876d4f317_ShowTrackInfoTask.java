/*
 * Runnable for one activity and item that closes dialog 3, cancels the pending timeout and
 * request, then fills the track fields from the item alone and opens dialog 2. Unlike the track
 * info callback it has no TrackInfo to read, so artist, album, year and shoutcast are blanked and
 * a previous track's values cannot linger. It keeps the callback's order: fields first, then
 * updateTrackInfoDialog, then showingTrackInfo and showDialog(2).
 */
package com.mivorio.dev513556.app519050;

/**
 * Shows dialog 2 with only the item's title and description, leaving all track fields empty.
 */
final class Shoutcastradio_1607609438_3876d4f317_ShowTrackInfoTask implements Runnable {
                                  final Shoutcastradio_1607609438_3876d4f317 outer;
                                  final AudioItem item;
                                  
                                  Shoutcastradio_1607609438_3876d4f317_ShowTrackInfoTask(final Shoutcastradio_1607609438_3876d4f317 activity,
                                          final AudioItem item) {
                                      this.outer = activity;
                                      this.item = item;
                                  }

                                  @Override
                                  public final void run() {
                                      outer.removeDialog(3);

                                      outer.cancelTrackInfoTimeout();
                                      // Both the timeout and the request are cancelled, so a late
                                      // reply cannot show the dialog a second time.
                                      outer.cancelTrackInfoRequest();
                                      // Assigned before updateTrackInfoDialog, so the refreshed
                                      // dialog holds this item's values, not an earlier one's.
                                      outer.trackInfoTitle = item.title;
                                      outer.trackInfoYear = "";
                                      outer.trackInfoArtist = "";
                                      outer.trackInfoAlbum = "";
                                      outer.trackInfoShoutcast = "";
                                      outer.trackInfoDescription = item.description;
                                      outer.updateTrackInfoDialog();

                                      outer.showingTrackInfo = true;
                                      outer.showDialog(2);
                                  }
                              }

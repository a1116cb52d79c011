/*
 * Handles the result of a track info lookup for one audio item by filling the activity's track
 * info fields and opening dialog 2. Dialog 3 is removed and the pending timeout is cancelled
 * first. The title and description always come from the item, while artist, album and year come
 * from the lookup, or become empty strings when it returned null. The Shoutcast field is always
 * cleared and the dialog is updated from the fields; only then is the request cancelled and dialog
 * 2 shown.
 */
package com.mivorio.dev513556.app519050;

final class Shoutcastradio_1607609438_3876d4f317_TrackInfoCallback implements TrackInfoCallback {
                                  final Shoutcastradio_1607609438_3876d4f317 outer;
                                  /**
                                   * Item whose title and description are shown whatever the lookup
                                   * returns.
                                   */
                                  final AudioItem item;
                                  
                                  Shoutcastradio_1607609438_3876d4f317_TrackInfoCallback(final Shoutcastradio_1607609438_3876d4f317 activity,
                                          final AudioItem item) {
                                      this.outer = activity;
                                      this.item = item;
                                  }

                                  @Override
                                  public final void onTrackInfo(final TrackInfo trackInfo) {
                                      outer.removeDialog(3);
                                      outer.cancelTrackInfoTimeout();

                                      outer.trackInfoTitle = item.title;
                                      if (trackInfo != null) {
                                          outer.trackInfoYear = trackInfo.year;
                                          outer.trackInfoArtist = trackInfo.artist;
                                          outer.trackInfoAlbum = trackInfo.album;
                                      } else {
                                          outer.trackInfoYear = "";
                                          outer.trackInfoArtist = "";
                                          outer.trackInfoAlbum = "";
                                      }
                                      outer.trackInfoShoutcast = "";
                                      outer.trackInfoDescription = item.description;
                                      outer.updateTrackInfoDialog();

                                      outer.showingTrackInfo = true;
                                      outer.cancelTrackInfoRequest();
                                      outer.showDialog(2);
                                  }
                              }

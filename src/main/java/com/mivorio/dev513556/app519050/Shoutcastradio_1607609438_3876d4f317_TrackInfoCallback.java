package com.mivorio.dev513556.app519050;

/**
 * Fills in and shows dialog 2 with the item's track details once track info arrives.
 */
final class Shoutcastradio_1607609438_3876d4f317_TrackInfoCallback implements TrackInfoCallback {
                                  final Shoutcastradio_1607609438_3876d4f317 this$0;
                                  final AudioItem item;
                                  
                                  Shoutcastradio_1607609438_3876d4f317_TrackInfoCallback(final Shoutcastradio_1607609438_3876d4f317 activity,
                                          final AudioItem item) {
                                      this.this$0 = activity;
                                      this.item = item;
                                  }

                                  @Override
                                  public final void onTrackInfo(final TrackInfo trackInfo) {
                                      // Dialog 3 is removed and the timeout cancelled first, so
                                      // the timeout cannot fire after the dialog has been filled
                                      // in.
                                      this$0.removeDialog(3);
                                      this$0.cancelTrackInfoTimeout();

                                      this$0.trackInfoTitle = item.title;
                                      // A null result still shows the dialog, with empty artist,
                                      // album and year.
                                      if (trackInfo != null) {
                                          this$0.trackInfoYear = trackInfo.year;
                                          this$0.trackInfoArtist = trackInfo.artist;
                                          this$0.trackInfoAlbum = trackInfo.album;
                                      } else {
                                          this$0.trackInfoYear = "";
                                          this$0.trackInfoArtist = "";
                                          this$0.trackInfoAlbum = "";
                                      }
                                      this$0.trackInfoShoutcast = "";
                                      this$0.trackInfoDescription = item.description;
                                      // The fields are copied into the dialog before showDialog,
                                      // so it opens with this item's values.
                                      this$0.updateTrackInfoDialog();

                                      this$0.showingTrackInfo = true;
                                      this$0.cancelTrackInfoRequest();
                                      this$0.showDialog(2);
                                  }
                              }

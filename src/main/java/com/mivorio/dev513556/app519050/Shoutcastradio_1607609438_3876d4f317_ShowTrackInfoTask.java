package com.mivorio.dev513556.app519050;

/**
 * Shows dialog 2 with only the item's title and description, leaving all track fields empty.
 */
final class Shoutcastradio_1607609438_3876d4f317_ShowTrackInfoTask implements Runnable {
                                  final Shoutcastradio_1607609438_3876d4f317 this$0;
                                  final AudioItem item;
                                  
                                  Shoutcastradio_1607609438_3876d4f317_ShowTrackInfoTask(final Shoutcastradio_1607609438_3876d4f317 activity,
                                          final AudioItem item) {
                                      this.this$0 = activity;
                                      this.item = item;
                                  }

                                  @Override
                                  public final void run() {
                                      this$0.removeDialog(3);

                                      this$0.cancelTrackInfoTimeout();
                                      // Both the timeout and the request are cancelled, so a late
                                      // reply cannot show the dialog a second time.
                                      this$0.cancelTrackInfoRequest();
                                      this$0.trackInfoTitle = item.title;
                                      this$0.trackInfoYear = "";
                                      this$0.trackInfoArtist = "";
                                      this$0.trackInfoAlbum = "";
                                      this$0.trackInfoShoutcast = "";
                                      this$0.trackInfoDescription = item.description;
                                      this$0.updateTrackInfoDialog();

                                      this$0.showingTrackInfo = true;
                                      this$0.showDialog(2);
                                  }
                              }

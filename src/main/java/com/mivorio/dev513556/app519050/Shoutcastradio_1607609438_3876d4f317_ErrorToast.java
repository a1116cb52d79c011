/*
 * Runnable that, when run, removes the activity's managed dialog 3 and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev513556.app519050;

import android.widget.Toast;

final class Shoutcastradio_1607609438_3876d4f317_ErrorToast implements Runnable {
                                  /**
                                   * Activity that owns dialog 3 and serves as the toast's context.
                                   */
                                  final Shoutcastradio_1607609438_3876d4f317 outer;
                                  Shoutcastradio_1607609438_3876d4f317_ErrorToast(final Shoutcastradio_1607609438_3876d4f317 activity) {
                                      this.outer = activity;
                                  }

                                  @Override
                                  public final void run() {
                                      // Dialog 3 goes away before the toast appears.
                                      outer.removeDialog(3);

                                      final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
                                      toast.show();
                                  }
                              }

package com.mivorio.dev513556.app519050;

import android.os.AsyncTask;

/**
 * Base of the screens' track info lookups (the task a screen keeps in trackInfoTask and cancels
 * with cancel(true)). The lookup runs off the main thread; its result is delivered on the main
 * thread, and not at all once the task is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

package com.mivorio.dev137436.app236640;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, which the screens hold so that they can cancel the
 * one running. Each lookup reports to its listener on the main thread; a cancelled one reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

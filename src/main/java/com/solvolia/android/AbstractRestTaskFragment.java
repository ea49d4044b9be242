/*
 * Base AsyncTask that holds a Fragment and shows no progress dialog. onPostExecute only hands the
 * result to refresh on the UI thread. doInBackground returns null unless a subclass overrides it,
 * so subclasses supply the work.
 */
package com.solvolia.android;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

public abstract class AbstractRestTaskFragment<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    private Fragment                                       fragment;

    public AbstractRestTaskFragment(Fragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Result result) {
        refresh(result);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Result doInBackground(Param... params) {
        return null;
    }

    protected abstract void refresh(Result result);

}

/*
 * Base AsyncTask that works like AbstractRestTask but leaves onPreExecute empty and has
 * onPostExecute only call refresh, so no dialog is shown. doInBackground returns null unless
 * overridden.
 */
package com.solvolia.android;

import android.os.AsyncTask;

public abstract class AbstractRestTasktwo<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    private ActivityAsync activity;

    public AbstractRestTasktwo(ActivityAsync activity) {
        super();
        this.activity = activity;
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

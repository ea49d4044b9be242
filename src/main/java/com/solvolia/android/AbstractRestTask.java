/*
 * Base AsyncTask that wraps background work in the activity's progress dialog. onPreExecute shows
 * the dialog with the subclass's getMessage text. onPostExecute passes the result to refresh and
 * then dismisses the dialog. doInBackground returns null unless a subclass overrides it.
 */
package com.solvolia.android;

import android.os.AsyncTask;

public abstract class AbstractRestTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    private ActivityAsync activity;

    public AbstractRestTask(ActivityAsync activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Result result) {
        // refresh runs first, so the dialog stays up while results are applied.
        refresh(result);
        activity.dismissProgressDialog();
    }

    @Override
    protected void onPreExecute() {
        activity.showProgressDialog(getMessage());
    }

    @Override
    protected Result doInBackground(Param... params) {
        return null;
    }

    protected abstract void refresh(Result result);

    protected abstract CharSequence getMessage();
}

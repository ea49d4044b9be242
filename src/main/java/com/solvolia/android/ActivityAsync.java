/*
 * Dialog contract AbstractRestTask calls: show before the work, dismiss after.
 */
package com.solvolia.android;

public interface ActivityAsync {
    void showProgressDialog(CharSequence message);

    void dismissProgressDialog();
}

package com.solvolia.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.solvolia.activity.BaseActivity;
import com.solvolia.activity.R;

/**
 * Activity side of ActivityAsync. It shows a dimmed custom loading dialog, dismisses it when the
 * activity is destroyed, and ignores dismiss calls after that.
 */
public class AbstractAsynacActiviytthree extends BaseActivity implements ActivityAsync{
    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    private boolean pauseOnScroll = false;
    private boolean pauseOnFling = true;
    public AbsListView listView;
    private boolean destroyed = false;
    private Context context=this;
    private Dialog dlg;
    private ProgressDialog progressDialog;

    @Override
    protected void onDestroy() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        super.onDestroy();
        // This is set after super.onDestroy(), so any dismissProgressDialog call arriving later
        // does nothing.
        destroyed = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void showProgressDialog(CharSequence message) {
        // Each call builds a new dialog and overwrites dlg, closing any earlier one still showing,
        // so dismissProgressDialog only has the most recent one to reach.
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }
        dlg = new Dialog(context, R.style.edit_AlertDialog_style);
        dlg.setContentView(R.layout.loadialog);
        final TextView text=(TextView) dlg.findViewById(R.id.dialog_text);
        text.setText(message);
        final Window window = dlg.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Dims to half strength. This takes effect only together with FLAG_DIM_BEHIND below.
        wl.dimAmount = 0.5f;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setWindowAnimations(R.style.edit_AlertDialog_style);
        dlg.show() ;
    }
    @Override
    public void dismissProgressDialog() {
        // Does nothing before the first show and after onDestroy.
        if(dlg != null && !destroyed){
            dlg.dismiss();
        }
    }
    
}

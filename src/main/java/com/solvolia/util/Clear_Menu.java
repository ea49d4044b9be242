/*
 * Fills an Android options menu with the items declared in the clearmenu resource, using a
 * MenuInflater created for the caller's context.
 */
package com.solvolia.util;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.upload.UpFinishActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Clear_Menu {
    Context mcontext;
    List<Map<String, Object>> upFinishList = new ArrayList<Map<String, Object>>();
    List mlist;
    ListView mupfinsh;
    /**
     * Static, so these two button references are shared by every Clear_Menu instance rather than
     * held per object.
     */
    static Button sureButton, cancelButton;
    private static final String CLEAR_FINISH = "com.upfile.clear";
    TextView mfinishNum;
    UpFinishActivity myActivity;
    MyApp myApp;

    /**
     * The items are inflated into the menu passed in; inflate appends, so calling this twice on
     * the same menu adds the items a second time.
     */
    public void createMenu(Context context, Menu menu) {
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.layout.clearmenu, menu);
    }

    public void optionsItemSelected(Activity activity, Context context, MenuItem item, ListView upfinsh, TextView finishNum, final String uid) {
    }
}

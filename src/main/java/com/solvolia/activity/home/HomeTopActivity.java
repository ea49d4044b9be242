/*
 * Runs the home screen and swaps its single container between the top menu fragment and a
 * MyspaceFragement built for one of three states. It is the callback target for the menu, the
 * space fragment and the new-folder dialog. onclickview opens a space, onMyspace returns to the
 * menu, and newFordFragments hands a folder name to the current space fragment. The current space
 * fragment is kept in a static field, so the static refresh methods can reload it from other
 * classes.
 */
package com.solvolia.activity.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.solvolia.activity.R;
import com.solvolia.activity.view.HomeTopFragment;
import com.solvolia.activity.view.NewFordFragment;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.util.IntentUtil;

import java.util.List;

public class HomeTopActivity extends AbstractAsyncActivity implements
        HomeTopFragment.onclick, MyspaceFragement.myspaceButton, NewFordFragment.newFordFragments {
    private Context context;
    private ImageView more;
    HomeTopFragment homeTopFragment;

    private String token;
    private String uid;
    private NewFordFragment newFordFragment;

    private String prentfid = "";

    /**
     * Set by onclickview and cleared by onMyspace; the static refresh methods and newFordFragments
     * all act on it.
     */
    static MyspaceFragement myspaceFragement;

    private static HomeTopActivity homeTopActivity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homeall);
        context = this;
        homeTopActivity = this;
        homeTopFragment = new HomeTopFragment();
        replaceFragment(homeTopFragment, "top");
    }

    @Override
    public void onclickview(int i) {
        // Menu index 0, 1 or 2 becomes the fragment state and chooses the tag; any other index
        // changes nothing.
        if (i == 0) {
            int state = 0;
            myspaceFragement = new MyspaceFragement(state);
            replaceFragment(myspaceFragement, "myspce");
        } else if (i == 1) {
            int state = 1;
            myspaceFragement = new MyspaceFragement(state);
            replaceFragment(myspaceFragement, "createshare");
        } else if (i == 2) {
            int state = 2;
            myspaceFragement = new MyspaceFragement(state);
            replaceFragment(myspaceFragement, "resivershare");
        }
    }

    /**
     * 改变主页界面/替换主页fragment
     *
     * @param fragment 改变后的一级界面
     * @param tag      fragment的标签
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.home_all, fragment, tag);
        // Unlike commit, this does not throw if the activity's state has already been saved, but
        // the swap may then be lost when the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // The back key always calls IntentUtil.exit and is consumed, so it never pops back to
            // the menu fragment.
            case KeyEvent.KEYCODE_BACK:
                IntentUtil.exit(context);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onMyspace() {
        HomeTopFragment homeTopFragment = new HomeTopFragment();
        replaceFragment(homeTopFragment, "top");
        // After this, refresh() does nothing until a space is opened again.
        myspaceFragement = null;
    }

    public void newForddialog(int state) {
        newFordFragment = new NewFordFragment(context, state);
        newFordFragment.show(getSupportFragmentManager(), null);

    }

    @Override
    public void newFordFragments(String name, int state) {
        // The dialog closes only when newFord reports success, so the user can correct the name
        // and try again.
        if (myspaceFragement.newFord(name, state)) {
            newFordFragment.dismiss();
        }
    }

    public static void refresh() {
        if (myspaceFragement != null) {
            myspaceFragement.refresh();
        }
    }

    /**
     * Unlike refresh(), this assumes a space fragment is showing; it sets the current folder id
     * before reloading.
     */
    public static void refreshId(String fid) {
        myspaceFragement.current = fid;
        myspaceFragement.refresh();
    }

    /**
     * Also replaces the fragment's list of parent ids before reloading, so its folder path matches
     * fid.
     */
    public static void refreshId(String fid, List<String> f_pids) {
        myspaceFragement.current = fid;
        myspaceFragement.f_pids = f_pids;
        myspaceFragement.refresh();
    }
}

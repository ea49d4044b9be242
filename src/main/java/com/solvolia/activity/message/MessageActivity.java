/*
 * Shows a paged list of the user's messages, loaded from the JaltaDor `getSMsgs` call with
 * credentials read from the "ndsuserInfo" preferences in `onCreate`. Each `onStart` rebuilds the
 * layout and `getData` fetches the page at `cursor`. Scrolling to the bottom fetches further pages
 * into the shared `aList`. Pull-to-refresh and `onNewIntent` run `DownloadStatesTask`, which
 * reloads the first 18 messages and resets `aList` and `cursor`. Every path hands the list to
 * `listviewload`, and `cursor`, `total` and `isloading` together decide whether another page may
 * be requested.
 */
package com.solvolia.activity.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.SystemInfo;
import com.solvolia.adapter.MessgeAdapter;
import com.solvolia.android.AbstractAsyncActivity;
import com.solvolia.android.AbstractRestTasktwo;
import com.solvolia.android.ActivityAsync;
import com.solvolia.util.JsonUtil;
import com.solvolia.util.NetConnection;
import com.solvolia.util.PullToRefreshView;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.SysApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 * 描述：该界面是communyti中消息界面
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class MessageActivity extends AbstractAsyncActivity implements PullToRefreshView.OnHeaderRefreshListener,
        android.view.View.OnClickListener {
    protected static final String TAG = MessageActivity.class.getSimpleName();
    // Set to the instance in `onCreate`; being static, it outlives the activity object.
    private static MessageActivity currentActivity;
    private String homeSpace;
    private String username;
    private String uid;
    private String token;
    private String space;
    private String isCancel;
    ListView lv;
    private ImageView reback;
    Context contexts;
    MyApp myApp;
    LayoutInflater mLayoutInflater;
    View mFooterView;
    private Thread mThread;
    private MessgeAdapter messgeAdapter;
    // The empty list the adapter is built with; real rows arrive later through `setArrayList`.
    private List<Map<String, Object>> listlib = new ArrayList<Map<String, Object>>();
    @SuppressLint("UseSparseArrays")
    SharedPreferences preferences;
    PullToRefreshView mPullToRefreshView;
    // The page parsed by the latest background fetch. Each task reassigns it in `doInBackground`,
    // and the matching `onPostExecute` appends it to `aList`.
    List<Map<String, Object>> open = new ArrayList<Map<String, Object>>();
    protected long autoId = 0;

    List<Map<String, Object>> fileList = new ArrayList<Map<String, Object>>();
    // Every row loaded so far, in order. Page loads append to it; `DownloadStatesTask` replaces it
    // with the first page.
    private List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
    private int loading = 0;
    // Start index of the next page to request. It moves forward only after a reply with code "0"
    // and a positive total.
    private int cursor = 0;
    // Page size sent to `getSMsgs`.
    private int offset = 18;
    // Starts at 1, so `cursor` 0 differs from it until a reply supplies the real total. When
    // `cursor == total`, the scroll listener stops requesting pages.
    private int total = 1;
    private TextView top_tile;
    private boolean isScrolling = false;
    // True while a page request is running, so `onScroll` does not start a second one.
    private boolean isloading = false;
    private RelativeLayout relativeLayout;
    // Message code 4 shows the server-connection error toast; callers post it from code that may
    // not be on the UI thread.
    Handler updateDate = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 4:
                ShowDialog.showMessageInToast(contexts, "服务器连接异常", true);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to "", except `isCancel`, which falls back to "0"; `token` and
        // `uid` go into every message request.
        preferences = getSharedPreferences("ndsuserInfo", MODE_PRIVATE);
        uid = preferences.getString("userId", "");
        homeSpace = preferences.getString("homeSpace", "");
        space = preferences.getString("space", "");
        token = preferences.getString("usr_token", "");
        username = preferences.getString("name", "");
        isCancel = preferences.getString("isCancel", "0");
		SystemInfo.init(this);
		MyApp.getInstance().addActivity(this);
		
		myApp = (MyApp) getApplicationContext();
        SysApplication.getInstance().addActivity(this);
        currentActivity = this;
        contexts = this;
    }

    // Runs on every start, so each return to this screen inflates the layout again and requests
    // the page at the current `cursor`.
    protected void onStart() {
        super.onStart();
        initUI();
    }

    private void initUI() {
        toNormalMode();// 普通模式
    }

    
    /**
     * 普通模式
     */
    private void toNormalMode() {
        try {
            // Replacing the content view drops the old `ListView`, so the footer, adapter and
            // listeners below are attached again to new views.
            setContentView(R.layout.activity_message);

            top_tile = (TextView) findViewById(R.id.top_title);

            reback = (ImageView) findViewById(R.id.reback);
            reback.setOnClickListener(this);
            mLayoutInflater = LayoutInflater.from(this);
            mFooterView = mLayoutInflater.inflate(R.layout.loading_more, null);

            relativeLayout = (RelativeLayout) findViewById(R.id.loading);
            relativeLayout.setVisibility(View.INVISIBLE);

            lv = (ListView) findViewById(R.id.lv_apps);

            // The footer is added before `setAdapter`, which older Android versions require; the
            // first page's `onPostExecute` removes it.
            lv.addFooterView(mFooterView, null, false);

            // The adapter also receives the `ListView`, `uid` and `token`.
            messgeAdapter = new MessgeAdapter(contexts,listlib,lv,uid,token); 
            lv.setAdapter(messgeAdapter);

            // The listener triggers further page loads once the last row, including the footer,
            // becomes visible.
            lv.setOnScrollListener(new OnScorll());
            // 请求第一页消息数据
            getData();
            // 下拉刷新控件

            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
            mPullToRefreshView.setVisibility(View.VISIBLE);
            mPullToRefreshView.setOnHeaderRefreshListener(this);
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
            // Code 4 makes the handler show the connection error toast.
            Message msgs = new Message();
            msgs.what = 4;
            updateDate.sendMessage(msgs);
        }
    }

    @Override
    public void onBackPressed() {
        // Back and the header back icon both end in `reback`, which only finishes the activity.
        reback();
    }

    private void reback() {
        super.finish();
    }

    /**
     * 进行下拉刷新的列表重载
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        try {
            // After 500 ms the header is closed first, and only then is the network checked and
            // the reload started.
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Set updated time flag
                    mPullToRefreshView.onHeaderRefreshComplete(
                            new Date().toLocaleString());

                    // 停止下拉刷新
                    mPullToRefreshView.onHeaderRefreshComplete();
                    // 判断网络状态
                    boolean flag = NetConnection.isNetworkAvailable(MessageActivity.this);
                    // Without a network no request is made, so the list keeps its current rows.
                    if (!flag) {
                        // 网络不可用时提示
                        ShowDialog.showMessageInToast(contexts, "网络异常", true);
                    } else {
                        // 有网络连接时重新加载消息列表
                        new DownloadStatesTask(MessageActivity.this).execute();
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 4;
            updateDate.sendMessage(msg);
        }
    }

    /**
     * 更新数据 加载Listview中的数据
     *
     * @param open
     */
    public void listviewload(List<Map<String, Object>> open) {
        // Hands the whole list to the adapter and then notifies it. All callers pass either
        // `aList` or the refreshed first page.
        Log.e("open", "openSize=" + open.size());
        messgeAdapter.setArrayList(open);
        try {
            // Pauses the calling thread for 350 ms between swapping the data and
            // `notifyDataSetChanged`.
            Thread.sleep(350);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        messgeAdapter.notifyDataSetChanged();
    }

    private void refreshStates(List<Map<String, Object>> states) {
        // A null result, as `DownloadStatesTask` returns on failure, leaves the displayed rows
        // unchanged.
        if (states != null) {
            listviewload(states);
        }
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// Re-delivering an intent reloads the first page through the same task as pull-to-refresh.
    	new DownloadStatesTask(this).execute();
	}

    @Override
    public void onClick(View v) {
        if (v == reback) {
            reback();
        }
    }

    private void getData() {
        AsyncTask<Void, String, List<Map<String, Object>>> task = new AsyncTask<Void, String, List<Map<String, Object>>>() {

            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) {
            	// Reads `cursor` and `offset` and writes `open`, `total` and `cursor` from the
            	// worker thread; the UI thread reads them in `onScroll`.
            	JaltaDor nds = new JaltaDor();
            	open = new ArrayList<Map<String, Object>>();
            	// Requests `offset` rows starting at `cursor`, passing "-1" as the last argument.
            	String res = nds.getSMsgs(token, uid, cursor, offset, "-1");
            	if(res!=null&&!"".equals(res)){
            		Map map = JsonUtil.getMap(res);
                    if (map != null) {
                        // A reply without a "code" key throws here, and the task then fails with
                        // `open` left empty.
                        String code = map.get("code").toString();
                        if ("0".equals(code)) {
                            open = JsonUtil.getList(String
                                    .valueOf(map.get("msgs")));
                            // Example: a reply with total 10 and cursor 0 gives 0 + 18 >= 10, so
                            // cursor becomes 10, equals total, and no further page is requested.
                            total = Integer.parseInt(String.valueOf(map.get("total")));
                            if (total>0) {
                                // Advance the paging window only on a successful reply with a
                                // positive total. With offset 18 and total 40 the cursor goes 0 to
                                // 18 to 36; at 36 the sum 54 passes 40, so cursor is set to the
                                // total and lands exactly on 40.
                                if (cursor + offset < total) {
                                    cursor = cursor + offset;
                                } else {
                                    // The last page may be shorter than offset, so the cursor
                                    // stops at total and offset keeps its page size.
                                    cursor = total;
                                }
                            }
                        }
                    }
            	}
                // Returns an empty list on an empty reply or a non-zero code, so nothing is
                // appended.
                return open;
            }

            @Override
            protected void onPreExecute() {
                // 置为真加载状态
                isloading = true;

                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> result) {
                // Appends the field `open` rather than `result`; they are the same list unless
                // another task has reassigned `open`.
                aList.addAll(open);
                // 删除footerview
                lv.removeFooterView(mFooterView);
                // Clearing the flag before reloading lets the next bottom scroll start a new page
                // request.
                isloading = false;
                listviewload(aList);
                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute();
    }

    class OnScorll implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // 判断滚动停止
                    isScrolling = false;

                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    // 正在滚动
                    isScrolling = true;

                    break;
                case SCROLL_STATE_FLING:
                    // 手指离开屏幕准备结束
                    isScrolling = true;

                    break;
                default:
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The visible window reaches the end when `first + visible == total items`. Example:
            // rows 10 to 19 visible with 20 items, footer included, means the bottom is shown.
            if (totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && isloading != true) {
                // 滚动到最底部

                if (cursor == total) {
                    // 全部加载完成，无需再加载
                } else {
                    // Same fetch and cursor step as `getData`, but it adds the footer as a loading
                    // indicator while the request runs.
                    AsyncTask<Void, String, List<Map<String, Object>>> task = new AsyncTask<Void, String, List<Map<String, Object>>>() {

                        @Override
                        protected List<Map<String, Object>> doInBackground(
                                Void... params) {
                            JaltaDor nds = new JaltaDor();
                            open = new ArrayList<Map<String, Object>>();
                            String res = nds.getSMsgs(token, uid, cursor, offset, "-1");
                            if(res!=null&&!"".equals(res)){
                            	Map map = JsonUtil.getMap(res);
                                if (map != null) {
                                    String code = map.get("code").toString();
                                    if ("0".equals(code)) {
                                        open = JsonUtil.getList(String
                                                .valueOf(map.get("msgs")));
                                        total = Integer.parseInt(String.valueOf(map.get("total")));
                                        if (total>0) {
                                            // Same window step as the first page, for example
                                            // cursor 36 with total 40 sets cursor 40.
                                            if (cursor + offset < total) {
                                                cursor = cursor + offset;
                                            } else {
                                                cursor = total;
                                            }
                                        }
                                    }
                                }
                            }
                            return open;
                        }

                        @Override
                        protected void onPreExecute() {
                            // 在运行前添加底部加载视图
                            isloading = true;
                            // Shows the loading footer below the rows; `onPostExecute` removes it
                            // again.
                            lv.addFooterView(mFooterView, null, false);
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(
                                List<Map<String, Object>> result) {
                            // New rows go after those already in `aList`, so the list grows page
                            // by page.
                            aList.addAll(open);
                            // 删除footerview
                            lv.removeFooterView(mFooterView);
                            isloading = false;
                            listviewload(aList);
                            super.onPostExecute(result);
                        }

                        @Override
                        protected void onProgressUpdate(String... values) {
                            super.onProgressUpdate(values);
                        }
                    };
                    task.execute();
                }
            }

        }
    }

    /**
     * 列表项点击监听
     *
     */
    class OnItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long id) {

        }
    }
    
    public class DownloadStatesTask extends AbstractRestTasktwo<String, Void, List<Map<String, Object>>> {
		private Map<String,String> message;

		public DownloadStatesTask(ActivityAsync activity2) {
			super(activity2);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the loading overlay and hides the pull-to-refresh view until `refresh`
			// restores both.
			relativeLayout.setVisibility(View.VISIBLE);
			Log.e("VISIBLE", "VISIBLE");
			mPullToRefreshView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected List<Map<String,Object>> doInBackground(String... params) {
			try {
				JaltaDor nds = new JaltaDor();
	            // Always requests the first 18 rows, independent of `cursor` and `offset`, and
	            // does not update `total`.
	            String res = nds.getSMsgs(token, uid, 0, 18, "-1");
	            if(res!=null&&!"".equals(res)){
	            	Map map = JsonUtil.getMap(res);
	                if (map != null) {
	                    String code = map.get("code").toString();
	                    if ("0".equals(code)) {
	                        open = JsonUtil.getList(String
	                            .valueOf(map.get("msgs")));
	                        return open;
	                    }
	                }
	            }
			} catch (Exception e) {
			}
			// An empty reply, a non-zero code or any exception returns null, and refreshStates
			// then leaves the list as it was.
			return null;
		}

		@Override
		protected void refresh(List<Map<String,Object>> result) {
			// The reloaded page replaces the adapter data and becomes the start of aList.
			refreshStates(result);
			// Only a successful reload resets paging. Example: 18 rows returned sets `cursor` to
			// 18, so the next bottom scroll asks for rows from 18.
			if (result != null) {
				aList = new ArrayList<Map<String, Object>>(result);
				cursor = result.size();
			}
			// Restores the views in both the success and failure cases.
			relativeLayout.setVisibility(View.INVISIBLE);
			mPullToRefreshView.setVisibility(View.VISIBLE);
		}
	}
}

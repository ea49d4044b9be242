/*
 * Drives the home-screen widget: onUpdate caches the AppWidgetManager and records widget ids in a
 * static, synchronized list without duplicates, then updateViews builds one RemoteViews and pushes
 * it to every recorded id. The widget image is chosen from the saved "imageup" preference and
 * drawn into a bitmap. onReceive first lets the base class handle each broadcast, then answers the
 * "upshare" action with a toast.
 */
package com.solvolia.activity;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 桌面控件
 */
public class MyAppWidgetProvider extends AppWidgetProvider
{
	private final static String tag = MyAppWidgetProvider.class.getName();
    /**
     * Set only in onUpdate and read by updateViews, so updateViews needs at least one onUpdate
     * earlier in this process.
     */
    private static AppWidgetManager appWidgetManager = null;
    // 保存需要更新的appwidget标识
    private static List<Integer> appWidgetIdList = new ArrayList<Integer>();
    
    /**
     * Adds each id not yet present, keeping the list free of duplicates; null or empty arrays are
     * ignored.
     */
    private synchronized static void addAppWidgetIds(int[] appWidgetIds)
    {
        if (null != appWidgetIds && appWidgetIds.length > 0)
        {
            for (int appWidgetId : appWidgetIds)
            {
                if (!appWidgetIdList.contains(appWidgetId))
                {
                	appWidgetIdList.add(appWidgetId);
                }
            }
        }
    }
    
    private synchronized static void removerWidgetIds(int[] appWidgetIds)
    {
        if (null != appWidgetIds && appWidgetIds.length > 0)
        {
            for (int i = 0; i < appWidgetIds.length; ++i)
            {
            	int appWidgetId = appWidgetIds[i];
                // The id is boxed with Integer.valueOf so that List.remove(Object) runs; passing
                // the plain int would remove by index instead.
                if (appWidgetIdList.contains(appWidgetId))
                {
                    // 如果已经添加到更新数组则取消更新
                	appWidgetIdList.remove(Integer.valueOf(appWidgetId));
                }
            }
        }
    }
    
    /**
     * Copies the list into a new array so callers never hold the shared list; returns an empty
     * array rather than null when nothing is recorded.
     */
    private synchronized static int[] getAppWidgetIds()
    {
        int[] appWidgetIds = null;
        if (null != appWidgetIdList && appWidgetIdList.size() > 0)
        {
            appWidgetIds = new int[appWidgetIdList.size()];
            for (int i = 0; i < appWidgetIdList.size(); ++i)
            {
                appWidgetIds[i] = appWidgetIdList.get(i);
            }
        }
        else
        {
            appWidgetIds = new int[0];
        }
        
        return appWidgetIds;
    }
    
    private synchronized static int getAppWidgetIdCount()
    {
        int count = 0;
        if (null != appWidgetIdList)
        {
            count = appWidgetIdList.size();
        }
        
        return count;
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
                
        // 缓存AppWidgetManager对象
        MyAppWidgetProvider.appWidgetManager = appWidgetManager;
        
        // Ids are merged rather than replaced, so widgets from earlier onUpdate calls keep
        // receiving updates.
        addAppWidgetIds(appWidgetIds);
        
        // 更新所有Views
        updateViews(context, false);
    }
    
    /**
     * 更新文字和按钮点击监听器
     */
    public static void updateViews(Context context, boolean isProgressShow)
    {
    	Log.v(tag, "updateViews");
        // Built fresh on each call; everything set on it below is sent to all tracked widgets in
        // one updateAppWidget call.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.myappwidget);
        
        setViewOnClickPendingIntent(context, remoteViews);
        setTextAndImg(context, remoteViews, isProgressShow);
        appWidgetManager.updateAppWidget(getAppWidgetIds(), remoteViews);
    }
    
    private static void setViewOnClickPendingIntent(Context context, RemoteViews remoteViews)
    {
    }
    
    
    /**
     * "1" (backup on) shows widgeup, "0" widgeups and an empty value widgeclose.
     */
    private static void setTextAndImg(Context context, RemoteViews remoteViews, boolean isProgressShow)
    {
    	// Any value other than "1", "0" or empty leaves the image unset on this RemoteViews,
    	// though the view is still made visible.
    	SharedPreferences userInfo = context.getSharedPreferences("ndsuserInfo", 0);
    	String picUp = userInfo.getString("imageup", "");
    	
    	if (picUp.equals("1")) {
    		Bitmap bitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.widgeup));
			remoteViews.setImageViewBitmap(R.id.widget_set,
					bitmap);
		} else if (picUp.equals("0")) {
    		Bitmap bitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.widgeups));
			remoteViews.setImageViewBitmap(R.id.widget_set,
					bitmap);
		} else if (picUp.equals("")) {
			Bitmap bitmap = drawableToBitmap(context.getResources().getDrawable(R.drawable.widgeclose));
			remoteViews.setImageViewBitmap(R.id.widget_set,
					bitmap);
		}
    	remoteViews.setViewVisibility(R.id.widget_set, View.VISIBLE);
    }
    
    
    /**
     * Renders a drawable at its intrinsic size, using RGB_565 at 2 bytes per pixel for opaque
     * drawables and ARGB_8888 at 4 bytes otherwise, so transparency is kept; the drawable must
     * report a positive intrinsic width and height for createBitmap to succeed.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// 接收处理广播
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs first so the base class can route standard widget broadcasts, such as updates, to
        // onUpdate.
        super.onReceive(context, intent);
        
        System.out.println("intent.getAction()==========="+intent.getAction());
        // The custom "upshare" action only shows a long toast; every other action goes to the
        // preference read.
        if(intent.getAction().equals("upshare")){
        	Toast.makeText(context,"\u70b9\u51fb\u4e86\u81ea\u52a8\u5171\u4eab",Toast.LENGTH_LONG).show();
        }else{
        SharedPreferences userInfo = context.getSharedPreferences("ndsuserInfo",0);
        userInfo.getString("imageup", "");
        }
    }
}

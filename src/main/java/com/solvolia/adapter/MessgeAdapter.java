/*
 * Shows a list of message maps, each row showing the text built by StringUtil.setMessageInfo and
 * the msg_sendtime value. The accept and reject buttons appear only when msg_sort is "1" and
 * is_accept is "0". A click calls JaltaDor addShare or removeShare with uid, token, msg_sender_id
 * and file_id. A reply containing ":0" counts as success: the row's buttons are hidden, is_accept
 * becomes "1" or "-1" and the list is refreshed; otherwise a "操作失败" toast is shown.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvolia.activity.R;
import com.solvolia.util.ShowDialog;
import com.solvolia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jaltaDor.com.nds.JaltaDor;

/**
 *
 *  消息列表适配器
 *
 */
public class MessgeAdapter extends BaseAdapter {
	/**
	 * Holds the caller's list directly; click handlers write is_accept into its maps.
	 */
	private List<Map<String,Object>> arrayList=new ArrayList<Map<String,Object>>();
	private Context context;
	private LayoutInflater layoutInflater;
	private ListView lv;
	private String uid;
	private String token;
	
	public MessgeAdapter(Context context, List<Map<String, Object>> arrayList,ListView lv,String uid,String token) {
		this.arrayList = arrayList;
		this.context = context;
		this.lv=lv;
		this.uid=uid;
		this.token=token;
		layoutInflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the message map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=layoutInflater.inflate(R.layout.message_list_item,null,true);
			viewHolder.textView=(TextView) convertView.findViewById(R.id.messge_text);
			viewHolder.sureButton=(ImageView) convertView.findViewById(R.id.messge_sure);
			viewHolder.cancelButton=(ImageView) convertView.findViewById(R.id.messge_cancel);
			viewHolder.time=(TextView) convertView.findViewById(R.id.messge_time);
		
			 convertView.setTag(R.id.messge_text,viewHolder.textView);
			 convertView.setTag(R.id.messge_time,viewHolder.time);
			 convertView.setTag(R.id.messge_sure,viewHolder.sureButton);
			 convertView.setTag(R.id.messge_cancel,viewHolder.cancelButton);
			 convertView.setTag(position);
			
		}else{
			viewHolder =new ViewHolder();
			viewHolder.textView=(TextView) convertView.getTag(R.id.messge_text);
			viewHolder.sureButton=(ImageView) convertView.getTag(R.id.messge_sure);
			viewHolder.cancelButton=(ImageView) convertView.getTag(R.id.messge_cancel);
			viewHolder.time=(TextView) convertView.getTag(R.id.messge_time);
			
			convertView.setTag(position);
		}
		
		// Button tags carry the position as an Integer, parsed back through toString on click.
		viewHolder.sureButton.setTag(position);
		viewHolder.cancelButton.setTag(position);
		// A missing key reads as "null" via String.valueOf, so such rows keep both buttons hidden.
		if(!String.valueOf(arrayList.get(position).get("msg_sort")).equals("1")){
			viewHolder.sureButton.setVisibility(ImageView.INVISIBLE);
			viewHolder.cancelButton.setVisibility(ImageView.INVISIBLE);
		}else if(!String.valueOf(arrayList.get(position).get("is_accept")).equals("0")){
			viewHolder.sureButton.setVisibility(ImageView.INVISIBLE);
			viewHolder.cancelButton.setVisibility(ImageView.INVISIBLE);
		}else{
			viewHolder.sureButton.setVisibility(ImageView.VISIBLE);
			viewHolder.cancelButton.setVisibility(ImageView.VISIBLE);
		}
		
		 
		String content=StringUtil.setMessageInfo(arrayList.get(position));
		viewHolder.textView.setText(content);
		viewHolder.time.setText(String.valueOf(arrayList.get(position).get("msg_sendtime")));
		
		viewHolder.sureButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int index=Integer.parseInt(v.getTag().toString());
				JaltaDor sdk=new JaltaDor();
				// Converts the list index to a child index among the visible rows, e.g. index 7
				// with first visible 5 gives child 2, whose keyed tags hold its buttons.
				int s=lv.getFirstVisiblePosition();
				View convertView = lv.getChildAt(index - s);
				//调用同意接口，调用成功后按钮还原,调用失败后弹出失败对象框
				String addShare=sdk.addShare(uid,token,String.valueOf(arrayList.get(index).get("msg_sender_id")),String.valueOf(arrayList.get(index).get("file_id")));
				// Success is detected by ":0" appearing anywhere in the reply text.
				if(addShare!=null&&addShare.indexOf(":0")>=0){
					ImageView sur=(ImageView) convertView.getTag(R.id.messge_sure);
					ImageView cancel=(ImageView) convertView.getTag(R.id.messge_cancel);
					sur.setVisibility(ImageView.INVISIBLE);
					cancel.setVisibility(ImageView.INVISIBLE);
					//修改本地数据
					arrayList.get(index).put("is_accept", "1");
					MessgeAdapter.this.notifyDataSetChanged();
				}else{
					ShowDialog.showMessageInToast(context, "操作失败", true);
				}
			}
			
		});
		
		viewHolder.cancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int index=Integer.parseInt(v.getTag().toString());
				JaltaDor sdk=new JaltaDor();
				int s=lv.getFirstVisiblePosition();
				View convertView = lv.getChildAt(index - s);
				//调用拒绝接口，调用成功后按钮还原，调用失败后弹出失败选框
				String addShare=sdk.removeShare(uid,token,String.valueOf(arrayList.get(index).get("msg_sender_id")),String.valueOf(arrayList.get(index).get("file_id")));
				if(addShare!=null&&addShare.indexOf(":0")>=0){
					ImageView sur=(ImageView) convertView.getTag(R.id.messge_sure);
					ImageView cancel=(ImageView) convertView.getTag(R.id.messge_cancel);
					sur.setVisibility(ImageView.INVISIBLE);
					cancel.setVisibility(ImageView.INVISIBLE);
					//修改本地数据
					arrayList.get(index).put("is_accept", "-1");
					MessgeAdapter.this.notifyDataSetChanged();
				}else{
					ShowDialog.showMessageInToast(context, "操作失败", true);
				}
			}
			
		});
		return convertView;
		
	}
	public List<Map<String, Object>> getArrayList() {
		return arrayList;
	}
	/**
	 * Replaces the list without calling notifyDataSetChanged, so the caller must refresh.
	 */
	public void setArrayList(List<Map<String, Object>> arrayList) {
		this.arrayList = arrayList;
	}

	static class ViewHolder {
		TextView textView;
		TextView time;
		ImageView sureButton;
		ImageView cancelButton;
	}

	
}

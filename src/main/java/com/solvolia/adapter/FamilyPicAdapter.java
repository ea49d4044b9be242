/*
 * Lays out a flat list of FileBean images as rows of three thumbnails in a PinnedHeaderListView,
 * with a date header over a row only when its first image's creation date differs from that of the
 * row before. getView writes each slot's picture name into a position-prefixed tag string on the
 * row layout, which setNetView then parses to start the Volley network loads. Each thumbnail's
 * view id is its flat index in imageinfo; a click maps that index by file id into the separate
 * imageinfoto list, publishes the chosen file through static fields on DonwFile and HandlerUtil,
 * and opens ImagePagerActivity. Scroll callbacks drive the pinned header, which asks MyFamilyPic
 * to refresh whenever the header's row changes.
 */
package com.solvolia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.solvolia.activity.MyApp;
import com.solvolia.activity.R;
import com.solvolia.activity.familyspace.MyFamilyPic;
import com.solvolia.activity.image.ImagePagerActivity;
import com.solvolia.activity.view.PinnedHeaderListView;
import com.solvolia.entity.DonwFile;
import com.solvolia.entity.FileBean;
import com.solvolia.util.Constant;
import com.solvolia.util.HandlerUtil;
import com.solvolia.util.StringUtil;

import java.util.List;

public class FamilyPicAdapter extends BaseAdapter  implements PinnedHeaderListView.PinnedHeaderAdapter,
	AbsListView.OnScrollListener {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Images shown in the grid, read three per row; a thumbnail's view id is an index into this
	 * list.
	 */
	private List<FileBean> imageinfo;
	/**
	 * List that clicks navigate within and hand to MyApp; it is only assigned by setImageinfoto,
	 * so it stays null until that is called.
	 */
	private List<FileBean> imageinfoto;
	/**
	 * Position last passed to configurePinnedHeader, used to notice when the header's row changes.
	 */
	private int lastItem = 0;
	private int remainder = 0;
	
	private int totalcount=0;
	/**
	 * Scratch value shared by every loop pass in getView, holding the picture name of the slot
	 * being filled.
	 */
	String picname="";
	public ImageLoader imageLoader;
	
	private MyFamilyPic fpic;
	MyApp myapp;
	public FamilyPicAdapter(LayoutInflater inflater,Context context,List<FileBean> imageinfo,
			ImageLoader imageLoader,MyApp myapp,MyFamilyPic fpic) {
		super();
		this.inflater = inflater;
		this.context = context;
		this.imageLoader = imageLoader;
		this.imageinfo = imageinfo;
		this.myapp=myapp;
		this.fpic=fpic;
		
	}

	 public List<FileBean> getImageinfo() {
			return imageinfo;
		}
	 public List<FileBean> getImageinfoto() {
			return imageinfoto;
		}
	public void setImageinfoto(List<FileBean> imageinfoto) {
		this.imageinfoto = imageinfoto;
	}

	public void setImageinfo(List<FileBean> imageinfo) {
	this.imageinfo = imageinfo;
}

	@Override
	public int getCount() {
		// Integer division drops any trailing group of fewer than three, e.g. 7 images give 2 rows
		// and the 7th image gets no slot.
		totalcount=(imageinfo.size()/3);
			return totalcount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView = null;
		// Number of thumbnail slots per row; slot i of row position maps to imageinfo index
		// position*3+i.
		int k = 3;		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.section_list_item, null);
			itemView = new ItemView();
			itemView.fmlayout= (LinearLayout) convertView.findViewById(R.id.fm_layout);
			itemView.header = (TextView) convertView.findViewById(R.id.header);
			itemView.imageView1 = (NetworkImageView) convertView
					.findViewById(R.id.imageview1);
			itemView.imageView2 = (NetworkImageView) convertView
					.findViewById(R.id.imageview2);
			itemView.imageView2.setDefaultImageResId(R.color.grayly);
			itemView.imageView3 = (NetworkImageView) convertView
					.findViewById(R.id.imageview3);
			itemView.imageView3.setDefaultImageResId(R.color.grayly);
			// The holder is stored under the imageview3 id key, and the recycled branch must read
			// it back with the same key.
			convertView.setTag(R.id.imageview3, itemView);			
		} else {

			itemView = (ItemView) convertView.getTag(R.id.imageview3);
		}
	
		
		// Builds "position:0,name1,1,name2,2,name3", e.g. "4:0,a.jpg,1,b.jpg,2,c.jpg"; setNetView
		// relies on this exact order of fields.
		StringBuffer tag=new StringBuffer();
		tag.append(position+":");
		for (int i = 0; i < k; i++) {
			try {
			   // Prefers the medium thumbnail name and falls back to the compressed address; an
			   // index past the end of the list throws, is caught and leaves the name empty.
			   if(imageinfo.get(position*3+i).getThumbnailM_name()!=null&&!"".equals(imageinfo.get(position*3+i).getThumbnailM_name())){
				   
				   picname=imageinfo.get(position*3+i).getThumbnailM_name();
				}else{
					
					 picname=imageinfo.get(position * 3 + i).getCompressaddr();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				picname="";
				
			}	
		if(i==0)
		{
			try {
				// The id is set to the flat index so the shared click code can recover which image
				// was tapped from v.getId().
				itemView.imageView1.setId((position * 3 + i));
				itemView.imageView1.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						myapp.setPicList(imageinfoto);
						int index=v.getId();		
						// Translates the imageinfo index into the matching position in imageinfoto
						// by file id before opening the pager.
						int posion=coutindex(index);
							
							intentImageviewpage(posion);
						
	
					}
				});
				tag.append(i+",");
				tag.append(picname+",");
			} catch (Exception e) {
				e.printStackTrace();
			}	
		
				
		}
		else if(i==1) 
		{
			try {
				itemView.imageView2.setId(position * 3 + i);
				itemView.imageView2.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						myapp.setPicList(imageinfoto);
						int index=v.getId();
						
						int posion=coutindex(index);
						
							
							intentImageviewpage(posion);
						
	
					}
				});
				tag.append(i+",");
				tag.append(picname+",");
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		else{
			try {
				itemView.imageView3.setId(position * 3 + i);
				
				itemView.imageView3.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						
						myapp.setPicList(imageinfoto);
						int index=v.getId();
						int posion=coutindex(index);
							
							intentImageviewpage(posion);
						
	
					}
				});
				tag.append(i+",");
				// The last slot gets no trailing comma, so the tag splits on commas into exactly
				// six fields.
				tag.append(picname);
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		}
		
		itemView.fmlayout.setTag(tag.toString());
		// Must run after the tag is written above, since setNetView reads the picture names back
		// from it.
		setNetView(itemView, position, itemView.imageView1, itemView.imageView2, itemView.imageView3);
			
		   
		try {
			String previewStr="";
			// Row 0 has no previous row, so previewStr stays empty and the header is shown; later
			// rows compare against the first image of the row above.
			if((position * 3-3)>=0){				
				previewStr = String.valueOf(imageinfo.get(position *3-3).getF_create());
	        }
			String time=String.valueOf(imageinfo.get(position*3).getF_create());
			if (time.equals(previewStr)) {
	            itemView.header.setVisibility(View.GONE);
	        } else {
	            itemView.header.setVisibility(View.VISIBLE);
	            itemView.header.setText(time);
	        }	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;		
		
	}
	

	class ItemView {
		public NetworkImageView imageView1;
		public NetworkImageView imageView2;
		public NetworkImageView imageView3;
		public TextView header;
		public LinearLayout fmlayout;

	}
	

	@Override
	public int getPinnedHeaderState(int position) {
		
			// Returns 2 for every position, whatever the list content.
			return 2;
	}



	

	@Override
	public	void configurePinnedHeader(View header, int position) {
		
		// Only a change of position triggers MyFamilyPic.refreshnotify, so repeated scroll
		// callbacks for the same row do not.
		if (lastItem != position) {
        	fpic.refreshnotify();
        }
		try {
			// Requires both lists to be non-empty; a null imageinfoto throws here and is caught,
			// leaving the header text as it was.
			if(imageinfo.size() > 0&&imageinfoto.size()>0){
				
					((TextView) header.findViewById(R.id.header_text)).setVisibility(View.VISIBLE);
					((TextView) header.findViewById(R.id.header_text)).setText(String.valueOf(imageinfo
			                .get(position*3).getF_create()));
			}else{
				((TextView) header.findViewById(R.id.header_text)).setVisibility(View.INVISIBLE);
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        lastItem = position;
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Passes the first visible row to the list, which in turn calls configurePinnedHeader
			// for the header.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {		
		
	}
	/**
	 * Looks up the file id at imageinfo[index] and returns the first imageinfoto position with the
	 * same id, or 100000 when there is no match or the lookup throws.
	 */
	private int coutindex(int index) {
		String fid;
		int posion = 100000;
		try {
			fid=imageinfo.get(index).getF_id();
			for(int i=0;i<imageinfoto.size();i++) {
				
				if(imageinfoto.get(i).getF_id().equals(fid) ){
					
					posion=i;
					break;
				}
			}
			
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
		return posion;
	}
	/**
	 * Copies the selected file's details into static fields on DonwFile and HandlerUtil and then
	 * starts ImagePagerActivity with an intent that carries no extras.
	 */
	private void intentImageviewpage(int position) {
		try {
						
						HandlerUtil.position=position;
						
						DonwFile.mimes=imageinfoto.get(position).getF_mime();
						DonwFile.fileId=imageinfoto.get(position).getF_id();
						DonwFile.name=imageinfoto.get(position).getF_name();
						// Integer.valueOf throws for a non-numeric size, and an out-of-range
						// position throws on the first get; either is caught and no activity is
						// started.
						DonwFile.size=Integer.valueOf(imageinfoto.get(position).getF_size());
						DonwFile.ownerName=imageinfoto.get(position).getF_owner_name();
						String picname;
						if(imageinfoto.get(position).getThumbnailM_name()!=null&&!"".equals(imageinfoto.get(position).getThumbnailM_name())){
							 picname=imageinfoto.get(position).getThumbnailM_name();
						}else{
							 picname=imageinfoto.get(position).getCompressaddr();
						}
						DonwFile.fthumb=picname;
					String fid=imageinfoto.get(position).getF_id();
					String fname=imageinfoto.get(position).getF_name();
					String pname=imageinfoto.get(position).getF_pnames();
					String size=imageinfoto.get(position).getF_size();
					 pname="/"+pname.replace("[", "").replace("]", "").replace(",", "/")+"/";
					 Intent intent=new Intent(context,ImagePagerActivity.class);
					
					
						HandlerUtil.fid=fid;
						HandlerUtil.position=position;
						HandlerUtil.filename=fname;
						HandlerUtil.size = size;
						
					
					   context.startActivity(intent);
			
			
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
		
		
	}
	 /**
	  * Base URL that each picture name is appended to, shared with the file list adapter's
	  * constant.
	  */
	 static final String url = Constant.NDS_PICURL;
	private void setNetView(ItemView itemView, int position,
			NetworkImageView imageView1, NetworkImageView imageView2,
			NetworkImageView imageView3) {
		
				// Splits the tag from getView, e.g. "4:0,a,1,b,2,c": index "4"; the part after ':'
				// split on ',' gives field 1 "a"; the whole tag split on ',' gives field 3 "b" and
				// field 5 "c".
				String tag=String.valueOf(itemView.fmlayout.getTag());
				String index=StringUtil.split(tag, ":")[0];
				String tags=StringUtil.split(tag, ":")[1];
				if(String.valueOf(position).equals(index)){
					String picname1=StringUtil.split(tags, ",")[1];
					String picname2=StringUtil.split(tag, ",")[3];
					String picname3=StringUtil.split(tag, ",")[5];
				     // Empty names become "", so the request URL is just the base url.
				     if(StringUtil.isEmpty(picname2)){
				    	 picname2="";
				     }
				     if(StringUtil.isEmpty(picname3)){
				    	 picname3="";
				     }
					imageView1.setErrorImageResId(R.drawable.pic_load);
					imageView1.setDefaultImageResId(R.color.grayly);
					imageView1.setImageUrl(url+picname1, imageLoader);
					imageView2.setErrorImageResId(R.drawable.pic_load);
					imageView2.setDefaultImageResId(R.color.grayly);
					imageView2.setImageUrl(url+picname2, imageLoader);
					
				
					imageView3.setErrorImageResId(R.drawable.pic_load);
					imageView3.setDefaultImageResId(R.color.grayly);
					imageView3.setImageUrl(url+picname3, imageLoader);
				}else{
					
					// Without a matching tag only the placeholders are set and no load is started.
					imageView1.setErrorImageResId(R.drawable.pic_load);
					imageView1.setDefaultImageResId(R.color.grayly);
				
					imageView2.setErrorImageResId(R.drawable.pic_load);
					imageView2.setDefaultImageResId(R.color.grayly);
	
	     			imageView3.setErrorImageResId(R.drawable.pic_load);
	     			imageView3.setDefaultImageResId(R.color.grayly);
					
				}
		

	}
	
	
}

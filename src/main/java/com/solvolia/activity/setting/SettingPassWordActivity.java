/*
 * Collects a four-digit password on a twelve-key grid and saves it after it has been typed the
 * same way twice. Each key press fills the next of four TextViews; count tracks the last filled
 * box and inputcout whether this is the first entry or the confirmation. A matching second entry
 * is committed to the "ndspwd" preference and the screen closes, while a mismatch clears
 * everything and restarts from the first entry.
 */
package com.solvolia.activity.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvolia.activity.R;
import com.solvolia.adapter.KeybordAdapte;
import com.solvolia.android.AbstractAsyncActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置密码界面
 * 
 * 
 */
public class SettingPassWordActivity extends AbstractAsyncActivity {
	private Context context;
	private TextView editText1, editText2, editText3, editText4;
	private GridView gridview;
	private List<TextView> textlist = new ArrayList<TextView>();
	/**
	 * Index of the last filled digit box, from -1 when all four are empty up to 3.
	 */
	private int count = -1;
	/**
	 * 1 while the password is entered the first time, 2 while it is being confirmed.
	 */
	private int inputcout = 1;
	private KeybordAdapte adapte;
	private List<String> list = new ArrayList<String>();
	private TextView top;
	private String passwrodone = "";
	private String passwrodtwo = "";
	private ImageView reback;
	private SharedPreferences preferences;
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pass_word);
		context = SettingPassWordActivity.this;
		preferences = getSharedPreferences("ndsuserInfo", Context.MODE_PRIVATE);
		editor = preferences.edit();
		inintview();
	}

	private void inintview() {
		top = (TextView) findViewById(R.id.password_title);
		editText1 = (TextView) findViewById(R.id.password1);
		editText2 = (TextView) findViewById(R.id.password2);
		editText3 = (TextView) findViewById(R.id.password3);
		editText4 = (TextView) findViewById(R.id.password4);
		reback=(ImageView) findViewById(R.id.reback);
		reback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		textlist.add(editText1);
		textlist.add(editText2);
		textlist.add(editText3);
		textlist.add(editText4);
		gridview = (GridView) findViewById(R.id.kebord_gridview);
		// The order matters: grid position 9 is the cancel key and 11 the delete key, and every
		// other position maps to its digit through list.get(position).
		list.add("1");
		list.add("2");
		list.add("3");
		list.add("4");
		list.add("5");
		list.add("6");
		list.add("7");
		list.add("8");
		list.add("9");
		list.add("取消");
		list.add("0");
		list.add("删除");
		
        adapte = new KeybordAdapte(list,context);
		gridview.setAdapter(adapte);
		adapte.notifyDataSetChanged();
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position==9){
					finish();
				}else if(position==11){
					// Delete clears the last filled box and steps back one; it does nothing when
					// no box is filled.
					if(count>-1){
						textlist.get(count).setText("");
						count--;
					}
				}else{
					// Digits are ignored once all four boxes are filled.
					if (count < 3) {
						count++;
						textlist.get(count).setText(list.get(position));
						// On the fourth digit of the first entry the boxes are joined into
						// passwrodone, e.g. keys 1, 2, 3, 4 give "1234", then cleared with count
						// back at -1 for the confirmation.
						if (count == 3 && inputcout == 1) {
							for (int i = 0; i < textlist.size(); i++) {
								passwrodone += textlist.get(i).getText();
							}
							top.setText("请再次输入密码：");
							for (int i = 0; i < textlist.size(); i++) {
								textlist.get(i).setText("");
								count = -1;
							}
							inputcout++;
						} else if (count == 3 && inputcout == 2) {
							for (int i = 0; i < textlist.size(); i++) {
								passwrodtwo += textlist.get(i).getText();
							}
							// Entering 1234 then 1234 saves "1234"; entering 1234 then 1243 fails
							// and resets both strings and inputcout to 1, so the first entry must
							// be typed again.
							if (passwrodone.equals(passwrodtwo)) {
								Toast.makeText(context, "设置密码成功", Toast.LENGTH_SHORT).show();
								editor.putString("ndspwd", passwrodone);
								editor.commit();
								finish();
							} else {
								for (int i = 0; i < textlist.size(); i++) {
									textlist.get(i).setText("");
								}
								Toast.makeText(context, "两次密码不一致请重新输入", Toast.LENGTH_SHORT).show();
								count = -1;
								inputcout = 1;
								passwrodone = "";
								passwrodtwo = "";
							}
						}
					}
				}
			}
		});
		
	}
}

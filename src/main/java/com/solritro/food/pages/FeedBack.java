/*
 * Shows a feedback form where the user picks a type, enters content and a contact, and submits.
 * Picking the type starts FeedBackItem for a result. The number it returns, 1 to 4, sets both the
 * label and the tag of vFeedtype. Submitting checks the fields in a fixed order and shows the
 * first failing message. When every check passes, it shows a loading view and finishes the
 * activity one second later through a Timer and mHandler.
 */
package com.solritro.food.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Loading;

import java.util.Timer;
import java.util.TimerTask;

public class FeedBack extends BasicActivity {
	// 反馈类型／提示信息／标题
	private TextView vFeedtype, vMesg, titleWindow;
	// 反馈内容／联系方式（手机号码或邮箱）
	private EditText vFeedcontent, vContact;
	/**
	 * Type names indexed by tag minus one, so tag 1 shows the first name.
	 */
	private String mFTname[] = { "功能反馈", "界面意见", "操作意见", "其它" };
	private LinearLayout layoutBack, layoutCommit, chooseItme;
	private ArrayAdapter<String> adapter;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		
		mContext=getApplicationContext();
		initView();
	}

	private void initView() {
		titleWindow = (TextView) findViewById(R.id.pur_window_title);
		titleWindow.setText("意见反馈");
		titleWindow.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_xlarge));
		layoutBack = (LinearLayout) this.findViewById(R.id.layout_back);
		layoutCommit = (LinearLayout) this.findViewById(R.id.layout_commit);
		layoutBack.setOnClickListener(new _click());
		layoutCommit.setOnClickListener(new _click());

		// 反馈类型
		vFeedtype = (TextView) findViewById(R.id.FeedBack_feedtype_text);
		// Tag 1 is the initial type, matching the first entry of mFTname.
		vFeedtype.setTag(1);
		// 反馈内容
		vFeedcontent = (EditText) findViewById(R.id.FeedBack_feedcontent_text);
		vContact = (EditText) findViewById(R.id.FeedBack_contact_text);
		vMesg = (TextView) findViewById(R.id.FeeBack_mesg);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mFTname);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooseItme=(LinearLayout) this.findViewById(R.id.feed_choose);
		chooseItme.setClickable(true);
		chooseItme.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mintent=new Intent();
				mintent.setClass(getApplicationContext(),
						com.solritro.food.pages.FeedBackItem.class);
				// Request code 1; onActivityResult looks only at the result code.
				FeedBack.this.startActivityForResult(mintent,1);
				
			}
		});
	}

	/**
	 * Sets the selected item's text size to 12 on small screens and 20 otherwise.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			TextView tv = (TextView) arg1;
			tv.setTextSize(ScreenSize.isSmall(mContext)?12:20);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	}
	
	private class _click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.layout_back) {
				finish();
			} else if (v.getId() == R.id.layout_commit) {
				// Checks run in this order: content present, contact present, valid description,
				// then contact valid as a mobile number or an email address.
				if (vFeedcontent.getText().toString().trim().length() > 0) {
					if (vContact.getText().toString().trim().length() > 0) {
						if (!ValidData.validDescription(vFeedcontent.getText()
								.toString().trim())) {
							showTips("请输入合法的反馈内容");
						} else {
							if (ValidData.validMobile(vContact.getText()
									.toString().trim())
									|| (ValidData.validEmail(vContact.getText()
											.toString().trim()))) {
								execute();
							} else {
								showTips("请输入合法的邮箱或手机号");
							}
						}

					} else {
						showTips("请输入联系方式");
					}
				} else {
					showTips("请输入反馈内容");
				}
			}
		}
	}
	
	//执行
	private void execute(){
		mLoading = new Loading(this, vContact);
		mLoading.setText("正在提交");
		mLoading.show();
		
		vMesg.setText("");
		
		removeLoading();
		
		// The TimerTask runs on the Timer's own thread. It posts to mHandler so that finish() runs
		// on the thread that created the Handler.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg=new Message();
				msg.what=2;
				mHandler.sendMessage(msg);
			}
		},1000L);
	}
	
	/**
	 * Created during activity construction, so the no-argument Handler uses the main thread's
	 * Looper.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==2){
				finish();
			}
		}
	};
	
	/**
	 * Removes every listed substring, in the listed order, with literal replace. The split needs
	 * "\\|" because String.split takes a regex. For example, "a'b-c" becomes "abc".
	 */
	public static String filterContent(String content){
		String sql_expression="'|and|exec|insert|select|delete|update|count|*|%|chr|mid|master|truncate|char|declare|;|or|-|+|,";
		String[] badstr = sql_expression.split("\\|");
		for(int i = 0; i < badstr.length; i++){
			content = content.replace(badstr[i], "");
		}
		return content;
	}
	
	//获取返回值
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2, which FeedBackItem sets, is handled. The extra is read as a string
		// and parsed, and values outside 1 to 4 leave the current type unchanged.
		if (resultCode == 2) {
			Log.e("QAAZ",data.getExtras().get("values").toString());
			int tag;
			tag=Integer.valueOf(data.getExtras().get("values").toString());
			if (tag == 1) {
				vFeedtype.setTag(1);
				vFeedtype.setText(mFTname[0]);
			}else if (tag == 2) {
				vFeedtype.setTag(2);
				vFeedtype.setText(mFTname[1]);
			} else if (tag == 3) {
				vFeedtype.setTag(3);
				vFeedtype.setText(mFTname[2]);
			} else if (tag == 4) {
				vFeedtype.setText(mFTname[3]);
				vFeedtype.setTag(4);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
	
	/**
	 * Drops the view and helper references before super.onDestroy().
	 */
	private void destroy_2(){
		vFeedtype = null;
		vFeedcontent = null;
		vContact = null;
		vMesg = null;
		mFTname = null;
		mLoading = null;
		adapter = null;
	}
	
	//隐藏键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On touch-down, hides the soft keyboard of the focused view. The event still goes to
		// super.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
}

/*
 * Edits one member type's name and whole-number discount percentage, sends the change to the
 * server, then writes it into the local member tables. A Save tap checks the input, shows a
 * loading view and posts MESSAGE to mDelay, which runs update() on a background mAsyncTask.
 * update() posts the signed request and posts 0 or 1 back to mDelay. On 1 the handler reads
 * freshtime from the reply and starts a second task that rewrites DT_MemberDiscount, plus
 * DT_MemberType if the name changed, and on success the activity finishes with result code 789.
 * The launching intent's extras (name, discount, level) and its "list" are read throughout to
 * detect what changed.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MemberDiscount;
import com.solritro.food.pages.sql.TableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员类型设置页
 * */
public class BasicInfoMemberSetting extends BasicActivity{
	private final String Tag = "BasicInfoMemberSetting";
	/**
	 * Handler code for a Save tap that passed isValid(); the handler answers it by starting the
	 * server update task.
	 */
	private final int MESSAGE = 9527;
	private TextView title;
	/**
	 * Passed to mAsyncTask to choose its work: ASYNCTASK_MESSAGE runs the server call,
	 * ASYNCTASK_OK runs the local database update.
	 */
	static final int ASYNCTASK_MESSAGE = 168;
	static final int ASYNCTASK_OK = 168168;
	private EditText vMenmber_name;
	private Button vSave,vBack;
	private EditText basicinfo_et_off;
	private LinearLayout basic_setting;
	private Button basicInfo_notice;
	private ImageView notice;//会员类型说明
	private LinearLayout basicInfo_notice_layout;
	/**
	 * Written by update() on the background thread and read afterwards by mDelay, which posts
	 * after the write, for the "mesg" text.
	 */
	private Bundle serverReply;
	/**
	 * Set in the handler from the success reply; getJsonFreshTime returns "" rather than null, so
	 * later freshTime.equals("") calls are safe on that path.
	 */
	private String freshTime;
	private String[] result;
	private InputMethodManager imm;
	private Bundle bd;
	private boolean noticeShown=false;
	/**
	 * One ContentValues per member type, with string entries "discount", "name" and "level";
	 * updateDT_Discount rebuilds the whole discount row from it.
	 */
	private ArrayList<ContentValues> list=null;
	@SuppressLint("HandlerLeak")
	private Handler mDelay=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// isDestroy comes from BasicActivity; replies that arrive after the page is destroyed
			// are dropped.
			if(!isDestroy){
				String msgs = "";
				if (serverReply !=null && serverReply.containsKey("mesg")){
					msgs = serverReply.getString("mesg");
				}
				switch (msg.what) {
				case 0://接口返回的数据非正常数据
					showPrompt(msgs);
					break;
				case 1://数据保存正常                                                             
					freshTime = getJsonFreshTime(msgs);
					showTips("修改成功");
					new mAsyncTask().execute(ASYNCTASK_OK);
					break;
				case MESSAGE:
					new mAsyncTask().execute(ASYNCTASK_MESSAGE);
					break;
				}
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_member_setting);
		imm = (InputMethodManager) this.getSystemService(BasicActivity.INPUT_METHOD_SERVICE);
		initView();
		resize();
		list = getIntent().getParcelableArrayListExtra("list");
		Log.d("list",list.toString());
		
		// The original name, discount and level; isValid and update compare the inputs against
		// them, and level keys the database updates.
		bd = getIntent().getExtras();
		if (bd != null ) {
			initData(bd);
		}
	}
	private void showLoading(){
		// Creates the overlay only while mLoading is null, so a second Save tap does not stack
		// another one.
		if (mLoading == null){
			mLoading = new Loading(this,basic_setting);
			mLoading.setText("正在修改");
			mLoading.show();
		}
	}
	
	private void resize(){
		if(!isDestroy && basic_setting != null){
			basic_setting.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				private int preHeight = 0;
				@Override
				public void onGlobalLayout() {
					if(!isDestroy && basic_setting != null){
						int heightDiff = basic_setting.getHeight();
						if(preHeight != heightDiff){
							if(preHeight == 0){
								preHeight = heightDiff;
							}else{
								preHeight = heightDiff;
							}
						}
					}

				}
			});
		}
	}
	
	/**
	 * Any pending message with the same code is removed first, so at most one of each code waits
	 * in the queue.
	 */
	private void mDelaySendMessge(int what) {
		if(mDelay != null ){
			RemovemDelay(what);
			mDelay.sendEmptyMessage(what);
		}
	}
	
	private void RemovemDelay(int what) {
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	private void initView() {
		title=(TextView) this.findViewById(R.id.windowTop_center);
		title.setText("会员类型");
		vBack = (Button) this.findViewById(R.id.windowTop_back);
		vSave = (Button) this.findViewById(R.id.windowTop_finish);
		vMenmber_name=(EditText) this.findViewById(R.id.basic_window_name);
		basicinfo_et_off=(EditText) this.findViewById(R.id.basicinfo_et_off); 
		basicInfo_notice=(Button) this.findViewById(R.id.basicInfo_notice);//会员类型说明
		notice=(ImageView) this.findViewById(R.id.notice);
		basicInfo_notice_layout=(LinearLayout) this.findViewById(R.id.basicInfo_notice_layout);
		basic_setting=(LinearLayout) this.findViewById(R.id.basic_setting);
		
		basicinfo_et_off.setSelectAllOnFocus(true);
		vMenmber_name.setSelectAllOnFocus(true);
		
		notice.setVisibility(View.GONE);
		basicinfo_et_off.setVisibility(View.VISIBLE);
		
		vBack.setVisibility(View.VISIBLE);
		vSave.setVisibility(View.VISIBLE);
		basicInfo_notice.setOnClickListener(new Clicks());
		vBack.setOnClickListener(new Clicks());
		vSave.setOnClickListener(new Clicks());
		basicInfo_notice_layout.setOnClickListener(new Clicks());
	}
	
	private void initData(Bundle bd) {
		vMenmber_name.setText(bd.getString("name", ""));
		basicinfo_et_off.setText(bd.getString("discount", ""));
	}
	
	private void showPrompt(String mesg) {
		mPrompt = new Prompt(this,vMenmber_name).setText(mesg)
					.setSureButton("确定", null)
					.show();
	}
	
	/**
	 * Runs on the mAsyncTask worker thread. Discount is sent as a fraction: an input of "85"
	 * becomes 0.85. When the input equals the original it sends the original string through the
	 * same division.
	 */
	private void update() {
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");
		int versioncode = Function
				.getVersionCode(getApplicationContext());
		String versionname = Function
				.getVersionName(getApplicationContext());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("APPVERSION", versioncode + "_" + versionname);
		map.put("APPOS", "android_pad_food");
		map.put("OPER",oper);
		map.put("DEVICEID",mDeviceid);
		map.put("MT_MERCHANTID",merchantid);//商家id
		map.put("MT_STOREID",storeid);//店铺id
		map.put("MT_MEMBER",getMemberName());//不能为空
		map.put("MT_LEVEL",bd.getString("level"));//会员等级
		String dis=getMemberDiscount();
		Log.d("discountdiscountdiscount", bd.getString("discount"));
		if(!dis.equals(bd.getString("discount"))){//折扣有改动时发输入的折扣，否则发bd中的折扣
			map.put("MT_DISCOUNT",Double.valueOf(dis)/100);//不能为空
		}else{
			map.put("MT_DISCOUNT", Double.valueOf(bd.getString("discount"))/100);
		}
		String act = "chgMemberTypeInfo";
		String sign = Function.getSign(act, map);
		result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, getPostParam(act, Function.getP(map), sign));
		Log.d("这是什么？", Arrays.toString(result));
		// result[0] is treated as a success flag and result[1] as the body; serverReply is read later by
		// the handler for "mesg".
		serverReply = JsonParser.parseHttpRes(result[1]);
		Log.d("b b b b b ", "" + serverReply);
		// what becomes 1 only when the connection flag is non-zero and the reply's state is 1;
		// every other outcome sends 0, and the handler shows the server's mesg in a prompt.
		int what = 0;
		if (Integer.valueOf(result[0]) == 0) {
			what = 0;
			Log.d("发后台的数据失败", "" + map.toString());
		}else {
			if(serverReply.getInt("state")==1){
				what = 1;
				Log.d("成功", "后台返回成功");
				Log.d("发后台的数据", "" + map.toString());
			}else{
				what = 0;
				Log.d("发后台的数据失败", "" + map.toString());
				Log.d("失败2", "后台返回成功2");
			}
		}
		mDelaySendMessge(what);
		
	}
	
	/**
	 * Produces "act=chgMemberTypeInfo&p=<p>&sign=<sign>&r=<random double>".
	 */
	private String getPostParam(String act, String p, String sign) {
		StringBuilder builder = new StringBuilder();
		builder.append("act=").append(act).append("&p=").append(p)
				.append("&sign=").append(sign).append("&r=")
				.append(Math.random());
		return builder.toString();
	}
	
	/**
	 * Builds a row of ["itemNo","fraction","name"] triples with 1-based numbers. Only the entry
	 * whose level equals the edited level takes the new name and discount. For example, "Gold" at
	 * level 2 changed to 85 gives ["2","0.85","Gold"].
	 */
	private boolean updateDT_Discount() {
		String item="";
		for(int i=0;i<list.size();i++){
			int itemNo=i+1;
			String dis=list.get(i).get("discount").toString();
			// The stored discount has one trailing character after its digits; removing it lets
			// "90" parse, which gives 0.9.
			dis=dis.substring(0, dis.length()-1);
			String name=list.get(i).get("name").toString();
			String level=list.get(i).get("level").toString();
			double discount;
			if(bd.getString("level").equals(level)){
				discount=Double.valueOf(getMemberDiscount())/100;
				item+="["+"\""+itemNo+"\""+","+"\""+discount+"\""+","+"\""+getMemberName()+"\"],";
			}else{
				discount=Double.valueOf(dis)/100;
				item+="["+"\""+itemNo+"\""+","+"\""+discount+"\""+","+"\""+name+"\"],";
			}
		}
		 // Drops the comma after the last triple before wrapping everything in an outer pair of
		 // brackets.
		 item=item.substring(0, item.length()-1);
		 String items="["+item+"]";
		DatabaseHelper dh = getDh();
		// Updates the DT_MemberDiscount row(s) whose md_type is "1".
		boolean updated = dh.update("DT_MemberDiscount", getContentValue(dh.getDb(), items), "md_type=?",
				new String[] {"1"});
		dbDestory(dh);
		if(!bd.getString("name").equals(getMemberName())){//原会员名称和输入的会员名称不一致时才更新会员类型表
		    // When the name changed, the returned flag is that of the member type update alone.
		    updated=updateDT_MeberType();
		}
		return updated;
	}
	
	/**
	 * Returns "" when the text is not JSON or has no non-null freshtime.
	 */
	private String getJsonFreshTime(String json){
		String Time = "";
		try {
			JSONObject obj = new JSONObject(json);
			if(!obj.isNull("freshtime")){
				Time = obj.getString("freshtime");
				Log.d("BasicInfoMemberSetting   JsonTime", Time);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Time;
	}
	
	/**
	 * When freshTime is non-empty it is also recorded in TableConfig for this table, merchant and
	 * store. md_addtime gets getTimes(), which here returns freshTime unchanged.
	 */
	private ContentValues getContentValue(SQLiteDatabase db, String item) {
		ContentValues values = new ContentValues();
		if(!freshTime.equals("")){
			Bundle loginInfo = UserAuth.getLoginInfo();
			int Merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			insertTableConfig(db, MemberDiscount.getTableName(), Merchantid,storeid,freshTime);
			values.put("md_freshTime",freshTime);
		}
		values.put("md_item", item);
		values.put("md_addtime", getTimes());
		return values;
	}
	
	private boolean insertTableConfig(SQLiteDatabase db,String TableName,int Merchantid,
			int Storeid,String FreshTime){
		ContentValues values = new ContentValues();
		values.put("tc_merchantid", Merchantid);
		values.put("tc_storeid", Storeid);
		values.put("tc_tablename", TableName);
		values.put("tc_valid", TableConfig.VALUE_VALID_YES);
		values.put("tc_freshtime", FreshTime);
		return TableConfig.operation(db,values,TableName);
	}
	
	/**
	 * Falls back to the current date-time only when freshTime is null, and stores it so later
	 * calls reuse it.
	 */
	private String getTimes() {
		if (freshTime == null) {
			freshTime = Function.getDateTime(0, null);
		}
		return freshTime;
	}
	
	
	private String getMemberName() {
		return vMenmber_name.getText().toString().trim();
}
	
	private String getMemberDiscount() {
			return basicinfo_et_off.getText().toString().trim();
	}
	
	private boolean updateDT_MeberType() {
		DatabaseHelper dh = getDh();
		boolean updated = dh.update("DT_MemberType", getContentValue(dh.getDb()), "mt_level = ?", new String[]{bd.getString("level")});
		dbDestory(dh);
		return updated;
	}
	/**
	 * DT_MemberType counterpart of the discount-row values: the new name, the operator and, when
	 * available, the freshtime, also recorded in TableConfig.
	 */
	private ContentValues getContentValue(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		if(!freshTime.equals("")){
			values.put("mt_freshtime", freshTime);
			Bundle loginInfo = UserAuth.getLoginInfo();
			int Merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			insertTableConfig(db, com.solritro.food.pages.sql.MemberType.getTableName(), Merchantid,storeid,freshTime);
		}
		values.put("mt_name",getMemberName());
		values.put("mt_operuser", UserAuth.getLoginInfo().getString("user"));
		return values;
	}
	
	@SuppressLint("NewApi") 
	private void isNotice(boolean isOpen){
		if(isOpen){
			notice.setVisibility(View.GONE);
			basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_down));
			noticeShown=false;
		}else{
			notice.setVisibility(View.VISIBLE);
			basicInfo_notice.setBackground(getResources().getDrawable(R.drawable.mm_up));
			noticeShown=true;
		}
		
	}
	
	/**
	 * Accepts only a non-empty name and an integer discount from 1 to 100 that differ from the
	 * original pair. For example, original "Gold"/90 with input "Gold"/90 gives the no-change
	 * prompt, while "Gold"/85 passes.
	 */
	private boolean isValid() {
		boolean valid = false;
		String name=getMemberName();
		
		if(name.equals("")){
			showTips("会员名称不能为空");
		}else if (getMemberDiscount().equals("")) {
			showTips("会员折扣不能为空");
		} else {
			int discount=Integer.valueOf(getMemberDiscount());
			if(discount>0 && discount<=100){//折扣设置在1~100之间
			if(bd.getString("name").equals(name) && discount == Integer.valueOf(bd.getString("discount"))){
				showPrompt("没有修改，不能提交完成");
			}else{
				valid = true;
			}
		}else{
			showTips("请输入正确的折扣，1~100之间的整数");
		}
		}
		return valid;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Runs after super.onDestroy(); it hides the keyboard, then drops the input manager and the
	 * member list.
	 */
	public void Destroy(){
		if(imm != null){
			if(getCurrentFocus() != null){
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			imm = null;
		}
		if(list != null){
			list.clear();
			list = null;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Destroy();
	}



	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.basicInfo_notice_layout:
				// Passes the current state, so each tap flips the notice.
				isNotice(noticeShown);
				break;
			case R.id.windowTop_back:
				Log.d("BasicInfoMemberSetting", "windowTop_back");
				Intent intent= new Intent();
				// RESULT_OK with an empty intent marks a plain return; a successful save uses 789
				// instead.
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(0,R.anim.goout_right);
				break;
			case R.id.windowTop_finish:
				if (isValid()) {
					showLoading();
					mDelaySendMessge(MESSAGE);	
				}
				break;
			}
		}
	}
	
	
	/**
	 * For ASYNCTASK_MESSAGE the returned bundle has no "what", so onPostExecute treats it as 0 and
	 * only removes the loading view; the handler reports the server outcome.
	 */
	private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_MESSAGE:
					update();
					break;
				case ASYNCTASK_OK:
					boolean updated=updateDT_Discount();
					bundle.putBoolean("boo",updated);
					bundle.putInt("what", ASYNCTASK_OK);
					break;			
				}
			}
			return bundle;
		}
		
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);//onPostExecute表示当异步操作完成过后执行传入拿到的数据
			int res;
			if (result.containsKey("what")) {
				res = result.getInt("what");
			}else {
				res = 0;
			}
			removeLoading();
			switch (res) {
			case ASYNCTASK_OK://修改标签--执行修改数据库功能
				boolean updated = result.getBoolean("boo");
				// On a failed local update the page stays open and only a log line is written.
				if(updated){
					setResult(789);
					showTips("修改成功");
					finish();
				}else{
					Log.d("数据库修改失败", "_________....");
				}
				
			}
		}
	}
}

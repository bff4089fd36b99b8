/*
 * Shows a form for adding a staff member, or for editing one when the launching intent carries a
 * "phone" extra. In edit mode it loads that staff row from the local DT_MerchantUser table and
 * ticks five permission boxes from the bits of purview. Confirm takes one of two paths. Edit runs
 * doFinish, then updatToDB, then the RemoteSend thread calling "editUser", which posts message 3.
 * Add runs captureValues, then saveToDB, whose thread calls "addUser" and posts message 1. The
 * handler built in initHandler reads the shared fields result and cv to write the local row, then
 * shows the backup prompt.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reacts to the top bar's callbacks. Confirm starts the save, and back finishes the activity with
 * a slide-out animation.
 */
public class StaffIncrease extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	private Context mContext;
	private TextView tv_title;
	private TextView tv_phone, tv_name, tv_post, tv_pass, tv_confirmPass;
	private CheckBox cb_front, cb_pur, cb_manage, cb_more, cb_store;
	private LinearLayout ll_font, ll_pur, ll_manage, ll_more, ll_store;
	private DatabaseHelper dh = null;
	/**
	 * Trimmed field texts captured at confirm time; confrim holds the confirmation password.
	 * Worker threads and the handler read them after the UI thread has set them.
	 */
	private String name, phone, post, pass, confrim;
	/**
	 * b holds the result of the last local insert, and the add reply only shows the prompt when it
	 * is true.
	 */
	public boolean b = false, check = false;
	private boolean insert = false;
	/**
	 * Built on the UI thread before a request is sent and completed or written by the handler once
	 * the server replies.
	 */
	private ContentValues cv = null;
	// 权限值， 默认为全部权限， 后续编辑改变值， 但默认新建的时候作为全部的设置
	private int purview = 31;// 31
	/**
	 * Both strings are joined into the backup prompt text, so they must match the mode chosen in
	 * onActivityCreated.
	 */
	private String strFlag = "";
	private String strText;
	/**
	 * Filled by the worker threads. result[0] is a status where 0 means the server could not be
	 * reached, and result[1] is the JSON body the handler parses.
	 */
	private String[] result;
	// 获取本机的ip
	private String ip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff_increase, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before handleLayout, because it binds the views the edit path fills in.
		initView();
		strText = "您已完成员工新增操作";
		strFlag = "新增";
		// The presence of the "phone" extra alone selects edit mode; otherwise the add defaults
		// above stay.
		if (getActivity().getIntent().getExtras() != null) {
			if (getActivity().getIntent().getExtras().containsKey("phone")) {
				strText = "您已完成员工修改操作";
				strFlag = "修改";
				// 获取手机IP
				getIP();
				String phone = getActivity().getIntent().getExtras()
						.getString("phone");
				handleLayout(phone);
			}
		}
	}

	private void initView() {
		mContext = getActivity();
		dh = DatabaseManager.getInstance(mContext);
		// released at once and after each query: getDh() waits until the database is released
		dbDestory(dh);
		tv_title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		tv_phone = (TextView) getActivity().findViewById(R.id.staff_increase_phone);
		tv_name = (TextView) getActivity().findViewById(R.id.staff_increase_name);
		tv_post = (TextView) getActivity().findViewById(R.id.staff_increase_post);
		tv_pass = (TextView) getActivity().findViewById(R.id.staff_increase_pass);
		tv_confirmPass = (TextView) getActivity().findViewById(R.id.staff_incrase_confirmpass);
		cb_front = (CheckBox) getActivity().findViewById(R.id.staff_front);
		cb_pur = (CheckBox) getActivity().findViewById(R.id.staff_pur);
		cb_manage = (CheckBox) getActivity().findViewById(R.id.staff_manage);
		cb_more = (CheckBox) getActivity().findViewById(R.id.staff_more);
		cb_store = (CheckBox) getActivity().findViewById(R.id.staff_store);
		// The boxes do not take clicks themselves. Taps go to the surrounding rows, whose listener
		// toggles the box and the matching purview bit together so the two stay in step.
		cb_front.setClickable(false);
		cb_pur.setClickable(false);
		cb_manage.setClickable(false);
		cb_more.setClickable(false);
		cb_store.setClickable(false);
		ll_font = (LinearLayout) getActivity().findViewById(R.id.staff_front_ll);
		ll_pur = (LinearLayout) getActivity().findViewById(R.id.staff_pur_ll);
		ll_manage = (LinearLayout) getActivity().findViewById(R.id.staff_manage_ll);
		ll_more = (LinearLayout) getActivity().findViewById(R.id.staff_more_ll);
		ll_store = (LinearLayout) getActivity().findViewById(R.id.staff_store_ll);
		ll_font.setClickable(true);
		ll_pur.setClickable(true);
		ll_manage.setClickable(true);
		ll_more.setClickable(true);
		ll_store.setClickable(true);
		ll_font.setOnClickListener(new _clicks());
		ll_pur.setOnClickListener(new _clicks());
		ll_manage.setOnClickListener(new _clicks());
		ll_more.setOnClickListener(new _clicks());
		ll_store.setOnClickListener(new _clicks());
		// mDelay has to exist before any worker thread calls sendMessage.
		initHandler();
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		doFinish();
	}

	@Override
	public void onFinishClick() {
	}

	/**
	 * The permission check runs before the mode test, so it also applies in add mode, where the
	 * phone field holds the typed number. A usertype 0 login may only save a form showing its own
	 * number.
	 */
	private void doFinish() {
		if (!tv_phone.getText()
				.toString()
				.equals(UserAuth.getLoginInfo().getString("user").toString())
				&& UserAuth.getLoginInfo().getInt("usertype") == 0) {
			getActivity().finish();
			showTips("修改失败，权限不够！");

		} else if (getActivity().getIntent().getExtras() != null
				&& getActivity().getIntent().getExtras().containsKey("phone")) {
			phone = null;
			name = null;
			post = null;
			pass = null;
			confrim = null;
			phone = tv_phone.getText().toString().trim();
			name = tv_name.getText().toString().trim();
			post = tv_post.getText().toString().trim();
			pass = tv_pass.getText().toString().trim();
			confrim = tv_confirmPass.getText().toString().trim();
			// The phone field is disabled in edit mode, so this only caps its length at 11.
			if (phone.trim().length() <= 11 && phone != null) {
				if (name.trim().length() != 0 && name != null) {
					if (post.trim().length() != 0 && post != null) {
						// The password is only checked when either field has text; if both are
						// empty, updatToDB leaves mu_password out and the stored password is kept.
						// Example: pass empty and confirm "abcdef" gives length 0 < 6, so the "too
						// short" tip is shown.
						if ((pass.trim().length() > 0 && pass != null)
								|| (confrim.trim().length() > 0 && confrim != null)) {

							if (pass.trim().length() < 6) {
								showTips("密码不能少于6位!");
								return;
							}
							if (!confrim.equals(pass)) {
								showTips("密码必须相同!");
								return;
							}
						}
						updatToDB();
					} else {
						showTips("职位不能为空!");
					}
				} else {
					showTips("姓名不能为空!");
				}
			} else {
				showTips("手机号码不能为空!");
			}
		} else {
			captureValues();
		}
	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources().getString(R.string.staff_info));
	}

	@Override
	public String getClassName() {
		return "StaffIncrease";
	}

	@Override
	public void setResults(Bundle bundle) {

	}

	/**
	 * The sure button reopens Main with FLAG_ACTIVITY_CLEAR_TOP, module key 9 and the
	 * system-setting class key, then finishes this activity. The close button only finishes it.
	 */
	public void getPrompt() {
		new Prompt(getActivity(), getActivity().findViewById(R.id.windowTop_finish))
				.setSureButton(
						getResources().getString(
								R.string.barcodeSetting_save_confirm_backups),
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent mintent = new Intent();
								mintent.putExtra("com.solritro.food.pages.Main.module_key", 9);
								mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mintent.putExtra("com.solritro.food.pages.Main.class_key", LeftMenuSetting.CLASS_SYSTEMSETTING);
								mintent.setClass(getActivity(), Main.class);
								startActivity(mintent);
								getActivity().finish();
							}
						})
				.setCloseButton(
						getResources().getString(
								R.string.barcodeSetting_save_no_backups),
						new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								getActivity().finish();
							}
						})
				.setText(
						strText
								+ "，请及时上传数据到云端，"
								+ "否则将不备份" + strFlag + "的信息！").show();
	}

	/**
	 * Called only in edit mode, before RemoteSend reads ip.
	 */
	private void getIP() {
		try {
			ip = Function.getLocalIPAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A usertype 0 login can change neither the name nor the post, and no login can change the
	 * phone, since it is the key used to find the row.
	 */
	private void handleLayout(String phone) {
		// 手机号码不能修改
		tv_phone.setEnabled(false);
		tv_phone.setFocusable(false);
		if (UserAuth.getLoginInfo().getInt("usertype") == 0) {
			tv_name.setEnabled(false);
			tv_name.setFocusable(false);
			tv_post.setEnabled(false);
			tv_post.setFocusable(false);
		}
		tv_title.setText("员工信息编辑");

		// 从数据库中查找相关信息
		searchStaffInfo(phone);
	}

	/**
	 * 更新网络数据库
	 */
	private void updatToDB() {
		// Builds the local update row. mu_password is stored as a salted double MD5 only when both
		// password fields have text, while RemoteSend sends the server a single MD5 of confrim.
		// The local write waits for message 3 from that thread.
		cv = new ContentValues();
		cv.put("mu_contact", name);
		cv.put("mu_post", post);
		cv.put("mu_mobile", phone);
		if (confrim.trim().length() > 0 && pass.trim().length() > 0) {
			cv.put("mu_password", MD5.md5(MD5.md5(confrim) + "LOGIN_PASS_SALT_PLACEHOLDER"));
		}

		cv.put("mu_addtime", Function.getDateTime(3, null));
		cv.put("mu_purview", purview);
		RemoteSend rs = new RemoteSend();
		rs.start();
	}

	/**
	 * wellFormat returns nothing, so the else-if chain below decides on its own whether the save
	 * goes ahead.
	 */
	private void captureValues() {
		// 获取用户输入的数据
		phone = tv_phone.getText().toString().trim();
		name = tv_name.getText().toString().trim();
		post = tv_post.getText().toString().trim();
		pass = tv_pass.getText().toString().trim();
		confrim = tv_confirmPass.getText().toString().trim();
		wellFormat();
		// The duplicate check comes first and compares the trimmed typed phone with every stored
		// mu_user.
		if (phoneIsExsit(phone)) {
			showTips("员工手机号码已存在!");
		} else if (!tv_pass.getText().toString()
				.equals(tv_confirmPass.getText().toString())) {
			showTips("密码必须相同！");
		} else if (tv_phone.getText().toString().length() < 1) {
			showTips("手机号码不能为空！");
		} else if (!ValidData.validMobile(phone.trim())) {
			showTips("手机号码不正确！");
		} else if (tv_name.getText().toString().length() < 1) {
			showTips("姓名不能为空！");
		} else if (tv_post.getText().toString().length() < 1) {
			showTips("职位不能为空！");
		} else if (tv_pass.getText().toString().length() < 1) {
			showTips("密码不能为空!");
		} else {
			if (tv_confirmPass.getText().toString().length() < 1) {
				showTips("确定密码不能为空!");
			}
			// Lengths are measured untrimmed here. Equality was already tested at the second
			// branch above.
			if (tv_pass.getText().toString().length() >= 6
					&& tv_confirmPass.getText().toString().length() >= 6) {
				// The add row carries every column, with empty values for unused ones; mu_id and
				// mu_password are added by the handler from the server reply.
				cv = new ContentValues();
				cv.put("mu_contact", name);
				cv.put("mu_user", phone);
				cv.put("mu_post", post);

				cv.put("mu_mobile", phone);

				cv.put("mu_addtime", Function.getDateTime(3, null));
				cv.put("mu_officedate", Function.getDateTime(2, null));
				cv.put("mu_isoffice", 1);
				cv.put("mu_idno", "");
				cv.put("mu_merchantid",
						UserAuth.getLoginInfo().getInt("merchantid"));
				cv.put("mu_storeid", UserAuth.getLoginInfo().getInt("storeid"));
				cv.put("mu_sex", 0);
				cv.put("mu_phone", phone);
				cv.put("mu_email", "");
				cv.put("mu_qqmsn", "");
				cv.put("mu_zipcode", "");
				cv.put("mu_idtype", "");
				cv.put("mu_goofdate", "");
				cv.put("mu_valid", 1);
				cv.put("mu_addip", "");
				cv.put("mu_validkey", "");
				cv.put("mu_lastlogin", "");
				cv.put("mu_purview", purview);
				saveToDB(cv);
			} else {
				showTips("密码不能少于6位！");
			}
		}
	}

	/**
	 * Single quotes are doubled for the SQL literal, so o'k becomes 'o''k'. When several rows
	 * match, the last one's values win. If none match, the texts stay unchanged and purview keeps
	 * 31, which ticks every box.
	 */
	private void searchStaffInfo(String phone) {

		String sql = "select * from DT_MerchantUser where mu_user= '"
				+ String.valueOf(phone).replace("'", "''") + "' ";
		// 游标
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {

			if (cursor.getColumnIndex("mu_post") != -1) {
				post = cursor.getString(cursor.getColumnIndex("mu_post"));
			}

			if (cursor.getColumnIndex("mu_contact") != -1) {
				name = cursor.getString(cursor.getColumnIndex("mu_contact"));
			}

			if (cursor.getColumnIndex("mu_purview") != -1) {
				purview = cursor.getInt(cursor.getColumnIndex("mu_purview"));
			}
			if (cursor.getColumnIndex("mu_user") != -1) {
				// This assigns the parameter, not the field, so the field phone is left as it was.
				phone = cursor.getString(cursor.getColumnIndex("mu_user"));
			}

		}
		if (cursor != null) {
			cursor.close();
		}
		dbDestory(dh);

		// 更新 显示界面
		if (post != null && name != null && phone != null) {
			tv_post.setText(post);
			tv_phone.setText(phone);
			tv_name.setText(name);
		}
		// Must come after the loop so the boxes reflect the loaded purview.
		settingPurview(purview);
	}

	// 检验非法数据
	private void wellFormat() {
		// Only numbers shorter than 11 get the validMobile check here. Each return leaves
		// wellFormat alone, not the caller.
		if (phone.trim().length() < 11 || phone == null) { // 如果用户输入的电话长度
															// 小于11位
			if (!ValidData.validMobile(phone.trim())) {
				showTips("手机号码不正确!");
				return;
			}
		}
		if (name.trim().length() == 0 || name == null) {
			showTips("姓名不能为空!");
		} else if (post.trim().length() == 0 || post == null) {
			showTips("职位不能为空!");
		} else {
			if (pass.trim().length() == 0 || pass == null) {
				showTips("密码不能为空！");
				return;
			} else if (pass.trim().length() < 6) {
				showTips("密码不能少于6位！");
				return;
			}
			if (confrim.trim().length() == 0 || confrim == null) {
				showTips("确定密码不能为空！");
				return;
			} else if (confrim.trim().length() < 6) {
				showTips("密码不能少于6位！");
				return;
			} else if (!confrim.equals(pass)) {
				showTips("密码必须相同!");
				return;
			}
		}
	}

	// 检验数据是否已经存在
	private boolean phoneIsExsit(String phone) {
		String sql = "Select mu_user from   DT_MerchantUser  ";
		Cursor cursor = getDh().Select(sql);
		// 以已有的员工号码为键
		Map<String, String> users = new HashMap<String, String>();

		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("mu_user") != -1) {
				String user = cursor.getString(cursor
						.getColumnIndex("mu_user"));
				users.put(user, user);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		dbDestory(dh);
		System.out.println(">    " + phone);

		if (users.containsKey(phone)) {
			return true;
		}
		users.clear();
		return false;
	}

	// 保存数据到网络数据库
	private void saveToDB(ContentValues cv) {
		
		// The server gets a single MD5 of pass. The handler later completes the field cv, which is
		// the same object captureValues passes in here.
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("addtime", Function.getDateTime(0, null));
		map.put("contact", name);
		map.put("password", MD5.md5(pass));
		map.put("user", phone);
		map.put("merchantid",
				String.valueOf(UserAuth.getLoginInfo().getInt("merchantid")));
		map.put("storeid", String.valueOf(UserAuth.getLoginInfo().getInt(
				"storeid")));
		map.put("serverip", UserAuth.getLoginInfo().getString("serverip"));
		// If the local address lookup throws, addip is simply left out of the request.
		try {
			map.put("addip", Function.getLocalIPAddress());
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		map.put("purview", String.valueOf(purview));
		map.put("mobile", String.valueOf(phone));
		map.put("post", post);
		// result is written on this thread and read on the UI thread through runOnUiThread. A null
		// result shows nothing, and message 1 is posted only when result[0] is not 0.
		new Thread() {

			@Override
			public void run() {
				super.run();
				try {
					result = HttpConnect.httpClientGet(Function.getHttpGetUrl("addUser",
							Function.getP(map), Function.getSign("addUser", map)));
					
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (result != null) {
								if (Integer.valueOf(result[0]) == 0) {
									showTips("连接服务器失败！");
								} else {

									sendMessage(1);
								}

							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each bit maps to one box; for example 13 = 8+4+1 ticks more, store and front and clears pur
	 * and manage.
	 */
	private void settingPurview(int pur) {
		if ((purview & 8) == 8) {
			cb_more.setChecked(true);
		} else {
			cb_more.setChecked(false);
		}
		if ((purview & 2) == 2) {
			cb_pur.setChecked(true);
		} else {
			cb_pur.setChecked(false);
		}
		if ((purview & 1) == 1) {
			cb_front.setChecked(true);
		} else {
			cb_front.setChecked(false);
		}
		if ((purview & 4) == 4) {
			cb_store.setChecked(true);
		} else {
			cb_store.setChecked(false);
		}
		if ((purview & 16) == 16) {
			cb_manage.setChecked(true);
		} else {
			cb_manage.setChecked(false);
		}
	}

	/**
	 * Returns the mu_id of the last row for this phone within the logged-in merchant and store, or
	 * null if there is none. RemoteSend passes it through String.valueOf, which turns null into
	 * the text "null". It runs on the RemoteSend thread.
	 */
	private String queryId(String id) {
		String ids = null;
		// 初始化
		if (dh == null) {
			dh = DatabaseManager.getInstance(mContext);
		}
		String sql = "Select mu_id  from  DT_MerchantUser  where  mu_user=  '"
				 + String.valueOf(id).replace("'", "''") + "' and  mu_merchantid = "
				+ UserAuth.getLoginInfo().getInt("merchantid")
				+" and mu_storeid =  "+ UserAuth.getLoginInfo().getInt("storeid");
		// 游标
		Cursor cur = getDh().Select(sql);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				ids = cur.getString(cur.getColumnIndex("mu_id"));
			}

		}
		if (cur != null) {
			cur.close();
		}
		dbDestory(dh);
		return ids;
	}

	private void initHandler() {
		// A no-argument Handler binds to the looper of the thread that creates it, here the UI
		// thread, so handleMessage may touch views. Message 1 is the add reply and 3 the edit
		// reply.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					Bundle bb = JsonParser.parseHttpRes(result[1]);
					String message = bb.getString("mesg");

					// On success mesg holds "id,password". For example, "12,abc" stores mu_id 12
					// and mu_password "abc" in the local row.
					if (bb.getInt("state") == 1) {
						String[] mesgParts = bb.getString("mesg").split(",");
						cv.put("mu_password", mesgParts[1]);

						cv.put("mu_id", Integer.valueOf("" + mesgParts[0]));
						if (dh != null && dh instanceof DatabaseHelper) {

						} else {
							dh = DatabaseManager.getInstance(mContext);
						}
						b = dh.insert("DT_MerchantUser ", cv);
						if (b) {
							insert = true;
							if (insert) {
								Intent intent = new Intent();
								intent.putExtra("state", "OK");
								// Result code 2 with state "OK" tells the calling activity that a
								// staff member was added.
								getActivity().setResult(2, intent);
								if (dh != null) {
									dh.getDb();
								}
							}
						} else {
							showTips("插入失败,请检查你的数据是否正确！");
						}

					} else {
						showTips(message);
					}
					if (b) {
						getPrompt();
					}
				} else if (msg.what == 3) {
					boolean flag = false;
					Bundle bb = JsonParser.parseHttpRes(result[1]);
					// With at least two comma parts, the update is limited to this phone inside
					// the logged-in merchant and store. Otherwise it matches on mu_user alone.
					if (bb.getInt("state") == 1) {
						String[] mesgParts = bb.getString("mesg").split(",");
						if (mesgParts.length > 1) {
							flag = getDh().update("DT_MerchantUser", cv,
									" mu_user = ?  and   mu_merchantid = ? and mu_storeid = ?  ",
									new String[] { phone.trim(),
											String.valueOf(UserAuth.getLoginInfo().getInt("merchantid")),
											String.valueOf(UserAuth.getLoginInfo().getInt("storeid")) });
							if (flag) {
								// 如果成功，判断是否是本人， 改权限
								if (UserAuth.validLogin()) {
									if (cv.containsKey("mu_purview")) {
										Bundle loginInfo = UserAuth.getLoginInfo();
										String loginUser = ("" + loginInfo
												.getString("user")).trim();
										String editUser = ("" + cv
												.getAsString("mu_mobile"))
												.trim();
										// An empty login user name skips the copy, so an empty
										// edited number can never match it.
										if (!loginUser.equals("")) {
											if (loginUser.equals(editUser)) {
												loginInfo
														.putString("purview", ("" 
																+ cv.getAsInteger("mu_purview")).trim());
											}
										}
									}
								}
							} else {
								showTips("修改失败！");
							}
						} else {
							flag = getDh().update("DT_MerchantUser", cv,
									" mu_user = ? ", new String[] { phone });
							if (!flag) {
								showTips("修改失败！");
							}
						}
						dbDestory(dh);
					} else {

						showTips("修改失败！");
					}
					if (flag) {
						getPrompt();
					}
				}
			}
		};
	}

	/**
	 * Builds the "editUser" request. The password is included only when both fields have text, and
	 * showTips is pushed to the UI thread because it touches views.
	 */
	private class RemoteSend extends Thread {
		@Override
		public void run() {
			super.run();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("addip", ip);
			map.put("contact", name);
			map.put("purview", String.valueOf(purview));
			map.put("post", post);
			if (confrim.trim().length() > 0 && pass.trim().length() > 0) {
				map.put("password", MD5.md5(confrim));
			}
			map.put("merchantid",
					String.valueOf(UserAuth.getLoginInfo().getInt("merchantid")));
			map.put("id", String.valueOf(queryId(phone)));
			map.put("storeid", String.valueOf(UserAuth.getLoginInfo().getInt(
					"storeid")));
			map.put("serverip", UserAuth.getLoginInfo().getString("serverip"));
			result = HttpConnect.httpClientGet(Function.getHttpGetUrl("editUser",
					Function.getP(map), Function.getSign("editUser", map)));
			if (Integer.valueOf(result[0]) == 0) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showTips("连接服务器失败!");
					}
				});
			} else {
				sendMessage(3);
			}
		}
	}

	/**
	 * Handing the message to mDelay moves the local database write and the prompt onto the UI
	 * thread.
	 */
	private void sendMessage(int wh) {
		Message msg = new Message();
		msg.what = wh;
		mDelay.sendMessage(msg);
	}

	/**
	 * When the shown phone is the logged-in user's and usertype is 0 or 1, taps change nothing, so
	 * users cannot alter their own permissions. Otherwise a tap flips one box and its bit:
	 * unticking subtracts the bit only if it is set, and ticking adds it. Example: from 31, a tap
	 * on front gives 30, and a second tap gives 31 again.
	 */
	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (tv_phone
					.getText()
					.toString()
					.equals(UserAuth.getLoginInfo().getString("user").toString())
					&& UserAuth.getLoginInfo().getInt("usertype") == 0
					|| tv_phone.getText()
							.toString()
							.equals(UserAuth.getLoginInfo().getString("user"))
					&& UserAuth.getLoginInfo().getInt("usertype") == 1) {
				cb_more.setFocusable(false);
				cb_more.setClickable(false);
				cb_pur.setClickable(false);
				cb_front.setClickable(false);
				cb_store.setClickable(false);
				cb_manage.setClickable(false);
			} else {
				if (v.getId() == R.id.staff_front_ll) {
					if (cb_front.isChecked()) {
						System.out.println("a");
						if ((purview & 1) == 1) {
							purview = purview - 1;
						}
						cb_front.setChecked(false);
					} else {
						System.out.println("b");
						purview = purview + 1;
						cb_front.setChecked(true);
					}
				} else if (v.getId() == R.id.staff_pur_ll) {
					if (cb_pur.isChecked()) {
						System.out.println("sp");
						cb_pur.setChecked(false);
						if ((purview & 2) == 2) {
							purview = purview - 2;
						}
					} else {
						cb_pur.setChecked(true);
						purview = purview + 2;
					}

				} else if (v.getId() == R.id.staff_manage_ll) {
					if (cb_manage.isChecked()) {
						if ((purview & 16) == 16) {
							purview = purview - 16;
						}
						cb_manage.setChecked(false);
					} else {
						cb_manage.setChecked(true);
						purview = purview + 16;
					}

				} else if (v.getId() == R.id.staff_more_ll) {
					if (cb_more.isChecked()) {
						cb_more.setChecked(false);
						if ((purview & 8) == 8) {
							purview = purview - 8;
						}
					} else {
						cb_more.setChecked(true);
						purview = purview + 8;
					}
				} else if (v.getId() == R.id.staff_store_ll) {
					if (cb_store.isChecked()) {
						cb_store.setChecked(false);
						if ((purview & 4) == 4) {
							purview = purview - 4;
						}
					} else {
						cb_store.setChecked(true);
						purview = purview + 4;
					}
				}
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 释放数据库连接
		DatabaseManager.dbDestory();
		super.onDestroy();
		System.gc();
	}

}

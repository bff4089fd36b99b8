/*
 * Lists the rows of the local table DT_MerchantUser and lets the user search by an 11-character
 * account, open a new or edit page, and delete an account. The login info supplies userType and
 * the current user. Type 0 cannot add staff, type 1 may edit any row and delete others, and any
 * other type may only edit its own row. Every query goes through getDh() and is followed by
 * dbDestory(dh). A delete is confirmed in a prompt and then sent to the server by a RemoteDele
 * thread. On success that thread also removes the local row, then posts a message to mDelay, which
 * shows the outcome on the UI thread and reloads the list.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StaffManage extends BasicFragment {
	/**
	 * The adapter reads this field on every call, so replacing the list with a new one on each
	 * load is seen without creating a new adapter.
	 */
	private List<HashMap<String, Object>> ppList = new ArrayList<HashMap<String, Object>>();
	private Context mContext;
	private EditText et_number;
	private ImageView iv_search;
	private ListView lv;
	private TextView staff_new;
	private DatabaseHelper dh = null;
	/**
	 * Besides being the request code, these values choose the target page in staffNewOrEdit.
	 */
	private static final int REQUEST_CODE_NEW = 0x01;
	private static final int REQUEST_CODE_EDIT = 0x02;
	private MyAdapter myAdapter = null;
	private String loginUser = "";
	/**
	 * The shown checks use 0 to disable adding staff and 1 to grant editing of any row and
	 * deleting of others.
	 */
	private int userType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff_manage, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The login info is read first because initView branches on userType.
		userType = UserAuth.getLoginInfo().getInt("usertype");
		loginUser = UserAuth.getLoginInfo().getString("user");
		initView();
	}

	@SuppressLint("NewApi")
	private void initView() {
		mContext = getActivity();
		dh = DatabaseManager.getInstance(mContext);
		// released at once and after each query: getDh() waits until the database is released
		dbDestory(dh);
		et_number = (EditText) getActivity().findViewById(R.id.staff_et_number);
		et_number.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only emptying the field reloads the full list. Typed text is searched only when
				// the search icon is clicked.
				if (et_number.getText().toString().trim().length() == 0) {
					getStaffInfo();
				}
			}
		});
		iv_search = (ImageView) getActivity().findViewById(R.id.staff_search);
		iv_search.setOnClickListener(new _clicks());
		lv = (ListView) getActivity().findViewById(R.id.staff_listview);
		staff_new = (TextView) getActivity().findViewById(R.id.staff_new);
		if(userType==0){
			// Type 0 gets a gray, disabled button with no click listener.
			staff_new.setBackground(getResources().getDrawable(R.drawable.button_gray_def_xml));
			staff_new.setEnabled(false);
		}else{
			staff_new.setEnabled(true);
			staff_new.setOnClickListener(new _clicks());
		}
		getStaffInfo();
		initHandler();
	}

	private void initHandler() {
		// Created with no Looper argument on the UI thread, this handler runs handleMessage on
		// that thread even for messages sent by RemoteDele.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A value of 1 reloads the list. A value of 2 reports a delete: arg1 1 shows the
				// server message and reloads, and any other arg1 shows a failure prompt.
				if (msg.what == 1) {
					ppList.clear();
					getStaffInfo();
				} else if (msg.what == 2) {
					if (msg.arg1 == 1) {
						showTips((String) msg.obj);
						getStaffInfo();
					} else
						mPrompt = new Prompt(getActivity(),
								iv_search)
								.setSureButton(
										getResources().getString(
												R.string.prompt_confirm), null)
								.setText("删除失败").show();
				}
			}

		};
	}

	private void getStaffByPhone(String phone) {
		String sql = " select * from   DT_MerchantUser where mu_user =  '"
				+ phone.replace("'", "''") + "' ";
		Cursor cursor = getDh().Select(sql);
		ppList.clear();
		ppList = getCursor(cursor);
		dbDestory(dh);
		// When nothing matches, the existing adapter is refreshed so the list shows no rows.
		if (ppList != null && ppList.size() > 0) {
			// The adapter is attached only once there are rows, but it is created once and reused
			// afterwards.
			lv.setAdapter(getInstance());
		}
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	private MyAdapter getInstance() {
		if (myAdapter == null) {
			myAdapter = new MyAdapter(mContext);
		}
		return myAdapter;
	}

	/**
	 * Each row becomes a map holding only its non-null columns among mu_user, mu_contact,
	 * mu_purview, mu_mobile, mu_post, mu_password and mu_id. An empty cursor yields an empty list,
	 * never null.
	 */
	private List<HashMap<String, Object>> getCursor(Cursor cursor) {
		List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
		if (cursor.getCount() > 0) {
			// The cursor starts before the first row, so moveToNext visits every row, starting
			// with the first.
			while (cursor.moveToNext()) {
				HashMap<String, Object> mapx = new HashMap<String, Object>();
				if (cursor.getString(cursor.getColumnIndex("mu_user")) != null) {
					String user = cursor.getString(cursor
							.getColumnIndex("mu_user"));
					mapx.put("mu_user", user);
				}
				if (cursor.getString(cursor.getColumnIndex("mu_contact")) != null) {
					String contact = cursor.getString(cursor
							.getColumnIndex("mu_contact"));
					mapx.put("mu_contact", contact);
				}
				if (cursor.getString(cursor.getColumnIndex("mu_purview")) != null) {
					String quanxian = cursor.getString(cursor
							.getColumnIndex("mu_purview"));
					mapx.put("mu_purview", quanxian);
				}
				if (cursor.getString(cursor.getColumnIndex("mu_mobile")) != null) {
					mapx.put("mu_mobile", cursor.getString(cursor
							.getColumnIndex("mu_mobile")));
				}
				if (cursor.getString(cursor.getColumnIndex("mu_post")) != null) {
					mapx.put("mu_post", cursor.getString(cursor
							.getColumnIndex("mu_post")));
				}
				if (cursor.getString(cursor.getColumnIndex("mu_password")) != null) {
					mapx.put("mu_password", cursor.getString(cursor
							.getColumnIndex("mu_password")));
				}
				if (cursor.getString(cursor.getColumnIndex("mu_id")) != null) {
					mapx.put("mu_id", cursor.getString(cursor
							.getColumnIndex("mu_id")));
				}
				ls.add(mapx);
			}
		}
		return ls;
	}

	private void getStaffInfo() {
		ppList.clear();
		String sql = " select * from DT_MerchantUser ";
		// This loads every staff row with no filter and runs at startup, after a cleared search,
		// and after a delete.
		Cursor c = getDh().Select(sql);
		ppList = getCursor(c);
		dbDestory(dh);
		if (ppList != null && ppList.size() > 0) {
			lv.setAdapter(getInstance());
		}
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	private boolean delStaff(String phone) {
		String[] whereArgs = new String[] { phone };
		// The account is passed as a bound argument, and the result is true when at least one row
		// was removed.
		int deletedRows = getDh().delete("DT_MerchantUser", "mu_user=?", whereArgs);
		dbDestory(dh);
		return deletedRows > 0;
	}

	private class _clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.staff_new) {
				staffNewOrEdit(REQUEST_CODE_NEW, null);
			} else if (v.getId() == R.id.staff_search) {
				String phone = et_number.getText().toString().trim();
				// Input other than exactly 11 trimmed characters makes the click do nothing.
				if (phone.length() == 11) {
					getStaffByPhone(phone);
				}
			}
		}

	}

	/**
	 * New opens the "StaffNew1" page; edit opens "StaffIncrease" with the row's account as its
	 * "phone" extra, which that page edits from the same local table.
	 */
	private void staffNewOrEdit(int requestCode, String phone) {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY",
				requestCode == REQUEST_CODE_EDIT ? "StaffIncrease" : "StaffNew1");
		if (requestCode == REQUEST_CODE_EDIT) {
			intent.putExtra("phone", phone);
		}
		// REORDER_TO_FRONT brings an existing WindowActivity instance forward instead of stacking
		// a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Holds the account shown in the row most recently bound.
		 */
		String phone = null;

		boolean flag = false;

		@Override
		public int getCount() {
			// Reads ppList live, so the count follows whichever list the last load produced.
			return ppList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		final class ViewHolder {
			TextView tv_number;
			TextView tv_name;
			ImageView iv_arrow;
			LinearLayout iv_del;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder vh;
			// Views are inflated only when there is none to recycle. Otherwise the holder stored
			// in the tag is reused.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.staffmanage_listview,
						null);
				vh.tv_number = (TextView) convertView
						.findViewById(R.id.staff_lv_number);
				vh.tv_name = (TextView) convertView
						.findViewById(R.id.staff_lv_name);
				vh.iv_arrow = (ImageView) convertView
						.findViewById(R.id.staff_arrow);
				vh.iv_del = (LinearLayout) convertView
						.findViewById(R.id.staff_delete);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Listeners are set again on every bind because a recycled view may now show another
			// position, and each closure captures that position.
			vh.tv_name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Editing is allowed on one's own account or with userType 1; anyone else gets
					// a tip.
					if (loginUser.equals(ppList.get(position).get("mu_user")
							.toString())
							|| userType == 1) {
						staffNewOrEdit(REQUEST_CODE_EDIT, ppList.get(position)
								.get("mu_user").toString());
					} else {
						showTips("权限不够，只能查看自己的信息！");
					}
				}

			});

			vh.tv_number.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (loginUser.equals(ppList.get(position).get("mu_user")
							.toString())
							|| userType == 1) {
						staffNewOrEdit(REQUEST_CODE_EDIT, ppList.get(position)
								.get("mu_user").toString());
					} else {
						showTips("权限不够，只能查看自己的信息！");
					}
				}
			});

			if (ppList != null && ppList.size() > 0) {
				phone = null;
				phone = ppList.get(position).get("mu_user").toString();
				vh.tv_number.setText(phone);
				vh.tv_name.setText(""
						+ ppList.get(position).get("mu_contact").toString());
			}
			vh.iv_arrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (loginUser.equals(ppList.get(position).get("mu_user")
							.toString())
							|| userType == 1) {
						staffNewOrEdit(REQUEST_CODE_EDIT, ppList.get(position)
								.get("mu_user").toString());
					} else {
						showTips("权限不够，只能查看自己的信息！");
					}
				}
			});

			vh.iv_del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Deleting requires userType 1 and a row other than the logged-in account.
					// Each refusal shows its own resource message.
					if (userType == 1) {
						if (!loginUser.equals(ppList.get(position).get("mu_user")
								.toString())) {
							mPrompt = new Prompt(getActivity(), v)
									.setSureButton(
											getResources().getString(
													R.string.prompt_confirm),
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The network call is started on its own thread from
													// the confirm button, off the UI thread.
													RemoteDele rd = new RemoteDele(
															ppList.get(
																	position)
																	.get("mu_user")
																	.toString());
													rd.start();
												}
											})
									.setCloseButton(
											getResources().getString(
													R.string.close), null)
									.setText(
											getResources()
													.getString(
															R.string.reserveInventory_delete_staff))
									.show();
						} else {
							showTips(getResources().getString(
									R.string.reserveInventory_delete_boss));
						}
					} else {
						showTips(getResources().getString(
								R.string.reserveInventory_delete_jurisdiction));
					}
				}
			});
			// When set, this shows a prompt whose confirm opens Main with module 9 and the system
			// setting class, clearing the activities above it, then finishes this one.
			if (flag) {
				flag = false;
				mPrompt = new Prompt(getActivity(), vh.iv_del)
						.setSureButton(
								getResources()
										.getString(R.string.prompt_confirm),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent mintent = new Intent();
										mintent.putExtra(
												"com.solritro.food.pages.Main.module_key",
												9);
										mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										mintent.putExtra(
												"com.solritro.food.pages.Main.class_key",
												LeftMenuSetting.CLASS_SYSTEMSETTING);
										mintent.setClass(getActivity(),
												Main.class);
										startActivity(mintent);
										getActivity().finish();
									}
								})
						.setCloseButton(
								getResources().getString(R.string.close),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {

									}
								})
						.setText(
								getResources()
										.getString(
												R.string.reserveInventory_delete_staff_backups))
						.show();
			}
			// One item listener for the whole list is reassigned on every bind, and it uses the
			// position passed to the callback.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int itemPosition, long id) {
					if (loginUser.equals(ppList.get(itemPosition).get("mu_user")
							.toString())
							|| userType == 1) {
						staffNewOrEdit(REQUEST_CODE_EDIT, ppList.get(itemPosition)
								.get("mu_user").toString());
					} else {
						showTips("权限不够，只能查看自己的信息！");
					}
				}
			});

			flag = false;
			return convertView;
		}
	}

	/**
	 * Holds the status and response body returned by httpClientGet, written on the RemoteDele
	 * thread.
	 */
	private String[] result;

	private class RemoteDele extends Thread {
		private String delUser;

		public RemoteDele(String user) {
			this.delUser = user;
		}

		@Override
		public void run() {
			super.run();
			Map<String, Object> map = new HashMap<String, Object>();
			// The merchant and store ids are sent as strings, together with the account to delete
			// and the acting user.
			map.put("MERCHANTID",
					String.valueOf(UserAuth.getLoginInfo().getInt("merchantid")));
			map.put("STOREID",
					String.valueOf(UserAuth.getLoginInfo().getInt("storeid")));
			map.put("MOBILE", delUser);
			map.put("USER", String.valueOf(UserAuth.getLoginInfo().getString(
					"user")));
			// The URL is built from the "delUser" action plus parameters and a signature computed
			// from the same map.
			result = HttpConnect.httpClientGet(Function.getHttpGetUrl("delUser",
					Function.getP(map), Function.getSign("delUser", map)));
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = b.getString("mesg");
			// A status of "0" counts as a failed request (arg1 2). Otherwise a parsed state of 1
			// counts as success. For example, status "1" with state 1 deletes the local row and
			// sets arg1 1.
			if (Integer.valueOf(result[0]) == 0) {
				msg.arg1 = 2;
			} else {
				if (b.getInt("state") == 1) {
					// The local row is removed on this thread before the message is posted, so the
					// reload the handler triggers no longer shows it.
					delStaff(delUser);
					msg.arg1 = 1;
				} else {
					msg.arg1 = 2;
				}
			}
			// Sending to mDelay moves the result onto the UI thread.
			mDelay.sendMessage(msg);
		}
	}

}

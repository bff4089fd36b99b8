/*
 * Shows one store's staff as a paged list and lets the user switch store, search by account, add,
 * edit and delete staff. Server calls run on MyThread workers, and each worker posts a ResultClass
 * to the mDelay handler. The handler updates the shared list on the main thread and refreshes the
 * adapter. The list data is shared with the adapter, datas holds each fetched page, and
 * deleteMap/deletePositon carry the chosen row from the click to the worker and the handler.
 * initView must run first because it finds the views, builds the adapter and handler, and starts
 * the first load.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MerchantUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Staff extends BasicFragment implements View.OnClickListener {
	private final String TAG = "Staff";
	private Button vNew;
	private TextView staff_tv_shop_name, staff_tv_staff_number,
			tv_select_shopname;
	private EditText staff_edt_search_staff;
	private Button staff_btn_search_staff;
	private ListView listview;
	private String merchantid, mDeviceid, mStoreName, oper;
	private int mStoreid, versioncode;
	private String versionname;
	/**
	 * Static, so the chosen store outlasts this fragment instance; a value of 0 or less means none
	 * is chosen yet, and initView then falls back to the login store.
	 */
	public static int SELECT_SHOP_ID = 0;// 已选择的门店ID
	public static String SELECT_SHOP_NAEM = "";// 已选择的门店名称
	private TextView tv_select_shop;
	private TextView tv_gongyou;
	private TextView tv_mingyuangong;
	private LinearLayout linearlayout_select_shop;
	/**
	 * data is the list instance the adapter binds, so it is cleared rather than replaced once the
	 * adapter exists; datas is a page buffer that each list query recreates and fills on the
	 * worker thread.
	 */
	private List<HashMap<String, Object>> data, datas;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * When true, the next list result replaces the list instead of being appended; store switches
	 * and search resets set it, and pull-up clears it.
	 */
	private boolean isFirst;
	private RelativeLayout relative_progress;
	public static final int REQUEST_CODE_EDIT = 2;
	public static final int REQUEST_CODE_NEW = 1;
	private boolean isDown = false;
	private final int mList_Max = 60;
	/**
	 * Page size sent as MU_MAX; Request_Cursor is the offset sent as MU_CURSOR, 0 for a fresh load
	 * and the current row count for the next page.
	 */
	private final int Request_Max = 10;
	private int Request_Cursor = 0;
	/**
	 * Request codes for startActivityForResult and message codes for mDelay share the same small
	 * numbers, but they travel through separate paths, so QUERY_NETWORK and REQUEST_CODE_NEW both
	 * being 1 causes no clash.
	 */
	public static final int REQUEST_GET_SHOP = 3;
	private static final int REQUEST_SEARCH_USER = 5;
	public static final int REQUEST_EDIT_STAFF = 4;
	/**
	 * Copied from the login usertype in initView.
	 */
	public static int CURRENT_ROLE;
	public static final int QUERY_NETWORK = 1;
	private static final int INSRT_INTO_DATABASE = 2;
	private TextWatcher mTextWatcher;
	/**
	 * Index of the row last opened for editing; stays -1 until a row is clicked, so an edit result
	 * arriving before that is ignored.
	 */
	private int currentPosition = -1;
	private StaffListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff, container, false);
	}

	@Override
	public void onDestroyView() {
		// Flag checked by the handler, click handlers, workers and activity results, so work that
		// finishes after the view is gone does nothing.
		isDestroy = true;
		if (mTextWatcher != null) {
			mTextWatcher = null;
		}
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared before initView so the first load started there is not dropped.
		isDestroy = false;
		initView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (isDestroy)
			return;

		// Results without extras, such as a screen closed without saving, leave the list
		// untouched.
		if (data == null || data.getExtras() == null
				|| (data.getExtras().size() == 0)) {
			return;
		}
		// Edit result: the returned map replaces the row at currentPosition, but keeps that row's
		// old mu_officedate, which overwrites any value in the returned map.
		if (requestCode == REQUEST_CODE_EDIT) {
			if (data != null) {
				if (currentPosition >= 0) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> edtmap = (HashMap<String, Object>) data
							.getExtras().getSerializable("map");
					edtmap.put("mu_officedate",
							"" + this.data.get(currentPosition).get("mu_officedate"));
					this.data.remove(currentPosition);
					this.data.add(currentPosition, edtmap);
					adapter.notifyDataSetChanged();
					showTips("修改员工信息成功");
				}
			}
		} else if (requestCode == REQUEST_CODE_NEW) {
			if (data != null) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> maps = (HashMap<String, Object>) data
						.getExtras().getSerializable("map");
				// A new staff map goes to the top of the list. The map must carry a numeric
				// mu_storeid, or parseInt throws. Only staff of the login store are written to the
				// local database, by the worker.
				if (this.data == null) {
					initData();
				}
				this.data.add(0, maps);
				if (Integer.parseInt("" + maps.get("mu_storeid")) == mStoreid) {
					new MyThread(INSRT_INTO_DATABASE).start();
				}
				staff_tv_staff_number.setText(this.data.size() + "");
				adapter.notifyDataSetChanged();
				showTips("新增员工成功");
			}
		} else if (requestCode == REQUEST_GET_SHOP) {
			// 切换门店
			if (data != null) {
				// Store switch: the name and id are stored in the statics and in StaffNew1, and
				// then the list is reloaded from offset 0 with isFirst set, so the new store's
				// page replaces the old rows.
				Bundle bundle = data.getBundleExtra("bundle");
				String shopName = bundle
						.getString("com.solritro.food.pages.SelectShops.NAME");
				SELECT_SHOP_NAEM = shopName;
				StaffNew1.storeName = SELECT_SHOP_NAEM;
				tv_select_shopname.setText(SELECT_SHOP_NAEM);
				int shopId = bundle
						.getInt("com.solritro.food.pages.SelectShops.KEY");
				Staff.SELECT_SHOP_ID = shopId;
				StaffNew1.storeId = shopId;
				showProgress();
				isFirst = true;
				Request_Cursor = 0;
				new MyThread(QUERY_NETWORK, shopId).start();
			}
		}
	}

	/**
	 * Keeps the existing instance when there is one, so the adapter built on it stays attached to
	 * the same list.
	 */
	public void initData() {
		if (data == null) {
			data = new ArrayList<HashMap<String, Object>>();
		} else {
			data.clear();
		}
	}

	private void initView() {
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		linearlayout_select_shop = (LinearLayout) getActivity().findViewById(
				R.id.linearlayout_select_shop);
		tv_select_shopname = (TextView) getActivity().findViewById(
				R.id.tv_select_shopname);
		// Login values are read once here and reused by queryEmployeeList and chgEmployeeInfo;
		// merchantid is kept as text.
		Bundle userBundle = UserAuth.getLoginInfo();
		this.merchantid = userBundle.getInt("merchantid") + "";
		this.mStoreid = userBundle.getInt("storeid");
		this.mStoreName = userBundle.getString("storename");
		this.oper = userBundle.getString("user");
		this.mDeviceid = userBundle.getString("deviceid");
		CURRENT_ROLE = userBundle.getInt("usertype");
		// With no store chosen yet, the login store becomes the selection, and StaffNew1 is given
		// the same store.
		if (SELECT_SHOP_ID <= 0) {
			SELECT_SHOP_ID = mStoreid;
			SELECT_SHOP_NAEM = mStoreName;
		}
		StaffNew1.storeName = SELECT_SHOP_NAEM;
		StaffNew1.storeId = SELECT_SHOP_ID;
		tv_mingyuangong = (TextView) getActivity().findViewById(
				R.id.tv_mingyuangong);
		tv_gongyou = (TextView) getActivity().findViewById(R.id.tv_gongyou);
		this.versioncode = Function.getVersionCode(getActivity());
		this.versionname = Function.getVersionName(getActivity());
		relative_progress = (RelativeLayout) getActivity().findViewById(
				R.id.relative_progress);
		vNew = (Button) getActivity().findViewById(R.id.staff_newStaff);
		vNew.setOnClickListener(this);
		staff_tv_shop_name = (TextView) getActivity().findViewById(
				R.id.staff_tv_shop_name);

		staff_edt_search_staff = (EditText) getActivity().findViewById(
				R.id.staff_edt_search_staff);
		staff_tv_staff_number = (TextView) getActivity().findViewById(
				R.id.staff_tv_staff_number);
		staff_tv_staff_number.setText("0");
		staff_btn_search_staff = (Button) getActivity().findViewById(
				R.id.staff_btn_search_staff);
		// Tag 0 means the list shows the normal store list, and 1 means it shows search results;
		// the text watcher reads it to decide whether clearing the box must reload.
		staff_btn_search_staff.setTag(0);
		staff_btn_search_staff.setOnClickListener(this);
		tv_select_shop = (TextView) getActivity().findViewById(
				R.id.tv_select_shop);
		tv_select_shopname.setOnClickListener(this);
		initPullToRefreshListView();
		setShopSetVisibility(SELECT_SHOP_NAEM);
		initData();
		adapter = new StaffListAdapter(data, getActivity(),
				R.layout.staff_item);
		listview.setAdapter(adapter);
		// The handler must exist before the worker starts, because the worker posts its result to
		// mDelay.
		initHandle();
		showProgress();
		new MyThread(QUERY_NETWORK, SELECT_SHOP_ID).start();
		staff_tv_shop_name.setText(SELECT_SHOP_NAEM);
		EditTextAddTextChange();
		// Runs last, after vNew has been found and given its click listener.
		isBoos();
	}

	private void showProgress() {
		relative_progress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		relative_progress.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	private void initPullToRefreshListView() {
		mPullToRefreshListView = (PullToRefreshListView) getActivity()
				.findViewById(R.id.staff_PullToRefreshListView);
		mPullToRefreshListView.setOnRefreshListener(onListener2);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉中");
		// Pulling is disabled until a load returns a non-empty list; the handler then enables
		// PULL_FROM_END for the next page.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("刷新中");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("释放刷新");
		listview = mPullToRefreshListView.getRefreshableView();
		listview.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
		listview.setDividerHeight(6);
	}

	@SuppressLint("NewApi")
	private void isBoos() {
		int curtype = UserAuth.getLoginInfo().getInt("usertype");
		// Only usertype 1 may add staff; for the others, the add button is darkened and made
		// unclickable.
		if (curtype != 1) {
			vNew.setBackground(getResources().getDrawable(
					R.drawable.button_dark_background_xml));
			vNew.setClickable(false);
		} else {
			vNew.setClickable(true);
		}
	}

	/**
	 * Called for every handler message, so a finished request always stops the refresh animation
	 * and disables pulling again until a non-empty list re-enables it.
	 */
	private void getCompleteFresh() {
		mPullToRefreshListView.onRefreshComplete();
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	/**
	 * Only pulling from the end is ever enabled, so only onPullUpToRefresh does work.
	 */
	PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			/** 从当前条数开始加载下一页 */

			isFirst = false;
			isDown = false;
			// Next page starts at the current row count: with 10 rows shown, MU_CURSOR is 10, and
			// because isFirst is false the result is appended.
			Request_Cursor = data.size();
			new MyThread(QUERY_NETWORK, SELECT_SHOP_ID).start();
		}
	};

	private void EditTextAddTextChange() {
		if (mTextWatcher == null) {
			mTextWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Typing does not search. Only emptying the box while search results are shown
					// (tag 1) clears the list and reloads the store's first page.
					if (String.valueOf(s).equals("")) {
						if (Integer
								.valueOf(staff_btn_search_staff.getTag()
										.toString()) == 1) {
							staff_btn_search_staff.setTag(0);
							mLoading = new Loading(getActivity(), tv_gongyou);
							mLoading.setText("正在加载");
							mLoading.show();
							if (data != null) {
								data.clear();
							}
							isFirst = true;
							Request_Cursor = 0;
							new MyThread(QUERY_NETWORK, SELECT_SHOP_ID)
									.start();
							staff_tv_shop_name.setText(SELECT_SHOP_NAEM);
						}
					}
				}
			};
		}
		// Registered on the search box each time initView runs; onDestroyView drops the reference,
		// so a new view gets a new watcher.
		staff_edt_search_staff.addTextChangedListener(mTextWatcher);
	}

	private void staffNew() {
		// Opens the add screen inside WindowActivity, selected by the class key, and its result
		// comes back as REQUEST_CODE_NEW.
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra(
				"com.solritro.food.pages.WindowActivity.CLASS_KEY",
				"StaffNew1");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, REQUEST_CODE_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	@Override
	public void onClick(View v) {
		if (isDestroy)
			return;
		switch (v.getId()) {
		case R.id.tv_select_shopname:// 选择门店
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"SelectShops");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, REQUEST_GET_SHOP);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
			break;
		case R.id.staff_btn_search_staff:// 点击搜索员工
			String user = getSearchUser();
			// An empty box does nothing, and the text must pass validMobile before a search
			// request starts.
			if (user.equals("")) {
				return;
			}
			if (!ValidData.validMobile("" + user)) {
				mPrompt = new Prompt(getActivity(), staff_btn_search_staff)
						.setSureButton(getResources().getString(R.string.close),
								null).setText("请输入正确的员工账号").show();
				return;
			}
			mLoading = new Loading(getActivity(), staff_btn_search_staff);
			mLoading.setText("正在搜索");
			mLoading.show();
			new MyThread(REQUEST_SEARCH_USER).start();
			break;
		case R.id.staff_newStaff:// 点击添加员工
			staffNew();
			break;
		default:
			break;
		}
	}

	private void initHandle() {
		// Created on the main thread in initView, so handleMessage runs there and may touch views
		// and the shared list. Every message first clears loading, progress and refresh state.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (isDestroy)
					return;

				removeLoading();

				hideProgress();
				getCompleteFresh();
				ResultClass rc;
				switch (msg.what) {
				// 获取员工列表
				case QUERY_NETWORK:
					rc = (ResultClass) msg.obj;
					// On success, isFirst decides between replacing and appending; the rows from
					// this page in datas are then added to the list.
					if (data == null) {
						data = new ArrayList<HashMap<String, Object>>();
					}
					if (rc.result) {
						if (isFirst) {
							data.clear();
						}
						if (datas != null && datas.size() > 0) {
							data.addAll(datas);
						}
						// An empty result after the merge shows a tip, and the count shows 0.
						if (data == null || data.size() <= 0) {
							logE(TAG, data.toString());
							showTips("没有记录");
						}
						if (data != null && !data.isEmpty()) {
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						staff_tv_staff_number.setText(data.size() + "");
					} else {
						// On failure, the rows stay as they were and the server or connection
						// message is shown in a prompt.
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText(rc.mesg).show();
					}
					adapter.notifyDataSetChanged();
					break;
				case REQUEST_EDIT_STAFF:
					rc = (ResultClass) msg.obj;
					// deletePositon was recorded when the delete control was tapped; the size
					// check skips the removal when the list has since shrunk.
					if (rc.result) {
						// The row is removed from the shared list here, on the main thread, and the
						// adapter and the count are refreshed below.
						if (data != null && data.size() > deletePositon) {
							data.remove(deletePositon);
						}
						if (data != null && !data.isEmpty()) {
							mPullToRefreshListView
									.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						if (data == null) {
							staff_tv_staff_number.setText("0");
						} else {
							staff_tv_staff_number.setText(data.size() + "");
						}
						showTips("删除员工成功");
						adapter.notifyDataSetChanged();
					} else {
						mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(
										getResources().getString(
												R.string.confirm), null)
								.setText(rc.mesg).show();
					}
					break;
				// 根据账号查找员工
				case REQUEST_SEARCH_USER:
					rc = (ResultClass) msg.obj;
					if (rc.result) {
						// Search results replace the whole list through paseJson, and tag 1 marks
						// the list as search results for the text watcher.
						paseJson(rc.mesg);
						staff_btn_search_staff.setTag(1);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						mPrompt = new Prompt(getActivity(),
								staff_btn_search_staff).setSureButton(
								getResources().getString(R.string.close), null)
								.setText(rc.mesg).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Holds the list reference passed in, the fragment's data, so changes made through the
	 * fragment show after notifyDataSetChanged.
	 */
	class StaffListAdapter extends BaseAdapter {
		private List<HashMap<String, Object>> data;
		private Context context;
		private int layout;

		public StaffListAdapter(List<HashMap<String, Object>> data,
				Context context, int layout) {
			this.data = data;
			this.context = context;
			this.layout = layout;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row map; rows are read from data directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(layout, null);

				viewHolder.staff_item_tv_staff_number = (TextView) convertView
						.findViewById(R.id.staff_item_tv_staff_number);
				viewHolder.staff_item_tv_staff_position = (TextView) convertView
						.findViewById(R.id.staff_item_tv_staff_position);
				viewHolder.staff_tv_staff_name = (TextView) convertView
						.findViewById(R.id.staff_tv_staff_name);
				viewHolder.staff_tv_officedate = (TextView) convertView
						.findViewById(R.id.staff_tv_officedate);

				viewHolder.staff_tv_show_staff_info = (TextView) convertView
						.findViewById(R.id.staff_tv_show_staff_info);
				viewHolder.linearlayout = (LinearLayout) convertView
						.findViewById(R.id.linearlayout);
				viewHolder.staff_linearlayout_show_staff_delete_staff = (LinearLayout) convertView
						.findViewById(R.id.staff_linearlayout_show_staff_delete_staff);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// If the row is past the end of the list, for example because the search box was
			// cleared and the list emptied before the adapter was notified, the adapter is
			// refreshed instead of binding stale data.
			if (data != null && data.size() > position) {
				HashMap<String, Object> map = data.get(position);
				// The delete control shows only for usertype 1, and never on the row of the
				// logged-in account.
				if (UserAuth.getLoginInfo().getInt("usertype") == 1) {
					viewHolder.staff_linearlayout_show_staff_delete_staff
							.setVisibility(View.VISIBLE);
					if (UserAuth.getLoginInfo().getString("user")
							.equals((String) map.get("mu_user"))) {// 判断用户账号是否自己
						viewHolder.staff_linearlayout_show_staff_delete_staff
								.setVisibility(View.GONE);// 隐藏删除按钮
					}
				} else {
					viewHolder.staff_linearlayout_show_staff_delete_staff
							.setVisibility(View.GONE);
				}
				viewHolder.staff_item_tv_staff_number.setText((String) map
						.get("mu_user"));
				viewHolder.staff_item_tv_staff_position.setText((String) map
						.get("mu_post"));
				viewHolder.staff_tv_staff_name.setText((String) map
						.get("mu_contact"));
				viewHolder.staff_tv_show_staff_info
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Both the info text and the whole row open the edit screen with
								// this row, and record its position for the edit result.
								gotoStaffEdit(getBundle(data.get(position)));
								currentPosition = position;
							}
						});
				viewHolder.linearlayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoStaffEdit(getBundle(data.get(position)));
						currentPosition = position;
					}
				});
				viewHolder.staff_tv_officedate.setText((String) map
						.get("mu_officedate"));
				viewHolder.staff_linearlayout_show_staff_delete_staff
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The chosen row and its index are kept in fields: chgEmployeeInfo
								// reads deleteMap on the worker, and the handler removes the row
								// at deletePositon.
								deleteMap = data.get(position);
								deletePositon = position;
								mPrompt = new Prompt(getActivity(), vNew)
										.setSureButton(
												getResources()
														.getString(
																R.string.prompt_confirm),
												new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {

														// The delete request starts only after the user
														// confirms in the prompt.
														if (isDestroy)
															return;

														// 确认删除员工(动画)
														mLoading = new Loading(
																getActivity(), vNew);
														mLoading.setText("正在删除员工\n");
														mLoading.show();

														new MyThread(
																REQUEST_EDIT_STAFF)
																.start();

													}
												})
										.setCloseButton(
												getResources().getString(
														R.string.close), null)
										.setText(
												"是否删除\t"+deleteMap.get("mu_post")+":"
														+ deleteMap
																.get("mu_contact")
														+ "\t?").show();

							}
						});
			} else {
				notifyDataSetChanged();
			}
			return convertView;
		}

		public Bundle getBundle(HashMap<String, Object> map) {
			// Carries the row map and the current store name to the edit screen; onActivityResult
			// expects the edited map back under the same "map" key.
			Bundle bundle = new Bundle();
			bundle.putSerializable("map", map);
			bundle.putString("storename", SELECT_SHOP_NAEM);
			return bundle;
		}

		public void gotoStaffEdit(Bundle bundle) {
			Intent intent = new Intent(getActivity(), WindowActivity.class);
			intent.putExtras(bundle);
			intent.putExtra(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"StaffEdit1");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}

		/**
		 * Caches the row's views in the convertView tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView staff_item_tv_staff_number;
			TextView staff_item_tv_staff_position;
			TextView staff_tv_staff_name;
			TextView staff_tv_officedate;
			TextView staff_tv_show_staff_info;
			LinearLayout linearlayout;
			LinearLayout staff_linearlayout_show_staff_delete_staff;
		}
	}

	/**
	 * which selects the job. storeId is set only by the two-argument constructor and is read only
	 * for QUERY_NETWORK; the other jobs use SELECT_SHOP_ID or the shared fields.
	 */
	private class MyThread extends Thread {
		private int storeId;

		public MyThread(int type, int storeId) {
			this.which = type;
			this.storeId = storeId;
		}

		public MyThread(int type) {
			this.which = type;
		}

		public void run() {
			super.run();
			if (isDestroy)
				return;

			Message msg = new Message();
			ResultClass rc;
			switch (which) {
			case QUERY_NETWORK:
				rc = queryEmployeeList(storeId);
				// A fresh buffer is made before parsing, so the handler sees only this request's
				// page; on a failed request it stays empty.
				datas = new ArrayList<HashMap<String, Object>>();
				if (rc.result) {
					rc = parseEmployeeList(rc);
				}
				msg.what = QUERY_NETWORK;
				msg.obj = rc;
				mDelay.sendMessage(msg);
				break;
			case INSRT_INTO_DATABASE:
				// Inserts the row values left by StaffNew1 into the local database and clears them
				// afterwards; no message is sent, so the screen is not touched.
				if (StaffNew1.values != null && StaffNew1.values.size() > 0) {
					DatabaseHelper dh = getDh();
					dh.insert("DT_MerchantUser", StaffNew1.values);
					dbDestory(dh);
					StaffNew1.values.clear();
				}
				break;
			case REQUEST_EDIT_STAFF:
				rc = chgEmployeeInfo();
				if (rc.result) {
					// Local deletion happens only for staff of the login store. If mu_user is
					// missing or the local delete fails, the result turns into a failure with its
					// own message, even though the server call succeeded, and the handler then
					// keeps the row.
					if (deleteMap != null && deleteMap.size() > 0) {
						if (Integer.valueOf("" + deleteMap.get("mu_storeid")) == mStoreid) {
							DatabaseHelper dh = getDh();
							if (!deleteMap.containsKey("mu_user")
									|| !MerchantUser.deleteByUser(dh.getDb(),
											deleteMap.get("mu_user") + "")) {
								rc.result = false;
								rc.mesg = "后台删除员工成功，本地删除员工信息失败。";
							}
							dbDestory(dh);
						}
					}
				}
				msg.what = REQUEST_EDIT_STAFF;
				msg.obj = rc;
				mDelay.sendMessage(msg);
				break;
			case REQUEST_SEARCH_USER:
				rc = searchStaff();
				msg.what = REQUEST_SEARCH_USER;
				msg.obj = rc;
				mDelay.sendMessage(msg);
				break;
			default:
				break;
			}
		}

		private int which;
	}

	/**
	 * Fills the list from a search result array through initData, so earlier rows are cleared
	 * first. Ids that fail validInt become 0. A JSON error part way leaves the rows added before
	 * it.
	 */
	private void paseJson(String json) {
		JSONArray array;
		try {
			array = new JSONArray(json);
			initData();
			String mu_user, mu_contact, mu_post, mu_officedate;
			int mu_merchantid, mu_storeid;
			JSONObject obj;
			int size = array.length();
			for (int i = 0; i < size; i++) {
				obj = (JSONObject) array.get(i);
				mu_user = obj.getString("mu_user");
				mu_contact = obj.getString("mu_contact");
				mu_post = obj.getString("mu_post");
				mu_officedate = obj.getString("mu_officedate");
				String mu_merchantidStr = "" + obj.getString("mu_merchantid");
				mu_merchantid = 0;
				if (ValidData.validInt(mu_merchantidStr)) {
					mu_merchantid = Integer.valueOf(mu_merchantidStr);
				}
				String mu_storeidStr = obj.getString("mu_storeid");
				mu_storeid = 0;
				if (ValidData.validInt(mu_storeidStr)) {
					mu_storeid = Integer.valueOf(mu_storeidStr);
				}
				HashMap<String, Object> objMap = new HashMap<String, Object>();
				objMap.put("mu_user", mu_user);
				objMap.put("mu_contact", mu_contact);
				objMap.put("mu_post", mu_post);
				objMap.put("mu_officedate", mu_officedate);
				objMap.put("mu_merchantid", mu_merchantid);
				objMap.put("mu_storeid", mu_storeid);
				data.add(objMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the parameter map with paging fields, signs it with Function.getSign, and posts it as
	 * a form body. temps[0] equal to "1" means the connection worked, and temps[1] is the body. A
	 * state of 1 in that body puts the employee JSON array text in mesg for parseEmployeeList.
	 */
	private BasicFragment.ResultClass queryEmployeeList(int storeId) {

		BasicFragment.ResultClass rc = new BasicFragment.ResultClass();
		rc.result = true;
		String act = "queryEmployeeList";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", oper);
		map.put("deviceid", mDeviceid);
		map.put("merchantid", merchantid);
		map.put("storeid", storeId);
		map.put("MU_MAX", Request_Max);
		map.put("MU_CURSOR", Request_Cursor);
		Log.e("Staff--获取列表传入map", "" + map.toString());
		String sign = Function.getSign(act, map);
		Log.e("Staff--获取列表传入sign", "" + sign);
		String ts = getPostParam(act, Function.getP(map), sign);
		Log.e("Staff--获取列表传入ts", "" + ts);
		String[] temps = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, ts); // Post方式
		Log.e(TAG, "queryEmployeeList temps = " + Arrays.toString(temps));
		// temps[0] must be numeric text, because Integer.valueOf throws on anything else.
		if (Integer.valueOf(temps[0]) != 1) {
			rc.result = false;
			rc.mesg = "获取员工列表失败(连接失败)";
			return rc;
		} else {
			Bundle http = JsonParser.parseHttpRes(temps[1]);
			int state = http.getInt("state");
			if (state != 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced with a default failure text.
				rc.mesg = rc.mesg.equals("") ? "获取员工列表失败,数据格式错误." : rc.mesg;
			} else {
				Log.d(TAG, "queryEmployeeList mesg = " + http.getString("mesg"));
				rc.mesg = http.getString("mesg");
			}
		}

		return rc;
	}

	/**
	 * Fills the datas buffer from the array in rc.mesg. Index i runs from 1 to size and reads
	 * element i - 1. Any JSON error turns the whole result into a failure, though rows already
	 * added stay in datas.
	 */
	private ResultClass parseEmployeeList(ResultClass rc) {
		try {
			JSONArray jsonArray = new JSONArray(rc.mesg);
			String mu_user, mu_contact, mu_post, mu_officedate;
			int mu_merchantid, mu_storeid;
			int size = jsonArray.length();
			for (int i = 1; i <= size; i++) {
				HashMap<String, Object> objMap = new HashMap<String, Object>();
				JSONObject obj = jsonArray.getJSONObject(i - 1);
				mu_user = obj.getString("mu_user");
				mu_contact = obj.getString("mu_contact");
				mu_post = obj.getString("mu_post");
				mu_officedate = obj.getString("mu_officedate");
				String mu_merchantidStr = "" + obj.getString("mu_merchantid");
				mu_merchantid = 0;
				if (ValidData.validInt(mu_merchantidStr)) {
					mu_merchantid = Integer.valueOf(mu_merchantidStr);
				}
				String mu_storeidStr = obj.getString("mu_storeid");
				mu_storeid = 0;
				if (ValidData.validInt(mu_storeidStr)) {
					mu_storeid = Integer.valueOf(mu_storeidStr);
				}
				objMap.put("mu_user", mu_user);
				objMap.put("mu_contact", mu_contact);
				objMap.put("mu_post", mu_post);
				objMap.put("mu_officedate", mu_officedate);
				objMap.put("mu_merchantid", mu_merchantid);
				objMap.put("mu_storeid", mu_storeid);
				datas.add(objMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rc.result = false;
			rc.mesg = "获取员工列表失败,解析数据失败.";
			return rc;
		}

		return rc;
	}

	/**
	 * Joins the form body as act, p, sign and r; r is a fresh Math.random value, so two otherwise
	 * equal bodies still differ, for example ending "&r=0.37".
	 */
	public String getPostParam(String act, String p, String sign) {
		StringBuilder sb = new StringBuilder();
		sb.append("act=").append(act);
		sb.append("&p=").append(p);
		sb.append("&sign=").append(sign);
		sb.append("&r=").append(Math.random());
		return sb.toString();
	}

	@SuppressWarnings("unused")
	private void setShopSetVisibility(String shopName) {
		if (StaffNew1.currentMode == StaffNew1.MODE_CHAIN_STAFF_MANAGER) {
			linearlayout_select_shop.setVisibility(View.VISIBLE);
			tv_select_shop.setVisibility(View.VISIBLE);
			tv_select_shopname.setText(shopName);
			tv_gongyou.setVisibility(View.GONE);
			tv_mingyuangong.setVisibility(View.GONE);
			staff_tv_staff_number.setVisibility(View.GONE);
			staff_tv_shop_name.setVisibility(View.GONE);
			linearlayout_select_shop.setVisibility(View.VISIBLE);
		} else {
			linearlayout_select_shop.setVisibility(View.GONE);
			staff_tv_shop_name.setVisibility(View.VISIBLE);
			staff_tv_staff_number.setVisibility(View.VISIBLE);
			tv_select_shopname.setText(SELECT_SHOP_NAEM);
			tv_select_shop.setVisibility(View.GONE);
			tv_gongyou.setVisibility(View.VISIBLE);
			tv_mingyuangong.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Row picked for deletion, written by the delete click before the worker starts, and read by
	 * chgEmployeeInfo and the worker.
	 */
	private HashMap<String, Object> deleteMap = new HashMap<String, Object>();
	private int deletePositon;

	/**
	 * Sends a GET marking the deleteMap account with mu_valid 0 for the selected store. Success
	 * keeps the server's message, and a failed connection or a state other than 1 sets result
	 * false.
	 */
	private ResultClass chgEmployeeInfo() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "删除员工成功";
		String act = "chgEmployeeInfo";
		int state;
		JSONObject obj = new JSONObject();
		String json = null;
		try {
			obj.put("appversion", versioncode + "_" + versionname);
			obj.put("appos", "android_pad_food");
			obj.put("oper", oper);
			obj.put("deviceid", mDeviceid);
			obj.put("merchantid", merchantid);
			obj.put("storeid", SELECT_SHOP_ID);
			obj.put("user", "" + deleteMap.get("mu_user"));// 账号
			obj.put("mu_valid", 0);// 0：删除
			json = obj.toString();
			Log.e(TAG, "chgEmployeeInfo json = " + json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			String sign = Function.getSign(act, json);
			try {
				// The signature was computed on the raw JSON at the line before; only the copy
				// placed in the URL is encoded.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "chgEmployeeInfo result = " + Arrays.toString(result));
			if (Integer.valueOf(result[0]) != 1) {
				rc.result = false;
				rc.mesg = "删除员工失败(连接失败)";
			} else {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				state = http.getInt("state");
				if (state != 1) {
					rc.result = false;
					rc.mesg = http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "删除员工失败,数据格式错误." : rc.mesg;
				} else {
					rc.mesg = http.getString("mesg");
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "新增员工失败(数据封装异常)";
		}
		return rc;
	}

	private String getSearchUser() {
		// Trimmed, so an account with only spaces counts as empty.
		return staff_edt_search_staff.getText().toString().trim();
	}

	/**
	 * Reads the login values afresh rather than from the fields set in initView, sends the typed
	 * account with an empty password and the login key, and on success returns the matching staff
	 * JSON array in mesg for paseJson.
	 */
	private ResultClass searchStaff() {

		ResultClass rc = new ResultClass();
		rc.result = true;
		Bundle loginInfo = UserAuth.getLoginInfo();

		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		int state;
		String json = null;

		try {
			jsonObject.put("appversion", versioncode + "_" + versionname);
			jsonObject.put("appos", "android_pad_food");
			jsonObject.put("oper", loginInfo.getString("user"));
			jsonObject.put("deviceid", loginInfo.getString("deviceid"));
			jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
			jsonObject.put("storeid", SELECT_SHOP_ID);
			jsonObject.put("user", getSearchUser());
			jsonObject.put("password", "");
			jsonObject.put("validkey", loginInfo.getString("loginkey"));
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (json != null) {
			String act = "queryEmployeeInfo";
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					json, sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// When the view is gone by the time the reply arrives, the reply is not examined, and
			// the handler drops the message anyway.
			if (!isDestroy) {
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = "搜索员工失败(连接失败)";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = rc.mesg.equals("") ? "搜索员工失败,数据格式错误." : rc.mesg;
					} else {
						rc.mesg = http.getString("mesg");
						Log.d(TAG, "searchStaff mesg = " + rc.mesg);
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "搜索员工失败(数据解析异常)";
		}
		return rc;
	}
}

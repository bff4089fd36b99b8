/*
 * A fragment for adding a store member or editing one, with a basic-info tab and a preferences
 * tab. With an "mm_cardno" argument, asyncTask loads that member from the local database in the
 * background, setViewContent fills the form, and in edit mode OperatePost then fetches the balance
 * from the server. A save goes finishs, ValidValue, a confirm prompt, then an OperatePost thread
 * running MemberAdd, which posts to the server and, on success, mirrors the row locally through
 * MemberLocalSql. Pickers open as sibling fragments and report back through setResults. Every
 * background step re-checks isDestroy and getActivity() before touching views, since the fragment
 * may be gone by then.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.DatePickerFragments;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.IntegralWater;
import com.solritro.food.pages.sql.MerchantMember;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name MemberOperate
 * @description 新增/编辑会员
 * 
 */
public class MemberOperate extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener, Serializable {
	private static final long serialVersionUID = 1976502617197294025L;
	private Button leftBtn, rightBtn, vRecharge;
	private LinearLayout leftLayout, rightLayout, parent_layout, add_ll_sex, update_score_layout,
			update_member_layout, preference_add, ll_member_balance, ll_member_add_card;
	private TextView add_type, member_query_recharge, member_query_consumption, add_scheul, add_age, add_birth,
			add_sex, tv_obtain_card_num, update_score_tv, update_adjust_tv;
	private TextView member_update_recentShopping, member_update_shoppingMoney, member_update_cardTime, member_balance,
			member_add_get;
	private TextView add_name;
	private EditText add_size, add_color, add_phone, add_card, add_style, add_post;
	/**
	 * Member rows loaded by card number; only index 0 is ever read. It stays null until the load
	 * task runs, so every method that reads data.get(0) needs that load to have finished first.
	 */
	private List<ContentValues> data;
	/**
	 * Raw reply of the last HTTP post. Element 0 is a status, where "0" means the connection
	 * failed, and element 1 is the body. queryBalance and MemberAdd both overwrite it.
	 */
	private String[] result;
	private CheckBox birRemind;
	private DatePickerFragments DateFrg;
	/**
	 * memberType holds the level name found by getMemberType. adjust_mesg holds the note returned
	 * by the score manager picker and is saved as the remark of a score-flow row.
	 */
	private String memberType = "", adjust_mesg;
	private PrinterSalesTicket mPrinterSalesTicket;
	/**
	 * Preference values parsed from the member's mm_remark. setViewContent reads the keys schul,
	 * age, style, size, color, post and msg from it.
	 */
	private ContentValues cRemake = null;
	/**
	 * Birthday in display form, e.g. "1990年05月03日", or "" when the stored date is empty or all
	 * zeros.
	 */
	private String birthDay = "";
	private RechargeAccounts mRechargeAccounts;

	/**
	 * State codes handed to OperatePost to choose between saving the member and querying the
	 * balance.
	 */
	private final int MEMBER_ADD = 9527, QUERY_BALANCE = 9528;
	private final int ASYNCTASK_LODING = 555;
	/**
	 * Only echoed back in the result bundle; onPostExecute has no case for it, so it leads to no
	 * UI change.
	 */
	private final int ASYNCTASK_SETTING_PREFERENCE = 2;
	private int type = -1;
	/**
	 * item caches the remark JSON built by getRemark until finishs resets it; mBir holds the last
	 * value getBir returned.
	 */
	private String mBir = null, item = null;
	public static final int _SET_PRINTER = 11;
	/** 会员卡号 */
	private String card = "", jsonCardno = "",JsonFreshTime = "";
	/**
	 * Chooses where the printer check ends up: true opens the recharge query screen, false opens
	 * the consumption query screen.
	 */
	private boolean isClickRecharge = false;

	public static int PAGE_WIDTH = 615;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_operate, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because onDestroyView sets it, and every background callback in this class
		// bails out while it is true.
		isDestroy = false;
		initView();
		onTitle();
		// Without "mm_cardno" nothing is loaded and the form stays empty for a new member.
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("mm_cardno")) {
			card = bundle.getString("mm_cardno");
			new asyncTask().execute(ASYNCTASK_LODING);
		}
		// contentPrinter tolerates this still being null, so a printer check started before this
		// line simply reports no connection.
		mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(), "");
	}

	@SuppressLint("NewApi")
	private void initView() {
		leftBtn = (Button) getActivity().findViewById(R.id.member_add_left);
		rightBtn = (Button) getActivity().findViewById(R.id.member_add_right);
		leftLayout = (LinearLayout) getActivity().findViewById(R.id.member_add_basicinfo);
		rightLayout = (LinearLayout) getActivity().findViewById(R.id.member_add_preference);
		parent_layout = (LinearLayout) getActivity().findViewById(R.id.parent_layout);
		add_ll_sex = (LinearLayout) getActivity().findViewById(R.id.member_add_ll_sex);
		update_score_layout = (LinearLayout) getActivity().findViewById(R.id.update_score_layout);
		member_query_consumption = (TextView) getActivity().findViewById(R.id.member_query_consumption);
		update_score_tv = (TextView) getActivity().findViewById(R.id.member_update_score);
		update_adjust_tv = (TextView) getActivity().findViewById(R.id.member_update_adjust);
		update_member_layout = (LinearLayout) getActivity().findViewById(R.id.member_update_layout);
		update_score_layout = (LinearLayout) getActivity().findViewById(R.id.update_score_layout);
		member_update_recentShopping = (TextView) getActivity().findViewById(R.id.member_update_recentShopping);
		member_update_shoppingMoney = (TextView) getActivity().findViewById(R.id.member_update_shoppingMoney);
		member_update_cardTime = (TextView) getActivity().findViewById(R.id.member_update_cardTime);
		ll_member_balance = (LinearLayout) getActivity().findViewById(R.id.ll_member_balance);
		ll_member_add_card = (LinearLayout) getActivity().findViewById(R.id.ll_member_add_card);
		vRecharge = (Button) getActivity().findViewById(R.id.member_add_recharge);
		member_add_get = (TextView) getActivity().findViewById(R.id.member_add_get);
		member_balance = (TextView) getActivity().findViewById(R.id.member_balance);
		add_scheul = (TextView) getActivity().findViewById(R.id.member_preference_scheul);
		add_age = (TextView) getActivity().findViewById(R.id.member_preference_age);
		add_post = (EditText) getActivity().findViewById(R.id.member_preference_post);
		add_style = (EditText) getActivity().findViewById(R.id.member_preference_style);
		add_card = (EditText) getActivity().findViewById(R.id.member_add_card);
		add_size = (EditText) getActivity().findViewById(R.id.member_preference_size);
		add_color = (EditText) getActivity().findViewById(R.id.member_preference_color);
		birRemind = (CheckBox) getActivity().findViewById(R.id.member_window_checked);
		add_type = (TextView) getActivity().findViewById(R.id.member_add_type);
		add_card = (EditText) getActivity().findViewById(R.id.member_add_card);
		birRemind = (CheckBox) getActivity().findViewById(R.id.member_window_checked);
		add_phone = (EditText) getActivity().findViewById(R.id.member_add_phone);
		add_name = (TextView) getActivity().findViewById(R.id.member_add_name);
		add_birth = (TextView) getActivity().findViewById(R.id.member_add_birth);
		add_sex = (TextView) getActivity().findViewById(R.id.member_add_sex);
		member_query_recharge = (TextView) getActivity().findViewById(R.id.member_query_recharge);
		tv_obtain_card_num = (TextView) getActivity().findViewById(R.id.tv_obtain_card_num);

		update_adjust_tv.setOnClickListener(new Clicks());
		add_birth.setOnClickListener(new Clicks());
		add_type.setOnClickListener(new Clicks());
		add_ll_sex.setOnClickListener(new Clicks());
		leftBtn.setOnClickListener(new Clicks());
		rightBtn.setOnClickListener(new Clicks());
		add_scheul.setOnClickListener(new Clicks());
		add_age.setOnClickListener(new Clicks());
		member_query_consumption.setOnClickListener(new Clicks());
		member_query_recharge.setOnClickListener(new Clicks());// 查询充值
		tv_obtain_card_num.setOnClickListener(new Clicks());// 获得会员卡号
		setSelectAll();
		// Edit mode shows the score, purchase history and balance panels and the recharge button,
		// and hides the card-number generator. It also locks the card field, because the loaded
		// member is keyed by that card. The balance reads "￥--" until queryBalance replaces it.
		if (MemberManager.isUpdate) {// 更新时候
			update_member_layout.setVisibility(View.VISIBLE);
			update_score_layout.setVisibility(View.VISIBLE);
			ll_member_balance.setVisibility(View.VISIBLE);
			member_add_get.setVisibility(View.GONE);
			vRecharge.setVisibility(View.VISIBLE);
			member_query_recharge.setVisibility(View.VISIBLE);// 查询充值
			tv_obtain_card_num.setVisibility(View.GONE);// 获得会员卡号
			setOrangeBtnClickable(vRecharge, true);
			vRecharge.setOnClickListener(new Clicks());
			ll_member_add_card.setBackground(null);
			member_balance.setText("￥--");
			add_card.setFocusable(false);
			add_card.setFocusableInTouchMode(false);
		}
	}

	/**
	 * 
	 * @name setSelectAll
	 * @description 设置全选
	 * @retrun void
	 */
	private void setSelectAll() {
		add_phone.setSelectAllOnFocus(true);
		add_name.setSelectAllOnFocus(true);
	}

	/**
	 * Returns the "freshtime" string of a JSON object, or "" when the key is absent or null or the
	 * text is not a JSON object. For example {"freshtime":"x"} gives "x", and "[]" throws inside
	 * the try and gives "".
	 */
	private String getJsonFreshTime(String json) {
		String Time = "";
		try {
			JSONObject obj = new JSONObject(json);
			if(!obj.isNull("freshtime")){
				Time = obj.getString("freshtime");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Time;
	}
	/**
	 * 
	 * @name setViewContent
	 * @description 显示会员数据
	 * @retrun void
	 */
	private void setViewContent(boolean isItem) {
		// Copies data[0] into the form. The load task must already have set memberType and
		// birthDay. Preferences are applied only when isItem is true and cRemake exists, and a
		// missing key clears its field. ContentValues.getAsInteger returns null for a missing
		// column, so unboxing it throws NullPointerException. The catch then stops filling the
		// rest without crashing.
		try {
			add_card.setText(data.get(0).getAsString("mm_cardno"));
			add_name.setText(data.get(0).getAsString("mm_member"));
			add_type.setText("" + memberType);
			add_type.setTag(data.get(0).getAsInteger("mm_level"));
			add_birth.setText("" + birthDay);
			add_phone.setText(data.get(0).getAsString("mm_mobile"));
			// mm_sex 0 shows as "男"; any other value shows as "女". MemberLocalSql and MemberAdd
			// map the text back the same way.
			if (data.get(0).getAsInteger("mm_sex") == 0) {
				add_sex.setText("男");
			} else {
				add_sex.setText("女");
			}
			update_score_tv.setText(data.get(0).getAsString("mm_validscore"));
			member_update_cardTime.setText(data.get(0).getAsString("mm_addtime"));
			String lastBuyDate = "" + data.get(0).getAsString("mm_lastbuydate");
			// An all-zero datetime means the member has never bought anything and is shown as
			// "--".
			member_update_recentShopping.setText(lastBuyDate.equals("0000-00-00 00:00:00") ? "--" : lastBuyDate);
			member_update_shoppingMoney
					.setText("￥ " + new DecimalFormat("0.00").format(data.get(0).getAsDouble("mm_buyamount")));
			if (isItem && (cRemake != null && !cRemake.equals(""))) {
				if (cRemake.containsKey("schul")) {
					add_scheul.setText(cRemake.getAsString("schul"));
				} else {
					add_scheul.setText("");
				}
				if (cRemake.containsKey("age")) {
					add_age.setText(cRemake.getAsString("age"));
				} else {
					add_age.setText("");
				}
				if (cRemake.containsKey("style")) {
					add_style.setText(cRemake.getAsString("style"));
				} else {
					add_style.setText("");
				}
				if (cRemake.containsKey("size")) {
					add_size.setText(cRemake.getAsString("size"));
				} else {
					add_size.setText("");
				}
				if (cRemake.containsKey("color")) {
					add_color.setText(cRemake.getAsString("color"));
				} else {
					add_color.setText("");
				}
				if (cRemake.containsKey("post")) {
					add_post.setText(cRemake.getAsString("post"));
				} else {
					add_post.setText("");
				}
				// Only the string "1" ticks the birthday reminder; a missing key or any other
				// value leaves it unticked.
				birRemind.setChecked("1".equals(cRemake.getAsString("msg")));
			}
		} catch (NullPointerException np) {
			System.out.println("setViewContent->NullPointerException " + np.getMessage());
		} catch (IllegalStateException is) {
			System.out.println("setViewContent->IllegalStateException " + is.getMessage());
		}
	}

	private void getJsonRemark(String item) {
		cRemake = MerchantMember.JSONRemarks(item);
	}

	/**
	 * 
	 * @name convetDate
	 * @description 转换成需要的日期格式
	 * @param oldDate
	 * @retrun void
	 */
	private void convetDate(String oldDate) {
		// Empty, null or all-zero input gives "". Otherwise SimpleDateFormat.parse reads only the
		// leading date and ignores trailing text, so "1990-05-03 00:00:00" becomes "1990年05月03日".
		if (oldDate == null || oldDate.equals("") || oldDate.equals("0000-00-00 00:00:00")
				|| oldDate.equals("0000-00-00")) {
			birthDay = "";
			return;
		}
		SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatNew = new SimpleDateFormat("yyyy年MM月dd日");
		Date date = null;
		try {
			date = formats.parse(oldDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		birthDay = formatNew.format(date);
	}

	/**
	 * Looks up the name of the member's level. When no row matches, memberType keeps its previous
	 * value, initially "".
	 */
	private void getMemberType(final DatabaseHelper dh, int level) {
		List<ContentValues> list = com.solritro.food.pages.sql.MemberType.QueryType(dh.getDb(), level);
		if (list.size() > 0 && list != null) {
			memberType = list.get(0).getAsString("mt_name");
		}
	}

	/**
	 * 
	 * @name connetPrinter
	 * @description 重新连接打印机
	 * @retrun void
	 */
	public void connetPrinter() {
		// Runs the printer check with the reset flag from UserAuth and no extra delay; the check
		// then opens the query screen chosen by isClickRecharge.
		contentPrinter(UserAuth.getPrinterReset(), 0);
	}

	/**
	 * 
	 * @name contentPrinter
	 * @description 建立打印机连接
	 * @param reset
	 *            : 是否是重连
	 * @param delayTime
	 *            : 延迟时间(毫秒)
	 * @retrun void
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		// Connects on a worker thread, sleeps delayTime milliseconds when it is positive, then
		// switches to the UI thread. If the connection failed and warning 8 is still enabled, the
		// operator is asked to set up the printer. Otherwise the recharge or consumption screen
		// opens as isClickRecharge selects. The 800 ms delay is used after returning from printer
		// settings.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestroy && getActivity() != null) {
					Boolean connect = false;
					if (mPrinterSalesTicket != null) {
						if (mPrinterSalesTicket.connectPrinter(reset)) {
							connect = true;
						}
					}
					if (delayTime > 0) {
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					final Boolean connectRs = connect;
					// Re-checked after the connect and the sleep, because the fragment may have
					// been detached in the meantime.
					if (getActivity() == null || getActivity().getApplicationContext() == null) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null && getActivity().getApplicationContext() != null) {
								if (!connectRs && UserAuth.isWarnPrinter(8)) {
									askSettingPrinter(leftBtn);
								} else {
									if (isClickRecharge) {
										goMemberRecharge();
									} else {
										goMemberQuery();
									}
								}
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Opens the recharge history for the loaded member, passing card and mobile inside a "mesg"
	 * bundle. REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
	 * Needs data to be loaded.
	 */
	private void goMemberRecharge() {
		Intent recharge_detail = new Intent(getActivity(), MemberQueryRecharge.class);
		Bundle bundle = new Bundle();
		recharge_detail.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		bundle.putString("mm_cardno", data.get(0).getAsString("mm_cardno"));
		bundle.putString("mm_mobile", data.get(0).getAsString("mm_mobile"));
		recharge_detail.putExtra("mesg", bundle);
		startActivity(recharge_detail);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Same as goMemberRecharge, but opens the consumption history screen.
	 */
	private void goMemberQuery() {
		Intent intent = new Intent(getActivity(), MemberQueryConsumption.class);
		Bundle arg = new Bundle();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		arg.putString("mm_cardno", data.get(0).getAsString("mm_cardno"));
		arg.putString("mm_mobile", data.get(0).getAsString("mm_mobile"));
		intent.putExtra("mesg", arg);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Reuses a PrinterSetting fragment the window already holds. Otherwise it creates one whose
	 * arguments name this class and the "PrinterSetting" replace key. initSelectValues matches
	 * that key when the result returns and reconnects with an 800 ms delay.
	 */
	private void goPrinterSettin() {
		Fragment fragment = null;
		Bundle args = new Bundle();
		if (((WindowActivity) getActivity()).hasFragment("PrinterSetting")) {
			fragment = ((WindowActivity) getActivity()).getFragment("PrinterSetting");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "PrinterSetting");
			fragment = new PrinterSetting();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * The settings button is enabled only when the login info has an entry for the settings module
	 * with bit 2 set. For example 6 & 2 = 2 enables it, while 5 & 2 = 0 disables it. "Never" turns
	 * off warning 8 and then continues; "close" continues but keeps the warning on.
	 */
	public void askSettingPrinter(View view) {
		Bundle loginInfo = UserAuth.getLoginInfo();
		Boolean clickable = (loginInfo.containsKey(Commission.MODULE_ID_SETTING + "")
				&& (loginInfo.getInt(Commission.MODULE_ID_SETTING + "") & 2) > 0);

		mPrompt = new Prompt(getActivity(), view, clickable)
				.setSureButton(getActivity().getResources().getString(R.string.sales_settingprinter),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goPrinterSettin();
							}
						})
				.setNeverButton(getActivity().getResources().getString(R.string.donot_prompt),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UserAuth.closeWarnPrinter(8);
								if (isClickRecharge) {
									goMemberRecharge();
								} else {
									goMemberQuery();
								}
							}
						})
				.setCloseButton(getActivity().getResources().getString(R.string.close), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isClickRecharge) {
							goMemberRecharge();
						} else {
							goMemberQuery();
						}
					}
				}).setText(getActivity().getString(R.string.sales_ask_settingprinter)).show();
	}

	/**
	 * Background load of the member. It writes the fields data, memberType, birthDay and cRemake
	 * off the UI thread. onPostExecute then reads them once the task completes.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			if (isDestroy || getActivity() == null) {
				return bd;
			}
			switch (params[0]) {

			case ASYNCTASK_LODING:
				// Starts its own thread, so the sales order number arrives separately from this
				// load and may still be empty when the load finishes.
				getHttpOrderid();
				final DatabaseHelper dh = getDh();
				data = MerchantMember.queryByCardno(dh.getDb(), card);
				LinkedHashMap<Integer, String[]> cheap = com.solritro.food.pages.sql.MemberType
						.getMemberDiscount(dh.getDb());
				// The discount defaults to 1.0 when the level is missing from the discount map.
				// Otherwise it is element 1 of the level's entry; an entry like {…, "0.9"} stores
				// "0.9" as mm_discount, which reaches RechargeAccounts through goAccount.
				Double zhekou = 1.0;
				int Mylevel;
				if (data != null && data.size() > 0) {
					Mylevel = data.get(0).getAsInteger("mm_level");
					if (cheap.size() > 0) {
						if (cheap.containsKey(Mylevel)) {
							zhekou = Double.valueOf(cheap.get(Mylevel)[1]);
						}
					}
					data.get(0).put("mm_discount", zhekou + "");
				}

				if (data != null && data.size() > 0) {
					int level = data.get(0).getAsInteger("mm_level");
					add_type.setTag(level);
					getMemberType(dh, level);
					convetDate(data.get(0).getAsString("mm_birthday"));
					// This local item shadows the field. The "item" flag tells setViewContent
					// whether a non-empty remark was parsed into cRemake.
					String item = data.get(0).getAsString("mm_remark");
					logE("BasicFragment", "mm_remark = " + item);
					if (item != null && !item.equals("")) {
						bd.putBoolean("item", true);
						getJsonRemark(item);
					} else {
						bd.putBoolean("item", false);
					}
				}
				// The helper is released before returning, so nothing after this point in the task
				// may use dh.
				dbDestory(dh);
				bd.putInt("what", ASYNCTASK_LODING);
				break;
			case ASYNCTASK_SETTING_PREFERENCE:
				bd.putInt("what", ASYNCTASK_SETTING_PREFERENCE);
				break;
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			if (isDestroy || getActivity() == null) {
				return;
			}
			disimissLoding();
			removeLoading();
			// A bundle without "what", as returned when the fragment is already gone, maps to 0
			// and matches no case.
			int what = bundle.containsKey("what") ? bundle.getInt("what") : 0;
			switch (what) {
			
			case ASYNCTASK_LODING:
				setViewContent(bundle.containsKey("item") ? bundle.getBoolean("item") : false);
				// Only editing shows a balance, so only then is the query started, on its own
				// thread.
				if (MemberManager.isUpdate) {
					new OperatePost(QUERY_BALANCE).start();
				}
				break;
			}
		}
	}

	/**
	 * 
	 * @name getHttpOrderid
	 * @description 取得销售单号
	 * @retrun void
	 */
	public void getHttpOrderid() {
		// Returns at once. The number comes from getOrderidFromNetwork on a worker thread and
		// lands in sellOrder on the UI thread, and only when the result succeeded.
		if (isDestroy || getActivity() == null || getActivity().getApplicationContext() == null) {
			return;
		}
		logE("BasicFragment", "onSetOrderid");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResultClass rc = getOrderidFromNetwork();
				if (isDestroy || getActivity() == null || getActivity().getApplicationContext() == null) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy || getActivity() == null || getActivity().getApplicationContext() == null) {
							return;
						}
						removeLoading();
						if (rc != null && rc.result) {
							sellOrder = rc.mesg;
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 
	 * @name getOrderidFromNetwork
	 * @description 生成销售单号
	 */
	private ResultClass getOrderidFromNetwork() {
		// Always reports success, carrying the number produced by Function.getOrderNo.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = Function.getOrderNo();
		return rc;
	}

	/**
	 * 获取销售单号
	 */
	public String getOrderidShare() {
		// The key joins SP_KEY_ORDERID with merchant and store ids, e.g. merchant 3 and store 7
		// give "…SP_KEY_ORDERID_3_7". The method returns null when nothing is stored under it.
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity().getApplicationContext());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
		return sp.read(key, null);
	}

	/**
	 * 设置销售单号
	 */
	public Boolean setOrderidShare(String buyno, Boolean isRemove) {
		logE(buyno, "dsf" + isRemove);
		// An empty number is refused unless isRemove is true, in which case the given value is
		// written over the stored one.
		if (!isRemove && buyno.equals("")) {
			return false;
		}
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity().getApplicationContext());
		logE("BasicFragment", "dsf");
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
		logE("BasicFragment", "key" + key);
		logE("BasicFragment", "buyno" + buyno);
		return sp.insert(key, buyno);
	}

	/** 销售单号 */
	public final String SP_KEY_ORDERID = "com.solritro.food.pages.MemberOperate.SP_KEY_ORDERID";
	/** 订单号 */
	public String sellOrder = "";

	/** 取得销售单号 */
	public String getOrderid() {
		logE("BasicFragment", "onSetOrderid_OK");
		return sellOrder;
	}

	/**
	 * Opens the member-type picker, reusing an existing one. The passed fragment is replaced in
	 * both branches, and the pick returns to initSelectValues under MemberADDType.ADD_TYPE.
	 */
	private void addType(Fragment fragment, Bundle args) {
		if (((WindowActivity) getActivity()).hasFragment("MemberADDType")) {
			fragment = ((WindowActivity) getActivity()).getFragment("MemberADDType");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "MemberADDType");
			fragment = new MemberADDType();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Opens the period picker, reusing an existing one; the pick returns to initSelectValues under
	 * MemberADDPeriod.ADD_PERIOD.
	 */
	private void addScheul(Fragment fragment, Bundle args) {
		if (((WindowActivity) getActivity()).hasFragment("MemberADDPeriod")) {
			fragment = ((WindowActivity) getActivity()).getFragment("MemberADDPeriod");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "MemberADDPeriod");
			fragment = new MemberADDPeriod();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Puts the loaded card, name and valid score into args, which reach only a newly created score
	 * manager. The returned delta is applied in initSelectValues. Needs data to be loaded.
	 */
	private void adjustScore(Fragment fragment, Bundle args) {
		args.putString("mmcardNo", data.get(0).getAsString("mm_cardno"));
		args.putString("mmName", data.get(0).getAsString("mm_member"));
		args.putString("mmScore", data.get(0).getAsString("mm_validscore"));
		if (((WindowActivity) getActivity()).hasFragment("MemberScoreManager")) {
			fragment = ((WindowActivity) getActivity()).getFragment("MemberScoreManager");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "MemberScoreManager");
			fragment = new MemberScoreManager();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Opens the age-range picker, reusing an existing one; the pick returns to initSelectValues
	 * under MemberADDAge.ADD_AGE.
	 */
	private void addAge(Fragment fragment, Bundle args) {
		if (((WindowActivity) getActivity()).hasFragment("MemberADDAge")) {
			fragment = ((WindowActivity) getActivity()).getFragment("MemberADDAge");
		} else {
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", "MemberOperate");
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "MemberADDAge");
			fragment = new MemberADDAge();
			fragment.setArguments(args);
		}
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Dispatches a picker result on its replace key. An empty pick clears the text but leaves the
	 * earlier tag in place. A score-manager result adds its delta to the loaded valid score, so
	 * 120 with a delta of -20 shows 100. The change is saved only by the next save. Clearing the
	 * bundle stops the same result from being applied twice.
	 */
	private void initSelectValues(Bundle bundle) {
		if (bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY")) {
			String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
			if (replace.equals("MemberADDType")) {
				if (bundle.containsKey(MemberADDType.ADD_TYPE)) {
					String type = bundle.getString(MemberADDType.ADD_TYPE);
					if (!("").equals(type)) {
						add_type.setTag(bundle.getInt("MemberADDType"));
						logE("舆", add_type.getTag().toString());
					}
					add_type.setText(type);
				}
			} else if (replace.equals("MemberADDPeriod")) {
				if (bundle.containsKey(MemberADDPeriod.ADD_PERIOD)) {
					String period = bundle.getString(MemberADDPeriod.ADD_PERIOD);
					if (!("").equals(period)) {
						add_scheul.setTag(bundle.getInt("MemberADDPeriod"));
					}
					add_scheul.setText(period);
				}
			} else if (replace.equals("MemberADDAge")) {
				if (bundle.containsKey(MemberADDAge.ADD_AGE)) {
					String age = bundle.getString(MemberADDAge.ADD_AGE);
					if (!("").equals(age)) {
						add_age.setTag(bundle.getInt("MemberADDPeriod"));
					}
					add_age.setText(age);
				}
			} else if (replace.equals("PrinterSetting")) {
				contentPrinter(UserAuth.getPrinterReset(), 800);
			}

			else if (replace.equals("MemberScoreManager")) {
				if (bundle.containsKey("MemberScoreManager")) {
					adjust_mesg = bundle.getString(MemberScoreManager.ADD_TYPE);
					int numScore = bundle.getInt("MemberScoreManager");
					numScore = numScore + data.get(0).getAsInteger("mm_validscore");
					update_score_tv.setText(numScore + "");
				}
			}
			bundle.clear();
		}

	}

	/**
	 * Shows the basic-info tab and swaps the two tab buttons' pressed and released backgrounds.
	 */
	@SuppressLint("NewApi")
	private void showLeft() {
		leftLayout.setVisibility(View.VISIBLE);
		rightLayout.setVisibility(View.GONE);
		leftBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.basicinfo_left_down));
		rightBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.basicinfo_right_up));
	}

	@SuppressLint("NewApi")
	private void showRight() {
		rightLayout.setVisibility(View.VISIBLE);
		leftLayout.setVisibility(View.GONE);
		rightBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.basicinfo_right_down));
		leftBtn.setBackground(getActivity().getResources().getDrawable(R.drawable.basicinfo_left_up));

	}

	/**
	 * Resetting item makes getRemark rebuild the preferences from the current fields. Validation
	 * shows its own tip and stops the save. Only after the operator confirms does the loading
	 * overlay appear and the save thread start.
	 */
	private void finishs() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		item = null;
		getRemark();
		if (ValidValue()) {
			getLevel();
			mPrompt = new Prompt(getActivity(), leftBtn)
					.setSureButton(getResources().getString(R.string.sure), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!MemberManager.isUpdate) {
								showLoding("正在新增");
							} else {
								showLoding("正在修改");
							}
							new OperatePost(MEMBER_ADD).start();
						}
					}).setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("请确认是否要" + (MemberManager.isUpdate ? "编辑会员信息" : "新增会员")).show();
		}
	}

	/**
	 * Worker thread that runs MemberAdd for MEMBER_ADD or queryBalance for QUERY_BALANCE; any
	 * other state does nothing.
	 */
	private class OperatePost extends Thread {
		int state = 0;

		public OperatePost(int state) {
			this.state = state;
		}

		@Override
		public void run() {
			if (isDestroy || getActivity() == null) {
				return;
			}
			switch (state) {
			case MEMBER_ADD:
				MemberAdd();
				break;
			case QUERY_BALANCE:
				queryBalance();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 会员积分有变动时新增积分流水
	 */
	private boolean insertIntegralWater(SQLiteDatabase db) {
		if (isDestroy || getActivity() == null) {
			return false;
		}
		String scoreStr = update_score_tv.getText().toString().trim();
		int nowScore = 0;
		if (ValidData.validInt("" + scoreStr)) {
			nowScore = Integer.valueOf(scoreStr);
		}
		int integral;
		int accumulation;
		if (data.get(0).getAsInteger("mm_validscore") == nowScore) {
			return true;
		}

		ContentValues values = IntegralWater.getInsertContentValues();
		String time = Function.getDateTime(0, null);
		values.put("iw_validtime", time);
		values.put("iw_addtime", time);
		values.put("iw_cardno", add_card.getText().toString());
		if (data.get(0).getAsInteger("mm_validscore") < nowScore) {
			integral = nowScore - data.get(0).getAsInteger("mm_validscore");
			accumulation = data.get(0).getAsInteger("mm_totalscore") + integral;
			values.put("iw_watertype", 4);
		} else {
			integral = data.get(0).getAsInteger("mm_validscore") - nowScore;
			accumulation = data.get(0).getAsInteger("mm_totalscore");
			values.put("iw_watertype", 5);
		}
		values.put("iw_accumulation", accumulation);
		values.put("iw_integral", integral);
		values.put("iw_remark", adjust_mesg);
		// 新增积分流水
		Boolean inserted = IntegralWater.insert(db, values);
		values.clear();
		return inserted;
	}

	/**
	 * Writes the form into the local member table, returning false when the fragment is gone or
	 * the login is invalid. A card number issued by the server wins over the field's text. An edit
	 * always overwrites mm_validscore, with 0 for non-numeric text, and raises mm_totalscore only
	 * when the score went up. This matches the accumulation rule in insertIntegralWater.
	 */
	private boolean MemberLocalSql(SQLiteDatabase db, boolean isAdd) {
		if (isDestroy || getActivity() == null) {
			return false;
		}
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		int Merchantid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		boolean saved = false;
		ContentValues values = new ContentValues();
		logE("ValidType()ValidType()", getLevel() + "");
		values.put("mm_level", getLevel());
		if (jsonCardno != null && !jsonCardno.equals("")) {
			values.put("mm_cardno", jsonCardno);
		} else {
			values.put("mm_cardno", add_card.getText().toString().trim());
		}
		String name = add_name.getText().toString().trim();
		values.put("mm_member", name);
		values.put("mm_contact", name);
		values.put("mm_mobile", add_phone.getText().toString().trim());
		if (add_sex.getText().toString().trim().equals("女")) {
			values.put("mm_sex", 1);
		} else {
			values.put("mm_sex", 0);
		}
		if (birRemind.isChecked()) {
			values.put("mm_happybirthday_tips", 1);
		} else {
			values.put("mm_happybirthday_tips", 0);
		}
		if (JsonFreshTime != null && !JsonFreshTime.equals("")) {
			values.put("mm_freshtime", JsonFreshTime);
		}
		values.put("mm_birthday", getBir());
		values.put("mm_remark", getRemark());
		// isAdd selects add (true) or edit (false). Only an add writes merchant, store, operator,
		// zeroed scores and the timestamps.
		if (isAdd) {// 新增会员
			String time = Function.getDateTime(0, null);
			values.put("mm_merchantid", Merchantid);
			values.put("mm_storeid", storeid);
			values.put("mm_operuser", UserAuth.getLoginInfo().getString("user"));
			values.put("mm_valid", 1);
			values.put("mm_totalscore", 0);
			values.put("mm_validscore", 0);
			values.put("mm_effective", time);
			values.put("mm_expiration", "0000-00-00 00:00:00");
			values.put("mm_phone", "");
			values.put("mm_email", "");
			values.put("mm_zipcode", "");
			values.put("mm_address", "");
			values.put("mm_idtype", 0);
			values.put("mm_idno", "");
			values.put("mm_addtime", time);
			
			saved = MerchantMember.insert(db, values);
		} else {// 修改会员
			int score = 0;
			String scoreStr = update_score_tv.getText().toString().trim();
			int nowScore = 0;
			if (ValidData.validInt("" + scoreStr)) {
				nowScore = Integer.valueOf(scoreStr);
				// 更新会员积分
				if (data.get(0).getAsInteger("mm_validscore") < nowScore) {
					score = nowScore - data.get(0).getAsInteger("mm_validscore");
					values.put("mm_totalscore", data.get(0).getAsInteger("mm_totalscore") + score);
				}
			}
			values.put("mm_validscore", nowScore);
			int id = data.get(0).getAsInteger("mm_id");
			logE("valuesvalues", values.toString());
			// Edits are keyed by the loaded row's mm_id, not by card number.
			saved = MerchantMember.updateById(db, values, id);
		}
		values.clear();
		return saved;
	}

	/**
	 * Asks the server for the account balance. Operator, merchant, store, card and mobile come
	 * from the loaded member, and only the device id comes from the login. A reply of "[{}]" keeps
	 * the balance at "0"; otherwise mc_balance of the first array element is used. On failure the
	 * prompt offers a retry, which starts another QUERY_BALANCE thread.
	 */
	private void queryBalance() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		String balance = "0";
		Map<String, Object> map = new HashMap<String, Object>();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");

		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", data.get(0).getAsString("mm_operuser"));
		map.put("deviceid", mDeviceid);
		map.put("merchantid", data.get(0).getAsInteger("mm_merchantid"));
		map.put("storeid", data.get(0).getAsInteger("mm_storeid"));
		map.put("cardno", data.get(0).getAsString("mm_cardno").trim());
		map.put("mobile", data.get(0).getAsString("mm_mobile").trim());
		Log.e("cff", "手机号码1=" + add_phone.getText().toString().trim());

		logE("cff", "queryMemberaccount map = " + map);
		String act = "queryMemberaccount";
		// The sign covers the action name and the same map that getP serialises, so both must be
		// built from the finished map.
		String sign = Function.getSign(act, map);
		String p = Function.getP(map);
		String temp = getPostParam(act, p, sign);

		this.result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		if (isDestroy || getActivity() == null) {
			return;
		}
		logE("cff", "queryMemberaccount result = " + Arrays.toString(result));
		final ResultClass rc = new ResultClass();
		// Status "0" means the post never reached the server, and element 1 is not read in that
		// case.
		int httpStatus = Integer.valueOf(result[0]).intValue();
		if (httpStatus == 0) {
			rc.result = false;
			rc.mesg = "查询会员余额失败";
		} else {
			final Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			if (state != 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced with a default so the prompt always has
				// text.
				rc.mesg = rc.mesg.equals("") ? "查询会员余额失败,数据格式错误." : rc.mesg;
			} else {
				rc.result = true;
				Log.e("cff", "result.mesg=" + http.getString("mesg"));
				try {
					if (!http.getString("mesg").equals("[{}]")) {
						JSONArray array = new JSONArray(http.getString("mesg"));
						balance = array.getJSONObject(0).getString("mc_balance");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (isDestroy || getActivity() == null) {
			return;
		}

		final Boolean result = rc.result;
		final String mesg = rc.mesg;
		final String balances = balance;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy || getActivity() == null) {
					return;
				}
				disimissLoding();
				removeLoading();
				if (result) {
					if (data != null && data.size() > 0) {
						// The balance is cached in data[0] as a Double and shown with two
						// decimals, so "35.5" shows as "￥35.50".
						data.get(0).put("balance", Double.valueOf(balances));
					}
					member_balance.setText("￥" + new DecimalFormat("0.00").format(Double.valueOf(balances)));
				} else {
					mPrompt = new Prompt(getActivity(), leftBtn)
							.setSureButton(getResources().getString(R.string.yes), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (MemberManager.isUpdate) {
										showLoding("查询会员余额");
										new OperatePost(QUERY_BALANCE).start();
									}
								}
							}).setCloseButton(getResources().getString(R.string.close), null)
							.setText(mesg + ",点击查询再次为您获取。").show();
				}
			}

		});

	}

	/**
	 * Builds the upper-case key map for the server and posts "addMember" for a new member or
	 * "chgMemberInfo" for an edit. After a server success it repeats the change in the local
	 * database. On full success it finishes the activity with RESULT_OK and "state" "OK".
	 * Otherwise it shows the failure message and leaves the form open.
	 */
	private void MemberAdd() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		int sex;
		String scoreStr = update_score_tv.getText().toString().trim();
		String cardno;
		if (add_sex.getText().toString().trim().equals("女")) {
			sex = 1;
		} else {
			sex = 0;
		}
		String remark = getRemark();
		Map<String, Object> map = new HashMap<String, Object>();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		Bundle userBundle = UserAuth.getLoginInfo();
		int merchantid = userBundle.getInt("merchantid");
		String oper = userBundle.getString("user");
		String mDeviceid = userBundle.getString("deviceid");
		int storeid = userBundle.getInt("storeid");

		// An empty card field sends Function.getDateTime(3) as the card. The local row later uses
		// the mm_cardno the server returns instead.
		if (((add_card.getText().toString().trim()).equals(""))) {
			cardno = Function.getDateTime(3);
		} else {
			cardno = add_card.getText().toString().trim();
		}
		String name = add_name.getText().toString().trim();

		map.put("APPVERSION", versioncode + "_" + versionname);
		map.put("APPOS", "android_pad_food");

		map.put("OPER", oper);
		map.put("DEVICEID", mDeviceid);

		map.put("MM_MERCHANTID", merchantid);
		map.put("MM_STOREID", storeid);
		map.put("MM_OPERUSER", oper);
		map.put("MM_MEMBER", name);
		map.put("MM_CONTACT", name);
		map.put("MM_SEX", sex);
		map.put("MM_MOBILE", add_phone.getText().toString().trim());
		map.put("MM_CARDNO", cardno);
		map.put("MM_PHONE", "");
		map.put("MM_EMAIL", "");
		map.put("MM_ZIPCODE", "");
		map.put("MM_ADDRESS", "");
		map.put("MM_IDTYPE", 0);
		map.put("MM_IDNO", "");
		map.put("MM_BIRTHDAY", getBir());
		map.put("MM_LEVEL", getLevel());
		Log.e("MM_LEVEL", "MM_LEVEL=" + getLevel());
		map.put("MM_VALID", 1);
		map.put("MM_EFFECTIVE", Function.getDateTime(0));
		map.put("MM_EXPIRATION", "0000-00-00 00:00:00");
		map.put("MM_REMARK", remark);
		int score;

		if (birRemind.isChecked()) {
			map.put("MM_HAPPYBIRTHDAY_TIPS", 1);
		} else {
			map.put("MM_HAPPYBIRTHDAY_TIPS", 0);
		}

		// A new member starts with zero scores. An edit sends scores only when the score text is a
		// valid integer, and otherwise leaves both score keys out.
		if (!MemberManager.isUpdate) {
			map.put("MM_TOTALSCORE", 0);
			map.put("MM_VALIDSCORE", 0);
			logE("BasicFragment", "MemberAdd map = " + map);
			String act = "addMember";
			String sign = Function.getSign(act, map);
			String p = Function.getP(map);
			String temp = getPostParam(act, p, sign);
			logE("BasicFragment", "MemberAdd temp = " + temp);
			this.result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		} else {
			int nowScore = 0;
			if (ValidData.validInt("" + scoreStr)) {
				nowScore = Integer.valueOf(scoreStr);
				// 更新会员积分
				if (data != null && data.size() > 0 && data.get(0).getAsInteger("mm_validscore") < nowScore) {
					score = nowScore - data.get(0).getAsInteger("mm_validscore");
					map.put("MM_TOTALSCORE", data.get(0).getAsInteger("mm_totalscore") + score);
					map.put("MM_VALIDSCORE", nowScore);
				} else {
					if (data != null && data.size() > 0) {
						map.put("MM_TOTALSCORE", data.get(0).getAsInteger("mm_totalscore"));
					} else {
						map.put("MM_TOTALSCORE", 0);
					}
					map.put("MM_VALIDSCORE", nowScore);
				}
			}
			map.put("MM_OPTYPE", 0);
			String act = "chgMemberInfo";
			String sign = Function.getSign(act, map);
			String p = Function.getP(map);
			String temp = getPostParam(act, p, sign);
			logE("BasicFragment", "MemberAdd temp = " + temp);
			this.result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, temp);
		}

		if (isDestroy || getActivity() == null) {
			return;
		}
		final ResultClass rc = new ResultClass();
		int httpStatus = Integer.valueOf(result[0]).intValue();
		if (httpStatus == 0) {
			rc.result = false;
			rc.mesg = MemberManager.isUpdate ? "编辑失败(连接失败)" : "新增会员失败(连接失败)";
		} else {
			final Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			if (state != 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				rc.mesg = rc.mesg.equals("") ? (MemberManager.isUpdate ? "编辑会员信息失败,数据格式错误." : "新增会员失败,数据格式错误.")
						: rc.mesg;
			} else {
				boolean r;
				if (!MemberManager.isUpdate) {
					// Only when the card field was empty is the server's reply parsed for the
					// issued mm_cardno and freshtime, which MemberLocalSql then uses.
					if (add_card.getText().toString().trim().equals("")) {
						JSONObject obj;
						try {
							obj = new JSONObject(http.getString("mesg"));
							jsonCardno = obj.getString("mm_cardno");
							if(obj.has("freshtime")){
								JsonFreshTime = obj.getString("freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					DatabaseHelper dh = getDh();
					r = MemberLocalSql(dh.getDb(), true); // 新增
					dbDestory(dh);
					if (!r) {
						rc.result = false;
						rc.mesg = "云端新增会员成功，本地保存会员信息失败。";
					} else {
						rc.result = true;
						rc.mesg = "新增会员成功";
					}
				} else {
					// "" when the reply has no freshtime, which makes MemberLocalSql leave
					// mm_freshtime alone.
					JsonFreshTime = getJsonFreshTime(http.getString("mesg"));
					DatabaseHelper dh = getDh();
					// The local update and the score-flow row commit together: the transaction is
					// marked successful only when both return true, so a failed flow insert also
					// undoes the member update.
					dh.getDb().beginTransaction();
					r = MemberLocalSql(dh.getDb(), false); // 编辑
					// 修改成功后新增积分流水
					if (r) {
						r = insertIntegralWater(dh.getDb());
					}
					if (r) {
						dh.getDb().setTransactionSuccessful();
					}
					dh.getDb().endTransaction();
					dbDestory(dh);
					// At this point the server already accepted the change, so the message tells
					// the operator that only the local copy failed.
					if (!r) {
						rc.result = false;
						rc.mesg = "云端编辑会员信息成功，本地保存会员信息失败。";
					} else {
						rc.result = true;
						rc.mesg = "编辑会员信息成功";
					}
				}
			}
		}
		if (isDestroy || getActivity() == null) {
			return;
		}

		final Boolean result = rc.result;
		final String mesg = rc.mesg;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDestroy || getActivity() == null) {
					return;
				}
				disimissLoding();
				removeLoading();
				if (result) {
					showTips(mesg);
					Intent intent = new Intent();
					intent.putExtra("state", "OK");
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
				} else {
					mPrompt = new Prompt(getActivity(), leftBtn)
							.setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
				}
			}

		});
	}

	/**
	 * Maps the displayed type name back to its level by scanning MemberType.CATEGORY, taking the
	 * first entry whose name matches exactly. It returns 0 when no name matches. The tag stored on
	 * add_type is not consulted.
	 */
	private int getLevel() {
		String membertype = add_type.getText().toString().trim();
		int type = 0;
		Iterator<Map.Entry<Integer, String>> entries = com.solritro.food.pages.sql.MemberType.CATEGORY.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<Integer, String> entry = entries.next();
			if (entry.getValue().equals(membertype)) {
				Log.e("cff", "返回的等级为:" + String.valueOf(entry.getKey()));
				type = entry.getKey();
				break;
			}
		}
		return type;
	}

	/**
	 * 例：act=queryUserList&p={"default":2,"merchantid":"1","storeid":"1"}&sign=3803e2418a6563b8960289367fbdbb6b
	 */
	private String getPostParam(String act, String p, String sign) {

		// Gives e.g. "act=addMember&p=…&sign=…&r=0.42…"; the random r makes every request body
		// differ.
		return ("act=" + act + "" + "&p=" + p + "&sign=" + sign + "&r=" + Math.random());
	}

	public String getRemark() {
		// The remark JSON is built only while item is null. finishs clears it, so each save builds
		// it from what the window holds then, and the save's later calls return that string.
		if (item == null) {

			try {
				// Seven [index, key, value] triples in fixed order 1 to 7: style, color, size,
				// schul, age, post, msg. msg is "1" or "0" from the reminder box. The keys match
				// those setViewContent reads back from cRemake.
				JSONArray jsonArr = new JSONArray();
				JSONArray ja = new JSONArray();
				ja.put(0, "1");
				ja.put(1, "style");
				ja.put(2, "" + add_style.getText().toString().trim());
				jsonArr.put(0, ja);
				JSONArray ja1 = new JSONArray();
				ja1.put(0, "2");
				ja1.put(1, "color");
				ja1.put(2, "" + add_color.getText().toString().trim());
				jsonArr.put(1, ja1);
				JSONArray ja2 = new JSONArray();
				ja2.put(0, "3");
				ja2.put(1, "size");
				ja2.put(2, "" + add_size.getText().toString().trim());
				jsonArr.put(2, ja2);
				JSONArray ja3 = new JSONArray();
				ja3.put(0, "4");
				ja3.put(1, "schul");
				ja3.put(2, "" + add_scheul.getText().toString().trim());
				jsonArr.put(3, ja3);

				JSONArray ja4 = new JSONArray();
				ja4.put(0, "5");
				ja4.put(1, "age");
				ja4.put(2, "" + add_age.getText().toString().trim());
				jsonArr.put(4, ja4);

				JSONArray ja5 = new JSONArray();
				ja5.put(0, "6");
				ja5.put(1, "post");
				ja5.put(2, "" + add_post.getText().toString().trim());
				jsonArr.put(5, ja5);

				JSONArray ja6 = new JSONArray();
				ja6.put(0, "7");
				ja6.put(1, "msg");
				ja6.put(2, "" + (birRemind.isChecked() ? 1 : 0));
				jsonArr.put(6, ja6);
				// Double quotes become single quotes, so a style of "A" stores as
				// [['1','style','A'],…,['7','msg','1']].
				item = jsonArr.toString().replace("\"", "'");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		logE("BasicFragment", "getRemark item = " + item);
		return item;
	}

	/** 获取生日"0000-00-00 00:00:00" */
	public String getBir() {
		mBir = add_birth.getText().toString().trim();
		if (mBir != null && !mBir.equals("") && mBir.length() > 5) {
			mBir = mBir.substring(0, 4) + "-" + mBir.substring(5, 7) + "-" + mBir.substring(8, 10);
		} else {
			mBir = "0000-00-00 00:00:00";
		}
		return mBir;
	}

	/**
	 * 
	 * @name ValidValue
	 * @description验证数据
	 */
	private boolean ValidValue() {
		boolean valid = false;
		if (add_type.getText().toString().trim().equals("")) {
			showTips("请选择会员类型！");
		} else if (add_name.getText().toString().trim().equals("")) {
			showTips("请输入会员姓名！");
		} else if (!ValidData.validCodeIndectChar(("" + add_name.getText().toString().trim()))) {
			showTips("会员姓名不能输入特殊字符");
		} else if (!ValidData.validMobile(add_phone.getText().toString().trim())) {
			showTips("请输入正确的手机号码");
		} else if (add_sex.getText().toString().trim().equals("")) {
			showTips("请选择会员性别！");
		} else if (!add_style.getText().toString().trim().equals("")
				&& (!ValidData.validCodeIndectChar(("" + add_style.getText().toString().trim())))) {
			showTips("款式不能输入特殊字符");
		} else if (!add_color.getText().toString().trim().equals("")
				&& (!ValidData.validCodeIndectChar(("" + add_color.getText().toString().trim())))) {
			showTips("颜色不能输入特殊字符");
		} else if (!add_size.getText().toString().trim().equals("")
				&& (!ValidData.validCodeIndectChar(("" + add_size.getText().toString().trim())))) {
			showTips("尺码不能输入特殊字符");
		} else if (!add_post.getText().toString().trim().equals("")
				&& !ValidData.validCodeIndectChar("" + add_post.getText().toString().trim())) {
			showTips("职业不能输入特殊字符");
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Creates the overlay over parent_layout once and reuses it, replacing only its text.
	 */
	private void showLoding(String mesg) {
		if (mLoading == null) {
			mLoading = new Loading(getActivity(), parent_layout);
		}
		mLoading.setText(mesg);
		mLoading.show();
	}

	private void disimissLoding() {
		if (mLoading != null) {
			mLoading.dismiss();
		}
	}

	/**
	 * 
	 * @name goAccount
	 * @description 支付
	 * @retrun void
	 */
	private void goAccount(View button, ContentValues member) {
		if (mRechargeAccounts != null && mRechargeAccounts.getIsShow()) {
			logE("BasicFragment", "我已经启动了");
			return;
		}
		String orderid = getOrderid();
		if (orderid == null || orderid.equals("")) {
			mPrompt = new Prompt(getActivity(), leftBtn)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mLoading = new Loading(getActivity(), leftBtn);
							mLoading.setText("正在获取");
							mLoading.show(false);
							Bundle args = new Bundle();
							args.putBoolean("show_result", true);
							args.putBoolean("go_account", true);
							getHttpOrderid();
						}
					}).setCloseButton(getResources().getString(R.string.cancel), null).setText("获取销售单号失败，确认重新获取?")
					.show();
			return;
		}
		mRechargeAccounts = new RechargeAccounts(getActivity(), (Button) button, MemberOperate.this);
		mRechargeAccounts.connetPrinter();
		mRechargeAccounts.setIsClassFlag(true);
		mRechargeAccounts.setIsShow(true);
		mRechargeAccounts.setOrderid(orderid);
		mRechargeAccounts.setResultClass(new ResultClass());
		mRechargeAccounts.setMember(member);
		mRechargeAccounts.open();// 点击支付
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9 && data != null) { // 支付
			logE("onActivityResult+返回", String.valueOf(data.getExtras()));
			onYeahkaPayReturn(data == null ? null : data.getExtras());
		} else if (requestCode == 7) {
			if (mRechargeAccounts != null) {
				mRechargeAccounts.setPayInfo();
			}
		} else if (requestCode == 6) {
			if (!isDestroy) {
				mRechargeAccounts.contentPrinter(UserAuth.getPrinterReset(), 800);
			}
		}
	}

	/**
	 * A null bundle counts as a failed payment. Each returned key that is present is copied into
	 * the map; openpos_sign is left out because it is the signature under test. The sign computed
	 * with the pay key is compared in upper case.
	 */
	public void onYeahkaPayReturn(Bundle bundle) {
		logE("BasicFragment", "onYeahkaPayReturn bundle = " + bundle);
		if (bundle == null) {
			mRechargeAccounts.showSalesResult(getResources().getString(R.string.sales_pay_fail));
		} else {
			String user_name, match_id, match_name, match_order_id, batch_id, transaction_time, reference_id, bank_name,
					terminal_id, bank_no, pay_amount, screen_show_type, client_order_id, client_content, openpos_sign,
					error_code, pay_type;
			user_name = bundle.containsKey("user_name") ? bundle.getString("user_name") : "";
			match_id = bundle.containsKey("match_id") ? bundle.getString("match_id") : "";
			match_name = bundle.containsKey("match_name") ? bundle.getString("match_name") : "";
			match_order_id = bundle.containsKey("match_order_id") ? bundle.getString("match_order_id") : "";
			batch_id = bundle.containsKey("batch_id") ? bundle.getString("batch_id") : "";
			transaction_time = bundle.containsKey("transaction_time") ? bundle.getString("transaction_time") : "";
			reference_id = bundle.containsKey("reference_id") ? bundle.getString("reference_id") : "";
			bank_name = bundle.containsKey("bank_name") ? bundle.getString("bank_name") : "";
			terminal_id = bundle.containsKey("terminal_id") ? bundle.getString("terminal_id") : "";
			bank_no = bundle.containsKey("bank_no") ? bundle.getString("bank_no") : "";
			pay_amount = bundle.containsKey("pay_amount") ? bundle.getString("pay_amount") : "";
			screen_show_type = bundle.containsKey("screen_show_type") ? bundle.getString("screen_show_type") : "";
			client_order_id = bundle.containsKey("client_order_id") ? bundle.getString("client_order_id") : "";
			client_content = bundle.containsKey("client_content") ? bundle.getString("client_content") : "";
			openpos_sign = bundle.containsKey("openpos_sign") ? bundle.getString("openpos_sign") : "";
			error_code = bundle.containsKey("error_code") ? bundle.getString("error_code") : "";
			pay_type = bundle.containsKey("pay_type") ? bundle.getString("pay_type") : "";

			Map<String, String> map = new HashMap<String, String>();
			if (bundle.containsKey("user_name")) {
				map.put("user_name", user_name);
			}
			if (bundle.containsKey("match_id")) {
				map.put("match_id", match_id);
			}
			if (bundle.containsKey("match_name")) {
				map.put("match_name", match_name);
			}
			if (bundle.containsKey("match_order_id")) {
				map.put("match_order_id", match_order_id);
			}
			if (bundle.containsKey("batch_id")) {
				map.put("batch_id", batch_id);
			}
			if (bundle.containsKey("transaction_time")) {
				map.put("transaction_time", transaction_time);
			}
			if (bundle.containsKey("reference_id")) {
				map.put("reference_id", reference_id);
			}
			if (bundle.containsKey("terminal_id")) {
				map.put("terminal_id", terminal_id);
			}
			if (bundle.containsKey("bank_name")) {
				map.put("bank_name", bank_name);
			}
			if (bundle.containsKey("bank_no")) {
				map.put("bank_no", bank_no);
			}
			if (bundle.containsKey("pay_amount")) {
				map.put("pay_amount", pay_amount);
			}
			if (bundle.containsKey("screen_show_type")) {
				map.put("screen_show_type", screen_show_type);
			}
			if (bundle.containsKey("client_order_id")) {
				map.put("client_order_id", client_order_id);
			}
			if (bundle.containsKey("client_content")) {
				map.put("client_content", client_content);
			}
			if (bundle.containsKey("error_code")) {
				map.put("error_code", error_code);
			}
			if (bundle.containsKey("pay_type")) {
				map.put("pay_type", pay_type);
			}

			logE("BasicFragment", "onActivityResult map = " + map);
			// The key from UserAuth.getLeshuaInfo replaces this literal only when
			// UserAuth.validLeShuaInfo holds.
			String payKey = "YOUR_PAY_KEY";
			if (UserAuth.validLeShuaInfo()) {
				Bundle leshuaInfo = UserAuth.getLeshuaInfo();
				payKey = leshuaInfo.getString("paykey");
			}
			String sign = Function.getPayAppResSign(map, payKey).toUpperCase();
			Log.e("BasicFragment", "onActivityResult sign = " + sign);
			Log.e("BasicFragment", "onActivityResult openpos_sign = " + openpos_sign);
			if (mRechargeAccounts != null) {
				// Success needs all three: error_code "0", a non-empty client order id and a
				// matching signature. Anything else is shown as a failed payment.
				if (error_code.equals("0") && !client_order_id.equals("") && openpos_sign.toUpperCase().equals(sign)) {
					// 支付成功
					mRechargeAccounts.updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
				} else {
					// 支付失败
					mRechargeAccounts.showSalesResult(getResources().getString(R.string.sales_pay_fail));
				}
			}
		}
	}

	@Override
	public void onBackClick() {
		if (DateFrg != null) {
			DateFrg = null;
		}
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		if (DateFrg != null) {
			DateFrg = null;
		}
		finishs();
	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		if (!MemberManager.isUpdate) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.member_lv_add));
		} else {
			if (getArguments().containsKey("isStoreid")) {
				if (!getArguments().getBoolean("isStoreid")) {
					((Button) getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.GONE);
					((TextView) getActivity().findViewById(R.id.windowTop_center))
							.setText(getResources().getString(R.string.MemberEdit_title_detail));
				} else {
					((TextView) getActivity().findViewById(R.id.windowTop_center))
							.setText(getResources().getString(R.string.MemberEdit_title));
				}
			}
		}
	}

	@Override
	public String getClassName() {
		return "MemberOperate";
	}

	@Override
	public void onFinishClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		if (DateFrg != null) {
			DateFrg = null;
		}
		finishs();
	}

	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy || getActivity() == null) {
			return;
		}
		initSelectValues(bundle);

	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
		System.gc();
	}

	/**
	 * Every click first closes the soft keyboard, then acts by view id.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy || getActivity() == null) {
				return;
			}
			Fragment fragment = null;
			Bundle args = new Bundle();
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.member_add_left:
				// 基本信息
				showLeft();
				break;
			case R.id.member_add_right:
				// 偏好信息
				showRight();
				break;
			case R.id.tv_obtain_card_num:
				// 获得会员卡号啊
				add_card.setText(Function.getMemNo("", 0)+ "");
				break;
			case R.id.member_add_recharge:
				// 充值
				if (isDestroy || getActivity() == null) {
					return;
				}

				// Recharge needs a loaded member. The payment window is anchored to rightBtn, and
				// the member row carries the mm_discount set by the load task.
				if (data != null && data.size() > 0) {
					logE("BasicFragmentcase R.id.member_add_recharge:",data.get(0).toString());
					goAccount(rightBtn, data.get(0));
				}
				break;

			case R.id.member_query_recharge:
				// 查询充值
				isClickRecharge = true;
				connetPrinter();
				break;
			case R.id.member_add_type:
				addType(fragment, args);
				break;
			case R.id.member_add_ll_sex:
				// 性别
				if (add_sex.getText().toString().trim().equals("男")) {
					add_sex.setText("女");
				} else {
					add_sex.setText("男");
				}
				break;
			case R.id.member_add_birth:
				// 出生年月
				if (DateFrg == null) {
					DateFrg = new DatePickerFragments(getActivity(), add_birth);
				} else {
					DateFrg.dismiss();
				}
				DateFrg.show(getFragmentManager(), "member");
				break;
			case R.id.member_update_adjust:
				// 会员积分管理
				adjustScore(fragment, args);
				break;
			case R.id.member_query_consumption:
				// 消费记录
				logE("BasicFragment", "sdfsdf");
				isClickRecharge = false;
				connetPrinter();

				break;
			case R.id.member_preference_scheul:
				addScheul(fragment, args);
				break;
			case R.id.member_preference_age:
				// 年龄段
				addAge(fragment, args);
				break;

			}
		}
	}
}

/*
 * Runs a screen for creating a distribution order that moves products from an outgoing store to an
 * incoming store. The outgoing store starts as the logged-in user's store, and the incoming store
 * is picked in a SelectShops fragment. Products are added or edited in PickingNewInput, and each
 * result comes back through setResults into mList and arrayList. Half a second after start-up the
 * mDelay handler fetches an initial order number on a background ThreadTask. Confirming runs
 * savePicking on another ThreadTask, then runOnUiThread shows the outcome or finishes the
 * activity, and every callback first checks isDestroy.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductPrepare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 新建配送单
 *
 */
public class PickingNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Also sent to child fragments as their CLASS_KEY, so the result bundles they return are
	 * routed back to setResults here.
	 */
	public static final String TAG = "PickingNew";

	public static int PAGE_WIDTH = 615;

	/**
	 * Message code for mDelay; receiving it starts a background fetch of the initial order number.
	 */
	private static final int DELAYRUN_WHAT_GETORDERNO = 1;

	/**
	 * Each key picks both the background work in the ThreadTask constructor and the matching UI
	 * handling in runOnUiThread.
	 */
	private static final int ASYNCTASK_KEY_GETORDERNO = 1;
	private static final int ASYNCTASK_KEY_CONFIRM = 2;

	/**
	 * Key in the fetch task's args Bundle; when true, the fetch result is shown to the user. The
	 * automatic fetch at start-up passes null args, so it stays silent.
	 */
	private final String KEY_ISTIPS_GET_ORDERNO_RS = "isTipsGetOrdernoResult";
	/**
	 * Set to true in the result Intent's "bundle" extra when the order is saved, and returned with
	 * RESULT_OK to the calling activity.
	 */
	public static final String PARAMS_CONFIRM = "com.solritro.food.pages.PickingNew.CONFIRM";

	private ListView vList;				// 商品列表组件
	private EditText vInshop;			// 配入店铺组件
	private TextView vOutshop;			// 配出店铺组件
	private Button vNext;				// 下一步组建
	private ListAdapter mAdater;		// 商品列表适配器
	private List<ContentValues> mList;	// 商品列表数据
	/**
	 * Filled with one SN for each newly added product in setResults, and one matching entry is
	 * removed on delete. Handed to PickingNewInput as "ArrayListCode".
	 */
	private ArrayList<String> arrayList;	// 新建配送单时已使用的商品SN码

	/**
	 * Zero means no incoming store has been chosen; onConfirmClick rejects any value <= 0.
	 */
	private int mInStoreId = 0;					// 配入仓库ID
	private String mInStoreName = "";			// 配入仓库名称
	private String mInStoreAddress = "";		// 配入仓库地址
	private int mOutStoreId = 0;				// 配出仓库ID
	private String mOutStoreName = "";			// 配出仓库名称
	private String mOutStoreAddress = "";		// 配出仓库地址

	/**
	 * Set from rc.mesg when a fetch succeeds and set back to null after a successful save. Null or
	 * empty makes onConfirmClick offer a refetch instead of saving.
	 */
	private String mOrderid;					// 初始配送单号

	/**
	 * 初始化延迟消息处理
	 */
	private void initDelay() {
		// The handler is built during onActivityCreated, so handleMessage runs on the main thread.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				// The delayed message can arrive after the view is gone, so nothing starts once
				// isDestroy is set.
				if (!isDestroy) {

					switch(msg.what) {
						case DELAYRUN_WHAT_GETORDERNO :
							// 重新尝试从网络获取初始配送单号
							new ThreadTask(ASYNCTASK_KEY_GETORDERNO, null);

							break;

					}

				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_new, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cleared here because onDestroyView sets it to true, and the view can be created again
		// for the same fragment.
		isDestroy = false;

		// 初始化延迟消息处理
		initDelay();

		// 初始化页面
		initView();

		// 延迟0.5秒后从网络获取初始配送单号
		setDelayMessage(DELAYRUN_WHAT_GETORDERNO, 500);

	}


	/**
	 * 初始化页面
	 */
	private void initView() {
		// Views are found through the activity, which works because the fragment's layout is
		// attached by the time onActivityCreated runs.
		vList = (ListView) getActivity().findViewById(R.id.pickingNew_list);
		vInshop = (EditText) getActivity().findViewById(R.id.pickingNew_inshop);
		vOutshop = (TextView) getActivity().findViewById(R.id.pickingNew_outshop);
		vNext = (Button) getActivity().findViewById(R.id.pickingNew_next);

		// 设置配出店铺
		Bundle user = UserAuth.getLoginInfo();			// 获取登录人信息
		String storeName = "";
		// The store name is optional and stays empty when missing. The ID is read without a check,
		// and Bundle.getInt gives 0 when the key is absent, which onConfirmClick treats as not
		// chosen.
		if (user.containsKey("storename")) storeName = user.getString("storename");	// 登录人所属仓库名称
		mOutStoreId = user.getInt("storeid");			// 登录人所属仓库ID
		mOutStoreName = storeName;
		mOutStoreAddress = user.getString("storeAddress");

		// A non-null tag marks the outgoing store as chosen; the Next button checks it.
		vOutshop.setTag(mOutStoreId);
		vOutshop.setText(mOutStoreName);	// 显示所属仓库名称

		// 设置点击事件
		vInshop.setOnClickListener(new Clicks());
		vNext.setOnClickListener(new Clicks());

		// 设置标题
		onTitle();

	}

	/**
	 * 删除提示显示/隐藏
	 */
	private void showOrHideDeleteTips() {
		int visib = android.view.View.VISIBLE;
		// The delete tip is hidden when the list is null or empty, for example right after the
		// last row is removed.
		if (mList == null || mList.size() <= 0) visib = android.view.View.GONE;

		TextView text = (TextView) getActivity().findViewById(R.id.pickingNew_tips_delete);
		text.setVisibility(visib);
	}

	/**
	 * 商品列表设置数据
	 */
	private void setListAdapter() {
		// The adapter is created on the first refresh. Later calls only notify it, because it
		// reads mList directly.
		if (!isDestroy) {
			if(mAdater == null) {
			    mAdater = new ListAdapter(getActivity());
			    vList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}

		showOrHideDeleteTips();
	}


	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * 保存配送单
	 */
	private ResultClass savePicking() {
		// Runs on a ThreadTask background thread because the HTTP call blocks. rc starts as a
		// success, and each failure branch overwrites both result and mesg.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.sales_pay_success);	// 支付成功
		String submitFail = "出单失败";
		String postData = null;

		// 登录人资料
		Bundle user = UserAuth.getLoginInfo();

		// 提交单据商品列表
		JSONObject prod = null;

		// 组装提交数据
		JSONObject json = new JSONObject();
	    // Code and name are joined with an underscore; for example, 12 and "1.3" give "12_1.3".
	    int code = Function.getVersionCode(getActivity());	// 本地应用版本代码
	    String name = Function.getVersionName(getActivity());	// 本地应用版本名称
		try {
			json.put("APPVERSION", code + "_" + name);
			json.put("APPOS", "android_pad_food");
			json.put("OPER", user.getString("user"));
			json.put("DEVICEID", user.getString("deviceid"));
			json.put("PP_MERCHANTID", user.getInt("merchantid"));
			json.put("PP_STOREID", user.getInt("storeid"));
			json.put("PP_ORDERID", mOrderid);
			json.put("PP_TYPE", ProductPrepare.VALUE_TYPE_NEW);
			json.put("PP_APPLYUSER", user.getString("user"));
			json.put("PP_APPLY_STOREID", mInStoreId);		// 申请仓库ID
			json.put("PP_APPLY_STORENAME", mInStoreName);	// 申请仓库名称

			JSONArray jsonProduct = new JSONArray();	// 商品列表
			// A null mList throws here, which is caught below and turns into the "数据解析异常" message.
			int plen = mList.size();
			for (int i = 0; i < plen; i++) {
				ContentValues pproduct = mList.get(i);

				// 组装某一条商品资料
				prod = new JSONObject();

				// Appending "" turns a missing value into the text "null" rather than an absent
				// field.
				prod.put("PP_PRODCODE", pproduct.getAsString("pp_prodcode") + "");		// 商品货号
				prod.put("PP_PRODSN", pproduct.getAsString("pp_prodsn") + "");		// 商品SN码
				prod.put("PP_PRODNAME", pproduct.getAsString("pp_prodname") + "");	// 商品名称
				prod.put("PP_AMOUNT", pproduct.getAsDouble("pp_amount"));

				// The outgoing store is written on every product line, while the incoming store
				// goes only in the header.
				prod.put("PP_PREPARE_STOREID", mOutStoreId);		// 配出仓库ID
				prod.put("PP_PREPARE_STORENAME", mOutStoreName);	// 配出仓库名称
				prod.put("PP_PREPAREUSER", "");					// 配货人

				// 将某一条商品资料添加到商品列表
				jsonProduct.put(prod);

			}

			json.put("prod", jsonProduct);

			// Any of the three caught exceptions leaves postData null, and that leads to the
			// data-error branch further down.
			postData = json.toString();

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "savePicking JSONException");

			postData = null;
		} catch (NullPointerException e) {
			System.out.println("savePicking->NullPointerException " + e.getMessage());

			postData = null;
		} catch (IllegalStateException e) {
			System.out.println("savePicking->IllegalStateException " + e.getMessage());

			postData = null;
		}

		Log.e(TAG, "savePicking json = " + postData);

		if (postData != null) {

			// 请求网络执行
			String action = "applyGoods";	// 请求动作
			// The signature is computed over the raw JSON before URL encoding, so these two steps
			// must stay in this order.
			String sign = Function.getSign(action, postData);	// 签名

			try {
				// Every Java platform supports UTF-8, so the raw-JSON fallback is not reached in
				// practice.
				postData = URLEncoder.encode(postData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Get请求地址
			String urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, postData, sign);

			Log.e(TAG, "savePicking urlStr = " + urlStr);

			// 网络请求
			String[] result = HttpConnect.httpClientGet(urlStr);

			Log.e(TAG, "savePicking result = " + Arrays.toString(result));

			// If the page was destroyed during the request, the response is not parsed and rc
			// stays as it was initialised.
			if (!isDestroy) {
				//解析返回数据
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.e(TAG, "savePicking b = " + b);

				// 判断网络请求是否成功
				boolean check = true;
				int response = Integer.valueOf(result[0]).intValue();
				if (response != 1) {
					check = false;
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				}

				if (check) {
					// 判断执行结果是否成功
					Bundle http = JsonParser.parseHttpRes(result[1]);
					// A state of 1 means the server accepted the order. Any other state uses the
					// server message, and an empty one becomes "出单失败：数据格式错误".
					int state = http.getInt("state");
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);

					} else {
						Log.d(TAG, "savePicking mesg = " + http.getString("mesg"));

						// On success, the server's message replaces the default one.
						rc.mesg = http.getString("mesg");
					}
				}
			}

		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}

		return rc;

	}

	/**
	 * 选择配入仓库
	 */
	private void selectInshop() {
		// If the window activity already holds a SelectShops fragment, that instance is shown as
		// it is, with the arguments it was first given.
		Bundle b = new Bundle();
		Fragment fragment;
		if (((WindowActivity)getActivity()).hasFragment("SelectShops")) {
			fragment = ((WindowActivity)getActivity()).getFragment("SelectShops");
		} else {
			// CLASS_KEY makes results come back to this page, and REQID "inshop" is echoed back so
			// setResults takes the incoming-store branch.
			b.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
			b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");

			b.putBoolean("com.solritro.food.pages.SelectShops.PARAMS_SHOW_ALL", false);	// 仅显示连锁成员
			b.putString("com.solritro.food.pages.SelectShops.REQID", "inshop");

			fragment = new SelectShops();
			fragment.setArguments(b);
		}

		((WindowActivity)getActivity()).showFragment(fragment, false);
	}

	/**
	 * 选择配出仓库
	 */
	private void selectOutshop() {
		// Same as selectInshop, but with REQID "outshop", which setResults handles in its else
		// branch.
		Bundle b = new Bundle();
		Fragment fragment;
		if (((WindowActivity)getActivity()).hasFragment("SelectShops")) {
			fragment = ((WindowActivity)getActivity()).getFragment("SelectShops");
		} else {
			b.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
			b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectShops");

			b.putBoolean("com.solritro.food.pages.SelectShops.PARAMS_SHOW_ALL", false);	// 仅显示连锁成员
			b.putString("com.solritro.food.pages.SelectShops.REQID", "outshop");

			fragment = new SelectShops();
			fragment.setArguments(b);
		}

		((WindowActivity)getActivity()).showFragment(fragment, false);
	}


	@Override
	public void onDestroyView() {
		// The flag is set first, so pending handler messages, threads and UI runnables see the
		// page as destroyed and stop.
		isDestroy = true;

		if (mList != null) mList.clear();

		if (arrayList != null) arrayList.clear();

		super.onDestroyView();
	}


	private class Clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Any loading overlay left from an earlier task is removed before a new action starts.
			if (!isDestroy) {

				// 移除关闭等待动画
				removeLoading();

				Bundle b = new Bundle();

				switch(v.getId()) {

					case R.id.pickingNew_inshop:	// 配入仓库

						// 隐藏输入法界面
						closeShoftInputMode();

						// The prompt appears only when a store is already set and products exist.
						// Confirming clears mList before the picker opens.
						if (vInshop.getTag() != null && mList != null && mList.size() > 0) {
							// 更换仓库会导致已选商品被清空
							mPrompt = new Prompt(getActivity(), vNext);
							mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									if (mList != null) mList.clear();

									// 更新商品列表
									setListAdapter();

									// 选择仓库
									selectInshop();
								}

							}).setCloseButton(getResources().getString(R.string.close), null).setText("改变配入店铺将会删除已添加的商品，请确认是否要重新选择？").show();

						} else {

							// 选择配入仓库
							selectInshop();
						}

						break;

					case R.id.pickingNew_outshop:	// 配出仓库

						// 隐藏输入法界面
						closeShoftInputMode();

						if (vOutshop.getTag() != null && mList != null && mList.size() > 0) {
							mPrompt = new Prompt(getActivity(), vNext);
							mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									if (mList != null) mList.clear();

									// 更新商品列表
									setListAdapter();

									// 选择仓库
									selectOutshop();
								}

							}).setCloseButton(getResources().getString(R.string.close), null).setText("改变配入店铺将会删除已添加的商品，请确认是否要重新选择？").show();

						} else {

							// 选择配出仓库
							selectOutshop();
						}

						break;

					case R.id.pickingNew_next:		// 下一步

						// 隐藏输入法界面
						closeShoftInputMode();

						// Both tags must be set. The incoming tag is set only in setResults after
						// a valid choice.
						if (vInshop.getTag() == null) {
							// 未选择配入仓库，给提示
							mPrompt = new Prompt(getActivity(), vNext);
							mPrompt.setSureButton(getResources().getString(R.string.close), null).setText("请先选择配入店铺").show();
							return;
						}

						if (vOutshop.getTag() == null) {
							// 未选择配出仓库，给提示
							mPrompt = new Prompt(getActivity(), vNext);
							mPrompt.setSureButton(getResources().getString(R.string.close), null).setText("请先选择配出店铺").show();
							return;
						}

						// 跳转到下一页
						Fragment fragment;
						// A reused PickingNewInput keeps its earlier arguments. A new one gets
						// both store IDs and the used SN list, and no POSITION, so its result is
						// added as a new product.
						if (((WindowActivity)getActivity()).hasFragment("PickingNewInput")) {
							fragment = ((WindowActivity)getActivity()).getFragment("PickingNewInput");
						} else {
							// 保存已使用的商品SN码
							b.putStringArrayList("ArrayListCode", arrayList);

							b.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
							b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "PickingNewInput");

							// The tag is an Integer here because setResults stores the boxed
							// mInStoreId.
							b.putInt("com.solritro.food.pages.PickingNewInput.INSHOP", (Integer)vInshop.getTag());		// 配入仓库ID
							b.putInt("com.solritro.food.pages.PickingNewInput.STOREID", mOutStoreId);					// 配出仓库ID

							fragment = new PickingNewInput();
							fragment.setArguments(b);
						}

						((WindowActivity)getActivity()).showFragment(fragment, false);

						break;

				}

			}
		}

	}

	/**
	 * 关闭页面
	 */
	@Override
	public void onBackClick() {
		// Finishes the hosting activity; the 0 means no enter animation, and the current screen
		// slides out to the right.
		if (!isDestroy) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}

	}

	/**
	 * 点击确定按钮（保存配送单）
	 */
	@Override
	public void onConfirmClick() {
		if (!isDestroy) {
			String mesg = null;

			// Checks run in order and the first failure sets the message. A missing order number
			// instead offers a retry and returns at once.
			if (mInStoreId <= 0) {
				mesg = "请先选择配入店铺";
			} else if (mOutStoreId <= 0) {
				mesg = "请先选择配出店铺";
			} else if (mList == null || mList.size() <= 0) {
				mesg = "请先新增商品";
			} else if (mOrderid == null || mOrderid.equals("")) {
				// 初始配送单号为空，需要重新尝试获取初始配送单号
				mPrompt = new Prompt(getActivity(), vNext);
				mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The loading overlay stays up until runOnUiThread removes it when the
						// fetch ends.
						mLoading = new Loading(getActivity(), vNext);
						mLoading.setText("正在获取");
						mLoading.show();

						Bundle b = new Bundle();
						// With this flag set to true, the retry result is reported to the user,
						// whether success or failure.
						b.putBoolean(KEY_ISTIPS_GET_ORDERNO_RS, true);

						// 重新尝试获取初始配送单号
						new ThreadTask(ASYNCTASK_KEY_GETORDERNO, b);

					}

				}).setCloseButton(getResources().getString(R.string.cancel), null).setText("获取初始配送单号失败，确认重新获取?").show();
				return;
			}

			if (mesg != null) {
				// 给提示
				mPrompt = new Prompt(getActivity(), vNext);
				mPrompt.setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();

			} else {
				mPrompt = new Prompt(getActivity(), vNext);
				mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						mLoading = new Loading(getActivity(), vNext);
						mLoading.setText("正在保存");
						mLoading.show();

						// Saving runs off the main thread because savePicking blocks on the
						// network.
						new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
					}

				}).setCloseButton(getResources().getString(R.string.close), null).setText("请选择是否要确认出单？").show();
			}

		}

	}

	/**
	 * 点击完成按钮（无功能）
	 */
	@Override
	public void onFinishClick() {

	}

	/**
	 * 关闭页面（无功能）
	 */
	@Override
	public void onCloseClick() {

	}

	/**
	 * 设置页面标题
	 */
	@Override
	public void onTitle() {
		// The title view is part of the hosting activity's layout, not this fragment's.
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.pickingNew_title));
		}

	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * 获取结果数据集
	 * @param b
	 */
	@Override
	public void setResults(Bundle b) {
		if (!isDestroy) {
			// The child's CLASS_REPLACE_KEY tells which fragment returned this bundle.
			String fragmentClassName = b.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");

			if (fragmentClassName.equals("SelectShops")) {
				String reqid = b.getString("com.solritro.food.pages.SelectShops.REQID");
				// A missing REQID, or any value other than "inshop", falls through to the
				// outgoing-store branch.
				if (reqid != null && reqid.equals("inshop")) {
					int id = b.getInt("com.solritro.food.pages.SelectShops.KEY");
					String name = b.getString("com.solritro.food.pages.SelectShops.NAME");

					// A zero ID or an empty name leaves the current choice as it is.
					if (id > 0 && !name.equals("")) {
						// The outgoing store is refused; the previous store, tag and text stay as
						// they were.
						if (id == mOutStoreId) {
							// 配入仓库和配出仓库为同一仓库，不允许
							showTips("不能选择和配出店铺一样的店铺");

						} else {
							mInStoreId = id;
							mInStoreName = name;
							mInStoreAddress = b.getString("com.solritro.food.pages.SelectShops.ADDRESS");

							vInshop.setTag(mInStoreId);

							// A non-empty address is shown in parentheses; for example, name "A"
							// with address "B" shows "A(B)".
							if (mInStoreAddress.equals("")) vInshop.setText(mInStoreName);
							else vInshop.setText(mInStoreName + "(" + mInStoreAddress + ")");
						}

					}

				} else {
					int id = b.getInt("com.solritro.food.pages.SelectShops.KEY");
					String name = b.getString("com.solritro.food.pages.SelectShops.NAME");

					if (id > 0 && !name.equals("")) {
						// The incoming store is refused in the same way.
						if (id == mInStoreId) {
							// 配入仓库和配出仓库为同一仓库，不允许
							showTips("不能选择和配入店铺一样的店铺");

						} else {
							mOutStoreId = id;
							mOutStoreName = name;
							mOutStoreAddress = b.getString("com.solritro.food.pages.SelectShops.ADDRESS");

							vOutshop.setTag(mOutStoreId);
							vOutshop.setText(mOutStoreName);
						}

					}

				}

			}

			if (fragmentClassName.equals("PickingNewInput")) {
				// 商品资料列表创建
				if (mList == null) mList = new ArrayList<ContentValues>();
				if (arrayList == null) arrayList=new ArrayList<String>();

				// 参数获取
				int position = -1;
				// POSITION is present only when a row click opened the input page; when it is
				// absent, position stays -1 and the product is added.
				if (b.containsKey("com.solritro.food.pages.PickingNewInput.POSITION")) position = b.getInt("com.solritro.food.pages.PickingNewInput.POSITION");

				// 商品资料
				ContentValues product = new ContentValues();

				// An index inside the list edits that ContentValues in place and adds no SN. An
				// index outside it, for example after rows were deleted, adds a new product.
				if (position >= 0 && position < mList.size()) {
					// 编辑商品资料
					product = mList.get(position);

				} else {
					// 新增商品资料
					// 已使用商品SN码
					arrayList.add(b.getString("com.solritro.food.pages.PickingNewInput.PRODSN"));

					// 将商品资料写入到商品资料列
					mList.add(product);

				}

				// These puts serve both cases: they overwrite the fields of an edited row and fill
				// in a new one.
				product.put("pp_prodcode", b.getString("com.solritro.food.pages.PickingNewInput.PRODCODE"));	// 商品货号
				product.put("pp_prodsn", b.getString("com.solritro.food.pages.PickingNewInput.PRODSN"));		// 商品SN码
				product.put("pp_prodname", b.getString("com.solritro.food.pages.PickingNewInput.PRODNAME"));	// 商品名称
				product.put("pp_amount", b.getDouble("com.solritro.food.pages.PickingNewInput.COUNT"));		// 数量

				// A negative reserve is shown as "--" by getView.
				product.put("pp_reserve", b.getDouble("com.solritro.food.pages.PickingNewInput.RESERVE"));	// 商品在当前仓库的现存量

				// 更新商品列表
				setListAdapter();

			}

		}

	}


	/**
	 * 商品列表适配器
	 *
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;	// 加载器
		private Context mContext;			// 上下文

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null list shows no rows until the first product is added.
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows read mList by position directly, so getItem and getItemId are not used by this
			// page.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 商品数据填充
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Once the page is destroyed, or before any product exists, the row is not bound and
			// convertView is returned unchanged.
			if (!isDestroy && mList != null) {
				final int pos = position;
				ViewHolder holder;
				
				// A new row inflates the layout once and caches its child views in a ViewHolder
				// stored as the tag; recycled rows reuse it.
				if (convertView == null) {
					holder = new ViewHolder();
					
					convertView = mInflater.inflate(R.layout.picking_new_item, null);
					holder.vNo = (TextView) convertView.findViewById(R.id.pickingNew_item_no);
					holder.vNo2 = (TextView) convertView.findViewById(R.id.pickingNew_item_no2);
					holder.vNo3 = (TextView) convertView.findViewById(R.id.pickingNew_item_no3);
					holder.vNo4 = (TextView) convertView.findViewById(R.id.pickingNew_item_no4);
					holder.vProdcode = (TextView) convertView.findViewById(R.id.pickingNew_item_prodcode);
					holder.vProdname = (TextView) convertView.findViewById(R.id.pickingNew_item_prodname);
					holder.vCount = (TextView) convertView.findViewById(R.id.pickingNew_item_count);
					holder.vReserve = (TextView) convertView.findViewById(R.id.pickingNew_item_reserve);
					
					convertView.setTag(holder);
					
				} else {
					holder = (ViewHolder) convertView.getTag();
					
				}
				
				// 商品资料
				final ContentValues cv = mList.get(position);

				// 商品资料填充
				holder.vNo.setText("" + (pos + 1));
				// The same 1-based number goes into all four number views; position 0 shows "1".
				holder.vNo2.setText("" + (pos + 1));
				holder.vNo3.setText("" + (pos + 1));
				holder.vNo4.setText("" + (pos + 1));
				holder.vProdcode.setText("" + cv.getAsString("pp_prodcode"));
				holder.vProdname.setText("" + cv.getAsString("pp_prodname"));
				holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_amount")));
				holder.vCount.setTag(Function.getFormatAmount(cv.getAsDouble("pp_amount")));

				// 设置商品在当前仓库的现存量（没有查到现存量的话直接显示“--”）
				if (!cv.containsKey("pp_reserve") || cv.getAsDouble("pp_reserve") < 0) {
					holder.vReserve.setText("--");

				} else {
					holder.vReserve.setText(Function.getFormatAmount(cv.getAsDouble("pp_reserve")));
				}

				// 设置点击事件
				LinearLayout viewLayout = (LinearLayout) holder.vProdcode.getParent().getParent();
				
				viewLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Bundle b = new Bundle();

						b.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", TAG);
						b.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "PickingNewInput");
						// POSITION makes setResults update this row in place rather than append a
						// new one.
						b.putInt("com.solritro.food.pages.PickingNewInput.POSITION", pos);
						b.putInt("com.solritro.food.pages.PickingNewInput.INSHOP", mInStoreId);
						b.putInt("com.solritro.food.pages.PickingNewInput.STOREID", mOutStoreId);
						b.putString("com.solritro.food.pages.PickingNewInput.PRODCODE", "" + cv.getAsString("pp_prodcode"));
						b.putString("com.solritro.food.pages.PickingNewInput.PRODSN", "" + cv.getAsString("pp_prodsn"));
						b.putString("com.solritro.food.pages.PickingNewInput.PRODNAME", "" + cv.getAsString("pp_prodname"));
						b.putDouble("com.solritro.food.pages.PickingNewInput.COUNT", cv.getAsDouble("pp_amount"));
						if (cv.containsKey("pp_reserve")) b.putDouble("com.solritro.food.pages.PickingNewInput.RESERVE", cv.getAsDouble("pp_reserve"));
						else b.putInt("com.solritro.food.pages.PickingNewInput.RESERVE", -1);

						b.putBoolean("com.solritro.food.pages.PickingNewInput.EDIT", true);

						// 跳转页面
						Fragment fragment = new PickingNewInput();
						fragment.setArguments(b);
						((WindowActivity)getActivity()).showFragment(fragment, false);

					}
					
				});

				// 删除
				viewLayout.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// 删除商品
						mPrompt = new Prompt(getActivity(), vNext);
						mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The removal runs directly on the main thread, followed by the
								// UI refresh.
								new Thread() {
									@Override
									public void run() {
										// A null isDestroy or a detached activity skips the
										// removal.
										if (isDestroy != null && getActivity() != null) {
											String sn = "";
											Boolean d = true;
											
											// pos was captured when the row was bound, so the size
											// check guards against a list that shrank since then.
											if (mList != null && pos < mList.size()) {
												sn = mList.get(pos).getAsString("pp_prodsn");
												mList.remove(pos);
												
											} else {
												d = false;
											}

											final Boolean delete = d;
											
											// Only the first matching SN is removed, so when SNs
											// repeat, each remaining row keeps one entry.
											if (!sn.equals("") && delete) {
												// 在已存在数据中移除这个条商品的sn码
												if (arrayList != null) {
													for (int i = 0; i < arrayList.size(); i++) {
														if (sn.equals(arrayList.get(i))) {
															arrayList.remove(i);
															break;
														}
													}
												}
												
											}
											
											if (!isDestroy) {
												// The refresh and any prompts must run on the UI
												// thread.
												getActivity().runOnUiThread(new Runnable() {
		
													@Override
													public void run() {
														if (!isDestroy) {
															if (delete) {
																// 删除成功，更新购物车（更新页面显示）
																showTips("删除成功");
																setListAdapter();
				
															} else {
																// 删除失败，给提示
																mPrompt = new Prompt(getActivity(), vNext);
																mPrompt.setSureButton(getResources().getString(R.string.confirm), null).setText("删除失败").show();
															}
	
					        							}
													}
						    						
												});
			        						}
			        						
			        					}
									}
			    						
								}.run();
			        					

							}
			    			
						}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.productList_delete_tips)).show();
										
						// Returning true consumes the event so the click listener does not also
						// receive it after the long press.
						return true;
					}
			    		
				});

			}

			return convertView;
			
		}
		
		public final class ViewHolder {

			public TextView vNo;			// 序号
			public TextView vNo2;			// 序号2
			public TextView vNo3;			// 序号3
			public TextView vNo4;			// 序号4
			public TextView vProdcode;		// 商品货号
			public TextView vProdname;		// 商品名称
			public TextView vCount;			// 数量
			public TextView vReserve;		// 商品在当前仓库的现存量

		}

	}

	
	/**
	 * Constructing a ThreadTask starts its work right away. No reference is kept, so the task
	 * cannot be cancelled except through isDestroy.
	 */
	private class ThreadTask {
		
		public ThreadTask(final int what, final Bundle args) {
			if (!isDestroy) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (!isDestroy) {
							ResultClass rc= new ResultClass();
							rc.result = true;
							
							switch(what) {
							
								case ASYNCTASK_KEY_GETORDERNO :	// 获取初始配送单号
									// On success, rc.mesg carries the order number, which
									// runOnUiThread stores in mOrderid. args travels along to
									// decide whether to notify the user.
									rc = PickingInit.getOrderidFromNetwork(getActivity().getApplicationContext(), rc);
									rc.args = args;
									break;
									
								case ASYNCTASK_KEY_CONFIRM :	// 确认出单
									// savePicking returns its own ResultClass, which replaces the
									// one made above.
									rc = savePicking();
									break;
							
							}

				    		// Results are handed to the main thread, because the views and mList
				    		// are changed there.
				    		runOnUiThread(what, rc);

						}
					}
					
				}).start();
				
			}
			
		}
		
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isDestroy) {

							// 删除加载等待动画
							removeLoading();

							// Only the fetch task uses this flag; the save task always reports its
							// result.
							Boolean checkTips = false;	// 是否提示成功或失败。只针对获取初始配送单号

							String ordernoString = "获取配送单号失败";

							switch(what) {
								case ASYNCTASK_KEY_GETORDERNO :	// 获取初始配送单号
									// False unless args carry the key set to true; for example,
									// the automatic fetch with null args never prompts.
									checkTips = (rc.args != null && rc.args.containsKey(KEY_ISTIPS_GET_ORDERNO_RS)) ? rc.args.getBoolean(KEY_ISTIPS_GET_ORDERNO_RS) : false;
									if (rc.result) {
										mOrderid = rc.mesg;
										// Replacing "失败" gives the success text "获取配送单号成功".
										if (checkTips) showTips(ordernoString.replace("失败", "成功"));
										
									} else {
										if (checkTips) {
											mPrompt = new Prompt(getActivity(), vNext);
											mPrompt.setSureButton(getResources().getString(R.string.close), null).setText(ordernoString).show();
										}
										
									}
									break;
									
								case ASYNCTASK_KEY_CONFIRM :	// 确认出单
									if (rc.result) {
										// 提交成功，清空商品资料列表
										if (mList != null && mList.size() > 0) mList.clear();

										// 清空初始配送单号
										mOrderid = null;
										// mOrderid is cleared, and PickingInit.setOrderidShare is
										// called with an empty order number and true.
										PickingInit.setOrderidShare(getActivity().getApplicationContext(), "", true);

										showTips("新建配送单成功");

										Bundle b = new Bundle();
										// The caller reads PARAMS_CONFIRM from the "bundle" extra
										// of the result Intent.
										b.putBoolean(PARAMS_CONFIRM, true);
										Intent intent = new Intent();
										intent.putExtra("bundle", b);

										// 返回结果并关闭页面
										getActivity().setResult(Activity.RESULT_OK, intent);
										// Finishing sends RESULT_OK back to the activity that
										// started this screen.
										getActivity().finish();
										getActivity().overridePendingTransition(0, R.anim.goout_right);

									} else {
										// 提交数据失败，给提示
										mPrompt = new Prompt(getActivity(), vNext);
										mPrompt.setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
									}

									break;
							}

			    		}
					}
					
				});
				
			}
			
		}
		
	}


}

/*
 * Collects a target shop, a per-product quantity and an initial delivery order number, then hands
 * them to PickingNewService and opens PickingUpload. onActivityCreated loads the store's products
 * from the local database and starts a background fetch of the number, which is cached in shared
 * preferences per merchant and store and reused only on the day it was issued. The shop and the
 * upload outcome both come back through onActivityResult. The isDestroy flag, set in onDestroy, is
 * checked by clicks, the worker thread and result handling.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.PickingNewService;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductDetail;

import java.util.List;

/**
 *
 * 初始配送：将本店所有商品按同一数量配给一家连锁店铺，
 * 由PickingNewService分批提交（applyGoods），PickingUpload显示进度
 *
 */
public class PickingInit extends BasicFragment {

	public static final String TAG = "PickingInit";
	/**
	 * The saved key appends "_merchantid_storeid", e.g. "_5_12", so each store keeps its own
	 * number.
	 */
	public static final String SP_KEY_ORDERID = "com.solritro.food.pages.PickingInit.ORDERID";

	/**
	 * Request codes that tell onActivityResult which window returned.
	 */
	private static final int _RESULT_SHOP = 1;
	private static final int _RESULT_UPLOAD = 2;

	private TextView vShop;					// 配入店铺
	private EditText vCount;				// 每个商品的配送数量
	private TextView vProducts;				// 配送商品数
	private Button vConfirm;				// 生成配送单

	/**
	 * 0 means no shop chosen; confirm rejects any id of 0 or less.
	 */
	private int mShopId = 0;
	private String mShopName = "";
	/**
	 * Null or empty until a fetch succeeds, and cleared again after a successful upload.
	 */
	private String mOrderid;				// 初始配送单号
	private List<ContentValues> mList;		// 本店商品（pd_prodcode, pd_prodsn, pd_prodname）

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_init, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset because onDestroy sets it and every callback here checks it.
		isDestroy = false;

		vShop = (TextView) getActivity().findViewById(R.id.pickingInit_shop);
		vCount = (EditText) getActivity().findViewById(R.id.pickingInit_count);
		vProducts = (TextView) getActivity().findViewById(R.id.pickingInit_products);
		vConfirm = (Button) getActivity().findViewById(R.id.pickingInit_confirm);

		vShop.setOnClickListener(new Clicks());
		vConfirm.setOnClickListener(new Clicks());
		((Button) getActivity().findViewById(R.id.pickingInit_back)).setOnClickListener(new Clicks());
		((Button) getActivity().findViewById(R.id.pickingInit_history)).setOnClickListener(new Clicks());

		DatabaseHelper dh = getDh();
		mList = ProductDetail.querySimpleList(dh.getDb());
		dbDestory(dh);
		vProducts.setText("" + mList.size());

		// A silent fetch: a failure only surfaces when confirm finds no number.
		getOrderid(false);
	}

	/**
	 * 读取本店保存的初始配送单号
	 */
	public static String getOrderidShare(Context context) {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
		Bundle b = UserAuth.getLoginInfo();
		// Null when nothing was saved for this merchant and store.
		return sp.read(SP_KEY_ORDERID + "_" + b.getInt("merchantid") + "_" + b.getInt("storeid"), null);
	}

	/**
	 * 保存初始配送单号；空单号只在isRemove为true时写入（即清除）
	 */
	public static Boolean setOrderidShare(Context context, String orderid, Boolean isRemove) {
		Boolean isSave = false;
		// When skipped, false is returned and nothing is written.
		if (isRemove || !orderid.equals("")) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
			Bundle b = UserAuth.getLoginInfo();
			isSave = sp.insert(SP_KEY_ORDERID + "_" + b.getInt("merchantid") + "_" + b.getInt("storeid"), orderid);
		}
		return isSave;
	}

	/**
	 * 获取初始配送单号：当天保存的单号直接使用，否则向服务器获取（getBatchNum）并保存。
	 * 成功时rc.mesg为单号
	 */
	public static ResultClass getOrderidFromNetwork(Context context, ResultClass rc) {
		rc.result = true;
		String orderid = getOrderidShare(context);
		String date = Function.getDateTime(2, null);
		// date is today as yyyyMMdd, so a number saved on an earlier day fails this test and a new
		// one is requested.
		if (orderid != null && orderid.indexOf(date) == 0) {
			rc.mesg = orderid;
			return rc;
		}
		String[] result = PageFunction.getOrderNo(context, "");
		// A null result is reported as a parse failure, and a first element other than 1 as a
		// connection failure.
		if (result == null) {
			rc.result = false;
			rc.mesg = "获取配送单号失败(数据解析异常)";
		} else if (Integer.valueOf(result[0]) != 1) {
			rc.result = false;
			rc.mesg = "获取配送单号失败(连接失败)";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			// A state of 1 means success, and mesg then carries the new number.
			if (http.getInt("state") != 1) {
				rc.result = false;
				rc.mesg = http.getString("mesg");
				// An empty server message is replaced by a generic one.
				rc.mesg = rc.mesg.equals("") ? "获取配送单号失败,数据格式错误." : rc.mesg;
			} else {
				rc.mesg = http.getString("mesg");
				// Cached so later calls on the same day skip the network.
				setOrderidShare(context, rc.mesg, false);
			}
		}
		return rc;
	}

	private void getOrderid(final Boolean isTips) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These checks skip the rest once onDestroy has run: before the blocking call,
				// after it, and again on the UI thread.
				if (isDestroy) return;
				final ResultClass rc = getOrderidFromNetwork(getActivity().getApplicationContext(), new ResultClass());
				if (isDestroy) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						removeLoading();
						// On failure mOrderid keeps its old value, and only a fetch started with
						// isTips true shows the message.
						if (rc.result) {
							mOrderid = rc.mesg;
						} else if (isTips) {
							mPrompt = new Prompt(getActivity(), vConfirm);
							mPrompt.setSureButton(getResources().getString(R.string.close), null).setText(rc.mesg).show();
						}
					}
				});
			}
		}).start();
	}

	private void selectShop() {
		Bundle b = new Bundle();
		b.putBoolean(SelectShops.PARAMS_SHOW_ALL, false);	// 仅显示连锁成员
		b.putString(SelectShops.PARAMS_REQID, "inshop");
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "SelectShops");
		intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", b);
		startActivityForResult(intent, _RESULT_SHOP);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * 生成配送单：检查店铺、数量、商品与单号后交给PickingNewService上传
	 */
	private void confirm() {
		String count = vCount.getText().toString().trim();
		String mesg = null;
		// Checks run in order (shop, quantity, products, number), and only the first failure is
		// shown.
		if (mShopId <= 0) {
			mesg = "请先选择配入店铺";
		} else if (!ValidData.validAmount(count) || Double.valueOf(count) <= 0) {
			mesg = "请输入正确的配送数量";
		} else if (mList == null || mList.size() <= 0) {
			mesg = "没有可配送的商品";
		} else if (mOrderid == null || mOrderid.equals("")) {
			// A missing number gets its own prompt offering a retry that reports failure, instead
			// of the plain message.
			mPrompt = new Prompt(getActivity(), vConfirm);
			mPrompt.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getOrderid(true);
				}
			}).setCloseButton(getResources().getString(R.string.cancel), null).setText("获取初始配送单号失败，确认重新获取?").show();
			return;
		}
		if (mesg != null) {
			mPrompt = new Prompt(getActivity(), vConfirm);
			mPrompt.setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
			return;
		}
		// The quantity travels as a double under "count", next to the shop's id and name.
		ContentValues shop = new ContentValues();
		shop.put("st_id", mShopId);
		shop.put("st_storename", mShopName);
		shop.put("count", Double.valueOf(count));
		// The data is handed over before PickingUpload starts; its result returns under
		// _RESULT_UPLOAD.
		PickingNewService.setData(mOrderid, mList, shop);
		startActivityForResult(new Intent(getActivity(), PickingUpload.class), _RESULT_UPLOAD);
	}

	private void goFragment(BasicFragment fragment) {
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		mFt.replace(R.id.main_RightMain, fragment, "main_RightMain");
		// Kept on the back stack so back returns to this page.
		mFt.addToBackStack(null);
		mFt.commit();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Cancelled windows and results without data change nothing.
		if (isDestroy || resCode == Activity.RESULT_CANCELED || data == null) return;
		if (reqCode == _RESULT_SHOP && data.hasExtra("bundle")) {
			Bundle b = data.getBundleExtra("bundle");
			int id = b.getInt(SelectShops.PARAMS_KEY);
			// The own store is refused, and an id of 0 or less is ignored, keeping the earlier
			// choice.
			if (id > 0 && id == UserAuth.getLoginInfo().getInt("storeid")) {
				showTips("配入店铺不能是本店");
			} else if (id > 0) {
				mShopId = id;
				mShopName = b.getString(SelectShops.PARAMS_NAME);
				vShop.setText(mShopName);
			}
		} else if (reqCode == _RESULT_UPLOAD) {
			if (data.getBooleanExtra(PickingUpload.PARAM_RESULT, false)) {
				showTips("生成配送单成功");
				// Cleared so confirm asks for a retry instead of submitting until the fetch below
				// sets a number.
				mOrderid = null;
				getOrderid(false);
			} else {
				String mesg = data.getStringExtra(PickingUpload.PARAM_MESG);
				// Uses PickingUpload's message when it sent one, else a generic failure text.
				showTips(mesg != null ? mesg : "生成配送单失败");
			}
		}
	}

	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy) return;
			// Each click first clears any loading view and hides the keyboard.
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
				case R.id.pickingInit_shop:
					selectShop();
					break;
				case R.id.pickingInit_confirm:
					confirm();
					break;
				case R.id.pickingInit_back:
					goFragment(new Picking());
					break;
				case R.id.pickingInit_history:
					goFragment(new PickingInitHistory());
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// mList is not cleared: PickingNewService may still be uploading from it
		isDestroy = true;
		super.onDestroy();
	}
}

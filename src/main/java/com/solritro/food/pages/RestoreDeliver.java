/*
 * A fragment page for moving stock of one product from a source location to a target location.
 * Source and target are chosen in a RestoreAdjustLocation fragment shown through WindowActivity,
 * and the choices come back through setResults into the from/to labels. A product code arrives
 * from the fragment arguments or from AutoSearchProduct, and either path starts an mThread with
 * code 1. Finishing validates the form, then a Prompt offers to complete or to continue. The
 * UI-thread Handler maps message codes to finishing the activity or to an mAsyncTask that clears
 * the form, and it drops every message once isDestroy is set.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.pages.lib.AutoSearchProduct;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.zxing.CaptureActivity;

import java.util.ArrayList;

//二级页面_仓库---调货
public class RestoreDeliver extends BasicFragment implements
		AutoSearchProduct.OnAutoSearchProductListener, WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Starts as "" so the equals check below works even when no "prodcode" argument was given.
	 */
	private String intentcode = "";// intent传过来的参数
	private Context mContext;
	/**
	 * Static, so it is shared by every instance; initView replaces it with a new empty list each
	 * time the page is set up.
	 */
	public static ArrayList<String> choosed;
	private ImageView iv_pic, iv_scanner;// 商品图片，取景扫描按钮
	private TextView from, to, avaliableNumber, prodname;
	private LinearLayout restore_from, restore_to;
	private EditText number, vProdcode;// 输入框：调货数量，商品条码
	private InputMethodManager imm;
	private Bundle bd;
	private String mProductImg = null;
	private AutoSearchProduct mASP;
	private LinearLayout window_save;

	/**
	 * Read by the Handler, setResults and mAsyncTask, which do nothing while it is true;
	 * onActivityCreated resets it to false.
	 */
	private Boolean isDestroy = false;

	// ..........................定义常量...........................
	private final int REQUEST_SEARCH_OK = 1;
	private final int REQUEST_ERROR = -1;
	private final int REQUEST_COMPLETE = 4;
	private final int REQUEST_COMPLETE_TO = 5;
	public static int PAGE_WIDTH = 655;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		return inflater.inflate(R.layout.restoredeliver, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;// 还原boolean标记
		// The Handler is created before anything in this method can start work that uses it.
		initDelay();// 初始化Handler对象
		this.imm = ((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE));

		initView();// 初始化页面
		onTitle();

		// Must run after initView, because vProdcode is only assigned there and would be null
		// before.
		mASP = new AutoSearchProduct(getActivity(), vProdcode);
		mASP.setListener(this);

		// 扫描 进入 直接显示该内容
		if ((getArguments() != null)
				&& (getArguments().containsKey("prodcode"))) {
			this.intentcode = getArguments().getString("prodcode");
			if (!this.intentcode.equals("")) {
				vProdcode.setText(this.intentcode);
				new mThread(1).start();// 调用产品查询 方法
			}
		}
	}

	/**
	 * Views are looked up through the activity, so this needs the fragment's layout to be attached
	 * already, which holds in onActivityCreated.
	 */
	private void initView() {
		choosed = new ArrayList<String>();
		mContext = getActivity();
		iv_pic = (ImageView) getActivity().findViewById(R.id.restore_pic);
		iv_scanner = (ImageView) getActivity().findViewById(
				R.id.window_deliver_scanner);
		iv_scanner.setClickable(true);
		iv_scanner.setOnClickListener(new _clicks());
		iv_pic.setClickable(true);
		iv_pic.setOnClickListener(new _clicks());

		from = (TextView) getActivity().findViewById(R.id.deliver_from);
		to = (TextView) getActivity().findViewById(R.id.deliver_to);

		avaliableNumber = (TextView) getActivity().findViewById(
				R.id.restore_window_avalibale);
		// The available count starts at "0". With a quantity of "1", validata then reports
		// Deliver_To_choose_max because 1 > 0.
		avaliableNumber.setText("0");
		restore_from = (LinearLayout) getActivity().findViewById(
				R.id.window_deliver_ll_from);
		restore_to = (LinearLayout) getActivity().findViewById(
				R.id.window_deliver_to);

		// Tags 0 and 1 match the Tag values that the click listener passes to addType for these
		// two views.
		restore_from.setTag(0);
		restore_to.setTag(1);
		restore_from.setClickable(true);
		restore_to.setClickable(true);
		restore_from.setOnClickListener(new _clicks());
		restore_to.setOnClickListener(new _clicks());

		this.number = ((EditText) getActivity().findViewById(
				R.id.window_deliver_toNumber));
		prodname = (TextView) getActivity().findViewById(
				R.id.window_deliver_name);
		vProdcode = (EditText) getActivity().findViewById(
				R.id.window_deliver_code);
		vProdcode.setFocusable(true);
		vProdcode.setFocusableInTouchMode(true);
		vProdcode.requestFocus();
	}

	/**
	 * One stateless listener class serves every clickable view on the page and dispatches on the
	 * view id.
	 */
	private class _clicks implements View.OnClickListener {
		_clicks() {
		}

		public void onClick(View v) {
			Fragment content = null;
			Bundle bd = new Bundle();
			if (v.getId() == R.id.pur_window_back) {
				getActivity().finish();
				getActivity().overridePendingTransition(0,
						R.anim.goout_right);
			} else if (v.getId() == R.id.window_deliver_ll_from) {
				// 0 selects the source and 1 the target; the chosen value comes back under
				// "result_0" or "result_1".
				RestoreDeliver.this.addType(content, bd, 0);
			} else if (v.getId() == R.id.window_deliver_to) {
				RestoreDeliver.this.addType(content, bd, 1);
			} else if (v.getId() == R.id.window_deliver_scanner) {
				Intent intent = new Intent();
				intent.setClass(mContext, CaptureActivity.class);
				startActivityForResult(intent, 0);
			} else if (v.getId() == R.id.restore_pic) {
				// The enlarged view opens only when a product image path is known.
				if (mProductImg != null) {
					// 点击放大图片
					viewPhoto();
				}
			}
		}

	}

	private void viewPhoto() {
		Intent intent = new Intent(getActivity(), ViewPhoto.class);
		intent.putExtra(GetPhoto.PHOTO_PATH, mProductImg);
		// REORDER_TO_FRONT brings an existing ViewPhoto activity forward instead of stacking
		// another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/** 返回，保存 参数是否按返回键 */
	private void onFinishs(boolean isBack) {
		if (isBack) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
		String mesg = validata();
		if (!mesg.equals("")) {
			this.showPrompt(mesg);
		} else {
			// 商品条码、调整数量可用
			CompleteShow();
		}
	}

	/**
	 * Returns the message of the first rule that fails, or "" when all pass, so the order of the
	 * checks decides which error the user sees.
	 */
	private String validata() {
		String mesg = "";
		if (vProdcode.getText().toString().trim().equals("")) {
			mesg = "商品条码不能为空";
		} else if (to.getText().toString().trim()
				.equals(from.getText().toString().trim())) {
			mesg = "调出，调入不能是同一仓库";
		} else if (avaliableNumber.getText().toString().trim().length() == 0) {
			mesg = "可调数量不能小于等于0";
		} else if (number.getText().toString().trim().length() == 0) {
			mesg = "调出数量不能小于等于0";
		} else {
			// Example: quantity "12" and available "10" give num 12 > avail 10, so
			// Deliver_To_choose_max is returned.
			int num = Integer.valueOf(number.getText().toString().trim());
			int avail = Integer
					.valueOf(avaliableNumber.getText().toString().trim());
			if (num > avail) {
				mesg = getResources().getString(R.string.Deliver_To_choose_max);
			} else if (from.getText().toString().trim()
					.equals(to.getText().toString().trim())) {
				mesg = getResources().getString(R.string.Deliver_To_choose);
			}
		}
		return mesg;
	}

	/**
	 * If WindowActivity already holds a RestoreAdjustLocation fragment it is shown again as is,
	 * and the bundle with the new Tag is not applied to it.
	 */
	private void addType(Fragment content, Bundle bd, int Tag) {
		if (((WindowActivity) this.getActivity())
				.hasFragment("RestoreAdjustLocation")) {
			content = ((WindowActivity) this.getActivity())
					.getFragment("RestoreAdjustLocation");
		} else {
			bd.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY",
					"RestoreDeliver");
			// This replace key and value are the ones initSelectValues checks before it reads a
			// returned choice.
			bd.putString(
					"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					"RestoreAdjustLocation");
			bd.putInt("Tag", Tag);
			content = new RestoreAdjustLocation();
			content.setArguments(bd);
		}
		((WindowActivity) getActivity()).showFragment(content, false);
	}

	// 取消下拉框 输入法
	public boolean onTouchEvent(MotionEvent event) {
		// The keyboard is hidden only when some view holds focus and is attached to a window. The
		// event is always reported as consumed.
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				&& (getActivity().getCurrentFocus() != null)
				&& (getActivity().getCurrentFocus().getWindowToken() != null)) {
			// HIDE_NOT_ALWAYS keeps the keyboard open if the user opened it explicitly.
			this.imm.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return true;
	}

	/**
	 * The close button shows a tip and starts mThread(4). The sure button starts mThread(5), which
	 * pairs with REQUEST_COMPLETE_TO to clear the form for the next product.
	 */
	public void CompleteShow() {
		new Prompt(getActivity(), this.vProdcode)
				.setCloseButton(
						getResources().getString(
								R.string.restore_deliver_affirm_allot),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 完成调货
								showTips(getResources().getString(
										R.string.Deliver_complete));
								new mThread(4).start();
							}
						})
				.setText(
						getResources().getString(
								R.string.barcodeSetting_complete))
				.setSureButton(
						getResources().getString(
								R.string.restore_deliver_continue_allot),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 继续调货
								new mThread(5).start();
							}
						}).show();
	}

	/**
	 * Created on the UI thread, so handleMessage runs there and may touch views; the lint warning
	 * about an inner-class Handler is suppressed.
	 */
	@SuppressLint({ "HandlerLeak" })
	private void initDelay() {
		this.mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case REQUEST_SEARCH_OK:
						// mAsyncTask has no UI action for code 1, so this case only runs the
						// background round trip.
						mAsyncTask mTask = new mAsyncTask();
						mTask.execute(1);
						break;
					case REQUEST_ERROR:
						// The error text is read from the bd field under "mesg"; without it an
						// empty prompt is shown.
						String mesg = "";
						if ((RestoreDeliver.this.bd != null)
								&& (RestoreDeliver.this.bd
										.containsKey("mesg"))) {
							mesg = RestoreDeliver.this.bd
									.getString("mesg");
						}
						showPrompt(mesg);
						break;
					case REQUEST_COMPLETE:// COMPLETE调货
						getActivity().finish();
						getActivity().overridePendingTransition(
								0, R.anim.goout_right);
						break;
					case REQUEST_COMPLETE_TO:// COMPLETE_TO
						mAsyncTask mTask2 = new mAsyncTask();
						mTask2.execute(5);
					}
				}
			}
		};
	}

	/** 显示Mesg对话框 */
	private void showPrompt(String mesg) {
		// The Prompt is also kept in mPrompt.
		this.mPrompt = new Prompt(getActivity(), this.vProdcode)
				.setText(mesg)
				.setSureButton("确定", null).show();
	}

	/* 产品自动查询完成 运用AutoSearchProduct.java */
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		// All three item-selected callbacks put the code into the field and start mThread(1), the
		// same path as a code passed in the arguments.
		this.vProdcode.setText(prodcode);
		new mThread(1).start();
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		this.vProdcode.setText(prodcode);
		new mThread(1).start();
	}

	/* 产品自动查询接口 运用AutoSearchProduct.java */
	@Override
	public void onAutoSearchProductTextChange(String name) {
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		vProdcode.setText(prodcode);
		new mThread(1).start();
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
	}

	/* 设置页面 TOP 运用WindowFrameTop.java */
	@Override
	public void onBackClick() {
		// The top bar's back button finishes the activity, while the finish button only validates
		// and prompts.
		onFinishs(true);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		onFinishs(false);
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources().getString(R.string.staff_edit_mode_store_inventory_allocation));
	}

	/* 获取 类名称，接受 框架 跳转数据 */
	public String getClassName() {
		// The same name that addType stores under CLASS_KEY.
		return "RestoreDeliver";
	}

	@Override
	public void setResults(Bundle bd) {
		if (!this.isDestroy) {
			initSelectValues(bd);
		}
	}

	/**
	 * Example: a bundle with the replace key set to "RestoreAdjustLocation" and "result_0" = "A"
	 * sets from to "A". An empty result leaves the label unchanged, and result_0 is checked before
	 * result_1.
	 */
	private void initSelectValues(Bundle bd) {
		// 返回选择的 From(调出)，To(调入)
		if (bd.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY") && bd.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY").equals(
				"RestoreAdjustLocation")) {
			// 从何处调出
			if (bd.containsKey("result_0")) {
				String type = bd.getString("result_0");
				if (!"".equals(type)) {
					this.from.setText(type);
				}
				// Clearing the caller's bundle stops the same choice from being applied a second
				// time.
				bd.clear();
			} else if (bd.containsKey("result_1")) {// 调往何处
				String type = bd.getString("result_1");
				if (!"".equals(type)) {
					this.to.setText(type);
				}
				bd.clear();
			}
		}
	}

	private class mAsyncTask extends AsyncTask<Integer, Integer, Bundle> {
		mAsyncTask() {
		}

		/**
		 * Echoes the request code back as "what". After destruction the bundle stays empty, so
		 * onPostExecute sees 0 and does nothing.
		 */
		protected Bundle doInBackground(Integer... params) {
			Bundle res = new Bundle();
			if (!RestoreDeliver.this.isDestroy) {
				switch (params[0]) {
				case 1:
					res.putInt("what", 1);
					break;
				case 5:
					res.putInt("what", 5);
					break;
				}

			}

			return res;
		}

		/**
		 * Runs on the UI thread. Code 5 resets code, name, quantity, available count ("0") and
		 * image, then returns focus to the code field.
		 */
		protected void onPostExecute(Bundle res) {
			super.onPostExecute(res);
			int what = 0;

			if (res.containsKey("what")) {
				what = res.getInt("what");
			}
			switch (what) {
			case 5:
				vProdcode.setText("");
				prodname.setText("");
				number.setText("");
				avaliableNumber.setText("0");
				iv_pic.setImageResource(R.drawable.pur_history_default_pic);
				vProdcode.setFocusable(true);
				vProdcode.setFocusableInTouchMode(true);
				vProdcode.requestFocus();
				break;
			}
		}
	}

	/**
	 * Each instance runs on its own new thread, and state holds the request code it was started
	 * with (1, 4 or 5).
	 */
	public class mThread extends Thread {
		int state;

		public mThread(int state) {
			this.state = state;
		}

		public void run() {
			super.run();
			// Gives this worker thread a Looper; Looper.prepare throws if called twice on one
			// thread, which cannot happen here because each mThread is a fresh thread.
			Looper.prepare();
			switch (state) {
			}
		}
	}
}

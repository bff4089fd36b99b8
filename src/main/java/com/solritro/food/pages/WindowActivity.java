/*
 * Shows one of many form or detail fragments inside a single panel whose width can change, picked
 * by a class-name string and an argument bundle from the launching intent. onCreate reads the
 * name, initFragment maps it to a fragment and a page width, and later pages are pushed with
 * showFragment. showFragment either adds a new fragment or re-shows one already registered in
 * mFragments. A static isEndTransaction flag is taken by lockPage and released by a delayed
 * handler message after each transaction, so page requests that arrive mid-transition are dropped.
 * Top-bar clicks are relayed to whichever fragment was last set as the action listener.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;
import com.solritro.food.pages.lib.BasicActivity;

import java.util.LinkedHashMap;

/**
 * Implements the top-bar listener itself so the frame's callbacks land here and can be relayed to
 * mTopActionListener; its own onTitle and setResults do nothing.
 */
public class WindowActivity extends BasicActivity implements
		OnWindowFrameTopActionListener {
	public final static String TAG = "WindowActivity";
	// get class intent key
	public final static String CLASS_KEY = "com.solritro.food.pages.WindowActivity.CLASS_KEY";// 类名
	/**
	 * Intent extra holding a Bundle that initFragment hands unchanged to the new fragment's
	 * setArguments when present; when absent the fragment gets no arguments.
	 */
	public final static String PARAMETER = "com.solritro.food.pages.WindowActivity.PARAMETER";// 参数
	public final static String CLASS_REPLACE_KEY = "com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY";// 转换界面
	/**
	 * Aliases carrying the same key strings as CLASS_KEY and CLASS_REPLACE_KEY, so either name
	 * reads the same extra.
	 */
	public final static String PARAMS_CLASS_KEY = CLASS_KEY;
	public final static String PARAMS_CLASS_REPLACE_KEY = CLASS_REPLACE_KEY;

	/**
	 * Last created instance, kept statically so the static getHeigh can reach a window manager; it
	 * is set only in onCreate.
	 */
	private static Context ctx;
	/**
	 * Static, so one current listener is shared by every instance of this activity; each page that
	 * is shown replaces it.
	 */
	private static OnWindowFrameTopActionListener mTopActionListener;
	/**
	 * Transition lock shared by every instance: true means a page may be opened. lockPage clears
	 * it, the DELAYRUN_END_TRANSACTION message sets it back, and destroy_2 resets it.
	 */
	private static Boolean isEndTransaction = true;// 是否运行结束
	/**
	 * Message code for the delayed lock release; the handler ignores every other code.
	 */
	private final int DELAYRUN_END_TRANSACTION = 1;
	// View
	private LinearLayout vMain;

	/**
	 * Registered fragments keyed by class name, in insertion order; a second put with the same key
	 * replaces the earlier entry. hasFragment reads this map to decide whether showFragment adds a
	 * page or re-shows it.
	 */
	private LinkedHashMap<String, Fragment> mFragments = new LinkedHashMap<String, Fragment>();
	/**
	 * Empty by default, so a missing CLASS_KEY extra reaches the blank-name check in onCreate.
	 */
	private String mClassName = "";

	/**
	 * Builds the handler that releases the transition lock; it must exist before any fragment
	 * transaction, since addFragment and replaceFragment schedule DELAYRUN_END_TRANSACTION through
	 * setDelayMessage.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages delivered after the activity is marked destroyed are dropped, leaving
				// the flag as destroy_2 set it.
				if (isDestroy) {
					return;
				}

				switch (msg.what) {
				case DELAYRUN_END_TRANSACTION:
					isEndTransaction = true;
					break;
				default:
					break;
				}
			};
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.window_activity);
		this.isDestroy = false;

		setCanBack(false);// 禁止后退
		ctx = this;

		// Without the CLASS_KEY extra mClassName stays empty, and a blank name, including one made
		// only of spaces, calls finish.
		if (this.getIntent().hasExtra(CLASS_KEY)) {
			mClassName = this.getIntent().getStringExtra(CLASS_KEY);
		}

		if (mClassName.trim().equals("")) {
			finish();
		}
		// Order matters: the handler must exist before initFragment commits a transaction, and
		// vMain must be found before setPageWidth resizes it.
		initDelay();
		initView();
		initFragment(mClassName);
	}

	private void initView() {
		// vMain is the panel whose width and height setPageWidth and setPageWrapContentHeight
		// change.
		vMain = (LinearLayout) findViewById(R.id.windowActiviey_main);
	}

	/**
	 * Maps the name to a fragment and a width, and most branches copy the PARAMETER bundle into
	 * the fragment's arguments. The body runs only if lockPage grants the lock; otherwise nothing
	 * is shown. Names are compared with equals, so they are case-sensitive, and a name not listed
	 * falls to the final else and finishes the activity.
	 */
	private void initFragment(String className) {
		Fragment fragment = null;

		if (lockPage()) {
			// Width handed to setPageWidth; branches take it from the fragment's PAGE_WIDTH
			// constant, a dimension resource, or a literal.
			int pageWidth = 0;

			if (className.equals("StaffEdit1")) {
				fragment = new StaffEdit1();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = StaffEdit1.PAGE_WIDTH;

			} else if (className.equals("NewStore")) {
				fragment = new NewStore();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = NewStore.PAGE_WIDTH;

			} else if (className.equals("StoreEdit")) { // 新建/编辑店铺
				fragment = new StoreEdit();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = StoreEdit.PAGE_WIDTH;

			} else if (className.equals("PickingDetail")) { // 拣货单详情
				fragment = new PickingDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = StaffEdit1.PAGE_WIDTH;

			} else if (className.equals("ShiftDetail")) { // 班次详情
				fragment = new ShiftDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;

			} else if (className.equals("SelectShops")) { // 选择店铺
				fragment = new SelectShops();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = SelectShops.PAGE_WIDTH;

			} else if (className.equals("SelectPickingScheme")) { // 拣货详情选择方案
				fragment = new SelectPickingScheme();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = SelectPickingScheme.PAGE_WIDTH;

			} else if (className.equals("PickingCountEdit")) {
				fragment = new PickingCountEdit();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PickingCountEdit.PAGE_WIDTH;

			} else if (className.equals("PickingInitDetail")) {
				fragment = new PickingInitDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PickingInitDetail.PAGE_WIDTH;

			} else if (className.equals("PickingNew")) { // 新建拣货单
				fragment = new PickingNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PickingNew.PAGE_WIDTH;

			} else if (className.equals("TransferDetail")) { // 调货单详情
				fragment = new TransferDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = TransferDetail.PAGE_WIDTH;

			} else if (className.equals("TransferDetailHistory")) { // 调货单历史详情
				fragment = new TransferDetailHistory();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = TransferDetailHistory.PAGE_WIDTH;

			} else if (className.equals("TransferNew")) {// 新建调货单
				fragment = new TransferNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = TransferNew.PAGE_WIDTH;

			} else if (className.equals("PurchaseAppendDetail")) { // 补货单详情
				fragment = new PurchaseAppendDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PurchaseAppendDetail.PAGE_WIDTH;

			} else if (className.equals("PurchaseNew")) {// 创建补货单
				fragment = new PurchaseNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PurchaseNew.PAGE_WIDTH;

			} else if (className.equals("SupplierNew")) { // 供应商
				fragment = new SupplierNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = SupplierNew.PAGE_WIDTH;

			} else if (className.equals("ProductNew")) { // 新建商品
				fragment = new ProductNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ProductNew.PAGE_WIDTH;

			} else if (className.equals("MaterialNew")) { // 新建物料
				fragment = new MaterialNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = MaterialNew.PAGE_WIDTH;

			} else if (className.equals("ProductEdit")) { // 商品详情
				fragment = new ProductEdit();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ProductEdit.PAGE_WIDTH;

			} else if (className.equals("MaterialEdit")) { // 物料详情
				fragment = new MaterialEdit();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = MaterialEdit.PAGE_WIDTH;

			} else if (className.equals("PrinterSetting")) {// 打印机设置
				fragment = new PrinterSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				// Replaces vMain's layout params with match-parent width and wrap-content height;
				// setPageWidth in the common block below then overwrites only the width, so the
				// wrap-content height survives.
				setPageWrapContentHeight();

			} else if (className.equals("PrinterNames")) {// 选厂商
				fragment = new PrinterNames();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				setPageWrapContentHeight();

			} else if (className.equals("PrinterConnectType")) {// 选连接方式
				fragment = new PrinterConnectType();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				setPageWrapContentHeight();

			} else if (className.equals("ForegroundSetting")) {// 前台设置
				fragment = new ForegroundSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				setPageWrapContentHeight();

			} else if (className.equals("SpeakSetting")) {// 语音播报设置
				fragment = new SpeakSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				setPageWrapContentHeight();

			} else if (className.equals("LeshuaSetting")) {// 乐刷后台配置
				fragment = new LeshuaSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;
				setPageWrapContentHeight();

			} else if (className.equals("StaffIncrease")) {
				fragment = new StaffIncrease();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;

			} else if (className.equals("MemberOperate")) {// 新建会员
				fragment = new MemberOperate();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = MemberOperate.PAGE_WIDTH;

			} else if (className.equals("StaffNew1")) {// 创建员工page1
				fragment = new StaffNew1();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;

			} else if (className.equals("PurchaseHistoryDetails")) {//补货历史详情
				fragment = new PurchaseHistoryDetails();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				// getDimensionPixelOffset returns the dimension already converted to whole pixels
				// for the current density.
				pageWidth = getResources().getDimensionPixelOffset(R.dimen.PurchaseHistoryDetails_width);

			} else if (className.equals("PurchaseRerunsDetial")) {
				// 不打开任何页面

			} else if (className.equals("PreSaleNew")) {//新建预售单
				// Created without arguments; PARAMETER is not read for this page.
				fragment = new PreSaleNew();
				pageWidth = PreSaleNew.PAGE_WIDTH;

			} else if (className.equals("PreSaleDetail")) {//预售订单详情
				fragment = new PreSaleDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = PreSaleDetail.PAGE_WIDTH;

			} else if (className.equals("SelectProductAttr")) { // 商品属性
				fragment = new SelectProductAttr();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = SelectProductAttr.PAGE_WIDTH;

			} else if (className.equals("InventoryNew")) { // 新建盘点记录
				fragment = new InventoryNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = InventoryNew.PAGE_WIDTH;
				setPageWrapContentHeight();

			} else if (className.equals("InventoryDetail")) { // 库存详情
				fragment = new InventoryDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = InventoryDetail.PAGE_WIDTH;
				setPageWrapContentHeight();

			} else if (className.equals("RestoreDetails")) { // 出入库记录详情
				fragment = new RestoreDetails();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = RestoreDetails.PAGE_WIDTH;
				setPageWrapContentHeight();

			} else if (className.equals("RestoreDeliver")) { // 出货
				fragment = new RestoreDeliver();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = RestoreDeliver.PAGE_WIDTH;

			} else if (className.equals("ReserveAdjustNew")) { // 新建库存盘点
				fragment = new ReserveAdjustNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ReserveAdjustNew.PAGE_WIDTH;
				setPageWrapContentHeight();

			} else if (className.equals("PendingOrder")) { // 挂单
				fragment = new PendingOrder();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = getResources().getDimensionPixelOffset(R.dimen.PendingOrder_width);

			} else if (className.equals("WholeSaleNew")) { // 新建批发单
				fragment = new WholeSaleNew();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = WholeSaleNew.PAGE_WIDTH;

			} else if (className.equals("Returns")) { // 退货向导
				fragment = new Returns();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = Returns.PAGE_WIDTH;

			} else if (className.equals("ReturnBill_Detil")) { // 退货记录详情
				fragment = new ReturnBill_Detil();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ReturnBill_Detil.PAGE_WIDTH;

			} else if (className.equals("ReturnsProduct")) { // 退货筛选商品
				fragment = new ReturnsProduct();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ReturnsProduct.PAGE_WIDTH;
			} else if (className.equals("ReturnsProductAll")) { // 退货筛选商品-全局
				fragment = new ReturnsProductAll();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ReturnsProductAll.PAGE_WIDTH;

			} else if (className.equals("WholeOrderDetail")) { // 大单详情
				fragment = new WholeOrderDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = getResources().getDimensionPixelOffset(R.dimen.WholeOrderDetail_width);

			} else if (className.equals("SalesBillDetail")) { // 零售单详情
				fragment = new SalesBillDetail();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = getResources().getDimensionPixelOffset(R.dimen.SalesBillDetail_width);

			} else if (className.equals("Shifts")) { // 班次向导
				fragment = new Shifts();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = 615;

			} else if (className.equals("SelectOrderFrom")) { // 选择来源/去向
				fragment = new SelectOrderFrom();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = SelectOrderFrom.PAGE_WIDTH;

			} else if (className.equals("MemberTypeSetting")) { // 客户类型设置
				fragment = new MemberTypeSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = MemberTypeSetting.PAGE_WIDTH;

			} else if (className.equals("ScannerSetting")) { // 扫码设置
				fragment = new ScannerSetting();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				pageWidth = ScannerSetting.PAGE_WIDTH;

			} else if (className.equals("TotalSellOrderPayDetial")) { // 合计单支付详情
				fragment = new TotalSellOrderPayDetial();
				if (this.getIntent().hasExtra(PARAMETER)) {
					fragment.setArguments(this.getIntent().getBundleExtra(
							PARAMETER));
				}
				// Stops before attaching if the activity is already marked destroyed; the fragment
				// created above is discarded.
				if (isDestroy) {
					return;
				}
				// getHeigh returns the default display height in pixels; on a display exactly 720
				// pixels high the page is 1000 wide, and any other height uses PAGE_WIDTH.
				if (this.getHeigh() == 720) {
					pageWidth = 1000;
				} else {
					pageWidth = TotalSellOrderPayDetial.PAGE_WIDTH;
				}

			} else {
				// Unknown names close the activity; the lock taken by lockPage is not released in
				// this path.
				finish();
				return;
			}

			// fragment is still null for PurchaseRerunsDetial, so nothing is attached and no
			// release message is scheduled; the lock stays closed until destroy_2 resets it.
			if (fragment != null) {
				// The cast requires every page fragment to implement
				// OnWindowFrameTopActionListener; the listener is set first so top-bar clicks
				// reach the new page.
				setTopActionListener((OnWindowFrameTopActionListener) fragment);
				// Adds the fragment with a fade and schedules the lock release.
				setDefaultFragment(fragment);
				setPageWidth(pageWidth);
				// Registered under the intent's name, so a later showFragment for a fragment whose
				// getClassName returns the same string re-shows this instance instead of adding
				// another.
				inputFragment(className, fragment);
			}
		}
	}

	/**
	 * Converts density-independent pixels to pixels, rounding by adding 0.5 before truncating:
	 * 10.4 dp at density 1.5 gives 15.6 + 0.5 = 16.1, returned as 16.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Uses the static ctx, so it needs onCreate to have run at least once; the value returned is
	 * the height of the default display in pixels.
	 */
	public static int getHeigh() {
		/* 获取屏幕的宽和高 */
		WindowManager wm = ((Activity) ctx)
				.getWindowManager();
		/* 获取屏幕的宽 */
		wm.getDefaultDisplay().getWidth();
		/* 获取屏幕的高 */
		return wm.getDefaultDisplay().getHeight();
	}

	/**
	 * Test-and-set on the shared flag: the first caller after a release gets true and clears the
	 * flag. Every later caller gets false until DELAYRUN_END_TRANSACTION or destroy_2 sets it
	 * back. synchronized makes the check and the write one step on this instance.
	 */
	private synchronized Boolean lockPage() {
		Boolean locked = false;
		if (!isEndTransaction) {
			locked = false;
		} else {
			isEndTransaction = false;
			locked = true;
		}
		return locked;
	}

	/**
	 * Adds the fragment into the fragment container without removing earlier ones, so earlier
	 * pages stay attached beneath it. def picks a fade for the first page and a right-to-left
	 * slide for pages pushed later.
	 */
	private void addFragment(Fragment fragment, Boolean def) {
		FragmentTransaction mFt = this.getFragmentManager().beginTransaction();
		if (def) {
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		} else {
			mFt.setCustomAnimations(R.animator.slide_in_right,
					R.animator.slide_out_left);

		}
		mFt.add(R.id.windowActiviey_fragment, fragment);
		mFt.commit();
		// Releases the transition lock later through the handler rather than at commit, so
		// requests arriving during the animation are refused by lockPage.
		setDelayMessage(DELAYRUN_END_TRANSACTION, 1000);
	}

	public void setDefaultFragment(Fragment fragment) {
		addFragment(fragment, true);
	}

	/**
	 * Re-shows a fragment that is already registered: every registered fragment is hidden in a
	 * separate transaction, then this one is shown. isBack chooses the slide direction, entering
	 * from the left when going back. It does not take the lock itself, but it still schedules the
	 * release.
	 */
	public void replaceFragment(Fragment fragment, Boolean isBack) {
		FragmentTransaction mFt = this.getFragmentManager().beginTransaction();
		if (!isBack) {
			mFt.setCustomAnimations(R.animator.slide_in_right,
					R.animator.slide_out_left);
		} else {
			mFt.setCustomAnimations(R.animator.slide_in_left,
					R.animator.slide_out_right);
		}

		String className = ((OnWindowFrameTopActionListener) fragment)
				.getClassName();
		// 如果已经存在fragment，直接显示
		if (hasFragment(className)) {
			// The hide transaction is committed before mFt, so the show of the target, which was
			// hidden too, is applied after it and wins.
			hideAllFragment();
			mFt.show(fragment);
		}

		// If the class name is not registered, mFt carries only the animations, yet the fragment's
		// onTitle still runs and the release is still scheduled.
		mFt.commit();
		((OnWindowFrameTopActionListener) fragment).onTitle();
		setDelayMessage(DELAYRUN_END_TRANSACTION, 1000);
	}

	/**
	 * Public entry for pages to resize the panel; it goes through setPageWidth as at start-up,
	 * including its isDestroy check.
	 */
	public void resetPageWidth(int width) {
		setPageWidth(width);
	}

	/**
	 * Pushes a page while holding the lock; requests made while a transition is pending are
	 * dropped without notice. The fragment's getClassName is the registry key: new keys are added
	 * with a slide and recorded, and known keys are re-shown through replaceFragment.
	 */
	public void showFragment(Fragment fragment, Boolean isBack) {
		if (lockPage()) {
			String className = ((OnWindowFrameTopActionListener) fragment)
					.getClassName();
			if (!hasFragment(className)) {
				addFragment(fragment, false);
				inputFragment(className, fragment);
			} else {
				replaceFragment(fragment, isBack);
			}
			// The listener is updated in both branches so top-bar clicks go to the page now in
			// front.
			setTopActionListener((OnWindowFrameTopActionListener) fragment);
		}
	}

	// 支持传入要移除的fragment标签
	public void showFragment(Fragment fragment, Boolean isBack,
			String rmFragment) {
		// This variant skips lockPage, so it runs even during a pending transition, though its add
		// or replace still schedules a release. rmFragment is removed only when an existing page
		// is re-shown, not when a new one is added.
		String className = ((OnWindowFrameTopActionListener) fragment)
				.getClassName();
		if (!hasFragment(className)) {
			addFragment(fragment, false);
			inputFragment(className, fragment);
		} else {
			replaceFragment(fragment, isBack);

			// 删除指定对象
			if (rmFragment != null) {
				removeFragment(rmFragment);
			}
		}
		setTopActionListener((OnWindowFrameTopActionListener) fragment);
	}

	/**
	 * Copies the keys to an array, then hides each registered fragment in one transaction; with an
	 * empty map it commits an empty transaction.
	 */
	private void hideAllFragment() {
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		if (mFragments != null && mFragments.size() > 0) {
			String[] keys = mFragments.keySet().toArray(
					new String[mFragments.size()]);
			for (int i = 0; i < keys.length; i++) {
				transaction.hide(mFragments.get(keys[i]));
			}
		}
		transaction.commit();
	}

	/**
	 * Replaces the single static target of the top-bar callbacks; with null those callbacks do
	 * nothing.
	 */
	public void setTopActionListener(OnWindowFrameTopActionListener listener) {
		mTopActionListener = listener;
	}

	/**
	 * HashMap Fragment
	 */

	public Boolean hasFragment(String tag) {
		// Keys are class-name strings; a null tag returns false, since inputFragment never stores
		// null.
		return mFragments.containsKey(tag);
	}

	/**
	 * Null or empty tags are ignored, so such a fragment is attached but never found again by
	 * hasFragment or getFragment.
	 */
	public void inputFragment(String tag, Fragment fragment) {
		if (tag != null && !tag.equals("")) {
			mFragments.put(tag, fragment);
		}
	}

	/**
	 * Returns null for a null tag or one that is not registered.
	 */
	public Fragment getFragment(String tag) {
		Fragment fragment = null;
		if (tag != null) {
			if (mFragments.containsKey(tag)) {
				fragment = mFragments.get(tag);
			}
		}
		return fragment;
	}

	/**
	 * Drops the entry from the registry and removes the fragment from the fragment manager in its
	 * own transaction; an unknown tag does nothing beyond the error-level log line.
	 */
	public void removeFragment(String tag) {
		Fragment fragment = getFragment(tag);
		Log.e(TAG, "removeFragment fragment = "+fragment);
		if (tag != null && fragment != null) {
			mFragments.remove(tag);
			if (fragment != null) {
				FragmentTransaction mFt = this.getFragmentManager()
						.beginTransaction();
				mFt.remove(fragment);
				mFt.commit();
			}
		}
	}

	// 设置窗体宽度
	@SuppressLint("NewApi")
	private void setPageWidth(int width) {
		// After isDestroy is set the view is left alone. The width passes through getPixels before
		// it is written to vMain's LinearLayout params; the cast also holds after
		// setPageWrapContentHeight, which installs LinearLayout params.
		if (isDestroy) {
			return;
		}
		int pixels = getPixels(width);
		LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) vMain
				.getLayoutParams();
		lps.width = pixels;
		vMain.setLayoutParams(lps);
	}

	// 设置窗体高度自适应
	private void setPageWrapContentHeight() {
		// Installs fresh params and discards any width set earlier, so callers set the width
		// afterwards, as initFragment does.
		if (isDestroy) {
			return;
		}
		vMain.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Empties the registry and reopens the transition lock; because the lock is static, a
	 * transition still pending when this activity is destroyed would otherwise block the next
	 * instance from showing anything.
	 */
	private void destroy_2() {
		this.isDestroy = false;
		if (mFragments != null) {
			mFragments.clear();
		}

		isEndTransaction = true;
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy so the shared lock is reset during teardown; System.gc only
		// requests a collection.
		destroy_2();
		super.onDestroy();
		System.gc(); // 释放内存资源
	}

	@Override
	public void onBackClick() {
		// Each top-bar callback is forwarded to the current page listener and ignored when none is
		// set.
		if (mTopActionListener != null) {
			mTopActionListener.onBackClick();
		}
	}

	@Override
	public void onConfirmClick() {
		if (mTopActionListener != null) {
			mTopActionListener.onConfirmClick();
		}
	}

	@Override
	public void onFinishClick() {
		if (mTopActionListener != null) {
			mTopActionListener.onFinishClick();
		}
	}

	@Override
	public void onCloseClick() {
		if (mTopActionListener != null) {
			mTopActionListener.onCloseClick();
		}
	}

	/**
	 * No title of its own; pages set their titles in their own onTitle, which replaceFragment
	 * calls.
	 */
	@Override
	public void onTitle() {
	}

	@Override
	public String getClassName() {
		// Returns TAG, the name under which this class identifies itself as a listener.
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
	}
}

/*
 * Hosts the back-office screen: a left menu fragment picked by a module number and a right page
 * fragment picked by the menu's checked radio button. The module, the module it came from and a
 * comma-separated chain of parent modules arrive as intent extras. onCreate or onNewIntentSet
 * reads them into fields and builds the matching menu, the first time after a short delay. When a
 * menu reports it is laid out, its radio group is wired to a listener that swaps the right page
 * and keeps the last shown item id in the group's tag. Open sales, group-sale or purchase pages
 * register a destroy trigger that can intercept back navigation and menu switches.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.Advertising;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.NewSavePrompt;
import com.solritro.food.pages.lib.OnLeftMenuListener;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.Shift;

/**
 * Implements the left-menu callbacks so each menu fragment can report when it is ready, and the
 * new-intent hook so menus can ask for a module change.
 */
public class Main extends BasicActivity implements OnLeftMenuListener,
		Interface.OnNewIntentListener {
	public static final String TAG = "Main";
	public static final String CLASS_KEY = "com.solritro.food.pages.Main.class_key"; 
	public static final String MODULE_KEY = "com.solritro.food.pages.Main.module_key";
	public static final String MODULE_FROM_KEY = "com.solritro.food.pages.Main.module_from_key";
	public static final String MODULE_PARENT_KEY = "com.solritro.food.pages.Main.module_parent_key";
	public static final int MODULE_PRODUCT = 1;// 商品管理
	public static final int MODULE_PURCHASE = 2;// 采购管理
	public static final int MODULE_SALES = 3;// 销售管理
	public static final int MODULE_INVENTORY = 4;// 库存管理
	public static final int MODULE_BARCODE = 5;// 条码打印
	public static final int MODULE_REPORT = 6;// 报表中心
	public static final int MODULE_CHAIN = 7;// 多店管理
	public static final int MODULE_DELIVERY = 8;// 配送中心
	public static final int MODULE_SETTING = 9;// 软件设置
	public static final int MODULE_SHOPDETAIL = 10;// 门店查看
	public static final int MODULE_SHOPREPORT = 11;// 多店报表
	public static final int MODULE_MEMBER = 12;// 会员管理
	public static final int MODULE_MEMBER_REPORT = 13;// 会员统计
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	private static final int _RESULT_TUIHUAN = 100;// 退换货
	private static final int _RESULT_NOTICES = 101; // "保存"提示
	private final int _RESULT_DANGBAN = 102;// 当班
	/**
	 * Defaults to the product module when the intent carries no module extra.
	 */
	public int mModule = Main.MODULE_PRODUCT;
	/**
	 * 0 means no source module, which makes replaceMenuFragment use the forward slide.
	 */
	public int mFromModule = 0;
	/**
	 * Comma-separated module numbers from the top level down to the direct parent, e.g. "3,7";
	 * null when this module is top level.
	 */
	public String mParentModule = null;
	private RadioGroup vMenuRadioGroup;
	private RelativeLayout vMenuProgress;
	/**
	 * Static, so the menu last built by any Main instance stays reachable through getLeftMenu
	 * after this activity is gone.
	 */
	private static OnLeftMenuListener.setMenuOnInterface mLeftMenu;
	private Button vBack;
	private TextView vAd, vAdTips;
	private NewSavePrompt mNewSavePrompt;
	private Interface.OnFrgmentDestroyTrigger mDestroyTrigger;
	
	/**
	 * Delays in milliseconds and the what codes the handler built in initDelay switches on.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private static final int DELAYRUN_TIME_INITMENU = 500;
	private static final int DELAYRUN_WHAT_INITMENU = 1;
	private static final int DELAYRUN_WHAT_DANGBAN = 2;
	
	@SuppressLint("HandlerLeak")
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				// Messages that arrive after onDestroy has set isDestroy are dropped, so no
				// fragment work touches a finished activity.
				if (!isDestroy){
					switch(msg.what){
						case DELAYRUN_WHAT_INITMENU:
							hideMenuProgress();
							initLeftMenu(mFromModule,mModule,mParentModule);
						break;
						case DELAYRUN_WHAT_DANGBAN:
							// Opens the shift dialog only when the user is not already on a valid
							// shift.
							if(UserAuth.getShiftState()!=Shift.VALUE_VALID_ON){
								onShift();
							}
						break;
					}
				}
			};
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		isDestroy = false;
		getModule();
		
		setCanBack(false);// main页面不响应系统返回键

		initDelay();
		initView();
		// The progress overlay stays up until the delayed init-menu message hides it and builds
		// the menu.
		showMenuProgress();
		setInitMenuDelayMessage();
	}

	private void getModule() {
		// Each value is overwritten only when its extra is present, so a new intent without an
		// extra keeps the previous field value.
		if (getIntent().hasExtra(MODULE_KEY)) {
			mModule = getIntent().getIntExtra(MODULE_KEY, mModule);
		}
		if (getIntent().hasExtra(MODULE_FROM_KEY)) {
			mFromModule = getIntent().getIntExtra(MODULE_FROM_KEY, mFromModule);
		}
		if (getIntent().hasExtra(MODULE_PARENT_KEY)) {
			mParentModule = getIntent().getStringExtra(MODULE_PARENT_KEY);
		}
	}

	private void initView() {
		vMenuProgress = (RelativeLayout) findViewById(R.id.main_menuProgress);
		vBack = (Button) findViewById(R.id.main_back);
		vAd = (TextView) findViewById(R.id.main_ad);
		vAdTips = (TextView) findViewById(R.id.main_ad_tips);

		vBack.setOnClickListener(new Clicks());
		vAd.setOnClickListener(new Clicks());
	}

	private void setInitMenuDelayMessage() {
		this.setDelayMessage(DELAYRUN_WHAT_INITMENU,DELAYRUN_TIME_INITMENU);
	}

	private void showMenuProgress() {
		vMenuProgress.setVisibility(View.VISIBLE);
	}

	private void hideMenuProgress() {
		vMenuProgress.setVisibility(View.GONE);
	}

	/**
	 * 显示广告功能
	 * 
	 * @param show
	 */
	private void showAD(Boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		vAd.setVisibility(visibility);
		vAdTips.setVisibility(visibility);
	}

	/**
	 * 按钮 主界面 或者 父界面
	 */
	private void setBackText() {
		// A null parent means the back button leads to the main index; otherwise it leads to the
		// parent module, with a different label and left padding.
		if (null == mParentModule) {
			vBack.setText(getResources().getString(R.string.LeftMenu_title));
			vBack.setPadding(getPixels(45), 0, 0, 0);
		} else {
			vBack.setText(getResources().getString(
					R.string.LeftMenu_parent_title));
			vBack.setPadding(getPixels(28), 0, 0, 0);
		}
	}

	/**
	 * 设置默认页面
	 * 
	 * @param menuFragment
	 */
	private void setLeftMenuDefaultFragment(Fragment menuFragment) {
		// Adds rather than replaces, so it is meant only for the first menu; later menus go
		// through replaceMenuFragment.
		if (isDestroy || null == menuFragment)
			return;
		try {
			FragmentTransaction mFt = getFragmentManager().beginTransaction();
			mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			mFt.add(R.id.main_LeftMenu, menuFragment, "main_LeftMenu");
			// The back text is set only when a commit actually happened.
			if (!mFt.isEmpty()) {
				mFt.commit();
				setBackText();
			}
		} catch (IllegalStateException e) {
			System.out.println("setLeftMenuDefaultFragment->IllegalStateException "
							+ e.getMessage());
		}
	}

	/**
	 * Builds the menu for the new module and swaps it in; the slide direction depends on whether
	 * the source module is one of the parents.
	 */
	private void replaceMenuFragment(int from, int module, String parent) {
		Fragment menuFragment = getMenuFragment(from, module, parent);
		if (isDestroy || null == menuFragment)
			return;

		FragmentTransaction mFt = getFragmentManager().beginTransaction();
		// The old menu leaves before the new one is built, which looks its views up through the
		// activity by the same ids (reordering, on by default since SDK 26, would build it first).
		mFt.setReorderingAllowed(false);
		// Wrapping both sides in commas makes the match whole-number only. Going back from shop
		// report (11) to chain (7), from=11 and parent becomes null, ",null," lacks ",11," and the
		// menu slides in from the left; going forward from 7 with parent "7", it slides in from
		// the right.
		if (from > 0 && ("," + parent + ",").indexOf("," + from + ",") == -1) {
			mFt.setCustomAnimations(R.animator.slide_in_left_menu,
					R.animator.slide_out_right_menu);
		} else {
			mFt.setCustomAnimations(R.animator.slide_in_right_menu,
					R.animator.slide_out_left_menu);
		}
		mFt.replace(R.id.main_LeftMenu, menuFragment, "main_LeftMenu");
		mFt.commit();

		setBackText();

		// Every menu fragment must implement setMenuOnInterface, or this cast throws
		// ClassCastException.
		mLeftMenu = (setMenuOnInterface) menuFragment;
	}

	/**
	 * Besides creating the fragment, some modules hide the ad views, and the sales module queues
	 * the shift check; an unknown module returns null and the caller does nothing.
	 */
	private Fragment getMenuFragment(int from, int module, String parent) {
		Fragment menuFragment = null;
		switch (module) {
		case MODULE_PRODUCT:
			menuFragment = new LeftMenuProduct();
			break;
		case MODULE_PURCHASE:
			menuFragment = new LeftMenuPurchase();
			break;
		case MODULE_SALES:
			showAD(false);
			menuFragment = new LeftMenuSales();
			this.setDelayMessage(DELAYRUN_WHAT_DANGBAN,DELAYRUN_TIME_DEFAULT);
			break;
		case MODULE_INVENTORY:
			menuFragment = new LeftMenuReserve();
			break;
		case MODULE_BARCODE:
			menuFragment = new LeftMenuBarcode();
			break;
		case MODULE_REPORT:
			showAD(false);
			// the own store's reports, not those of the chain shop last tapped (Shops)
			StaffNew1.storeId = 0;
			menuFragment = new LeftMenuReport();
			break;
		case MODULE_CHAIN:
			showAD(false);
			menuFragment = new LeftMenuChain();
			break;
		case MODULE_DELIVERY:
			menuFragment = new LeftMenuDelivery();
			break;
		case MODULE_SETTING:
			showAD(false);
			menuFragment = new LeftMenuSetting();
			break;
		case MODULE_SHOPDETAIL:
			menuFragment = new LeftMenuShopDetail();
			break;
		case MODULE_SHOPREPORT:
			menuFragment = new LeftMenuShopReport();
			break;
		case MODULE_MEMBER:
			showAD(false);
			menuFragment = new LeftMenuMenbershipManagement();
			break;
		case MODULE_MEMBER_REPORT:
			menuFragment = new LeftMenuMemberReport();
			break;
		}
		// The parent chain is handed to the menu fragment as its argument under MODULE_PARENT_KEY.
		Bundle bundel = new Bundle();
		if (menuFragment != null) {
			bundel.putString(MODULE_PARENT_KEY, parent);
			menuFragment.setArguments(bundel);
		}
		return menuFragment;

	}

	/**
	 * Runs from the delayed init message; the static mLeftMenu is set even if the add in
	 * setLeftMenuDefaultFragment failed.
	 */
	private void initLeftMenu(int from, int module, String parent) {
		if (isDestroy)
			return;
		
		Fragment menuFragment = getMenuFragment(from, module, parent);
		
		if (menuFragment != null) {
			setLeftMenuDefaultFragment(menuFragment);
			mLeftMenu = (setMenuOnInterface) menuFragment;
		}
	}

	/**
	 * called by system new intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this intent, which onNewIntentSet and getModule read.
		setIntent(intent);
		// The title bar is told first, then the menu is rebuilt if the intent names a module.
		if (getFragmentManager().findFragmentById(R.id.main_titlebar) instanceof TitleBar)
			((TitleBar) getFragmentManager().findFragmentById(
					R.id.main_titlebar)).onNewIntent();
		onNewIntentSet();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 如果数据库不存在或者被删除，就直接清理登录
		if (UserAuth.validLogin() && !DatabaseHelper.dbExists()) {
			UserAuth.loginOut(this);
		}
	}

	/**
	 * 向前导航,去主页
	 */
	private void goIndex() {
		// Finishes Main so the index is not left with this screen beneath it.
		Intent intent = new Intent(this, Index.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 向前导航,去父截面
	 */
	private void goParentMenu() {
		// Pops the last module off the parent chain. For "7,10": module "10", remaining chain "7".
		// For "7": lastComma is -1, module "7", chain "" which is stored as null so the index
		// becomes the next back target.
		int lastComma = ("" + mParentModule).lastIndexOf(",");
		String module = lastComma == -1 ? mParentModule : mParentModule.substring(lastComma + 1,mParentModule.length());
		String parentModule = (mParentModule.indexOf(",")!=-1)?mParentModule.replace("," + module, ""):"";
		
		// The current intent is rewritten in place; goBack then calls onNewIntentSet to build the
		// parent menu from it.
		Intent intent = getIntent();
		intent.putExtra(MODULE_KEY, (module==null||module.equals(""))?"":Integer.valueOf(module.toString()));
		intent.putExtra(MODULE_FROM_KEY, mModule);
		intent.putExtra(MODULE_PARENT_KEY, parentModule.equals("")?null:parentModule);

		setIntent(intent);
	}

	/**
	 * Asks for confirmation only when the right page is a sales, group-sale or purchase page whose
	 * trigger reports it is still alive; otherwise returns true at once.
	 */
	private Boolean isCanBackToIndex() {
		String mesg = null;
		Fragment oldFragment = getFragmentManager().findFragmentByTag(
				"main_RightMain");
		if (oldFragment != null && oldFragment instanceof Sales) {
			if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy())
				mesg = getResources().getString(R.string.sales_takeorder_nosale);
		} else if (oldFragment != null && oldFragment instanceof GroupsSale) {
			if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy())
				mesg = getResources().getString(R.string.sales_takeorder_nogroupssale);
		}
		if (oldFragment != null && oldFragment instanceof Purchase) {
			if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy())
				mesg = "您还未完成采购，请确认是否要离开采购页面？";
		}
		
		Boolean canBack = true;
		//如果提示信息不空 就弹出提示框
		if(mesg != null){
			canBack = false;
			// While the prompt is up this returns false; confirming calls goBack directly,
			// skipping this check.
			mPrompt = new Prompt(this,vBack)
			.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			})
			.setCloseButton(getResources().getString(R.string.close),null)
			.setText(mesg).show();
		}
		
		return canBack;
	}

	/**
	 * 当班
	 */
	private void onShift() {
		// The result comes back as _RESULT_DANGBAN and onActivityResult reads it from the "bundle"
		// extra.
		Bundle args = new Bundle();
		args.putInt("com.solritro.food.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_ON);

		Intent intent = new Intent(this, WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "Shifts");
		intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, _RESULT_DANGBAN);
		overridePendingTransition(R.anim.goin_right, 0);
	}
	
	private void goBack() {
		// 如果mParentModule非空 就导航这个父截面
		if (null != mParentModule && !mParentModule.equals("")) {
			goParentMenu();
			onNewIntentSet();
		} else { // 导航到主页
			goIndex();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (isDestroy)
			return;
		
		// Cancelled results and results without data are ignored for every request code.
		if (resCode == RESULT_CANCELED || data == null) {
			return;
		}

		int oldId = -1;
		// If the user's sales permission equals SALES_RETURN_EXCHANGES, the screen goes back to
		// the index; otherwise the menu item stored in the radio group's tag is checked again, or
		// the index is opened when there is no menu or no stored item.
		if (reqCode == _RESULT_TUIHUAN) {
			Bundle LoginInfo = UserAuth.getLoginInfo();
			int salesPermission = LoginInfo.getInt(Commission.MODULE_ID_SALES + "");
			if (salesPermission == Commission.SALES_RETURN_EXCHANGES) {
				goIndex();
			} else {
				oldId = vMenuRadioGroup.getTag() == null ? -1 : (Integer) vMenuRadioGroup.getTag();
				if (mLeftMenu == null || oldId <= 0)
					goIndex();
				else
					mLeftMenu.setMenuOn(oldId);
			}
		} else if (reqCode == _RESULT_NOTICES) {
			// Re-checks the previously shown menu item, then shows a save notice if the result
			// extra is true.
			oldId = vMenuRadioGroup.getTag() == null ? -1 : (Integer) vMenuRadioGroup.getTag();
			if (mLeftMenu != null && oldId > 0) {
				mLeftMenu.setMenuOn(oldId);
			}
			Boolean result = data.hasExtra("result") ? data.getBooleanExtra("result", false) : false;
			if (result) {
				mNewSavePrompt = new NewSavePrompt(this, vMenuRadioGroup)
						.setSureButton(getResources().getString(R.string.confirm),null)
						.setText(getResources().getString(R.string.newSavePrompt_mesg))
						.show();
			}
		}else if(reqCode == _RESULT_DANGBAN){
			// A shift-on result that reports failure sends the user to the index; a success shows
			// the title bar's take-over button when it exists.
			Bundle args = data.hasExtra("bundle")?data.getBundleExtra("bundle"):new Bundle();
			if(args.containsKey("com.solritro.food.pages.Shifts.PARAMS_TYPE")){
				if(args.getInt("com.solritro.food.pages.Shifts.PARAMS_TYPE") == Shift.VALUE_VALID_ON){
					if(args.containsKey("com.solritro.food.pages.Shifts.PARAMS_RESULT") && !args.getBoolean("com.solritro.food.pages.Shifts.PARAMS_RESULT",false)){
						goIndex();
					}else if(args.containsKey("com.solritro.food.pages.Shifts.PARAMS_RESULT") && args.getBoolean("com.solritro.food.pages.Shifts.PARAMS_RESULT",false)){
						Button vTakeOver = (Button) findViewById(R.id.TitleBar_tackover);
						if(vTakeOver!=null)vTakeOver.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	private void destroy_2() {
		// Set before super.onDestroy so handler messages and listener callbacks that still arrive
		// return early.
		isDestroy = true;
		if (mNewSavePrompt != null) {
			mNewSavePrompt.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onLeftMenuFinish() {
		if (isDestroy)
			return;
		// Looked up through the activity each time a menu finishes, because each menu fragment
		// brings its own radio group with this id.
		vMenuRadioGroup = (RadioGroup) findViewById(R.id.LeftMenu_radiogroup);
		if (vMenuRadioGroup != null) {
			vMenuRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
		}
	}
	
	@Override
	public void onLeftMenuCheckedChange() {
		
	}

	@Override
	public setMenuOnInterface getLeftMenu() {
		return mLeftMenu;
	}

	/**
	 * The right page registers itself here; the trigger is consulted by the back button and by
	 * menu switching.
	 */
	public void setFrgmentDestroyTrigger(Interface.OnFrgmentDestroyTrigger trigger) {
		mDestroyTrigger = trigger;
	}

	public Interface.OnFrgmentDestroyTrigger getFrgmentDestroyTrigger() {
		return mDestroyTrigger;
	}
	/**
	 * 当接收到Intent时会调用这个方法进来
	 */
	@Override
	public void onNewIntentSet() {
		// Without a module extra nothing changes; otherwise the fields are reloaded and the menu
		// is replaced.
		if (getIntent().hasExtra(MODULE_KEY)) {
			getModule();
			replaceMenuFragment(mFromModule, mModule, mParentModule);
		}
	}
	/**
	 * 点击事件
	 */
	private class Clicks implements android.view.View.OnClickListener {
		public void onClick(View v) {
			if (isDestroy)
				return;
			// Every click first clears loading state and the soft keyboard.
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
			case R.id.main_back:
				if (isCanBackToIndex()) goBack();
				break;
			case R.id.main_ad:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Advertising.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				overridePendingTransition(R.anim.goin_right, 0);
				break;
			}
		}
	}

	/**
	 * The radio group's tag holds the id of the item whose page is shown; a check on that same id
	 * does nothing.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (isDestroy)
				return;
			// -1 stands for no group or no page shown yet.
			int oldId = vMenuRadioGroup == null?-1:(vMenuRadioGroup.getTag() == null ? -1 : (Integer) vMenuRadioGroup.getTag());
			if (oldId != checkedId) {
				Fragment oldFragment = getFragmentManager().findFragmentByTag("main_RightMain");
				if (oldFragment != null && oldFragment instanceof Sales) {
					// An unfinished page gets the old and new ids and decides itself whether to
					// switch, and the tag is left unchanged, so the switch has not happened yet.
					if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()) {
						mDestroyTrigger.OnFrgmentDestroy(mLeftMenu,oldId,checkedId);
						return;
					}
				} else if (oldFragment != null && oldFragment instanceof GroupsSale) {
					if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()) {
						mDestroyTrigger.OnFrgmentDestroy(mLeftMenu,oldId,checkedId);
						return;
					}
				}
				// 采购页面未完成时交给其拦截切换
				if (oldFragment != null && oldFragment instanceof Purchase) {
					if (mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()) {
						mDestroyTrigger.OnFrgmentDestroy(mLeftMenu,oldId,checkedId);
						return;
					}
				}

				// The tag is updated before the switch below, including the cases that leave this
				// screen or rebuild the menu.
				if (vMenuRadioGroup != null) {
					vMenuRadioGroup.setTag(checkedId);
				}
				Fragment frm = null;
				switch (checkedId) {
				// 多店
				case R.id.LeftMenu_shops:
					frm = new Shops();
					// StaffNew1 and Staff hold static selection state shared with other pages; the
					// chain staff entry resets the store selection and points Staff at the
					// logged-in user's own store.
					StaffNew1.currentMode = StaffNew1.MODE_CHAIN_SPECIFIC;
					break;
				case R.id.LeftMenu_newshop:
					frm = new ShopsNew();
					break;
				case R.id.LeftMenu_chainstaff:
					frm = new Staff();
					StaffNew1.currentMode = StaffNew1.MODE_CHAIN_STAFF_MANAGER;
					StaffNew1.hasStore = false;
					StaffNew1.storeId = 0;
					StaffNew1.storeName = null;
					Staff.SELECT_SHOP_NAEM = UserAuth.getLoginInfo().getString("storename");
					Staff.SELECT_SHOP_ID = UserAuth.getLoginInfo().getInt("storeid");
					break;
				case R.id.LeftMenu_picking:
					frm = new Picking();
					break;
				case R.id.LeftMenu_transfer:
					frm = new Transfer();
					break;
				case R.id.LeftMenu_transferDelivery:
					frm = new TransferDelivery();
					break;
				// 商品
				case R.id.LeftMenu_custom_barcode:
					frm = new BarcodePropertySetting();
					break;
				case R.id.LeftMenu_generate_barcode:
					frm = new BarcodeGenerate();
					break;
				case R.id.LeftMenu_print_baecode:
					frm = new BarcodePrint();
					break;
				case R.id.LeftMenu_productlist:
					frm = new ProductList();
					// The product list receives all of this activity's current intent extras as
					// its arguments.
					if (getIntent().getExtras() != null)
						frm.setArguments(getIntent().getExtras());
					break;
				case R.id.LeftMenu_productcategory:
					frm = new NewMaterial();
					break;
				// 采购
				case R.id.LeftMenu_purchase:
					frm = new Purchase();
					break;
				case R.id.LeftMenu_supplier:
					frm = new Supplier();
					break;
				// 报表中心
				case R.id.LeftMenu_salesdata:
					frm = new ReportTotalSale();
					break;
				case R.id.LeftMenu_TotalProduct:
					frm = new ReportTotalProduct();
					break;
				case R.id.LeftMenu_TotalAllot:
					frm = new ReportTotalAllot();
					break;
				case R.id.LeftMenu_TotalAdvanceSale:
					frm = new ReportTotalAdvanceSale();					
					break;
				case R.id.LeftMenu_returneddata:
					frm = new ReportReturnData();
					break;
				case R.id.LeftMenu_salecollect:
					frm = new ReportTotalExchange();
					break;
				case R.id.LeftMenu_TotalBatch:
					frm = new ReportTotalBatch();
					break;
				case R.id.LeftMenu_TotalPrepare:
					frm = new ReportTotalPrepare();
					break;
				// 库存
				case R.id.LeftMenu_reserve:
					frm = new RestoreList();
					break;
				case R.id.LeftMenu_inventory:
					frm = new ReserveInventory();
					break;
				case R.id.LeftMenu_adjust:
					frm = new ReserveAdjustList();
					break;	
				// 销售
				case R.id.LeftMenu_sales:
					// Sales opens a separate activity and finishes Main, so no right page is set.
					Intent mintent = new Intent(Main.this,SaleCenter.class);
					startActivity(mintent);
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					Main.this.finish();
					break;
				case R.id.LeftMenu_counter:
					frm = new Sales();
					break;
				case R.id.LeftMenu_shift:
					// The shift manager opens on top without changing the right page.
					startActivity(new Intent(Main.this, ShiftManager.class));
					break;
				case R.id.LeftMenu_member:
					frm = new MemberManager();
					break;
				case R.id.LeftMenu_salesOrder:
					frm = new SalesBill();
					break;
				case R.id.LeftMenu_returns:
					frm = new ReturnsBill();
					break;
				case R.id.LeftMenu_wholesale:
					frm = new WholeSale();
					break;
				case R.id.LeftMenu_presale:
					frm = new PreSales();
					break;
				case R.id.LeftMenu_groupsale:
					frm = new GroupsSale();
					break;
				// 软件设置
				case R.id.LeftMenu_baseinfo:
					frm = new BasicInfoStore();
					break;
				case R.id.LeftMenu_systemsetting:
					frm = new SysSetting();
					break;
				case R.id.LeftMenu_aboutus:
					frm = new AboutUs();
					break;

				// 门店查看-员工管理
				case R.id.LeftMenu_shopstaff:
					frm = new Staff();
					break;
				// 门店查看-门店库存
				case R.id.LeftMenu_shopreserve:
					frm = new Reserve();
					break;
				// 门店查看-门店报表
				case R.id.LeftMenu_shopsalesdata:
					frm = new ReportTotalSale();
					break;
				case R.id.LeftMenu_shopTotalProduct:
					frm = new ReportTotalProduct();
					break;
				case R.id.LeftMenu_shopTotalAdvanceSale:
					frm = new ReportTotalAdvanceSale();					
					break;
				case R.id.LeftMenu_shopTotalAllot:
					frm = new ReportTotalAllot();
					break;
				case R.id.LeftMenu_shopTotalBatch:
					frm = new ChainReportTotalBatch();
					break;
				case R.id.LeftMenu_shopreturneddata:
					frm = new ChainReportReturnData();
					break;
				case R.id.LeftMenu_shopsalecollect:
					frm = new ReportTotalExchange();
					break;
				case R.id.LeftMenu_shopTotalPrepare:
					frm = new ChainReportTotalPrepare();
					break;
				// 门店查看
				case R.id.LeftMenu_shopreport:
					// Pushes the current module onto the parent chain and rebuilds the menu:
					// module 7 with no parent gives "7", with parent "3" it gives "3,7".
					Intent shopReportIntent = getIntent();
					shopReportIntent.putExtra(MODULE_KEY, MODULE_SHOPREPORT);
					shopReportIntent.putExtra(MODULE_FROM_KEY, mModule);
					shopReportIntent.putExtra(MODULE_PARENT_KEY, (null == mParentModule ? "" : mParentModule + ",") + mModule);
					setIntent(shopReportIntent);
					onNewIntentSet();
					break;
				// 会员管理
				case R.id.LeftMenu_member_recharge:
					frm = new MemberRecharge();
					break;
				case R.id.LeftMenu_member_consumption:
					frm = new MemberConsumption();
					break;
				case R.id.LeftMenu_member_statistics:
					frm = new MemberCount();
					break;
				case R.id.LeftMenu_membership_management:
					frm = new MemberManager();
					break;
				case R.id.LeftMenu_menbership_type:
					frm = new MemberType();
					break;
					// 会员报表
					case R.id.LeftMenu_menbership_report:
						// Unlike the shop report, the parent chain here is just the current
						// module, so any earlier parents are dropped.
						Intent reportIntent = getIntent();
						reportIntent.putExtra(MODULE_KEY, MODULE_MEMBER_REPORT);
						reportIntent.putExtra(MODULE_FROM_KEY, mModule);
						reportIntent.putExtra(MODULE_PARENT_KEY, mModule+"");
						setIntent(reportIntent);
						onNewIntentSet();
						break;
				}
				// frm stays null for the navigation cases and for ids without a case, so the right
				// page is not replaced.
				if (frm != null) {
					closeShoftInputMode();
					FragmentTransaction mFt = getFragmentManager().beginTransaction();
					mFt.setReorderingAllowed(false);// the old page leaves first, as for the menu
					mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					mFt.replace(R.id.main_RightMain, frm, "main_RightMain");
					mFt.commit();
				}
			}
		}
	};
}

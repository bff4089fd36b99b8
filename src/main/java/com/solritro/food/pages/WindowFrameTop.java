/*
 * Draws a shared top bar for its host activity and picks which of its three title texts, loading
 * spinner and four buttons appear, based on a screen key read from the activity's launch intent.
 * In onActivityCreated it stores itself in a static slot, reads the key, finds its views through
 * the activity, attaches click handling, then hides everything and reveals the set chosen for that
 * key. Taps on the buttons are passed to the host activity through the nested listener interface,
 * which the host must implement. Other code reaches the live instance through the static getter to
 * toggle elements or change titles while the view exists.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WindowFrameTop extends Fragment {

	/**
	 * These view references stay null until initView runs inside onActivityCreated, so any show,
	 * hide or set call made earlier throws a NullPointerException.
	 */
	private TextView vCenterTitle;
	private TextView vCenterTopTitle;
	private TextView vCenterBottomTitle;
	private Button vBack;
	private Button vConfirm;
	private Button vFinish;
	private Button vClose;
	private ProgressBar vCenterRightLoading;
	
	/**
	 * Set in onActivityCreated and cleared in onDestroyView; a later instance reaching
	 * onActivityCreated overwrites the earlier one, so the getter returns whichever bar was set up
	 * last.
	 */
	private static WindowFrameTop mWindowFrameTop;
	/**
	 * Static and assigned only when one of the two intent extras is present, so an activity whose
	 * intent carries neither extra keeps the key left by the previous instance.
	 */
	private static String mClass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.window_frame_top, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Published before the views are bound; initView and initWindowTop follow on the same
		// thread, so the instance is fully set up before this method returns.
		mWindowFrameTop = this;
		// The WindowFrame key is checked first, so when an intent carries both extras its value
		// wins over the WindowActivity one.
		if (getActivity().getIntent().hasExtra(
				"com.solritro.food.pages.WindowFrame.class_key")) {
			mClass = getActivity().getIntent().getStringExtra(
					"com.solritro.food.pages.WindowFrame.class_key");
		} else if (getActivity().getIntent().hasExtra(
				"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			mClass = getActivity().getIntent().getStringExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		
		// Order matters: initWindowTop calls the hide and show methods, which need the view fields
		// that initView fills.
		initView();
		initWindowTop(mClass);
	}

	private void initView() {
		// Lookups go through the activity rather than the inflated view, which needs the
		// fragment's layout to be part of the activity hierarchy by this point in the lifecycle.
		vBack = (Button) getActivity().findViewById(R.id.windowTop_back);
		vCenterTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
		vCenterTopTitle = (TextView) getActivity().findViewById(R.id.windowTop_center_top);
		vCenterBottomTitle = (TextView) getActivity().findViewById(R.id.windowTop_center_bottom);
		vCenterRightLoading = (ProgressBar) getActivity().findViewById(R.id.windowTop_center_right_loading);
		vConfirm = (Button) getActivity().findViewById(R.id.windowTop_confirm);
		vFinish = (Button) getActivity().findViewById(R.id.windowTop_finish);
		vClose = (Button) getActivity().findViewById(R.id.windowTop_close);
		
		// Each button gets its own TopClicks object; the class holds no state and tells buttons
		// apart by view id, so one shared object would behave the same.
		vBack.setOnClickListener(new TopClicks());
		vConfirm.setOnClickListener(new TopClicks());
		vFinish.setOnClickListener(new TopClicks());
		vClose.setOnClickListener(new TopClicks());
	}

	/**
	 * Each show and hide pair switches between VISIBLE and GONE, so a hidden element takes no
	 * space and the visible ones close up in the bar.
	 */
	public void showBack() {
		vBack.setVisibility(View.VISIBLE);
	}

	public void hideBack() {
		vBack.setVisibility(View.GONE);
	}
	
	public void showCenterTitle() {
		vCenterTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterTitle() {
		vCenterTitle.setVisibility(View.GONE);
	}
	
	public void showCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterTopTitle() {
		vCenterTopTitle.setVisibility(View.GONE);
	}
	
	public void showCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.VISIBLE);
	}

	public void hideCenterBottomTitle() {
		vCenterBottomTitle.setVisibility(View.GONE);
	}
	
	public void showConfirm() {
		vConfirm.setVisibility(View.VISIBLE);
	}

	public void hideConfirm() {
		vConfirm.setVisibility(View.GONE);
	}
	
	public void showFinish() {
		vFinish.setVisibility(View.VISIBLE);
	}

	public void hideFinish() {
		vFinish.setVisibility(View.GONE);
	}
	
	public void showClose() {
		vClose.setVisibility(View.VISIBLE);
	}

	public void hideClose() {
		vClose.setVisibility(View.GONE);
	}
	
	public void showCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.VISIBLE);
	}

	public void hideCenterRightLoading() {
		vCenterRightLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Changes only the text; the title stays hidden until showCenterTitle is called.
	 */
	public void setCenterTitle(String title) {
		vCenterTitle.setText(title);
	}
	
	public void setCenterTopTitle(String title) {
		vCenterTopTitle.setText(title);
	}

	/**
	 * Every element is first set to GONE, so each key starts from an empty bar and only its branch
	 * decides what shows; a null key leaves the whole bar hidden. The else-if chain stops at the
	 * first key that matches. For example, "UpdateApp" sets the version-update title and shows
	 * that title plus the loading spinner but no button, so that screen offers no back or close
	 * action in the bar.
	 */
	private void initWindowTop(String className) {
		hideBack();
		hideCenterTitle();
		hideCenterTopTitle();
		hideCenterBottomTitle();
		hideCenterRightLoading();
		hideConfirm();
		hideFinish();
		hideClose();
		if (className == null)
			return;
		if (className.equals("Login")) {
			setCenterTitle(getActivity().getResources().getString(R.string.Login_title));
			showCenterTitle();
		} else if (className.equals("UpdateApp")) {
			setCenterTitle(getActivity().getResources().getString(R.string.VersionUpdate_title));
			showCenterTitle();
			showCenterRightLoading();
		} else if (className.equals("LeshuaSetting")) {			
			setCenterTitle(getActivity().getResources().getString(R.string.title_activity_leshua_setting));
			// The finish button's label is replaced with the save string before it is shown; keys
			// that do not set a label show the layout's own text.
			vFinish.setText(getResources().getString(R.string.save));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("ForegroundSetting")) {
			setCenterTitle(getActivity().getResources().getString(R.string.title_activity_foreground_setting));
			vFinish.setText(getResources().getString(R.string.save));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("SpeakSetting")) {
			setCenterTitle(getActivity().getResources().getString(R.string.title_activity_foreground_speak));
			vFinish.setText(getResources().getString(R.string.save));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PendingOrder")) {
			setCenterTitle(getActivity().getResources().getString(R.string.pendingOrder_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PreSaleDetail")) {
			// This layout uses the two-line title: only the top line gets text here, while the
			// bottom line is shown with whatever text it already holds, since this class has no
			// setter for it.
			setCenterTopTitle(getActivity().getResources().getString(R.string.preSaleDetail_title));
			showCenterTopTitle();
			showCenterBottomTitle();			
			showBack();
			showFinish();
		} else if (className.equals("WholeSaleNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.wholeSale_new));
			showCenterTitle();
			showClose();
		} else if (className.equals("WholeOrderDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.orderDetail_title));
			showCenterTitle();
			showClose();
		} else if (className.equals("SalesBillDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.orderDetail_title));
			showCenterTitle();
			showClose();
		} else if (className.equals("InventoryNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.inventoryNew_title));
			// The back button is relabelled as close, but a tap still reaches onBackClick because
			// dispatch goes by view id, not by label.
			vBack.setText(getResources().getString(R.string.close));
			vFinish.setText(getResources().getString(R.string.submit));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("InventoryDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.inventoryDetail_title));
			showCenterTitle();
			showBack();
			showFinish();
		}  else if (className.equals("ReserveAdjustNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.reserveAdjustNew_title));
			showCenterTitle();
			showBack();
			showFinish();
		}  else if (className.equals("ReserveAdjustDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.reserveAdjustDetail_title));
			showCenterTitle();
			showClose();
		} else if (className.equals("Shifts")) {
			// Keys in this group use the confirm button instead of finish, so the host receives
			// onConfirmClick rather than onFinishClick.
			setCenterTitle(getActivity().getResources().getString(R.string.tackover_title));
			showCenterTitle();
			showBack();
			showConfirm();
		} else if (className.equals("ProductNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.productNew_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("MaterialNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.materialNew_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("ProductEdit")) {
			setCenterTitle(getActivity().getResources().getString(R.string.productEdit_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("MaterialEdit")) {
			setCenterTitle(getActivity().getResources().getString(R.string.materialEdit_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("CondtionsSettingFrg")) {
			setCenterTitle(getActivity().getResources().getString(R.string.productEdit_conditionSetting));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PurchaseNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.purchaseNew_title));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("StaffNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_new));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("StaffNew1")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_new));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("StaffEdit")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_edit));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("StaffEdit1")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_edit));
			showCenterTitle();
			showBack();		
			showFinish();
		} else if (className.equals("ShiftDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.shiftDetail_title));
			showCenterTitle();
			showBack();
		} else if (className.equals("PickingDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.pickingDetail_title));
			showCenterTitle();
			showBack();	
		} else if (className.equals("SelectShops")) {
			setCenterTitle(getActivity().getResources().getString(R.string.title_select_shops));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("SelectPickingScheme")) {
			setCenterTitle(getActivity().getResources().getString(R.string.selectPickingScheme_title));
			showCenterTitle();
			showBack();
			showConfirm();
		} else if (className.equals("NewStore")) {
			setCenterTitle(getActivity().getResources().getString(R.string.new_store_title));
			showCenterTitle();
			showBack();
			showConfirm();
		} else if (className.equals("StoreEdit")) {
			setCenterTitle(getActivity().getResources().getString(R.string.edit_store_edit_info));
			showCenterTitle();
			showBack();		
			showConfirm();
		} else if (className.equals("PickingCountEdit")) {
			setCenterTitle(getActivity().getResources().getString(R.string.pickingCountEdit_title));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("PickingInitDetail")) {
			setCenterTopTitle(getActivity().getResources().getString(R.string.pickingInitDetail_title));
			showCenterTopTitle();
			showCenterBottomTitle();
			showBack();	
		} else if (className.equals("PickingNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.edit_store_edit_info));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("TransferDetail")) {
			setCenterTitle(getActivity().getResources().getString(R.string.transferDetail_title));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("TransferDetailHistory")) {
			// No text is set here, so the title shows the layout's default text unless the host
			// calls setCenterTitle after the bar is set up.
			showCenterTitle();
			showBack();	
		} else if (className.equals("TransferNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.transferNew_title));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("PurchaseAppendDetail")) {
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("SupplierNew")) {
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("PrinterSetting")) {
			setCenterTitle(getActivity().getResources().getString(R.string.title_activity_printer_setting));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PrinterNames")) {
			setCenterTitle(getActivity().getResources().getString(R.string.printer_names));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PrinterConnectType")) {
			setCenterTitle(getActivity().getResources().getString(R.string.printer_connect_type));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("StaffIncrease")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_info));
			showCenterTitle();
			showBack();	
			showConfirm();
		} else if (className.equals("MemberOperate")) {
			setCenterTitle(getActivity().getResources().getString(R.string.member_lv_add));
			showCenterTitle();
			showBack();
			showFinish();
		} else if (className.equals("PurchaseHistoryDetails")) {
			// The single centre title and the two-line top and bottom titles are all made visible
			// together for this key.
			showCenterTitle();
			showBack();	
			showCenterBottomTitle();
			showCenterTopTitle();
		} else if (className.equals("PreSaleNew")) {
			showCenterTitle();
			showBack();	
			showFinish();
			showCenterBottomTitle();
			showCenterTopTitle();
		} else if (className.equals("PreSaleDetail")) {
			showCenterTitle();
			showBack();	
			showFinish();
			showCenterBottomTitle();
			showCenterTopTitle();
		} else if (className.equals("SelectProductAttr")) {
			showCenterTitle();
			showBack();	
			showFinish();
		} else if (className.equals("InventoryNew")) {
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("RestoreDetails")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_edit_mode_store_details));
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("RestoreDeliver")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_edit_mode_store_inventory_allocation));
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("ReserveAdjustNew")) {
			setCenterTitle(getActivity().getResources().getString(R.string.staff_edit_mode_store_inventory_allocation));
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("PendingOrder")) {
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("Returns")) {
			showCenterTitle();
			showBack();	
			showFinish();
		} else if (className.equals("ReturnBill_Detil")) {
			showCenterTitle();
			showBack();	
		} else if (className.equals("ReturnsProduct")) {
			showCenterTitle();
			showBack();	
			showFinish();
		} else if (className.equals("ReturnsProductAll")) {
			showCenterTitle();
			showBack();	
			showFinish();
		} else if (className.equals("SelectOrderFrom")) {
			showCenterTitle();
			showBack();	
			showFinish();
		} else if (className.equals("MemberTypeSetting")) {
			showCenterTitle();
			showBack();	
			showFinish();
		}  else if (className.equals("ScannerSetting")) {
			showCenterTitle();
			showBack();	
		} else if (className.equals("TotalSellOrderPayDetial")) {
			showCenterTitle();
			showBack();	
		}
	}

	/**
	 * Forwards taps to the host activity; the cast throws ClassCastException if the activity does
	 * not implement OnWindowFrameTopActionListener.
	 */
	private class TopClicks implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Dispatch is by the id of the tapped view, matching the four ids bound in initView.
			switch (v.getId()) {
			// Back, confirm, finish and close each map to exactly one listener callback.
			case R.id.windowTop_back:
				((OnWindowFrameTopActionListener) getActivity()).onBackClick();
				break;
			case R.id.windowTop_confirm:
				((OnWindowFrameTopActionListener) getActivity()).onConfirmClick();
				break;
			case R.id.windowTop_finish:
				((OnWindowFrameTopActionListener) getActivity()).onFinishClick();
				break;
			case R.id.windowTop_close:
				((OnWindowFrameTopActionListener) getActivity()).onCloseClick();
				break;
			// Only the four bar buttons get this listener, so any other id is ignored.
			default:
				break;
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Returns null before any instance has reached onActivityCreated and after onDestroyView, so
	 * callers must check for null before toggling elements.
	 */
	public static WindowFrameTop getWindowFrameTop() {
		return mWindowFrameTop;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so the getter stops handing out an instance whose views belong to a torn-down
		// layout.
		mWindowFrameTop = null;
	}

	/**
	 * Implemented by the host activity; of its methods, this class calls only the four click
	 * callbacks, from TopClicks.
	 */
	public interface OnWindowFrameTopActionListener {
		String getClassName();

		void setResults(Bundle b);
		
		void onTitle();
		
		/**
		 * Also fired when the back button carries the close label, as on the InventoryNew screen.
		 */
		void onBackClick();		
		
		/**
		 * Fired by the confirm button, which keys such as Shifts, SelectShops and TransferNew
		 * show.
		 */
		void onConfirmClick();
		
		/**
		 * Fired by the finish button, whose label may have been changed to save or submit
		 * depending on the key.
		 */
		void onFinishClick();
		
		/**
		 * Fired by the separate close button shown for keys such as WholeSaleNew and
		 * ReserveAdjustDetail.
		 */
		void onCloseClick();
	}

}

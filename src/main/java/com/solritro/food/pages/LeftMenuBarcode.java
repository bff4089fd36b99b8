/*
 * Builds the barcode section's left menu: three radio entries for custom, generated and printed
 * barcodes, each shown only when the logged-in user's barcode permission bitmask has the matching
 * bit. The host activity must implement OnLeftMenuListener and may pass a class key in its intent
 * to choose which entry is checked. That key is stored in the static mClass, so the choice
 * outlives this fragment instance. Views are bound before the activity is told the menu has
 * finished loading, and the entry is checked before visibility is applied.
 */
package com.solritro.food.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.OnLeftMenuListener;

/**
 * 条码主菜单
 */
public class LeftMenuBarcode extends BasicFragment implements
		OnLeftMenuListener.setMenuOnInterface {

	// 自定义条码
	public static String CLASS_BARCODE_CUSTOM = "BarcodeCustom";
	// 生成条码
	public static String CLASS_BARCODE_GENERA = "BarcodeGenera";
	// 打印条码
	public static String CLASS_BARCODE_PRINT = "BarcodePrint";

	/**
	 * Static, so it is shared by all instances; it holds the custom entry until an intent supplies
	 * another key.
	 */
	public static String mClass = CLASS_BARCODE_CUSTOM;

	private OnLeftMenuListener mLeftMenuListener;

	private RadioButton LeftMenu_custom_barcode;
	private RadioButton LeftMenu_generate_barcode;
	private RadioButton LeftMenu_print_baecode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.left_menu_barcode, container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 定义菜单显示接口
		mLeftMenuListener = (OnLeftMenuListener) getActivity();

		// 是否带子类型
		if (super.getActivity().getIntent()
				.hasExtra("com.solritro.food.pages.Main.class_key")) {
			mClass = super.getActivity().getIntent()
					.getStringExtra("com.solritro.food.pages.Main.class_key");
		}
		initView();

		// 通知左侧菜单加载完成
		mLeftMenuListener.onLeftMenuFinish();

		this.setMenuOn(mClass);

		// 菜单显示
		showView();

	}

	/**
	 * 菜单显示
	 */
	private void showView() {
		Bundle bundle = UserAuth.getLoginInfo();

		// The permission bits are stored under the module id turned into a string; a missing key
		// reads as 0, which hides all three entries.
		int barcodePermission = bundle.getInt(Commission.MODULE_ID_BARCODE + "");

		// 自定义条码
		if ((barcodePermission & Commission.BARCODE_DEFINED) > 0) {
			LeftMenu_custom_barcode.setVisibility(View.VISIBLE);
		} else {
			LeftMenu_custom_barcode.setVisibility(View.GONE);
		}
		// 生成条码
		if ((barcodePermission & Commission.BARCODE_NEW) > 0) {
			LeftMenu_generate_barcode.setVisibility(View.VISIBLE);
		} else {
			LeftMenu_generate_barcode.setVisibility(View.GONE);
		}
		// 打印条码
		if ((barcodePermission & Commission.BARCODE_PRINT) > 0) {
			LeftMenu_print_baecode.setVisibility(View.VISIBLE);
		} else {
			LeftMenu_print_baecode.setVisibility(View.GONE);
		}
	}

	private void initView() {

		// 自定义条码
		LeftMenu_custom_barcode = (RadioButton) super.getActivity()
				.findViewById(R.id.LeftMenu_custom_barcode);
		// 生成条码
		LeftMenu_generate_barcode = (RadioButton) super.getActivity()
				.findViewById(R.id.LeftMenu_generate_barcode);
		// 打印条码
		LeftMenu_print_baecode = (RadioButton) super.getActivity()
				.findViewById(R.id.LeftMenu_print_baecode);

	}

	@Override
	public void setMenuOn(String mClass) {
		Bundle bundle = UserAuth.getLoginInfo();
		int barcodePermission = bundle.getInt(Commission.MODULE_ID_BARCODE + "");

		// The requested entry is checked only if its bit is set. Otherwise the first permitted
		// entry is checked, in the order custom, generate, print, and no entry is checked when no
		// bit is set. For example, with mClass set to BarcodePrint but only the BARCODE_NEW bit
		// present, the generate entry is checked.
		if (mClass.equals(CLASS_BARCODE_CUSTOM)
				&& (barcodePermission & Commission.BARCODE_DEFINED) > 0) {
			LeftMenu_custom_barcode.setChecked(true);
		} else if (mClass.equals(CLASS_BARCODE_GENERA)
				&& (barcodePermission & Commission.BARCODE_NEW) > 0) {
			LeftMenu_generate_barcode.setChecked(true);
		} else if (mClass.equals(CLASS_BARCODE_PRINT)
				&& (barcodePermission & Commission.BARCODE_PRINT) > 0) {
			LeftMenu_print_baecode.setChecked(true);
		} else {

			if ((barcodePermission & Commission.BARCODE_DEFINED) > 0) {
				LeftMenu_custom_barcode.setChecked(true);
				return;
			}

			if ((barcodePermission & Commission.BARCODE_NEW) > 0) {
				LeftMenu_generate_barcode.setChecked(true);
				return;
			}

			if ((barcodePermission & Commission.BARCODE_PRINT) > 0) {
				LeftMenu_print_baecode.setChecked(true);
				return;
			}
		}

	}

	@Override
	public void setMenuOn(int position) {

	}
}

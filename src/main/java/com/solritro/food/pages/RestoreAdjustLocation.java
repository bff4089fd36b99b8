/*
 * Picks one of three fixed warehouse names and hands the choice back to the fragment that opened
 * this one. The "Tag" argument chooses the title and the key under which the choice is returned.
 * The back and finish actions both go through performBack, and when the arguments name no return
 * class the activity is closed instead.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.TextView;

import com.solritro.food.pages.lib.ListViewUtils;

import java.util.List;

public class RestoreAdjustLocation extends ListViewUtils implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	private String[] WarehouseName = { "退换货仓", "店面销售仓", "后台库存仓" };
	/**
	 * This is -1 until the arguments supply "Tag". Any value other than 0, including -1, gives the
	 * out-target title and the "result_1" key.
	 */
	private int Tag = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is only set when "Tag" is present.
		if (getArguments() != null && getArguments().containsKey("Tag")) {
			Tag = getArguments().getInt("Tag");
			onTitle();
		}
	}

	private void performBack(boolean isBack) {
		if (!isDestroy) {
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null
					&& getArguments().containsKey(
							"com.solritro.food.pages.WindowActivity.CLASS_KEY"))
				backClass = getArguments()
						.getString(
								"com.solritro.food.pages.WindowActivity.CLASS_KEY");
			if (backClass != null && !backClass.equals("")) {
				Fragment fragment = ((WindowActivity) getActivity())
						.getFragment(backClass);
				Bundle args = new Bundle();
				// The replace key is copied into args and also passed to showFragment, so both get
				// the same value.
				args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				// Back returns with no result. Finish requires a selection: an empty
				// getPostionString shows a tip and keeps the user here.
				if (!isBack) {
					if (getPostionString().equals("")) {
						showTips("请先选择");
						return;
					}else{
						// Example: with Tag 0 the chosen name goes back as "result_0", and with
						// Tag 1 as "result_1".
						if(Tag == 0){
							args.putString("result_0", getPostionString());
						}else{
							args.putString("result_1", getPostionString());	
						}
					}
				}
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
				((WindowActivity) getActivity())
						.showFragment(
								fragment,
								true,
								getArguments()
										.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				// With no return class there is nobody to hand a result to, so the activity ends
				// with the goout_right exit animation.
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onBackClick() {
		performBack(true);
	}

	@Override
	public void onConfirmClick() {

	}

	@Override
	public void onFinishClick() {
		performBack(false);
	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onTitle() {
		if (Tag == 0) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.restore_deliver_window_outNumber));
		} else {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(R.string.restore_deliver_window_outTarget));
		}
	}

	@Override
	public String getClassName() {
		return "RestoreAdjustLocation";
	}

	@Override
	public void setResults(Bundle bundle) {

	}

	@Override
	public String ClassName() {
		return "RestoreAdjustLocation";
	}

	@Override
	public String[] arrayData() {
		// arrayData supplies the three warehouse names, and listArrayData returns null.
		return WarehouseName;
	}

	@Override
	public List<String> listArrayData() {
		return null;
	}
}

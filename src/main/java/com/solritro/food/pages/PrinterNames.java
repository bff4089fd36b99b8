/*
 * A single-choice list page that lets the user pick one printer model and hands the pick back to
 * the page that opened it. Subclasses such as PrinterConnectType reuse the whole flow by
 * overriding getItems, getResultKey and getTitleId. The current choice arrives under
 * PARAMS_SELECTED and is checked in the list, and mSelected follows each tap. Finish refuses an
 * empty choice, while back leaves without a result.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;

import java.util.Arrays;

/**
 * Choice of the printer model, by the names SmartPrinter knows: the label printers GP3120TL and
 * GP3120TN, the receipt printers POS58A Printer and LGP-58II. Finish hands the choice back to the
 * CLASS_KEY fragment (PrinterSetting) under PrinterSetting.PARAMS_NAME; back returns without one.
 */
public class PrinterNames extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * Argument key for the value already chosen, so the list opens with that row checked.
	 */
	public static final String PARAMS_SELECTED = "com.solritro.food.pages.PrinterNames.SELECTED";
	public static final String[] NAMES = { "GP3120TL", "GP3120TN", "POS58A Printer", "LGP-58II" };

	private ListView vList;
	/**
	 * Stays empty when no choice was passed in and none was tapped; finish then keeps the page
	 * open.
	 */
	private String mSelected = "";

	protected String[] getItems() {
		return NAMES;
	}

	protected String getResultKey() {
		return PrinterSetting.PARAMS_NAME;
	}

	protected int getTitleId() {
		return R.string.printer_names;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.printer_names, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// An absent argument, or a null value under the key, keeps mSelected empty.
		if (getArguments() != null && getArguments().getString(PARAMS_SELECTED) != null) {
			mSelected = getArguments().getString(PARAMS_SELECTED);
		}
		vList = (ListView) getView().findViewById(R.id.printerNames_list);
		vList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		vList.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, getItems()));
		// indexOf compares with equals, so it is exact and case-sensitive: a saved "gp3120tl"
		// would not match "GP3120TL". The index is then -1 and no row is checked.
		int index = Arrays.asList(getItems()).indexOf(mSelected);
		if (index >= 0) {
			vList.setItemChecked(index, true);
		}
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only changes the field; nothing is handed back until finish.
				mSelected = getItems()[position];
			}
		});
		// The title comes from the subclass's getTitleId, so each list shows its own heading.
		onTitle();
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/**
	 * Goes back to the CLASS_KEY fragment while the window still holds it, handing
	 * {getResultKey(): mSelected} only when withResult is true and showing it under the caller's
	 * CLASS_REPLACE_KEY. Otherwise the window itself closes with a slide-out.
	 */
	private void goBack(Boolean withResult) {
		// A click that arrives after the view is gone does nothing.
		if (isDestroy || getActivity() == null) {
			return;
		}
		String backClass = null;
		if (getArguments() != null) {
			backClass = getArguments().getString(WindowActivity.CLASS_KEY);
		}
		if (backClass != null && ((WindowActivity) getActivity()).hasFragment(backClass)) {
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			if (withResult) {
				Bundle b = new Bundle();
				b.putString(getResultKey(), mSelected);
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(b);
			}
			((WindowActivity) getActivity()).showFragment(fragment, true,
					getArguments().getString(WindowActivity.CLASS_REPLACE_KEY));
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public void onBackClick() {
		goBack(false);
	}

	@Override
	public void onConfirmClick() {
	}

	/**
	 * Without a choice the page stays open with a tip.
	 */
	@Override
	public void onFinishClick() {
		if (mSelected == null || mSelected.equals("")) {
			showTips(getResources().getString(R.string.printerSetting_select_item));
			return;
		}
		goBack(true);
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		// Guards calls made after the view is torn down or the activity has detached.
		if (isDestroy || getActivity() == null) {
			return;
		}
		TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		if (title != null) {
			title.setText(getResources().getString(getTitleId()));
		}
	}

	@Override
	public String getClassName() {
		return "PrinterNames";
	}
}

/*
 * Builds a settings screen with a side menu and two panels: one lists pending push messages from
 * the local database and re-fetches the data each refers to, and the other lets the user pick a
 * preset and a barcode rule and save that pair first to the chain server, then locally. Database
 * reads, the server call and the updates run on plain threads and post their results back with
 * runOnUiThread. Each hop rechecks isDestroy and getActivity(), so work stops once the fragment is
 * gone. The message rows live in mNews and the saved settings in mBalances, and mPreset,
 * mBarcodeKey and mBarcodeVal hold the current pick. Picking a preset always clears the rule pick,
 * so the preset must be chosen before the rule.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.LsServiceToast;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.UpdateTablesData;
import com.solritro.food.pages.sql.PushMessage;
import com.solritro.food.pages.sql.StoreElebalance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the system settings screen; the menu items for printer, Leshua, home and speak
 * only open WindowActivity, while messages and balance switch panels in place.
 */
public class SysSetting extends BasicFragment {

	private TextView vMenuMessage;
	private TextView vMenuUPrinter;
	private TextView vMenuLeshua;
	private TextView vMenuHome;
	private TextView vMenuSpeak;
	/**
	 * Enabled only while mNews holds at least one row; see queryNewsList.
	 */
	private Button vUpdateAll;
	private ListView vList;

	/**
	 * Labels and radios for the three barcode rules; each label is wired to the same listener as
	 * its radio, so tapping the text selects the option too.
	 */
	private TextView vR8;
	private TextView vR13_1;
	private TextView vR13_2;
	private RadioButton vRadioR8;
	private RadioButton vRadioR13_1;
	private RadioButton vRadioR13_2;
	/**
	 * Opens the example popup below itself; vElebalanceBtn starts the save and anchors its
	 * prompts.
	 */
	private Button vElebalanceExample;
	private Button vElebalanceBtn;
	private ListView vElebalanceList;

	/**
	 * Push message rows loaded by PushMessage.queryList on a worker thread; read by ListAdapter
	 * and updateAllData, and cleared in place by onDestroy.
	 */
	private List<ContentValues> mNews;
	/**
	 * Rows from StoreElebalance.queryEnable; each row's se_preset hides that preset's option so it
	 * cannot be picked again.
	 */
	private List<ContentValues> mBalances;

	/**
	 * Created once on first use and then only re-attached; both adapters read the fragment's lists
	 * directly instead of holding copies.
	 */
	private ListAdapter mAdater;
	private BalanceAdapter mBalanceAdater;
	/**
	 * The currently shown example popup, or null; hideAskWindow dismisses it before another is
	 * opened.
	 */
	private PopupWindow mAskWindow = null;

	/**
	 * Created lazily by getUpdateTablsDataInstance and dropped in onDestroy.
	 */
	private UpdateTablesData mUpdateTablsData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.system_setting, container, false);
	}

	/**
	 * Views are looked up through getActivity().findViewById, so this must run after the
	 * fragment's layout is attached to the activity; isDestroy is reset first so the worker
	 * callbacks started here are not skipped.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isDestroy = false;
		initView();
		// Only the message panel is loaded at start; the balance list is loaded when its menu item
		// is clicked.
		queryNewsList();
	}

	/**
	 * Binds every view, fills the preset labels and registers a click listener on each clickable
	 * view, radios and labels alike.
	 */
	private void initView() {
		vMenuMessage = (TextView) getActivity().findViewById(
				R.id.systemSetting_msglist);
		vMenuUPrinter = (TextView) getActivity().findViewById(
				R.id.systemSetting_printer);
		vMenuLeshua = (TextView) getActivity().findViewById(R.id.systemSetting_leshua);
		vMenuHome = (TextView) getActivity().findViewById(
				R.id.systemSetting_gohome);
		vMenuSpeak = (TextView) getActivity().findViewById(
				R.id.systemSetting_speak);
		vUpdateAll = (Button) getActivity()
				.findViewById(R.id.syssetting_update_all);
		vList = (ListView) getActivity().findViewById(R.id.syssetting_list);
		vF2 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_2_text);
		vF20 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_20_text);
		vF21 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_21_text);
		vF22 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_22_text);
		vF23 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_23_text);
		vF24 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_24_text);
		vF25 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_25_text);
		vF26 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_26_text);
		vF27 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_27_text);
		vF28 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_28_text);
		vF29 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_f_29_text);
		vRadioF2 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_2);
		vRadioF20 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_20);
		vRadioF21 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_21);
		vRadioF22 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_22);
		vRadioF23 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_23);
		vRadioF24 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_24);
		vRadioF25 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_25);
		vRadioF26 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_26);
		vRadioF27 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_27);
		vRadioF28 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_28);
		vRadioF29 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_f_29);
		vR8 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_r_8_text);
		vR13_1 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_r_13_1_text);
		vR13_2 = (TextView) getActivity().findViewById(R.id.syssetting_balanceSetting_r_13_2_text);
		vRadioR8 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_r_8);
		vRadioR13_1 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_r_13_1);
		vRadioR13_2 = (RadioButton) getActivity().findViewById(R.id.syssetting_balanceSetting_r_13_2);
		vElebalanceExample = (Button) getActivity().findViewById(R.id.syssetting_balanceSetting_example);
		vElebalanceBtn = (Button)getActivity().findViewById(R.id.syssetting_balanceSetting_save);
		vElebalanceList = (ListView) getActivity().findViewById(R.id.syssetting_balanceSetting_list);
		
		// Each label shows the same StoreElebalance constant that setRadioChecked stores in
		// mPreset, so the text on screen equals the value that gets saved and later compared in
		// initFRadio.
		vF2.setText(StoreElebalance.VALUE_PRESET_2);
		vF20.setText(StoreElebalance.VALUE_PRESET_20);
		vF21.setText(StoreElebalance.VALUE_PRESET_21);
		vF22.setText(StoreElebalance.VALUE_PRESET_22);
		vF23.setText(StoreElebalance.VALUE_PRESET_23);
		vF24.setText(StoreElebalance.VALUE_PRESET_24);
		vF25.setText(StoreElebalance.VALUE_PRESET_25);
		vF26.setText(StoreElebalance.VALUE_PRESET_26);
		vF27.setText(StoreElebalance.VALUE_PRESET_27);
		vF28.setText(StoreElebalance.VALUE_PRESET_28);
		vF29.setText(StoreElebalance.VALUE_PRESET_29);
		// Rule labels are fixed texts; the stored key and value come from the VALUE_BARCODE
		// constants chosen in setRadioChecked.
		vR8.setText("1F + 6W + 1C");
		vR13_1.setText("2F + 5W + 5E + 1C");
		vR13_2.setText("2F + 5W + 5N + 1C");

		// The listener keeps no state, so a fresh instance per view behaves the same as a shared
		// one; any id it does not match falls through to setRadioChecked.
		vMenuMessage.setOnClickListener(new BtnListener());
		vMenuUPrinter.setOnClickListener(new BtnListener());
		vMenuLeshua.setOnClickListener(new BtnListener());
		getActivity().findViewById(R.id.systemSetting_balance).setOnClickListener(new BtnListener());
		vMenuHome.setOnClickListener(new BtnListener());
		vMenuSpeak.setOnClickListener(new BtnListener());
		vUpdateAll.setOnClickListener(new BtnListener());
		vElebalanceBtn.setOnClickListener(new BtnListener());
		vRadioF2.setOnClickListener(new BtnListener());
		vRadioF20.setOnClickListener(new BtnListener());
		vRadioF21.setOnClickListener(new BtnListener());
		vRadioF22.setOnClickListener(new BtnListener());
		vRadioF23.setOnClickListener(new BtnListener());
		vRadioF24.setOnClickListener(new BtnListener());
		vRadioF25.setOnClickListener(new BtnListener());
		vRadioF26.setOnClickListener(new BtnListener());
		vRadioF27.setOnClickListener(new BtnListener());
		vRadioF28.setOnClickListener(new BtnListener());
		vRadioF29.setOnClickListener(new BtnListener());
		vF2.setOnClickListener(new BtnListener());
		vF20.setOnClickListener(new BtnListener());
		vF21.setOnClickListener(new BtnListener());
		vF22.setOnClickListener(new BtnListener());
		vF23.setOnClickListener(new BtnListener());
		vF24.setOnClickListener(new BtnListener());
		vF25.setOnClickListener(new BtnListener());
		vF26.setOnClickListener(new BtnListener());
		vF27.setOnClickListener(new BtnListener());
		vF28.setOnClickListener(new BtnListener());
		vF29.setOnClickListener(new BtnListener());
		vRadioR8.setOnClickListener(new BtnListener());
		vRadioR13_1.setOnClickListener(new BtnListener());
		vRadioR13_2.setOnClickListener(new BtnListener());
		vR8.setOnClickListener(new BtnListener());
		vR13_1.setOnClickListener(new BtnListener());
		vR13_2.setOnClickListener(new BtnListener());
		vElebalanceExample.setOnClickListener(new BtnListener());
	}

	/**
	 * Reads the message list off the UI thread and releases the database helper before touching
	 * the UI. isDestroy and getActivity() are checked again after the read and again on the UI
	 * thread because the fragment can be destroyed between any two steps.
	 */
	private void queryNewsList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestroy && getActivity() != null) {
					DatabaseHelper dh = getDh();
					mNews = PushMessage.queryList(dh.getDb());
					dbDestory(dh);

					if (!isDestroy && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isDestroy && getActivity() != null) {
									setListAdapter();

									// An empty or null result disables the update-all button, so
									// its handler never starts an update over nothing.
									if (mNews != null && mNews.size() > 0) {
										setRedBtnClickable(vUpdateAll, true);
									} else {
										setRedBtnClickable(vUpdateAll, false);
									}
								}
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Loads the saved settings on a worker thread, then on the UI thread rebuilds the preset
	 * choices. It shows every option, clears both picks, and hides the preset of each stored row.
	 * initRadio has to come before the loop so that presets freed since the last load reappear,
	 * and clearing the picks keeps an already-used preset from staying selected.
	 */
	private void queryElebalanceList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isDestroy && getActivity() != null) {
					DatabaseHelper dh = getDh();
					mBalances = StoreElebalance.queryEnable(dh.getDb());
					dbDestory(dh);
					
					logE("BasicFragment", "queryElebalanceList mBalances = " + mBalances);

					if (!isDestroy && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A null result skips every UI step, so the previous list and
								// option visibility stay on screen.
								if (!isDestroy && getActivity() != null && mBalances != null) {
									setBalanceAdapter();
									initRadio();
									initSelectF();
									initSelectRule();
									// Each stored preset is hidden in turn; with two rows holding
									// two different presets, both options disappear.
									for(int i = 0; i < mBalances.size(); i++)
									{
										initFRadio(mBalances.get(i).getAsString("se_preset"));
									}
								}
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * Sets the baseline visibility of each preset and rule option before initFRadio hides the ones
	 * already used.
	 */
	private void initRadio()
	{
		vRadioF2.setVisibility(View.VISIBLE);
		vF2.setVisibility(View.VISIBLE);
		vRadioF20.setVisibility(View.VISIBLE);
		vF20.setVisibility(View.VISIBLE);
		vRadioF21.setVisibility(View.VISIBLE);
		vF21.setVisibility(View.VISIBLE);
		vRadioF22.setVisibility(View.VISIBLE);
		vF22.setVisibility(View.VISIBLE);
		vRadioF23.setVisibility(View.VISIBLE);
		vF23.setVisibility(View.VISIBLE);
		vRadioF24.setVisibility(View.VISIBLE);
		vF24.setVisibility(View.GONE);
		vRadioF25.setVisibility(View.GONE);
		vF25.setVisibility(View.VISIBLE);
		vRadioF26.setVisibility(View.VISIBLE);
		vF26.setVisibility(View.VISIBLE);
		vRadioF27.setVisibility(View.VISIBLE);
		vF27.setVisibility(View.VISIBLE);
		vRadioF28.setVisibility(View.VISIBLE);
		vF28.setVisibility(View.VISIBLE);
		vRadioF29.setVisibility(View.VISIBLE);
		vF29.setVisibility(View.VISIBLE);
		vRadioR8.setVisibility(View.VISIBLE);
		vR8.setVisibility(View.VISIBLE);
		vRadioR13_1.setVisibility(View.VISIBLE);
		vR13_1.setVisibility(View.VISIBLE);
		vRadioR13_2.setVisibility(View.VISIBLE);
		vR13_2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the option whose constant equals f; a value that matches no constant changes nothing.
	 * Preset 2 also hides the R8 rule, the only rule initRuleRadio offers for that preset.
	 */
	private void initFRadio(String f)
	{
		if(f.equals(StoreElebalance.VALUE_PRESET_2))
		{
			vRadioF2.setVisibility(View.GONE);
			vF2.setVisibility(View.GONE);
			vRadioR8.setVisibility(View.GONE);
			vR8.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_20))
		{
			vRadioF20.setVisibility(View.GONE);
			vF20.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_21))
		{
			vRadioF21.setVisibility(View.GONE);
			vF21.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_22))
		{
			vRadioF22.setVisibility(View.GONE);
			vF22.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_23))
		{
			vRadioF23.setVisibility(View.GONE);
			vF23.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_24))
		{
			vRadioF24.setVisibility(View.GONE);
			vF24.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_25))
		{
			vRadioF25.setVisibility(View.GONE);
			vF25.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_26))
		{
			vRadioF26.setVisibility(View.GONE);
			vF26.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_27))
		{
			vRadioF27.setVisibility(View.GONE);
			vF27.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_28))
		{
			vRadioF28.setVisibility(View.GONE);
			vF28.setVisibility(View.GONE);
		}else if(f.equals(StoreElebalance.VALUE_PRESET_29))
		{
			vRadioF29.setVisibility(View.GONE);
			vF29.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Preset 2 pairs only with the R8 rule, and every other preset with the two 13 rules. Picking
	 * preset 21, for example, hides R8 and shows R13_1 and R13_2.
	 */
	private void initRuleRadio(String f)
	{
		if(f.equals(StoreElebalance.VALUE_PRESET_2))
		{
			vRadioR8.setVisibility(View.VISIBLE);
			vR8.setVisibility(View.VISIBLE);
			vRadioR13_1.setVisibility(View.GONE);
			vR13_1.setVisibility(View.GONE);
			vRadioR13_2.setVisibility(View.GONE);
			vR13_2.setVisibility(View.GONE);
		}else{
			vRadioR8.setVisibility(View.GONE);
			vR8.setVisibility(View.GONE);
			vRadioR13_1.setVisibility(View.VISIBLE);
			vR13_1.setVisibility(View.VISIBLE);
			vRadioR13_2.setVisibility(View.VISIBLE);
			vR13_2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setting the adapter again on each call makes the list re-read getCount and rows from the
	 * current mNews, which is how a reload shows up.
	 */
	private void setListAdapter() {
		if (!isDestroy && getActivity() != null && vList != null) {
			if (mAdater == null) {
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
			vList.setAdapter(mAdater);
		}
	}

	/**
	 * Same pattern as setListAdapter, for the saved-setting list backed by mBalances.
	 */
	private void setBalanceAdapter() {
		if (!isDestroy && getActivity() != null && vElebalanceList != null) {
			if (mBalanceAdater == null) {
				mBalanceAdater = new BalanceAdapter(getActivity());
				vElebalanceList.setAdapter(mBalanceAdater);
			}
			vElebalanceList.setAdapter(mBalanceAdater);
		}
	}

	/**
	 * The message panel is two containers, the list and the update-all row, toggled together.
	 */
	private void showMessageList(Boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		getActivity().findViewById(R.id.syssetting_list_line)
				.setVisibility(vis);
		getActivity().findViewById(
				R.id.syssetting_update_all_line).setVisibility(vis);
	}
	
	private void showBalance(Boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		getActivity().findViewById(
				R.id.syssetting_balanceSetting).setVisibility(vis);
	}
	
	/**
	 * Preset labels, each paired with the radio of the same number; both ids are handled alike in
	 * setRadioChecked.
	 */
	private TextView vF2;
	private TextView vF20;
	private TextView vF21;
	private TextView vF22;
	private TextView vF23;
	private TextView vF24;
	private TextView vF25;
	private TextView vF26;
	private TextView vF27;
	private TextView vF28;
	private TextView vF29;
	private RadioButton vRadioF2;
	private RadioButton vRadioF20;
	private RadioButton vRadioF21;
	private RadioButton vRadioF22;
	private RadioButton vRadioF23;
	private RadioButton vRadioF24;
	private RadioButton vRadioF25;
	private RadioButton vRadioF26;
	private RadioButton vRadioF27;
	private RadioButton vRadioF28;
	private RadioButton vRadioF29;
	/**
	 * Null until a preset is clicked and reset by initSelectF; the save handler refuses to proceed
	 * while it is null or empty.
	 */
	private String mPreset;
	/**
	 * Key and value of the chosen rule, always set together and cleared together by initSelectRule
	 * whenever the preset changes.
	 */
	private String mBarcodeKey;
	private String mBarcodeVal;
	
	/**
	 * Clears the preset pick on screen and in mPreset so the two cannot disagree.
	 */
	private void initSelectF()
	{
		setFnoRadioUnChecked();
		mPreset = null;
	}
	
	/**
	 * Clears the rule pick on screen and both barcode fields.
	 */
	private void initSelectRule()
	{
		setRuleRadioUnChecked();
		mBarcodeKey = null;
		mBarcodeVal = null;
	}
	
	/**
	 * Unchecks every preset radio so the one checked afterwards is the only one; the radios are
	 * separate views, so nothing else enforces a single choice.
	 */
	private void setFnoRadioUnChecked()
	{
		vRadioF2.setChecked(false);
		vRadioF20.setChecked(false);
		vRadioF21.setChecked(false);
		vRadioF22.setChecked(false);
		vRadioF23.setChecked(false);
		vRadioF24.setChecked(false);
		vRadioF25.setChecked(false);
		vRadioF26.setChecked(false);
		vRadioF27.setChecked(false);
		vRadioF28.setChecked(false);
		vRadioF29.setChecked(false);
	}
	
	private void setRuleRadioUnChecked()
	{
		vRadioR8.setChecked(false);
		vRadioR13_1.setChecked(false);
		vRadioR13_2.setChecked(false);
	}
	
	/**
	 * Maps a clicked radio or its label to a selection. The first chain handles presets and the
	 * second handles rules, and an id can match at most one of them. Clicking the label of preset
	 * 20, for example, unchecks all presets, checks vRadioF20, sets mPreset to VALUE_PRESET_20,
	 * clears both barcode fields and shows only the two 13 rules. Clicking R13_1 afterwards sets
	 * the key and value from the 13_1 constants.
	 */
	private void setRadioChecked(View v)
	{
		if(v != null && Integer.valueOf(v.getId()) != null)
		{
			int id = Integer.valueOf(v.getId());
			if(id == R.id.syssetting_balanceSetting_f_2 || id == R.id.syssetting_balanceSetting_f_2_text)
			{
				// Every preset branch follows the same order, uncheck all, check one, store, clear
				// the rule, show matching rules, so a rule picked for the previous preset never
				// survives a preset change.
				setFnoRadioUnChecked();
				vRadioF2.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_2;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_20 || id == R.id.syssetting_balanceSetting_f_20_text)
			{
				setFnoRadioUnChecked();
				vRadioF20.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_20;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_21 || id == R.id.syssetting_balanceSetting_f_21_text)
			{
				setFnoRadioUnChecked();
				vRadioF21.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_21;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_22 || id == R.id.syssetting_balanceSetting_f_22_text)
			{
				setFnoRadioUnChecked();
				vRadioF22.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_22;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_23 || id == R.id.syssetting_balanceSetting_f_23_text)
			{
				setFnoRadioUnChecked();
				vRadioF23.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_23;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_24 || id == R.id.syssetting_balanceSetting_f_24_text)
			{
				setFnoRadioUnChecked();
				vRadioF24.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_24;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_25 || id == R.id.syssetting_balanceSetting_f_25_text)
			{
				setFnoRadioUnChecked();
				vRadioF25.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_25;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_26 || id == R.id.syssetting_balanceSetting_f_26_text)
			{
				setFnoRadioUnChecked();
				vRadioF26.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_26;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_27 || id == R.id.syssetting_balanceSetting_f_27_text)
			{
				setFnoRadioUnChecked();
				vRadioF27.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_27;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_28 || id == R.id.syssetting_balanceSetting_f_28_text)
			{
				setFnoRadioUnChecked();
				vRadioF28.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_28;
				initSelectRule();
				initRuleRadio(mPreset);
			}else if(id == R.id.syssetting_balanceSetting_f_29 || id == R.id.syssetting_balanceSetting_f_29_text)
			{
				setFnoRadioUnChecked();
				vRadioF29.setChecked(true);
				mPreset = StoreElebalance.VALUE_PRESET_29;
				initSelectRule();
				initRuleRadio(mPreset);
			}
			
			// A rule can be clicked with no preset chosen; the save handler checks both fields
			// before anything is sent.
			if(id == R.id.syssetting_balanceSetting_r_8 || id == R.id.syssetting_balanceSetting_r_8_text)
			{
				setRuleRadioUnChecked();
				vRadioR8.setChecked(true);
				mBarcodeKey = StoreElebalance.VALUE_BARCODE_KEY_8;
				mBarcodeVal = StoreElebalance.VALUE_BARCODE_VAL_8;
			}else if(id == R.id.syssetting_balanceSetting_r_13_1 || id == R.id.syssetting_balanceSetting_r_13_1_text)
			{
				setRuleRadioUnChecked();
				vRadioR13_1.setChecked(true);
				mBarcodeKey = StoreElebalance.VALUE_BARCODE_KEY_13_1;
				mBarcodeVal = StoreElebalance.VALUE_BARCODE_VAL_13_1;
			}else if(id == R.id.syssetting_balanceSetting_r_13_2 || id == R.id.syssetting_balanceSetting_r_13_2_text)
			{
				setRuleRadioUnChecked();
				vRadioR13_2.setChecked(true);
				mBarcodeKey = StoreElebalance.VALUE_BARCODE_KEY_13_2;
				mBarcodeVal = StoreElebalance.VALUE_BARCODE_VAL_13_2;
			}
			logE("BasicFragment", "setRadioChecked mPreset = " + mPreset);
			logE("BasicFragment", "setRadioChecked mBarcodeKey = " + mBarcodeKey);
			logE("BasicFragment", "setRadioChecked mBarcodeVal = " + mBarcodeVal);
		}
	}
	
	/**
	 * Writes the row locally on the calling worker thread. It only turns rc into a failure when
	 * the insert fails, and otherwise returns rc unchanged, so the server's success result stands.
	 */
	private ResultClass insertElebalanceSetting(ResultClass rc, ContentValues values)
	{
		DatabaseHelper dh = getDh();
		if(!StoreElebalance.insert(dh.getDb(), values))
		{
			rc.result = false;
			rc.mesg = "云端设置条码组码规则成功，本地保存条码组码规则数据失败。";
		}
		dbDestory(dh);
		return rc;
	}
	
	/**
	 * Runs on a worker thread because it makes a blocking HTTP call. rc starts as success and each
	 * failure branch overwrites it. The steps are: build the row from login info and the current
	 * pick, copy it into the request JSON, sign it and send it, check the connection status and
	 * then the server state, and finally store the row locally with the server's time.
	 */
	private ResultClass saveElebalanceSetting() {
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "设置条码组码规则成功";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		String json = null;
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		ContentValues cv;
		// The same ContentValues feeds both the request JSON and the local insert, so the server
		// and the local table receive identical preset and barcode values.
		cv = StoreElebalance.getInsertColumn();
		cv.put("se_merchantid", loginInfo.getInt("merchantid"));
		cv.put("se_storeid", loginInfo.getInt("storeid"));
		cv.put("se_valid", StoreElebalance.VALUE_VALID_YES);
		cv.put("se_deviceid", loginInfo.getString("deviceid"));
		cv.put("se_brand", StoreElebalance.VALUE_BRAND_DAHUA_H);
		cv.put("se_preset", mPreset);
		cv.put("se_barcode_key", mBarcodeKey);
		cv.put("se_barcode_val", mBarcodeVal);
		cv.put("se_valid", StoreElebalance.VALUE_VALID_YES);

		try {
			// The app version is sent as code and name joined by an underscore, for example
			// 12_1.2.0.
			jsonObject.put("APPVERSION", "" + versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", cv.getAsString("se_deviceid"));
			jsonObject.put("MERCHANTID", cv.getAsInteger("se_merchantid"));
			jsonObject.put("STOREID", cv.getAsInteger("se_storeid"));
			jsonObject.put("BRAND", cv.getAsString("se_brand"));
			jsonObject.put("PRESET", cv.getAsString("se_preset"));
			jsonObject.put("BARKEY", cv.getAsString("se_barcode_key"));
			jsonObject.put("BARVAL", cv.getAsString("se_barcode_val"));
			jsonObject.put("REMARK", "");
			json = jsonObject.toString();
			logE("BasicFragment", "saveElebalanceSetting json = " + json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (json != null) {
			String act = "AddElebalance";
			// The signature is taken over the JSON before URL encoding, so it covers the plain
			// text rather than the encoded form placed in the URL.
			String sign = Function.getSign(act, json);
			try {
				// Every Java platform must support UTF-8, so this catch is not expected to run.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					json, sign);
			// Judging by its use below, result[0] holds the connection status and result[1] the
			// response body.
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE("BasicFragment", "saveElebalanceSetting result = " + Arrays.toString(result));

			// Once the fragment is destroyed, the response is not parsed and nothing is stored
			// locally.
			if (!isDestroy) {
				Bundle b = JsonParser.parseHttpRes(result[1]);
				logE("BasicFragment", "saveElebalanceSetting b = " + b);

				// Any status other than 1 is reported as a connection failure without reading the
				// body.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = "设置条码组码规则失败(连接失败)";
					
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");

					// A reachable server can still refuse; its own message is shown, or a fixed
					// fallback text when the message is empty.
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = rc.mesg.equals("") ? "设置条码组码规则失败,数据格式错误." : rc.mesg;
					} else {
						logE("BasicFragment", "newProduct mesg = "
								+ http.getString("mesg"));

						// Defaults to Function.getDateTime(0, null) and is replaced by freshtime
						// when the server's mesg is JSON that carries one; a parse error keeps the
						// default.
						String datetime = Function.getDateTime(0, null);
						try {
							JSONObject jsonObj = new JSONObject(
									"" + http.getString("mesg"));
							if (jsonObj.has("freshtime")) {
								datetime = jsonObj.getString("freshtime");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Both timestamps get the same value, so a new row's add time equals its
						// fresh time.
						cv.put("se_addtime", datetime);
						cv.put("se_freshtime", datetime);
						insertElebalanceSetting(rc, cv);
					}
				}
			}
		} else {
			rc.result = false;
			rc.mesg = "设置条码组码规则失败(数据解析异常)";
		}
		
		return rc;
	}
	
	/**
	 * Runs the save off the UI thread and reports back on it. It always removes the loading view,
	 * then either reloads the saved list, which hides the preset just used, and shows a tip, or
	 * shows a prompt with the failure text.
	 */
	private void saveElebalanceSettingThread() {
		if (!isDestroy && getActivity() != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroy && getActivity() != null) {
						final ResultClass rc = saveElebalanceSetting();
						
						if (rc.result) {
							queryElebalanceList();
						}

						if (!isDestroy && getActivity() != null) {
							// Copied into finals so the UI runnable reads fixed values instead of
							// the shared rc.
							final Boolean result = rc.result;
							final String mesg = rc.mesg;

							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (!isDestroy && getActivity() != null) {
										removeLoading();

										if (result) {
											queryElebalanceList();
											showTips(mesg + "");
										} else {
											mPrompt = new Prompt(getActivity(),
													vElebalanceBtn)
													.setSureButton(
															getResources()
																	.getString(
																			R.string.confirm),
															null)
													.setText(mesg).show();
										}
									}
								}
							});
						}
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches all clicks of the screen by view id and closes the soft keyboard first.
	 */
	private class BtnListener implements View.OnClickListener {

		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			if (!isDestroy && getActivity() != null) {
				
				closeShoftInputMode();
				
				// Highlights the message menu item and swaps the balance panel for the message
				// panel.
				if (v.getId() == R.id.systemSetting_msglist) {
					((LinearLayout) vMenuMessage.getParent())
							.setBackgroundResource(R.drawable.bg_pur_title_exchange_red);
					showBalance(false);
					showMessageList(true);
					
				} else if (v.getId() == R.id.systemSetting_printer) {
					gotoWindowActivity("PrinterSetting", 0, null);
					
				} else if (v.getId() == R.id.systemSetting_leshua) {
					gotoWindowActivity("LeshuaSetting", 0, null);
					
				}else if (v.getId() == R.id.systemSetting_balance) {
					((LinearLayout) vMenuMessage.getParent())
					.setBackground(null);
					showBalance(true);
					showMessageList(false);
					
					initSelectF();
					initSelectRule();
					queryElebalanceList();
					
				} else if (v.getId() == R.id.systemSetting_gohome) {
					gotoWindowActivity("ForegroundSetting", 0, null);
					
				} else if (v.getId() == R.id.systemSetting_speak) {
					gotoWindowActivity("SpeakSetting", 0, null);
					
				} else if (v.getId() == R.id.syssetting_update_all) {
					// The copy passed to updateAllData keeps the worker loop working on its own
					// list; onDestroy clears mNews in place, and queryNewsList replaces it.
					if (mNews != null && mNews.size() > 0) {
						mPrompt = new Prompt(getActivity(), vUpdateAll)
								.setSureButton(
										getResources().getString(R.string.confirm),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												removeLoading();

												mLoading = new Loading(
														getActivity(),
														vUpdateAll);
												mLoading.setText("正在更新");
												mLoading.show();

												updateAllData(new ArrayList<ContentValues>(mNews));
											}
										})
								.setCloseButton(
										getResources().getString(R.string.cancel),
										null).setText("请确认是否要更新全部消息数据?").show();
					}
					
				} else if (v.getId() == R.id.syssetting_balanceSetting_example) {
					showAskWindow(true);
					
				} else if (v.getId() == R.id.syssetting_balanceSetting_save) {
					
					// The preset is checked first and the rule second, so only the first missing
					// choice is reported. When both are set, the confirm prompt shows mBarcodeVal
					// before saving.
					String mesg = null;
					if(mPreset == null || mPreset.equals(""))
					{
						mesg = "请先选择标记位";
					}else if(mBarcodeKey == null || mBarcodeKey.equals("") || mBarcodeVal == null || mBarcodeVal.equals(""))
					{
						mesg = "请先选择规则";
					}
					if(mesg != null)
					{
						mPrompt = new Prompt(getActivity(), vElebalanceBtn)
						.setSureButton(
								getResources().getString(R.string.confirm),
								null)
						.setText(mesg).show();
					}else{
						mPrompt = new Prompt(getActivity(), vElebalanceBtn)
						.setSureButton(
								getResources().getString(R.string.confirm),
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										removeLoading();

										mLoading = new Loading(
												getActivity(),
												vUpdateAll);
										mLoading.setText("正在保存设置");
										mLoading.show();

										saveElebalanceSettingThread();
									}
								})
						.setCloseButton(
								getResources().getString(R.string.cancel),
								null).setText("条码组码规则设置生成后，不可删除。\n请确认是否要设置规则：" + mBarcodeVal).show();
					}
					
				} else {
					// Radios and their labels carry no menu id, so they land here; an id
					// setRadioChecked does not know only leaves its log lines.
					setRadioChecked(v);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Setting isDestroy first makes every pending worker and UI callback of this fragment skip
		// its work.
		isDestroy = true;

		if (mNews != null) {
			mNews.clear();
		}

		mUpdateTablsData = null;
		super.onDestroy();
	}

	/**
	 * Opens WindowActivity with the screen name in an extra. FLAG_ACTIVITY_REORDER_TO_FRONT brings
	 * an existing instance forward instead of stacking a new one. The bundle is attached only for
	 * StoreEdit, and every caller here passes null.
	 */
	private void gotoWindowActivity(String className, int requestCode,
			Bundle bundle) {
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", className);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		if (className.equals("StoreEdit")) {
			intent.putExtra("bundle", bundle);
		}

		startActivity(intent);
		getActivity()
				.overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Shows mesg in a single-button prompt anchored to vUpdateAll.
	 */
	private void showDialog(String mesg) {
		mPrompt = new Prompt(getActivity(), vUpdateAll).setSureButton(
				getResources().getString(R.string.confirm), null).setText(mesg)
				.show();
	}

	/**
	 * Updates each given message through UpdateTablesData on a worker thread. The parameter
	 * shadows the field, so the loop sees only the list passed in. A message whose update succeeds
	 * is marked invalid by its type id, and NewsService.setResetCount(true) runs if at least one
	 * succeeded. rc is reused across the loop, so afterwards it reflects the last message: with
	 * three messages where only the second fails, sucLen is 2, rc.result is true, and the list is
	 * reloaded with no tip.
	 */
	private void updateAllData(final List<ContentValues> mNews) {
		new Thread(new Runnable() {
			// A field of the runnable rather than a local so the UI runnable can read its final
			// value.
			ResultClass rc = null;

			@Override
			public void run() {
				if (!isDestroy && getActivity() != null) {
					UpdateTablesData utd = getUpdateTablsDataInstance();

					rc = new ResultClass();
					// Kept final so the UI runnable can tell a single-message update from a batch.
					final int newLen = mNews.size();
					int sucLen = 0;
					for (int i = 0; i < newLen; i++) {
						int msgtypeid = mNews.get(i).getAsInteger(
								"pm_msgtypeid");
						String freshtime = mNews.get(i).getAsString(
								"pm_freshtime");

						// Receives the previous rc and mHandler, through which progress or error
						// text reaches the screen as toasts.
						rc = utd.update(rc, mHandler, msgtypeid, freshtime);

						if (rc.result) {
							sucLen++;

							ContentValues value = new ContentValues();
							value.put("pm_valid", PushMessage.VALUE_VALID_NO);

							DatabaseHelper dh = getDh();
							PushMessage.updateByTypeId(dh.getDb(), value,
									msgtypeid);
							dbDestory(dh);
							value.clear();
						}
					}

					if (sucLen > 0) {
						NewsService.setResetCount(true);
					}

					if (!isDestroy && getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!isDestroy && getActivity() != null) {
									removeLoading();

									// Only a failed single-message update shows its error text; in
									// every other case the list is reloaded, and the success tip
									// appears only for a single message.
									if (!rc.result && newLen == 1) {
										showDialog(rc.mesg);
									} else {
										queryNewsList();
										if (newLen == 1) {
											showTips("更新成功");
										}
									}
								}
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Built with the application context rather than the activity and reused for every later
	 * update while the fragment lives.
	 */
	private UpdateTablesData getUpdateTablsDataInstance() {
		if (mUpdateTablsData == null) {
			mUpdateTablsData = new UpdateTablesData(getActivity()
					.getApplicationContext());
		}
		return mUpdateTablsData;
	}

	/**
	 * Row adapter over mNews. getItem and getItemId are placeholders, so each row's own click
	 * listener carries its position instead.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			int count = 0;
			// A null list counts as empty, so the ListView draws no rows.
			count = mNews != null ? mNews.size() : count;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (!isDestroy && mNews != null) {
				ViewHolder holder;

				// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a
				// row is first inflated.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.syssetting_news_item, null);

					holder.vTitle = (TextView) convertView
							.findViewById(R.id.syssettingItem_title);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String title = "";
				title = ""
						+ mNews.get(position).getAsString(
								"pm_msgtitle");

				holder.vTitle.setText(title);

				// The listener is set again on every bind, replacing the one from the row's
				// previous position, so a recycled row updates the message it now shows.
				LinearLayout layout = (LinearLayout) holder.vTitle.getParent();
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPrompt = new Prompt(getActivity(), vUpdateAll)
								.setSureButton(
										getResources().getString(
												R.string.confirm),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												mLoading = new Loading(
														getActivity(),
														vUpdateAll);

												mLoading.setText("正在更新");
												mLoading.show();

												// Wrapping the one message in a list lets the
												// single-row update reuse updateAllData, whose
												// newLen of 1 selects the dialog or tip path.
												List<ContentValues> news = new ArrayList<ContentValues>();
												news.add(mNews.get(position));

												updateAllData(news);
											}
										})
								.setCloseButton(
										getResources().getString(R.string.cancel),
										null).setText("请确认是否要更新?").show();
					}
				});
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vTitle;
		}
	}
	
	/**
	 * Read-only list of saved settings; rows are not clickable.
	 */
	public class BalanceAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public BalanceAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			int count = 0;
			count = mBalances != null ? mBalances.size() : count;
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (!isDestroy && mBalances != null) {
				ViewHolder holder;

				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.syssetting_news_item, null);

					holder.vTitle = (TextView) convertView
							.findViewById(R.id.syssettingItem_title);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				String title = "";
				title = ""
						+ mBalances.get(position).getAsString(
								"se_barcode_val");
				String preset = ""
						+ mBalances.get(position).getAsString(
								"se_preset");

				// Each row reads as the preset in parentheses followed by the barcode value, for
				// example (P) V for preset P and value V.
				holder.vTitle.setText("(" + preset + ") " + title);
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vTitle;
		}
	}

	/**
	 * Closes any earlier popup first, so at most one is open. Focusable together with a non-null
	 * transparent background and outside touch lets a tap outside the popup dismiss it. It drops
	 * down directly under the example button.
	 */
	private void showAskWindow(Boolean isExample) {
		if (!isDestroy) {
			hideAskWindow();
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(
					getActivity()).inflate(R.layout.elebalance_example, null);
			
			mAskWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mAskWindow.setAnimationStyle(R.style.PopupAnimation);
			mAskWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
			mAskWindow.setOutsideTouchable(true);
			mAskWindow.setClippingEnabled(true);
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			mAskWindow.showAsDropDown(vElebalanceExample, 0, 0);
		}
	}

	/**
	 * Nulls the field after dismissing so a second call does nothing.
	 */
	private void hideAskWindow() {
		if (mAskWindow != null) {
			mAskWindow.dismiss();
			mAskWindow = null;
		}
	}
	
	/**
	 * Receives progress or error text from UpdateTablesData.update and shows it as a toast. It
	 * does nothing once the fragment is detached and getActivity() is null.
	 */
	private Handler mHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that creates the fragment, so
		// messages sent from the update worker are handled there rather than on the worker.
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() != null) {
				new LsServiceToast(getActivity().getApplicationContext(),
						msg.obj + "", 1);
			}
		}
	};
}

/*
 * A fragment showing a yes/no radio choice that is stored as the string "0" (yes) or "1" (no)
 * under "MySetting" in the private preferences file "Leshou_Chain.SpeakStting". When the activity
 * is created, it finds the radio views and checks the button that matches the stored value. The
 * top frame's finish action saves the choice, and its back action closes the hosting activity.
 */
package com.solritro.food.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solritro.food.pages.lib.BasicFragment;

public class SpeakSetting extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {

	/**
	 * The group is read in save() to learn which button is checked.
	 */
	private RadioGroup vSpeakSetting = null;
	/**
	 * If neither known button id is checked, this keeps whatever value it held before.
	 */
	private String setting;

	private RadioButton vSpeakSetting_yes = null;
	private RadioButton vSpeakSetting_no = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.speak_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views must be found before the stored value is read, because the next lines check
		// one of them.
		initView();
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"Leshou_Chain.SpeakStting", Context.MODE_PRIVATE);
		String MySetting = preferences.getString("MySetting", "");
		// Only "0" selects yes. Any other value, including the "" default when nothing is stored
		// yet, selects no.
		if (MySetting.equals("0")) {
			Log.e("", "初始化时=" + MySetting + "是");
			vSpeakSetting_yes.setChecked(true);
		} else {
			Log.e("", "初始化时=" + MySetting + "否");
			vSpeakSetting_no.setChecked(true);
		}
	}

	private void initView() {
		// The views are found through the activity rather than this fragment's view, which works
		// because this runs after the fragment's layout is attached.
		vSpeakSetting = (RadioGroup) getActivity().findViewById(
				R.id.speakSetting_foreground);
		vSpeakSetting_yes = (RadioButton) getActivity().findViewById(
				R.id.speakSetting_foreground_yes);
		vSpeakSetting_no = (RadioButton) getActivity().findViewById(
				R.id.speakSetting_foreground_no);
	}

	private void close() {
		getActivity().finish();
		// This plays no enter animation and slides the finishing screen out with goout_right.
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	private void save() {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"Leshou_Chain.SpeakStting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The whole preferences file is wiped and committed first, so after saving it holds only
		// "MySetting".
		editor.clear().commit();
		// "0" means yes, "1" means no
		int radioId = vSpeakSetting.getCheckedRadioButtonId();
		switch (radioId) {
		case R.id.speakSetting_foreground_yes:
			setting = "0";
			break;
		case R.id.speakSetting_foreground_no:
			setting = "1";
			break;
		}
		// For example, with yes checked this writes "0", and the next opening of the page checks
		// yes again.
		editor.putString("MySetting", setting);
		Log.e("", "保存时的key=(0-是、1-否)" + setting);
		editor.commit();
		showTips("保存成功");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cancelling the base class's pending toast stops it from showing after the fragment is
		// gone.
		if (null != mToast)
			mToast.cancel();
		vSpeakSetting = null;
		vSpeakSetting_yes = null;
		vSpeakSetting_no = null;
		super.onDestroy();
	}

	@Override
	public void setResults(Bundle results) {

	}

	@Override
	public void onBackClick() {
		close();
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		save();
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {

	}

	@Override
	public String getClassName() {
		return "SpeakSetting";
	}

}

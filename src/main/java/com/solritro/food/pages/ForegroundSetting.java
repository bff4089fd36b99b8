/*
 * Settings screen with two radio buttons that turn the app's foreground mode on or off. On start,
 * the flag stored by ForegroundListener decides which button is checked. The title bar's finish
 * action calls save. For a logged-in account whose login info has usertype 1, save updates that
 * flag, the ForegroundService listener and UserAuth, stops the service, and starts the listener
 * again when enabling. The back action finishes the activity with the goout_right exit animation.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.ForegroundListener;
import com.solritro.food.pages.lib.ForegroundService;

public class ForegroundSetting extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	private RadioGroup vForeground;
	private RadioButton vForeground_yes;
	private RadioButton vForeground_no;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.foreground_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		
		// The yes button stands for not running in the foreground, so a stored true checks the no
		// button and false checks yes. save reads the buttons with the same meaning.
		if(ForegroundListener.getIsForeground(getActivity())){
			vForeground_no.setChecked(true);
		}else{
			vForeground_yes.setChecked(true);
		}
		
	}
	
	private void initView(){
		// Views are looked up on the host activity, which works here because this runs from
		// onActivityCreated, after the fragment's layout is attached.
		vForeground = (RadioGroup)getActivity().findViewById(R.id.foregroundSetting_foreground);
		vForeground_yes = (RadioButton)getActivity().findViewById(R.id.foregroundSetting_foreground_yes);
		vForeground_no = (RadioButton)getActivity().findViewById(R.id.foregroundSetting_foreground_no);
	}

	
	
	private void close(){
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	
	private void save(){
		if(UserAuth.validLogin()){
			Boolean isSuc = true;
			Bundle loginInfo = UserAuth.getLoginInfo();
			// A null login bundle, a missing usertype key or any other usertype value skips the
			// switch and shows the failure tip.
			if(loginInfo!=null&&loginInfo.containsKey("usertype")&&loginInfo.getInt("usertype")==1){
				int radioId = vForeground.getCheckedRadioButtonId();
				// If no button is checked, the id is -1, no case matches and the success tip is
				// still shown.
				switch(radioId){
					case R.id.foregroundSetting_foreground_yes://不允许，移除前台运行
						if(ForegroundListener.getIsForeground(getActivity())){
							ForegroundListener.setIsForeground(getActivity(), false);
							ForegroundService.removeListener();
							UserAuth.removeForeground();
							
							if(ForegroundService.mServicceIntent!=null&&ForegroundService.mServicceIntent instanceof Intent){
								getActivity().stopService(ForegroundService.mServicceIntent);
							}
						}else{
							// Choosing the mode that is already stored returns before any tip is
							// shown.
							return;
						}
						break;
					case R.id.foregroundSetting_foreground_no://允许，设置为前台运行
						if(!ForegroundListener.getIsForeground(getActivity())){
							ForegroundListener.setIsForeground(getActivity(), true);
							ForegroundService.setListener();
							UserAuth.setForeground();
							
							// The service is stopped before ForegroundListener.startListener runs,
							// so an earlier instance ends before the listener starts under the new
							// flag.
							if(ForegroundService.mServicceIntent!=null&&ForegroundService.mServicceIntent instanceof Intent){
								getActivity().stopService(ForegroundService.mServicceIntent);
							}
							ForegroundListener.startListener(getActivity());
						}else{
							return;
						}
						break;
				}
			}else{
				isSuc = false;
			}
			showTips(isSuc ? "保存成功" : "保存失败");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The toast and view references are released before super.onDestroy so none of them
		// outlives the fragment.
		if(mToast!=null){
			mToast.cancel();
		}
		vForeground = null;
		vForeground_yes = null;
		vForeground_no = null;
		super.onDestroy();
	}

	@Override
	public String getClassName() {
		return "ForegroundSetting";
	}

	@Override
	public void setResults(Bundle results) {
		
	}

	@Override
	public void onTitle() {
		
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

	
}

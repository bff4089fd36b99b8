/*
 * Runs the system settings page: the fragment inflates the aboutus layout, then in
 * onActivityCreated looks up its text views in the activity and routes each click by view id to
 * one action. The update and advice entries open their own activities. The upload-log entry asks
 * for confirmation through a Prompt dialog before opening UploadData. Logout either sends the user
 * through the shift handover page or logs out directly, depending on the current shift state.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.lib.UploadData;
import com.solritro.food.pages.lib.VersionUpdate;
import com.solritro.food.pages.sql.Shift;

/**
 * 系统设置页面
 */
public class AboutUs extends BasicFragment {
	
	/**
	 * The update, advice, logout and upload-log entries are clickable; au_version only displays
	 * text.
	 */
	private TextView au_update;  //版本更新
	private TextView au_advice;  //提出建议
	private TextView au_version; //软件版号
	private TextView au_logout;  //登出按钮
	private TextView au_upload_log;  //上传日志
	/**
	 * Holds the confirmation dialog built on each upload-log click; each click replaces the
	 * previous one.
	 */
	private Prompt mPrompt;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views are found through getActivity().findViewById, so they can only be looked up
		// once the fragment's view has been attached; onActivityCreated runs after onCreateView.
		initView();
		// The version name is wrapped as "v" + name + "Beta", so a version name of "1.2" shows as
		// "v1.2Beta".
		au_version.setText("v"+Function.getVersionName(getActivity())+"Beta");
	}
	
	private void initView()
	{
		au_update = (TextView) getActivity().findViewById(R.id.au_update);
		au_advice = (TextView) getActivity().findViewById(R.id.au_advice);
		// setFlags replaces the whole set of paint flags with the underline flag, so the advice
		// entry is drawn underlined.
		au_advice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		au_version = (TextView) getActivity().findViewById(R.id.au_version);
		au_logout = (TextView) getActivity().findViewById(R.id.au_logout);
		au_upload_log = (TextView) getActivity().findViewById(R.id.au_upload_log);
		
		au_update.setClickable(true);
		// Each entry gets its own listener instance, but all instances share the same id-based
		// dispatch in onClick.
		au_update.setOnClickListener(new btnListener());
		
		au_advice.setClickable(true);
		au_advice.setOnClickListener(new btnListener());
		
		au_logout.setClickable(true);
		au_logout.setOnClickListener(new btnListener());
		
		au_upload_log.setClickable(true);
		au_upload_log.setOnClickListener(new btnListener());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.aboutus, container, false);
	}
	
	/**
	 * Drops the fragment's references to the update, advice and version views; it is called from
	 * both onDestroyView and onDestroy, and since it only assigns null, running it twice has no
	 * extra effect.
	 */
	private void destroy() {
		au_update = null;
		au_advice = null;
		au_version = null;
	}

	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
	}
	
	private class btnListener implements View.OnClickListener
	{
        @Override
		public void onClick(View v) 
		{
        	if(v.getId() == R.id.au_update){  
        		Intent mIntent = new Intent();	
        		mIntent.setClass(getActivity(), VersionUpdate.class);
        		// REORDER_TO_FRONT brings an existing VersionUpdate instance forward instead of
        		// stacking a second one.
        		mIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		startActivity(mIntent);
        		// Applies the goin_right enter animation, with 0 meaning no exit animation for the
        		// current screen.
        		getActivity().overridePendingTransition(R.anim.goin_right, 0);
        	}else if(v.getId() == R.id.au_advice){
        		Intent intent = new Intent();
    			intent.setClass(getActivity(), FeedBack.class);
    			startActivity(intent);
        	}else if(v.getId() == R.id.au_upload_log){
    			// The dialog is anchored on the upload-log view; the close button has a null
    			// listener, and only the confirm button leads on to UploadData.
    			mPrompt = new Prompt(getActivity(),au_upload_log)
                .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent mIntent = new Intent();
                        mIntent.setClass(getActivity(), UploadData.class);
                        // CLEAR_TOP together with REORDER_TO_FRONT reuses an existing UploadData
                        // activity in the task rather than opening a new one.
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // Started with request code 0.
                        startActivityForResult(mIntent,0);
                        getActivity().overridePendingTransition(R.anim.goin_right, 0);
                    }
                })
                .setCloseButton(getResources().getString(R.string.close), null)
                .setText(getResources().getString(R.string.plesesure_upload_log))
                .show();
            }else if(v.getId() == R.id.au_logout){
        		UserAuth.validToLogin(getActivity());
        		// An open shift must be handed over first: when the state is VALUE_VALID_ON, the
        		// user goes to the Shifts page in off mode; any other state logs out at once.
        		if(UserAuth.getShiftState() == Shift.VALUE_VALID_ON )
        		{
        			//转到交接班退出
        			Bundle args = new Bundle();
        			// These extras are matched by their exact key strings, so renaming a key here
        			// must be mirrored wherever it is read.
        			args.putInt("com.solritro.food.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_OFF);
        			Intent intent = new Intent(getActivity(), WindowActivity.class);
        			intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "Shifts");
        			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
        			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        		    startActivity(intent);
        		    getActivity().overridePendingTransition(R.anim.goin_right, 0);
        		}else
        		{
        			UserAuth.loginOut(getActivity());
        		}
        	}
		}
		
	}
}

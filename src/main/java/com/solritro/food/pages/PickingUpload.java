/*
 * Shows the progress of work run by PickingNewService and returns its outcome to the caller.
 * onCreate reads the service's current totals through static getters, draws them, and starts the
 * service if it is not already running. Progress broadcasts reach uploadReceiver, which stores the
 * totals and message and adds newly reported items to mWait. The mDelay handler then calls
 * updateUi, which moves the bar forward one item per tick until mWait is used up. Close stops the
 * service and sets a result intent carrying PARAM_RESULT and PARAM_MESG, while continue tells the
 * service to resume.
 */
package com.solritro.food.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.DownLoadDatas;
import com.solritro.food.pages.lib.LsServiceToast;
import com.solritro.food.pages.lib.PickingNewService;

/**
 * PickingUpload是生成配送单时运行的Activity，可以显示当前生成的进度
 *
 */
public class PickingUpload extends BasicActivity {
	public static final String TAG = "PickingUpload";
	/**
	 * Extra keys in the result intent set by the close button, for the activity that started this
	 * one.
	 */
	public static final String PARAM_RESULT ="com.solritro.food.pages."
			+ TAG + ".PARAM_RESULT";
	
	public static final String PARAM_MESG ="com.solritro.food.pages."
			+ TAG + ".PARAM_MESG";
	
	
	private uploadReceiver mUploadReceiver;// 上传数据的接收器，用来实时更新生成的进度
	private int mWait;//还剩多少要处理的数量
	private int mFinishLen;//已经完成的数量
	private int mFail;//失败的数量
	private int mTotalLen;//总共的数量
	private int mTotalBgWith;
	private String mMesg;
	
	private Button vClose;
	private Button vNextContinue;
	
	private TextView vLoading;
	private TextView vProgressBg;
	private TextView vProgress;
	
	/**
	 * Static, so it is shared by every instance: set in onResume and cleared in destroy_2.
	 */
	public static Boolean isResume = false;
	
	private final int DELAYRUN_UPDATE_PROGRESS = 1;
	private final int DELAYRUN_UPDATE_ERROR = 2;
	//延时运行相关函数
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Delayed messages can still arrive after destroy_2, so they are dropped instead
				// of touching the views of a finished activity.
				if(isDestroy) return;
				switch (msg.what) {
				case DELAYRUN_UPDATE_PROGRESS:
					updateUi();
					break;
				case DELAYRUN_UPDATE_ERROR:
					vClose.setVisibility(View.VISIBLE);
					updateErrorUi();
					break;
				default:
					break;
				}
			}
		};
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Shows each message's obj as a long toast, with "" + turning a null obj into the text
			// "null".
			new LsServiceToast(getApplicationContext(),"" + msg.obj,Toast.LENGTH_LONG);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picking_upload);
		isDestroy = false;
		
		setMustLogin(false);
		// 注册接收器
		registerNewsReceiver();
		//初始化延时器
		initDelay();
		//初始化UI
		initView();
		// 读取服务当前的进度
		mTotalLen = PickingNewService.getTotalLen();
		mFinishLen = PickingNewService.getFinishLen();
		mFail = PickingNewService.getFinishLen();
		updateUi();
		if (!PickingNewService.getResultState()) {// 结果失败
			updateErrorUi();
		} 
		if(!PickingNewService.getState()) {//不是上传状态
			Intent intent = new Intent(this,PickingNewService.class);
			intent.setAction("com.solritro.food.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE");
			startService(intent);
		}
	}

	private void initView(){
		vLoading = (TextView) findViewById(R.id.pickingUpload_loading);
		vProgressBg = (TextView) findViewById(R.id.pickingUpload_progress_bg);
		vProgress = (TextView) findViewById(R.id.pickingUpload_percent);
		vClose = (Button) findViewById(R.id.pickingUpload_close);
		vNextContinue = (Button) findViewById(R.id.pickingUpload_cotinue);
		
		LinearLayout bg = (LinearLayout) vProgressBg.getParent();
		ViewGroup.LayoutParams tvPara = bg.getLayoutParams();
		// The parent's layout width may be non-positive, for example match_parent (-1), in which
		// case updateUi measures it again later.
		mTotalBgWith = getPixels(tvPara.width);
		
		vClose.setVisibility(View.INVISIBLE);
		vNextContinue.setVisibility(View.GONE);
		
		vLoading.setText("正在生成配送单...");
		vProgress.setText("0");
		
		
		vClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickingNewService.destroyService();
				PickingNewService.setState(false);
				PickingNewService.setPause(false);
				Intent intent = new Intent();
				// With mTotalLen 0 and mFinishLen 0 this still counts as finished.
				if(mFinishLen >= mTotalLen){//完成
					intent.putExtra(PARAM_RESULT,true);
				}else{//失败
					intent.putExtra(PARAM_RESULT,false);
				}
				intent.putExtra(PARAM_MESG, mMesg);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		
		vNextContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the buttons and restores the loading text before telling the service to go
				// on.
				vClose.setVisibility(View.INVISIBLE);
				vNextContinue.setVisibility(View.GONE);
				vLoading.setText("正在生成配送单...");
				//继续上传
				PickingNewService.setNext();
				PickingNewService.setPause(false);
			}
		});
	}
	
	/**
	 * 更新进度条和进度显示
	 */
	private void updateUi() {
		if (mTotalBgWith <= 0) { // 初始化
			LinearLayout bg = (LinearLayout) vProgressBg.getParent();
			// Uses the parent's measured width, which is still 0 if the layout has not been drawn
			// yet, so the bar stays empty until a later call.
			mTotalBgWith = getPixels(bg.getWidth());
		}
		// Each call with a pending step advances the bar by one item and uses up that step from mWait,
		// so a burst of reported items is shown one at a time rather than in a single jump.
		if (mWait > 0 || (mTotalLen > 0 && mFinishLen >= mTotalLen)) {
			if (mWait > 0) {
				mFinishLen++;
				mWait--;
			}
			// Example: mTotalLen 10, mFinishLen 3, mWait 2 and a 300-wide bar give 4/10, width 120
			// and text "40", then another tick gives 5/10, width 150 and "50", and no further tick
			// is queued.
			double percent = mFinishLen / (double) mTotalLen;

			int width = (int) (mTotalBgWith * (percent));
			vProgressBg.setWidth(width);
			vProgress.setText(String
					.valueOf((int) (Math.ceil(100 * percent))));
			if(mWait > 0)
				setDelayMessage(DELAYRUN_UPDATE_PROGRESS, 100);

			if (mFinishLen >= mTotalLen) {// 如果已经上传完了
				vLoading.setText("生成配送单成功");
				vProgress.setText("100");
				vClose.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * 上传错误时更新UI
	 */
	private void updateErrorUi() {
		vLoading.setText(mMesg != null ? mMesg : "生成配送单失败");
	}

	/**
	 * 注册新通知的接收器
	 * 
	 */
	private void registerNewsReceiver() {
		mUploadReceiver = new uploadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solritro.food.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE");
		registerReceiver(mUploadReceiver, filter);
	}

	/**
	 * 当上传数量变化时更新
	 * 
	 *
	 */
	public class uploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"uploadReceiver.onReceive");
			Boolean result = intent.getBooleanExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_RESULT",false);
			mMesg = intent.getStringExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_MESG");
			int finishLen = intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_FINISH_LEN",0);
			mFail = intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_FAIL_LEN",0);
				
			mTotalLen = intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_TOTAL_LEN",0);
			// The broadcast count seeds mFinishLen only once. After that, mFinishLen advances only
			// through mWait in updateUi.
			if(mFinishLen <=0)
				mFinishLen = finishLen;
			if(!result){//失败
				// Errors use a separate message, so the close button appears even if the progress
				// chain is still running.
				setDelayMessage(DELAYRUN_UPDATE_ERROR,500);
			}else if(mWait <= 0){
				// A tick is queued only when no chain is running, which keeps one chain at a time.
				// Both the receiver and the handler run on the main thread, so the increment below
				// is already in mWait when the tick runs.
				setDelayMessage(DELAYRUN_UPDATE_PROGRESS,500);
			}
			mWait += intent.getIntExtra("com.solritro.food.pages.lib.PickingNewService.PARAM_ONE_LEN",0); // 上传成功，或者上传失败的数量
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		setCanBack(false);
		isResume = true;
	}
	
	/**
	 * 在后台线程中更新仓库信息
	 */
	protected void updateWarehouse(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(isDestroy) return;
				// Gives this worker thread a message loop. loop() keeps the thread alive unless
				// the activity was destroyed in the meantime.
				Looper.prepare();
				DownLoadDatas dld = new DownLoadDatas(getApplicationContext());
				dld.setHandler(mHandler);
				dld.downLoadResult(new String[]{"com.solritro.food.pages.lib.DownLoadData.ACTION_DT_WAREHOUSE"},null);
				if(!isDestroy)
					Looper.loop();
			}
		}).start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground closes this screen. The service keeps running, and a new instance
		// reads its totals again in onCreate.
		finish();
	}
	
	/**
	 * destroy的下半部分
	 */
	private void destroy_2(){
		isDestroy = true;
		if (mUploadReceiver != null) {
			unregisterReceiver(mUploadReceiver);
			mUploadReceiver = null;
		}
		isResume = false;
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregisters the receiver before the base teardown, so no broadcast reaches a destroyed
		// activity.
		destroy_2();
		super.onDestroy();
	}
}

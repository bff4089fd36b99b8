/*
 * Shows a dialog-style screen that loads the notes for a newer app build, asks the user to
 * confirm, then downloads the package and hands it to the system installer. onCreate calls
 * confirm(), which shows placeholders with the buttons unclickable while getVersionInfo fetches
 * the notes on a worker thread. The worker posts a _VERSION_INFO message to handler on the main
 * thread, which fills in the title and notes and enables the buttons. Pressing update calls
 * downLoadApk on a second worker, which posts _DOWN_APK; handler then starts the installer on
 * success and closes the screen in either case. Intent extras are cached lazily in the m* fields,
 * and isDestroy lets both workers and handler drop results once the activity is destroyed.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.FileUtils;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.HttpDownLoader;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.R;
import com.solritro.food.pages.sql.MerchantStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateApp extends BasicActivity {
	
	/**
	 * Compared with getBug(). A bug update makes cancel log the user out, and it saves payment
	 * settings before the download starts.
	 */
	public static final int UPDATE_TYPE_FREE = 0;
	public static final int UPDATE_TYPE_BUG = 1;//BUG
	
	/**
	 * The values 0 and -1 mean "not read yet"; while a field still holds one, its getter reads the
	 * intent again.
	 */
	private Integer mMerchantid = 0;
	private Integer mStoreid = 0;
	private Integer mVersion = 0;
	/**
	 * Starts at -1 rather than 0 because 0 is a real value (UPDATE_TYPE_FREE), so getBug tests for
	 * < 0.
	 */
	private Integer mBug = -1;
	/**
	 * Values for Message.what, telling handler which worker result has arrived.
	 */
	private final int _VERSION_INFO = 1;
	private final int _DOWN_APK = 2;
	
	private LinearLayout lLoadBlock;
	private LinearLayout lConfirm;
	private TextView vVersionName;//版本
	private ScrollView vContent;
	private TextView vVersionInfo;//版本内容
	private Button vCancel;//取消更新
	private Button vUpdate;//更新按钮
	private LinearLayout vLoading;

	private TextView vTitle;
	private ProgressBar vTitleProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_app);
		//更新验证
		setMustLogin(false);
		// Without an intent there are no extras to read the update parameters from, so the user is
		// logged out and the screen closes.
		if(getIntent() == null){
			UserAuth.loginOut(this);
			finish();
		}else{
			// Cleared before any worker starts, because both workers and handler skip their work
			// while it is true.
			isDestroy = false;
			initView();
			initValue();
			//设置不可按对话框外部取消 
			setFinishOnTouchOutside(false);
			confirm();//确认信息
		}
	}
	
	private void initView(){
		lLoadBlock = (LinearLayout) findViewById(R.id.UpdateApp_loading_block);//等待
		lConfirm = (LinearLayout) findViewById(R.id.updateApp_confirm);//确认部分
		vVersionName = (TextView) findViewById(R.id.updateApp_versionName);
		vContent = (ScrollView) findViewById(R.id.updateApp_content);//内容
		vVersionInfo = (TextView) findViewById(R.id.UpdateApp_version_info);
		vCancel = (Button) findViewById(R.id.updateApp_cancel);
		vUpdate = (Button) findViewById(R.id.updateApp_update);
		vLoading = (LinearLayout) findViewById(R.id.updateApp_content_loading);//等待
		
		vTitle = (TextView) findViewById(R.id.updateApp_title);
		vTitleProgressBar = (ProgressBar) findViewById(R.id.updateApp_title_loading);
		
		// 设置对话框不透明度及底层页面变暗程度
		WindowManager.LayoutParams lp = this.getWindow().getAttributes(); 
		lp.alpha =  1.0f;
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Puts merchant, version and bug back to their unread markers, so the getters take their
	 * values from the intent.
	 */
	private void initValue(){
		mMerchantid = 0;
		mVersion = 0;
		mBug = -1;
	}
	
	/**
	 * Joins the resource title, "V" and the name, so "2.3" shows as the title text followed by
	 * "V2.3". Hiding the title spinner shows that the version info has arrived.
	 */
	private void setTitle(String versionName){
		String title = getResources().getString(R.string.VersionUpdate_title)+"V"+versionName;
		vTitle.setText(title);
		vTitleProgressBar.setVisibility(View.GONE);
	}
	
	private void setVersionName(String versionName){
		vVersionName.setText("V" + versionName);
	}
	
	private void setVersionInfo(String info){
		vVersionInfo.setText(info);
	}
	
	/**
	 * Only a bug update labels the button as cancel. Any other value, including -1 when the intent
	 * has no "bug" extra, uses the "later" label.
	 */
	private void setButtonText(){
		String cannel = getResources().getString(R.string.VersionUpdate_cancel);
		if(this.getBug() != UpdateApp.UPDATE_TYPE_BUG)
			cannel = getResources().getString(R.string.VersionUpdate_later);
		vCancel.setText(cannel);
	}
	
	/**
	 * Uses INVISIBLE, unlike hideLoading's GONE, so the block keeps its space in the layout while
	 * the installer is launched.
	 */
	private void hideLoadingBlock(){
		lLoadBlock.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A positive cached id is returned as is. Otherwise the "merchantid" extra is read if it
	 * exists; if it does not, 0 is returned and the next call checks again.
	 */
	private int getMerchantid(){
		if(!(mMerchantid instanceof Integer) || mMerchantid <= 0){
			if(getIntent().hasExtra("merchantid"))
				mMerchantid = getIntent().getIntExtra("merchantid", 0);	
		}
		return mMerchantid;
	}
	
	private int getStoreid(){
		if(!(mStoreid instanceof Integer) || mStoreid <= 0){
			if(getIntent().hasExtra("storeid"))
				mStoreid = getIntent().getIntExtra("storeid", 0);	
		}
		return mStoreid;
	}
	
	private int getVersion(){
		if(!(mVersion instanceof Integer) || mVersion <= 0){
			if(getIntent().hasExtra("version"))
				mVersion = getIntent().getIntExtra("version", 0);	
		}
		return mVersion;
	}
	
	private int getVersionLevel(){
		return 0;
	}
	
	/**
	 * While mBug is -1 and the intent carries "bug", the stored extra replaces it. Without the
	 * extra, -1 is returned.
	 */
	private int getBug(){
		if(!(mBug instanceof Integer) || mBug < 0){
			if(getIntent().hasExtra("bug"))
				mBug = getIntent().getIntExtra("bug", UPDATE_TYPE_BUG);	
		}
		return mBug;
	}
	
	/**
	 * Sends the same four parameters as the request in getVersionInfo, with the action changed to
	 * downloadApk, as a signed GET URL.
	 */
	private String getDownLoadApkUrl(){
		String act="downloadApk";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", getMerchantid());
		map.put("version", getVersion());
		map.put("level", getVersionLevel());
		map.put("platform","Food");
		return Function.getHttpGetUrl(act, Function.getP(map), Function.getSign(act, map));
	}
	
	private String getApkName(){
		return "Leshou_Food.apk";
	}
	
	/**
	 * A relative directory; stallApk places it under the external storage root when building the
	 * file URI.
	 */
	private String getApkPath(){
		return "com.leshou/";
	}
	
	/**
	 * Removes any package left by an earlier download before a new one begins.
	 */
	private void deleteApk(){
		FileUtils fileUtils = new FileUtils();
		if(fileUtils.isFileExist(getApkPath() + getApkName())){
			fileUtils.delete(getApkPath() + getApkName());
		}
	}
	
	private void showLoading(){
		lLoadBlock.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading(){
		lLoadBlock.setVisibility(View.GONE);
	}
	
	private void showConfirm(){
		lConfirm.setVisibility(View.VISIBLE);
	}
	
	private void hideConfirm(){
		lConfirm.setVisibility(View.GONE);
	}
	
	private void showContent(){
		vContent.setVisibility(View.VISIBLE);
	}
	
	private void hideContent(){
		vContent.setVisibility(View.GONE);
	}
	
	private void showConfirmLoading(){
		vLoading.setVisibility(View.VISIBLE);
	}
	
	private void hideConfirmLoading(){
		vLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Sets the cancel listener. For bug updates it logs out and closes. For other updates it
	 * stores version state 0, then closes with a slide-out animation.
	 */
	private void cancelClick(){
		vCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if(getBug() == UPDATE_TYPE_BUG){
					UserAuth.loginOut(UpdateApp.this);
					finish();
				}else{
					//不使用更新版本信息 将用户的版本更新选择的sign置为0
					UserAuth.setVersionState(0);
					finish();
					overridePendingTransition(0, R.anim.goout_right);
				}
			}
		});
	}
	
	private void updateClick(){
		vUpdate.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loading();
				downLoadApk();
			}
		});
	}
	
	/**
	 * Placeholder state while the notes load: content hidden, both buttons unclickable, version
	 * shown as "--".
	 */
	private void initConfirm(){
		hideContent();
		setButtonInvalid();//按钮不可使用
		setConfirmText();//文字提示
		showConfirmLoading();//等待
	}
	
	/**
	 * Runs only after the notes are fetched. This is the only place the update listener is
	 * attached, so update cannot start before the notes are shown.
	 */
	private void validConfirm(){
		hideConfirmLoading();
		showContent();
		setButtonValid();//按钮可用
		cancelClick();
		updateClick();
	}
	
	private void confirm(){
		hideLoading();//下载过程等待隐藏
		initConfirm();//初始化
		showConfirm();//显示确认单
		getVersionInfo();//获取版本更新信息
	}
	
	private void loading(){
		hideConfirm();//确认单隐藏
		showLoading();//等待显示
	}
	
	private void setCancelValid(){
		vCancel.setClickable(true);
	}
	
	private void setCancelInvalid(){
		vCancel.setClickable(false);
	}
	
	private void setUpdateValid(){
		vUpdate.setClickable(true);
	}
	
	private void setUpdateInvalid(){
		vUpdate.setClickable(false);
	}
	
	private void setButtonValid(){
		setCancelValid();
		setUpdateValid();
	}
	
	private void setButtonInvalid(){
		setCancelInvalid();
		setUpdateInvalid();
	}
	
	private void setConfirmText(){
		setVersionName("--");
		setVersionInfo("");
		setButtonText();
	}
	
	/**
	 * Expects "name|notes". The pipe is escaped because split takes a regex. For example "2.3|Bug
	 * fixes" sets the title and name from "2.3" and the notes to "Bug fixes". Text with no pipe
	 * sets only the name, and anything after a second pipe is ignored.
	 */
	private void setConfirmVersonInfo(String msg){
		String[] arrMsg = msg == null ? null : msg.split("\\|");
		if(arrMsg != null){
			if(arrMsg.length >= 1){
				setTitle(arrMsg[0]);
				setVersionName(arrMsg[0]);
			}
			if(arrMsg.length >= 2)
				setVersionInfo(arrMsg[1]);
		}
	}
	
	/**
	 * Checks isDestroy both before the request and after it returns, so nothing is posted to a
	 * destroyed screen. Only result[1], the response body, reaches handler as "mesg".
	 */
	private void getVersionInfo(){
		new Thread(new Runnable(){
			public void run(){
				if(!isDestroy){
					String act="versionInfo";
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("merchantid", getMerchantid());
					map.put("version", getVersion());
					map.put("level", getVersionLevel());
					map.put("platform","Food");
					String sign = Function.getSign(act, map);
					String urlStr = Function.getHttpGetUrl(act, Function.getP(map), sign);
					String[] result = HttpConnect.httpClientGet(urlStr);
					if(!isDestroy){						
						Bundle bundle = new Bundle();
						bundle.putString("mesg", result[1]);	
						Message message = new Message();
						message.setData(bundle);
						message.what = _VERSION_INFO;
						handler.sendMessage(message);
					}					
				}
			}
		}).start();
	}
	
	/**
	 * Reads the first MerchantStore row and closes the helper. If paymeshid and paykey are
	 * non-empty and not the text "null", it joins the four payment fields with ";" and stores them
	 * in preferences, keyed by merchant and store ids. SQL and null-pointer errors are printed and
	 * swallowed, so the download still goes ahead.
	 */
	private void savaInSharedPreference(){
		try{
			DatabaseHelper dh = getDh();
			List<ContentValues> stores = MerchantStore.query(dh.getDb());
			dbDestory(dh);
			logE("BasicActivity","savaInSharedPreference stores = "+(stores == null ? 0 : stores.size()));
			if(stores != null && stores.size() > 0 && stores.get(0) != null && stores.get(0).size() > 0){
				String ms_paymeshid = stores.get(0).getAsString("ms_paymeshid");
				String ms_paykey = stores.get(0).getAsString("ms_paykey");
				String ms_payuser = stores.get(0).getAsString("ms_payuser");
				String ms_paypass = stores.get(0).getAsString("ms_paypass");

				if(ms_paymeshid != null && !ms_paymeshid.equals("") && !ms_paymeshid.equals("null")
					&& ms_paykey != null && !ms_paykey.equals("") && !ms_paykey.equals("null")){
					String info = ms_paymeshid+";"+ms_paykey+";"+ms_payuser+";"+ms_paypass;
					Boolean set = PreferenceValues.setLeshuaAccount(getApplicationContext(), info,
						getMerchantid(),getStoreid());
					logE("BasicActivity","savaInSharedPreference set = "+set);
				}
			}
		}catch(SQLException slq){
			slq.printStackTrace();
		}catch(NullPointerException error){
			error.printStackTrace();
		}		
	}

	/**
	 * 下载安装包
	 * BUG更新时先使用PreferenceValues保存支付账户信息
	 */
	private void downLoadApk(){
		if(!isDestroy){
			deleteApk();
			new Thread(new Runnable(){
				public void run(){
					// Stays 0 unless the downloader returns 0 or 1; handler counts only 1 as
					// success.
					int state = 0;
					if(!isDestroy){
						int version = Function.getVersionCode(getApplicationContext());
						// The settings are saved before deleteDbFile because
						// savaInSharedPreference reads them from that database.
						if(getBug() == UPDATE_TYPE_BUG){
							savaInSharedPreference();//保存到SharedPreference
							// The database files are removed only when the installed version code
							// is below 37.
							if(version < 37)
								deleteDbFile();
						}
						HttpDownLoader downloader = new HttpDownLoader();
						int result = downloader.downFile(getDownLoadApkUrl(), getApkPath(), getApkName());
						if(result == 0 || result == 1){
							state = 1;
						}
					}
					// Posted even when the download was skipped, so handler still closes the
					// screen.
					if(!isDestroy){
						Bundle bundle = new Bundle();
						bundle.putInt("state", state);	
						Message message = new Message();
						message.setData(bundle);
						message.what = _DOWN_APK;
						handler.sendMessage(message);
					}					
				}
			}).start();
		}
	}
	
	/**
	 * Opens the system installer through ACTION_VIEW with the package-archive MIME type on a file
	 * URI. FLAG_ACTIVITY_NEW_TASK starts it in its own task. If the file is missing nothing opens,
	 * and handler still finishes the screen.
	 */
	private void stallApk(){
		FileUtils fileUtils = new FileUtils();
		if(fileUtils.isFileExist(getApkPath() + getApkName())){ 
			Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile( 
					new File(Environment.getExternalStorageDirectory() + "/"
							+ getApkPath() + getApkName())),
					"application/vnd.android.package-archive"); 
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	/*******
	 * 	删除数据库文件及缓存数据库文件
	 *  返回：true
	 ********/
	private Boolean deleteDbFile(){
		// Removes the main and the cache database under getDbPath if they exist. Delete results
		// are not checked, so the method returns true in every case.
		String dbPath = DatabaseHelper.getDbPath();
		String dbName = DatabaseHelper.getDbName();
		String cacheDbName = DatabaseHelper.getCacheDbName();
		File file = new File(dbPath + dbName);
		if(file.exists()){
			file.delete();
		}
		File cacheFile = new File(dbPath + cacheDbName);
		if(cacheFile.exists()){
			cacheFile.delete();
		}
		return true;
	}
	
	/**
	 * Built with no looper argument, so it runs on the thread that creates the activity, the main
	 * thread. Each message fills only one key, so reading the other gives 0 or null.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(!isDestroy){
				int state = msg.getData().getInt("state");	
				String mesg = msg.getData().getString("mesg");
				// Download result: the installer starts only when state is 1, and the screen
				// closes either way.
				if(msg.what == _DOWN_APK){
					//拉起程序安装
					if(state == 1){
						hideLoadingBlock();
						stallApk();
					}
					//关闭当前页面
					finish();					
				}else if(msg.what == _VERSION_INFO){						
					Bundle http = JsonParser.parseHttpRes(mesg);
					// On failure only the cancel listener is set. setOnClickListener makes the
					// button clickable again, so the user can still leave.
					if(http.getInt("state") == 1){
						mesg = http.getString("mesg");
						setConfirmVersonInfo(mesg);
						validConfirm();
					}else{
						cancelClick();
					}
				}	
			}			
		}
	};
	
	@Override
	protected void onDestroy(){
		// Set before super so that running workers and queued messages do nothing.
		isDestroy = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean is;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				is = true;
				break;
			default:
				is = super.onKeyDown(keyCode, event);
				break;
		}
		return is;
	}
	
}

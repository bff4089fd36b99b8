/*
 * Activity that shows one amount field, pre-fills it from the launching intent's PARAMS_NUMBER
 * extra, focuses it and opens the keyboard after a short delay, and on confirm sends the checked
 * number back to the caller. Control runs from onCreate through initView, which attaches Clicks to
 * the field and the button, then setCountRequestFocus, which sleeps on a worker thread before
 * acting on the UI thread. A confirm tap checks the text with ValidData.validAmount and either
 * shows a Prompt or goes through backSaleCenter, which sets RESULT_OK and finishes. The isDestroy
 * flag, set in destroy_2 from onDestroy, is checked by the handler, the focus thread and the click
 * handler so they do not act after teardown.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ScreenSize;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.LSToast;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.text.DecimalFormat;

public class InputNumber extends Activity {
	private final String TAG = "InputNumber";
	/**
	 * Final and true, so every logE/logV/logD/logI call here writes to logcat.
	 */
	private final Boolean isLog = true;
	
	/**
	 * Built in initDelay; setDelayMessage and removeDelayMessage queue and drop messages by their
	 * what code, and handleMessage does nothing once isDestroy is set.
	 */
	private Handler mDelay;
	private final int DELAYRUN_END_TRANSACTION = 1;
	
	protected Boolean mustLogin = false;   //默认不强制登陆
	protected Boolean canBack = false; //返回键是否有作用
	/**
	 * Read back only by backSaleCenter, which copies the caller's int unchanged into the result
	 * intent.
	 */
	public final static String PARAMS_INDEX = "com.solritro.food.pages.InputNumber.PARAMS_INDEX"; // 参数对象标识符
	public final static String PARAMS_RESULT = "com.solritro.food.pages.InputNumber.RESULT"; //传递的结果
	public final static String PARAMS_SETRESULT = "com.solritro.food.pages.InputNumber.SETRESULT";
	/**
	 * Key used in both directions: the caller's starting value on input and the confirmed number
	 * on output.
	 */
	public final static String PARAMS_NUMBER = "com.solritro.food.pages.InputNumber.PARAMS_NUMBER"; //参数结果
	
	
    private Button vConfirm;
    private EditText vAmount;//金额输入框
	
	private Boolean isDestroy = false;
	private Loading mLoading = null;
    private Prompt mPrompt;
    private LSToast mToast;
	
	
	public class ResultClass
	{
		public Bundle args;
		public Boolean result = false;
		public int what = 0;
		public String mesg = "";
		public Double doubleVal = 0.0;
	}
	// 初始化handler
	private void initDelay() {
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_END_TRANSACTION:
						break;
					}
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeps the screen awake while this page is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.input_number);
		isDestroy = false;
		initDelay();
		initView();
        //设置初始值
        if (getIntent() != null && getIntent().hasExtra(InputNumber.PARAMS_NUMBER)) {
            // Yields 0 if the extra cannot be read as a double. For example 12.5 is shown through
            // Function.getFormatAmount, while 0 or -3 leaves the field empty.
            double number = getIntent().getDoubleExtra(InputNumber.PARAMS_NUMBER, 0);
            logE(TAG, "onCreate number = " + number);
            if (number > 0) {
                vAmount.setText(Function.getFormatAmount(number));
            } else {
                vAmount.setText("");
            }
        }
        // Runs after the text is set so that the later selectAll covers the pre-filled value and
        // the first keystroke replaces it.
        setCountRequestFocus();
	}
	
	
	private void initView(){
        vAmount = (EditText)findViewById(R.id.inputNumber_amount_input);
        vConfirm = (Button)findViewById(R.id.inputNumber_amount_sub);

        vAmount.setOnClickListener(new Clicks());
        vConfirm.setOnClickListener(new Clicks());
    }

    //自动获取焦点
    private void setCountRequestFocus(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 500 ms wait runs off the UI thread. isDestroy is then checked both here
                    // and inside the posted runnable, because the activity can be destroyed during
                    // the sleep or before the runnable runs.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(!isDestroy) {
                    InputNumber.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroy) {
                                vAmount.setFocusable(true);
                                vAmount.setFocusableInTouchMode(true);
                                vAmount.requestFocus();
                                //弹框
                                Selection.selectAll(vAmount.getText());
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                // SHOW_FORCED opens the keyboard even though focus was set by code
                                // rather than by a touch.
                                imm.showSoftInput(vAmount, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    });
                }
            }
        }).start();
    }
	
	protected void removeDelayMessage(int what) {
		if (mDelay != null) {
			if (mDelay.hasMessages(what))
				mDelay.removeMessages(what);
		}
	}
	
	protected void setDelayMessage(int what, int delayTime) {
		if (mDelay != null) {
			// Clearing first keeps at most one pending message per what code, so scheduling again
			// restarts the countdown.
			removeDelayMessage(what);
			if (!isDestroy)
				mDelay.sendEmptyMessageDelayed(what, delayTime);
		}
	}
	
	protected DatabaseHelper getDh(){
		return DatabaseManager.getInstance(InputNumber.this);
	}
	/**
	 * The dh argument is ignored, and closing goes through DatabaseManager's shared instance.
	 */
	protected void dbDestory(DatabaseHelper dh){
		DatabaseManager.dbDestory();
	}
	
	
	
	
	public void showTips(String mesg){
		// Only the latest toast is kept in mToast, so destroy_2 can cancel just that one.
		mToast = new LSToast(this, mesg, Toast.LENGTH_SHORT);
	}
	
	public void removeLoading(){
        if(mLoading != null && mLoading instanceof Loading){
            mLoading.dismiss();
            mLoading = null;
        }
	}
	
	protected void setMustLogin(Boolean must){
		this.mustLogin = must;
	}
	
	protected void setCanBack(Boolean can){
		this.canBack = can;
	}
	
	
	/**
	 * 浮点型变整型 加精确到第二位小数
	 */
	protected int getDecimalToPercent(Double dble) {
		// Pattern "0" rounds to a whole number. For example 0.1234 becomes 12.34 after
		// multiplying, which formats as "12" and is parsed to 12.
		DecimalFormat format = new DecimalFormat("0");
		return Integer.valueOf( format.format(DoubleMethod.mul(dble, 100.0)) );
	}
	
	
	public double getPercentToDouble(String per){
		// For example "15" gives 15 / 100 = 0.15, rounded to 2 places. Text that fails
		// validPercent yields 1.0, not 0.
		if(ValidData.validPercent(per)){
			return DoubleMethod.div(Double.valueOf("" + per), 100.0, 2);
		}else{
			return 1.0;
		}
	}
	
	public double doubleRound(double d){
		return DoubleMethod.round(d, 2);
	}
	
	public String formatDouble(double dd){
		String amount = "0.00";
		try{
			// Rounds to 2 places before formatting: 3.14159 gives "3.14" and 5 gives "5.00". The
			// value stays "0.00" if formatting throws.
			double d =  doubleRound(dd); //四舍五入
			DecimalFormat df = new DecimalFormat("0.00");
			amount = df.format(d);
		}catch(IllegalArgumentException e){
		}
		
		return amount;
	}
	
	
	protected int getPixels(int dipValue){
		int px = 0;
		if(!isDestroy){
			int dissity = ScreenSize.getIntDensity(InputNumber.this);
			// Integer arithmetic truncates: 10 dip at density 240 is 2400 / 160 = 15 px, and 3 dip
			// at 213 is 639 / 160 = 3 px. The method returns 0 once the activity is destroyed.
			px = dipValue * dissity / 160;
		}
		return px;
	}
	
	

	
	

	
	protected void setRedBtnClickable(Button et, Boolean canClick) {
		// The button's tag holds the last applied state, so colours and background are reset only
		// when the clickable state changes.
		if (et.getTag() == null || (Boolean) et.getTag() != canClick) {
			if (canClick) {
				et.setTextColor(getResources().getColor(
						R.color.text_theme_light));
				et.setBackgroundResource(R.drawable.button_red_xml);
			} else {
				et.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
				et.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			et.setTag(canClick);
			et.setClickable(canClick);
		}
	}

	protected void setOrangeBtnClickable(Button et, Boolean canClick) {
		// Same caching as setRedBtnClickable, with the orange background used for the enabled
		// state.
		if (et.getTag() == null || (Boolean) et.getTag() != canClick) {
			if (canClick) {
				et.setTextColor(getResources().getColor(
						R.color.text_theme_light));
				et.setBackgroundResource(R.drawable.button_orange_xml);
			} else {
				et.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
				et.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			et.setTag(canClick);
			et.setClickable(canClick);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	public void logE(String mesg1, String mesg2) {
		if (isLog)
			Log.e(mesg1, mesg2);
	}

	public void logV(String mesg1, String mesg2) {
		if (isLog)
			Log.v(mesg1, mesg2);
	}

	public void logD(String mesg1, String mesg2) {
		if (isLog)
			Log.d(mesg1, mesg2);
	}

	public void logI(String mesg1, String mesg2) {
		if (isLog)
			Log.i(mesg1, mesg2);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, including when returning from another screen, whenever
		// mustLogin is set.
		if(mustLogin){
			UserAuth.validToLogin(this);
		}
	}
	
	private void backSaleCenter(String amountStr){
        double number = 0.00;
        // The text is validated again here, so text that fails validAmount is returned as 0.0
        // rather than throwing in Double.valueOf.
        if (ValidData.validAmount(amountStr)) {
            number = Double.valueOf(amountStr).doubleValue();
        }

        Intent i = new Intent();
        i.putExtra(InputNumber.PARAMS_RESULT, true);
        i.putExtra(InputNumber.PARAMS_NUMBER, number);
        // The index is forwarded only when the caller supplied one.
        if (getIntent() != null && getIntent().hasExtra(InputNumber.PARAMS_INDEX)) {
            i.putExtra(InputNumber.PARAMS_INDEX, getIntent().getIntExtra(InputNumber.PARAMS_INDEX, -1));
        }
        setResult(Activity.RESULT_OK, i);
        finish();
        // Called right after finish so the exit slides out with goout_right instead of the default
        // animation.
        overridePendingTransition(0, R.anim.goout_right);
	}
	
	
	
	//取消
	private void destroy_2(){
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if(mToast != null){
			mToast.cancel();
		}
		removeLoading();
		// The flag is set last, after the dialog, the toast and the loading view are released.
		isDestroy = true;
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// With canBack true there is no return, so control falls through to default and normal
		// back handling runs. Otherwise the key is consumed and nothing happens.
		case KeyEvent.KEYCODE_BACK:{
			if(!canBack){
				return true;
			}
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	//点击背景隐藏键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Reaches here only for touches not consumed by a child view, so tapping the background
		// hides the keyboard.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			closeShoftInputMode();
		}
		return super.onTouchEvent(event);
	}
	
	public void closeShoftInputMode() {
		// Posted to the UI thread so it can be called from any thread. It hides the keyboard only
		// when some view has focus and the input method is active.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (((getCurrentFocus() instanceof View)
						&& (imm.isActive()))) {
					imm
							.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	
	//各种点击事件
	private class Clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(!isDestroy) {
                // Any visible loading view is dismissed on every click before the switch runs.
                removeLoading();
                switch (v.getId()) {
                    //金额输入框
                    case R.id.inputNumber_amount_input:
                        // Tapping the field trims surrounding spaces and reselects everything, so
                        // typing replaces the old value.
                        vAmount.setText(vAmount.getText().toString().trim());
                        Selection.selectAll(vAmount.getText());
                        break;
                    //确定
                    case R.id.inputNumber_amount_sub:{
                        closeShoftInputMode();
                        String amountStr =  vAmount.getText().toString().trim() + "";
                        // Invalid text keeps the activity open with a Prompt anchored to the
                        // confirm button, and the return skips backSaleCenter.
                        if(!ValidData.validAmount(amountStr)){
                            mPrompt = new Prompt(InputNumber.this, vConfirm);
                            mPrompt.setSureButton(getResources().getString(R.string.confirm), null)
                                    .setText("请输入正确的数量，最多3位小数。").show();
                            return;
                        }
                        backSaleCenter(amountStr);
                        break;
                    }
                }
            }
		}
		
	}
}

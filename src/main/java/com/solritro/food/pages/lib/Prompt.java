/*
 * Shows a full-screen modal prompt in a PopupWindow built from the prompt layout, with a title
 * bar, content text, up to three buttons and a checkbox. The constructor inflates the layout with
 * every button and the checkbox hidden. The chained set* methods fill in text and listeners and
 * reveal each control, and show() then displays the prompt over the parent view. A button tap runs
 * its listener and then dismiss(). The current instance, its layout and its window live in static
 * fields, so creating a new prompt first dismisses the previous one; most methods return early
 * when no context is held.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.pages.R;

/**
 * 提示弹框方法类
 */
public class Prompt{
	private View mParentViwe;
	private Context mContext;
	private TopIntrface topIntrface;
	/**
	 * Current prompt, set by the constructor, cleared by dismiss() and returned by the chaining
	 * methods.
	 */
	private static Prompt mPrompt;
	/**
	 * When false, the sure button is grayed and its taps are ignored; read by setSureButton
	 * through initSureButton.
	 */
	private Boolean isCanClick = true;
	/**
	 * When false, the window gets no dim background and the content view's key listener consumes
	 * the back key.
	 */
	private Boolean isCanBack = true;

	
	/**
	 * Inflated layout shared with the current prompt; dismiss() sets it to null.
	 */
	private static LinearLayout mView;
	/**
	 * Callbacks for the title bar's back and confirm views, wired by performBackAction and
	 * performComfirmAction.
	 */
	public interface TopIntrface{
		void performBack();
		void performComfirm();
	}

	/**
	 * Window holding mView, shared statically like the layout and released by dismiss().
	 */
	private static PopupWindow mWindow = null;
	public Prompt(Context context, View pView,Boolean clickable,Boolean isCanback) {
		super();
		//同一时间只能有一个
		if(mPrompt != null){
			mPrompt.dismiss();
		}
		// Runs only if mPrompt was cleared; if the older prompt's dismiss returned early, this
		// instance keeps a null context and every guarded method returns without effect.
		if(mPrompt == null){
			this.mContext = context;
			this.mParentViwe = pView;
			// isCanBack is stored before createWinsow because it decides the background and
			// back-key handling there, while isCanClick is only read later.
			this.isCanBack = isCanback;
			createWinsow();
			mPrompt = this;
			this.isCanClick = clickable;
		}

	}

	public Prompt(Context context, View pView) {
		// Defaults to a clickable sure button and an allowed back key.
		this(context,pView,true);
	}
	
	public Prompt(Context context, View pView,Boolean clickable) {
		this(context,pView,clickable,true);
	}

	/**
	 * visibleB and visibleC are View visibility constants such as View.VISIBLE or View.GONE; the
	 * callbacks run only after performBackAction or performComfirmAction wires them.
	 */
	public Prompt(Context context, View pView, TopIntrface topIntrface,int visibleB,int visibleC) {
		this(context,pView);
		this.topIntrface = topIntrface;
		setBackViewVisible(visibleB);
		setComfirmViewVisible(visibleC);
	}

	public void setTopIntrface(Prompt.TopIntrface topIntrface) {
		this.topIntrface = topIntrface;
	}
	
	/**
	 * Each visibility setter takes a View visibility constant and returns mPrompt for chaining.
	 */
	public Prompt setBackViewVisible(int visibleType){
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		mView.findViewById(R.id.windowTop_back).setVisibility(visibleType);
		return mPrompt;
	}
	
	public Prompt setComfirmViewVisible(int visibleType){
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		
		mView.findViewById(R.id.windowTop_confirm).setVisibility(visibleType);
		
		return mPrompt;
	}
	
	public Prompt setButtonComfirmViewVisible(int visibleType){
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		
		mView.findViewById(R.id.prompt_sure).setVisibility(visibleType);

		return mPrompt;
	}

	/**
	 * 
	 * @return mPrompt
	 */
	public Prompt performBackAction(){
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		
		// The click calls topIntrface directly, so it must be set by the constructor or
		// setTopIntrface before the view is tapped.
		mView.findViewById(R.id.windowTop_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				topIntrface.performBack();
			}
		});
		
		return mPrompt;
	}
	
	/**
	 * 
	 * @return mPrompt
	 */
	public Prompt performComfirmAction(){
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		
		mView.findViewById(R.id.windowTop_confirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				topIntrface.performComfirm();
			}
		});
		
		return mPrompt;
	}

	/**
	 * 中间文字
	 * @param pText 大文字
	 * @return mPrompt
	 */
	public Prompt setText(String pText){
		// Sets the title to the fixed prompt string and shows it, then puts pText in the content
		// area.
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		((TextView) mView.findViewById(R.id.windowTop_center)).setText(this.mContext.getResources().getString(R.string.prompt));
		((TextView) mView.findViewById(R.id.windowTop_center)).setVisibility(View.VISIBLE);

		((TextView) mView.findViewById(R.id.prompt_content)).setText(pText);
		return mPrompt;
	}
	/**
	 * 中间文字
	 * @param pText 大文字
	 * @return mPrompt
	 */
	public Prompt setText(String pText ,Context context){
		// The held context is replaced first, so the guard and resource lookup in setText(String)
		// use the new one.
		this.mContext = context;
		this.setText(pText);
		return mPrompt;
	}
	


	private void createWinsow(){
	
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return ;
		}
		
		mView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.prompt, null);
		// Full-screen and focusable, so the window receives key events and the key listener below
		// sees the back key.
		mWindow = new PopupWindow(mView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		
		mWindow.setAnimationStyle(R.style.PopupAnimation);

		if(this.isCanBack){
			// Translucent dim layer behind the prompt, added only when back is allowed.
			mWindow.setBackgroundDrawable(new ColorDrawable(0x7a000000));

		}
		
		mWindow.setOutsideTouchable(false);
		mWindow.setClippingEnabled(true);
		 
		mView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes the back key so the prompt stays open; any other key
				// falls through.
				if(!isCanBack && keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
		
		Button vSure = (Button) mView.findViewById(R.id.prompt_sure);
		Button vNever = (Button) mView.findViewById(R.id.prompt_never);
		Button vClose = (Button) mView.findViewById(R.id.prompt_close);
		CheckBox vCheck = (CheckBox) mView.findViewById(R.id.prompt_checkbox);
		TextView vText = (TextView) mView.findViewById(R.id.prompt_checkbox_text);

		// All optional controls start hidden; each set* method reveals the one it configures.
		vSure.setVisibility(View.GONE);
		vNever.setVisibility(View.GONE);
		vClose.setVisibility(View.GONE);
		vCheck.setVisibility(View.GONE);
		vText.setVisibility(View.GONE);
	}
	
	
	/**
	 * Grays the sure button when it is not clickable and returns the flag for the click handler to
	 * capture.
	 */
	private Boolean initSureButton(){
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return isCanClick;
		}
		
		if(!this.isCanClick){
			((Button)mView.findViewById(R.id.prompt_sure)).setBackgroundResource(R.drawable.button_gray_def_xml);
		}
		return isCanClick;
	}
	 
	/**
	 * 确定按钮
	 * @param title 提示文字
	 * @param listener 事件
	 * @return mPrompt
	 */
	public Prompt setSureButton(String title,final View.OnClickListener listener){
		
		
		
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		
		// The flag is captured when the button is set up and kept by the click handler.
		final Boolean click = initSureButton();
		
		Button vSure = (Button) mView.findViewById(R.id.prompt_sure);
		
		vSure.setText(title);
		vSure.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				// A non-clickable sure button neither runs the listener nor dismisses.
				if(!click){
					return ;
				}
				if(listener != null){
					// Button listeners receive null rather than the tapped view.
					listener.onClick(null);
				}
				// Each button closes the prompt after its listener returns.
				dismiss();
			}
		});
		vSure.setVisibility(View.VISIBLE);

		return mPrompt;

	}
	/**
	 * Never 按钮
	 * @param title 提示文字
	 * @param listener (函数指针指向)
	 * @return mPrompt
	 */
	public Prompt setNeverButton(String title,final View.OnClickListener listener){
                  
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		Button vNever = (Button) mView.findViewById(R.id.prompt_never);
		vNever.setText(title);
		vNever.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick(null);
				}
				dismiss();
			}
		});
		vNever.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	/**
	 * 关闭按钮
	 * @param title 提示文字
	 * @param listener 事件
	 * @return mPrompt
	 */
	public Prompt setCloseButton(String title,final View.OnClickListener listener){
	                  
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}

		Button vClose = (Button) mView.findViewById(R.id.prompt_close);
		vClose.setText(title);
		vClose.setOnClickListener(new View.OnClickListener() {
 
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick(null);
				}
				dismiss();
			}
		});
		vClose.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	/**
	 * 复选框
	 * @param title 提示文字
	 * @param listener 事件
	 * @return mPrompt
	 */
	public Prompt setCheckedChange(String title,final CompoundButton.OnCheckedChangeListener listener){
	                  
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}
		CheckBox vCheck = (CheckBox) mView.findViewById(R.id.prompt_checkbox);
		TextView vText = (TextView) mView.findViewById(R.id.prompt_checkbox_text);
		vText.setText(title);
		// Unlike the buttons, the checkbox forwards the real view and state and leaves the prompt
		// open.
		vCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(listener != null){
					listener.onCheckedChanged(buttonView,isChecked);
				}
			}
		});
		vCheck.setVisibility(View.VISIBLE);
		vText.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	/**
	 * 展示窗口
	 * @return mPrompt
	 */
	public Prompt show(){
		// The casts here and below need the held context to be an Activity.
		if((Activity) this.mContext == null || this.mContext.getApplicationContext() == null){
			return mPrompt;
		}

		// A dismissed prompt has no window, so showing it again does nothing.
		if(mWindow == null || mWindow.getContentView() == null){
			return mPrompt;
		}
		
		try{

			InputMethodManager imm = (InputMethodManager)this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	
			// Hides the soft keyboard of the activity's focused view before the prompt appears.
			if(((Activity)this.mContext).getCurrentFocus() != null && imm .isActive()){
		        imm.hideSoftInputFromWindow(((Activity)this.mContext).getCurrentFocus().getWindowToken(), 2);
	        }
			// Anchored at the top-left of the parent view's window with no offset; with full-size
			// layout params this covers the screen.
			mWindow.showAtLocation(mParentViwe, Gravity.TOP | Gravity.LEFT, 0, 0);

		}catch(WindowManager.BadTokenException e){
			// A BadTokenException from an unusable parent window token is only logged, and the
			// prompt is not shown.
			e.printStackTrace();
		}
		return mPrompt;
	}

	public void dismiss(){
		if(this.mContext == null || this.mContext.getApplicationContext() == null){
			return ;
		}
		if(mWindow == null || mWindow.getContentView() == null){
			return ;
		}
		try {
			// mPrompt is cleared before the window is dismissed, so a failing dismiss still frees
			// the slot for the next prompt.
			mPrompt = null;
			mWindow.dismiss();
		}catch (IllegalArgumentException  e){
			e.printStackTrace();
		}
		// Dropping the shared window and layout leaves nothing for this instance to show again.
		mWindow = null;
		mView = null;

	}
	
	public Prompt show(Context mContext){
		// A null argument keeps the context already held.
		if(mContext != null){
			this.mContext = mContext;
		}
		return this.show();
	}
}

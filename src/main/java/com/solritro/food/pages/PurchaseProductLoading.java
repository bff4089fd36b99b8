package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.pages.lib.ViewModle;

/**
 * 商品选择 - 加载产品
 *
 */
public class PurchaseProductLoading extends ViewModle {
		
	private LinearLayout vProductLoading;	// 显示商品气泡提示的布局
	/**
	 * Id of the latest job started by threadQuery. It is shared by every instance, since each
	 * product loaded makes a new one over the same bubble layout; an older job drops its result.
	 */
	private static volatile int mRequestId = 0;
	private ContentValues mProduct;			// 商品

	public PurchaseProductLoading(Activity mActivity, ContentValues mProduct) {
		super(mActivity);
		// 先赋值 mProduct，再调用 initView()
		this.mProduct = mProduct;
	
		initView();
	}
	
	/*
	 * 初始化控件
	 */
	@Override
	protected void initView(){
		super.initView();
	}
	
	/*
	 * 
	 * 设置需要加载内容的布局
	 * 
	 */
	public void setLayout( LinearLayout vProductLoading ){
		this.vProductLoading = vProductLoading;
	}

	/*
	 * 加载
	 * 
	 * 说明：
	 * 		对外调用接口
	 * 
	 * 功能：
	 * 		加载内容
	 * 		1 清空布局上的内容
	 * 		2 发起线程请求数据
	 * 
	 */
	public void load(){
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}

		if(vProductLoading != null){
			// The previous bubble is removed and hidden before the query, so content from an
			// earlier product never stays visible.
			vProductLoading.removeAllViews();
			vProductLoading.setVisibility(View.GONE);
			threadQuery();
		}
	}
	
	/*
	 * 显示加载的内容
	 * 
	 */
	private void showLoad(LinearLayout mLayout ){
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}

		if(mLayout != null){
			vProductLoading.addView(mLayout);
			listSetting();
		}
	}


	/*
	 * 初始化列表中的一项
	 * 
	 */
	private LinearLayout initItem(){
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return null;
		}

		if(mProduct == null || mProduct.size() == 0){
			return null;
		}

		LinearLayout mLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.purchase_new_setting,null);

		// The six key/value field pairs match, by index, the first six children of the inflated
		// layout. Each child's first child is the TextView.
		String[] attrkeys = {"pb_attrkey1", "pb_attrkey2", "pb_attrkey3","pb_attrkey4", "pb_attrkey5","pb_attrkey6"};
		String[] attrvals = {"pb_attrval1", "pb_attrval2", "pb_attrval3","pb_attrval4", "pb_attrval5","pb_attrval6"};
		
		Boolean hasSetting = false;
		for(int i = 0; i < attrkeys.length; i++){
			// A missing or empty stored key hides the row.
			String attrkey = mProduct.getAsString(attrkeys[i]);
			String attrval = "" + mProduct.getAsString(attrvals[i]);

			if(attrkey != null && !attrkey.equals("")){
				hasSetting = true;
				((TextView) (((LinearLayout) mLayout.getChildAt(i)).getChildAt(0))).setText(attrkey + "："+ attrval);
				mLayout.getChildAt(i).setVisibility(View.VISIBLE);
			}else{
				mLayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
		// Repeats the text already set for pair 1 in the loop above.
		String attrkey1 = mProduct.getAsString("pb_attrkey1");
		String attrval1 = "" + mProduct.getAsString("pb_attrval1");

		if(attrkey1 != null && !attrkey1.equals("")){
			hasSetting = true;
			((TextView) (((LinearLayout) mLayout.getChildAt(0)).getChildAt(0))).setText(attrkey1 + "："+ attrval1);
		}
		
		// A product with no attribute returns null, so showLoad adds nothing and the bubble stays
		// hidden.
		if(!hasSetting){
			mLayout = null;
		}

		return mLayout;
	}
	
	/*
	 * 
	 * 展示内容
	 * 
	 * 功能：
	 * 		1 以动画的形式，显示商品气泡提示布局
	 * 		2 设置布局可见
	 */
	private void listSetting(){
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}

		// Slides in from one full own-height above its final position, over 600 ms.
		TranslateAnimation mShowAction = new TranslateAnimation(
		     																Animation.RELATIVE_TO_SELF, 0.0f, 
		     																Animation.RELATIVE_TO_SELF, 0.0f, 
		     																Animation.RELATIVE_TO_SELF, -1.0f,
		     																Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(600);
		vProductLoading.clearAnimation();
		vProductLoading.startAnimation(mShowAction);
		vProductLoading.setVisibility(LinearLayout.VISIBLE);
	}
	
	/*
	 * 
	 * 发起线程查询
	 * 
	 * 功能：
	 * 		1 初始化列表中的一项
	 * 		2 判断当前线程是否需要停止
	 * 		3 在 UI 线程中调用 showLoad() 显示并初始化加载内容
	 * 
	 */
	private void threadQuery(){
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}

		// Each job takes a new id before the thread starts. A later load() takes a newer id,
		// which cancels this job at each check.
		final int requestId = ++mRequestId;
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				if(requestId != mRequestId){
					return;
				}

				final LinearLayout layout = initItem();

				if(requestId == mRequestId && mActivity != null && mActivity.getApplicationContext() != null){
					mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							// Checked again on the UI thread, because a new load() may have run
							// between posting and running.
							if(requestId == mRequestId && mActivity != null && mActivity.getApplicationContext() != null){
								showLoad(layout);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/*
	 * 
	 * 取消
	 * 
	 */
	@Override
	public void cancel(){
		super.cancel();
	}
}

/*
 * Lists four feedback types. Tapping one sets result code 2 with the extra "values" (1 to 4) and
 * closes the screen, and FeedBack reads that value. Back and commit close the screen without
 * setting a result.
 */
package com.solritro.food.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicActivity;

public class FeedBackItem extends BasicActivity{
	private TextView item1, item2, item3, item4, windowTitle;
	private LinearLayout back,save;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbackitem);
		initView();
	}

	private void initView() {
		windowTitle = (TextView) findViewById(R.id.pur_window_title);
		windowTitle.setText("意见类型");
		windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_xlarge));
		
		item1 = (TextView) findViewById(R.id.feed_1);
		item2 = (TextView) findViewById(R.id.feed_2);
		item3 = (TextView) findViewById(R.id.feed_3);
		item4 = (TextView) findViewById(R.id.feed_4);

		item1.setOnClickListener(new _clicks());
		item2.setOnClickListener(new _clicks());
		item3.setOnClickListener(new _clicks());
		item4.setOnClickListener(new _clicks());
		
		back = (LinearLayout) this.findViewById(R.id.layout_back);
		save = (LinearLayout) findViewById(R.id.layout_commit);
		back.setClickable(true);
		save.setClickable(true);
		save.setOnClickListener(new _clicks());
		back.setOnClickListener(new _clicks());
	}
	
	/**
	 * Six separate instances of this listener are attached, one to each item and one each to back
	 * and commit.
	 */
	private class _clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent mintent=new Intent();
			if(v.getId()==R.id.feed_1){
				mintent.putExtra("values", 1);
				FeedBackItem.this.setResult(2,mintent);
			}else if (v.getId()==R.id.feed_2) {
				mintent.putExtra("values", 2);
				FeedBackItem.this.setResult(2,mintent);
			}else if (v.getId()==R.id.feed_3) {
				mintent.putExtra("values", 3);
				FeedBackItem.this.setResult(2,mintent);
			}else if (v.getId()==R.id.feed_4) {
				mintent.putExtra("values", 4);
				FeedBackItem.this.setResult(2,mintent);
			}else if (v.getId()==R.id.layout_commit) {
				
			}else if (v.getId()==R.id.layout_back) {
				
			}
				// Runs for every click, so any tap closes the screen.
				FeedBackItem.this.finish();
		}
	}
}

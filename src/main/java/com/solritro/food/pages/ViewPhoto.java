/*
 * Shows one image file full-screen, shrunk to fit a box of 800 by 500 density-independent units.
 * onCreate shows the progress layout and reads the file path from the launching intent's extras.
 * It then starts a worker thread that decodes and scales the file into the bitmap field and sends
 * an empty message. The handler, built on the main thread, puts that bitmap into the image view
 * and swaps the progress layout for the image. The close button finishes the activity with a
 * slide-out animation.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.ScreenSize;

public class ViewPhoto extends Activity {
	
	private Button vClose=null;
	private ImageView vImage=null;
	private String mPicName=null;
	/**
	 * Written by the worker thread in loadImage and read by the handler only after the message
	 * sent at the end of that thread.
	 */
	private Bitmap bitmap=null;
	private RelativeLayout vProgress=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 禁止锁屏
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.view_photo);
		
		UserAuth.validToLogin(ViewPhoto.this);
		
		// 获取相关控件
		vImage = (ImageView) findViewById(R.id.viewPhoto_image);
		vProgress=(RelativeLayout) findViewById(R.id.viewPhoto_progress);
		vClose = (Button) findViewById(R.id.viewPhoto_close);
		
		vProgress.setVisibility(View.VISIBLE);
		vImage.setVisibility(View.GONE);
		
		if (getIntent().getExtras() != null) {
			// A missing key gives the empty string; the path stays null when there are no extras
			// at all.
			mPicName = getIntent().getExtras().containsKey(SelectPhoto.PHOTO_PATH) ? getIntent().getExtras().getString(SelectPhoto.PHOTO_PATH) : "";
		}
		
		new Thread(){

			@Override
			public void run() {
				try {
					// Waits 500 ms before decoding; an interrupt is only logged, and loading goes
					// on.
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				loadImage();
				
				Message msg = handler.obtainMessage();
				handler.sendMessage(msg);
			}
			
		}.start();
		
		// 关闭按钮
		vClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.goout_right);
			}
		});
	}
	
	/**
	 * Created as a field with no Looper argument, so it is bound to the thread that builds the
	 * activity, and handleMessage runs there.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// When decoding produced no bitmap, the progress layout is still hidden and an empty
			// image view is revealed.
			if(bitmap!=null) {
				vImage.setImageBitmap(bitmap);
			}
			
			vProgress.setVisibility(View.GONE);
			vImage.setVisibility(View.VISIBLE);
			super.handleMessage(msg);
		}
		
	};
	
	private void loadImage() {
		bitmap=BitmapFactory.decodeFile(mPicName);
		if (bitmap != null) {
			final int WIDTH = this.getPixels(800);
			final int HEIGHT = this.getPixels(500);
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// 缩放图片的尺寸
			int newWidth = bitmapWidth;
			int newHeight = bitmapHeight;
			// Scales only when a side exceeds the box; smaller images keep their size.
			if (bitmapWidth > WIDTH || bitmapHeight > HEIGHT) {
				double rWidth = 1;
				if (bitmapWidth > WIDTH) {
					rWidth = DoubleMethod.div(WIDTH, bitmapWidth);
				}

				double rHeight = 1;
				if (bitmapHeight > HEIGHT) {
					rHeight = DoubleMethod.div(HEIGHT, bitmapHeight);
				}

				// Keeps the smaller ratio so that both sides fit and the aspect ratio is kept.
				// With a 1600 by 1000 pixel box, a 3200 by 1500 bitmap has ratios 0.5 and about
				// 0.667, so 0.5 is used and the result is 1600 by 750.
				if (rWidth > rHeight) {
					rWidth = rHeight;
				}
				newWidth = (int) Math.ceil(rWidth * Double.valueOf(bitmapWidth + ""));
				newHeight = (int) Math.ceil(rWidth * Double.valueOf(bitmapHeight + ""));
			}

			if (newWidth > 0 && newHeight > 0) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);
			}
		}
	}
	
	private int getPixels(int dip) {
		int mDensity = ScreenSize.getIntDensity(this);
		// Multiplies before dividing to keep integer precision; for example, 500 dip at density
		// 240 gives 500 * 240 / 160 = 750 pixels.
		return (dip * mDensity / 160);
	}
}

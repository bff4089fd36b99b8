/*
 * Polls the camera for a readable barcode while the screen is in the foreground, on the main
 * thread's handler. onResume opens the camera, sets the scanning flag and posts the frame task.
 * Each run takes one frame and decodes it; when it finds a code it returns the text and finishes,
 * otherwise it shows the frame and posts itself again. onPause clears the flag, drops the pending
 * run and closes the camera, in that order.
 */
package com.solritro.food.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solritro.food.R;
import com.solritro.food.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * 扫描条码页面: looks through the camera until a frame holds a barcode or QR code, then returns
 * its text to the screen that started it as RESULT_OK with the extra "value". Back returns
 * RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

	/** Time between two frames that held no readable code. */
	private static final long FRAME_INTERVAL = 300L;

	private ImageView vPreview;
	private TextView vStatus;
	private Handler mHandler = new Handler();
	private MultiFormatReader mReader = new MultiFormatReader();
	/**
	 * Set in onResume and cleared in onPause and after a code is read; each run returns at once
	 * while it is false.
	 */
	private boolean isScanning = false;

	private Runnable mDecodeFrame = new Runnable() {
		@Override
		public void run() {
			if (!isScanning)
				return;
			Bitmap frame = CameraManager.takeFrame();
			// A null frame skips both decoding and the preview update, but the loop still posts
			// the next try.
			String value = frame == null ? null : decode(frame);
			if (value != null) {
				isScanning = false;
				Intent data = new Intent();
				data.putExtra("value", value);
				setResult(RESULT_OK, data);
				finish();
			} else {
				if (frame != null)
					vPreview.setImageBitmap(frame);
				// Each empty frame waits 300 ms before the next try, until a code is read or the
				// screen pauses.
				mHandler.postDelayed(this, FRAME_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		vPreview = (ImageView) findViewById(R.id.capture_preview);
		vStatus = (TextView) findViewById(R.id.capture_status);
		((Button) findViewById(R.id.capture_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		mReader.setHints(hints);
		// A default result, so any exit except a successful read reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		vStatus.setText(R.string.capture_status);
		CameraManager.open();
		isScanning = true;
		mHandler.post(mDecodeFrame);
	}

	@Override
	protected void onPause() {
		isScanning = false;
		// The pending run is removed before the camera closes, so takeFrame is not called on a
		// closed camera.
		mHandler.removeCallbacks(mDecodeFrame);
		CameraManager.close();
		super.onPause();
	}

	/** The text of the code in the frame, or null when it holds none. */
	private String decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		// Copies the ARGB pixels with a row stride of width; a 640x480 frame fills 307200 ints.
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			// decodeWithState keeps the hints set once in onCreate instead of passing them on
			// every call.
			Result result = mReader.decodeWithState(bitmap);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		} finally {
			// Runs after a success or a miss, so each frame starts from a fresh reader state.
			mReader.reset();
		}
	}
}

// Stand-in for the device camera that the scanning screen (CaptureActivity) looks through. There
// is no camera here: whatever picture was set with setFrame is what the lens "sees", frame after
// frame, until another one is set or clear() takes it away. A test sets the picture of a barcode.
package com.solritro.food.zxing.camera;

import android.graphics.Bitmap;

public final class CameraManager {

	private static Bitmap sFrame;
	private static boolean sOpen;

	private CameraManager() {
	}

	/** Puts the picture in front of the lens. */
	public static synchronized void setFrame(Bitmap frame) {
		sFrame = frame;
	}

	public static synchronized void clear() {
		sFrame = null;
	}

	public static synchronized void open() {
		sOpen = true;
	}

	public static synchronized void close() {
		sOpen = false;
	}

	/** The current preview frame, or null when the camera is closed or sees nothing. */
	public static synchronized Bitmap takeFrame() {
		return sOpen ? sFrame : null;
	}
}

/*
 * Reads display metrics from the default display on every call (nothing is cached), then derives
 * sizes, density and a small-screen test from them.
 */
package com.solritro.food.libs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenSize {
	public static int getWidth(Context context) {
		return initSize(context).widthPixels;
	}
	public static int getWidthPx(Context context){
		// Scales the pixel width by density and rounds, e.g. 1080 * 3.0 + 0.5 gives 3240.
		return (int)(getWidth(context)*getFloatDensity(context) + 0.5f);
	}
	public static int getHeight(Context context) {
		return initSize(context).heightPixels;
	}
	public static int getHeightPx(Context context){
		return (int)(getHeight(context)*getFloatDensity(context) + 0.5f);
	}
	public static float getFloatDensity(Context context) {
		return initSize(context).density;
	}
	public static int getIntDensity(Context context) {
		return initSize(context).densityDpi;
	}
	public static Boolean isSmall(Context context) {
		float s = getFloatDensity(context);
		int w = getWidth(context);
		// Divides the width by the density bucket before comparing with 800. For example, density
		// 2.0 with w=1440 gives 720, which counts as small; density exactly 1.5 uses the w/1.5
		// branch.
		if(s > 1.5){
			if(w/2>800){
				return false;
			}else{
				return true;
			}
		}else if(s > 1.0f){
			if(w/1.5>800){
				return false;
			}else{
				return true;
			}
		}else if(s > 0.75){
			if(w>800){
				return false;
			}else{
				return true;
			}
		} else {
			if(w/0.75>800){
				return false;
			}else{
				return true;
			}
		}
	}
	public static DisplayMetrics initSize(Context context) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}

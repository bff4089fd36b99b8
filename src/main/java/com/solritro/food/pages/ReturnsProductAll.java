package com.solritro.food.pages;

import android.content.ContentValues;
import android.view.View;

/**
 * 退货处理-全部退货：退回 Returns 载入的销售单的全部可退商品。
 * Like ReturnsProduct, but takes every product line of Returns.Data with its whole returnable
 * amount; the amount box is hidden.
 */
public class ReturnsProductAll extends ReturnsProduct {

	public static final String TAG = "ReturnsProductAll";
	public static int PAGE_WIDTH = 615;

	/** Returns.Data 的全部商品行（跳过已退完的），全部数量 */
	@Override
	protected void initLines() {
		// Starts at 1 to skip the order header.
		for (int i = 1; Returns.Data != null && i < Returns.Data.size(); i++) {
			ContentValues cv = new ContentValues(Returns.Data.get(i));
			// Lines with nothing left to return are left out.
			if (cv.getAsDouble("sd_amount") > 0) {
				cv.put("ret_amount", cv.getAsDouble("sd_amount"));
				mLines.add(cv);
			}
		}
		// Hidden because the amounts are fixed. The override below never reads the box.
		vAmount.setVisibility(View.GONE);
	}

	@Override
	protected String validInput() {
		if (mLines.size() <= 0) {
			return "该销售单没有可退的商品";
		}
		return "";
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}

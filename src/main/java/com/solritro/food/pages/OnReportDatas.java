/*
 * Callback interface that receives a list of ContentValues rows.
 */
package com.solritro.food.pages;

import android.content.ContentValues;

import java.util.List;

public interface OnReportDatas {
	public void OnDataRequest(List<ContentValues> datas);
}

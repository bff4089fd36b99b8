/*
 * Holds a name label and radio button for one list row.
 */
package com.solritro.food.pages;

import android.widget.RadioButton;
import android.widget.TextView;

/**
 * 自定义控件集合
 */
class ViewHolder {
	public TextView vName;
	public RadioButton vRadio;
}

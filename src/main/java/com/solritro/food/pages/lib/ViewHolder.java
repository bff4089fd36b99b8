/*
 * Public holder for one TextView and one RadioButton, kept together as a pair.
 */
package com.solritro.food.pages.lib;

import android.widget.RadioButton;
import android.widget.TextView;

/**
 * App 公共查询项模块
 */
public class ViewHolder{
	public TextView ItemText; //图标下的文字
	public RadioButton ItemRadioBtn;	 //单选按钮
	
}

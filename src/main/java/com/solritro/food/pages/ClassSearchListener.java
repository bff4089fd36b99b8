/*
 * Callbacks that receive category selections and drill-down requests from the category lists.
 */
package com.solritro.food.pages;

public interface ClassSearchListener {
	//传递分类名称、分类ID
	public void onCheckBoxClick(String text, int id);
	public void onFOneBtnClick(int type, String text, int id);
}

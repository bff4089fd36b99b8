/*
 * Callback contract for list items: a plain notification and a detailed checked-state event.
 */
package com.solritro.food.pages.lib;

public interface OnItemListviewListener {
	
	public void onItemListener();
	
	public void onItemListeners( int pos, String i, boolean isChecked, String content );
}

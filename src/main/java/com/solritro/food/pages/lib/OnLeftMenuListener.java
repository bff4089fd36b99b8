/*
 * Callback contract for a left menu: finish and checked-change notifications, plus access to a
 * nested selector that takes a string or an int.
 */
package com.solritro.food.pages.lib;

public interface OnLeftMenuListener {
	
		public interface setMenuOnInterface {
			public void setMenuOn( String i );
			
			public void setMenuOn( int i );
		}
		
		public void onLeftMenuFinish();
		
		public void onLeftMenuCheckedChange();
		
		public setMenuOnInterface getLeftMenu();
}

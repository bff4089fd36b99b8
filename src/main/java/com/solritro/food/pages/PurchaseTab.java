/*
 * Builds a row of tab buttons from the purchase_tab layout, highlights the tab passed at
 * construction and swaps the fragment in main_RightMain when a tab is clicked. The constructor
 * stores the current tab before initView so that setTabChecked can read it. Callers then hand over
 * a RelativeLayout with setLayout and call load to put the row into it. Clicks routes each button
 * id to go, which builds the matching fragment, picks a slide direction by comparing the target
 * with the current tab, and commits a replace that can be undone with Back. An optional destroy
 * trigger takes over the History click while the current tab is Purchase.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solritro.food.R;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.ViewModle;

public class PurchaseTab extends ViewModle {
	
	
	// view
	private LinearLayout			vTabs;
	private Button					vPurchase;
	private Button					vHistory;
	private Button					vFill;
	private Button					vInstructions;
	
	
	// tabs
	public static final int			TAB_PURCHASE         = 1;
	public static final int			TAB_HISTORY          = 2;
	public static final int			TAB_FILL             = 3;
	
	/**
	 * Tab this bar was created for, one of the TAB_ constants; 0 matches none, so no button is
	 * highlighted. go and Clicks compare against it, and it is only assigned in the constructor.
	 */
	private int                     mTab                 = 0;
	
	/**
	 * When set, receives the History click in place of navigation while the current tab is
	 * Purchase; null keeps normal navigation.
	 */
	private Interface.OnFrgmentDestroyTrigger mDestroyTrigger;
	
	
	
	public PurchaseTab( Activity activity, int tab ) {
		
		super( activity );
		
		// Must be stored before initView runs, because initView highlights this tab.
		mTab = tab;
		
		
		initView();
		
	}
	
	
	
	@Override
	protected void initView() {
		
		super.initView();
		
		// Inflated with no parent, so the explicit params give the row full width and content
		// height once load adds it.
		vTabs = ( LinearLayout ) LayoutInflater.from( mActivity ).inflate( R.layout.purchase_tab, null );
		vTabs.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
		
		vPurchase = ( Button ) vTabs.findViewById( R.id.purchaseTab_purchase );
		vHistory = ( Button ) vTabs.findViewById( R.id.purchaseTab_history );
		vFill = ( Button ) vTabs.findViewById( R.id.purchaseTab_fill );
		vInstructions = ( Button ) vTabs.findViewById( R.id.purchaseTab_instructions );
		
		
		setTabChecked( mTab );
		
		// Fill starts hidden; setTabVisible can show it again.
		vFill.setVisibility( View.GONE );
		
		
		vPurchase.setOnClickListener( new Clicks() );
		vHistory.setOnClickListener( new Clicks() );
		vFill.setOnClickListener( new Clicks() );
		vInstructions.setOnClickListener( new Clicks() );
		
		
	}
	
	
	
	/**
	 * set out frgment destroy trigger
	 * 
	 * */
	public void setFrgmentDestroyTrigger( Interface.OnFrgmentDestroyTrigger trigger ) {
		
		mDestroyTrigger = trigger;
		
	}
	
	
	
	/**
	 * Only sets the selected background on the matching button; the other buttons keep whatever
	 * background they already have, and unknown values change nothing.
	 */
	public void setTabChecked( int tab ) {
		
		if ( TAB_PURCHASE == tab ) {
			
			vPurchase.setBackgroundResource( R.drawable.tab_selected );
			
		} else if ( TAB_HISTORY == tab ) {
			
			vHistory.setBackgroundResource( R.drawable.tab_selected );
			
		} else if ( TAB_FILL == tab ) {
			
			vFill.setBackgroundResource( R.drawable.tab_selected );
			
		}
		
	}
	
	
	
	public void setLayout( RelativeLayout ll ) {
		
		// Ignored unless the activity and its application context are present; load also needs
		// this layout before it can do anything.
		if ( mActivity != null && mActivity.getApplicationContext() != null ) {
			
			vLayout = ll;
			
		}
		
	}
	
	
	
	/**
	 * visible takes View visibility values such as View.GONE; tab values other than the three
	 * constants are ignored.
	 */
	public void setTabVisible( int tab, int visible ) {
		
		if ( mActivity != null && mActivity.getApplicationContext() != null ) {
			
			if ( TAB_PURCHASE == tab ) {
				
				vPurchase.setVisibility( visible );
				
			} else if ( TAB_HISTORY == tab ) {
				
				vHistory.setVisibility( visible );
				
			} else if ( TAB_FILL == tab ) {
				
				vFill.setVisibility( visible );
				
			}
			
		}
		
	}
	
	
	
	/**
	 * load tabs to activity layout
	 * 
	 * */
	public void load() {
		
		// Does nothing until setLayout has supplied a container; existing children are removed
		// first so only this tab row is shown.
		if ( mActivity != null && mActivity.getApplicationContext() != null && vLayout != null ) {
			
			vLayout.removeAllViews();
			vLayout.addView( vTabs );
			
		}
		
	}
	
	
	
	/**
	 * get fragment by tab page indexs
	 * 
	 * @param tab
	 *            pages
	 * */
	private Fragment getFragment( int tab ) {
		
		// A new fragment is built on each call, and null is returned for any value outside the
		// three TAB_ constants.
		Fragment fragment = null;
		
		if ( TAB_PURCHASE == tab ) {
			
			fragment = new Purchase();
			
		} else if ( TAB_HISTORY == tab ) {
			
			fragment = new PurchaseHistory();
			
		} else if ( TAB_FILL == tab ) {
			
			fragment = new PurchaseAppend();
			
		}
		
		return fragment;
		
	}
	
	
	/**
	 * tab view to page
	 * 
	 * @param tab:
	 *            pages
	 * */
	public void go( int tab, Bundle args ) {
		
		Fragment fragment = getFragment( tab );
		FragmentTransaction mFt;
		
		// A null fragment skips the whole transaction, so unknown tabs do nothing.
		if ( fragment != null ) {
			
			if ( args != null ) {
				
				fragment.setArguments( args );
				
			}
			
			mFt = mActivity.getFragmentManager().beginTransaction();
			
			// For tab 3 from current tab 1, 3 > 1 and the new page slides in from the right; going
			// to tab 1 from tab 2 slides in from the left. An equal tab also takes the left-slide
			// branch.
			if ( tab > mTab ) {
				
				mFt.setCustomAnimations( R.animator.slide_in_right, R.animator.slide_out_left );
				
			} else {
				
				mFt.setCustomAnimations( R.animator.slide_in_left, R.animator.slide_out_right );
				
			}
			
			mFt.replace( R.id.main_RightMain, fragment, "main_RightMain" );
			// Pushing onto the back stack lets Back return to the page that was replaced.
			mFt.addToBackStack( null );
			mFt.commit();
			
		}
		
	}
	
	
	
	/**
	 * One listener class serves all four buttons and dispatches on the clicked view id; ids
	 * without a case, such as the instructions button, fall to default and do nothing.
	 */
	private class Clicks implements View.OnClickListener {
		
		
		
		/**
		 * jump to select page
		 * */
		@Override
		public void onClick( View v ) {
			
			if ( mActivity != null && mActivity.getApplicationContext() != null ) {
				
				switch ( v.getId() ) {
					case R.id.purchaseTab_purchase:
						
						// Clicking the tab that is already shown does nothing.
						if ( mTab != TAB_PURCHASE ) {
							
							go( TAB_PURCHASE, null );
							
						}
						
						break;
					
					case R.id.purchaseTab_history:
						
						// From the Purchase page with a trigger set, History calls the trigger
						// with null and -1 arguments and does not navigate here.
						if ( mTab == TAB_PURCHASE && mDestroyTrigger != null ) {
							
							mDestroyTrigger.OnFrgmentDestroy( null, -1, -1 );
							
						} else {
							
							if ( mTab != TAB_HISTORY ) {
								
								go( TAB_HISTORY, null );
								
							}
							
						}
						
						break;
					
					case R.id.purchaseTab_fill:
						
						if ( mTab != TAB_FILL ) {
							
							go( TAB_FILL, null );
							
						}
						
						break;
					
					default:
						
						break;
						
				}
				
			}
			
		}
		
	}
	
	
}

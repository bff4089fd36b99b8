/*
 * Runs the sale screen of a point-of-sale app. It loads product and material category menus from
 * the local database on worker threads, builds button rows from them, and relays product-wall,
 * material-wall, shopping-car and action-bar callbacks into one shared SaleClass that holds the
 * current sale. Startup steps are sent as delayed Handler messages: after 500 ms the shift state
 * is checked, and after 1000 ms the material wall is inflated. Each cart change recomputes the
 * total off the UI thread and posts it back to the action bar and the shopping car. The isDestroy
 * flag, set on destroy, guards almost every callback, so late thread results, queued messages and
 * clicks are dropped.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.lib.Advertising;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.lib.MultiDirectionSlidingDrawer;
import com.solritro.food.pages.lib.SaleClass;
import com.solritro.food.pages.sql.MaterialType;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.Shift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the single listener for the drawer, the action bar, the shopping car and both walls, so
 * all cross-component updates meet here and go through mSaleClass.
 */
public class SaleCenter extends BasicActivity 
	implements
	MultiDirectionSlidingDrawer.OnDrawerCloseListener,
	MultiDirectionSlidingDrawer.OnDrawerOpenListener,
	MultiDirectionSlidingDrawer.OnDrawerScrollListener,
	SaleCenterActionBar.SaleCenterActionBarListener,
	SaleCenterShoppingCar.SaleCenterShoppingCarListener,
	SaleCenterProductWall.SaleCenterProductWallListener,
	
	SaleCenterMaterialWall.SaleCenterMaterialWallListener
	{
	
	/**
	 * Tag passed to every logE call in this class.
	 */
	private final String TAG = "SaleCenter";
	
	/**
	 * Message codes for the mDelay Handler built in initDelay and posted through setDelayMessage.
	 */
	private final int DELAYRUN_WHAT_INIT 				= 1;
	private final int DELAYRUN_WHAT_CONNECTPRINTER 		= 2;
	private final int DELAYRUN_WHAT_DANGBAN 			= 3;
	
	private SaleCenterActionBar mActionBar;
	
	/**
	 * Keys given to ThreadTask. Each key picks the database query run on the worker thread and the
	 * UI step run after it.
	 */
	private static final int ASYNCTASK_KEY_QUERYMENU 			= 1;
	private static final int ASYNCTASK_KEY_QUERY_MATERIAL_MENU 	= 2;
	
	private Button vBack;
	
	private LinearLayout mMenuList;
	private RelativeLayout vProductWallArea;
	private LinearLayout mPageList;
	private LinearLayout vMaterialWall;
	private Button vAddMaterial;
	
	private MultiDirectionSlidingDrawer mDrawer;
	
	private RadioGroup vMenuRadioGroup;	
	
	/**
	 * Parallel arrays. Slot 0 is the catch-all entry with type id 0, and slots 1..n follow the
	 * top-level product types in query order. They are written on a worker thread by
	 * setProductMenu, read on the UI thread by showMenuList and ListAdapter, and set to null in
	 * destroy_2.
	 */
	private String[] mMenuName;
	private int[] mMenuIndex;
	
	private SaleCenterShoppingCar mShoppingCar;
	
	/**
	 * Non-null only while a material wall fragment is committed. setMaterialFragment and
	 * removeMaterialFragment use it so the fragment is not added twice and an absent one is not
	 * removed.
	 */
	private Fragment mSaleCenterMaterialWall;
	
	/**
	 * These views live in the material wall layout that delayInit inflates about a second after
	 * onCreate, and they stay null until then. This is why showMaterial and the add-material click
	 * check mMaterialMenuList first.
	 */
	private LinearLayout mMaterialMenuList;
	private LinearLayout mMaterialPageList;
	private Button vCloseMaterialArea;
	
	/**
	 * Same layout as mMenuName/mMenuIndex, filled by setMaterialMenu with the top-level material
	 * types.
	 */
	private String[] mMaterialMenuName;
	private int[] mMaterialMenuIndex;
	
	/**
	 * Set through the public setters. Each is told the chosen type id when a different category
	 * button is selected.
	 */
	private SaleCenterProductTypeChangerListener mSaleCenterProductTypeChangerListener;
	private SaleCenterMaterialTypeChangerListener mSaleCenterMaterialTypeChangerListener;
	
	/**
	 * Holds the current sale. It is handed to the action bar and the shopping car, and every cart
	 * read and write in this class goes through it.
	 */
	private SaleClass mSaleClass;
	
	/**
	 * Prefix of the SharedPreferences key for the saved order number. The merchant and store ids
	 * are appended, so each store keeps its own value.
	 */
	public final static String SP_KEY_ORDERID 	= "com.solritro.food.pages.SaleCenter.SP_KEY_ORDERID";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initView must find mDrawer before the drawer listeners are set, and
        // mActionBar must exist before getOrderid, which calls mActionBar.setOrderid.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_center);
        isDestroy = false;
        
        setCanBack(false);        
        
        initDelay();
        initView();
        showView();        

        setMustLogin(true);  
        mSaleClass = new SaleClass(this);
        mActionBar = new SaleCenterActionBar(this,new ResultClass());
        mActionBar.setSaleCenterActionBarListener(this);
        mActionBar.setSaleClass(mSaleClass);
        mShoppingCar = new SaleCenterShoppingCar(this);
        mShoppingCar.setSaleCenterShoppingCarListener(this);
        mShoppingCar.setSaleClass(mSaleClass);
        mDrawer.setOnDrawerCloseListener(this);
        mDrawer.setOnDrawerOpenListener(this);
        mDrawer.setOnDrawerScrollListener(this);
        
        // The shift check (500 ms) is queued to fire before the material wall inflation (1000 ms).
        // The menu query below starts at once on its own thread.
        setDelayMessage(DELAYRUN_WHAT_INIT,1000);
        getOrderid();
        
        // ThreadTask starts its thread in the constructor, so the instance does not need to be
        // kept.
        new ThreadTask(ASYNCTASK_KEY_QUERYMENU,null);
        
        setDelayMessage(DELAYRUN_WHAT_DANGBAN,500);
    }

    /**
     * 初始化延迟加载对象
     */
    private void initDelay() {
        mDelay = new Handler(){
            public void handleMessage(Message msg) {
                // Messages that arrive after destroy_2 has set isDestroy are dropped, so delayed
                // work queued earlier never touches released views.
                if(!isDestroy){
                    switch(msg.what){                  
                        case DELAYRUN_WHAT_DANGBAN:
                            // Not on shift: open the shift window, whose result is handled in
                            // onActivityResult. On shift: connect the printer 10 ms later instead.
                            if(UserAuth.getShiftState() != Shift.VALUE_VALID_ON){
                                onShift();
                            }else{
                                setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER,10);
                            }
                            break;
                        case DELAYRUN_WHAT_INIT:
                            delayInit();                            
                            break;
                        case DELAYRUN_WHAT_CONNECTPRINTER:
                            //设置打印机状态
                            if(mActionBar != null){
                                // A delay of 0 here. After the printer settings screen returns,
                                // the same call is made with 800.
                                mActionBar.contentPrinter(UserAuth.getPrinterReset(), 0);
                                //开启语音识别
                                mActionBar.initSpeach();
                            }
                            break;
                        default:
                    }
                }
            }
        };
    }

    private void initView() {
        vBack = (Button)findViewById(R.id.LeftMenu_saleCenter_back);
        mMenuList = (LinearLayout)findViewById(R.id.saleCenter_menu_list);
        vProductWallArea = (RelativeLayout)findViewById(R.id.saleCenter_productr_wall_area);
        mPageList = (LinearLayout)findViewById(R.id.saleCenter_page_on);
        vAddMaterial = (Button)findViewById(R.id.saleCenter_add_material);
        vMaterialWall = (LinearLayout)findViewById(R.id.saleCenter_materialWall_area);
        mDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.saleCenter_drawer);
        vMenuRadioGroup = (RadioGroup)findViewById(R.id.LeftMenu_saleCenter_radiogroup);
        
        // Only the radio group is null-checked. vBack and vAddMaterial must exist in the layout,
        // or the setOnClickListener calls throw.
        if(vMenuRadioGroup != null){
        	vMenuRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
        }
        
        vBack.setOnClickListener(new Clicks());
        vAddMaterial.setOnClickListener(new Clicks());
        
        // The button's tag holds the selected cart group index, with -1 meaning none. With no tag
        // yet, this call takes the last branch of setAddMaterialClickable, which paints the button
        // dark, makes it unclickable and stores -1.
        setAddMaterialClickable(vAddMaterial,-1);
    }
    
    public String getOrderid(){
    	//获取订单号
        logE(TAG,"onSetOrderid");        
        // Turns the value of Function.getOrderNo into a string and pushes it to the action bar.
        // mActionBar must already be set.
        String orderid = Function.getOrderNo() + "";
        mActionBar.setOrderid(orderid);
        return orderid;
    }
    
    private void addMaterial(){
    	//添加加料控件进去
    	if(!isDestroy){
    		// Hides first so the product wall is the visible area and no material fragment stays
    		// attached, then inflates the material wall into vMaterialWall.
    		hideMaterial();
            RelativeLayout content = (RelativeLayout)LayoutInflater.from(SaleCenter.this).inflate(R.layout.sale_center_material_wall, null);
            vMaterialWall.addView(content);
    	}
    }
    
    /**
     * Builds the material menu row with the first entry highlighted, attaches the fragment, then
     * shows the material area in place of the product wall. Does nothing until delayInit has found
     * the menu list.
     */
    private void showMaterial(){
    	//展示加料
    	if(mMaterialMenuList != null){
	    	showMaterialMenuList(0);
	    	setMaterialFragment();
	    	
	    	vMaterialWall.setVisibility(View.VISIBLE);
	    	vProductWallArea.setVisibility(View.GONE);
    	}
    }
    
    private void hideMaterial(){
    	//隐藏加料
    	logE(TAG,"hideMaterial");
    	vMaterialWall.setVisibility(View.GONE);
    	vProductWallArea.setVisibility(View.VISIBLE);
    	// Removing the fragment here means each later showMaterial attaches a new
    	// SaleCenterMaterialWall.
    	removeMaterialFragment();
    }
    
    private void delayInit(){
    	// addMaterial must come first, because the views looked up below exist only inside the
    	// layout it inflates.
    	addMaterial();
    	mMaterialMenuList = (LinearLayout) findViewById(R.id.saleCenter_material_menu_list);
    	mMaterialPageList = (LinearLayout)findViewById(R.id.saleCenter_materil_page_on);
        vCloseMaterialArea = (Button)findViewById(R.id.saleCenter_material_close);
        
        vCloseMaterialArea.setOnClickListener(new Clicks());
    }
    
    /**
     * The field is assigned only after commit succeeds. If commit throws IllegalStateException
     * (for example after the activity state was saved), the field stays null and the next
     * showMaterial tries again.
     */
    private synchronized void setMaterialFragment(){
    	if(!isDestroy){
    		if(mSaleCenterMaterialWall == null){
	    		Fragment frm = new SaleCenterMaterialWall();
	    		try{
		    		FragmentTransaction mFt = getFragmentManager().beginTransaction();
		    		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    		// Adds into the container saleCente_materialWall that the inflated material
		    		// layout provides, under the same string tag.
		    		mFt.add(R.id.saleCente_materialWall, frm,"saleCente_materialWall");
		    		if(!mFt.isEmpty()){
		    			mFt.commit();
	    				mSaleCenterMaterialWall = frm;
		    		}
	    		} catch (IllegalStateException e) {
	    			System.out.println("setMaterialFragment->IllegalStateException " + e.getMessage());
	            }
    		}
    	}
    }
    
    private void removeMaterialFragment(){
    	if(!isDestroy){
    		if(mSaleCenterMaterialWall != null){
	    		try{
	    			// Mirrors setMaterialFragment: the field is cleared only after a successful
	    			// commit. Because no back stack entry is added, the id that commit returns is
	    			// negative.
	    			FragmentTransaction mFt = getFragmentManager().beginTransaction();
	    			mFt.remove(mSaleCenterMaterialWall);
	    			if(!mFt.isEmpty()){
	    				int remove = mFt.commit();
		    			mSaleCenterMaterialWall = null;
		    			logE(TAG,"removeMaterialFragment remove = " + remove);
	    			}
	    		} catch (IllegalStateException e) {
	    			System.out.println("removeMaterialFragment->IllegalStateException " + e.getMessage());
	            }
    		}
    	}
    }
    
    /**
     * Opens Main with a module number and an optional class-name extra. This activity is not
     * finished, so it stays underneath.
     */
    private void goMain(int module,String className){
    	Intent mintent = new Intent(this,Main.class);
        mintent.putExtra("com.solritro.food.pages.Main.module_key",module);
        if(className != null){
            mintent.putExtra("com.solritro.food.pages.Main.class_key", className);
        }
        startActivity(mintent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
	
	private void showView(){		
		 //权限控制
        Bundle LoginInfo = UserAuth.getLoginInfo();
    	
    	// The sales-module permission is stored in the login bundle under the module id turned
    	// into a string.
    	int salesPermission							= LoginInfo.getInt(Commission.MODULE_ID_SALES+"");
    	
    	RadioButton vMenuReturnsOrExchanges = (RadioButton)findViewById(R.id.LeftMenu_saleCenter_returns);
    	
    	// The SALES_RETURN_EXCHANGES bit (0x10) of the sales-module permission value controls the returns/exchanges entry. For
    	// example, 0x13 shows it and 0x0F hides it.
    	if((salesPermission & Commission.SALES_RETURN_EXCHANGES) > 0){
    		vMenuReturnsOrExchanges.setVisibility(View.VISIBLE);
    	}else{
    		vMenuReturnsOrExchanges.setVisibility(View.GONE);
    	}
	}
	
	/**
	 * Returns sales_menu_on for every index. The argument does not affect the result.
	 */
	private int getMemuDrawableId(int index){
		int id = R.drawable.sales_menu_on;
		
		return id;
	}
	
	public void setSaleCenterProductTypeChangerListener(SaleCenterProductTypeChangerListener listener){
		mSaleCenterProductTypeChangerListener = listener;
	}
	
	public void setSaleCenterMaterialTypeChangerListener(SaleCenterMaterialTypeChangerListener listener){
		mSaleCenterMaterialTypeChangerListener = listener;
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // A session that is still logged in but has lost its local database is logged out.
        if(UserAuth.validLogin() && !DatabaseHelper.dbExists()){
            UserAuth.loginOut(this);
        }
    }
	
	/**
	 * Worked example: types A (id 5) and B (id 9) give names [catch-all, A, B] and ids [0, 5, 9].
	 * A null or empty list gives a single catch-all entry with id 0. Each row must have pt_typeid,
	 * because getAsInteger's Integer is unboxed into the int array.
	 */
	private void setProductMenu(List<ContentValues> productMenu){
		//设置菜单分类
		
		if(productMenu != null && productMenu.size() > 0){
			
			int len = productMenu.size();
			
			mMenuName = new String[len + 1];
			mMenuIndex = new int[len + 1];
			
			mMenuName[0] = "全部";
			mMenuIndex[0] = 0;
			
			for(int i = 0;i < len;i++){
				ContentValues cv = productMenu.get(i);
				mMenuName[i + 1] = cv.getAsString("pt_name");
				mMenuIndex[i + 1] = cv.getAsInteger("pt_typeid");
			}
		}else{
			mMenuName = new String[]{"全部"};
			mMenuIndex = new int[1];
		}
	}
	
	/**
	 * Same layout as setProductMenu, using mt_name and mt_typeid. Each row must carry mt_typeid
	 * for the same unboxing reason.
	 */
	private void setMaterialMenu(List<ContentValues> materialMenu){
		//设置材料菜单
		if(materialMenu != null && materialMenu.size() > 0){
			int len = materialMenu.size();
			
			mMaterialMenuName = new String[len + 1];
			mMaterialMenuIndex = new int[len + 1];
			
			mMaterialMenuName[0] = "全部";
			mMaterialMenuIndex[0] = 0;
			
			for(int i = 0;i < len;i++){
				ContentValues cv = materialMenu.get(i);
				mMaterialMenuName[i + 1] = cv.getAsString("mt_name");
				mMaterialMenuIndex[i + 1] = cv.getAsInteger("mt_typeid");
			}
		}else{
			mMaterialMenuName = new String[]{"全部"};
			mMaterialMenuIndex = new int[1];
			logE(TAG,"setMaterialMenu mMaterialMenuName = " + Arrays.toString(mMaterialMenuName));
			logE(TAG,"setMaterialMenu mMaterialMenuIndex = " + Arrays.toString(mMaterialMenuIndex));
		}
	}
	
	private void queryMenu(){
		//查询菜单
		DatabaseHelper dh = getDh();
		// Runs on the ThreadTask worker thread. The helper is released before the arrays are
		// built; clearing the list afterwards is fine because setProductMenu has already copied
		// the values into the arrays.
		List<ContentValues> productMenu = ProductType.querySuperLevel(dh.getDb());
		dbDestory(dh);
		
		setProductMenu(productMenu);
		
		if(productMenu != null){
			productMenu.clear();
		}
	}
	
	private void queryMaterialMenu(){
		//查询材料菜单
		DatabaseHelper dh = getDh();
		// Same worker-thread flow as queryMenu, for the material types.
		List<ContentValues> materialMenu = MaterialType.querySuperLevel(dh.getDb());
		dbDestory(dh);
		
		setMaterialMenu(materialMenu);
		if(materialMenu != null){
			materialMenu.clear();
		}
	}
	
	/**
	 * Appends one inflated button row per entry to mMenuList without clearing it first. Each
	 * button's tag is the type id, and the click handler passes the row position. The list's own
	 * tag records the highlighted position that changeMenuOn reads later.
	 */
	private void showMenuList(int on){
		//展示菜单项
		LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		for (int i = 0; mMenuIndex != null && i < mMenuIndex.length; i++) {
			final int id = mMenuIndex[i];
			String name = mMenuName[i];
			final int index = i;
			
			LinearLayout layout = (LinearLayout) inflator.inflate(R.layout.sales_menu_list_item, null);
			Button menu = (Button) layout.getChildAt(0);
			if (on == i) {
				menu.setBackgroundResource(getMemuDrawableId(i));
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			} else {
				menu.setBackgroundResource(R.drawable.sales_menu);
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu));
			}

			menu.setTag(id);
			menu.setText("" + name);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isDestroy){
						if(mMenuIndex != null){
							// Passing the current array length lets changeMenuOn reject a position
							// beyond the menu.
							closeShoftInputMode();
							changeMenuOn(index,mMenuIndex.length);
						}						
					}					
				}
			});

			mMenuList.addView(layout);
		}
		
		mMenuList.setTag(on);
	}
	
	/**
	 * Unlike showMenuList, it does not null-check the array. It runs only after queryMaterialMenu
	 * has filled it, and the add-material click empties mMaterialMenuList before each new query,
	 * so rows are not duplicated.
	 */
	private void showMaterialMenuList(int on){
		//展示材料项
		LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < mMaterialMenuIndex.length; i++) {
			final int id = mMaterialMenuIndex[i];
			String name = mMaterialMenuName[i];
			final int index = i;
			LinearLayout layout = (LinearLayout) inflator
					.inflate(R.layout.sales_material_menu_list_item, null);
			Button menu = (Button) layout.getChildAt(0);
			if (on == i) {
				menu.setBackgroundResource(getMemuDrawableId(i));
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			} else {
				menu.setBackgroundResource(R.drawable.sales_menu);
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu));
			}

			menu.setTag(id);
			menu.setText("" + name);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isDestroy) {
						if (mMaterialMenuIndex != null) {
							closeShoftInputMode();
							changeMaterialMenuOn(index,mMaterialMenuIndex.length);
						}
					}
				}
			});

			mMaterialMenuList.addView(layout);
		}
		
		mMaterialMenuList.setTag(on);
	}
	
	/**
	 * Moves the highlight. It repaints the row named in the list tag as plain and the new row as
	 * selected, stores the new position in the tag, and tells the listener the type id. Example:
	 * tag 0, tap position 2 of 3: row 0 becomes plain, row 2 is highlighted, the tag becomes 2,
	 * and the listener gets mMenuIndex[2]. A tap on the current row, or a position out of range or
	 * beyond the children, is ignored.
	 */
	private void changeMenuOn(int index,int menuCount){
		//改变菜单选中的项
		logE(TAG,"showMenuList index = " + index);
		logE(TAG,"showMenuList menuCount = " + menuCount);
		
		if (	!isDestroy 
			&& 	mMenuList != null 
			&& 	mMenuList.getTag() != null 
			&& 	(Integer) mMenuList.getTag() != index 
			&& 	index < menuCount 
			&& 	mMenuList.getChildCount() > index
			) {			
				LinearLayout layout = (LinearLayout) mMenuList.getChildAt((Integer) mMenuList.getTag());
				((Button) layout.getChildAt(0)).setBackgroundResource(R.drawable.sales_menu);
				((Button) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu));

				layout = (LinearLayout) mMenuList.getChildAt(index);
				((Button) layout.getChildAt(0)).setBackgroundResource(getMemuDrawableId(index));
				((Button) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu_on));
				mMenuList.setTag(index);
				
				if(mSaleCenterProductTypeChangerListener != null&& mMenuIndex != null && mMenuIndex.length > index){
					mSaleCenterProductTypeChangerListener.onProductTypeChange(mMenuIndex[index]);
				}
		}
	}
	
	/**
	 * Same steps as changeMenuOn for the material row and mSaleCenterMaterialTypeChangerListener.
	 */
	private void changeMaterialMenuOn(int index, int menuCount) {
		// 改变菜单材料
		if (!isDestroy
			&& mMaterialMenuList != null
			&& mMaterialMenuList.getTag() != null
			&& (Integer) mMaterialMenuList.getTag() != index
			&& index < menuCount
			&& mMaterialMenuList.getChildCount() > index) {
			
			LinearLayout layout = (LinearLayout) mMaterialMenuList.getChildAt((Integer) mMaterialMenuList.getTag());
			((Button) layout.getChildAt(0)).setBackgroundResource(R.drawable.sales_menu);
			((Button) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu));

			layout = (LinearLayout) mMaterialMenuList.getChildAt(index);
			((Button) layout.getChildAt(0)).setBackgroundResource(getMemuDrawableId(index));
			((Button) layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			mMaterialMenuList.setTag(index);
			
			if(mSaleCenterMaterialTypeChangerListener != null && mMaterialMenuIndex != null && mMaterialMenuIndex.length > index){
				mSaleCenterMaterialTypeChangerListener.onMaterialTypeChange(mMaterialMenuIndex[index]);
			}
		}
	}
	
	/**
	 * Opens WindowActivity hosting the Shifts page, asking for the go-on-shift type.
	 */
	private void onShift(){
		//对接登录
    	Bundle args = new Bundle();
    	args.putInt("com.solritro.food.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_ON);
    	
    	Intent intent = new Intent(this,WindowActivity.class);
    	intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "Shifts");
    	intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", args);
    	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	// The request code is matched in onActivityResult. A false result sends the user back to
    	// Index, and a true one connects the printer.
    	startActivityForResult(intent, SaleClass._SET_DANGBAN);
    	overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * Opens Index and finishes this activity, which then goes through onDestroy and destroy_2.
	 */
	private void goIndex () {
        Intent intent = new Intent(this,Index.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
	   
    /**
     * One listener shared by the back, add-material, close-material and ad buttons. Each click
     * first removes the loading indicator and hides the soft keyboard.
     */
    private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				removeLoading();	
				closeShoftInputMode();
				switch(v.getId()){
					case R.id.saleCenter_add_material:
						// Acts only once the material wall exists and while it is hidden. The old
						// category buttons are cleared so the re-query does not add a second set.
						if(mMaterialMenuList != null && vMaterialWall != null && vMaterialWall.getVisibility() != View.VISIBLE){
							if(mMaterialMenuList != null){
								mMaterialMenuList.removeAllViews();
							}
							new ThreadTask(ASYNCTASK_KEY_QUERY_MATERIAL_MENU,null);
						}						
						break;
					case R.id.LeftMenu_saleCenter_back:
						goIndex();
						break;
					case R.id.main_ad:
						Intent intent = new Intent();
                        intent.setClass(getApplicationContext(), Advertising.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.goin_right, 0);
                        break;
					case R.id.saleCenter_material_close:
						hideMaterial();
						break;
				}
			}
		}
    }
    
    /**
     * Saves the order number under a key for the current merchant and store and returns the result
     * of sp.insert. If isRemove is false and buyno is empty, it writes nothing and returns false.
     * If isRemove is true, buyno is written as given. buyno must be non-null unless isRemove is
     * true, because equals is called on it.
     */
    public Boolean setOrderidShare(String buyno, Boolean isRemove){
    	//保存订单号
        Boolean b = true;
         
        if(isRemove || !buyno.equals("")){
        	SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
             Bundle loginInfo = UserAuth.getLoginInfo();
             // Example: merchant 12 and store 3 give SP_KEY_ORDERID + "_12_3".
             String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
             
             b = sp.insert(key, buyno);
        }else {
            b = false;
        }            
        
        return b;
    }
    
    public String getOrderidShare(){
    	//获取订单号
        SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
        
        Bundle loginInfo = UserAuth.getLoginInfo();
        String key = SP_KEY_ORDERID + "_" + loginInfo.getInt("merchantid") + "_" + loginInfo.getInt("storeid");
        // Returns null when nothing has been saved for this merchant and store.
        String buyno = sp.read(key,null);
        
        return buyno;
    }
    
    /**
     * Recomputes on a new thread. The total comes from getAccount(false, false), and the sale
     * counts as cancellable (empty) when there is no first cart row or that row has no values.
     * Both values are then posted to the UI thread for the action bar and the shopping car.
     * isDestroy is checked again at each hop, because the activity may end in between.
     */
    private void shoppingCarChange(){
    	//购物车改变
    	if(!isDestroy){
    		new Thread(){
    			public void run() {
        			if(!isDestroy){        		
        				double account = 0;
        				
        				if(mSaleClass != null){
        					account = mSaleClass.getAccount(false,false);
        				}
        				
        				ContentValues cv = null;
        				
        				if(mSaleClass != null){
        					cv = mSaleClass.getShopping(0);
        				}
        				
        				final double d = account;
        				
        				Boolean isCancelSale = true;
        				
        				if(cv != null && cv.size() > 0){
            				isCancelSale = false;
            			}
        				
        				if(!isDestroy){
        					final Boolean isCancelSale_1 = isCancelSale;
        					
        					runOnUiThread(
        						new Runnable() {
        							public void run() {
        								if(!isDestroy){
        									if(mActionBar != null){
        										mActionBar.onAccountChange(d, isCancelSale_1);
        									}
        									
        									if(mShoppingCar != null){
        										mShoppingCar.onAccountChange(d, isCancelSale_1);
        									}
        								}
        							}
        						}
        					);
        				}        				
        			}      			
    			}
        		}.start();
    		
    	}    	
	}
    
    /**
     * Rebuilds the page dots: one ImageView per page, with dot `on` highlighted, and stores `on`
     * in the tag for changePageOn.
     */
    private void showPageList(int on,int pageCount){
    	//展示页面列表
		if(!isDestroy && mPageList != null){
			mPageList.removeAllViews();			
			for(int i = 0;i < pageCount;i++){
				ImageView mItem = new ImageView(this);
				if(i == on){					
					mItem.setBackgroundResource(R.drawable.page_on);
				}else{
					mItem.setBackgroundResource(R.drawable.page_out);
				}				
				mPageList.addView(mItem);
			}
			
			mPageList.setTag(on);
		}
	}
	
	private void showMaterialPageList(int on,int pageCount){
		//展示材料页面列表
		if(!isDestroy && mMaterialPageList != null){
			mMaterialPageList.removeAllViews();
			
			for(int i = 0;i < pageCount;i++){
				ImageView mItem = new ImageView(this);
				if(i == on ){
					mItem.setBackgroundResource(R.drawable.page_on);
				}else{
					mItem.setBackgroundResource(R.drawable.page_out);
				}
				
				mMaterialPageList.addView(mItem);
			}
			
			mMaterialPageList.setTag(on);
		}
	}
	
	/**
	 * Swaps two dots without rebuilding. Example: tag 1, on 3, pageCount 5: dot 1 is set to
	 * page_out, dot 3 to page_on, and the tag becomes 3. A missing tag counts as 0. The same page
	 * or an out-of-range page leaves everything unchanged.
	 */
	private void changePageOn(int on,int pageCount){
		//改变页面缩略
		if(!isDestroy && mPageList != null){
			int oldOn = 0;
			if(mPageList.getTag() != null){
				oldOn = (Integer)mPageList.getTag();
			}
			
			if(mPageList.getChildCount() > oldOn && mPageList.getChildCount() > on && oldOn != on && on >= 0 && on < pageCount){
				((ImageView)mPageList.getChildAt(oldOn)).setBackgroundResource(R.drawable.page_out);
				((ImageView)mPageList.getChildAt(on)).setBackgroundResource(R.drawable.page_on);
				
				mPageList.setTag(on);
			}
		}
	}
	
	/**
	 * Same as changePageOn for the material wall's page dots.
	 */
	private void changeMaterialPageOn(int on,int pageCount){
		//改变材料页面缩略
		if(!isDestroy && mMaterialPageList != null){
			int oldOn = 0;
			if(mMaterialPageList.getTag() != null){
				oldOn = (Integer)mMaterialPageList.getTag();
			}
			
			if(mMaterialPageList.getChildCount() > oldOn && mMaterialPageList.getChildCount() > on && oldOn != on && on >= 0 && on < pageCount){
				((ImageView)mMaterialPageList.getChildAt(oldOn)).setBackgroundResource(R.drawable.page_out);
				((ImageView)mMaterialPageList.getChildAt(on)).setBackgroundResource(R.drawable.page_on);
				
				mMaterialPageList.setTag(on);
			}
		}
	}
    
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Results that are cancelled or carry no Intent are ignored. Request codes are the
		// SaleClass constants used when the child screens were started.
		if (!isDestroy && resCode != RESULT_CANCELED && data != null) {
			
			logE(TAG, "onActivityResult reqCode = " + reqCode);
			
			if (reqCode == SaleClass._SET_PRINTER) {
				if (mActionBar != null) {
					mActionBar.contentPrinter(UserAuth.getPrinterReset(), 800);
				}
			} else if (reqCode == SaleClass._SET_DANGBAN) {
				// 当班
				Bundle args = null;
				if (data.hasExtra("bundle")) {
					args = data.getBundleExtra("bundle");
				}else{
					args = new Bundle();
				}
				
				// The shift result is used only when the returned type equals VALUE_VALID_ON and
				// PARAMS_RESULT is present. Without that key, nothing happens.
				if (args.containsKey("com.solritro.food.pages.Shifts.PARAMS_TYPE") && args.getInt("com.solritro.food.pages.Shifts.PARAMS_TYPE") == Shift.VALUE_VALID_ON) {
					if (args.containsKey("com.solritro.food.pages.Shifts.PARAMS_RESULT") && !args.getBoolean("com.solritro.food.pages.Shifts.PARAMS_RESULT", false)) {
						goIndex();
					} else if (args.containsKey("com.solritro.food.pages.Shifts.PARAMS_RESULT") && args.getBoolean("com.solritro.food.pages.Shifts.PARAMS_RESULT", false)) {
						Button vTakeOver = (Button) findViewById(R.id.TitleBar_tackover);
						if (vTakeOver != null) {
							vTakeOver.setVisibility(View.VISIBLE);
						}
						setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, 800);
					}
				}
			} else if (reqCode == SaleClass._YEAHKA_PAY) {
				//银卡支付返回
				if (mActionBar != null) {
					mActionBar.onYeahkaPayReturn(data == null ? null : data.getExtras());
				}
			} else if (reqCode == SaleClass._SET_LESHUA) {
				//支付设置
				if (mSaleClass != null) {
					mSaleClass.setPayInfo();
				}
			} else if (reqCode == SaleClass._EDIT_PRODUCT_AMOUNT) {
				// 数量
				double amount = 0.0;
				// With no extras, the amount stays 0.0 and the index stays -1. The new amount is
				// written into that row's pd_amount, and the totals are then recomputed.
				int index = -1;
				
				if (data.hasExtra("com.solritro.food.pages.InputNumber.PARAMS_NUMBER")) {
					amount = data.getDoubleExtra("com.solritro.food.pages.InputNumber.PARAMS_NUMBER", 0.00);
				}
				if (data.hasExtra("com.solritro.food.pages.InputNumber.PARAMS_INDEX")) {
					index = data.getIntExtra("com.solritro.food.pages.InputNumber.PARAMS_INDEX", -1);
				}

				if (mSaleClass != null && mShoppingCar != null
						&& mSaleClass.getShoppingCount() > index) {
					ContentValues cv = mSaleClass.getShopping(index);

					if (cv != null && cv.size() > 0) {
						cv.put("pd_amount", amount);
					}
					shoppingCarChange();
				}
			} else if (reqCode == SaleClass._PROD_NEW) {
				// 新建商品
				Bundle args = null;
				if (data.hasExtra("bundle")) {
					args = data.getBundleExtra("bundle");
				}

				// When a new product is confirmed, the action bar is given a 500 ms delay and a
				// search for the new product code. newCode stays null if the code extra is absent.
				if (args != null && args.containsKey("com.solritro.food.pages.ProductNew.CONFIRM") && args.getBoolean("com.solritro.food.pages.ProductNew.CONFIRM")) {
					String newCode = null;
					if (args.containsKey(ProductNew.PARAMS_PRODCODE)) {
						newCode = args.getString(ProductNew.PARAMS_PRODCODE);
					}
					
					logE(TAG, "onActivityResult newCode = " + newCode);
					
					if (mActionBar != null) {
						mActionBar.setDelayMillis(500);
						mActionBar.setClickSearchProduct(newCode);
					}
				}
			} else if (reqCode == SaleClass._PROD_EDIT) {
				// 修改商品
				Bundle args = null;
				if (data.hasExtra("bundle")) {
					args = data.getBundleExtra("bundle");
				}
				// When an edit is confirmed, a search is run with a null code after the same 500
				// ms delay.
				if (args != null && args.containsKey("com.solritro.food.pages.ProductEdit.CONFIRM") && args.getBoolean("com.solritro.food.pages.ProductEdit.CONFIRM")) {
					if (mActionBar != null) {
						mActionBar.setDelayMillis(500);
						mActionBar.setClickSearchProduct(null);
					}
				}
			}
		}
	}
	
    private void destroy_2(){
        // Set first, so worker threads, queued Handler messages and click handlers that check it
        // stop before the references below are cleared. Only the action bar gets an explicit
        // destroy call; the other objects are just dropped.
        isDestroy = true;
        
        mMenuIndex = null;
        mMenuName = null;
        
        mMaterialMenuIndex = null;
        mMaterialMenuName = null;
        
        if(mActionBar != null){
        	mActionBar.destroy();
            mActionBar = null;
        }

        if(mShoppingCar != null){
        	mShoppingCar = null;
        }
        
        if(mSaleClass != null){
        	mSaleClass = null;
        }
        
        if(mSaleCenterProductTypeChangerListener != null){
        	mSaleCenterProductTypeChangerListener = null;
        }
        
        if(mSaleCenterMaterialTypeChangerListener != null){
        	mSaleCenterMaterialTypeChangerListener = null;
        }
    }
    
    /**
     * Returns a new ResultClass on each call.
     */
    public ResultClass getResultClass(){
        return new ResultClass();
    }
    
    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy, so isDestroy is already true while the base class tears
        // down.
        destroy_2();
    	super.onDestroy();
    }
	
	/**
	 * Three cases. If both the stored tag and index are 0 or more, only the tag is updated and the
	 * button stays enabled. If both are negative, the material area is hidden again. Otherwise
	 * (first call, or switching between selected and none), the button is repainted, tagged and
	 * made clickable or not. Example: tag -1, index 2 → red, tag 2, clickable. Tag 2, index -1 →
	 * dark, tag -1, not clickable, material hidden.
	 */
	protected void setAddMaterialClickable(Button button,int index){
		//加料
		if((button.getTag() != null && (Integer)button.getTag() >= 0)
			&&
			index >= 0
			){
			if((Integer)button.getTag() != index){
				button.setTag(index);
			}
		}else if((button.getTag() != null && (Integer)button.getTag() < 0)
			&&
			index < 0
			){
			hideMaterial();
		}else{
			if(index >= 0){
    			button.setTextColor(getResources().getColor(R.color.text_theme_light));
    			button.setBackgroundResource(R.drawable.button_red_xml);
    		}else{
    			button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
    			button.setBackgroundResource(R.drawable.button_dark_background_xml);
    		}
			
			button.setTag(index);
			
			button.setClickable((index >= 0) ? true : false);
			
			if(index < 0){
				hideMaterial();
			}
		}
	}
	
	/**
	 * The drawer handle must be an ImageView; its icon switches back to the expand image.
	 */
	@Override
	public void onDrawerClosed() {
		logE(TAG,"onDrawerClosed");
		if(!isDestroy && mDrawer != null){
			closeShoftInputMode();
			((ImageView)mDrawer.getHandle()).setImageResource(R.drawable.sales_menu_expansion);
		}
	}

	@Override
	public void onScrollStarted() {
	}

	@Override
	public void onScrollEnded() {
	}

	@Override
	public void onDrawerOpened() {
		logE(TAG,"onDrawerOpened");
		if(!isDestroy && mDrawer != null){
			closeShoftInputMode();
			// Checking the sales entry fires checkedChangeListener, but that id has no case there,
			// so no navigation follows.
			RadioButton vMenuSales =(RadioButton)findViewById(R.id.LeftMenu_saleCenter_sales);
			vMenuSales.setChecked(true);
			((ImageView)mDrawer.getHandle()).setImageResource(R.drawable.sales_menu_collapse);
		}
	}

	/**
	 * The totals are refreshed only when the search added something.
	 */
	@Override
	public void onSearchProduct(Boolean result, String mesg, String prodcode, String prodsn) {
		if(!isDestroy){
			closeShoftInputMode();
			if (result) {
				shoppingCarChange();
			}
		}	
	}

	@Override
	public void onSearchMember(Boolean result, String mesg) {
		if(!isDestroy){
			closeShoftInputMode();
			if (result) {
				shoppingCarChange();
			}
		}
	}

	/**
	 * On success, nothing more than hiding the keyboard happens here.
	 */
	@Override
	public void onClickAccount(Boolean result, String mesg) {
		if(!isDestroy){
			closeShoftInputMode();
			if (result) {
			}
		}
	}

	@Override
	public void onAccountFinish(Boolean result, String mesg) {
		logE(TAG, "onAccountFinish");
		
		if (!isDestroy) {
			closeShoftInputMode();
			// Only a successful finish is passed to the shopping car.
			if (result && mShoppingCar != null) {
				mShoppingCar.onAccountFinish(result, mesg);
			}
		}
	}
	
	@Override
	public void onRemoveProduct(String prodcode, String prodsn) {
		logE(TAG,"onRemoveProduct");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
			// After a removal no row is selected, so -1 disables add-material and hides the
			// material area.
			setAddMaterialClickable(vAddMaterial,-1);
		}
	}

	@Override
	public void onRemoveMaterial(int groupIndex, int key ,String code, String sn) {
		logE(TAG,"onRemoveMaterial");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
		}
	}

	@Override
	public void onSubProductAmount(String prodcode, String prodsn, double amount) {
		logE(TAG,"onSubProductAmount");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
		}
	}

	@Override
	public void onAddProductAmount(String prodcode, String prodsn, double amount) {
		logE(TAG,"onAddProductAmount");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
		}
	}	

	@Override
	public void onSubMaterialAmount(int groupIndex,int key, String materialCode,String sn, double amount) {
		logE(TAG,"onSubMaterialAmount");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
		}
	}

	@Override
	public void onAddMaterialAmount(int groupIndex,int key, String materialCode,String sn, double amount) {
		logE(TAG,"onAddMaterialAmount");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
		}
	}	

	@Override
	public void onCancelSale() {
		logE(TAG,"onCancelSale");
		if(!isDestroy){
			closeShoftInputMode();
			shoppingCarChange();
			// The cart is cleared, so add-material is disabled and the material area hidden, as
			// after a removal.
			setAddMaterialClickable(vAddMaterial,-1);
		}
	}
	
	@Override
	public void onClickProduct(ContentValues cv) {
		if(!isDestroy && mSaleClass != null){			
			closeShoftInputMode();
			// Runs only when putShopping accepts the row. The new row is taken as the last one:
			// with two rows before, the count is 3 and groupIndex is 2. That row is selected in
			// the car, set as the add-material target, and scrolled into view.
			Boolean putRs = mSaleClass.putShopping(cv);
			logE(TAG,"onClickProduct mSaleClass.getShopping() = " + mSaleClass.getShopping());
			if(putRs){
				if(mShoppingCar != null){
					int groupIndex = mSaleClass.getShoppingCount() - 1;
					mShoppingCar.setSelectedTag(groupIndex);
					setAddMaterialClickable(vAddMaterial,groupIndex);
					mShoppingCar.setScrollToBottom(true);
				}
				
				shoppingCarChange();
			}
		}	
	}
	
	@Override
	public void onLoadProductFinish(int pages) {
		logE(TAG,"onLoadProductFinish");
		if(!isDestroy){
			closeShoftInputMode();
			// A freshly loaded product wall starts at page 0 with pages dots.
			showPageList(0,pages);	
		}
	}

	@Override
	public void onPageChange(int on, int pages) {
		logE(TAG,"onPageChange");
		if(!isDestroy){
			closeShoftInputMode();
			changePageOn(on,pages);
		}
	}

	@Override
	public void onSelectedItemChange(int selected) {
		logE(TAG,"onSelectedItemChange");
		if(!isDestroy){
			closeShoftInputMode();
			// The row selected in the shopping car becomes the target for added materials, through
			// the button tag.
			setAddMaterialClickable(vAddMaterial,selected);
		}
	}
	
	@Override
	public void onClickMaterial(ContentValues cv) {
		if(!isDestroy && mSaleClass != null){
			closeShoftInputMode();
			int index = -1;
			
			// The target row is read from the add-material button tag through its string form.
			// Materials are added only when that index is 0 or more and below the cart size.
			if(vAddMaterial.getTag() != null){
				index = Integer.valueOf(vAddMaterial.getTag() + "");
			}
			logE(TAG,"onClickMaterial index = " + index);
			if(index >= 0 && mSaleClass != null && mSaleClass.getShoppingCount() > index){
				Boolean putRs = mSaleClass.putMaterial(cv, index);
				
				SparseArray<LinkedHashMap<String,ContentValues>> sparseArray = mSaleClass.getMaterialData();
				
				// The material map values are gathered into this list only to be logged.
				List<Object> arrayList = new ArrayList<Object>();
				for(int i = 0;sparseArray != null && i < sparseArray.size();i++){
					arrayList.add(sparseArray.valueAt(i));
				}
				
				logE(TAG,"onClickMaterial arrayList = " + arrayList);
				
				if(putRs){
					shoppingCarChange();
				}
			}		
		}
	}

	@Override
	public void onLoadMaterialFinish(int pages) {
		logE(TAG,"onLoadMaterialFinish");
		if(!isDestroy){
			closeShoftInputMode();
			// A freshly loaded material wall starts at page 0 with pages dots.
			showMaterialPageList(0,pages);	
		}			
	}
	
	@Override
	public void onMaterialPageChange(int on, int pages) {
		logE(TAG,"onMaterialPageChange");
		if(!isDestroy){
			closeShoftInputMode();
			changeMaterialPageOn(on,pages);
		}
	}

	/**
	 * Each handled entry closes the drawer, then opens Main with module 3 and the matching
	 * LeftMenuSales class name. Ids without a case do nothing.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(!isDestroy){
                switch (checkedId) {
                    case R.id.LeftMenu_shift: {
                        if (mDrawer != null) {
                        	mDrawer.close();
                        }
                        goMain(3,LeftMenuSales.CLASS_SHIFT);
                    }
                        break;
                    case R.id.LeftMenu_saleCenter_salesOrder: {
                        if (mDrawer != null) {
                        	mDrawer.close();
                        }
                        goMain(3,LeftMenuSales.CLASS_SALESORDER);
                    }
                        break;                            
                    case R.id.LeftMenu_saleCenter_member:
                        if (mDrawer != null) {
                            mDrawer.close();
                        }
                        goMain(3,LeftMenuSales.CLASS_MEMBER);
                        break;
                    case R.id.LeftMenu_saleCenter_returns: {
						if (mDrawer != null) {
							mDrawer.close();
						}
						goMain(3,LeftMenuSales.CLASS_RETURNS);
					}
						break;
                }
            }
        }
	};
	
	/**
	 * The constructor starts a worker thread that runs the query for `what`, then posts the
	 * matching UI step through the helper below. The menu arrays are written on that thread and
	 * read on the UI thread afterwards.
	 */
	private class ThreadTask{
        public ThreadTask(final int what,final Bundle args){
            if(!isDestroy){
                new Thread(new Runnable() {
                    public void run() {
                        // The context is checked as well as isDestroy before any database work
                        // starts.
                        if(!isDestroy && getApplicationContext() != null){
                            ResultClass rc = new ResultClass();
                            rc.result = true;
                            
                            switch (what) {
                            	case ASYNCTASK_KEY_QUERYMENU:
                            		//查询菜单
                            		queryMenu();
                            		break;
								case ASYNCTASK_KEY_QUERY_MATERIAL_MENU:
									//查询材料菜单
									queryMaterialMenu();
								default:
									break;
                            }
                            runOnUiThread(what, rc);
                        }
                    }
                }).start();
            }
        }
         
        private void runOnUiThread(final int what,final ResultClass rc){
            if(!isDestroy){
                // The outer-class qualifier is needed because this helper has the same name as
                // Activity.runOnUiThread and would otherwise call itself.
                SaleCenter.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if(!isDestroy && getApplication() != null){
                            // The loading indicator is removed before the menu or material area is
                            // shown.
                            removeLoading();
                            
                            switch (what) {
                                case ASYNCTASK_KEY_QUERYMENU:
                                	showMenuList(0);
									break;
								case ASYNCTASK_KEY_QUERY_MATERIAL_MENU:
									showMaterial();
								default:
									break;
							}
                        }
                    }
                });
            }
        }            
    }
	
	/**
	 * Adapter over the product menu arrays. The row count is the menu length, or 0 once the arrays
	 * are cleared. getItem gives null and getItemId gives 0 for every position.
	 */
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mMenuIndex != null ? mMenuIndex.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses rows through a ViewHolder kept in the view tag. Because index is fixed at 0, only
		 * position 0 gets the selected look. A click only calls notifyDataSetChanged, which
		 * rebinds every visible row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sale_center_product_category, null);			
				holder.vMenu = (Button)convertView.findViewById(R.id.saleCenter_productCategory_btn);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}	
			
			if(mMenuIndex != null && mMenuName != null && mMenuIndex.length > position && mMenuName.length != 0){
				logE(TAG,"getView mMenuName = " + Arrays.toString(mMenuName));
				logE(TAG,"getView mMenuIndex = " + Arrays.toString(mMenuIndex));	
				
				int index = 0;
				
				logE(TAG,"getView index = " + index);
				
				if (position == index) {
					holder.vMenu.setBackgroundResource(getMemuDrawableId(index));
					holder.vMenu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
				} else {
					holder.vMenu.setBackgroundResource(R.drawable.sales_menu);
					holder.vMenu.setTextColor(getResources().getColor(R.color.sales_text_menu));
				}
	
				if(mMenuName.length > position){
					logE(TAG,"getView mMenuName[position] = " + mMenuName[position]);
					holder.vMenu.setText("" + mMenuName[position]);
				}else{
					holder.vMenu.setText("");
				}
				
				holder.vMenu.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!isDestroy && getApplicationContext() != null){
								notifyDataSetChanged();
							}					
						}
					}
				);
			}			
			
			return convertView;
		}
		
		 /**
		  * Caches the category button so a reused row skips findViewById.
		  */
		 public final class ViewHolder{
			 public Button vMenu;
		 }
	}

}

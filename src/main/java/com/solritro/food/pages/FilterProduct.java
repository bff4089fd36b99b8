/*
 * Lets the user pick one product and returns its code and serial number. The product can come from
 * an alphabetical list grouped by pinyin initial, or from a product list reached by drilling
 * through up to three levels of product categories. Database reads run on a plain background
 * thread in ThreadTask, and their results are applied on the UI thread, where the two adapters
 * redraw from shared fields. The category side is driven by mLevel (which category depth is shown)
 * and mListType (categories or products), which click handlers change before starting a query or
 * redrawing. The chosen product is kept in mNameCode as "name,code_sn" and parsed only when the
 * finish action fires.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.AssortPinyinList;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.LanguageComparator_CN;
import com.solritro.food.pages.lib.AssortView;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.ProductType;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按首字母拼音排序<br>
 * 选择分类
 * */
public class FilterProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * TAG is also the name reported by getClassName.
	 */
	public final static String TAG = "FilterProduct";
	/**
	 * Keys under which onFinishClick puts its result in the bundle; the name key is always filled
	 * with an empty string.
	 */
	public final static String PARAMS_PRODNAME = "com.solritro.food.pages.FilterProduct.PRODNAME";
	public final static String PARAMS_PRODCODE = "com.solritro.food.pages.FilterProduct.PRODCODE";
	public final static String PARAMS_PRODSN = "com.solritro.food.pages.FilterProduct.PRODSN";
	/**
	 * These separators build the "name,code_sn" key made for each product in sort and in the
	 * product list click handler. SEP also splits the "group,child" selection tag of vList.
	 */
	private final static String SEP = ",";//字符串分离符
	private final static String SEP2 = "_";//字符串分离符2
	/**
	 * Task ids passed to ThreadTask; each one selects both the background query and the UI step
	 * that follows it.
	 */
	private final static int ASYNCTASK_KEY_GETLIST = 0x01;
	private final static int ASYNCTASK_KEY_GETCATEGORY = 0x02;
	private final static int ASYNCTASK_KEY_PRODUCTS = 0x03;
	/**
	 * Message code handled by mDelay to start the first product load.
	 */
	private final static int DELAYRUN_WHAT_LIST = 0x01;
	
	public static int PAGE_WIDTH = 615;
	private RelativeLayout lProgress;
	private LinearLayout vContent, vPinyin, vCategory, vLineTwo, vLineThree;
	private ExpandableListView vList;
	private ListView vListTwo;
	private Button vByChar, vByCategory, vBackOne, vBackTwo, vBackThree, vAllOne, vAllTwo;
	private TextView vCategoryOne, vCategoryTwo, vCategoryThree, vProductInfor;
	private AssortView vAssortView;
	private PinyinAdapter mPinyinAdapter;
	private ListAdapter mAdater;
	/**
	 * mList holds every product for the pinyin tab. mCategoryOne/Two/Three hold the categories of
	 * depth 0, 1 and 2, and mProducts holds the products of the chosen category.
	 */
	private List<ContentValues> mList, mCategoryOne, mCategoryTwo, mCategoryThree, mProducts;
	/**
	 * Maps a product serial number to its joined attribute text; filled in sort and read by the
	 * pinyin rows.
	 */
	private Map<String, String> mSnAttr;
	/**
	 * Currently chosen category, with pt_name, pt_typeid and pt_level. Null or empty means none,
	 * which makes the queries use id 0.
	 */
	private ContentValues mCategory;
	/**
	 * Selected product as "name,code_sn"; null or empty until a row is tapped.
	 */
	private String mNameCode;
	private int mLevel = 0; //当前列表分类等级：0分类列表，1二级分类列表，2三级分类列表
	private int mListType = 0; //当前列表显示内容类型：0分类列表，1商品列表
	
	/**
	 * Builds the handler that turns the delayed DELAYRUN_WHAT_LIST message into a product load. It
	 * must exist before setDelayMessage is called in onActivityCreated.
	 */
	private void initDelay(){
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A message that arrives after teardown is dropped.
				if(!isDestroy){
					switch(msg.what) {
					case DELAYRUN_WHAT_LIST:
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
						break;
					}
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filter_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		UserAuth.validToLogin(getActivity());
		isDestroy = false;
		// Order matters here: the handler is built before a message is queued for it, and the
		// views are looked up before showProgress and the load touch them.
		initDelay();
		initView();
		showProgress();
		onTitle();
		// The product load starts 500 ms later, while the progress view is shown.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}

	protected void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.filterProduct_progress);
		vContent = (LinearLayout) getActivity().findViewById(R.id.filterProduct_content);
		vPinyin = (LinearLayout) getActivity().findViewById(R.id.filterProduct_pinyin);
		vCategory = (LinearLayout) getActivity().findViewById(R.id.filterProduct_category);
		vList = (ExpandableListView) getActivity().findViewById(R.id.filterProduct_list);
		vListTwo = (ListView) getActivity().findViewById(R.id.filterProduct_listTwo);
		vByChar = (Button) getActivity().findViewById(R.id.filterProduct_bychar);
		vByCategory = (Button) getActivity().findViewById(R.id.filterProduct_bycategory);
		vLineTwo = (LinearLayout) getActivity().findViewById(R.id.filterProduct_categoryTwo_line);
		vLineThree = (LinearLayout) getActivity().findViewById(R.id.filterProduct_categoryThree_line);
		vCategoryOne = (TextView) getActivity().findViewById(R.id.filterProduct_categoryOne);
		vCategoryTwo = (TextView) getActivity().findViewById(R.id.filterProduct_categoryTwo);
		vCategoryThree = (TextView) getActivity().findViewById(R.id.filterProduct_categoryThree);
		vBackOne = (Button) getActivity().findViewById(R.id.filterProduct_categoryOne_back);
		vBackTwo = (Button) getActivity().findViewById(R.id.filterProduct_categoryTwo_back);
		vBackThree = (Button) getActivity().findViewById(R.id.filterProduct_categoryThree_back);
		vAllOne = (Button) getActivity().findViewById(R.id.filterProduct_categoryOne_all);
		vAllTwo = (Button) getActivity().findViewById(R.id.filterProduct_categoryTwo_all);
		vProductInfor = (TextView) getActivity().findViewById(R.id.filterProduct_products);
		vAssortView = (AssortView) getActivity().findViewById(R.id.filterProduct_assort);
		setClickListener();
		// Starts on the pinyin tab. The tab number stored as vContent's tag later decides whether
		// a finished load may hide the progress view.
		setTabChecked(1);
		onTitle();
	}
	
	/**
	 * Marks tab 1 (by initial) or tab 2 (by category) as selected and makes only the other tab
	 * clickable, so tapping the current tab does nothing. Any other value changes only the tag.
	 */
	private void setTabChecked(int tab){
		if(1 == tab) {
			vByChar.setBackgroundResource(R.drawable.tab_selected);
			vByCategory.setBackground(null);
			vByChar.setClickable(false);
			vByCategory.setClickable(true);
		} else if(2 == tab) {
			vByCategory.setBackgroundResource(R.drawable.tab_selected);
			vByChar.setBackground(null);
			vByCategory.setClickable(false);
			vByChar.setClickable(true);
		}
		vContent.setTag(tab);
	}
	
	private void setClickListener(){
		// Each button gets its own Clicks instance; Clicks keeps no state, so they all behave
		// alike.
		vByChar.setOnClickListener(new Clicks());
		vByCategory.setOnClickListener(new Clicks());
		vBackOne.setOnClickListener(new Clicks());
		vBackTwo.setOnClickListener(new Clicks());
		vBackThree.setOnClickListener(new Clicks());
		vAllOne.setOnClickListener(new Clicks());
		vAllTwo.setOnClickListener(new Clicks());
	}
	
	/**
	 * Progress and content are shown alternately, never both at once.
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vContent.setVisibility(View.GONE);
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * AssortView 监听
	 * */
	private void setAssortViewTouchListener(){
		// Touching a letter on the side index jumps the expandable list to that letter's group.
		// Letters with no products give -1 and are ignored.
		vAssortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			public void onTouchAssortUP() {
			}
			@Override
			public void onTouchAssortListener(String Alphabet) {
				if(mPinyinAdapter != null){
		        	// The key index is used as the group position because the adapter reads its
		        	// groups from the same hash list in the same order.
		        	int position = mPinyinAdapter.getAssort().getHashList().indexOfKey(Alphabet);
		        	if(position != -1){
		        		vList.setSelectedGroup(position);
		        	}
	        	}
			}
		});
	}
	
	/**
	 * Slides the two panels sideways when switching tabs. For type 2, the category panel enters
	 * from one width right (1 relative to itself) to 0, while the pinyin panel leaves from 0 to
	 * one width left (-1); any other type mirrors this. Visibility is set right after each
	 * animation starts.
	 */
	private void replaceFilterType(int type){
		if(!isDestroy){
			int duration = 500;
			int direc = type == 2 ? 1 : -1;
			int fromXType = TranslateAnimation.RELATIVE_TO_SELF, toXType = TranslateAnimation.RELATIVE_TO_SELF;
			int fromYType = TranslateAnimation.RELATIVE_TO_SELF, toYType = TranslateAnimation.RELATIVE_TO_SELF;
			
			TranslateAnimation slideIn = new TranslateAnimation(fromXType, direc, toXType, 0f, fromYType, 0f, toYType, 0f);
			slideIn.setDuration(duration);
			
			TranslateAnimation slideOut = new TranslateAnimation(fromXType, 0f, toXType, -direc, fromYType, 0f, toYType, 0f);
			slideOut.setDuration(duration);
	
			if(type == 2) {//按分类
				slideIn.setDuration(duration);
				slideOut.setDuration(duration);
				
				vPinyin.clearAnimation();
				vPinyin.startAnimation(slideOut);
				vPinyin.setVisibility(View.GONE);
				
				vCategory.clearAnimation();
				vCategory.startAnimation(slideIn);
				vCategory.setVisibility(View.VISIBLE);
			} else {
				slideIn.setDuration(duration);
				slideOut.setDuration(duration);
				
				vCategory.clearAnimation();
				vCategory.startAnimation(slideOut);
				vCategory.setVisibility(View.GONE);
				
				vPinyin.clearAnimation();
				vPinyin.startAnimation(slideIn);
				vPinyin.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The first call builds the adapter, expands every group and hooks up the side index. Later
	 * calls only redraw, which keeps groups expanded and is how a tapped radio row gets repainted.
	 */
	private void setPinyinListAdapter(){
		if(!isDestroy){
			if(mPinyinAdapter == null){
				int length = 0;
				mPinyinAdapter = new PinyinAdapter(getActivity(), mList);
				vList.setAdapter(mPinyinAdapter);
				length = mPinyinAdapter.getGroupCount();
				for(int i=0;i<length;i++){
					vList.expandGroup(i);
				}
				setAssortViewTouchListener();
			} else {
				mPinyinAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Creates the category/product adapter when mAdater is null and otherwise just redraws.
	 * Handlers null mAdater when mListType flips, so a new adapter is set and rows are inflated
	 * with the other layout instead of reusing rows of the previous one.
	 */
	private void setListAdapter(){
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vListTwo.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on the background thread; fills mList with every product, then releases the helper.
	 */
	private void queryProducts(){
		DatabaseHelper dh = getDh();
		mList = ProductDetailJoinProductBaseInfo.querySimpleList(dh.getDb());
		dbDestory(dh);
	}
	
	/**
	 * Loads the children of the chosen category, or the top level when none is chosen (parent id
	 * 0). The result goes into the list matching mLevel: depth 0 into mCategoryOne, 1 into
	 * mCategoryTwo, 2 into mCategoryThree.
	 */
	private void queryCategory(){
		int parentid = 0;
		if(mCategory!= null && mCategory.size()>0){
			parentid = mCategory.getAsInteger("pt_typeid");
		}
		DatabaseHelper dh = getDh();
		if(mLevel == 2) {
			mCategoryThree = ProductType.queryLevelByParentId(dh.getDb(), parentid);
		} else if(mLevel == 1) {
			mCategoryTwo = ProductType.queryLevelByParentId(dh.getDb(), parentid);
		} else {
			mCategoryOne = ProductType.queryLevelByParentId(dh.getDb(), parentid);
		}
		dbDestory(dh);
	}
	
	/**
	 * Loads the products of the chosen category into mProducts; with no category the type id is 0.
	 */
	private void queryCategoryProducts(){
		int typeid = 0;
		if(mCategory != null && mCategory.size() > 0) {
			typeid = mCategory.getAsInteger("pt_typeid");
		}
		DatabaseHelper dh = getDh();
		mProducts = ProductDetailJoinProductBaseInfo.querySimpleList(dh.getDb(), typeid);
		dbDestory(dh);
	}
	
	/**
	 * Returns a fresh object holding only those of pt_level, pt_name and pt_typeid that are
	 * present, rather than the passed instance itself, for use as a button tag.
	 */
	private ContentValues getContentValuesForButtonSetTag(ContentValues cv){
		ContentValues btnSetTag = new ContentValues();
		if(cv.containsKey("pt_level"))
			btnSetTag.put("pt_level", cv.getAsInteger("pt_level"));
		if(cv.containsKey("pt_name"))
			btnSetTag.put("pt_name", cv.getAsString("pt_name"));
		if(cv.containsKey("pt_typeid")) 
			btnSetTag.put("pt_typeid", cv.getAsInteger("pt_typeid"));
		
		return btnSetTag;
	}
	
	/**
	 * Sets the breadcrumb rows from mLevel, mListType and mCategory. Row one shows from depth 1,
	 * or at depth 0 when products are listed; row two shows from depth 1; row three shows at depth
	 * 2. Example: mLevel 1 with categories listed and mCategory named "Drinks" shows row one
	 * labelled "：Drinks", with row two visible but its buttons hidden.
	 */
	private void initShowCategoryLine(){
		vProductInfor.setVisibility(View.GONE);
		if(mLevel == 0) {
			vLineTwo.setVisibility(View.GONE);
			vLineThree.setVisibility(View.GONE);
			vAllOne.setVisibility(View.GONE);
			vBackOne.setVisibility(View.GONE);
			vCategoryOne.setVisibility(View.INVISIBLE);
			// At depth 0, a product list comes only from the first "all" button, so row one's back
			// button and label are shown for it.
			if(mListType == 1) {
				vBackOne.setVisibility(View.VISIBLE);
				vCategoryOne.setVisibility(View.VISIBLE);
				vProductInfor.setVisibility(View.VISIBLE);
			}
		} else if(mLevel == 1) {
			vLineTwo.setVisibility(View.VISIBLE);
			vLineThree.setVisibility(View.GONE);
			vAllTwo.setVisibility(View.GONE);
			vBackTwo.setVisibility(View.GONE);
			vCategoryTwo.setVisibility(View.INVISIBLE);
			
			vAllOne.setVisibility(View.VISIBLE);
			vBackOne.setVisibility(View.VISIBLE);
			vCategoryOne.setVisibility(View.VISIBLE);
			if(mListType == 1) {
				vBackTwo.setVisibility(View.VISIBLE);
				vCategoryTwo.setVisibility(View.VISIBLE);
				vProductInfor.setVisibility(View.VISIBLE);
			} else if(mCategory != null && mCategory.size() > 0){
				vAllOne.setTag(getContentValuesForButtonSetTag(mCategory));
				vCategoryOne.setText("："+mCategory.getAsString("pt_name"));
			}
		} else if(mLevel == 2) {
			vLineTwo.setVisibility(View.VISIBLE);
			vLineThree.setVisibility(View.VISIBLE);
			
			vAllOne.setVisibility(View.VISIBLE);
			vBackOne.setVisibility(View.VISIBLE);
			vCategoryOne.setVisibility(View.VISIBLE);
			
			vAllTwo.setVisibility(View.VISIBLE);
			vBackTwo.setVisibility(View.VISIBLE);
			vCategoryTwo.setVisibility(View.VISIBLE);
			// pt_level 1 marks a second-depth category; its copy feeds row two's "all" button.
			if(mCategory != null && mCategory.size() > 0 && 
					mCategory.getAsInteger("pt_level") == 1) {
				vAllTwo.setTag(getContentValuesForButtonSetTag(mCategory));
				vCategoryTwo.setText("："+mCategory.getAsString("pt_name"));
			}
			
			// A depth-2 category means its products are being listed, so row three and the product
			// caption are shown.
			if(mCategory != null && mCategory.size() > 0 && 
					mCategory.getAsInteger("pt_level") == 2) {
				vProductInfor.setVisibility(View.VISIBLE);
				vBackThree.setVisibility(View.VISIBLE);
				vCategoryThree.setVisibility(View.VISIBLE);
				vCategoryThree.setText("："+mCategory.getAsString("pt_name"));
			} else {
				vBackThree.setVisibility(View.GONE);
				vCategoryThree.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Reports whether the list for the current depth is already loaded, so switching to the
	 * category tab can skip a query.
	 */
	private Boolean hasCategory(){
		if(mLevel == 2) {
			return mCategoryThree != null && mCategoryThree.size() > 0;
		} else if(mLevel == 1) {
			return mCategoryTwo != null && mCategoryTwo.size() > 0;
		} else {
			return mCategoryOne != null && mCategoryOne.size() > 0;
		}
	}
	
	/**
	 * Joins the non-empty pb_attrval1 to pb_attrval6 values, each followed by one space. For
	 * values "Red", null and "L" the result is "Red L "; with none it is "".
	 */
	private String getAnAttr(ContentValues cv){
		String attrStr = "";
		if(cv.getAsString("pb_attrval1") != null && 
				!cv.getAsString("pb_attrval1").equals("")){
			attrStr += cv.getAsString("pb_attrval1")+" ";
		}
		if(cv.getAsString("pb_attrval2") != null && 
				!cv.getAsString("pb_attrval2").equals("")){
			attrStr += cv.getAsString("pb_attrval2")+" ";
		}
		if(cv.getAsString("pb_attrval3") != null && 
				!cv.getAsString("pb_attrval3").equals("")){
			attrStr += cv.getAsString("pb_attrval3")+" ";
		}
		if(cv.getAsString("pb_attrval4") != null && 
				!cv.getAsString("pb_attrval4").equals("")){
			attrStr += cv.getAsString("pb_attrval4")+" ";
		}
		if(cv.getAsString("pb_attrval5") != null && 
				!cv.getAsString("pb_attrval5").equals("")){
			attrStr += cv.getAsString("pb_attrval5")+" ";
		}
		if(cv.getAsString("pb_attrval6") != null && 
				!cv.getAsString("pb_attrval6").equals("")){
			attrStr += cv.getAsString("pb_attrval6")+" ";
		}
		
		return attrStr;
	}
	
	/**
	 * Empty attribute text is not stored, so rows without attributes show only the name; a
	 * repeated serial overwrites the earlier entry.
	 */
	private void addToSnAttrMap(ContentValues cv){
		String attrStr = "";
		if(mSnAttr == null){
			mSnAttr = new HashMap<String,String>();
		}
		attrStr = getAnAttr(cv);
		if(!attrStr.equals(""))
			mSnAttr.put(cv.getAsString("pd_prodsn"), attrStr);
	}
	
	/**
	 * Builds content1, two spaces and content2, then sets everything after content1 to 12 px. For
	 * "Tea" and "Red L ", start is 3 and end is 3 + 2 + 6 = 11, the full length, so only the name
	 * keeps the view's own text size.
	 */
	private SpannableStringBuilder getItemText(String content1, String content2){
		String text = "  ";
		int start = content1.length();
		int end = content1.length() + text.length() + content2.length();
		SpannableStringBuilder style = new SpannableStringBuilder(content1+text+content2);
		style.setSpan(new AbsoluteSizeSpan(12),//字体大小（单位为px）
						start,//起始位置
						end, //结束位置
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//样式的属性
		return style;
	}

	/**
	 * Runs on the background thread after queryProducts. It adds every product to assort as
	 * "name,code_sn" and records its attributes, then sorts the group keys and each group's
	 * entries with cnSort. It returns early if the view is torn down midway; a
	 * ConcurrentModificationException is only logged, leaving the list partly built.
	 */
	private void sort() {
		String nameCode = "";
		if(!isDestroy){
			try{
				for(ContentValues cv : mList){
					if(isDestroy)
						return;
					// Example: name "Tea", code "T01" and serial "88" give "Tea,T01_88".
					nameCode = cv.getAsString("pd_prodname")+SEP;
					nameCode += cv.getAsString("pd_prodcode");
					nameCode += SEP2+cv.getAsString("pd_prodsn");
					assort.getHashList().add(nameCode);
					addToSnAttrMap(cv);
				}
				if(!isDestroy){
					assort.getHashList().sortKeyComparator(cnSort);
					int length = assort.getHashList().size();
					for(int i = 0;i < length; i++){
						if(isDestroy)
							return;
						Collections.sort(assort.getHashList().getValueListIndex(i), cnSort);
					}
				}
			}catch(ConcurrentModificationException e){
				Log.e(TAG, "sort ConcurrentModificationException = "+e.getMessage());
			}
		}
	}
	
	/**
	 * Picks the row data for a list position from the list that mListType and mLevel make current.
	 * If that list is not loaded yet, the NullPointerException is logged and null is returned.
	 */
	private ContentValues getCategorys(int pos){
		ContentValues values = null;
		try {
			if(mListType == 1){
				values = mProducts.get(pos);
			} else if(mLevel == 2){
				values = mCategoryThree.get(pos);
			} else if(mLevel == 1){
				values = mCategoryTwo.get(pos);
			} else {
				values = mCategoryOne.get(pos);
			}
		}catch (NullPointerException e) {
			Log.v(TAG, "getCategorys NullPointerException "+e.getMessage());
		}
		return values;
	}
	
	/**
	 * Overwrites the three category keys in place, creating mCategory on first use; a null or
	 * empty argument leaves it unchanged.
	 */
	private void resetCategory(ContentValues cv){
		if(mCategory == null){
			mCategory = new ContentValues();
		}
		
		if(cv != null && cv.size() > 0) {
			mCategory.put("pt_name", cv.getAsString("pt_name"));
			mCategory.put("pt_typeid", cv.getAsInteger("pt_typeid"));
			mCategory.put("pt_level", cv.getAsInteger("pt_level"));
		}
	}
	
	/**
	 * Empties every cached list and map when the view is destroyed.
	 */
	private void destroy(){
		if(mList != null) {
			mList.clear();
		}
		if(mSnAttr != null) {
			mSnAttr.clear();
		}
		if(mCategoryOne != null) {
			mCategoryOne.clear();
		}
		if(mCategoryTwo != null) {
			mCategoryTwo.clear();
		}
		if(mCategoryThree != null) {
			mCategoryThree.clear();
		}
		if(mCategory != null) {
			mCategory.clear();
		}
		if(mProducts != null) {
			mProducts.clear();
		}
	}

	@Override
	public void onDestroyView(){
		destroy();
		super.onDestroyView();
		System.gc();
	}

	/**
	 * Returns to the fragment named in the CLASS_KEY argument when one is given; otherwise closes
	 * the activity with a slide-out animation.
	 */
	@Override
	public void onBackClick() {
		if(!isDestroy){
			String backClass = null;
			closeShoftInputMode();
			if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if(backClass != null && !backClass.equals("")){
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true, 
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}

	@Override
	public void onConfirmClick() {
		
	}

	/**
	 * Parses mNameCode and hands back the code and serial. Example "Tea,T01_88": the serial is the
	 * text after the last "_" ("88"), and the code lies between the last "," and the last "_"
	 * ("T01").
	 */
	@Override
	public void onFinishClick() {
		String prodsn = "", prodcode = "", backClass = null;
		if(!isDestroy){
			closeShoftInputMode();
			if(mNameCode != null && !mNameCode.equals("")){
				prodsn = mNameCode.substring(
						mNameCode.lastIndexOf(SEP2)+SEP2.length(), mNameCode.length());
				prodcode = mNameCode.substring(
						mNameCode.lastIndexOf(SEP)+SEP.length(), mNameCode.lastIndexOf(SEP2));
				if(getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")){
					backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
				}
				Bundle bData = new Bundle();
				bData.putString(PARAMS_PRODNAME, "");
				bData.putString(PARAMS_PRODCODE, prodcode);
				bData.putString(PARAMS_PRODSN, prodsn);
				// Inside the window activity, the result goes to the target fragment through
				// setResults before that fragment is shown. Otherwise it is returned to the caller
				// as the "bundle" extra with RESULT_OK.
				if(backClass != null && !backClass.equals("")){
					Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
					bData.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().
							getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bData);
					((WindowActivity) getActivity()).showFragment(fragment, true, 
							getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				} else {
					Intent intent = new Intent();
					intent.putExtra("bundle", bData);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.goout_right);
				}
			} else {
				// With nothing chosen, a prompt asks the user to pick a product first.
				mPrompt = new Prompt(getActivity(), vList)
						.setSureButton(getResources().getString(R.string.close), null)
						.setText("请先选择商品").show();
			}
		}
	}
	
	/**
	 * Expandable adapter over assort's hash list: each group is one initial letter, and its
	 * children are the sorted "name,code_sn" strings. The list passed to the constructor is not
	 * read.
	 */
	public class PinyinAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		
		public PinyinAdapter(Context context, List<ContentValues> cvList){
			if(!isDestroy)
				inflater = LayoutInflater.from(context);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return assort.getHashList().getValueIndex(groupPosition, childPosition);
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View conView, ViewGroup parent) {
			if(!isDestroy){
				final int group = groupPosition;
				final int child = childPosition;
				ViewHolder viewHolder = null;
				// Rows are recycled: the holder made on inflation is stored as the view tag and
				// reused.
				if(conView == null){
					viewHolder = new ViewHolder();
					conView = inflater.inflate(R.layout.list_item_radio, null);
					viewHolder.vRadio = (RadioButton) conView.findViewById(R.id.listItemRadio_radio);
					viewHolder.vName = (TextView) conView.findViewById(R.id.listItemRadio_name);
					conView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) conView.getTag();
				}
				LinearLayout parentLayout = (LinearLayout)viewHolder.vName.getParent();
				final String nameCode = assort.getHashList().getValueIndex(groupPosition, childPosition);
				// Name and serial are cut from the key at the last "," and the last "_", matching
				// how sort built it. Products with no attribute entry show only their name.
				String sn = nameCode.substring(nameCode.lastIndexOf(SEP2)+SEP2.length(), nameCode.length());
				String prodname = nameCode.substring(0, nameCode.lastIndexOf(SEP));
				String attr = "";
				if(mSnAttr.containsKey(sn)){
					attr = mSnAttr.get(sn);
				}
				viewHolder.vName.setText(getItemText(prodname, attr));
				// The selection is stored on vList as "group,child". Only that row's radio is
				// checked, and every other recycled row is reset to unchecked.
				if(vList.getTag() != null) {
					String[] tags = ((String) vList.getTag()).split(SEP);
					int g = Integer.valueOf(tags[0]);
					int c = Integer.valueOf(tags[1]);
					if(groupPosition == g && childPosition == c){
						viewHolder.vRadio.setChecked(true);
					} else {
						viewHolder.vRadio.setChecked(false);
					}
				} else {
					viewHolder.vRadio.setChecked(false);
				}
				parentLayout.setBackgroundResource(R.drawable.list_item_bg_foc);
				// Tapping a row records its position and key, then redraws so the old radio clears
				// and the new one checks.
				parentLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							vList.setTag(group + SEP + child);
							mNameCode = nameCode;
							setPinyinListAdapter();
						}
					}
				);
			}
			return conView;
		}
		
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return assort.getHashList().getValueListIndex(groupPosition).size();
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return assort.getHashList().getValueListIndex(groupPosition);
		}
		
		@Override
		public int getGroupCount() {
			return assort.getHashList().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View conView, ViewGroup parent) {
			// The group header shows the first letter that assort derives from the group's first
			// entry.
			final int group=groupPosition;
			if (conView == null) {
				conView = inflater.inflate(R.layout.filter_group_item, null);
				conView.setClickable(true);
	        }
	        TextView groupview = (TextView) conView.findViewById(R.id.filterGroupItem);
	        groupview.setText(assort.getFirstChar(
	        		assort.getHashList().getValueIndex(group, 0)));
			
			return conView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		public AssortPinyinList getAssort(){
			return assort;
		}

	}
	
	/**
	 * Adapter for the category panel. It shows categories of the current depth or, when mListType
	 * is 1, the chosen category's products with radio buttons; counts and rows read the shared
	 * fields at draw time.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    private Context mContext;

	    public ListAdapter(Context c) {
	        mContext = c;
	        mInflater = LayoutInflater.from(mContext);
	    }
	    
		@Override
		public int getCount() {
			// Gives zero when the list for the current mode has not been loaded.
			if(mListType == 1){
				return mProducts != null ? mProducts.size() : 0;
			} else if(mLevel == 2) {
				return mCategoryThree != null ? mCategoryThree.size() : 0;
			} else if(mLevel == 1) {
				return mCategoryTwo != null ? mCategoryTwo.size() : 0;
			} else {
				return mCategoryOne != null ? mCategoryOne.size() : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(!isDestroy){
				ViewHolder holder;
				// The layout is chosen when a row is inflated, so rows made in one mode must not
				// be reused in the other; see setListAdapter.
				if (convertView == null) {
	                holder = new ViewHolder();
	                if(mListType == 0){
	                	convertView = mInflater.inflate(R.layout.filter_product_item, null);
	                	holder.vName = (TextView) convertView.findViewById(R.id.filterProductItem_name);
	                	holder.vGoin = (ImageView) convertView.findViewById(R.id.filterProductItem_goin);
	                } else {
	                	convertView = mInflater.inflate(R.layout.list_item_radio, null);
	                	holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
	                	holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
	                }
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
				final ContentValues cv = getCategorys(position);
				if(mListType == 0){
					holder.vName.setText(cv != null ? cv.getAsString("pt_name") : "");
				} else {
					holder.vName.setText(getItemText(cv.getAsString("pd_prodname"), getAnAttr(cv)));
					
					// The selected product position is kept as vListTwo's tag; the products task
					// clears it after each load.
					if(vListTwo.getTag() != null && ((Integer) vListTwo.getTag()).intValue() == position){
						holder.vRadio.setChecked(true);
					} else {
						holder.vRadio.setChecked(false);
					}
				}
				LinearLayout childLayout = (LinearLayout) holder.vName.getParent();
				childLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// In product mode, a tap selects the product and rebuilds its
						// "name,code_sn" key the same way sort does.
						if(mListType == 1){
							vListTwo.setTag(position);
							mNameCode = cv.getAsString("pd_prodname") + SEP;
							mNameCode += cv.getAsString("pd_prodcode");
							mNameCode += SEP2 + cv.getAsString("pd_prodsn");
							setListAdapter();
						} else {
							// At depth 0 or 1, a tap descends: the depth goes up, the tapped
							// category becomes current and its children are loaded.
							if(mLevel < 2){
								mLevel++;
								resetCategory(cv);
								mListType = 0;
								new ThreadTask(ASYNCTASK_KEY_GETCATEGORY, null);
							} else {
								// At depth 2, a tap lists the products of the tapped category.
								// Mode and adapter are switched only when the current category is
								// not already a depth-2 one.
								if(mCategory == null || mCategory.size() == 0 || 
										mCategory.getAsInteger("pt_level") != 2) {
									mListType = 1;
									mAdater = null;
								}
								resetCategory(cv);
								new ThreadTask(ASYNCTASK_KEY_PRODUCTS, null);
							}
						}
					}
				});
				if(mListType == 0){
					// Depth-2 categories have no deeper level, so their arrow is hidden.
					if(mLevel >= 2) {
						holder.vGoin.setVisibility(View.GONE);
					} else {
						holder.vGoin.setVisibility(View.VISIBLE);
					}
				}
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public RadioButton vRadio;
			public TextView vName;
			public ImageView vGoin;
		}
	}
	
	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.filterProduct_title));
		}
	}
	
	/**
	 * 非UI事务线程
	 * */
	private class ThreadTask{
		
		/**
		 * Starts one background thread per task. The query fills a shared field, then
		 * runOnUiThread applies it.
		 */
		public ThreadTask(final int what, final Bundle bFroms){
			if(!isDestroy){
				new Thread(new Runnable() {//数据库查询放在后台线程
					@Override
					public void run() {
						if(!isDestroy){
							ResultClass rc = new ResultClass();
							rc.result = true;
							
							switch (what) {
							case ASYNCTASK_KEY_GETLIST:
								queryProducts();
								if(mList != null && mList.size() > 0) {
									sort();
								}
								break;
							case ASYNCTASK_KEY_GETCATEGORY:
								queryCategory();
								break;
							case ASYNCTASK_KEY_PRODUCTS:
								queryCategoryProducts();
								break;
							default:break;
							}
							
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * On the UI thread, hides the progress view only if the tab that asked for this data is
		 * still selected, then redraws.
		 */
		private void runOnUiThread(final int what, final ResultClass rc){
			if(!isDestroy){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isDestroy){
							removeLoading();
							switch (what) {
							case ASYNCTASK_KEY_GETLIST:
								if(vContent.getTag() != null && ((Integer) vContent.getTag()).intValue() == 1){
									hideProgress();
								}
								setPinyinListAdapter();
								break;
							case ASYNCTASK_KEY_GETCATEGORY:
								if(vContent.getTag() != null && ((Integer) vContent.getTag()).intValue() == 2){
									hideProgress();
								}
								initShowCategoryLine();
								setListAdapter();
								break;
							case ASYNCTASK_KEY_PRODUCTS:
								initShowCategoryLine();
								// A new product list drops the old selection mark.
								vListTwo.setTag(null);
								setListAdapter();
								break;
							default:break;
							}
						}
					}
				});
			}
		}

	}
	
	/**
	 * Pinyin grouping store written by sort on the background thread and read by PinyinAdapter on
	 * the UI thread; cnSort orders its keys and entries.
	 */
	private AssortPinyinList assort = new AssortPinyinList();
	private LanguageComparator_CN cnSort = new LanguageComparator_CN();
	/**
	 * 监听点击事件
	 * */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.filterProduct_bychar:
					setTabChecked(1);
					// Data already loaded on an earlier visit is shown at once; otherwise it is
					// loaded while the progress view is shown.
					if(mList != null && mList.size() > 0){
						hideProgress();
					} else {
						showProgress();
						new ThreadTask(ASYNCTASK_KEY_GETLIST, null);
					}
					replaceFilterType(1);
					break;
				case R.id.filterProduct_bycategory:
					setTabChecked(2);
					if(hasCategory()){
						hideProgress();
					} else {
						showProgress();
						new ThreadTask(ASYNCTASK_KEY_GETCATEGORY, null);
					}
					replaceFilterType(2);
					break;
				// Row one's "all" button lists, at depth 0, the products of the top category
				// copied into that button's tag.
				case R.id.filterProduct_categoryOne_all:
					mLevel = 0;
					if(vAllOne.getTag() != null){
						mCategory = (ContentValues) vAllOne.getTag();
					}
					if(mListType == 0){
						mAdater = null;
						mListType = 1;
					}
					new ThreadTask(ASYNCTASK_KEY_PRODUCTS, null);
					break;
				// Back buttons return to the category list of their depth without a new query,
				// reusing the list loaded before. Clearing mCategory also keeps
				// initShowCategoryLine from rewriting the breadcrumb labels.
				case R.id.filterProduct_categoryOne_back:
					mLevel = 0;
					if(mListType == 1){
						mAdater = null;
						mListType = 0;
					}
					if(mCategory != null) {
						mCategory.clear();
					}
					initShowCategoryLine();
					setListAdapter();
					break;
				// Same as row one's "all", but with mLevel 1 so the first two rows stay visible.
				case R.id.filterProduct_categoryTwo_all:
					mLevel = 1;
					if(vAllTwo.getTag() != null){
						mCategory = (ContentValues) vAllTwo.getTag();
					}
					if(mListType == 0){
						mAdater = null;
						mListType = 1;
					}
					new ThreadTask(ASYNCTASK_KEY_PRODUCTS, null);
					break;
				case R.id.filterProduct_categoryTwo_back:
					mLevel = 1;
					if(mListType == 1){
						mAdater = null;
						mListType = 0;
					}
					if(mCategory != null){ 
						mCategory.clear();
					}
					initShowCategoryLine();
					setListAdapter();
					break;
				// Returns to the depth-2 category list.
				case R.id.filterProduct_categoryThree_back:
					mLevel = 2;
					if(mListType == 1){
						mAdater = null;
						mListType = 0;
					}
					if(mCategory != null){
						mCategory.clear();
					}
					initShowCategoryLine();
					setListAdapter();
					break;
				}
			}
		}
	}
	
	@Override
	public void setResults(Bundle datas) {
		
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}

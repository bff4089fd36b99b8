/*
 * Shows one level of product categories with radio buttons, loading them in a background task and
 * marking rows that have subcategories; tapping such a row's text opens the next level instead of
 * selecting it. onActivityCreated reads the parent id, finds the list and starts AsyncTast. The
 * task's background step refills DataOne through getClassName, and its result step binds
 * ListAdapter. The fragment, the task and the adapter share DataOne, isDestory and the list view's
 * tag, which holds the selected position. Selections and drill-down requests go to the hosting
 * activity through ClassSearchListener.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//分类列表，含有下级分类的项点击文字可进入下级
public class ClassSearchFrmTwo extends BasicFragment{
	/**
	 * Read during construction, before attachment, so it may be null; setFragment reads it again.
	 */
	private FragmentManager manager = getFragmentManager();
	/**
	 * The list's view tag holds the Integer position of the selected row; it is null until the
	 * first tap, so no row starts checked.
	 */
	private ListView classListOne;
	private ListAdapter listAdapter;
	/**
	 * Row maps with pt_name, pt_typeid and, for rows with subcategories, result; each load
	 * replaces the list with a new one.
	 */
	private List<HashMap<String, String>> DataOne = null;
	private ClassSearchListener classListener;
	private int parentID;
	private static final int LOAD_ONE_CLASS = 10;
	/**
	 * Raised in onDestroyView and lowered again in onCreateView, so a fragment whose view is
	 * recreated loads and shows its rows again.
	 */
	private boolean isDestory = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.class_search_one, container, false);
		isDestory = false;
		return view;
	}
	
	@Override
	public void onDestroyView() {
		isDestory = true;
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = getArguments();
		// parentID stays 0 unless the arguments carry a pt_typeid other than -1; getArguments may
		// return null here.
		if(bundle != null && !bundle.isEmpty()){//传过来的值为-1时保持默认的父分类ID
			if(bundle.getInt("pt_typeid") != -1){
				parentID = bundle.getInt("pt_typeid");
			}
		}
		// initView must run before the task because its result step uses the list; the listener is
		// cast before any row can be tapped, since that result step runs on the main thread after
		// this callback.
		initView();
		sendMessage();
		classListener = (ClassSearchListener)getActivity();
	}
	
	//初始化布局
	private void initView(){
		classListOne = (ListView)getView().findViewById(R.id.class_search_No1_list);
	}
	
	private void sendMessage(){
		new AsyncTast().execute(LOAD_ONE_CLASS);
	}
	
	/**
	 * Returns true when ProductType lists at least one id under parentid: two child rows give
	 * true, and an empty list skips the loop and gives false.
	 */
	public boolean hasChildTypes(SQLiteDatabase db,int parentid){
		boolean found = false;
		List<ContentValues> category = ProductType.queryIdByParentid(db, parentid);
		for(int i = 0; i < category.size(); i++){
			found = true;
		}
		return found;
	}
	
	//数据适配器，绑定显示列表中的元素
		private ListAdapter setListAdapter(){
			// The adapter is created once; both branches attach it, so later calls only re-set the
			// same adapter on the list.
			if(listAdapter == null){
				listAdapter = new ListAdapter(getActivity());
				classListOne.setAdapter(listAdapter);
			}else{
				classListOne.setAdapter(listAdapter);
			}
			return listAdapter;
		}
	
	/**
	 * Does nothing after onDestroyView; otherwise it attaches the adapter if needed and redraws
	 * every row so the checked radio follows the tag.
	 */
	private void notifyDataChange(){
		if(!isDestory){
			setListAdapter();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	//获取父分类下所有有效分类的名称和ID
	private void getClassName(){
		// DataOne is replaced with an empty list before the query and filled row by row on the
		// background thread.
		DataOne= new ArrayList<HashMap<String, String>>();
		String sql = "select pt_name,pt_typeid from DT_ProductType where pt_parentid = "
				+ parentID + " and pt_valid = 1";
		DatabaseHelper dh = getDh();
		Cursor cursor = dh.getDb().rawQuery(sql, null);
		while(cursor.moveToNext()){
			HashMap<String, String> map = new HashMap<String, String>();
			if(cursor.getColumnIndex("pt_name") != -1){
				map.put("pt_name", cursor.getString(cursor.getColumnIndex("pt_name")));
			}
			if(cursor.getColumnIndex("pt_typeid") != -1){
				int pt_typeid = cursor.getInt(cursor.getColumnIndex("pt_typeid"));
				map.put("pt_typeid", "" + pt_typeid);
				// Only positive ids are checked for children; id 12 with no child categories gets
				// no result key, so its vGoin icon stays hidden and its text selects it.
				if(pt_typeid > 0){
					boolean hasChildren = hasChildTypes(dh.getDb(), pt_typeid);
					if(hasChildren){
						map.put("result", "1");
					}
				}
			}
			DataOne.add(map);
		}
		dbDestory(dh);
		if(cursor != null){
			cursor.close();
		}
	}
			
	@SuppressLint("CommitTransaction")
	public void setFragment(){
		// The manager is read now because the field was taken at construction. The new fragment
		// gets no arguments, so parentID stays 0 and it lists the categories whose pt_parentid is
		// 0; the back stack entry lets Back return here.
		manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		ClassSearchFrmTwo frm = new ClassSearchFrmTwo();
		transaction.replace(R.id.class_search_No1_layout, frm,"no1");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	
	/**
	 * Runs getClassName on a background thread and returns a bundle whose what key names the load;
	 * the key is omitted when the view was already destroyed.
	 */
	private class AsyncTast extends AsyncTask<Integer, Integer, Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if(!isDestory){
				switch(params[0]){
				case LOAD_ONE_CLASS:
					bundle.putInt("what", LOAD_ONE_CLASS);
					getClassName();
					break;
				}
			}
			
			
			return bundle;
		}
		
		protected void onPostExecute(Bundle res){
			super.onPostExecute(res);
			int what;
			if (res.containsKey("what")) {
				what = res.getInt("what");
			} else {
				// A bundle without what, from a skipped load, becomes -1 and matches no case.
				what = -1;
			}
			switch(what){
			case LOAD_ONE_CLASS:
				if(!isDestory){
					setListAdapter();
				}
				notifyDataChange();
				break;
			}
		}
	}
	
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public ListAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// Reports no rows once destroyed, so the list stops reading DataOne after the view is
			// gone.
			return isDestory ? 0 : DataOne.size();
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
			ViewHolder holder;
			final int id;
			// After destruction convertView is returned unchanged, which is null for a row never
			// inflated.
			if(!isDestory){
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.class_search_item, null);
				holder.radio_layout = (LinearLayout)convertView.findViewById(R.id.class_search_radio_layout);
				holder.text_layout = (LinearLayout)convertView.findViewById(R.id.class_search_text_layout);
				holder.vRadio = (RadioButton)convertView.findViewById(R.id.class_search_radio_item);
				holder.vCategory = (TextView)convertView.findViewById(R.id.class_search_text);
				holder.vGoin = (ImageView)convertView.findViewById(R.id.class_search_Item_goin);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
				
				// pt_typeid is selected by the query, so every row map has it as text; "12"
				// becomes 12, the id passed to the listener.
				id = Integer.valueOf(DataOne.get(position).get("pt_typeid").toString());
				
				if(DataOne.get(position).containsKey("result")){
					holder.vGoin.setVisibility(View.VISIBLE);
				}else{
					holder.vGoin.setVisibility(View.GONE);
				}
				
				
				holder.vRadio.setClickable(false);//单选框本身不响应点击，由所在布局处理
				// With tag 3 only row 3 is checked; the else branch clears the check left on
				// recycled views from an earlier row.
				if(classListOne.getTag() != null && position == ((Integer)classListOne.getTag()).intValue()){
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				holder.vCategory.setText(DataOne.get(position).get("pt_name"));
				holder.radio_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saves the tapped position and redraws to move the check, then reports
						// this row's name and id to the activity.
						classListOne.setTag(position);
						notifyDataChange();
						classListener.onCheckBoxClick(DataOne.get(position).get("pt_name").toString(), id);
					}
				});
				
				//有下级分类时点击文字进入下级，否则与点击单选框相同
				if(holder.vGoin.getVisibility() == View.VISIBLE){
					// The test above reads the visibility set a few lines earlier, so it must stay
					// after that step; with subcategories the text passes 3, the row name and its
					// id to onFOneBtnClick.
					holder.text_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							classListener.onFOneBtnClick(3, DataOne.get(position).get("pt_name").toString(), id);
						}
					});
				}else{
					holder.text_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							classListOne.setTag(position);
							notifyDataChange();
							classListener.onCheckBoxClick(DataOne.get(position).get("pt_name").toString(), id);
						}
					});
				}
			}
			return convertView;
		}
		
	}

	/**
	 * Holds a row's child views in the row's tag, so they are looked up once per inflated row.
	 */
	public final class ViewHolder{
		public ImageView vGoin;
		public RadioButton vRadio;
		public TextView vCategory;
		public LinearLayout radio_layout, text_layout;
	}
}

/*
 * Shows one level of product categories as a list with radio buttons. Rows are loaded off the main
 * thread, and rows that have subcategories are marked. onActivityCreated reads the parent id,
 * finds the views, shows the progress panel and starts AsyncTast. The task's background step fills
 * DataOne through getClassName, and its result step hides the progress panel and binds
 * ListAdapter. The fragment, the task and the adapter share DataOne, isDestory and the list view's
 * tag, which holds the selected row position. Tapping a row's radio area selects it and reports
 * its name and id to the hosting activity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//分类列表，标记出含有下级分类的项
public class ClassSearchFrmThree extends BasicFragment{
	/**
	 * The manager is read while the fragment is being constructed, before it is attached, so it
	 * may be null; setFragment reads it again.
	 */
	private FragmentManager manager = getFragmentManager();
	/**
	 * The list's view tag holds the Integer position of the selected row; it stays null until the
	 * first tap, so no row starts checked.
	 */
	private ListView classListOne;
	private ListAdapter listAdapter;
	private RelativeLayout class_search_progress;
	/**
	 * One map per category row, with keys pt_name, pt_typeid and, only when the row has
	 * subcategories, result; null before loading and after onDestroyView.
	 */
	private List<HashMap<String, String>> DataOne = null;
	private ClassSearchListener classListener;
	/**
	 * Stays 0 unless the arguments carry a pt_typeid other than -1, so 0 is the parent queried by
	 * default.
	 */
	private int parentID;
	private static final int LOAD_ONE_CLASS = 10;
	/**
	 * Set in onDestroyView; the task, the adapter and notifyDataChange check it so they stop
	 * touching the view and the cleared DataOne.
	 */
	private boolean isDestory = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.class_search_one, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments must be set before the fragment is attached, as setFragment does with an empty
		// bundle, which keeps parentID at 0.
		Bundle bundle = getArguments();
		if(!bundle.isEmpty()){//传过来的值为-1时保持默认的父分类ID
			if(bundle.getInt("pt_typeid") != -1){
				parentID = bundle.getInt("pt_typeid");
			}
		}
		// initView must run before sendMessage because showProgress uses both views; the listener
		// is cast afterwards, but still before onPostExecute binds any rows on the main thread.
		initView();
		sendMessage();
		classListener = (ClassSearchListener)getActivity();
		
	}
	
	//初始化布局
	private void initView(){
		class_search_progress = (RelativeLayout)getView().findViewById(R.id.class_search_progress);
		classListOne = (ListView)getView().findViewById(R.id.class_search_No1_list);
	}
	
	private void sendMessage(){
		showProgress();
		new AsyncTast().execute(LOAD_ONE_CLASS);
	}
	
	/**
	 * Returns true when ProductType lists at least one id under parentid: three child rows set
	 * found and give true, while an empty list skips the loop and gives false.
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
			// The adapter is created once and reused; both branches attach it to the list, so
			// repeated calls only re-set the same adapter.
			if(listAdapter == null){
				listAdapter = new ListAdapter(getActivity());
				classListOne.setAdapter(listAdapter);
			}else{
				classListOne.setAdapter(listAdapter);
			}
			return listAdapter;
		}
	
	/**
	 * Does nothing after onDestroyView; otherwise it makes sure the adapter is attached and
	 * redraws every row, which is how a tap moves the checked radio button.
	 */
	private void notifyDataChange(){
		if(!isDestory){
			setListAdapter();
			listAdapter.notifyDataSetChanged();
		}
	}
	
	//获取父分类下所有有效分类的名称和ID
	private void getClassName(){
		// Rows are collected in a local list and assigned to DataOne only after the cursor has
		// been read to the end.
		List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		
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
				// Only positive ids are checked for children; for example, id 7 with two child
				// categories gets result set to 1, which later makes the row's vGoin icon visible.
				if(pt_typeid > 0){
					boolean hasChildren = hasChildTypes(dh.getDb(), pt_typeid);
					if(hasChildren){
						map.put("result", "1");
					}
				}
			}
			data.add(map);
		}
		DataOne = data;
		dbDestory(dh);
		if(cursor != null){
			cursor.close();
		}
	}
			
	//显示加载进度
	private void showProgress(){
		class_search_progress.setVisibility(View.VISIBLE);
		classListOne.setVisibility(View.GONE);
	}
	
	//隐藏加载进度
	private void hideProgress(){
		class_search_progress.setVisibility(View.GONE);
		classListOne.setVisibility(View.VISIBLE);
	}
	
	@SuppressLint("CommitTransaction")
	public void setFragment(){
		manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// With an empty bundle the new fragment keeps parentID at 0, so it lists the categories
		// whose pt_parentid is 0; the back stack entry lets Back return to the current one.
		ClassSearchFrmThree frm = new ClassSearchFrmThree();
		frm.setArguments(new Bundle());
		// Replaces the container with a new fragment that has an empty argument bundle.
		transaction.replace(R.id.class_search_No1_layout, frm,"no1");
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void onDestroyView() {
		// Empties the rows and raises isDestory before super, so a late task result or adapter
		// call sees the flag instead of reading the null list.
		if(DataOne != null){
			DataOne.clear();
			DataOne = null;
		}
		isDestory = true;
		super.onDestroyView();
	}
	
	
	
	
	/**
	 * Runs getClassName on a background thread and returns a bundle whose what key names the
	 * finished load; the key is left out when the view was already destroyed.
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
				// A bundle without what, from a load skipped after destruction, becomes -1 and
				// matches no case.
				what = -1;
			}
			
			// The progress panel is hidden for every result, including a skipped load.
			hideProgress();
			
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
			// Reports no rows once destroyed, so the list never reads DataOne after onDestroyView
			// nulls it.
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
			// After destruction convertView is returned untouched, which is null for a row that
			// was never inflated.
			if(!isDestory){
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.class_search_item, null);
				holder.radio_layout = (LinearLayout)convertView.findViewById(R.id.class_line);
				holder.text_layout = (LinearLayout)convertView.findViewById(R.id.class_search_text_layout);
				holder.vRadio = (RadioButton)convertView.findViewById(R.id.class_search_radio_item);
				holder.vCategory = (TextView)convertView.findViewById(R.id.class_search_text);
				holder.vGoin = (ImageView)convertView.findViewById(R.id.class_search_Item_goin);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
				
				// The query selects pt_typeid, so each row map holds it as text; for example "7"
				// becomes 7, the id later passed to the listener.
				id = Integer.valueOf(DataOne.get(position).get("pt_typeid").toString());
				
				if(DataOne.get(position).containsKey("result")){
					holder.vGoin.setVisibility(View.VISIBLE);
				}else{
					holder.vGoin.setVisibility(View.GONE);
				}
				
				
				holder.vRadio.setClickable(false);//单选框本身不响应点击，由所在布局处理
				// Only the row whose position equals the list tag is checked; with tag 2, row 2 is
				// checked, and the else branch unchecks recycled views that were checked for
				// another row.
				if(classListOne.getTag() != null && position == ((Integer)classListOne.getTag()).intValue()){
					holder.vRadio.setChecked(true);
				}else{
					holder.vRadio.setChecked(false);
				}
				holder.vCategory.setText(DataOne.get(position).get("pt_name"));
				holder.radio_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the tapped position and redraws so the check moves to this row,
						// then reports its name and id to the activity.
						classListOne.setTag(position);
						notifyDataChange();
						classListener.onCheckBoxClick(DataOne.get(position).get("pt_name").toString(), id);
					}
				});
				
				
			}
			return convertView;
		}
		
	}

	/**
	 * Holds a row's child views in the row's tag, so getView looks them up only once per inflated
	 * row.
	 */
	public final class ViewHolder{
		public ImageView vGoin;
		public RadioButton vRadio;
		public TextView vCategory;
		public LinearLayout radio_layout, text_layout;
	}
}

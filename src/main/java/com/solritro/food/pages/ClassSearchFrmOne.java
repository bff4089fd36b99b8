/*
 * Lists the top-level product categories as the first level of the category picker and forwards
 * the user's taps to the host activity. After the activity is created, an AsyncTask queries valid
 * level-0 rows of DT_ProductType on a background thread into DataOne and marks each row that has
 * child categories. The adapter is then bound on the UI thread. Tapping a row's radio area, or the
 * text of a row without children, marks that row checked and calls onCheckBoxClick. Tapping the
 * text of a row with children calls onFOneBtnClick with state 2 to open the next level. The
 * isDestory flag, set when the view is destroyed, stops both the load and row rendering.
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

public class ClassSearchFrmOne extends BasicFragment {
	private static final int LOAD_ONE_CLASS = 10;

	private ListView classListOne;// 第一个Fragment的listview
	private ListAdapter listAdapter;
	private ClassSearchListener classListener;

	private boolean isDestory = false;

	private FragmentManager manager = getFragmentManager();

	/**
	 * Null until getClassName runs; getCount reads it, so the adapter is attached only after the
	 * load completes.
	 */
	private List<HashMap<String, String>> DataOne = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the flag that onDestroyView set, because the same instance gets a new view when
		// it comes back from the back stack.
		isDestory = false;
		return inflater.inflate(R.layout.class_search_one, container, false);
	}

	@Override
	public void onDestroyView() {
		isDestory = true;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();

		sendMessage();

		// The host activity must implement ClassSearchListener, or this cast throws. The listener
		// is only used from row click handlers, which exist only after the adapter is bound.
		classListener = (ClassSearchListener) getActivity();
	}

	private void initView() {
		classListOne = (ListView) this.getView().findViewById(
				R.id.class_search_No1_list);
	}

	private void sendMessage() {
		new AsyncTast().execute(LOAD_ONE_CLASS);
	}

	/**
	 * Returns true as soon as the query returns at least one row, that is, whenever the category
	 * has a child.
	 */
	public boolean hasChildTypes(SQLiteDatabase db, int parentid) {
		boolean found = false;// 设定哥标志，默认为否
		List<ContentValues> category = ProductType.queryIdByParentid(db,
				parentid);
		for (int i = 0; i < category.size(); i++) {
			found = true;// 当识别到子类，设为true
		}
		return found;
	}

	private class AsyncTast extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (!isDestory) {
				switch (params[0]) {
				case LOAD_ONE_CLASS:
					bundle.putInt("what", LOAD_ONE_CLASS);
					// Fills DataOne on the background thread; the adapter reads it only after
					// onPostExecute attaches it.
					getClassName();
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle res) {
			super.onPostExecute(res);
			int what;
			if (res.containsKey("what")) {
				what = res.getInt("what");
			} else {
				what = -1;
			}
			switch (what) {
			case LOAD_ONE_CLASS:
				// The adapter is attached only while the view still exists; notifyDataChange
				// checks the flag again itself.
				if (!isDestory) {
					setListAdapter();
				}
				notifyDataChange();
				break;

			}

		}

	}

	/**
	 * Keeps a single adapter instance for the fragment's lifetime and sets it on the list view on
	 * every call.
	 */
	private ListAdapter setListAdapter() {// 设置listview内容
		if (listAdapter == null) {
			listAdapter = new ListAdapter(getActivity());
			classListOne.setAdapter(listAdapter);
		} else {
			classListOne.setAdapter(listAdapter);
		}

		return listAdapter;
	}

	private void notifyDataChange() {
		if (!isDestory) {
			setListAdapter();
			listAdapter.notifyDataSetChanged();
		}
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		// 获取总条数
		@Override
		public int getCount() {
			// Reports no rows once the view is destroyed, so a late redraw does not touch DataOne.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (!isDestory) {
				// 记录上次选定位置
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					// Creates a ViewHolder and store references to the child
					// views
					convertView = mInflater.inflate(R.layout.class_search_item,
							null);
					holder.radio_layout = (LinearLayout) convertView
							.findViewById(R.id.class_search_radio_layout);
					holder.text_layout = (LinearLayout) convertView
							.findViewById(R.id.class_search_text_layout);
					holder.vRadio = (RadioButton) convertView
							.findViewById(R.id.class_search_radio_item);
					holder.vCategory = (TextView) convertView
							.findViewById(R.id.class_search_text);
					holder.vGoin = (ImageView) convertView
							.findViewById(R.id.class_search_Item_goin);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// The id is stored as a string in the row map and parsed back here. It is captured
				// as final for the click handlers below.
				final int id = Integer.valueOf(DataOne.get(position)
						.get("pt_typeid").toString());
				// "result" is present only when getClassName found children for this id; it
				// controls the arrow and what a text tap does.
				if (DataOne.get(position).containsKey("result")) {// 根据ID检查是否有子类，有则显示，无则不显示
					holder.vGoin.setVisibility(View.VISIBLE);
				} else {
					holder.vGoin.setVisibility(View.GONE);
				}
				// The radio button itself ignores taps, so selection always goes through the
				// radio_layout handler below.
				holder.vRadio.setClickable(false);
				// The selected position is kept as the list view's tag, so exactly one row shows
				// checked. Example: tag 2 checks only row 2, and every other row is unchecked as
				// it is rebound.
				if (classListOne.getTag() != null
						&& position == (Integer) classListOne.getTag()) {// 根据记录选定当前位置
					holder.vRadio.setChecked(true);
				} else {
					holder.vRadio.setChecked(false);
				}
				holder.vCategory
						.setText(DataOne.get(position).get(
								"pt_name"));
				holder.radio_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stores the new position, then redraws the list so the check mark moves
						// before the host activity is told.
						classListOne.setTag(position);
						notifyDataChange();
						classListener.onCheckBoxClick(
								DataOne.get(position).get("pt_name")
										.toString(), id);
					}
				});
				// Reads the arrow visibility set just above. Listeners are replaced on every bind
				// because row views are recycled between categories.
				if (holder.vGoin.getVisibility() == View.VISIBLE) {// 三级菜单跳转
					holder.text_layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 2 equals ClassSearch.CLASSTWO, so the activity shows this category
							// in the first breadcrumb and loads the second level with this id.
							classListener.onFOneBtnClick(2,
									DataOne.get(position).get(
											"pt_name").toString(), id);
						}
					});
				} else {
					holder.text_layout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									classListOne.setTag(position);
									notifyDataChange();
									classListener.onCheckBoxClick(
											DataOne.get(position)
													.get("pt_name").toString(),
											id);
								}
							});
				}
			}
			return convertView;
		}

	}

	public final class ViewHolder {
		public LinearLayout text_layout;
		public LinearLayout radio_layout;
		public RadioButton vRadio;
		public TextView vCategory;
		public ImageView vGoin;
	}

	@SuppressWarnings("deprecation")
	private void getClassName() {// 设置listview内容
		DataOne = new ArrayList<HashMap<String, String>>();
		// Only top-level (pt_level 0), valid (pt_valid 1) categories are loaded into this first
		// list.
		String sql = "select pt_name,pt_typeid from DT_ProductType where pt_level = 0  and pt_valid = 1";
		DatabaseHelper dh = getDh();// 获得dh对象
		Cursor cursor = dh.getDb().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pt_name") != -1) {
				map.put("pt_name",
						cursor.getString(cursor.getColumnIndex("pt_name")));
			}
			if (cursor.getColumnIndex("pt_typeid") != -1) {
				// 检索数据库，根据ID查询是否有子类
				int pt_typeid = cursor.getInt(cursor
						.getColumnIndex("pt_typeid"));
				map.put("pt_typeid", pt_typeid + "");
				// The child lookup is skipped for ids of 0 or below, so such rows never show the
				// arrow.
				if (pt_typeid > 0) {
					boolean hasChildren = hasChildTypes(dh.getDb(), pt_typeid);
					if (hasChildren) {
						map.put("result", "1");
					}
				}
			}
			DataOne.add(map);
		}
		dbDestory(dh);// 释放dh对象
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Replaces the container with a fresh instance of this fragment and pushes an unnamed
	 * back-stack entry.
	 */
	@SuppressLint("CommitTransaction")
	public void setFragment() {
		// 四步走
		manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		ClassSearchFrmOne frm = new ClassSearchFrmOne();
		transaction.replace(R.id.class_search_No1_layout, frm, "no1");
		transaction.addToBackStack(null);
		transaction.commit();
	}

}

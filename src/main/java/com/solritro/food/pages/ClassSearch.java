/*
 * Lets the user drill through up to three levels of product categories, each shown as a fragment
 * in one container, and returns the chosen category id. A level change goes through an AsyncTask
 * that only echoes the requested state back to the UI thread, where LoadFragment adds or replaces
 * the fragment and pushes a back-stack entry. Fragments report through ClassSearchListener:
 * onFOneBtnClick descends a level and updates the breadcrumb labels, while onCheckBoxClick just
 * records the selected id. Back pops one level, or finishes with result 1234 at the root. Finish
 * returns result 999 with the selected id followed by all its descendant ids.
 */
package com.solritro.food.pages;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.lib.BasicActivity;
import com.solritro.food.pages.sql.ProductType;

import java.util.List;

public class ClassSearch extends BasicActivity implements ClassSearchListener {
	private Button windowTop_back, windowTop_finish;// 左右按钮
	private TextView windowTop_center;// 中间标题

	private boolean isDestory = false;
	private TextView classTwo, classNameOne, classOneMao;
	private TextView classTwoMao;// 第一层类别
	private TextView classNameTwo;// 第二层类别
	private LinearLayout class_search_No3_layout;// 第三层类别
	private LinearLayout class_search_No2_layout;// 第二层类别
	private ClassSearchFrmOne frm;
	private ClassSearchFrmTwo frmTwo;
	private ClassSearchFrmThree frmThree;
	private FragmentManager manager = getFragmentManager();
	static final int CLASSONE = 1;
	static final int CLASSTWO = 2;
	static final int CLASSTHREE = 3;

	/**
	 * Stays -1 until a fragment reports a choice, so pressing Finish before any selection sends -1
	 * as the first id.
	 */
	private int pt_typeid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.class_search);
		initView();
		sendMessage(CLASSONE);
	}

	private void initView() {
		windowTop_back = (Button) this.findViewById(R.id.windowTop_back);
		windowTop_center = (TextView) this.findViewById(R.id.windowTop_center);
		windowTop_finish = (Button) this.findViewById(R.id.windowTop_finish);

		windowTop_center.setText("类别查找");
		windowTop_finish.setClickable(true);
		windowTop_back.setClickable(true);
		windowTop_finish.setOnClickListener(new _click());
		windowTop_back.setOnClickListener(new _click());

		windowTop_center.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_xlarge));
		windowTop_finish.setVisibility(View.VISIBLE);
		windowTop_center.setVisibility(View.VISIBLE);
		windowTop_back.setVisibility(View.VISIBLE);

		classNameOne = (TextView) this.findViewById(R.id.class_search_No1_class);
		classOneMao = (TextView) this.findViewById(R.id.class_search_No1_maohao);
		classNameTwo = (TextView) this.findViewById(R.id.class_search_No2_class);
		classTwo = (TextView) this.findViewById(R.id.class_search_No2_name);
		classTwoMao = (TextView) this
				.findViewById(R.id.class_search_No2_maohao);
		class_search_No2_layout = (LinearLayout) this
				.findViewById(R.id.class_search_No2_layout);
		class_search_No3_layout = (LinearLayout) this
				.findViewById(R.id.class_search_No3_layout);
		class_search_No2_layout.setVisibility(View.GONE);
		class_search_No3_layout.setVisibility(View.GONE);
		// Hides the first-level breadcrumb and the whole second-level block, so a fresh screen
		// shows no path.
		hideClassOne();
	}

	private void sendMessage(int state) {
		// The task does no real work in the background; it defers LoadFragment to onPostExecute on
		// the UI thread, and it skips loading once the activity is destroyed.
		new AsyncTast().execute(state);
	}

	public void hideClassOne() {
		class_search_No2_layout.setVisibility(View.GONE);
		classTwo.setVisibility(View.GONE);
		classTwoMao.setVisibility(View.GONE);
		classNameOne.setVisibility(View.GONE);
		classOneMao.setVisibility(View.GONE);

	}

	public void showClassOne() {
		class_search_No2_layout.setVisibility(View.VISIBLE);
		classTwo.setVisibility(View.VISIBLE);
		classNameOne.setVisibility(View.VISIBLE);
		classOneMao.setVisibility(View.VISIBLE);
	}

	public void hideClassTwo() {
		class_search_No3_layout.setVisibility(View.GONE);
		classNameTwo.setVisibility(View.GONE);
		classTwoMao.setVisibility(View.GONE);
	}

	public void showClassTwo() {
		class_search_No3_layout.setVisibility(View.VISIBLE);
		classNameTwo.setVisibility(View.VISIBLE);
		classTwoMao.setVisibility(View.VISIBLE);
	}

	/**
	 * Level one is added and deeper levels replace it in the same container, each with its own
	 * back-stack entry. The entry count therefore equals the current depth, which the back button
	 * relies on. A state other than 1–3 commits an empty transaction.
	 */
	public void LoadFragment(int state) {
		FragmentTransaction transaction = manager.beginTransaction();
		switch (state) {
		case CLASSONE:
			frm = new ClassSearchFrmOne();
			transaction.add(R.id.class_search_No1_layout, frm, "no1");
			transaction.addToBackStack("no1");
			break;
		case CLASSTWO:
			frmTwo = new ClassSearchFrmTwo();
			transaction.replace(R.id.class_search_No1_layout, frmTwo, "no2");
			transaction.addToBackStack("no2");

			// The id the user drilled into becomes the argument of the next level's fragment,
			// which presumably lists that id's children.
			Bundle bundle = new Bundle();
			bundle.putInt("pt_typeid", pt_typeid);
			frmTwo.setArguments(bundle);

			break;
		case CLASSTHREE:
			frmThree = new ClassSearchFrmThree();
			transaction.replace(R.id.class_search_No1_layout, frmThree, "no3");
			transaction.addToBackStack("no3");

			Bundle bundle2 = new Bundle();
			bundle2.putInt("pt_typeid", pt_typeid);
			frmThree.setArguments(bundle2);
			break;

		}
		transaction.commit();
	}

	/**
	 * Depth-first walk that returns every descendant id, each followed by a comma, in the order
	 * the query returns them. Example: if 5 has children 7 and 8, and 7 has child 9, then
	 * queryIds(db, 5) gives "7,9,8,". A category with no children gives an empty string.
	 */
	public static String queryIds(SQLiteDatabase db, int parentid) {
		String ids = "";
		List<ContentValues> category = ProductType.queryIdByParentid(db,
				parentid);
		for (int i = 0; i < category.size(); i++) {
			int id = category.get(i).getAsInteger("pt_typeid");
			ids = ids + id + ",";
			ids = ids + queryIds(db, id);
		}
		return ids;
	}

	/**
	 * State 2 fills the first breadcrumb and state 3 fills the second; any other state changes
	 * nothing.
	 */
	public void isState(int state, String name) {
		switch (state) {
		case CLASSTWO:
			classNameOne.setText(name);
			showClassOne();
			break;
		case CLASSTHREE:
			classNameTwo.setText(name);
			showClassTwo();
			break;
		}

	}

	@Override
	public void destroy() {
		// Checked by the background task so that a request finishing after destruction returns an
		// empty bundle and loads no fragment.
		this.isDestory = true;
	}

	@Override
	protected void onDestroy() {
		destroy();
		DatabaseManager.dbDestory();
		super.onDestroy();
	}

	private class AsyncTast extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (!isDestory) {
				switch (params[0]) {
				case CLASSONE:
					bundle.putInt("what", CLASSONE);
					break;
				case CLASSTWO:
					bundle.putInt("what", CLASSTWO);
					break;
				case CLASSTHREE:
					bundle.putInt("what", CLASSTHREE);
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle res) {
			super.onPostExecute(res);
			int what;
			// A bundle without "what" (activity destroyed) maps to -1, which matches no case and
			// loads nothing.
			if (res.containsKey("what")) {
				what = res.getInt("what");
			} else {
				what = -1;
			}
			switch (what) {

			case CLASSONE:
				LoadFragment(CLASSONE);
				break;
			case CLASSTWO:
				LoadFragment(CLASSTWO);
				break;
			case CLASSTHREE:
				LoadFragment(CLASSTHREE);
				break;
			}

		}

	}

	@Override
	public void onFOneBtnClick(int state, String name, int pt_typeid) {
		// Only states 2 and 3 trigger a load. The id is stored before the task runs, and
		// LoadFragment reads it when building the next level's arguments.
		isState(state, name);
		this.pt_typeid = pt_typeid;
		switch (state) {
		case CLASSTWO:
			sendMessage(CLASSTWO);
			break;
		case CLASSTHREE:
			sendMessage(CLASSTHREE);
			break;
		}
	}

	@Override
	public void onCheckBoxClick(String className, int pt_typeid) {
		// Selection only records the id for Finish; it does not change levels.
		this.pt_typeid = pt_typeid;
	}

	private class _click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.windowTop_back:
				// popBackStack is asynchronous, so the count read below still includes the entry
				// being popped. A count of 1 means the root level was showing, so the activity
				// finishes. A count of 2 means level two was showing, so the first breadcrumb is
				// hidden. A count of 3 means level three was showing, so the view returns to the
				// first breadcrumb only.
				manager.popBackStack();// Fragment回退栈 // 将最上的Fragment弹出栈
				FragmentTransaction tran = manager.beginTransaction();
				switch (manager.getBackStackEntryCount()) {
				case 1:
					// Leaving from the root returns code 1234 with no intent data.
					ClassSearch.this.setResult(1234);
					finish();
					break;
				case 2:
					hideClassOne();
					break;
				case 3:
					hideClassTwo();
					showClassOne();
					break;
				}
				tran.commit();
				break;
			case R.id.windowTop_finish:
				Intent intent = new Intent();
				/*
				 * 在这里传值------
				 */
				String str;
				DatabaseHelper dh = getDh();
				// The database handle is opened only for the recursive lookup and released right
				// after it.
				str = ClassSearch.queryIds(dh.getDb(), pt_typeid);
				dbDestory(dh);
				// Example: selected id 5 with descendants "7,9,8," sends "5,7,9,8,"; a category
				// without children sends just "5".
				if (!str.equals("")) {
					intent.putExtra("pt_typeid", pt_typeid + "," + str);
				} else {
					intent.putExtra("pt_typeid", pt_typeid + "");
				}
				setResult(999, intent);
				finish();
				break;
			}
		}
	}

}

/*
 * Lets the user pick a member type loaded from the database and returns its level and name to the
 * page that opened it. onActivityCreated starts a background task that calls initData, which reads
 * all member types and maps each one to a row holding "tvContent" and "tvLevel". onPostExecute
 * then hands those rows to setData on the UI thread, with the data field carrying them from the
 * worker step to the UI step. Back, confirm and finish taps go through performBack, which sends
 * getLevel under TAG.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.WindowFrameTop.OnWindowFrameTopActionListener;

import java.util.ArrayList;
import java.util.List;

public class MemberADDType extends MemberTool implements
		OnWindowFrameTopActionListener {

	public static final String TAG = "MemberADDType";
	public static String ADD_TYPE = "mmtype";
	/**
	 * Request code passed to the task and echoed back under "what", so onPostExecute can tell
	 * which load finished.
	 */
	static final int ASYNCTASK_RES = 9527;
	private List<ContentValues> data;
	private int positon = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new asyncTask().execute(ASYNCTASK_RES);
		onTitle();
	}

	/**
	 * Runs on the worker thread. When there are no types, the result is an empty list rather than
	 * null; dbDestory runs after the query in both cases.
	 */
	private List<ContentValues> initData() {
		DatabaseHelper dh = getDh();
		List<ContentValues> mList = com.solritro.food.pages.sql.MemberType.QueryAll(dh.getDb());
		List<ContentValues> list = new ArrayList<ContentValues>();
		if (mList != null && mList.size() != 0) {
			for (int i = 0; i < mList.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("tvContent",
						mList.get(i).getAsString("mt_name"));
				values.put("tvLevel",
						mList.get(i).getAsInteger("mt_level"));
				list.add(values);
			}
		}
		dbDestory(dh);
		return list;
	}

	private void performBack(boolean isBack) {
		if (!isDestroy) {
			closeShoftInputMode();
			// The value sent under TAG comes from getLevel here, not getPositions as on the age
			// and period pages.
			int level = getLevel();
			String str = getContent();
			String backClass = null;
			if (getArguments() != null
					&& getArguments().containsKey(
							"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
				backClass = getArguments().getString(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY");
			}
			if (backClass != null && !backClass.equals("")) {
				Fragment frag = ((WindowActivity) getActivity())
						.getFragment(backClass);
				
				Bundle args = new Bundle();
				args.putString(
						"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				if (!isBack) {
					args.putInt(TAG, level);
					args.putString(ADD_TYPE, str);
				}
				((OnWindowFrameTopActionListener) frag)
						.setResults(args);
				((WindowActivity) getActivity()).showFragment(
						frag,
						true,
						getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0,
						R.anim.goout_right);
			}
		}
	}

	@Override
	public void onBackClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(true);
		}
	}

	@Override
	public void onConfirmClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(false);
		}
	}

	@Override
	public void onCloseClick() {

	}

	@Override
	public void onFinishClick() {
		if (!isDestroy && getActivity() != null) {
			performBack(false);
		}
	}

	@Override
	public void setResults(Bundle results) {

	}

	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null) {
			((TextView) getActivity().findViewById(R.id.windowTop_center))
					.setText(getResources().getString(
							R.string.member_window_type));
		}
	}

	@Override
	public String getClassName() {
		return "MemberADDType";
	}

	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// If the page is already gone, the Bundle stays empty, so onPostExecute finds no
			// "what" and does nothing.
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_RES:
					data = initData();
					bd.putInt("what", ASYNCTASK_RES);
					break;
				}
			}
			return bd;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy) {
				// 0 never equals ASYNCTASK_RES, so a Bundle with no "what" falls to the default
				// branch.
				int what = 0;
				if (result.containsKey("what")) {
					what = result.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_RES:
					setData(data, positon);
					break;

				default:
					break;
				}
			}

		}

	}

	/**
	 * Empties and drops the cached rows only when there are some, then calls the framework
	 * onDestroy.
	 */
	public void onDestory() {
		if (data != null && data.size() > 0) {
			data.clear();
			data = null;
		}
		super.onDestroy();
	}

}

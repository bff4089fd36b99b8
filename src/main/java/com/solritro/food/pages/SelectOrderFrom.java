/*
 * Shows a single-choice list of sources and passes the picked key and name back to whoever opened
 * the page. onActivityCreated builds a Handler, hides the progress and new-line views, sets the
 * title and asks for a delayed message. That message starts an AsyncTask whose background step
 * fills mList once with eight fixed key/name pairs, and whose post-execute step binds or refreshes
 * the adapter. Tapping a row stores mCheckedKey and mCheckedName and redraws the list. Confirm or
 * finish either sets an Activity result and finishes, or hands a Bundle to a fragment named in the
 * arguments, while isDestroy stops delayed and async work after onDestroyView.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.List;

public class SelectOrderFrom extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Also returned by getClassName, so it serves as this page's identity as well as its log tag.
	 */
	private final String TAG = "SelectOrderFrom";

	/**
	 * PARAMS is the extra name for the Bundle that holds PARAMS_KEY and PARAMS_NAME when the
	 * result goes back through an Intent.
	 */
	public static final String PARAMS = "com.solritro.food.pages.SelectOrderFrom.PARAMS";
	public static final String PARAMS_KEY = "com.solritro.food.pages.SelectOrderFrom.PARAMS_KEY";
	public static final String PARAMS_NAME = "com.solritro.food.pages.SelectOrderFrom.PARAMS_NAME";

	public static final int PAGE_WIDTH = 615;

	private ListView vList;

	private List<ContentValues> mList;
	private ListAdapter mAdater;

	/**
	 * Stays null until a row is tapped, and goFinish refuses to finish while it is null or empty.
	 */
	private String mCheckedKey;
	private String mCheckedName;

	private static final int DELAYRUN_TIME_DEFAULT = 100;
	private static final int DELAYRUN_WHAT_LIST = 0;

	private static final int ASYNCTASK_KEY_LIST = 1;

	private void initDelay() {
		// The isDestroy check makes a message that arrives after onDestroyView do nothing.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message m) {
				if (isDestroy || getActivity() == null)
					return;
				switch (m.what) {
				case DELAYRUN_WHAT_LIST:
					// A new task is built for each message because an AsyncTask instance can run
					// only once.
					new asyncTask().execute(ASYNCTASK_KEY_LIST);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logE(TAG, "onActivityCreate");

		// Reset here so the guards pass again when the view is rebuilt after an earlier destroy.
		isDestroy = false;

		// Order matters: the handler that reacts to DELAYRUN_WHAT_LIST exists before that message
		// is asked for, and vList is looked up before any adapter can be bound to it.
		initDelay();
		initView();
		setQueryListDelayMessage();
	}

	private void initView() {
		vList = (ListView) getActivity().findViewById(R.id.list_list);

		((RelativeLayout) getActivity().findViewById(R.id.list_progress))
				.setVisibility(View.GONE);
		((LinearLayout) getActivity().findViewById(R.id.list_new_line))
				.setVisibility(View.GONE);

		onTitle();
	}

	private void setQueryListDelayMessage() {
		// The list query starts 100 ms after the view is set up.
		setDelayMessage(DELAYRUN_WHAT_LIST, DELAYRUN_TIME_DEFAULT);
	}

	private void queryList() {
		// Entries are added only when the list is empty, so a rebuilt view reuses the kept list
		// instead of adding the eight entries again.
		if (mList == null || mList.size() == 0) {
			if (mList == null) {
				mList = new ArrayList<ContentValues>();
			}
			ContentValues cv = new ContentValues();
			cv.put("key", "meituan");
			cv.put("name", "美团");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "nuomi");
			cv.put("name", "百度糯米");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "dianping");
			cv.put("name", "大众点评");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "lashou");
			cv.put("name", "拉手网");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "qq");
			cv.put("name", "QQ团购");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "58");
			cv.put("name", "58团");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "55tuan");
			cv.put("name", "窝窝团");
			mList.add(cv);

			cv = new ContentValues();
			cv.put("key", "ju");
			cv.put("name", "聚划算");
			mList.add(cv);
		}
		logE(TAG, "queryList mList = " + mList);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The first call creates the adapter and attaches it to vList. Later calls only notify it,
	 * which redraws the rows so the radio buttons show the current selection.
	 */
	private void setListAdapter() {
		if (isDestroy || getActivity() == null)
			return;
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		} else {
			mAdater.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private void destroy() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		// Pending handler messages and a running task's onPostExecute check this flag and stop.
		isDestroy = true;
		mDelay = null;
		// Clearing the adapter makes the next setListAdapter build a new one and bind it to the
		// new ListView, instead of notifying an adapter tied to the discarded view.
		mAdater = null;
	}

	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			// The row count follows mList directly, so it is zero until queryList has run.
			return mList != null ? mList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			if (isDestroy || mList == null)
				return view;

			ViewHolder holder;
			// Rows are inflated only when there is no recycled view; a recycled view brings its
			// ViewHolder in its tag.
			if (view == null) {
				holder = new ViewHolder();

				view = mInflater.inflate(R.layout.list_item_radio, null);
				holder.vName = (TextView) view
						.findViewById(R.id.listItemRadio_name);
				holder.vRadio = (RadioButton) view
						.findViewById(R.id.listItemRadio_radio);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// A position past the end of mList gets no content and triggers a refresh instead.
			if (mList != null && mList.size() > position) {
				final String key = mList.get(position).getAsString("key");
				final String name = mList.get(position).getAsString("name");

				holder.vName.setText(name);

				// For example, after the third row is tapped, mCheckedKey holds that row's key, so
				// only the third row's radio is checked.
				Boolean isChecked = (mCheckedKey != null && mCheckedKey
						.equals(key)) ? true : false;
				holder.vRadio.setChecked(isChecked);
				// The radio cannot take taps itself, so taps reach the row listener, and the
				// checked state lives in mCheckedKey rather than in the button.
				holder.vRadio.setClickable(false);
				// The row layout is expected to put the name directly inside a LinearLayout, which
				// then takes the whole row's clicks.
				LinearLayout vItem = (LinearLayout) holder.vName.getParent();
				vItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Name and key are saved together, and the refresh moves the checked radio
						// to this row.
						mCheckedKey = key;
						mCheckedName = name;
						setListAdapter();
					}

				});
			} else {
				notifyDataSetChanged();
			}

			return view;
		}

		public final class ViewHolder {
			public TextView vName;
			public RadioButton vRadio;
		}
	}

	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
		goFinish();
	}

	@Override
	public void onFinishClick() {
		goFinish();
	}

	@Override
	public void onCloseClick() {

	}

	/**
	 * No result is set when going back. With no previous class in the arguments, the activity
	 * finishes and slides out to the right; otherwise WindowActivity shows that fragment again.
	 */
	private void goBack() {
		if (isDestroy || getActivity() == null)
			return;
		closeShoftInputMode();

		String proClass = null;
		if (getArguments() != null
				&& getArguments().containsKey(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			proClass = getArguments().getString(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (proClass == null || proClass.equals("")) {

			// finish this page
			getActivity().finish();
			getActivity().overridePendingTransition(0,
					R.anim.goout_right);
		} else {
			Fragment targetFragment = ((WindowActivity) getActivity())
					.getFragment(proClass);
			((WindowActivity) getActivity())
					.showFragment(
							targetFragment,
							true,
							getArguments()
									.getString(
											"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}

	private void goFinish() {
		if (isDestroy || getActivity() == null)
			return;
		closeShoftInputMode();

		// Without a selection, a prompt with a close button is shown and the page stays open.
		if (mCheckedKey == null || mCheckedKey.equals("")) {
			mPrompt = new Prompt(getActivity(), vList).setSureButton(
					getResources().getString(R.string.close), null).setText(
					"请先选择团购来源").show();
			return;
		}

		Bundle results = new Bundle();
		results.putString(SelectOrderFrom.PARAMS_KEY, mCheckedKey);
		results.putString(SelectOrderFrom.PARAMS_NAME, mCheckedName);

		String proClass = null;
		if (getArguments() != null
				&& getArguments().containsKey(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			proClass = getArguments().getString(
					"com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		Intent resultIntent;
		// With no calling fragment named, the result goes back through the Activity result with
		// RESULT_OK.
		if (proClass == null || proClass.equals("")) {

			resultIntent = new Intent();
			resultIntent.putExtra(SelectOrderFrom.PARAMS, results);
			getActivity().setResult(Activity.RESULT_OK, resultIntent);

			// finish this page
			getActivity().finish();
			getActivity().overridePendingTransition(0,
					R.anim.goout_right);
		} else {
			// The named fragment has to implement the listener interface. It gets the results,
			// including the copied CLASS_REPLACE_KEY value, before WindowActivity shows it.
			WindowFrameTop.OnWindowFrameTopActionListener targetListener = (WindowFrameTop.OnWindowFrameTopActionListener) ((WindowActivity) getActivity())
					.getFragment(proClass);
			results.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					getArguments().getString(
							"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			targetListener.setResults(results);
			((WindowActivity) getActivity())
					.showFragment(
							(Fragment) targetListener,
							true,
							getArguments()
									.getString(
											"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		}
	}

	@Override
	public void onTitle() {
		if (isDestroy || getActivity() == null)
			return;
		((TextView) getActivity().findViewById(R.id.windowTop_center))
				.setText(getResources()
						.getString(R.string.selectOrderFrom_title));
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle results) {

	}

	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			// The "result" flag is true on every path, including the early return when the page is
			// already destroyed.
			Bundle result = new Bundle();
			result.putBoolean("result", true);
			if (isDestroy || getActivity() == null)
				return result;
			// Only the first parameter picks the work.
			switch ((int) params[0]) {
			case ASYNCTASK_KEY_LIST:
				result.putInt("what", ASYNCTASK_KEY_LIST);
				queryList();
				break;
			default:
				break;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Bundle result) {
			if (isDestroy || getActivity() == null)
				return;
			// Stays -1 when "what" is missing, as after the early return, so nothing is bound.
			int nextWhat = -1;
			if (result.containsKey("what"))
				nextWhat = result.getInt("what");
			switch (nextWhat) {
			case ASYNCTASK_KEY_LIST:
				setListAdapter();
				break;
			default:
				break;
			}
		}

	}
}

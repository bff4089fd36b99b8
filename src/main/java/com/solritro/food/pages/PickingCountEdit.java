/*
 * A fragment for editing one product's quantity. It reads the product code, store, count and list
 * position from its arguments, fills the views, and focuses the count field after a short delay.
 * On confirm, a valid count is returned in one of two ways. If the arguments name a back class,
 * the result goes to that fragment inside WindowActivity; otherwise it goes to the calling
 * activity through setResult. The isDestroy flag from BasicFragment guards every later callback.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.R;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

/**
 * 领货数量修改
 *
 */
public class PickingCountEdit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	/**
	 * Also returned by getClassName, so it is the name this page reports to its host.
	 */
	public static final String TAG = "PickingCountEdit";
	/**
	 * PARAMS_PRODCODE is required in the arguments, while store, count, name and position are
	 * optional; PARAMS_PRODCODE, PARAMS_COUNT and PARAMS_POSITION are also the keys of the result
	 * bundle.
	 */
	public static final String PARAMS_PRODCODE = "com.solritro.food.pages.PickingCountEdit.PRODCODE";
	public static final String PARAMS_PRODNAME = "com.solritro.food.pages.PickingCountEdit.PRODNAME";
	public static final String PARAMS_STORE = "com.solritro.food.pages.PickingCountEdit.STORE";
	public static final String PARAMS_COUNT = "com.solritro.food.pages.PickingCountEdit.COUNT";
	/** 所在列表的位置 **/
	public static final String PARAMS_POSITION = "com.solritro.food.pages.PickingCountEdit.POSITION";
	/** 页面宽度 **/
	public static int PAGE_WIDTH = 615;

	private TextView vProdcode, vStore;
	private EditText vCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.picking_count_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so that the isDestroy guards in the delayed focus, onBackClick,
		// onConfirmClick and onTitle allow their work.
		isDestroy = false;

		// Without a product code there is nothing to edit, so the host activity is finished and
		// the rest of this call, including initView, is skipped.
		if (getArguments() == null || !getArguments().containsKey(PARAMS_PRODCODE)) {
			getActivity().finish();
			return;
		}

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initView();

		// 延时上键盘
		setCountRequestFocus();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		// Views are found through the activity rather than the fragment root, which works because
		// the inflated layout is attached by the time onActivityCreated runs.
		vProdcode = (TextView) getActivity().findViewById(
				R.id.pickingCountEdit_prodcode);
		vStore = (TextView) getActivity().findViewById(
				R.id.pickingCountEdit_storename);
		vCount = (EditText) getActivity().findViewById(
				R.id.pickingCountEdit_count);
		vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
		if (getArguments().containsKey(PARAMS_STORE)) {
			vStore.setText(getArguments().getString(PARAMS_STORE));
		}
		if (getArguments().containsKey(PARAMS_COUNT)) {
			// The stored double is shown through Function.getFormatAmount rather than its raw
			// toString form.
			vCount.setText(Function.getFormatAmount(getArguments().getDouble(PARAMS_COUNT)));
		}

		// Each tap trims the text and selects all of it, so typing replaces the whole value
		// instead of inserting into it.
		vCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vCount.setText(vCount.getText().toString().trim());
				Selection.selectAll(vCount.getText());
			}
		});
		onTitle();
	}

	/**
	 * Sleeps 500 ms on a background thread, then posts the focus change to the UI thread.
	 * isDestroy is checked both before posting and inside the posted runnable, because the
	 * fragment can be torn down during the sleep or before the runnable runs. An interrupt only
	 * prints the trace and then carries on.
	 */
	private void setCountRequestFocus() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!isDestroy) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isDestroy) {
								vCount.setFocusable(true);
								vCount.setFocusableInTouchMode(true);
								vCount.requestFocus();
								Selection.selectAll(vCount.getText());
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackClick() {
		if (!isDestroy) {
			closeShoftInputMode();

			// With a non-empty back class, WindowActivity switches back to that fragment;
			// otherwise the activity finishes with the slide-out animation and sets no result.
			String backClass = null;
			if (getArguments() != null) {
				if (getArguments().containsKey(
						"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
					backClass = getArguments().getString(
							"com.solritro.food.pages.WindowActivity.CLASS_KEY");
				}
			}

			if (backClass != null && !backClass.equals("")) {
				Fragment backFragment = ((WindowActivity) getActivity())
						.getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(
						backFragment, true);
			} else {
				getActivity().finish();
				getActivity().overridePendingTransition(0,
						R.anim.goout_right);
			}
		}
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onConfirmClick() {
		if (!isDestroy && getActivity() != null) {
			closeShoftInputMode();

			// Invalid input keeps the page open and shows a prompt, whose text says at most 3
			// decimal places are allowed.
			String count = vCount.getText().toString();
			if (!ValidData.validAmount(count)) {
				mPrompt = new Prompt(getActivity(), vProdcode).setSureButton(
						getResources().getString(R.string.close), null)
						.setText("请输入正确的初始分配数量,最多3位小数。").show();
			} else {
				String backClass = null;
				if (getArguments() != null) {
					if (getArguments().containsKey(
							"com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
						backClass = getArguments().getString(
								"com.solritro.food.pages.WindowActivity.CLASS_KEY");
					}
				}

				if (backClass != null && !backClass.equals("")) {
					Fragment backFragment = ((WindowActivity) getActivity())
							.getFragment(backClass);
					// CLASS_REPLACE_KEY is passed through unchanged. Double.valueOf relies on
					// validAmount having already accepted the text; for example, "2.5" is stored
					// as 2.5. Position is copied only if the caller supplied it.
					Bundle params = new Bundle();
					params.putString(
							"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
							getArguments()
									.getString(
											"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					params.putString(PARAMS_PRODCODE, vProdcode.getText()
							.toString().trim());
					params.putDouble(PARAMS_COUNT, Double.valueOf(vCount
							.getText().toString()));
					if (getArguments().containsKey(
							PARAMS_POSITION)) {
						params.putInt(
								PARAMS_POSITION,
								getArguments()
										.getInt(PARAMS_POSITION));
					}
					((WindowFrameTop.OnWindowFrameTopActionListener) backFragment)
							.setResults(params);
					((WindowActivity) getActivity()).showFragment(
							backFragment,
							true,
							getArguments()
									.getString(
											"com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				} else {
					Bundle params = new Bundle();
					params.putString(PARAMS_PRODCODE, vProdcode.getText()
							.toString().trim());
					params.putDouble(PARAMS_COUNT, Double.valueOf(vCount
							.getText().toString()));
					if (getArguments().containsKey(
							PARAMS_POSITION)) {
						params.putInt(
								PARAMS_POSITION,
								getArguments()
										.getInt(PARAMS_POSITION));
					}
					// The result bundle rides in the "bundle" extra with RESULT_OK, for the
					// caller's onActivityResult.
					Intent intent = new Intent();
					intent.putExtra("bundle", params);

					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
					getActivity().overridePendingTransition(0,
							R.anim.goout_right);
				}
			}
		}
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		// Sets the top bar title to the product name; if no name is given, the title is left as it
		// was.
		if (!isDestroy) {
			if (getArguments() != null) {
				if (getArguments().containsKey(
						PARAMS_PRODNAME)) {
					((TextView) getActivity().findViewById(
							R.id.windowTop_center))
							.setText(""
									+ getArguments().getString(
									PARAMS_PRODNAME));
				}
			}
		}
	}

	@Override
	public void setResults(Bundle params) {
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}

/*
 * Screen for adjusting one member's points, fed by arguments carrying card number, name and
 * current points. After the title and views are set up, an AsyncTask looks up the member's latest
 * adjustment time on a background thread, and onPostExecute fills the views from the arguments and
 * that time. Confirm and finish validate the entered signed amount and the note, then pass them to
 * the fragment named under the CLASS_KEY argument through setResults and show it. Back returns to
 * that fragment without a score. With no return fragment named, the activity is closed instead.
 */
package com.solritro.food.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.IntegralWater;

import java.util.List;

public class MemberScoreManager extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "MemberScoreManager";
	private TextView show_card, show_name, show_score, adjust_time;
	private EditText adjust_score, adjust_mesg;
	/**
	 * Bundle key for the note text passed back with the adjusted score.
	 */
	public static String ADD_TYPE="mmscore";
	private String adjustTime = "";
	private Bundle bd = null;
	/**
	 * Serves both as the task's request code and as the "what" marker in the result bundle.
	 */
	static final int ASYNCTASK_LODING = 9527;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_adjust, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onTitle();
		initView();
		bd = getArguments();
		// Without arguments nothing is loaded, and the views stay empty.
		if (null != bd)
			new asyncTask().execute(ASYNCTASK_LODING);
	}

	/**
	 * 异步获取数据库数据
	 * 
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// Returns a bundle with no "what", so onPostExecute falls to its default case and does
			// nothing.
			if(isDestroy)
				return bundle;
			switch (params[0]) {
			case ASYNCTASK_LODING:
				// A missing card number is queried as an empty string.
				getAdjustDate(bd.containsKey("mmcardNo") ? bd
						.getString("mmcardNo") : "");
				bundle.putInt("what", ASYNCTASK_LODING);
				break;
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle bundle) {
			super.onPostExecute(bundle);
			if(isDestroy)
				return;
			// Only the loading path sets "what", so any other result maps to 0 and is ignored.
			switch (bundle.containsKey("what") ? bundle.getInt("what") : 0) {
			case ASYNCTASK_LODING:
				setViewContent();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取IntegralWater调整积分时间
	 * 
	 */
	private void getAdjustDate(String mmcardNo) {
		DatabaseHelper dh = getDh();
		List<ContentValues> list = IntegralWater.QueryDate(dh.getDb(), mmcardNo);
		// Only the first row's iw_addtime is used; an empty or null result leaves adjustTime as
		// "".
		if (null != list && list.size() > 0)
			adjustTime = list.get(0).getAsString("iw_addtime");
		// The helper is released as soon as the query is done.
		dbDestory(dh);
	}

	private void setViewContent() {
		// A missing view raises NullPointerException, which is caught and logged instead of
		// crashing the screen.
		try {
			show_card.setText(bd.getString("mmcardNo"));
			show_name.setText(bd.getString("mmName"));
			show_score.setText(bd.getString("mmScore"));
			adjust_time.setText(adjustTime);
		} catch (NullPointerException np) {
			System.out.println("setViewContent->NullPointerException "
					+ np.getMessage());
		}
	}

	private void initView() {
		show_card = (TextView) getActivity().findViewById(R.id.member_score_cardNum);
		show_name = (TextView) getActivity().findViewById(R.id.member_score_ajust_name);
		show_score = (TextView) getActivity().findViewById(R.id.member_score_ajust_score);
		adjust_score = (EditText) getActivity().findViewById(R.id.member_score_newScore);
		adjust_time = (TextView) getActivity().findViewById(R.id.member_score_ajust_date);
		adjust_mesg = (EditText) getActivity().findViewById(R.id.member_score_ajust_note);
		BaseClickble();
	}
	
	private void BaseClickble(){
		LinearLayout cc = (LinearLayout) getActivity().findViewById(R.id.Member_scoreAdjust);
		// A clickable layout consumes its own touches, so taps on its empty areas are not passed
		// on to views behind it.
		cc.setClickable(true);
	}

	private void finishs(boolean isBack) {
		if (isDestroy || getActivity() == null)
			return;
		closeShoftInputMode();
		String backClass = null;
		// The return fragment's class name comes from the arguments; without it the else branch
		// closes the activity.
		if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
		}
		if (null != backClass && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity) getActivity())
					.getFragment(backClass);
			Bundle args = new Bundle();
			// The replace key is copied into the result so that showFragment and the target see
			// the same value.
			args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
					getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			if (isBack){
				// A failed check shows a tip and leaves the screen open.
				if(!validScore())
					return;
				int Score;
				String str= adjust_score.getText().toString().trim();
				// validScore has already rejected empty input, so the first character exists;
				// "+15" becomes 15.
				if(str.substring(0, 1).equals("+")){
					Score=Integer.valueOf(str.substring(1, str.length()));
				}else{
					// Unsigned and minus-signed text are parsed directly, so "-15" is passed back
					// as -15.
					Score=Integer.valueOf(adjust_score.getText().toString().trim());
				}
				// The signed amount goes under TAG and the note under ADD_TYPE; the target
				// fragment must implement OnWindowFrameTopActionListener.
				args.putInt(MemberScoreManager.TAG, Score);
				args.putString(ADD_TYPE, adjust_mesg.getText().toString().trim());
			}
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
			((WindowActivity) getActivity()).showFragment(fragment,
					true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * Checks run in order: non-empty input, then integer format, then the deduction limit, then
	 * the note's characters. It returns true only if all of them pass, and each failure shows its
	 * own tip.
	 */
	private boolean validScore() {
		String score = adjust_score.getText().toString().trim();
		if (score.equals(""))
			showTips("请先调整积分");
		else if(!ValidData.validInt(score)){
			showTips("请输入正确的积分格式，应大于或小于0。");
		} else {
			boolean isADD = true;
			int scoreNow;
			if(score.contains("-")){
				// The sign is stripped, so scoreNow holds the amount and isADD holds the
				// direction.
				scoreNow=Integer.valueOf(score.substring(1, score.length()));
				isADD = false;
			}else if(score.contains("+")){
				scoreNow=Integer.valueOf(score.substring(1, score.length()));
				isADD = true;
			}else{
				scoreNow=Integer.valueOf(score);
			}
			// A deduction may not exceed the displayed points: "-30" against 20 is rejected, and
			// "-10" against 20 goes on to the note check.
			if(!isADD&&scoreNow>Integer.valueOf(show_score.getText().toString().trim())){
				showTips("减去积分不能大于现有可用积分");
			}else if (ValidData.validCodeIndectChar(adjust_mesg.getText().toString().trim())){
				return true;
			}else
				showTips("备注不能输入特殊字符");
		}
		return false;
	}

	@Override
	public void onBackClick() {
		if(isDestroy || getActivity() == null)
			return;
		// Back returns without validating or passing a score.
		finishs(false);
	}

	@Override
	public void onCloseClick() {}

	@Override
	public void onConfirmClick() {
		if(isDestroy || getActivity() == null)
			return;
		// Confirm and finish take the same validating path.
		finishs(true);
	}

	@Override
	public void onFinishClick() {
		if(isDestroy || getActivity() == null)
			return;
		finishs(true);
	}

	@Override
	public void onTitle() {
		if(isDestroy || getActivity() == null)
			return;
		TextView title = (TextView) getActivity().findViewById(
				R.id.windowTop_center);
		title.setText(getResources().getString(R.string.ScoreAdjust_title));
	}

	@Override
	public void setResults(Bundle bundle) {
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}

/*
 * onCreateDialog parses the TextView's current text with mFormat to seed the dialog. onDateSet
 * formats the picked date with the same mFormat, so the text written back is always one the next
 * opening can parse.
 */
package com.solritro.food.pages.lib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择框：选中的日期以"yyyy年MM月dd日"写回给定的TextView（MemberOperate的出生年月）。
 * 打开时显示TextView中已有的日期，没有则显示今天。
 */
public class DatePickerFragments extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private Activity mActivity;
	private TextView vDate;
	private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);

	public DatePickerFragments() {
	}

	public DatePickerFragments(Activity activity, TextView date) {
		this.mActivity = activity;
		this.vDate = date;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		String text = vDate == null ? "" : vDate.getText().toString().trim();
		if (!text.equals("")) {
			try {
				// Text that does not match the pattern leaves the calendar at today.
				c.setTime(mFormat.parse(text));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// With the no-argument constructor, mActivity and vDate are null. The dialog then uses the
		// fragment's activity, opens on today and writes nothing back.
		return new DatePickerDialog(mActivity != null ? mActivity : getActivity(), this,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		if (vDate != null) {
			vDate.setText(mFormat.format(c.getTime()));
		}
	}
}

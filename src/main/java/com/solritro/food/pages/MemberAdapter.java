/*
 * Backs a single-choice list in which each row shows its "tvContent" text next to a radio button,
 * and remembers the tapped row. A tap anywhere on the radio's parent layout records that row's
 * index and text, then redraws the list so only that radio is checked. The host reads the choice
 * through getPosition, getContent and getLevel.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class MemberAdapter extends BaseAdapter {

	private List<ContentValues> data;
	/**
	 * -1 means no row is checked; the constructor may preset another index.
	 */
	private int checkedPosition = -1;
	/**
	 * Set only by a tap, so a preset position leaves this "" until the user taps a row.
	 */
	private String checkedText = "";
	private Context context;

	public MemberAdapter(Context context, List<ContentValues> data,
			int checkedPosition) {
		this.context = context;
		this.data = data;
		this.checkedPosition = checkedPosition;
	}

	public int getPosition() {
		return checkedPosition;
	}

	/**
	 * With no row checked this reads row 0's tvLevel; with row 2 checked it reads row 2's.
	 */
	public int getLevel() {
		return data.get(getPosition() == -1 ? 0 : getPosition()).getAsInteger(
				"tvLevel");
	}

	public String getContent() {
		return checkedText;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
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
		ViewHolder vHolder = null;
		if (convertView == null) {
			vHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.select_shops_item, null);
			vHolder.vName = (TextView) convertView
					.findViewById(R.id.selectShops_item_name);
			vHolder.vRadio = (RadioButton) convertView
					.findViewById(R.id.selectShops_item_radio);
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		Log.e("datadata", data.toString());
		vHolder.vName.setText(data.get(position).getAsString("tvContent"));
		// Each bound row sets its radio explicitly, because recycled views keep the previous row's
		// check state.
		if (checkedPosition != -1) {
			if (checkedPosition == position) {
				vHolder.vRadio.setChecked(true);
			} else {
				vHolder.vRadio.setChecked(false);
			}
		} else {
			vHolder.vRadio.setChecked(false);
		}

		LinearLayout ll = (LinearLayout) vHolder.vRadio.getParent();
		// The listener is replaced on every bind so that it captures this row's current position.
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				checkedText = data.get(position).getAsString("tvContent");
				checkedPosition = position;
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

}

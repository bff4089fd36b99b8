/*
 * Member list fragment that shows a progress overlay when created and replaces it with the list
 * once setData supplies rows. setData rebuilds the adapter when given a different list instance
 * and only refreshes it when given the same one. Subclasses read the selected position, level and
 * content through the adapter, with defaults when there is no adapter.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solritro.food.pages.lib.BasicFragment;

import java.util.List;

public class MemberTool extends BasicFragment{
	
	private ListView lv;
	private MemberAdapter adapter;
	private RelativeLayout progress;
	private List<ContentValues> data;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_tools, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The progress overlay stays visible until the first setData call.
		show();
	}

	private void initView(){
		progress = (RelativeLayout)getActivity().findViewById(R.id.member_toll_progressRoot);
		lv = (ListView)getActivity().findViewById(R.id.member_tool_listview);
	}
	protected void show() {
		progress.setVisibility(View.VISIBLE);
	}

	protected void hide() {
		progress.setVisibility(View.GONE);
	}
	/**
	 * 会员列表适配器
	 * 
	 */
	private MemberAdapter initAdapter(int position) {
		hide();
		// The adapter is built on the first call and for each new list. Otherwise it is only notified of changes.
		if (null == adapter)
			adapter = new MemberAdapter(getActivity(), data, -1);
		else
			AdapterNotify();
		return adapter;
	}

	private void AdapterNotify() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	

	protected void setData(List<ContentValues> result, int position) {
		if(isDestroy)
			return;
		// This compares references, not contents, so passing the same list object keeps the
		// adapter and just notifies it.
		if (data != result)
			adapter = null;
		data = result;
		lv.setAdapter(initAdapter(position));
	}
	
	protected int getPositions() {
		// With no adapter yet, position defaults to 0 and content to "".
		return null == adapter ? 0 : adapter.getPosition();
	}

	protected int getLevel() {
		// An empty or missing list also yields level 0, even when an adapter exists.
		if (null == adapter || data == null || data.size() <= 0)
			return 0;
		else
			return adapter.getLevel();
	}
	
	protected String getContent() {
		return null == adapter ? "" : adapter.getContent();
	}

}

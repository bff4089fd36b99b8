/*
 * Backs a single-choice list of strings held either as a List or as an array, with the constructor
 * fixing which one through isListData. getView binds each row's text and checks its radio button
 * only when the row index equals selectedPosition. A click on the row's layout stores that index
 * and calls notifyDataSetChanged, so every visible row rebinds and the old choice clears.
 * getContent reads the chosen string back, and the data-replacing overloads reset the selection to
 * -1.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solritro.food.pages.R;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter for a single-choice list: each row shows a text and a radio button, and only the row at
 * selectedPosition is checked.
 */
public class RadioAdapter extends BaseAdapter{
	/**
	 * -1 means nothing is chosen, and getContent then returns an empty string.
	 */
	private int selectedPosition = -1;
	private Context mContext;
	private List<String> listData;
	private String[] arrayStr;
	private LayoutInflater mInflater;  
	/**
	 * Set only by the constructors, never by the notifyDataSetChanged overloads. Only the overload
	 * that matches the constructor's data type changes what getCount and getView read.
	 */
	private boolean isListData = false;
	
	public RadioAdapter(Context context,List<String> data){
		this.mContext = context;
		this.listData = data;
		this.isListData = true;
		
		// data.toString() throws NullPointerException for a null list, while Arrays.toString in
		// the other constructor returns "null" for a null array.
		Log.d("RadioAdapter--data",data.toString());
	}

	public RadioAdapter(Context context,String[] data){
		this.mContext = context;
		this.arrayStr = data;
		this.isListData = false;
		
		Log.d("RadioAdapter--data",Arrays.toString(data));
	}

	/**
	 * 获取内容
	 * @return
	 */
	public String getContent(){
		if(selectedPosition!=-1 ){
			return this.getItem(selectedPosition).toString();
		}else{
			return "";
		}
	}
	/**
	 * 更新数据，同时重新加载列表
	 * @param data
	 */
	public void notifyDataSetChanged(String[] data){
		this.arrayStr = data;
		// Indices from the old data would point at unrelated items, so the selection is cleared
		// before the redraw.
		this.selectedPosition = -1;
		notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged(List<String> data){
		this.listData = data;
		this.selectedPosition = -1;
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		if(isListData){
			return listData != null?listData.size():0;
		}else{
			return arrayStr != null?arrayStr.length:0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(isListData){
			// Returns an empty string when the source is null, though getCount is then 0.
			return listData != null?listData.get(position):"";
		}else{
			return arrayStr != null?arrayStr[position]:"";
		}
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
        	holder = new ViewHolder();
        	
        	mInflater = LayoutInflater.from(mContext);
        	convertView = mInflater.inflate(R.layout.list_item_radio, null); // get layout from xml
        	holder.ItemRadioBtn = (RadioButton)convertView.findViewById(R.id.listItemRadio_radio);
        	holder.ItemText = (TextView)convertView.findViewById(R.id.listItemRadio_name);
        	convertView.setTag(holder);
        }else {
        	holder = (ViewHolder)convertView.getTag();  
        }
        
        if(isListData){
        	holder.ItemText.setText(listData.get(position));
        }else{
        	holder.ItemText.setText(arrayStr[position]);
        }
        
        final RadioButton vRadio = holder.ItemRadioBtn;
        
        // Rows are recycled through convertView, so the checked state is set on every bind.
        // Without the else branch, a reused row would keep another row's check.
        if (selectedPosition != -1 && selectedPosition == position){ 
        	holder.ItemRadioBtn.setChecked(true);
		}else{
			holder.ItemRadioBtn.setChecked(false);
        }
        
        // The cast requires the text's parent in list_item_radio to be a LinearLayout. For
        // example, with row 0 checked, tapping row 2 sets selectedPosition to 2, and the rebind
        // triggered by notifyDataSetChanged unchecks row 0.
        LinearLayout layout = (LinearLayout)holder.ItemText.getParent();
        layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				selectedPosition = position;
				vRadio.setChecked(true);
				notifyDataSetChanged();
			}
		});
        
        return convertView;
	}

}

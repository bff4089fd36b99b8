/*
 * Lets the user pick one product variant (serial) from a JSON map of serials to comma-joined
 * attribute keys, values and ids, then returns that choice to the caller. onActivityCreated checks
 * the arguments, then queues a handler message that loads rows on a worker thread and binds them
 * to the list on the UI thread. The ListView's tag holds the selected row index, which the adapter
 * reads when drawing rows and which the confirm or finish action reads to build the result. The
 * result goes back either as an activity result or through a fragment swap inside WindowActivity.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Prompt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page fragment that acts as the top-bar action listener, so the window frame's back, confirm and
 * finish buttons drive its navigation.
 */
public class SelectProductAttr extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "SelectProductAttr";
	
	public static final int PAGE_WIDTH = 615;

	/**
	 * Argument keys, used both for this page's input and for the Bundle it hands back.
	 */
	public static final String PARAMS_PRODCODE = "com.solritro.food.pages.SelectProductAttr.PRODCODE";
	public static final String PARAMS_PRODSN = "com.solritro.food.pages.SelectProductAttr.PRODSN";
	public static final String PARAMS_ATTR = "com.solritro.food.pages.SelectProductAttr.ATTR";
	public static final String PARAMS_AMOUNT = "com.solritro.food.pages.SelectProductAttr.AMOUNT";
	public static final String PARAMS_ISAMOUNT = "com.solritro.food.pages.SelectProductAttr.ISAMOUNT";
	
	public static final int _RESULT_SCANNING_PRODCODE = 1;
	
	/**
	 * Rows built by newLines, each holding the display text under pb_attrkey plus pd_prodsn and
	 * pd_prodcode; destroy may set it to null, so readers check for that.
	 */
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	private ListAdapter mAdater;
	
	/**
	 * Besides showing rows, its tag stores the selected row index as an Integer, or null while
	 * nothing is picked.
	 */
	private ListView vList;
	private static final int DELAYRUN_WHAT_LIST = 0;
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	
	/**
	 * The handler runs initItems only while the page is alive, so a message that arrives after
	 * destroy does nothing.
	 */
	private void initDelay()		{
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy)		{
					switch (msg.what)		{
					case DELAYRUN_WHAT_LIST:
						initItems();
						break;
					}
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
		// Reset here so a page whose view is rebuilt accepts delayed work again after an earlier
		// destroy.
		isDestroy = false;
		if (mList == null)		{
			mList = new ArrayList<ContentValues>();
		}
		
		// Without a product code, serial and a non-empty attribute JSON there is nothing to list,
		// so the page backs out and skips the rest of the setup.
		if (getArguments() == null || !getArguments().containsKey(PARAMS_PRODCODE) || 
				!getArguments().containsKey(PARAMS_PRODSN) || !getArguments().containsKey(PARAMS_ATTR) ||
				getArguments().getString(PARAMS_ATTR) == null || getArguments().getString(PARAMS_ATTR).equals(""))	{
			goBack();
			return;
		}
		
		initDelay();
		initView();
		// Row loading is queued through the handler instead of run inline, so setup finishes
		// before the worker thread starts.
		setDelayMessage(DELAYRUN_WHAT_LIST, DELAYRUN_TIME_DEFAULT);
	}
	
	private void initView()		{
		// Looked up through the activity, so the list_list id must be unique in the activity's
		// view tree.
		vList = (ListView)getActivity().findViewById(R.id.list_list);
		onTitle();
	}
	
	private void setListAdapter()		{
		// The adapter is created once per view; later calls only refresh it so the selected row is redrawn.
		if (!isDestroy)		{
			if (mAdater == null)		{
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}
			else		{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Used only for attribute keys, because newLines treats an empty key as "no attribute here".
	 */
	private static String emptyIfNull(String s)		{
		return s == null ? "" : s;
	}
    
    /**
     * 获取商品属性组合字段（pb_attrkey、pb_attrval、pb_attrid）
     */
    public static String getAttrJson(List<ContentValues> products)		{
    	// Builds the JSON that this page reads back in newLines: one entry per product serial,
    	// each holding six comma-joined fields. A null or empty list gives null.
    	if (products != null)		{
	    	int size = products.size();
	    	
	    	try {
		    	if (size > 0)		{
		    		JSONObject jsonObj = new JSONObject();
		    		
		    		for (int i = 0; i < products.size(); i ++)		{
		    			String sn = products.get(i).getAsString("pd_prodsn");
		    			String attrid1 = products.get(i).getAsString("pb_attrid1");
		    			String attrid2 = products.get(i).getAsString("pb_attrid2");
		    			String attrid3 = products.get(i).getAsString("pb_attrid3");
		    			String attrid4 = products.get(i).getAsString("pb_attrid4");
		    			String attrid5 = products.get(i).getAsString("pb_attrid5");
		    			String attrid6 = products.get(i).getAsString("pb_attrid6");
		    			// The six id slots fix how many attribute positions newLines allocates for
		    			// a product.
		    			String attrids = attrid1 + "," + attrid2 + "," + attrid3 + "," + attrid4 + "," + attrid5 + "," + attrid6;
		    			
		    			String attrkey1 = products.get(i).getAsString("pb_attrkey1");
		    			String attrkey2 = products.get(i).getAsString("pb_attrkey2");
		    			String attrkey3 = products.get(i).getAsString("pb_attrkey3");
		    			String attrkey4 = products.get(i).getAsString("pb_attrkey4");
		    			String attrkey5 = products.get(i).getAsString("pb_attrkey5");
		    			String attrkey6 = products.get(i).getAsString("pb_attrkey6");
		    			// Example: keys Size and Color with the rest null give "Size,Color,,,,".
		    			// The trailing empties are dropped later when newLines splits the string.
		    			String attrkeys = emptyIfNull(attrkey1) + "," + emptyIfNull(attrkey2) + "," + emptyIfNull(attrkey3) + "," + emptyIfNull(attrkey4) + "," + emptyIfNull(attrkey5) + "," + emptyIfNull(attrkey6);
		    			
		    			String attrval1 = products.get(i).getAsString("pb_attrval1");
		    			String attrval2 = products.get(i).getAsString("pb_attrval2");
		    			String attrval3 = products.get(i).getAsString("pb_attrval3");
		    			String attrval4 = products.get(i).getAsString("pb_attrval4");
		    			String attrval5 = products.get(i).getAsString("pb_attrval5");
		    			String attrval6 = products.get(i).getAsString("pb_attrval6");
		    			String attrvals = attrval1 + "," + attrval2 + "," + attrval3 + "," + attrval4 + "," + attrval5 + "," + attrval6;
		    			
		    	    	JSONObject itemObj = new JSONObject();
		    	    	itemObj.put("pb_attrkey", attrkeys);
		    	    	itemObj.put("pb_attrval", attrvals);
		    	    	itemObj.put("pb_attrid", attrids);
		    	    	// A serial that appears twice keeps only its last row, because put
		    	    	// replaces the earlier value.
		    	    	jsonObj.put(sn, itemObj);
		    		}
		    		
		    		return jsonObj.toString();
		    	}
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	return null;
    }
	
	/**
	 * 加载列表items
	 */
	private void initItems()	{
		// Parsing runs off the UI thread; the adapter must be created or refreshed on the UI
		// thread, so the result is posted back.
		if (!isDestroy)		{		
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {	
					newLines();
					// Checked again at each hop because the view can be destroyed while the worker
					// thread is still parsing.
					if (!isDestroy)		{
						getActivity().runOnUiThread(new Runnable()		{
							@Override
							public void run() {
								if (!isDestroy)		{
									setListAdapter();
								}
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Turns each serial's entry into one display line of "key：value" pairs. For example, keys
	 * "Size,Color,,,,", values "L,Red,,,," and six ids give the text "Size：L  Color：Red".
	 */
	private void newLines()		{
		try {
	    	String prodcode = getArguments().getString(PARAMS_PRODCODE);
	    	JSONObject jsonObj = new JSONObject(getArguments().getString(PARAMS_ATTR));
			// Rows follow the JSON object's key iteration order, which need not match the order
			// the entries were put in.
			Iterator keys = jsonObj.keys();
			while(keys.hasNext()){
				String sn = keys.next().toString();
				
				if (!sn.equals(""))		{
					JSONObject jsonItem = jsonObj.getJSONObject(sn);
					
					String ruleName = jsonItem.getString("pb_attrkey");
					String attrName = jsonItem.getString("pb_attrval");
					String attrIds = jsonItem.getString("pb_attrid");
					String[] ruleNames;
					if (ruleName != null)		{
						// String.split drops trailing empty strings, so "Size,Color,,,," yields
						// only two keys.
						ruleNames = ruleName.split("\\,");
					}
					else		{
						ruleNames = new String[0];
					}
					String[] attrNames;
					if (attrName != null)		{
						attrNames = attrName.split("\\,");
					}
					else		{
						attrNames = new String[0];
					}
					String[] pos;
					if (attrIds != null)		{
						pos = attrIds.split("\\,");
					}
					else		{
						pos = new String[0];
					}

					// One slot per id, so every key index must be below the id count.
					String[] attr = new String[pos.length];
					for (int j = 0; ruleNames != null && j < ruleNames.length; j ++)		{
						String rule = ruleNames.length > j ? ruleNames[j] : "";
						String aName = attrNames.length > j ? attrNames[j] : "";
						// Positions whose key is empty stay null and are skipped below, so the
						// separators stay single.
						if (rule != null && !rule.equals(""))		{
							attr[j] = rule + "：" + aName;
						}
					}
					String attrStr = "";
					for (int m = 0; m < attr.length; m ++)		{
						if (attr[m] != null)		{
							attrStr += ((attrStr.length() == 0) ? "" : "  ") + (attr[m] == null ? "" : attr[m]);
						}
					}
					// A product with no named attributes still gets a visible placeholder row.
					if (attrStr.length() == 0)		{
						attrStr = "--";
					}
					
					ContentValues cv = new ContentValues();
					cv.put("pb_attrkey", attrStr);
					cv.put("pd_prodsn", sn);
					cv.put("pd_prodcode", prodcode);
					mList.add(cv);
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 整个页面的资源释放
	 */
	private void destroy()	{
		// Teardown runs in this order: dialogs and toasts are dismissed first, then the flag is
		// set that stops pending handler messages, worker callbacks and adapter binds.
		if (mPrompt != null)		{
			mPrompt.dismiss();
		}
		if (mToast != null)		{
			mToast.cancel();
		}
		removeLoading();
		isDestroy = true;
		mDelay = null;
		mAdater = null;
		// An empty list is left in place rather than set to null; getCount and goFinish both allow
		// either state.
		if (mList != null && mList.size() > 0)		{
			mList.clear();
			mList = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super so the flag is raised while the views still exist.
		destroy();
		super.onDestroyView();
		System.gc();    //通知系统回收
	}
	
	//界面跳转处理
	private void goBack()		{
		if (!isDestroy && getActivity() != null)		{
			closeShoftInputMode();
			
			String backClass = getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") ? 
					getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY") : null;
			// With no back-class argument the page runs as its own activity and just closes;
			// otherwise WindowActivity shows the named fragment in its place.
			if (backClass == null || backClass.equals(""))		{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
			else		{
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}
	
	private void goFinish()		{
		if (!isDestroy && getActivity() != null)		{
			closeShoftInputMode();
			
			// No row has been tapped yet, so a confirm prompt asks the user to choose a product
			// first and nothing is returned.
			if (vList.getTag() == null)		{
				mPrompt = new Prompt(getActivity(), vList)
				.setSureButton(getResources().getString(R.string.confirm), null)
				.setText("请先选择商品").show();
			}
			else		{
				int index = (Integer)vList.getTag();
				// The stored index may be out of range if the list was cleared, and then nothing
				// happens.
				if (mList != null && mList.size() > index)		{
					Bundle args = new Bundle();
					args.putString(PARAMS_PRODCODE, mList.get(index).getAsString("pd_prodcode"));
					args.putString(PARAMS_PRODSN, mList.get(index).getAsString("pd_prodsn"));
					// An empty attribute string would make this page's own argument check back
					// out, so the result carries only the chosen code and serial.
					args.putString(PARAMS_ATTR, "");
					if (getArguments() != null && getArguments().containsKey(PARAMS_AMOUNT))		{
						args.putDouble(PARAMS_AMOUNT, getArguments().getDouble(PARAMS_AMOUNT));
					}
					if (getArguments() != null && getArguments().containsKey(PARAMS_ISAMOUNT))		{
						args.putBoolean(PARAMS_ISAMOUNT, getArguments().getBoolean(PARAMS_ISAMOUNT));
					}

					String backClass = getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY") ? 
							getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY") : null;
					// In activity mode the Bundle is wrapped under the "bundle" extra with
					// RESULT_OK before the activity finishes.
					if (backClass == null || backClass.equals(""))		{
						Intent intent = new Intent();
						intent.putExtra("bundle", args);
                        getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}
					else		{
						Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
						// In fragment mode the target fragment must implement the top-bar
						// listener, since it receives the Bundle through setResults before it is
						// shown.
						args.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
						((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
						((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}
				}
			}
		}
	}
	
	@Override
	public void onBackClick() {
		if (!isDestroy && getActivity() != null)		{
			goBack();
		}
	}
	@Override
	public void onConfirmClick() {
		// Confirm and finish both lead to goFinish, whichever of the two buttons the top bar
		// shows.
		if (!isDestroy && getActivity() != null)		{
			goFinish();
		}
	}
	@Override
	public void onFinishClick() {
		if (!isDestroy && getActivity() != null)		{
			goFinish();
		}
	}
	@Override
	public void onCloseClick() {
	}
	@Override
	public void onTitle() {
		if (!isDestroy && getActivity() != null)		{
			// The finish button is shown only when neither action button is visible, so the user
			// always has a way to submit.
			if (((TextView) getActivity().findViewById(R.id.windowTop_finish)).getVisibility() != View.VISIBLE
					 && ((TextView) getActivity().findViewById(R.id.windowTop_confirm)).getVisibility() != View.VISIBLE)		{
				((TextView) getActivity().findViewById(R.id.windowTop_finish)).setVisibility(View.VISIBLE);
			}
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectProductAttr_title));
		}
	}
	
	@Override
	public String getClassName() {
		return TAG;
	}
	@Override
	public void setResults(Bundle bundle)		{
	}
	
	public class ListAdapter extends BaseAdapter		{
		
	    public final class ViewHolder		{
	        public TextView vName;
	        public RadioButton vRadio;
	    }
	    private LayoutInflater mInflater;
	    private Context mContext;
	    public ListAdapter(Context context) 
	    {
	        this.mContext = context;
	        this.mInflater = LayoutInflater.from(this.mContext);
	    }

		@Override
		public int getCount() {
			// Returns 0 after destroy sets the list to null, so a late refresh draws no rows.
			return mList != null ? mList.size() : 0;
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
			ViewHolder holder = null;
			// After destroy this returns the recycled view unchanged, or null if no view was
			// passed in.
			if (!isDestroy && mList != null)		{
				if(convertView == null)		{
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_radio, null);
					holder.vRadio = (RadioButton)convertView.findViewById(R.id.listItemRadio_radio);
					holder.vName = (TextView)convertView.findViewById(R.id.listItemRadio_name);
		            convertView.setTag(holder);
				}
				else		{
					holder = (ViewHolder)convertView.getTag();
				}

				ContentValues cv = mList.get(position);
	        	// Prefixing "" turns a missing value into the text "null" instead of throwing.
	        	String attrs = "" + cv.getAsString("pb_attrkey");
	        	holder.vName.setText(attrs);
	        	
	        	// The checked state is set on every bind because recycled row views keep the state
	        	// of the row they showed before.
	        	if (vList.getTag() != null && (Integer)vList.getTag() == position)		{
	        		holder.vRadio.setChecked(true);
	        	}
	        	else		{
	        		holder.vRadio.setChecked(false);
	        	}
	        	// The listener is attached to the row's layout and made again on each bind, so a
	        	// recycled view always stores its current position.
	        	LinearLayout layout = (LinearLayout)holder.vName.getParent();
	        	layout.setOnClickListener(new View.OnClickListener()		{
					@Override
					public void onClick(View v) {
						// Storing the index and refreshing redraws every radio button, so exactly
						// one row shows as checked.
						vList.setTag(position);
						setListAdapter();
					}
	        	});
			}
			
			return convertView;
		}
		
	}
}

/*
 * Lets a user add a staff member: a header view collects the staff details, and an expandable list
 * shows each permission module as a group checkbox, with that module's items as checkboxes in a
 * single child row. The groupChecked map holds each module's current value, which is the sum of
 * the "value" fields of its checked items, or 1 for a checked module that has no items. When the
 * user confirms, MyThread runs addEmployee off the UI thread and posts the outcome to mDelay. On
 * success the handler returns a result map to the calling activity; on failure it shows the error
 * message. Commission's module data is built in onActivityCreated and reset in onDestroyView.
 */
package com.solritro.food.pages;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.inc.Commission;
import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffNew1 extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener
{
	/** 线程 - 新增员工 **/
	private static final int THREAD_NEW_STAFF = 1;
	
	/* methodType */
	public static int MODE_SETTING = 0;
	public static int MODE_CHAIN_SPECIFIC = 1;
	public static int MODE_CHAIN_STAFF_MANAGER = 2;
	public static int currentMode = -1;
	private MyAdapter adapter;
	/**
	 * Keyed by the module id as a string; the value is the module's summed permission value, and a
	 * nonzero value means the group checkbox is shown as checked.
	 */
	private Map<String, Integer> groupChecked = new HashMap<String, Integer>();
	/**
	 * Keyed by the module id as a string; each item map is read for "name", "checked", "clickable"
	 * and "value", and the adapter and listeners change "checked" in place.
	 */
	private Map<String, List<Map<String, Object>>> mModuleItem;
	/**
	 * Each module map supplies "id", "name" and "clickable"; the list position of a module is its
	 * group position in the adapter.
	 */
	private List<Map<String, Object>> mModule;
	private ExpandableListView listView;
	private StaffNewHeadView headView;
	
	
	/**
	 * Recreated in each initView; addEmployee writes mu_merchantid into it.
	 */
	public static ContentValues values;
	/* from getLoginInfo();用于新增数据时使用 */
	private String merchantid;
	private String oper;
	private String mDeviceid;
	
	/* 软件版本  */
	private int versioncode;
	private String versionname;
	
	/* 账号角色 */
	public static int currentRole = 0;
	
	/* 门店 - 外部调用 */
	public static int storeId = 0;
	public static String storeName = null;
	public static boolean hasStore = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.staff_new_1,container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
		/** 获取到父类控件对象 **/
		listView = (ExpandableListView) getActivity().findViewById(R.id.expandableListView);
		
		/** 初始化用到的全部控制选项权限值 **/
		isDestroy = false;
		// Must run before getModules and getModuleItems so that both return the freshly built
		// data.
		Commission.initMoudleAndItem();
		mModule = Commission.getModules();
		mModuleItem = Commission.getModuleItems();
		int mLen = mModule.size();
		// Seeds an entry for every module so later groupChecked.get calls never unbox null; the
		// setting module starts at 4 so its group is shown checked, and every other module starts
		// at 0.
		for(int i=0;i<mLen;i++)
		{
			int moduleid = (Integer)mModule.get(i).get("id");
			if(moduleid == Commission.MODULE_ID_SETTING)
			{
				groupChecked.put(moduleid+"", 4);
			}else
				groupChecked.put(moduleid+"", 0);
		}
		
		/**
		 * 页面调用
		 */
		initView();
	}
	
	
	private void initView()
	{
		values = new ContentValues();
		
		/** fromLogin (getLoginInfo) **/
		Bundle userBundle = UserAuth.getLoginInfo();
		merchantid = userBundle.getInt("merchantid") + "";
		oper = userBundle.getString("user");
		mDeviceid = userBundle.getString("deviceid");
		
		/** fromVersion **/
		versioncode = Function.getVersionCode(getActivity());
		versionname = Function.getVersionName(getActivity());
		
		/** role **/
		int userType = userBundle.getInt("usertype");
		if(userType == 1)
			currentRole = 1;

		// Creates mDelay on the UI thread before any MyThread can post to it.
		initHandle();
		
		// The header is built with the static store fields and with this fragment as its listener.
		headView = StaffNewHeadView.getStaffNewHeadView(R.layout.staff_new_headview,null,getClassName(),storeName,storeId,this);
		View view = headView.getView();
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		
		// The header is added before setAdapter, which older Android versions require for list
		// headers.
		listView.addHeaderView(view);
		// Hides the default expand arrow, because the group checkbox drives expanding and
		// collapsing.
		listView.setGroupIndicator(null);
				
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	
	private void back()
	{
		// Skips finishing once the view has been destroyed, so a late callback cannot touch a
		// finished activity.
		if(isDestroy == false)
		{
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	
	@Override
	public void onBackClick()
	{
		back();
	}

	@Override
	public void onConfirmClick() {}
	
	private class MyAdapter extends BaseExpandableListAdapter
	{
		@Override
		public int getGroupCount() 
		{
			return mModule != null ? mModule.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) 
		{
			// Each module has exactly one child row, which holds all of that module's item
			// checkboxes.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			// The child position is always 0, so group 2 gives 2*9+0 = 18.
			return groupPosition*9+childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) 
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return groupPosition*9+childPosition;
		}

		@Override
		public boolean hasStableIds() 
		{
			return false;
		}
		
		
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			
			// A new group view is inflated on every call rather than reusing convertView.
			final int module_id = (Integer) mModule.get(groupPosition).get("id");
			final int itemLen;
			if(mModuleItem.containsKey(module_id+""))
				itemLen = mModuleItem.get(module_id+"").size();
			else itemLen = 0;
			GroupViewHolder holder = new GroupViewHolder();
			convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expanded_listview_adapter_group_item,null);
			holder.groupCB = (CheckBox) convertView.findViewById(R.id.expand_listview_group_cb);
			// The tag "<groupPosition>CB" lets child listeners find this group checkbox through
			// listView.findViewWithTag.
			holder.groupCB.setTag(groupPosition+"CB");
			holder.groupCB.setText((String)mModule.get(groupPosition).get("name"));
			holder.groupCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Unchecking clears every item of the module, so getModuleValues returns 0,
					// and the group collapses.
					if(!isChecked)
					{
						for(int i=0;i<itemLen;i++)
						{
							mModuleItem.get(module_id+"").get(i).put("checked",false);
						}
						groupChecked.put(module_id+"", getModuleValues(module_id));
						listView.collapseGroup(groupPosition);
					}else
					{
						/* 已有选中项时不改动子项 */
						if(groupChecked.get(module_id+"")<=0)
						{
							for(int i=0;i<itemLen;i++)
							{
								mModuleItem.get(module_id+"").get(i).put("checked",true);
							}
						}
						/* 如果当前模块不存在子项,则表示模块自身为可选项，而value为1 */
						if(itemLen == 0)
							groupChecked.put(module_id+"", 1);
						else
						{
							groupChecked.put(module_id+"", getModuleValues(module_id));
							listView.expandGroup(groupPosition);
						}
					}
				}
			});
			boolean isCheck = false;
			if(groupChecked.get(module_id+"")!=0)
			{
				isCheck = true;
			}else
				isCheck = false;
			// The listener is attached before this call, so setting a fresh, unchecked box to true
			// runs the checked branch above and expands a module that has items.
			holder.groupCB.setChecked(isCheck);
			/* 判断当前模块是否可点击  */
			boolean clickable = (Boolean) mModule.get(groupPosition).get("clickable");
			// A non-clickable module gets the gray checked drawable and ignores taps, but it still
			// shows its stored state.
			if(clickable == false)
			{
				holder.groupCB.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
				holder.groupCB.setClickable(false);
			}
			return convertView;
		}
		
		
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,ViewGroup parent)
		{
			ChildViewHolder holder;
			// Child rows are reused through the ChildViewHolder tag, so the per-item state below
			// is reapplied on every bind.
			if(convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.expanded_listview_adapter_child_item,null);
				holder = new ChildViewHolder();
				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				
				holder.checkBoxs[0] = (CheckBox) convertView.findViewById(R.id.expand_child_cb0);
				holder.checkBoxs[1] = (CheckBox) convertView.findViewById(R.id.expand_child_cb1);
				holder.checkBoxs[2] = (CheckBox) convertView.findViewById(R.id.expand_child_cb2);
				holder.checkBoxs[3] = (CheckBox) convertView.findViewById(R.id.expand_child_cb3);
				holder.checkBoxs[4] = (CheckBox) convertView.findViewById(R.id.expand_child_cb4);
				holder.checkBoxs[5] = (CheckBox) convertView.findViewById(R.id.expand_child_cb5);
				holder.checkBoxs[6] = (CheckBox) convertView.findViewById(R.id.expand_child_cb6);
				holder.checkBoxs[7] = (CheckBox) convertView.findViewById(R.id.expand_child_cb7);
				holder.checkBoxs[8] = (CheckBox) convertView.findViewById(R.id.expand_child_cb8);
				holder.checkBoxs[9] = (CheckBox) convertView.findViewById(R.id.expand_child_cb9);
				holder.checkBoxs[10] = (CheckBox) convertView.findViewById(R.id.expand_child_cb10);
				holder.checkBoxs[11] = (CheckBox) convertView.findViewById(R.id.expand_child_cb11);
	
				convertView.setTag(holder);
			}else
				holder = (ChildViewHolder) convertView.getTag();
			
			holder.layout.setTag(groupPosition);
			
			final int length = holder.checkBoxs.length;
			final int module_id = (Integer) mModule.get(groupPosition).get("id");
			final int itemLen;
			if(mModuleItem.containsKey(module_id+""))
				itemLen = mModuleItem.get(module_id+"").size();
			else itemLen = 0;

			
			// Listeners are attached only to the first itemLen boxes, one for each item of this
			// module.
			for(int i=0;i<itemLen;i++)
			{
				final int index = i;
				holder.checkBoxs[index].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						CheckBox cb = (CheckBox) listView.findViewWithTag(groupPosition+"CB");
						/* 仅在父模块选中时更新子项 */
						if(cb != null)
						{
							// An item change is stored only while the group checkbox is present in
							// the list and checked.
							if(cb.isChecked())
							{
								if(isChecked)
								{
									mModuleItem.get(module_id+"").get(index).put("checked",true);
								}else
									mModuleItem.get(module_id+"").get(index).put("checked",false);
								groupChecked.put(module_id+"", getModuleValues(module_id));
									
								// When the last checked item is cleared, the group collapses and
								// its checkbox is unchecked, which runs the group listener's
								// clearing branch.
								if(groupChecked.get(module_id+"")<=0)
								{
									listView.collapseGroup(groupPosition);
									CheckBox cb2 = (CheckBox) listView.findViewWithTag(groupPosition+"CB");
									cb2.setChecked(false);									
								}
							}
						}
					}
				});
			}
			
			
			// Items are laid out three per row; line holds the row number of the last visible
			// item, computed as ceil((i+1)/3).
			double line=0;
			double line_len = 3;
			for(int i=0;i<length;i++)
			{
				if(i<itemLen)
				{
					holder.checkBoxs[i].setText((String) mModuleItem.get(module_id + "").get(i).get("name"));
					// This setChecked can run the listener attached above, which writes the same
					// flag back when the group is checked.
					holder.checkBoxs[i].setChecked((Boolean) mModuleItem.get(module_id + "").get(i).get("checked"));
					holder.checkBoxs[i].setVisibility(View.VISIBLE);
					double rowFloat = (i+1)/line_len;
					line = Math.ceil(rowFloat);
					
					/* 判断子项是否可选中 */
					if(!(Boolean)mModuleItem.get(module_id+"").get(i).get("clickable"))
					{
						/* 区分中间不可选中但选中的项 */
						if((Boolean)mModuleItem.get(module_id+"").get(i).get("checked"))
							holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_check_gray_bg));
						else
							holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_gray_bg));
						holder.checkBoxs[i].setClickable(false);
					}else
					{
						holder.checkBoxs[i].setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_xml));
						holder.checkBoxs[i].setClickable(true);					
					}
				}else
				{
					/* 判断是否是同一行的隐藏 */
					double rowFloat = (i+1)/line_len;
					// With 4 items, line is 2; hidden indexes 4 and 5 give ceil(5/3) = ceil(6/3) =
					// 2, so they become INVISIBLE and keep the row's spacing, while index 6 gives
					// 3 and becomes GONE.
					double lineTemp = Math.ceil(rowFloat);
					if(lineTemp <= line)
					{
						holder.checkBoxs[i].setVisibility(View.INVISIBLE);				
					}else
					{
						holder.checkBoxs[i].setVisibility(View.GONE);							
					}
				}
			}
			
			// Recomputes the module value from the item flags after binding, so groupChecked
			// matches what is drawn.
			groupChecked.put(module_id+"", getModuleValues(module_id));
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
		final class ChildViewHolder
		{
			LinearLayout layout;
			/**
			 * Placeholder boxes that are replaced by the inflated ones when a row is first
			 * created.
			 */
			CheckBox[] checkBoxs = {new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),
					                new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),
					                new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity()),new CheckBox(getActivity())
				                    };
		}
		
		final class GroupViewHolder
		{
			CheckBox groupCB;
		}
	}
	
	private void newStaff()
	{
		mPrompt = new Prompt(getActivity(),listView).setSureButton(getResources().getString(R.string.confirm),
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The thread is started and the loading overlay is then shown; the handler
					// removes the overlay when the result arrives.
					new MyThread(THREAD_NEW_STAFF).start();
					showLoading();
				}
			}).setCloseButton(getResources().getString(R.string.cancel),null)
		      .setText("请确认是否要新增员工?").show();
	}
	
	@Override
	public void onFinishClick()
	{
		// The confirm prompt appears only when the header reports that all required input is
		// present.
		if(headView.hasInputComplete() == true)
			newStaff();
	}
	
	private void showLoading()
	{
		mLoading = new Loading(getActivity(),listView);
		mLoading.setText("新增员工中\n");
		mLoading.show();
	}
	
	@Override
	public void onCloseClick(){}
	
	@Override
	public void onTitle()
	{
		if (!isDestroy)
		{
			TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
			title.setText(getResources().getString(R.string.staff_new));
		}
	}

	
	@Override
	public String getClassName()
	{
		return "StaffNew1";
	}
	
	public class MyThread extends Thread
	{
		private int which;
		public MyThread(int which)
		{
			this.which = which;
		}
		@Override
		public void run()
		{
			super.run();
			// The message is obtained from mDelay, so it is delivered to that handler on the UI
			// thread.
			Message msg = mDelay.obtainMessage();
			switch (which)
			{
				case THREAD_NEW_STAFF:
					ResultClass rc = addEmployee();
					msg.what = THREAD_NEW_STAFF;
					msg.obj = rc;
					mDelay.sendMessage(msg);
					break;
				default:
					break;
			}
		}
	}
	
	/* 返回值是来自SelectPosts 或者 SelectShops */
	@Override
	public void setResults(Bundle bundle)
	{
		if(!isDestroy)
		{
			initSelectValues(bundle);
		}
	}
	
	/**
	 * 初始化onActivityResult的数据
	 * @param bundle
	 */
	private void initSelectValues(Bundle bundle)
	{
		// Results are told apart by the class-replace key: SelectPosts updates the post when its
		// name is non-empty, and SelectShops updates the shop.
		if(bundle.containsKey("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"))
		{
			String replace_class = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"); 
			/* 岗位 */
			if(replace_class.equals("SelectPosts"))
			{	
				if(bundle.containsKey("com.solritro.food.pages.SelectPosts.POST_NAME"))
				{
					String tempPost = bundle.getString("com.solritro.food.pages.SelectPosts.POST_NAME");
					int tempPostId = bundle.getInt("com.solritro.food.pages.SelectPosts.POST_KEY");
					if(tempPost != null && !"".equals(tempPost))
					{
						headView.setPost(tempPost);
						headView.setPostId(tempPostId);
					}
				}
			}
			
			/* 门店 */
			if(replace_class.equals("SelectShops"))
			{
				if(bundle.containsKey("com.solritro.food.pages.SelectShops.NAME"))
				{
					headView.setShop(bundle.getString("com.solritro.food.pages.SelectShops.NAME"));
					// The shop KEY arrives as a string and is parsed to an int for the store id.
					headView.setStoreIdAndStoreName(Integer.parseInt(bundle.getString("com.solritro.food.pages.SelectShops.KEY")), bundle.getString("com.solritro.food.pages.SelectShops.NAME"));
				}
			}
		}
	}
		
	
	/**
	 * 获得模块合计总值
	 * @param module_id
	 * @return
	 */
	private int getModuleValues(int module_id)
	{
		int result = 0;
		int sum = 0;
		// Returns 0 when there is no item data or no entry for the module.
		if(mModuleItem == null || mModuleItem.size() == 0 || !mModuleItem.containsKey(module_id+""))
			return result;
		List<Map<String,Object>> items = mModuleItem.get(module_id+"");
		for(int index=0;index<items.size();index++)
		{
			Map<String,Object> itemMap = items.get(index);
			if((Boolean)itemMap.get("checked"))
			{
				sum = sum + ((Integer)itemMap.get("value"));
			}
		}
		return sum;
	}
	
	
	private void initHandle()
	{
		// Created with the no-argument Handler constructor on the UI thread, so handleMessage runs
		// there; the isDestroy check drops results that arrive after the view is gone.
		mDelay = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if(isDestroy == false)
				{
					removeLoading();
					switch (msg.what)
					{
						case THREAD_NEW_STAFF:
							ResultClass rc = (ResultClass)msg.obj;
							if(rc.result == true)
							{
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								
								HashMap<String,Object> mapSuccess = headView.getMapSuccess();
								
								// The string merchant id is turned back into an Integer for the
								// result map; setResult code 1 signals success to the caller.
								mapSuccess.put("mu_merchantid", Integer.valueOf(merchantid + ""));
								mapSuccess.put("mu_storeid", storeId);
								
								bundle.putSerializable("map", mapSuccess);
								intent.putExtras(bundle);
								getActivity().setResult(1,intent);
								
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.goout_right);		
							}else
							{
								mPrompt = new Prompt(getActivity(),listView).setSureButton(getResources().getString(R.string.confirm),
										null).setText(rc.mesg).show();
							}
							break;
						default:
							break;
					}
				}
			}	
		};
	}
	
	
	private ResultClass addEmployee()
	{
		// The result starts as a success and is set to failure at each check that fails below.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "新增员工成功";
		String act = "addEmployee";
		JSONObject obj = new JSONObject();
		String json = null;
		try
		{
			obj.put("appversion", versioncode + "_" + versionname);
			obj.put("appos", "android_pad_food");
			obj.put("oper", oper);
			obj.put("deviceid", mDeviceid);
			obj.put("merchantid", merchantid);
			values.put("mu_merchantid", merchantid);
			
			headView.getStaffJSONObject(obj);

			/* 权限数据格式转化 */
			JSONArray jArr = new JSONArray();
			for(int i=0;i<mModule.size();i++)
			{
				int module_id = (Integer) mModule.get(i).get("id");
				// Sends one powers entry per module, with the module id and its summed
				// groupChecked value as MU_MENUID.
				JSONObject jobj = getJSON(module_id,groupChecked.get(module_id+""));
				jArr.put(jobj);
			}
			obj.put("powers",jArr);
			json = obj.toString();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		if(json != null)
		{
			// The signature is computed over the raw JSON before URL encoding, so this order must
			// be kept.
			String sign = Function.getSign(act, json);
			try
			{
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			
			String[] result = HttpConnect.httpClientGet(urlStr);
			// result[0] equal to 1 means the request went through; result[1] is the response body.
			if(Integer.valueOf(result[0]) != 1)
			{
				rc.result = false;
				rc.mesg = "新增员工失败(连接失败)";
			}else
			{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				if(http.getInt("state") != 1)
				{
					rc.result = false;
					rc.mesg = http.getString("mesg");
					// An empty server message on failure is replaced with a data-format error
					// text.
					rc.mesg = rc.mesg.equals("") ? "新增员工失败,数据格式错误." : rc.mesg;
				}else
				{
					rc.mesg = http.getString("mesg");
				}
			}
		}else
		{
			rc.result = false;
			rc.mesg = "新增员工失败(数据解析异常)";
		}
		
		return rc;
	}

	
	private JSONObject getJSON(int MU_MODULEID,int MU_MENUID) throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("MU_MODULEID", MU_MODULEID);
		obj.put("MU_MENUID", MU_MENUID);
		return obj;
	}
	
	
	public String getPostParam(String act,String p,String sign)
	{
		// Appends Math.random() as r, so each built string is different.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + 
				Math.random();
	}
	
	@Override
	public void onDestroyView()
	{
		// Setting isDestroy first makes pending handler messages and callbacks skip UI work. The
		// Commission reset lets the next instance build its module data again, and hasStore is
		// cleared.
		isDestroy = true;
		/* 重置模块及权限项 */
		Commission.resetMoudleAndItem();
		hasStore = false;
		super.onDestroyView();
		System.gc();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}

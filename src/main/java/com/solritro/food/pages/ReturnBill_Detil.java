/*
 * Shows the detail of one returned order: its lines with product name and quantity, plus a header
 * with order id, pay type and total. onActivityCreated reads the order id, shows a progress layout
 * and schedules a message 500 ms later, whose handler starts a ThreadTask. On a worker thread the
 * task sends a signed queryReturnGoodsDetail request, loads unit names from the local database and
 * parses the reply into cache. It then moves to the UI thread, copies cache into mOrders and
 * either shows a tip or refreshes ListAdapter and the header. isDestroy is checked before and
 * after the network call and again on the UI thread, so later steps are skipped once the fragment
 * is destroyed.
 */
package com.solritro.food.pages;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.sql.CheapType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnBill_Detil extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener{
	/**
	 * Rows shown by ListAdapter; written only on the UI thread, copied from cache.
	 */
	private List<ContentValues> mOrders = new ArrayList<ContentValues>();
	private ListView vProductList;
	private ListAdapter mAdater;
	private String mOrderid;
	private RelativeLayout lProgress;
	public static int PAGE_WIDTH = 615;
	public static final String _ORDERID = "com.solritro.food.pages.ReturnBill_Detil.orderid";
	/**
	 * Replaced by querySales on every request and filled by parseListJson on the worker thread.
	 */
	private List<ContentValues> cache;
	private TextView vOrderid,vPaytype,vMoeny;
	private String mPayType,mPayMoney;
	/**
	 * Unit id to unit name, loaded on the worker thread and used by getView to suffix quantities.
	 */
	private LinkedHashMap<Integer, String> mUnit;

	private void initDelay() {
		// Only DELAYRUN_WHAT_LIST is acted on. It starts the list query in a new ThreadTask whose
		// object is not kept, because its constructor already starts the thread.
		mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if (isDestroy) {
					return;
				}
				switch (msg.what) {
				case DELAYRUN_WHAT_LIST:
					// 查询退货详情
					new ThreadTask(
							ASYNCTASK_KEY_GETLIST, null);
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
		return inflater.inflate(R.layout.returnbill_detil, container, false);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			if (getArguments().containsKey(_ORDERID)) {
				mOrderid= getArguments().getString(_ORDERID);
			}
		}
		// initDelay runs first so the handler that starts the query exists before the message is
		// scheduled. initView runs before showProgress, which needs lProgress.
		initDelay();
		initView();
		showProgress();
		setGetListDelayMessage();
		onTitle();
	}

	public void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.returnbill_detil_progress);
		vProductList = (ListView) getActivity().findViewById(R.id.returnbill_detil_list);
		vOrderid = (TextView) getActivity().findViewById(R.id.returnbill_detil_orderid);
		vPaytype = (TextView) getActivity().findViewById(R.id.returnbill_detil_paytype);
		vMoeny = (TextView) getActivity().findViewById(R.id.returnbill_detil_money);
		// The "" prefix shows a missing order id as the text null instead of failing.
		vOrderid.setText(""+mOrderid);
	}
	private void setGetListDelayMessage() {
		// The query waits 500 ms; the handler ignores the message if the fragment is destroyed in
		// the meantime.
		setDelayMessage(DELAYRUN_WHAT_LIST, 500);
	}
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
	}
	
	private void queryUnit() {
		DatabaseHelper dh = getDh();
		mUnit = CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
	}
	
	private void initUi() {
		// Uses the pay type and total that parseListJson took from the first reply element.
		vPaytype.setText(""+Paytype(mPayType));
		vMoeny.setText("￥"+mPayMoney);
	}

	// 刷新当前界面
	private void noOrderChange() {
		if (isDestroy) {
			return;
		}
		// The adapter is created and bound on first use only; later calls just notify it that
		// mOrders changed.
		setListAdapter();
		mAdater.notifyDataSetChanged();
	}

	private void setListAdapter() {
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vProductList.setAdapter(mAdater);
		}
	}
	
	/**
	 * Starts a fresh cache for each query; parseListJson fills it and the UI thread copies it into
	 * mOrders.
	 */
	private ResultClass querySales() {
		cache = new ArrayList<ContentValues>();
		return getListByNetWork();
	}
	
	private ResultClass getListByNetWork(){
			//从服务器获取列表
			ResultClass rc = new ResultClass();
			rc.result = true;
			// Prefix for every failure message this method returns.
			String submitFail = "加载列表失败";
					
			Bundle bundle = UserAuth.getLoginInfo();
			
			JSONObject jsonObject = new JSONObject();
			int versionCode = Function.getVersionCode(getActivity());
			String versionName = Function.getVersionName(getActivity());
			String queryReturnGoodsDetailjson = null;
			try {
				jsonObject.put("appversion",versionCode + "_" + versionName);
				jsonObject.put("appos", "android_pad_food");
				jsonObject.put("oper", bundle.getString("user"));
				jsonObject.put("merchantid", bundle.getInt("merchantid"));
				jsonObject.put("storeid", bundle.getInt("storeid"));
				jsonObject.put("orderid", mOrderid);
		
				queryReturnGoodsDetailjson = jsonObject.toString();
				
			    } catch (JSONException e) {
					e.printStackTrace();
					queryReturnGoodsDetailjson = null;
				} catch (NullPointerException e) {
		     	} catch (IllegalStateException e) {
		     	}
				
				logE("BasicFragment","queryReturnGoodsDetailjson = " + queryReturnGoodsDetailjson);
				
				// Null here means building the payload failed, either through a JSONException or a
				// NullPointerException (for example a missing login bundle before the string was
				// assigned). That case ends in the parse-error message below.
				if (queryReturnGoodsDetailjson != null) {
					//生成queryReturnGoodsDetail签名
					String func = "queryReturnGoodsDetail";
					// The signature is computed over the JSON before it is URL-encoded, so
					// encoding first would sign different text.
					String sign = Function.getSign(func, queryReturnGoodsDetailjson);
					try {
						queryReturnGoodsDetailjson = URLEncoder.encode(queryReturnGoodsDetailjson, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
					}
					String url = Function.getHttpGetUrl(func, Ini._API_SERVER_CHAIN, queryReturnGoodsDetailjson, sign);
					String[] result = HttpConnect.httpClientGet(url);
								
					// Returns without reading the response if the fragment was destroyed during
					// the request.
					if (isDestroy){
						return rc;
					}
					
					logE("BasicFragment","queryReturnGoodsDetail urlStr = " + url);
											
					// result[0] holds the connection status, where 1 means success, and result[1]
					// holds the response body.
					int httpCode = Integer.valueOf(result[0]);
					if (httpCode != 1) {//联网失败
						rc.result = false;
						rc.mesg = submitFail + "："+"连接服务器失败。";
					} else {// 联网成功
						Bundle res = JsonParser.parseHttpRes(result[1]);
						int state = res.getInt("state");
						// Any state other than 1 is a server failure, and an empty server message
						// is replaced by a data-format note after the prefix. On success, mesg
						// carries the detail list as JSON array text for parseListJson.
						if (state != 1) {
							rc.result = false;
							rc.mesg = res.getString("mesg");
							rc.mesg = submitFail + "："+(rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
						} else {
							rc.mesg = res.getString("mesg");
							logE("BasicFragment","queryReturnGoodsDetail rc.mesg = " + rc.mesg);
						}
						res.clear();
					}
				}else {
					rc.result = false;
					rc.mesg = submitFail + "："+"数据解析异常。";
				}
					
				return rc;
	}
	
	/**
	 * Each element becomes one ContentValues with seven string fields, and the first element also
	 * supplies the header pay type and total. A JSONException, such as a missing key, stops
	 * parsing but keeps the elements already added to cache.
	 */
	private void parseListJson(String json) {
		if (!json.equals("")) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					JSONObject store = array.getJSONObject(i);
					ContentValues values = new ContentValues();
					if (i==0) {
						mPayType = ""+store.getString("so_paytype");
						mPayMoney = ""+store.getString("so_totalprice"); 
					}
					values.put("so_paytype", store.getString("so_paytype"));
					values.put("so_totalprice", store.getString("so_totalprice"));
					values.put("sd_sellamount", store.getString("sd_sellamount"));
					values.put("sd_prodname", store.getString("sd_prodname"));
					values.put("sd_prodcode", store.getString("sd_prodcode"));
					values.put("sd_prodsn", store.getString("sd_prodsn"));
					values.put("sd_unit", store.getString("sd_unit"));
					cache.add(values);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps pay codes 0 to 10 to their labels; any other integer keeps the cash label, and a
	 * non-numeric string throws NumberFormatException.
	 */
	public String Paytype(String num){
		int paytype = Integer.parseInt(num);
		String payInfo = "现金";
		switch (paytype) {
		case 0:
			payInfo = "现金";
			break;
		case 1:
			payInfo = "在线";
			break;
		case 2:
			payInfo = "会员储值卡";
			break;
		case 3:
			payInfo = "乐刷";
			break;
		case 4:
			payInfo = "混合收银";
			break;
		case 5:
			payInfo = "银行卡刷卡";
			break;
		case 6:
			payInfo = "微信扫码";
			break;
		case 7:
			payInfo = "支付宝扫码";
			break;
		case 8:
			payInfo = "微信刷卡";
			break;
		case 9:
			payInfo = "支付宝刷卡";
			break;
		case 10:
			payInfo = "会员";
			break;
		}
		return payInfo;
	}
	
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle params) {
			if (isDestroy) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!isDestroy) {
						ResultClass rc = new ResultClass();
						rc.result = true;
						switch (what) {
						case ASYNCTASK_KEY_GETLIST:
							// On the worker thread the network query, then the unit names, then
							// the parsing run in this order, so cache and mUnit are ready before
							// the UI step reads them.
							rc = querySales();
							queryUnit();
							if (rc.result) {
								parseListJson(rc.mesg);
							}
							break;
						default:
							break;
						}
						runOnUiThread(what, rc);
					}
				}

				private void runOnUiThread(final int what, final ResultClass rc) {
					if (isDestroy) {
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isDestroy) {
								removeLoading();
								switch (what) {
								case ASYNCTASK_KEY_GETLIST:
									hideProgress();
									if (mOrders == null) {
										mOrders = new ArrayList<ContentValues>();
									}
									// mOrders is cleared and refilled from cache, which querySales
									// renewed, so a failed or unparsed reply leaves the list
									// empty.
									if (mOrders.size() > 0) {
										mOrders.clear();
									}
									if (cache != null && cache.size() > 0) {
										mOrders.addAll(cache);
									}
									// A failed request shows its message, and a successful but
									// empty one shows the no-order string. Otherwise the list and
									// header are refreshed.
									if (!rc.result) {
										showTips(rc.mesg);
									} else if (mOrders == null || mOrders.size() <= 0) {
										showTips(getResources().getString(R.string.wholeSaleNew_no_order));
									} else {
										noOrderChange();
										initUi();
									}
									break;
								}
							}
						}
					});
				}
			}).start();
		}
	}
	
	// 常量
		private static final int DELAYRUN_WHAT_LIST = 0x01;
		/**
		 * Equal in value to DELAYRUN_WHAT_LIST but used separately: that one is a handler message
		 * code, this one selects the ThreadTask branch.
		 */
		private static final int ASYNCTASK_KEY_GETLIST = 0x01;//获取退货详情
		
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (mOrders != null) ? mOrders.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the recycled view unchanged once the fragment is destroyed.
			if (isDestroy || mOrders == null) {
				return convertView;
			}
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.returnsbill_item, null);
				holder.vName = (TextView) convertView.findViewById(R.id.returns_bill_name);
				holder.vNum = (TextView) convertView.findViewById(R.id.returns_bill_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The quantity is parsed from the sd_sellamount string and formatted with the
			// default-locale NumberFormat, which drops trailing zeros; in an English locale
			// "2.000" shows as 2 and "1.50" as 1.5.
			double count = Double.parseDouble((mOrders.get(position).
					getAsString("sd_sellamount")));
			
			NumberFormat nf = NumberFormat.getNumberInstance();
			//获取售卖单位
			String sd_unit = ""+mOrders.get(position).getAsString("sd_unit");
			String unitName = "";
			int unit = Integer.valueOf(sd_unit);
			// If mUnit is null or has no entry for this unit id, no suffix is added.
			if (mUnit != null && mUnit.containsKey(unit)) {
				unitName = mUnit.get(unit);
			}
			holder.vName.setText(""+mOrders.get(position).getAsString("sd_prodname"));
			holder.vNum.setText(nf.format(count)+unitName);
			
			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;
			public TextView vNum;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isDestroy || requestCode == -1 || data != null) {
			return;
		}
	}
	
	@Override
	public void onBackClick() {
		// Closes the soft keyboard, then finishes the activity with a slide-out exit animation.
		closeShoftInputMode();
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		
	}

	@Override
	public void onCloseClick() {
	}

	@Override
	public void onTitle() {
		TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		title.setText("退货详情");
	}

	@Override
	public String getClassName() {
		return "ReturnBill_Detil";
	}

	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy || bundle == null) {
			return;
		}
	}

}

/*
 * Shows the header and product lines of one whole order, looked up by the order id passed in the
 * fragment arguments. onActivityCreated binds the views, shows the progress layout and asks
 * setDelayMessage to send DELAYRUN_WHAT_QUERYORDER after 500 ms. mDelay answers that message by
 * starting a ThreadTask. The worker thread sends a signed querySaleIdInfo GET request and parses
 * the returned JSON array into mOrders and mDetail. It then hands control to the UI thread, which
 * hides the progress layout, fills the header fields and attaches or refreshes the product list.
 * mOrders and mDetail are written on the worker thread before the UI runnable is posted. isDestroy
 * is checked at each hop, so work that is still pending after onDestroy stops quietly.
 */
package com.solritro.food.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整单-订单详情页
 * 
 */
@SuppressLint("InflateParams")
public class WholeOrderDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	// 日志名称
	public static final String TAG = "WholeOrderDetail";
	// 订单号
	public static final String PARAMS_ORDERID = "com.solritro.food.pages.WholeOrderDetail.ORDERID";
	// Handler延时时间
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	// 延时线程，参数
	private static final int DELAYRUN_WHAT_QUERYORDER = 0;
	// 扫描页面扫描到条码时的返回码
	public static final int _RESULT_SCANNING_PRODCODE = 0x00;
	// 异步任务Key，查询订单信息
	private static final int ASYNCTASK_KEY_QUERYORDER = 0x00;

	/**
	 * Mutable public static width value; no code in this class reads it.
	 */
	public static int PAGE_WIDTH = 1075;

	// 订单号
	private String mOrderid;

	// 页面元素 start
	private RelativeLayout lProgress;
	private TextView vOrderid;
	private TextView vSalePerson;
	private TextView vPaytime;
	private TextView vPayfee;
	private TextView vMemberNo;
	private TextView vAddscore;
	private TextView vRemark;
	private ListView vProductList;
	private ListAdapter mAdater;
	// 页面元素 end

	private String moneySign = "";

	/**
	 * Order header keyed by so_* names, filled from the first element of the server array.
	 */
	private ContentValues mOrders = new ContentValues();
	/**
	 * One ContentValues per product line, keyed by sd_* names; the list adapter reads it directly.
	 */
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();

	/**
	 * Set only by destroy(); every handler, thread and adapter callback here checks it before
	 * touching views or state.
	 */
	private Boolean isDestroy = false;

	@SuppressLint("HandlerLeak")
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A delayed message that was queued before destroy() still arrives here and is
				// ignored.
				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_QUERYORDER:
						// The ThreadTask constructor starts the worker thread itself, so the
						// instance does not need to be kept.
						new ThreadTask(ASYNCTASK_KEY_QUERYORDER, null);
						break;
					default:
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.whole_order_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// The id is trimmed, and a null value becomes the text "null" rather than a null
		// reference.
		if (this.getArguments() != null && this.getArguments().containsKey(PARAMS_ORDERID)) {
			mOrderid = ("" + this.getArguments().getString(PARAMS_ORDERID)).trim();
		} else {
			// Setup below still runs; finishing the host activity only takes effect after this
			// callback returns.
			this.close();
		}
		
		// Handler延时工具初始化
		this.initDelay();
		// 初始化页面元素
		this.initView();

		// 展示Loading进度条
		this.showProgress();
		// 设置查询订单信息延时消息
		this.setQueryOrderDelayMessage();
	}

	/**
	 * 初始化页面元素
	 */
	private void initView() {
		lProgress = (RelativeLayout) this.getActivity().findViewById(R.id.orderDetail_progress);
		vOrderid = (TextView) this.getActivity().findViewById(R.id.orderDetail_orderid);
		vSalePerson = (TextView) this.getActivity().findViewById(R.id.orderDetail_saleperson);
		vPaytime = (TextView) this.getActivity().findViewById(R.id.orderDetail_paytime);
		vPayfee = (TextView) this.getActivity().findViewById(R.id.orderDetail_payfee);
		vMemberNo = (TextView) this.getActivity().findViewById(R.id.orderDetail_memberno);
		vAddscore=(TextView) this.getActivity().findViewById(R.id.orderDetail_addscore);
		vRemark=(TextView) this.getActivity().findViewById(R.id.orderDetail_remark);
		vProductList = (ListView) this.getActivity().findViewById(R.id.orderDetail_product_list);

		// Currency prefix used for the header fee and for every price column in the list.
		moneySign = this.getResources().getString(R.string.tv_money_sign);
		this.onTitle();
	}

	/**
	 * 展示Loading进度条
	 */
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vProductList.setVisibility(View.GONE);
	}

	/**
	 * 隐藏Loading进度条
	 */
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		vProductList.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置查询订单信息延时消息
	 */
	private void setQueryOrderDelayMessage() {
		// Starts the whole load sequence; without this message nothing is ever queried.
		this.setDelayMessage(DELAYRUN_WHAT_QUERYORDER, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * 使用java正则表达式去掉多余的.与0
	 * 
	 * @param s
	 * @return
	 */
	public static String subZeroAndDot(String s) {
		// Strips only when a dot appears after the first character, so "100" is left alone.
		// "12.500" becomes "12.5" and "12.000" becomes "12." and then "12", while ".50" is
		// unchanged because its dot is at index 0.
		if (s.indexOf(".") > 0) {
			s = s.replaceAll("0+?$", "");// 去掉多余的0
			s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉
		}
		return s;
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * 设置商品列表信息
	 */
	private void setListAdapter() {
		if (!isDestroy) {
			// The adapter is created once and bound to the list; later loads only notify it,
			// because it reads mDetail live.
			if (mAdater == null) {
				mAdater = new ListAdapter(this.getActivity());
				vProductList.setAdapter(mAdater);
			} else {
				mAdater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 设置订单信息
	 */
	private void initOrder() {
		if (!isDestroy) {
			if (mOrders != null && mOrders.size() > 0 && mOrders.getAsDouble("so_totalprice") != null) {
				// Unboxing throws if so_totalprice is absent; a parse error can leave mOrders
				// filled without it, so the header is only set when it is present.
				double orderfee = mOrders.getAsDouble("so_totalprice");
				vOrderid.setText("" + mOrderid);
				vSalePerson.setText("" + mOrders.getAsString("so_salesperson"));
				if (mOrders.containsKey("so_paytime") && mOrders.getAsString("so_paytime") != null
						&& ! "0000-00-00 00:00:00".equals(mOrders.getAsString("so_paytime"))) {
					vPaytime.setText("" + mOrders.getAsString("so_paytime"));
				} else {
					vPaytime.setText("--");
				}
				
				vPayfee.setText(moneySign + formatDouble(orderfee));
				// Concatenating a null member number yields the text "null", which the next check
				// treats as no member.
				String member = ("" + mOrders.getAsString("so_member")).trim();
				if(member.equals("null")) {
					member="";
				}
				vMemberNo.setText(member.equals("") ? "--" : member);
				
				// The points shown are the order fee truncated to an integer, for example 35.8
				// gives 35, and only when a member number is present.
				vAddscore.setText(member.length() == 0 ? "--" :  "" + (int) orderfee);
				
				String remark="" + mOrders.getAsString("so_remark");
				vRemark.setText(remark.equals("") ? "--" : remark);
			}
		}
	}

	/**
	 * 查询订单列表信息
	 * 
	 * @return
	 */
	private ResultClass queryOrder() {
		// Starts as success; only a JSON build error, a connection failure or a server state other
		// than 1 flips it to false. On success, mesg carries the payload that parseListJson reads
		// as a JSON array.
		ResultClass rc = new ResultClass();
		rc.result = true;
		String submitFail = "获取订单信息失败";
		String json = null;
		Bundle loginInfo = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(WholeOrderDetail.this.getActivity());
		String versionname = Function.getVersionName(WholeOrderDetail.this.getActivity());
		try {
			// The version is sent as "<versionCode>_<versionName>".
			jsonObject.put("APPVERSION", versioncode + "_" + versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", loginInfo.getString("user"));
			jsonObject.put("DEVICEID", loginInfo.getString("deviceid"));
			jsonObject.put("OS_MERCHANTID", loginInfo.getInt("merchantid"));
			jsonObject.put("OS_STOREID", loginInfo.getInt("storeid"));
			jsonObject.put("OS_ORDERID", mOrderid);
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			Log.e(TAG, "querySaleIdInfo JSONException");
		} catch (NullPointerException np) {
			System.out.println("querySaleIdInfo->NullPointerException " + np.getMessage());
			json = null;
		} catch (IllegalStateException is) {
			System.out.println("querySaleIdInfo->IllegalStateException " + is.getMessage());
			json = null;
		}

		this.logE(TAG, "querySaleIdInfo json = " + json);

		if (json != null) {
			String act = "querySaleIdInfo";
			// The signature is computed over the raw JSON before URL-encoding, so these two steps
			// must stay in this order.
			String sign = Function.getSign(act, json);
			try {
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			this.logE(TAG, "querySaleIdInfo urlStr = " + urlStr);

			String[] result = HttpConnect.httpClientGet(urlStr);
			this.logE(TAG, "querySaleIdInfo result = " + Arrays.toString(result));

			if (!isDestroy) {
				// The first array element is the connection status, where "1" means a reply
				// arrived; the second is the response body.
				if (Integer.valueOf(result[0]) != 1) {
					rc.result = false;
					rc.mesg = submitFail + "：连接服务器失败。";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					// state 1 means success; on failure, an empty server message is replaced by a
					// generic data-format note.
					if (state != 1) {
						rc.result = false;
						rc.mesg = http.getString("mesg");
						rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? ",数据格式错误" : rc.mesg);
					} else {
						this.logE(TAG, "querySaleIdInfo mesg = " + http.getString("mesg"));
						rc.mesg = http.getString("mesg");
					}
					http.clear();
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：数据解析异常。";
		}
		return rc;
	}

	/**
	 * 解析订单信息
	 * 
	 * @param json
	 */
	private void parseListJson(String json) {
		try {
			// Both collections are reset before parsing, so a reload never merges with earlier
			// data.
			if (mOrders == null) {
				mOrders = new ContentValues();
			} else {
				mOrders.clear();
			}
			if (mDetail == null) {
				mDetail = new ArrayList<ContentValues>();
			} else {
				mDetail.clear();
			}
			JSONArray jsonArr = new JSONArray(json);
			Log.d("vcxdsfsdf", jsonArr + "");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);

				// Only the first element fills the header; every element, including the first,
				// also adds one product row.
				if (mOrders.size() == 0) {
					mOrders.put("so_orderid", mOrderid);
					mOrders.put("so_salesperson", jsonObj.getString("salesperson"));
					String totalprice = jsonObj.getString("totalprice");
					// Prices that fail validation are stored as 0.0 instead of being parsed.
					if (ValidData.validPrice(totalprice)) {
						mOrders.put("so_totalprice", Double.valueOf(totalprice));
					} else {
						mOrders.put("so_totalprice", Double.valueOf(0));
					}
					mOrders.put("so_paytime", jsonObj.getString("paysuctime"));
					mOrders.put("so_member", jsonObj.getString("member"));
					if(jsonObj.has("remark")) {
						mOrders.put("so_remark", jsonObj.getString("remark"));
					} else {
						mOrders.put("so_remark", "");
					}
				}
				ContentValues cv = new ContentValues();
				cv.put("sd_prodname", jsonObj.getString("sd_prodname"));
				cv.put("sd_prodcode", jsonObj.getString("sd_prodcode"));
				cv.put("sd_prodsn", jsonObj.getString("sd_prodsn"));
				String costprice = jsonObj.getString("sd_costprice");
				if (ValidData.validPrice(costprice)) {
					cv.put("sd_costprice", Double.valueOf(costprice));
				} else {
					cv.put("sd_costprice", Double.valueOf(0));
				}
				String sellprice = jsonObj.getString("sd_sellprice");
				if (ValidData.validPrice(sellprice)) {
					cv.put("sd_sellprice", Double.valueOf(sellprice));
				} else {
					cv.put("sd_sellprice", Double.valueOf(0));
				}
				String wholeprice = jsonObj.getString("sd_wholeprice");
				if (ValidData.validPrice(wholeprice)) {
					cv.put("sd_wholeprice", Double.valueOf(wholeprice));
				} else {
					cv.put("sd_wholeprice", Double.valueOf(0));
				}
				String wholeamount = jsonObj.getString("sd_wholeamount");
				if (ValidData.validAmount(wholeamount)) {
					cv.put("sd_wholeamount", Double.valueOf(wholeamount));
				} else {
					// A failed amount is stored as an Integer 0; ContentValues.getAsDouble still
					// converts it, so the adapter can read either type.
					cv.put("sd_wholeamount", Integer.valueOf(0));
				}
				String paidprice = jsonObj.getString("sd_paidprice");
				if (ValidData.validPrice(paidprice)) {
					cv.put("sd_paidprice", Double.valueOf(paidprice));
				} else {
					cv.put("sd_paidprice", Double.valueOf(0));
				}
				String discount = jsonObj.getString("sd_discount");
				if (ValidData.validPrice(discount)) {
					cv.put("sd_discount", Double.valueOf(discount));
				} else {
					cv.put("sd_discount", Double.valueOf(0));
				}
				String amount = jsonObj.getString("sd_amount");
				if (ValidData.validAmount(amount)) {
					// The server field sd_amount is stored under sd_sellamount, which is the key
					// that getView reads as the quantity.
					cv.put("sd_sellamount", Double.valueOf(amount));
				} else {
					cv.put("sd_sellamount", Integer.valueOf(0));
				}
				mDetail.add(cv);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if (!isDestroy) {
			// 返回扫描产品
			if (resCode == _RESULT_SCANNING_PRODCODE) {

			}
		}
	}

	/**
	 * Renders mDetail rows; getItem and getItemId carry no data, so list clicks cannot rely on
	 * them.
	 */
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mDetail != null ? mDetail.size() : 0;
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
			if (!isDestroy) {
				ViewHolder holder = null;
				if (mDetail != null) {
					// Standard holder pattern: a new row is inflated and its views are cached in
					// the tag, while a recycled row reuses that tag.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.order_detail_item, null);

						holder.vProdcode = (TextView) convertView.findViewById(R.id.orderDetailItem_prodcode);
						holder.vProdname = (TextView) convertView.findViewById(R.id.orderDetailItem_prodname);
						holder.vCount = (TextView) convertView.findViewById(R.id.orderDetailItem_count);
						holder.vFixprice = (TextView) convertView.findViewById(R.id.orderDetialItem_fixprice);
						holder.vWholeprice = (TextView) convertView.findViewById(R.id.orderDetailItem_wholeprice);
						holder.vAccount = (TextView) convertView.findViewById(R.id.orderDetailItem_account);

						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					String prodcode = ("" + mDetail.get(position).getAsString("sd_prodcode")).trim();
					String prodname = mDetail.get(position).getAsString("sd_prodname").trim();
					double count = mDetail.get(position).getAsDouble("sd_sellamount");
					double fixprice = mDetail.get(position).getAsDouble("sd_sellprice");
					double wholeprice = mDetail.get(position).getAsDouble("sd_wholeprice");
					// The line amount is quantity times whole price, rounded by doubleRound; for
					// example, 3 × 12.5 gives 37.5.
					double account = doubleRound(count * wholeprice);

					holder.vProdcode.setText(getCharSequenceUnNull(prodcode, holder.vProdcode));
					holder.vProdname.setText("" + prodname);
					holder.vCount.setText(getCharSequenceUnNull(Function.getFormatAmount(count), holder.vCount));
					holder.vFixprice.setText(getCharSequenceUnNull(moneySign + formatDouble(fixprice),
							holder.vFixprice));
					holder.vWholeprice.setText(getCharSequenceUnNull(moneySign + formatDouble(wholeprice),
							holder.vWholeprice));
					holder.vAccount.setText(getCharSequenceUnNull(moneySign + formatDouble(account), holder.vAccount));
				}
			}
			return convertView;
		}

		public final class ViewHolder {
			public TextView vProdcode;
			public TextView vProdname;
			public TextView vCount;
			public TextView vFixprice;
			public TextView vWholeprice;
			public TextView vAccount;
		}
	}

	/**
	 * Dropping mDelay does not remove messages that are already queued; the isDestroy flag is what
	 * makes them do nothing.
	 */
	private void destroy() {
		this.isDestroy = true;
		mDelay = null;
	}

	public void onDestroy() {
		this.destroy();
		super.onDestroy();
		// 回收内存空间
		System.gc();
	}

	/**
	 * 关闭当前页面
	 */
	private void close() {
		// Finishes the host activity with a slide-out to the right, and does nothing once the
		// fragment is destroyed.
		if (!isDestroy) {
			this.getActivity().finish();
			this.getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	@Override
	public void onBackClick() {
		this.close();
	}

	@Override
	public void onConfirmClick() {

	}

	@Override
	public void onFinishClick() {

	}

	@Override
	public void onCloseClick() {
		this.close();
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			// Writes the page title into the shared top bar view that the host activity supplies.
			TextView vCenter = (TextView) this.getActivity().findViewById(R.id.windowTop_center);
			vCenter.setText(this.getActivity().getResources().getString(R.string.orderDetail_title));
		}
	}

	@Override
	public void setResults(Bundle b) {
		
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * 执行异步任务类<br>
	 * 接收两个参数：int--用于区分本次请求，调用请求本类的标记符号<br>
	 * Bundle--请求的参数
	 */
	private class ThreadTask {
		/**
		 * args is accepted but not read; only what selects the work, and unknown keys just post an
		 * empty success result to the UI thread.
		 */
		public ThreadTask(final int what, final Bundle args) {
			if (!isDestroy) {
				new Thread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch (what) {
							case ASYNCTASK_KEY_QUERYORDER:
								rc = queryOrder();
								// Parsing runs only on success, so on failure mOrders keeps
								// whatever it held before.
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
				}).start();
			}
		}

		/**
		 * Hides the loading state whether or not the query succeeded; the header and list are
		 * filled only when it succeeded and a header was parsed.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!isDestroy) {
							removeLoading();
							hideProgress();
							switch (what) {
							case ASYNCTASK_KEY_QUERYORDER:
								if (rc.result && mOrders != null && mOrders.size() > 0) {
									initOrder();
									setListAdapter();
								}
								break;
							default:
								break;
							}
						}
					}
				});
			}
		}
	}
}

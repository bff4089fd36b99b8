/*
 * Runs a purchase (restock) screen whose line items live in the static PRODUCT_MAP, keyed by
 * string, with each value holding pd_* and pp_* columns. The list, the running total and the
 * finish button are all redrawn from that map whenever it changes. Items are added or edited in a
 * separate window, which reports back through onActivityResult. A batch number is loaded on a
 * background thread from a per-merchant, per-store preference cache or from the server, and is
 * kept in the buy-number view's tag. Finishing sends every item as one signed JSON request and
 * then marks the priced products in the local database. Each background step checks isDestroy
 * before touching views, and leaving the page while items remain asks the user to confirm before
 * the map is cleared.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.OnLeftMenuListener;
import com.solritro.food.pages.lib.PageFunction;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductDetail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends BasicFragment implements Interface.OnFrgmentDestroyTrigger{
	private Button vNew,vFinish;
	private ImageButton vDefaultPic,vTakePic;
	private TextView vBuyno,vPurchasAccount;
	private ListView vList;
	
	/**
	 * Static, so entries outlive any one fragment instance. Nothing in this class adds entries; it
	 * only reads, removes and clears them, and cancelPurchase empties it.
	 */
	public static Map<String,ContentValues> PRODUCT_MAP = null; //采购商品集合
	public ArrayList<String> history_ImageNames = new ArrayList<String>();
	
	private static final String TAG = "Purchase";
	public final static String SP_KEY_BUYNO = "com.solritro.food.pages.SP_KEY_BUYNO";
	
	/**
	 * Request codes for startActivityForResult. Edits also come back as _PURCHASE_NEW because
	 * newOrEditPurchase always uses that code, so _PURCHASE_EDIT is never matched in
	 * onActivityResult.
	 */
	public static final int _PURCHASE_NEW = 1; //新增采购请求码
	public static final int _PURCHASE_EDIT = 2; //编辑采购请求码
	public static final int _TAKE_PHOTO = 3; //进入拍照界面请求码
	
	/**
	 * Static list that cancelPurchase clears together with PRODUCT_MAP.
	 */
	public static ArrayList<String> imageNames = new ArrayList<String>();
	/**
	 * mPicName is the file name returned by SelectPhoto; mProductImg is
	 * PictureInfo.getPictureSrc() + "/" + mPicName, the path decoded by showDefaultPic.
	 */
	private String mProductImg,mPicName;
	
	private ListAdapter mAdater;
	private PurchaseTab mPurchaseTab;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {                                                                        
		super.onActivityCreated(savedInstanceState); 
		// Reset here so the background callbacks started below are allowed to update the views.
		isDestroy = false;
		initView();
		
		// Lets Main route navigation through OnFrgmentDestroy, so leaving with items pending can
		// be confirmed first.
		if(getActivity() instanceof Main){
    		((Main)getActivity()).setFrgmentDestroyTrigger(this);
    	}
		
		mPurchaseTab = new PurchaseTab(getActivity(),PurchaseTab.TAB_PURCHASE);
		mPurchaseTab.setFrgmentDestroyTrigger(this);
		mPurchaseTab.setLayout((RelativeLayout)getActivity().findViewById(R.id.purchase_tabs));
		mPurchaseTab.load();
		// Called after initView because its UI callback writes to vBuyno.
		setBuyNo();
	}
	
	private void initView(){
		vPurchasAccount = (TextView)getActivity().findViewById(R.id.purchase_totalfee);
		vBuyno =  (TextView)getActivity().findViewById(R.id.purchase_buyno);
		vNew =  (Button)getActivity().findViewById(R.id.purchase_new);
		vFinish =  (Button)getActivity().findViewById(R.id.purchase_finish);
		vDefaultPic = (ImageButton)getActivity().findViewById(R.id.purchase_pic);
		vTakePic = (ImageButton)getActivity().findViewById(R.id.purchase_takepic);
		vList = (ListView)getActivity().findViewById(R.id.purchase_list);
		
		// The total is drawn from whatever PRODUCT_MAP already holds, since the static map can
		// still have items when the view is created again.
		setPurchaseAccount();
		
		vNew.setOnClickListener(new Clicks());
		vFinish.setOnClickListener(new Clicks());
		// Finish starts disabled; initFinishButton enables it only once the map has items.
		vFinish.setClickable(false);
		vTakePic.setOnClickListener(new Clicks());
		vDefaultPic.setOnClickListener(new Clicks());
	}
	
	/**
	 * Does nothing when the user is not logged in. On success the batch number goes into both the
	 * tag, which clickFinish and startNew read, and the visible text; on failure a tip shows the
	 * message instead.
	 */
	private void setBuyNo(){
		if(UserAuth.validLogin()){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(isDestroy || getActivity() == null){
						return;
					}
					final ResultClass rc = getBuyNoFromNetwork();
					
					// The network call can outlast the fragment, so isDestroy is checked again
					// before posting to the UI thread and once more inside the UI runnable.
					if(isDestroy){
						return;
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!isDestroy){
								if(rc.result){
									vBuyno.setTag(rc.mesg);
									vBuyno.setText(rc.mesg);
								}else{
									showTips(rc.mesg);
								}
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * A cached value is reused only when it begins with the string Function.getDateTime(2, null)
	 * returns for now, so a number cached on another day forces a new request. Otherwise result[0]
	 * of "1" means the connection worked, and result[1] is parsed into a Bundle whose state of 1
	 * means success. Only a successful number is written back to the cache.
	 */
	private ResultClass getBuyNoFromNetwork(){
		ResultClass rc = new ResultClass();
		rc.result = true; rc.mesg = "获取批次号成功";
		String str = getBuyNoShare(); 
		String sdate = Function.getDateTime(2, null);
		if(str !=null && (str.indexOf(sdate) == 0)){
			rc.mesg = str; 
		}else{
			if(isDestroy || getActivity() == null){
				rc.result = false; rc.mesg = "获取批次号失败";
			}else{
				String[] result = PageFunction.getOrderNo(getActivity().getApplicationContext(), "");
				if(result != null){
					if(!isDestroy && getActivity() != null){
						int state = Integer.valueOf(result[0]).intValue();
						if(state == 1){
							Bundle b = JsonParser.parseHttpRes(result[1]);
							state = b.getInt("state");
							if(state == 1){
								rc.mesg = b.getString("mesg");
								setBuyNoShare(rc.mesg,false);
							}else{
								rc.result = false; 
								rc.mesg = b.getString("mesg");
								// A blank server message is replaced with a default so the tip is
								// never empty.
								rc.mesg = rc.mesg.equals("") ? "获取批次号失败,数据格式错误.":rc.mesg;
							}
						}else{
							rc.result = false; rc.mesg = "获取批次号失败(连接失败)";
						}
					}else{
						rc.result = false; rc.mesg = "获取批次号失败";
					}
				}else{
					rc.result = false; rc.mesg = "获取批次号失败(数据解析异常)";
				}
			}
		}
		return rc;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The key is SP_KEY_BUYNO + "_" + merchantid + "_" + storeid; merchant 12 and store 3, for
	 * example, give the key ending "_12_3". An empty string is refused unless isRemove is true,
	 * which is how confirmNew overwrites the cache with "" after a purchase.
	 */
	private Boolean setBuyNoShare(String str,Boolean isRemove){
		Boolean b = false;
		if(!isDestroy && getActivity() != null){
			if(!isRemove && str.equals("")){
				return false;
			}
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle loginInfo = UserAuth.getLoginInfo();
			String key = SP_KEY_BUYNO+"_"+loginInfo.getInt("merchantid")+"_"+loginInfo.getInt("storeid");
			b = sp.insert(key, str);
		}
		return b;
	}
	/**
	 * Returns "" when detached, otherwise the stored value, or null if none was stored;
	 * getBuyNoFromNetwork handles both.
	 */
	private String getBuyNoShare(){
		String str = "";
		if(!isDestroy && getActivity() != null){
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			Bundle b = UserAuth.getLoginInfo();
			String key = SP_KEY_BUYNO+"_"+b.getInt("merchantid")+"_"+b.getInt("storeid");
			str = sp.read(key, null);
		}
		return str;
	}
	
	/**
	 * The adapter is created once; later calls only notify, because the adapter reads PRODUCT_MAP
	 * directly.
	 */
	private void setListAdapter(){
		if(!isDestroy){
			if(mAdater == null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Both a null map and an empty map leave the button disabled.
	 */
	private void initFinishButton(){
		int size = 0;
		if(PRODUCT_MAP != null && PRODUCT_MAP.size() > 0){
			size = PRODUCT_MAP.size();
		}
		if(size > 0){
			setRedBtnClickable(vFinish, true);
		}else{
			setRedBtnClickable(vFinish, false);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request code of 0 is ignored before the switch.
		if(requestCode == 0){
			return;
		}
		switch (requestCode) {
		case _TAKE_PHOTO://拍照完成后获得图片名称
			if(resultCode == Activity.RESULT_OK ){
				// Both fields are cleared first, so a result without PHOTO_PATH leaves mProductImg
				// null and showDefaultPic leaves the current picture untouched.
				mPicName = null;mProductImg = null;
				mPicName = data.getStringExtra(SelectPhoto.PHOTO_PATH);
				if(mPicName != null && mPicName.length() != 0){
					mProductImg = PictureInfo.getPictureSrc()+"/"+mPicName;
					showDefaultPic();
				}
			}
			break;
		 case _PURCHASE_NEW: 
			 if(requestCode != 0){
				// The item window may have changed PRODUCT_MAP, so the picture, finish button,
				// list and total are all refreshed together.
				showDefaultPic();
				initFinishButton();
				setListAdapter();
				setPurchaseAccount();
			 }
			break;
		default:
			break;
		}
	}
	
	/**
	 * The thumbnail defaults to getPixels(70) on each side, replaced by the button's measured
	 * width or height once it has been laid out. A null result hides the button. Runtime
	 * exceptions are caught and printed, so a bad file only leaves the picture as it was.
	 */
	private void showDefaultPic(){
		try{
			if(mProductImg != null && mProductImg.length() > 0){
				int width = getPixels(70);
				int height = getPixels(70);
				
				if(vDefaultPic.getWidth() > 0){
					width = vDefaultPic.getWidth();
				}
				if(vDefaultPic.getHeight() > 0){
					height = vDefaultPic.getHeight();
				}
				
				Bitmap bm = BitmapFactory.decodeFile(mProductImg);
				bm = ThumbnailUtils.extractThumbnail(bm, width, height);
				if(bm != null){
					vDefaultPic.setImageBitmap(bm);
					vDefaultPic.setVisibility(View.VISIBLE);
				}else{
					vDefaultPic.setVisibility(View.GONE);
				}
			}
		}catch(RuntimeException re){re.printStackTrace();}
	}
	
	/**
	 * Total = sum of pp_buyprice × pp_buyamount over all items, using DoubleMethod for the
	 * arithmetic and formatted to two decimals. For example, 2.5 × 4 plus 1.2 × 3 gives 10 + 3.6,
	 * shown as "13.60"; an empty map shows "0.00".
	 */
	private void setPurchaseAccount(){
		if(!isDestroy){
			double account = 0.00;
			if(PRODUCT_MAP != null && PRODUCT_MAP.size() > 0){
				String[] prodcode = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
				ContentValues cv;
				for(int i = 0; i < prodcode.length; i++){
					cv = PRODUCT_MAP.get(prodcode[i]);
					double buyprice = cv.getAsDouble("pp_buyprice");
					double buyCount = cv.getAsDouble("pp_buyamount");
					account = DoubleMethod.add(account, DoubleMethod.mul(buyprice, buyCount));
				}
			}
			vPurchasAccount.setText(new DecimalFormat("0.00").format(account));
		}
	}
	
	/**
	 * getCount snapshots the map's keys into nameKeys, and getView indexes that array by position,
	 * so rows follow the map's key order. A change to the map is only seen after the next
	 * getCount.
	 */
	public class ListAdapter extends BaseAdapter{
		private Context mContext ;
		private LayoutInflater mInflater;
		private String[] nameKeys;
		private String mMoneySign = "";
		
		public ListAdapter(Context mContext) {
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			mMoneySign = getActivity().getResources().getString(R.string.tv_money_sign);
		}

		@Override
		public int getCount() {
			int size = 0;
			if(PRODUCT_MAP != null && PRODUCT_MAP.size() > 0){
				nameKeys = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
				size = PRODUCT_MAP.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified by their map key, which is stored on the remove button, so
			// getItem and getItemId are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// When detached, or before getCount has filled nameKeys, convertView is returned as
			// passed, without binding.
			if(!isDestroy && PRODUCT_MAP != null && nameKeys != null){
				ViewHolder holder;
				if(convertView == null){
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.purchase_item, null);
					
					holder.vProdcode = (TextView)convertView.findViewById(R.id.purchaseItem_prodcode);
					holder.vStorename = (TextView)convertView.findViewById(R.id.purchaseItem_storename);
					holder.vProdname = (TextView)convertView.findViewById(R.id.purchaseItem_prodname);
					holder.vBuyprice = (TextView)convertView.findViewById(R.id.purchaseItem_buyprice);
					holder.vCount = (TextView)convertView.findViewById(R.id.purchaseItem_count);
					holder.vRemove = (Button)convertView.findViewById(R.id.purchaseItem_remove);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder)convertView.getTag();
				}
				try{
					final String nameKey = nameKeys[position];
					if(PRODUCT_MAP.containsKey(nameKey)){
						ContentValues cv = PRODUCT_MAP.get(nameKey);
						
						Bundle b =  UserAuth.getLoginInfo();
						// Concatenating with "" turns a missing column into the text "null" rather
						// than a null reference; these values are also captured for the edit
						// click.
						final String prodcode = "" + cv.getAsString("pd_prodcode");
						final String prodsn = "" + cv.getAsString("pd_prodsn");
						final String prodname = "" + cv.getAsString("pd_prodname");
						holder.vProdcode.setText(getCharSequenceUnNull(prodcode,holder.vProdcode));
						holder.vStorename.setText(""+b.getString("storename"));
						holder.vProdname.setText(prodname);
						
						holder.vBuyprice.setText(mMoneySign+" "+new DecimalFormat("0.00").format(cv.getAsDouble("pp_buyprice")));
						holder.vCount.setText(Function.getFormatAmount(cv.getAsDouble("pp_buyamount")));
						// The key rides on the button's tag so the click handler reads it from the
						// view it receives, not from a recycled position.
						holder.vRemove.setTag(nameKey);
						holder.vRemove.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								final String key = v.getTag() != null ? (String)v.getTag() : "";
								// Removal happens only after the prompt is confirmed; then the
								// button, list and total are redrawn from the smaller map.
								mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(getResources().getString(R.string.confirm), 
										new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(!key.equals("") && PRODUCT_MAP.containsKey(key)){
											PRODUCT_MAP.remove(key);
										}
										initFinishButton();
										setListAdapter();
										setPurchaseAccount();
									}
								}).setCloseButton(getResources().getString(R.string.cancel), null).
								setText("请确认是否要删除采购?").show();
							}
						});
						((View)holder.vProdcode.getParent()).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(isDestroy || getActivity() == null){
									return;
								}
								newOrEditPurchase(prodcode, prodsn, prodname);
							}
						});
					}
				}catch(NullPointerException np){
					System.out.println("getView->NullPointerException "+np.getMessage());
				}catch (IllegalStateException is) {
					System.out.println("getView->IllegalStateException "+is.getMessage());
				}
			}
			return convertView;
		}
		public final class ViewHolder{
			public TextView vProdcode,vStorename,vProdname,vBuyprice,vCount;
			public Button vRemove;
		}
	}
	
	/**
	 * Each click first calls UserAuth.validToLogin. Tapping the picture views it if a photo
	 * exists, and otherwise starts a new photo, just as the take-picture button does.
	 */
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy){
				return;
			}
			UserAuth.validToLogin(getActivity());
			switch (v.getId()) {
			case R.id.purchase_new:
				newOrEditPurchase(null, null, null);
				break;
			case R.id.purchase_finish:
				clickFinish(true);
				break;
			case R.id.purchase_takepic:
				takePhoto();
				break;
			case R.id.purchase_pic:
				if(mProductImg != null && mProductImg.length() > 0){
					viewPhoto();
				}else{
					takePhoto();
				}
				break;

			default:
				break;
			}
			
		}
	}
	
	/**
	 * Clears the shared map and imageNames, then redraws from the empty map and hides the picture.
	 * onDestroyView calls this, so closing the view discards the pending purchase.
	 */
	private void cancelPurchase(){
		if(PRODUCT_MAP != null){
			PRODUCT_MAP.clear();
		}
		setListAdapter();
		setPurchaseAccount();
		initFinishButton();
		vDefaultPic.setVisibility(View.GONE);
		if(imageNames != null){
			imageNames.clear();
		}
	}
	
	/**
	 * Opens WindowActivity hosting "PurchaseNew". EDIT parameters are added only when both
	 * prodcode and prodsn are non-null; otherwise the window opens with no parameter bundle.
	 */
	private void newOrEditPurchase(String prodcode,String prodsn,String prodname){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("com.solritro.food.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if( prodcode != null && prodsn != null){
			bundle.putString("com.solritro.food.pages.PurchaseNew.PARAMETER_ACTION", "EDIT");
			bundle.putString("com.solritro.food.pages.PurchaseNew.PARAMETER_PRODCODE", prodcode);
			bundle.putString("com.solritro.food.pages.PurchaseNew.PARAMETER_PRODSN", prodsn);
			bundle.putString("com.solritro.food.pages.PurchaseNew.PARAMETER_PRODNAME", prodname);
			intent.putExtra("com.solritro.food.pages.WindowActivity.PARAMETER", bundle);
        }
		startActivityForResult(intent, _PURCHASE_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * Opens a helper from getDh, updates the row matching both prodcode and prodsn, logs the
	 * result and releases the helper with dbDestory.
	 */
	private void updateProduct(String prodcode,String prodsn,ContentValues cv){
    	DatabaseHelper dh = getDh();
		
		Boolean b = ProductDetail.updateByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn, cv);
		Log.e(TAG, "updateProduct updateRs = "+b);
		dbDestory(dh);
	}
	
	/**
	 * For each queued product, writes pd_fixprice = 1, the user, the sell price and the discount
	 * converted by getPercentToDouble, then empties the list. startNew calls it only after the
	 * server accepted the purchase.
	 */
	private void fixPrice(List<ContentValues> update){
		if(isDestroy || update == null){
			return;
		}
		for(int i = 0; i < update.size(); i++){
			String prodcode = update.get(i).getAsString("pd_prodcode");
			String prodsn = update.get(i).getAsString("pd_prodsn");
			ContentValues cv = new ContentValues();
			cv.put("pd_fixprice",1);
			cv.put("pd_fixuser", update.get(i).getAsString("pd_fixuser"));
			cv.put("pd_sellprice", update.get(i).getAsDouble("pd_sellprice"));
			cv.put("pd_discount", (double)getPercentToDouble(update.get(i).getAsInteger("pd_discount")+""));
			updateProduct(prodcode,prodsn,cv);
			cv.clear();
		}
		update.clear();
	}
	
	/**
	 * Runs on confirmNew's worker thread. It builds a header object plus a PRODUCT array from
	 * PRODUCT_MAP, signs the raw JSON with act "addRestock", URL-encodes it and sends a GET.
	 * rc.hadFixNum counts the products that end up priced.
	 */
	private ResultClass startNew(){
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = getResources().getString(R.string.barcodeSetting_Prompt_complete);
		
		Bundle b =  UserAuth.getLoginInfo();
		
		List<ContentValues> update = new ArrayList<ContentValues>();
		
		JSONObject jsonObject=new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		String json = null;
		try {
			jsonObject.put("APPVERSION", versioncode+"_"+versionname);
			jsonObject.put("APPOS", "android_pad_food");
			jsonObject.put("OPER", b.getString("user"));
			jsonObject.put("DEVICEID", b.getString("deviceid"));
			jsonObject.put("PP_MERCHANTID", b.getInt("merchantid"));
			jsonObject.put("PP_STOREID", b.getInt("storeid"));
			// Reads the batch number from the tag set by setBuyNo; clickFinish refuses to continue
			// when it is missing.
			jsonObject.put("PP_BUYNO", vBuyno.getTag()+"");

			if(PRODUCT_MAP != null && PRODUCT_MAP.size() > 0){
				String[] prodcodes = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
				JSONArray arr = new JSONArray();
				for(int i = 0; i < prodcodes.length; i++){
					ContentValues cv = PRODUCT_MAP.get(prodcodes[i]);
					JSONObject prodJson = new JSONObject();
					prodJson.put("PP_PRODCODE", cv.getAsString("pd_prodcode")+"");
					prodJson.put("PP_PRODSN", cv.getAsString("pd_prodsn")+"");
					prodJson.put("PP_PRODNAME", cv.getAsString("pd_prodname")+"");
					prodJson.put("PP_BUYAMOUNT", cv.getAsDouble("pp_buyamount"));
					prodJson.put("PP_BUYPRICE", cv.getAsDouble("pp_buyprice"));
					// A negative pd_sellprice is sent as an empty string rather than as a number.
					if(cv.getAsDouble("pd_sellprice") < 0){
						prodJson.put("PP_SELLPRICE", "");
					}else{
						prodJson.put("PP_SELLPRICE", cv.getAsDouble("pd_sellprice"));
					}
					
					String dt = cv.getAsString("pp_buydate");
					String ndt = Function.getDateTime(0, null);
					String ndt5 = Function.getDateTime(5, null);
					
					
					// An empty pp_buydate becomes the first ten characters of getDateTime(0) plus
					// getDateTime(5). Otherwise the stored value must have at least ten
					// characters: characters 0–3, 5–6 and 8–9 are joined with hyphens, so any
					// separator at positions 4 and 7 becomes "-", and getDateTime(5) is appended.
					if(dt.length() == 0){
						dt = ndt.substring(0,10)+" "+ndt5;
					}else{
						dt = dt.substring(0,4)+"-"+dt.substring(5,7)+"-"+dt.substring(8,10);
						dt = dt+" "+ndt5;
					}
					
					prodJson.put("PP_BUYDATE", dt);
					prodJson.put("PP_PRODUNIT", cv.getAsInteger("pd_unit"));
					// Unboxing requires pd_discount to be present; a null Integer throws a
					// NullPointerException, which is caught below and leaves json null.
					int discount = cv.getAsInteger("pd_discount");
					prodJson.put("PP_DISCOUNT", getPercentToDouble(discount+""));
					prodJson.put("PP_SUPPLIER", cv.getAsString("pp_supplier")+"");
					prodJson.put("PP_WAREHOUSE", cv.getAsInteger("location"));
					
					prodJson.put("PP_PRODATTR1", cv.getAsInteger("pb_attrid1"));
					prodJson.put("PP_PRODATTR2", cv.getAsInteger("pb_attrid2"));
					prodJson.put("PP_PRODATTR3", cv.getAsInteger("pb_attrid3"));
					prodJson.put("PP_PRODATTR4", cv.getAsInteger("pb_attrid4"));
					prodJson.put("PP_PRODATTR5", cv.getAsInteger("pb_attrid5"));
					prodJson.put("PP_PRODATTR6", cv.getAsInteger("pb_attrid6"));
					
					// A product already marked priced always counts toward hadFixNum, and is
					// queued for the local update when its sell price or discount compares unequal
					// to the *_old values. An unpriced product with a sell price of 0 or more is
					// counted and queued too.
					if(cv.getAsInteger("pd_fixprice") == 1){
						rc.hadFixNum ++;
						if(cv.getAsDouble("pd_sellprice") != cv.getAsDouble("pd_sellprice_old") 
								|| cv.getAsDouble("pd_discount") != cv.getAsDouble("pd_discount_old") ){
							cv.put("pd_fixprice", 1);
							cv.put("pd_fixuser", b.getString("user"));
							//修改商品表商品价格已改
							update.add(cv);
						}
					}else{
						if(cv.getAsDouble("pd_sellprice") >= 0){
							rc.hadFixNum ++;
							cv.put("pd_fixprice", 1);
							cv.put("pd_fixuser", b.getString("user"));
							
							update.add(cv);
						}
					}
					arr.put(prodJson);
				}
				jsonObject.put("PRODUCT", arr);
			}
			// json is assigned only after every field has been written; any caught exception
			// leaves it null, which produces the parse-failure result below.
			json = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException np) {
			System.out.println("startNew->NullPointerException "+np.getMessage());
		}catch (IllegalStateException is) {
			System.out.println("startNew->IllegalStateException "+is.getMessage());
		}
		if(json != null){
			String act = "addRestock";
			// The signature is computed over the unencoded JSON and must stay before
			// URLEncoder.encode.
			String sign = Function.getSign(act,json);
			try {
				json = URLEncoder.encode(json,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN,json,sign);
			String[] result = HttpConnect.httpClientGet(urlStr);
			// If the fragment went away during the request, the result is returned unchanged and
			// the local price update is skipped.
			if(isDestroy){
				return rc;
			}
			if(Integer.valueOf(result[0]).intValue() != 1){
				rc.result = false; rc.mesg = "连接失败";
			}else{
				Bundle http = JsonParser.parseHttpRes(result[1]);
				if(http.getInt("state") != 1){
					rc.result = false; 
					rc.mesg = http.getString("mesg");
					rc.mesg = rc.mesg.equals("") ? "数据格式错误.":rc.mesg;
				}else{
					rc.mesg = http.getString("mesg");
					fixPrice(update);
				}
			}
		}else{
			rc.result = false; rc.mesg = "数据解析异常";
		}
		return rc;
	}
	
	/**
	 * Shows a loading view, runs startNew off the UI thread and handles the outcome on the UI
	 * thread. Failure re-enables finish and shows the message. Success clears the cached batch
	 * number and fetches a new one. With no priced products, the user is asked whether to go to
	 * pricing; otherwise the purchase is cleared and a tip is shown.
	 */
	private void confirmNew(){
		if(isDestroy || getActivity() == null){
			return;
		}
		
		mLoading = new Loading(getActivity(), vFinish);
		mLoading.setText("正在完成采购");
		mLoading.show();
		new Thread(new Runnable() {
			public void run() {
				if(isDestroy || getActivity() == null){
					return;
				}
				final Purchase.ResultClass rc = startNew();
				
				if(isDestroy || getActivity() == null){
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isDestroy || getActivity() == null){
							return;
						}
						removeLoading();
		        		
		        		if(!rc.result){//操作失败
		        			vFinish.setClickable(true);
		        			mPrompt = new Prompt(getActivity(), vFinish)
		    				.setSureButton(getResources().getString(R.string.confirm), null).
		    				setText("采购失败："+rc.mesg).show();
		        		}else{
		        			if(rc.hadFixNum == 0){
		        				//提交成功且没有已定价的商品，提示是否前往定价
		        				setBuyNoShare("", true);
		    					setBuyNo();
		    					mPrompt = new Prompt(getActivity(), vFinish)
		        				.setSureButton(getResources().getString(R.string.sales_unfixprice_fixprice), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										cancelPurchase();

										// Reuses the activity's intent with ProductList filter 3
										// and module keys, then asks Main to reload from it. This
										// assumes the host activity is Main.
										Intent intent = getActivity().getIntent();
										Bundle bundle=new Bundle();
										bundle.putInt("com.solritro.food.pages.ProductList.FILTER", 3);
										intent.putExtras(bundle);
										intent.putExtra("com.solritro.food.pages.Main.module_key", 1);
										intent.putExtra("com.solritro.food.pages.Main.class_key", "ProductList");
										intent.putExtra("com.solritro.food.pages.Main.module_from_key", 0);
										intent.putExtra("com.solritro.food.pages.Main.module_parent_key", "");
										getActivity().setIntent(intent);
										((Main)getActivity()).onNewIntentSet();
									}
								}).setCloseButton(getResources().getString(R.string.Login_submit_cancel), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										cancelPurchase();
									}
								}).
		        				setText(getResources().getString(R.string.barcodeSetting_Prompt_complete)).show();
		        			}else{
		        				setBuyNoShare("", true);
			        			setBuyNo();
			        			cancelPurchase();
			        			// 整个提交动作完成
			        			showTips(getResources().getString(R.string.barcodeSetting_Prompt_complete));
		        			}
		        		}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Requires a non-empty batch-number tag. Finish is disabled before prompting so a second tap
	 * cannot submit twice, and cancelling the prompt re-enables it. With b false, submission
	 * starts without asking. An empty map only logs, and finish stays disabled.
	 */
	private void clickFinish(Boolean b){
		String d = vBuyno.getTag()+"";
		if(vBuyno.getTag() == null || d.equals("")){
			Log.v(TAG,"BUYNO IS NULL");
			showTips("获取批次号失败");
			return;
		}
		vFinish.setClickable(false);
		if(PRODUCT_MAP != null && PRODUCT_MAP.size() >0 ){
			if(b){
				mPrompt = new Prompt(getActivity(), vFinish)
				.setSureButton(getResources().getString(R.string.confirm), 
						new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmNew();
					}
				}).setCloseButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vFinish.setClickable(true);
					}
				}).
				setText("请确认是否要完成采购？").show();
			}else{
				confirmNew();
			}
		}else{
			Log.v(TAG,"PRODUCT_MAP IS NULL");
		}
	}
	
	private void viewPhoto(){
		Intent intent = new Intent(getActivity(), ViewPhoto.class);
		intent.putExtra(SelectPhoto.PHOTO_PATH, mProductImg);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * Opens SelectPhoto only when PictureInfo.createDirSDCard returns true; the result arrives as
	 * _TAKE_PHOTO.
	 */
	private void takePhoto(){
		if(PictureInfo.createDirSDCard()){
			Intent intent = new Intent(getActivity(), SelectPhoto.class);
			intent.putExtra(SelectPhoto.PHOTO_FROM, 10001);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, _TAKE_PHOTO);
			getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
	}
	
	private void destroy() {
		cancelPurchase();
	}
	
	/**
	 * Clears the purchase before the view is torn down, while the views still exist.
	 */
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	/**
	 * With items pending, the menu is set back to oldId and a prompt asks before leaving.
	 * Confirming clears the items and selects newId, or falls back to mPurchaseTab.go(2, null)
	 * when there is no menu or no valid newId. With nothing pending, it moves on without asking.
	 */
	private void confirmDestroy(final OnLeftMenuListener.setMenuOnInterface menu, final int oldId, final int newId){
		if(!isFrgmentDestroy()){
			if(oldId >= 0){
				menu.setMenuOn(oldId);
			}
			mPrompt = new Prompt(getActivity(), vFinish)
			.setSureButton(getResources().getString(R.string.confirm), 
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isFrgmentDestroy()){
						cancelPurchase();
					}
					if(menu != null  && newId >= 0){
						menu.setMenuOn(newId);
					}else{
						mPurchaseTab.go(2, null);
					}
				}
			}).setCloseButton(getResources().getString(R.string.close), null).
			setText("您还未完成采购，请确认是否要离开采购页面？").show();
		}else{
			if(menu != null  && oldId >= 0 && newId >= 0){
				menu.setMenuOn(newId);
			}else{
				mPurchaseTab.go(2, null);
			}
		}
	}

	@Override
	public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu, int oldId, int newId) {
		if(!isDestroy && getActivity() != null){
			confirmDestroy(menu, oldId, newId);
		}
	}
	
	@Override
	public Boolean isFrgmentDestroy() {
		Boolean canDestroy = true;
		if(PRODUCT_MAP != null && PRODUCT_MAP.size() > 0){
			canDestroy = false;
		}
		return canDestroy;
	}

	@Override
	public void destroyTrigger() {
		if(!isDestroy && getActivity() != null){
			cancelPurchase();
		}
	}

	/**
	 * Carries a worker thread's outcome to the UI thread: result marks success, mesg is the text
	 * to show, and hadFixNum counts priced products so confirmNew can choose the follow-up prompt.
	 */
	static class ResultClass{
		public Boolean result = true;
		public int hadFixNum = 0;
		public String mesg = "";
	}
}

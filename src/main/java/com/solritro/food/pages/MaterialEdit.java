/*
 * Edits one raw material's type, unit and sell price. The fragment reads the record from its
 * arguments and fills the views after a short delayed handler message. It opens picker fragments
 * for the unit and the type, and those pickers return their choices through setResults. On confirm
 * it checks the price and asks the user to confirm. A worker thread then signs the data and sends
 * it as JSON in an HTTP GET to the chain API server. If the server accepts it, the matching local
 * database row is updated by material code and control returns to the calling page or the activity
 * finishes.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Loading;
import com.solritro.food.pages.lib.Prompt;
import com.solritro.food.pages.sql.MaterialDetail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原料编辑
 */

public class MaterialEdit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener
{
	/****************************** 常规变量 *****************************************/

	/*** 常规变量 ****/
	public final static int RESULT_PHOTO_GRAPH = 1; // 拍照
	/**
	 * Task key for saving, passed to ThreadTask; both the worker switch and the UI-thread switch
	 * use it to route to editProduct and then to its result handling.
	 */
	private final static int ASYNCTASK_KEY_CONFIRM = 2; // 保存
	public static final String TAG = "MaterialEdit";

	/****************************** Zone变量 *****************************************/

	/*** Zone变量 ****/
	private final static int DELAYRUN_TIME_DEFAULT = 100; // 默认延时

	/**
	 * Handler message code posted by onActivityCreated after DELAYRUN_TIME_DEFAULT (100 ms); the
	 * handler answers it by calling setViewText.
	 */
	private final static int DELAYRUN_WHAT_INIT = 1; // 初始化

	/*************************** View变量 ******************************************/

	// 视图变量
	private TextView vProdname;
	private EditText vMaterialType; // 原料类型
	private EditText vUnit; // 单位
	private EditText vPrice; // 销售价
	private TextView vIosBarcode; // 产品条码

	public static int PAGE_WIDTH = 615; // 页面宽度
	private String md_materialname = "";// 原料名称
	private String md_materialcode = "";// 原料编码
	/**
	 * Unit id; setResults replaces it after a unit pick, and it is sent as "unit" in the server
	 * JSON.
	 */
	private int md_unit = 0; // 单位
	private String md_unitStr = ""; // 单位name
	/**
	 * Material type id; setResults replaces it after a category pick, and it is sent as
	 * "materialtype" in the server JSON.
	 */
	private int md_materialtype = 0; // 原料类型
	private String md_materialtypeStr = ""; // 原料类型

	private double md_sellprice = 0.0; // 销售价
	private int position; // 位置

	/**
	 * Unit text in the form "name,id" when built in initData, so md_unitStr "kg" with md_unit 3
	 * gives "kg,3"; it is passed to SelectUnit and replaced by the TAG string that comes back.
	 */
	private String units = ""; // 单位
	

	/************************** 生命周期方法 *************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.material_edit, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		// initData runs only when the arguments carry a position; otherwise every md_ field keeps
		// its default, so the views show empty text and a price of 0.00.
		if (getArguments() != null && getArguments().containsKey("position"))
		{
			initData(); // 数据变量初始化
		}
		// The handler must exist before the delayed message is posted, and initView must run
		// before that message fires, because setViewText writes into the views initView looks up.
		initDelay();
		initView();
		setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
	}

	/**
	 * initData 数据变量初始化
	 */
	private void initData()
	{
		// A missing position, name or code calls goBack, but the remaining keys are still read
		// afterwards.
		if (getArguments().containsKey("position"))
		{
			position = getArguments().getInt("position");
		}
		else
		{
			goBack();
		}
		if (getArguments().containsKey("md_materialname"))
		{
			md_materialname = getArguments().getString("md_materialname");
		}
		else
		{
			goBack();
		}
		if (getArguments().containsKey("md_materialcode"))
		{
			md_materialcode = getArguments().getString("md_materialcode");
		}
		else
		{
			goBack();
		}
		if (getArguments().containsKey("md_materialtype"))
		{
			md_materialtype = getArguments().getInt("md_materialtype");
		}
		if (getArguments().containsKey("md_unit"))
		{
			md_unit = getArguments().getInt("md_unit");
		}
		if (getArguments().containsKey("md_sellprice"))
		{
			md_sellprice = getArguments().getDouble("md_sellprice");
		}
		if (getArguments().containsKey("md_unitStr"))
		{
			md_unitStr = getArguments().getString("md_unitStr");
		}
		if (getArguments().containsKey("md_materialtypeStr"))
		{
			md_materialtypeStr = getArguments().getString("md_materialtypeStr");
		}
		// units is built only when both the id and the name are present; otherwise it stays empty.
		if (getArguments().containsKey("md_unit") && getArguments().containsKey("md_unitStr"))
		{
			units = getArguments().getString("md_unitStr") + "," + getArguments().getInt("md_unit");
		}

	}

	/**
	 * initView 视图初始化
	 */
	private void initView()
	{
		vProdname = (TextView) getActivity().findViewById(R.id.productEdit_prodname);
		vMaterialType = (EditText) getActivity().findViewById(R.id.productEdit_producttype);
		vUnit = (EditText) getActivity().findViewById(R.id.productEdit_unit);
		vPrice = (EditText) getActivity().findViewById(R.id.productEdit_Price);
		// Select-all on focus, together with the click handler below, lets typed input replace the
		// whole price at once.
		vPrice.setSelectAllOnFocus(true);
		vPrice.setOnClickListener(new Clicks());
		vIosBarcode = (TextView) getActivity().findViewById(R.id.productEdit_barcode);

		vMaterialType.setOnClickListener(new Clicks());
		vUnit.setOnClickListener(new Clicks());
		onTitle();
	}

	/**
	 * setViewText 视图设置值
	 */
	private void setViewText()
	{
		vProdname.setText(md_materialname);
		vIosBarcode.setText(md_materialcode);
		vUnit.setText(md_unitStr);
		// The ids are kept as view tags; goSelectUnit, goSelectCategory and editProduct read the
		// ids from these tags, not from the shown text.
		vUnit.setTag(md_unit);
		vMaterialType.setText(md_materialtypeStr);
		vMaterialType.setTag(md_materialtype);
		// Two fixed decimals, so 12.5 is shown as "12.50" and 0.0 as "0.00".
		vPrice.setText(new DecimalFormat("0.00").format(md_sellprice) + "");
		vIosBarcode.setText(md_materialcode);
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}

	/**
	 * initDelay 延迟执行初始化
	 */
	private void initDelay()
	{
		/******** 延迟执行变量初始化 *********/
		mDelay = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// The isDestroy check stops a late message from touching views after
				// onDestroyView.
				if (!isDestroy)
				{
					switch (msg.what)
					{
					case DELAYRUN_WHAT_INIT: // 设置视图值
						setViewText();
						break;
					}
				}
			}
		};
	}

	private class Clicks implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!isDestroy)
			{
				// Any open loading indicator is removed before each click is handled.
				removeLoading();
				switch (v.getId())
				{
				case R.id.productEdit_Price: // 编辑销售价
					// Rewrites the price with its trimmed text, then selects all of it so the next
					// keystrokes overwrite it.
					vPrice.setText(getPrice());
					Selection.selectAll(vPrice.getText());
					break;
				case R.id.productEdit_unit:
					closeShoftInputMode();
					goSelectUnit(); // 选择单位
					break;
				case R.id.productEdit_producttype:
					closeShoftInputMode();
					goSelectCategory(); // 选择原料类型
					break;
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
	}

	/**
	 * getPrice and getFixPrice both return the trimmed field text; confirm validates with
	 * getFixPrice.
	 */
	public String getPrice()
	{
		return vPrice.getText().toString().trim();
	}

	public String getFixPrice()
	{
		return vPrice.getText().toString().trim();
	}

	@Override
	public void onDestroyView()
	{
		// The flag is set before super so that pending handler messages, worker threads and UI
		// runnables all see the view as gone.
		isDestroy = true;
		super.onDestroyView();
	}

	/**************************************
	 * 回调接口函数
	 *************************************/
	@Override
	public void onBackClick() // 点击返回按钮回调函数
	{
		goBack();
	}

	/**
	 * CLASS_KEY in the arguments names the page to return to. If it is absent or empty, the
	 * activity finishes with a slide-out animation; otherwise WindowActivity looks up that
	 * fragment and shows it again with the stored replace key.
	 */
	private void goBack()
	{
		if (!isDestroy)
		{
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			if (backClass == null || backClass.equals(""))
			{
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
			else
			{
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}

	@Override
	public void onConfirmClick() // 点击确定按钮回调函数
	{
		confirm();
	}

	/**
	 * An empty price passes this check and is later saved as 0.00. A non-empty price that fails
	 * ValidData shows an error anchored on the price field. Any other price shows a yes/no prompt,
	 * and only its OK button starts the save.
	 */
	private void confirm()
	{
		/*** 检查数据是否填写完整 ****/
		if (!getFixPrice().equals("") && !ValidData.validPrice(getFixPrice()))
		{
			mPrompt = new Prompt(getActivity(), vPrice).setSureButton(getResources().getString(R.string.confirm), null)
					.setText(getResources().getString(R.string.productEdit_error_saleprice)).show();
		}
		else
		{
			mPrompt = new Prompt(getActivity(), vProdname).setSureButton(
					getResources().getString(R.string.confirm), new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							/*** 打开loading ****/
							mLoading = new Loading(getActivity(), vProdname);
							mLoading.setText("正在保存");
							mLoading.show();
							// Creating the ThreadTask starts the background save right away; the
							// instance is not kept.
							new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
						}
					}).setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("请确认是否要保存原料信息?").show();
		}
	}

	@Override
	public void onFinishClick() // 点击完成按钮回调函数
	{
		confirm();
	}

	@Override
	public void onCloseClick() // 点击关闭按钮回调函数
	{
	}

	@Override
	public void onTitle() // 标题
	{
		if (!isDestroy)
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(
					R.string.materialEdit_title));
	}

	@Override
	public String getClassName()
	{
		return TAG;
	}

	/**
	 * Receives a picker's choice. The CLASS_REPLACE_KEY value, set by goSelectUnit or
	 * goSelectCategory, decides which field, tag and view text are updated.
	 */
	@Override
	public void setResults(Bundle bundle)
	{
		if (!isDestroy)
		{
			String replace = bundle.getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY");
			if (replace.equals("SelectMaterialCategory"))
			{
				md_materialtype = bundle.getInt("mt_typeid");
				Log.e("名", bundle.getString("mt_name"));
				Log.e("id", bundle.getInt("mt_typeid") + "");
				vMaterialType.setText(bundle.getString("mt_name"));
				vMaterialType.setTag(bundle.getInt("mt_typeid"));

			}
			else if (replace.equals("SelectUnit"))
			{
				// The unit id goes into both md_unit (for the server JSON) and the view tag (for
				// the local row), so the two stay the same.
				md_unit = bundle.getInt("com.solritro.food.pages.SelectUnit.ID");
				vUnit.setTag(bundle.getInt("com.solritro.food.pages.SelectUnit.ID"));
				vUnit.setText(bundle.getString("com.solritro.food.pages.SelectUnit.NAME"));
				units = bundle.getString("com.solritro.food.pages.SelectUnit.TAG");
			}
		}
	}

	/**
	 * goSelectUnit 选择单位
	 */
	private void goSelectUnit()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");
		bundle.putString("com.solritro.food.pages.SelectUnit.NAME", vUnit.getText().toString());
		// Sends 0 as the id when no unit tag has been set yet.
		bundle.putInt("com.solritro.food.pages.SelectUnit.ID", vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0);
		bundle.putString("com.solritro.food.pages.SelectUnit.TAG", units);
		Fragment fragment = new SelectUnit();
		fragment.setArguments(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * goSelectCategory 选择原料类型
	 */
	private void goSelectCategory()
	{
		Bundle bundle = new Bundle();
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_KEY", getClassName());
		bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectMaterialCategory");
		// 如果有值, 传过去
		if (vMaterialType.getTag() != null)
		{
			bundle.putString("mt_name", vMaterialType.getText().toString().trim());
			// The tag is read back through toString, so it works whether the tag holds the Integer
			// from setViewText or the one from setResults.
			bundle.putInt("mt_typeid", Integer.valueOf(vMaterialType.getTag().toString()));
		}
		Fragment fragment = new SelectMaterialCategory();
		fragment.setArguments(bundle);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**************************************
	 * 多线程操作 UI变更需要放在runOnUiThread中
	 *************************************/

	/**
	 * ThreadTask 多线程操作(AscatTask)
	 */
	private class ThreadTask
	{
		/**
		 * Runs the task for what on a new thread, then posts the ResultClass to the UI thread.
		 * isDestroy is checked before the thread starts, inside it, before posting and in the UI
		 * runnable, so a closed page is never touched.
		 */
		public ThreadTask(final int what, final Bundle params)
		{
			if (!isDestroy)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						if (!isDestroy)
						{
							// A task key with no case keeps this default successful result with no
							// message.
							ResultClass rc = new ResultClass();
							rc.result = true;
							switch (what)
							{
							case ASYNCTASK_KEY_CONFIRM:
								rc = editProduct();
								break;

							}
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}

		private void runOnUiThread(final int what, final ResultClass rc)
		{
			if (!isDestroy)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (!isDestroy)
						{
							removeLoading();
							switch (what)
							{
							case ASYNCTASK_KEY_CONFIRM:
								if (rc.result)
								{
									// On success a short tip is shown and the page navigates back;
									// on failure a prompt shows the error and the user stays on
									// the page.
									showTips(rc.mesg);
									success();
								}
								else
								{
									mPrompt = new Prompt(getActivity(), vProdname)
											.setSureButton(getResources().getString(R.string.close), null)
											.setText(rc.mesg).show();
								}
								break;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * success 成功回调
	 */
	private void success()
	{
		// Uses the same back routing as goBack, but reports the outcome. With no CLASS_KEY the
		// activity finishes with RESULT_OK and an empty bundle. Otherwise the target fragment
		// receives setResults with only the replace key and is then shown.
		if (!isDestroy)
		{
			closeShoftInputMode();
			String backClass = null;
			if (getArguments() != null && getArguments().containsKey("com.solritro.food.pages.WindowActivity.CLASS_KEY"))
				backClass = getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_KEY");
			if (backClass == null || backClass.equals(""))
			{
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				intent.putExtra("bundle", bundle);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
			else
			{
				Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
				Bundle bundle = new Bundle();
				bundle.putString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY",
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
				((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
				((WindowActivity) getActivity()).showFragment(fragment, true,
						getArguments().getString("com.solritro.food.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}

	/*********************************** 原料关键方法 ********************************************/

	/**
	 * editProduct 提交原料信息 @return 结果
	 */
	private ResultClass editProduct()
	{
		// Runs on the worker thread and builds two payloads: ContentValues for the local row,
		// taken from the view tags and the price text, and a JSON object for the server, taken
		// from the fields. rc starts as success and is overwritten on each failure path.
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "保存原料信息成功";
		Bundle b = UserAuth.getLoginInfo();
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(getActivity());
		String versionname = Function.getVersionName(getActivity());
		ContentValues cv = new ContentValues();
 		cv.put("md_unit", vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0);
		cv.put("md_materialtype", vMaterialType.getTag() != null ? (Integer) vMaterialType.getTag() : 0);
		// An empty price is saved as "0.00"; any other text goes through Double.valueOf.
		String md_sellprice = (vPrice.getText().toString().equals("")) ? "0.00" : vPrice.getText().toString();
		cv.put("md_sellprice", Double.valueOf(md_sellprice));
		cv.put("md_materialcode",md_materialcode);
		cv.put("md_materialname",md_materialname);
		String json = null;
		try  
		{
			// 保存原料
			jsonObject.put("appversion", "" + versioncode + "_" + versionname); // 软件版本
			jsonObject.put("appos", "android_pad_food"); // 软件渠道
			jsonObject.put("oper", b.getString("user")); // 操作人
			jsonObject.put("deviceid", b.getString("deviceid")); // 设备id
			jsonObject.put("merchantid", b.getInt("merchantid")); // 商户号
			jsonObject.put("storeid", b.getInt("storeid")); // 门店号
			// 原料数据
			jsonObject.put("materialcode", md_materialcode); // 原料编码
			jsonObject.put("materialname", md_materialname); // 原料名称
			jsonObject.put("unit", md_unit); // 单位
			jsonObject.put("sellprice", Double.valueOf(md_sellprice)); // 销售价
 			jsonObject.put("materialtype", md_materialtype);// 原料类型
			jsonObject.put("onsale", 1); // 出售
			jsonObject.put("valid", 1); // 有效
			json = jsonObject.toString();
			logE(TAG, "editProduct json = " + json);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			json = null;
		}

		if (json != null)
		{
			String act = "chgRawMaterials";
			// The signature is computed over the raw JSON text before URL encoding replaces it.
			String sign = Function.getSign(act, json);
			try  
			{
				// If encoding throws, json keeps its unencoded text and the request is still sent.
				json = URLEncoder.encode(json, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
			logE(TAG, "editProduct urlStr = " + urlStr);
			// result[0] is compared to 1 as the connection flag, and result[1] is parsed as the
			// response body.
			String[] result = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "editProduct result = " + Arrays.toString(result));
			// If the page closed during the request, the response is ignored; the UI runnable also
			// checks isDestroy, so nothing is shown.
			if (!isDestroy)
			{
				b = JsonParser.parseHttpRes(result[1]);
				Log.e("MaterialEdit", "editProduct b = " + b);
				if (Integer.valueOf(result[0]) == 1)
				{

					Bundle bundle = JsonParser.parseHttpRes(result[1]);
					int state = bundle.getInt("state");
					// State 1 means the server accepted the change. Its mesg is parsed as JSON for
					// freshtime; if parsing fails, freshtime stays null and the local update
					// leaves md_freshtime out.
					if (state == 1)
					{
						logE(TAG, "editProduct mesg = " + bundle.getString("mesg"));
						String md_freshtime = null;
						JSONObject obj = null;
						try  
						{
							obj = new JSONObject(bundle.getString("mesg"));
							md_freshtime = obj.getString("freshtime");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						rc = updateProduct(rc,md_materialcode,md_freshtime, cv);
					}
					else
					{
						rc.result = false;
						rc.mesg = bundle.getString("mesg");
						// An empty server message is replaced with a fixed data-format failure
						// text.
						rc.mesg = (rc.mesg.equals("")) ? "保存原料信息失败,数据格式错误." : rc.mesg;
					}
				}
				else
				{
					rc.result = false;
					rc.mesg = "保存原料信息失败(连接失败)";
				}
			}
		}
		else
		{
			rc.result = false;
			rc.mesg = "保存原料信息失败(数据解析异常)";
		}
		return rc;
	}

	/**
	 * updateProduct 更新产品 @param rc 返回值 @param materialcode 品编号 @param
	 * freshtime 最后更新时间 @param cv 变更数据 @return 结果
	 */
	private ResultClass
			updateProduct(ResultClass rc, String materialcode, String freshtime, ContentValues cv)
	{
		// Writes cv to the local row matching materialcode. If that update fails, rc reports that
		// the server already holds the change but the local copy does not. The helper is released
		// through dbDestory on both paths.
		DatabaseHelper dh = getDh();
		if (freshtime != null)
			cv.put("md_freshtime", freshtime);
		Log.e(TAG, "update = " + cv);
		if (!MaterialDetail.updateByMaterialcode(dh.getDb(), cv, materialcode))
		{
			rc.result = false;
			rc.mesg = "云端原料信息已经保存修改，本地修改原料信息失败。";
		}
		dbDestory(dh);
		return rc;
	}
}

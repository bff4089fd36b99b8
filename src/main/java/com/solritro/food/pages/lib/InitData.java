/*
 * An Android screen that sets up local data for one merchant, store and operator, named by the
 * extras it is started with, and reports back through setResult. If any extra is missing it
 * returns at once with a failure message. Otherwise a background task asks the server for a device
 * ID, then downloads the initial tables page by page into SQLite, all inside one open transaction
 * held in mTransactionDh. It then writes the payment fields kept in preferences into the store
 * row. Every outcome goes back as RESULT_OK with a "bundle" extra carrying PARAMS_RESULT,
 * PARAMS_MESG and, after the task, PARAMS_OPER.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.solritro.food.inc.Ini;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.MD5;
import com.solritro.food.libs.SharedPreferenceUtil;
import com.solritro.food.pages.R;
import com.solritro.food.pages.sql.CompanyInfo;
import com.solritro.food.pages.sql.FilterTableColumns;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.TableConfig;
import com.solritro.food.pages.sql.VirtualDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitData extends BasicActivity {

	public static final String PARAMS_LOGINSIGN           = "com.solritro.food.pages.InitData.LOGINSIGN";
	public static final String PARAMS_MERCHANTID          = "com.solritro.food.pages.InitData.MERCHANTID";
	public static final String PARAMS_OPER                = "com.solritro.food.pages.InitData.OPER";
	public static final String PARAMS_RESULT              = "com.solritro.food.pages.InitData.RESULT";
	public static final String PARAMS_STOREID             = "com.solritro.food.pages.InitData.STOREID";
	public static final String PARAMS_TOKEN               = "com.solritro.food.pages.InitData.TOKEN";

	public static final String PARAMS_MESG                = "com.solritro.food.pages.InitData.MESG";

	private static final int   ASYNCTASK_KEY_RUN          = 1;

	private int                mMerchantid                = 0;
	private int                mStoreid                   = 0;

	/**
	 * Last error text. Null means no error so far: onCreate tests it to abort early, and it is
	 * returned to the caller as PARAMS_MESG.
	 */
	private String             mMesg;
	private String             mToken;
	private String             mSign;
	private String             mDeviceid;
	private String             mOper;
	/**
	 * Running result of every "_freshtime" column value inserted since the last commit, merged
	 * through Function.getMaxTime. It is written to TableConfig and reset to null after a
	 * successful commit.
	 */
	private String             mFreshtime;

	/**
	 * Staff row total reported by the server, overwritten on each page that contains STAFF_TABLE.
	 */
	private int                mStaffCount;
	/**
	 * Staff rows received so far, summed over pages. If the server reports 250 rows and sends 100,
	 * then 100, then 50, the requests use offsets 0, 100 and 200, and the loop stops at 250 ==
	 * 250.
	 */
	private int                mStaffDownsCount;
	private final String       STAFF_TABLE                = "DT_MerchantUser";

	/**
	 * Device row filled by getDeviceid and inserted by downData at the end of each page that
	 * succeeds.
	 */
	private ContentValues      mDevice;

	// 数据库操作实例
	private DatabaseHelper     mTransactionDh;

	private TableFreshtime     mTableFreshtime;

	Context                    mContext                   = null;

	SharedPreferenceUtil       sp                         = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_data);

		// isDestroy is read by the background task after every network call, so no results are
		// applied once the activity is gone.
		isDestroy = false;
		mContext = this;

		initView();

		setFinishOnTouchOutside(false);

		// A missing extra overwrites mMesg, so when several are missing only the message for the
		// last one checked is reported.
		if (getIntent().hasExtra(PARAMS_OPER)) {
			mOper = getIntent().getStringExtra(PARAMS_OPER);
		} else {
			mMesg = "获取操作员信息失败";
		}
		if (getIntent().hasExtra(PARAMS_MERCHANTID)) {
			mMerchantid = getIntent().getIntExtra(PARAMS_MERCHANTID, 0);
		} else {
			mMesg = "获取企业ID失败";
		}
		if (getIntent().hasExtra(PARAMS_STOREID)) {
			mStoreid = getIntent().getIntExtra(PARAMS_STOREID, 0);
		} else {
			mMesg = "获取门店ID失败";
		}
		if (getIntent().hasExtra(PARAMS_TOKEN)) {
			mToken = getIntent().getStringExtra(PARAMS_TOKEN);
		} else {
			mMesg = "获取token失败";
		}
		if (getIntent().hasExtra(PARAMS_LOGINSIGN)) {
			mSign = getIntent().getStringExtra(PARAMS_LOGINSIGN);
		} else {
			mMesg = "获取登录SIGN失败";
		}

		if (mMesg != null) {
			Bundle b = new Bundle();
			b.putBoolean(PARAMS_RESULT, false);
			b.putString(PARAMS_MESG, mMesg);
			Intent intent = new Intent();
			intent.putExtra("bundle", b);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return;
		}

		// Created lazily and cleared again in onDestroy.
		if (mTableFreshtime == null) {
			mTableFreshtime = new TableFreshtime(mContext);
		}

		new asyncTask().execute(ASYNCTASK_KEY_RUN);
	}

	private void initView() {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.alpha = 1F;
		p.dimAmount = 0.4f;
		getWindow().setAttributes(p);
	}

	@Override
	protected void onResume() {
		setMustLogin(false);
		super.onResume();
	}

	/**
	 * Sends a signed GET to the "getEquId" action. A result with result[0] == 1 and state 1 holds
	 * JSON for the device. Success needs a device ID that is not the literal "null" and merchant
	 * and store IDs that match this screen; only then are mDevice and mDeviceid set and true
	 * returned. Every failing path leaves a message in mMesg.
	 */
	private Boolean getDeviceid() {
		String act = "getEquId";

		int versioncode = Function.getVersionCode(mContext);
		String versionname = Function.getVersionName(mContext);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", mMerchantid);
		map.put("storeid", mStoreid);
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", mOper);
		map.put("devicetoken", mToken);
		String sign = Function.getSign(act, map);

		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
		String[] result = HttpConnect.httpClientGet(urlStr);
		if (isDestroy)
			return false;
		if (result != null && result.length >= 2) {
			int code = Integer.valueOf(result[0]).intValue();
			if (code == 1) {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				String mesStr = http.getString("mesg");
				if (state == 1) {
					try {
						JSONObject deviceJson = new JSONObject(mesStr);
						int merchantid = deviceJson.getInt("vd_merchantid");
						int storeid = deviceJson.getInt("vd_storeid");
						String deviceid = deviceJson.getString("vd_deviceid");
						String addtime = deviceJson.getString("vd_addtime");

						// A JSON null read through getString comes back as the string "null", so
						// both forms are tested.
						if (deviceid == null || deviceid.equals("null")) {
							mMesg = "获取设备ID失败(设备ID值为null)";
						} else if (merchantid == mMerchantid && storeid == mStoreid) {
							mDevice = VirtualDevice.getInsertColumn();
							mDevice.put("vd_merchantid", merchantid);
							mDevice.put("vd_storeid", storeid);
							mDevice.put("vd_deviceid", deviceid);
							// The optional fields are copied only when present, so absent ones
							// keep whatever VirtualDevice.getInsertColumn supplied.
							if (deviceJson.has("vd_bindtype")) mDevice.put("vd_bindtype", deviceJson.getInt("vd_bindtype"));
							if (deviceJson.has("vd_valid")) mDevice.put("vd_valid", deviceJson.getInt("vd_valid"));
							mDevice.put("vd_addtime", addtime);
							if (deviceJson.has("vd_bindtime")) mDevice.put("vd_bindtime", deviceJson.getString("vd_bindtime"));
							mDeviceid = deviceid;
							return true;
						} else {
							mMesg = "获取设备ID失败(企业ID或者门店ID不匹配)";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mMesg = "获取设备ID失败(数据错误)";
					}
				} else {
					mMesg = mesStr.toString();
				}
			}
		}

		// The generic connection message is used only when no more specific one was set above.
		if (mMesg == null) {
			mMesg = "请求获取设备ID连接失败";
		}

		return false;
	}

	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// This bundle has no "what" key, so onPostExecute reads -1 and finishes nothing.
			if (isDestroy) return bundle;
			switch (params[0]) {
				case ASYNCTASK_KEY_RUN:
					bundle.putInt("what", ASYNCTASK_KEY_RUN);
					// 获取设备ID
					Boolean result = getDeviceid();
					if (result) {
						// 下载数据
						result = downData("");
						// If the failure came before downData opened or closed a transaction, this
						// ends any transaction still open. When mTransactionDh is already null it
						// does nothing.
						if (!result) closeTransactionDh();
						// Fetches further staff pages while rows remain, using the request form
						// "table||offset;". A failure rolls back every page, because no page has
						// been committed yet.
						while (result) {
							if (mStaffCount > mStaffDownsCount) {
								// 下载员工数据
								result = downData(STAFF_TABLE + "||" + mStaffDownsCount + ";");
								if (!result) closeTransactionDh();
							} else {
								break;
							}
						}
					}
					if (result) {
						updateLeshuaInfo();
					}
					// Runs on success and on failure, so cached column lists are not kept after
					// the task.
					FilterTableColumns.clearTableColumns();
					bundle.putBoolean("result", result);
					break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {}

		@Override
		protected void onPostExecute(Bundle res) {
			if (isDestroy) return;
			int what = (res.containsKey("what")) ? res.getInt("what") : -1;
			switch (what) {
				case ASYNCTASK_KEY_RUN:
					Boolean result = res.getBoolean("result");
					Bundle b = new Bundle();
					b.putBoolean(PARAMS_RESULT, result);
					b.putString(PARAMS_MESG, mMesg);
					b.putString(PARAMS_OPER, mOper);
					Intent intent = new Intent();
					intent.putExtra("bundle", b);
					// RESULT_OK is sent even on failure; the caller must read PARAMS_RESULT.
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					break;
			}
		}

	}

	/**
	 * Reads a ";"-separated preference value for this merchant and store. It needs at least four
	 * fields and maps the first four, in order, to the four ms_pay* columns, e.g. "a;b;c;d" sets
	 * ms_paymeshid=a up to ms_paypass=d. These are the columns downData skips. It uses its own
	 * helper, outside the download transaction.
	 */
	public void updateLeshuaInfo() {
		String leshuaInfo = PreferenceValues.getLeshuaAccount(getApplicationContext(), mMerchantid, mStoreid);
		logE("BasicActivity", "updateLeshuaInfo");
		if (!(leshuaInfo != null && !leshuaInfo.trim().equals("") && leshuaInfo.trim().indexOf(";") >= 0)) return;
		String[] info = leshuaInfo.split("\\;");
		if (info != null && info.length >= 4) {
			ContentValues cv = new ContentValues();
			cv.put("ms_paymeshid", info[0]);
			cv.put("ms_paykey", info[1]);
			cv.put("ms_payuser", info[2]);
			cv.put("ms_paypass", info[3]);

			logE("BasicActivity", "updateLeshuaInfo cv");
			DatabaseHelper dh = getDh();
			Boolean update = MerchantStore.updateByIds(dh.getDb(), cv, mMerchantid, mStoreid);
			dbDestory(dh);
			logE("BasicActivity", "updateLeshuaInfo update = " + update);
		}
	}

	/**
	 * Opens the helper and begins the transaction once; later pages reuse it, so all pages commit
	 * or roll back together.
	 */
	private DatabaseHelper getTransactionDh() {
		if (mTransactionDh == null) {
			mTransactionDh = getDh();
			mTransactionDh.getDb().beginTransaction();
		}
		return mTransactionDh;
	}

	/**
	 * endTransaction commits only if setTransactionSuccessful was called, and rolls back
	 * otherwise. The staff counters are reset so a later run starts from zero.
	 */
	private void closeTransactionDh() {
		if (mTransactionDh != null) {
			mTransactionDh.getDb().endTransaction();
			dbDestory(mTransactionDh);
			mTransactionDh = null;
			mStaffCount = mStaffDownsCount = 0;
		}
	}

	/**
	 * Downloads one page. The response maps each table name to [total rows, rows in this page, row
	 * objects]. Each row becomes an INSERT with "?" placeholders and string-bound values. Returns
	 * true when the page is stored; the transaction is committed only once the staff rows are
	 * complete.
	 */
	private Boolean downData(String tables) {
		if (isDestroy) return false;
		String act = "iniDataDowanLoad";

		int versioncode = Function.getVersionCode(mContext);
		String versionname = Function.getVersionName(mContext);

		// The MU_DOWNTABLE part is always empty here, whatever tables holds.
		String checksign = MD5.md5("MU_MERCHANTID=" + mMerchantid + "&MU_STOREID=" + mStoreid + "&MU_DOWNTABLE=&KEY=" + mSign);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", mMerchantid);
		map.put("storeid", mStoreid);
		map.put("deviceid", mDeviceid);
		map.put("appversion", versioncode + "_" + versionname);
		map.put("appos", "android_pad_food");
		map.put("oper", mOper);
		map.put("downtable", tables);
		map.put("checksign", checksign);
		String sign = Function.getSign(act, map);

		String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);

		String[] result = HttpConnect.httpClientGet(urlStr);
		if (isDestroy) return false;
		if (result != null && result.length >= 2) {
			int code = Integer.valueOf(result[0]).intValue();
			if (code == 1) {
				Bundle http = JsonParser.parseHttpRes(result[1]);
				int state = http.getInt("state");
				String mesStr = http.getString("mesg");
				if (state == 1) {
					boolean r = true;
					DatabaseHelper dh = getTransactionDh();
					try {
						JSONObject dataJson = new JSONObject(mesStr);
						Iterator tableKeys = dataJson.keys();
						// Both loops also test r, so the first failed insert stops all further
						// inserts.
						while (tableKeys.hasNext() && r) {
							String table = tableKeys.next().toString();
							JSONArray tableArrs = dataJson.getJSONArray(table);
							int lines = tableArrs.getInt(0);
							int items = tableArrs.getInt(1);
							if (table.equals(STAFF_TABLE)) {
								mStaffCount = lines;
								mStaffDownsCount += items;
							}

							JSONArray itemArrs = tableArrs.getJSONArray(2);

							int length = itemArrs.length();
							for (int i = 0; i < length && r; i++) {
								JSONObject itemObj = itemArrs.getJSONObject(i);

								StringBuilder sqlBd = new StringBuilder();
								sqlBd.append("INSERT INTO ");
								sqlBd.append(table + " ");
								Iterator itemKeys = itemObj.keys();
								String columns = "";
								String values = "";
								// 值通过参数绑定传入
								List<Object> bindArgs = new ArrayList<Object>();
								while (itemKeys.hasNext()) {
									String column = itemKeys.next().toString();
									// Payment columns of the store table are never taken from the
									// server; updateLeshuaInfo fills them afterwards.
									if ((table.equals(MerchantStore.getTableName()))
											&& (column.equals("ms_paymeshid") || column.equals("ms_paykey") || column.equals("ms_payuser") || column.equals("ms_paypass")))
										continue;
									// Columns that FilterTableColumns rejects for this table are
									// left out of the INSERT.
									if (!FilterTableColumns.FilterContentValues(dh.getDb(), table, column)) continue;
									columns += ((columns.length() == 0) ? "" : ",") + column;
									values += ((values.length() == 0) ? "" : ",") + "?";
									bindArgs.add(itemObj.getString(column));

									if (column.indexOf("_freshtime") >= 0) {
										String freshtinme = itemObj.getString(column);
										if (mFreshtime == null || mFreshtime.equals("")) {
											mFreshtime = freshtinme;
										} else {
											mFreshtime = Function.getMaxTime(mFreshtime, freshtinme);
										}
									}
								}

								sqlBd.append("(" + columns + ") ");
								sqlBd.append("VALUES ");
								sqlBd.append("(" + values + ")");
								String sql = sqlBd.toString();

								try {
									if (isDestroy) return false;
									dh.getDb().execSQL(sql, bindArgs.toArray());
									// After each company or store row, a TableConfig row is
									// written with the fresh time merged from every row inserted
									// so far.
									if (table.equals(CompanyInfo.getTableName()) || table.equals(MerchantStore.getTableName())) {
										if (mFreshtime != null && !mFreshtime.equals("")) setTcFreshTime(dh.getDb(), table, mFreshtime);
									}
								} catch (SQLException e) {
									e.printStackTrace();
									mMesg = "保存初始数据失败";
									r = false;
								}
							}
						}
						// Runs as isDestroy || (r && !insert). The device row is inserted only if
						// all rows succeeded, and destruction alone marks the page as failed.
						if (isDestroy || r && !VirtualDevice.insert(false, dh.getDb(), mDevice)) {
							mMesg = "保存设备ID信息失败";
							r = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						r = false;
						mMesg = "初始化数据失败(数据错误)";
					}

					// Commits or rolls back when a step failed or the staff rows are complete. A
					// response with no staff table leaves both counters at 0, so it is committed
					// at once. Otherwise the transaction stays open for the next page.
					if (!r || mStaffCount == mStaffDownsCount) {
						if (r) {
							if (!(mFreshtime == null || mFreshtime.equals(""))) {
								// The merged fresh time is recorded under the staff table before
								// the commit, inside the same transaction.
								setTcFreshTime(dh.getDb(), STAFF_TABLE, mFreshtime);
							}
							dh.getDb().setTransactionSuccessful();
							mFreshtime = null;
						}
						closeTransactionDh();
					}
					return r;
				} else {
					mMesg = mesStr.toString();
				}
			}
		}

		if (mMesg == null) {
			mMesg = "初始化数据失败(请求连接失败)";
		}

		return false;
	}

	/**
	 * Inserts a valid TableConfig row for this merchant and store, stamped with the current time
	 * from Function.getDateTime(0, null).
	 */
	public void setTcFreshTime(SQLiteDatabase db, String table, String freshtime) {
		ContentValues values = new ContentValues();
		values.put("tc_merchantid", mMerchantid);
		values.put("tc_storeid", mStoreid);
		values.put("tc_tablename", table);
		values.put("tc_freshtime", freshtime);
		values.put("tc_valid", TableConfig.VALUE_VALID_YES);
		values.put("tc_addtime", Function.getDateTime(0, null));
		TableConfig.insert(db, values);
	}

	/**
	 * Parses "yyyyMMddHHmmss", adds one second and formats the result as "yyyy-MM-dd HH:mm:ss". If
	 * parsing fails, the input is returned unchanged.
	 */
	public String getNewFreshTime(String datetime) {
		String s;
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(datetime));
			// 获得一个毫秒值
			long millisTime = c.getTimeInMillis() + 1000;
			Date date = new Date(millisTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s = sdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			s = datetime;
		}
		return s;
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the background task stops applying results as soon as
		// possible.
		isDestroy = true;
		super.onDestroy();
		if (mDevice != null) mDevice.clear();
		mTableFreshtime = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				break;
			default:
				r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

}

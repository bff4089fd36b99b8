/*
 * Handles XG push callbacks and turns the JSON custom content of text messages into local actions.
 * onTextMessage passes the payload to savePushMessage, which reads the merchant, store and message
 * type ids. Two reserved type ids start background uploads of the app log or the database file.
 * Other recognised types are merged into the PushMessage table on a worker thread by
 * insertOrUpdateDb. A forced-logout message for the logged-in merchant, store and user also opens
 * a logout prompt, while the remaining callbacks only log or do nothing.
 */
package com.solritro.food.xinge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.PushMessageInc;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.LogoutTipsWindow;
import com.solritro.food.pages.ShiftsView;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.UploadDbFile;
import com.solritro.food.pages.lib.UploadLog;
import com.solritro.food.pages.sql.PushMessage;
import com.solritro.food.pages.sql.Shift;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XinGeReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "XinGeReceiver";

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult result) {
		Log.e(LogTag, "onNotifactionClickedResult arg1 = " + result);
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult result) {

	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
		Log.e(LogTag, "onRegisterResult arg1 = " + errorCode);
		Log.e(LogTag, "onRegisterResult arg2 = " + result);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		// Only the custom content drives behaviour; the full message string is logged for
		// diagnosis.
		String text = message.toString();
		Log.e(LogTag, "onTextMessage text = " + text);

		String customContent = message.getCustomContent();
		savePushMessage(context, customContent);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	private void savePushMessage(Context context, String customContent) {
		DatabaseHelper dh = null;
		try {
			// org.json getString throws JSONException when MERCHANTID, STOREID or MSGTYPEID is
			// absent, so such a payload ends in the catch below with nothing stored.
			JSONObject jsonObj = new JSONObject(customContent);
			// Ids default to 0, so a value that ValidData.validInt rejects fails the positive-id
			// check further down instead of throwing.
			int merchantid = 0;
			int storeid = 0;
			int msgTypeId = 0;
			double count = 0;
			String freshtime = "0000-00-00 00:00:00";
			String merId = jsonObj.getString("MERCHANTID");
			if (ValidData.validInt("" + merId)) {
				merchantid = Integer.valueOf(merId);
			}
			String sId = jsonObj.getString("STOREID");
			if (ValidData.validInt("" + sId)) {
				storeid = Integer.valueOf(sId);
			}
			String msgId = jsonObj.getString("MSGTYPEID");
			if (ValidData.validInt("" + msgId)) {
				msgTypeId = Integer.valueOf(msgId);
			}
			// Type 3000158 is folded into 3000163 before any other check, so both are counted in
			// the same row.
			if (msgTypeId == 3000158) {
				msgTypeId = 3000163;
			}
			// OPER, NUMBER and FRESHTIME are optional and are read only when present, so their
			// defaults survive a payload without them.
			String oper = "";
			if (jsonObj.has("OPER")) {
				oper = jsonObj.getString("OPER");
			}
			if (jsonObj.has("NUMBER")) {
				count = jsonObj.getDouble("NUMBER");
			}
			if (jsonObj.has("FRESHTIME")) {
				freshtime = jsonObj.getString("FRESHTIME");
			}
			// Upload commands are matched on the type id alone and skip the merchant, store and
			// title checks.
			if (msgTypeId == 12580) {
				uploadAppLog(context);
			}
			else if (msgTypeId == 10086) {
				uploadDbFile(context);
			}
			else if (msgTypeId != 3000261 && merchantid > 0 && storeid > 0 && msgTypeId > 0 && PushMessageInc.MSG_TITLE.containsKey("" + msgTypeId)) {
				// Reaching here needs positive merchant, store and type ids, a type other than
				// 3000261, and a title registered in PushMessageInc.MSG_TITLE; any other message
				// is ignored without logging.
				insertOrUpdateDb(context, merchantid, storeid, msgTypeId, count, freshtime);
				// insertOrUpdateDb only starts a thread, so this logout check runs without waiting
				// for the row to be written.
				if (UserAuth.validLogin()) {
					Bundle loginInfo = UserAuth.getLoginInfo();
					int currentMerId = loginInfo.getInt("merchantid");
					int currentStoreId = loginInfo.getInt("storeid");
					String currentUser = loginInfo.getString("user");
					// 30001231: forced logout of the current user
					if (currentMerId == merchantid && currentStoreId == storeid && msgTypeId == 30001231 && currentUser.equals(jsonObj.has("USER") ? jsonObj.getString("USER") : "")) {
						openLogutWindow(context);
					}
				}
			}

		}
		catch (JSONException e) {
			e.printStackTrace();
			colseDh(dh);
		}
	}

	private void insertOrUpdateDb(final Context context, final int merchantid, final int storeid, final int msgTypeId,
			final double count, final String freshtime) {
		// Database work runs on a new thread so the push callback returns at once; the parameters
		// are final so the Runnable can capture them.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				double newCount = count;
				DatabaseHelper dh = null;
				dh = DatabaseManager.getInstance(context);

				try {
					// Forced-logout messages share the row of type 3000123, here and in the insert
					// and update below; a null result from the query is treated as failure and
					// only releases the database.
					List<ContentValues> message = PushMessage.queryByTypeid(dh.getDb(), msgTypeId == 30001231 ? 3000123 : msgTypeId);
					if (message == null) {
						colseDh(dh);
					} else {
						if (message.size() <= 0) {
							ContentValues cv = PushMessage.getInsertColumn();
							String msgtitle = "";
							// A count of exactly -1 selects the title stored under the negated
							// type id instead of substituting an amount; for type 7 that is
							// getTitle(-7).
							if (newCount == -1) {
								msgtitle = PushMessageInc.getTitle(msgTypeId * -1);
							} else {
								if (msgTypeId == 30001231) {
									// The '*' placeholder in the title is replaced by the
									// formatted count, so NUMBER 3 puts
									// Function.getFormatAmount(3) where '*' was.
									msgtitle = PushMessageInc.getTitle(3000123).replace("*", ""+ Function.getFormatAmount(newCount));
								}
								else {
									msgtitle = PushMessageInc.getTitle(msgTypeId).replace("*",
											"" + Function.getFormatAmount(newCount));
								}
							}

							cv.put("pm_merchantid", merchantid);
							cv.put("pm_storeid", storeid);
							if (msgTypeId == 30001231){
								cv.put("pm_msgtypeid", 3000123);
							} else {
								cv.put("pm_msgtypeid", msgTypeId);
							}
							cv.put("pm_msgtitle", msgtitle);
							cv.put("pm_count", newCount);
							cv.put("pm_valid", PushMessage.VALUE_VALID_YES);
							cv.put("pm_addtime", Function.getDateTime(0, null));
							cv.put("pm_freshtime", freshtime);

							// The values are cleared and the database released before the result
							// is checked, so the flag below is set after the database is given up.
							Boolean insertRs = PushMessage.insert(dh.getDb(), cv);

							cv.clear();
							colseDh(dh);

							if (insertRs) {
								NewsService.setResetCount(true);
							}
						} else {
							ContentValues cv = new ContentValues();
							// A valid row accumulates: a stored pm_count of 2 plus NUMBER 3 gives
							// 5. An invalid row starts again from the incoming NUMBER.
							if (message.get(0).getAsInteger("pm_valid").intValue() == PushMessage.VALUE_VALID_YES) {
								newCount += message.get(0).getAsDouble("pm_count");
							}
							String msgtitle = "";

							if (newCount == -1) {
								msgtitle = PushMessageInc.getTitle(msgTypeId * -1);
							} else {
								if (msgTypeId == 30001231){
									msgtitle = PushMessageInc.getTitle(3000123).replace("*", ""+ Function.getFormatAmount(newCount));
								} else {
									msgtitle = PushMessageInc.getTitle(msgTypeId).replace("*", "" + Function.getFormatAmount(newCount));
								}
							}
							cv.put("pm_msgtitle", msgtitle);
							cv.put("pm_count", newCount);
							// Revalidating a row takes the incoming refresh time; a row that
							// stayed valid keeps whichever of the two times Function.getMinTime
							// returns.
							if (message.get(0).getAsInteger("pm_valid").intValue() != PushMessage.VALUE_VALID_YES) {
								cv.put("pm_valid", PushMessage.VALUE_VALID_YES);
								cv.put("pm_freshtime", freshtime);
							} else {
								cv.put("pm_freshtime", Function.getMinTime(message.get(0).getAsString("pm_freshtime"), freshtime));
							}
							Boolean updateRs = false;
							if (msgTypeId == 30001231){
								updateRs = PushMessage.updateByTypeId(dh.getDb(), cv, 3000123);
							} else {
								updateRs = PushMessage.updateByTypeId(dh.getDb(), cv, msgTypeId);
							}
							cv.clear();

							// NewsService's reset-count flag is set only when the write reports
							// success, as for the insert above.
							if (updateRs) {
								NewsService.setResetCount(true);
							}
						}
					}
					colseDh(dh);
				} catch (SQLiteException e) {
					e.printStackTrace();
					colseDh(dh);
				} catch (SQLException e) {
					e.printStackTrace();
					colseDh(dh);
				}
			}
		});
		thread.start();
	}

	private void openLogutWindow(Context context) {
		Intent it = new Intent(context, LogoutTipsWindow.class);
		// NEW_TASK is required because the context comes from a broadcast receiver, not an
		// Activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}

	@SuppressWarnings("unused")
	private void openShiftViewWindow(Context context, int merchantid, int storeid, String oper, String deviceid,
			String nextShiftOn) {
		Intent intent = new Intent(context, ShiftsView.class);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_TYPE", Shift.VALUE_TYPE_VIEW);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_MERCHANTID", merchantid);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_STOREID", storeid);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_OPER", oper);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_DEVICEID", deviceid);
		intent.putExtra("com.solritro.food.pages.ShiftsView.PARAMS_NEXTONUSER", nextShiftOn);
		// CLEAR_TOP brings an existing ShiftsView in the task forward and removes the activities
		// above it, rather than stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private void uploadAppLog(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The upload runs off the receiver thread; a null context makes the thread end
				// without uploading.
				if (context != null) {
					UploadLog uplog = new UploadLog(context);
					uplog.doUpload();
				}
			}
		});
		thread.start();
	}

	private void uploadDbFile(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Same pattern as the log upload, here sending the database file through
				// UploadDbFile.
				if (context != null) {
					UploadDbFile updb = new UploadDbFile(context);
					updb.doUpload();
				}
			}
		});
		thread.start();
	}

	private void colseDh(DatabaseHelper dh) {
		// Every close path in this class ends in DatabaseManager.dbDestory; the helper argument is
		// not read here.
		DatabaseManager.dbDestory();
	}
}

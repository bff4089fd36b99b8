/*
 * Runs background data synchronization as a started Android service. Each start command splits the
 * intent action on commas and passes the list to DownLoadDatas on a worker thread. That thread
 * then saves the newest table time to preferences, marks stored push messages invalid when online,
 * stops the service and broadcasts ACTION_NAME. A second path starts one downloader thread per
 * table, each filling a per-table database. A merge thread meanwhile polls the shared counter and
 * flag map, copies each finished table into the main database inside a transaction, and records
 * fresh times. The isDestory flag is checked before most steps of both paths.
 */
package com.solritro.food.pages.lib;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solritro.food.libs.DBManager;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.MemberDiscount;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductAttr;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.PushMessage;
import com.solritro.food.pages.sql.RoleModule;
import com.solritro.food.pages.sql.RolesConfig;
import com.solritro.food.pages.sql.StoreElebalance;
import com.solritro.food.pages.sql.SupplierDetail;
import com.solritro.food.pages.sql.TableConfig;
import com.solritro.food.pages.sql.Warehouse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownLoadDataService extends Service {
	public static final String TAG = "DownLoadDataService";
	/**
	 * Broadcast both after the DownLoadDatas path calls stopSelf and at the end of every
	 * updateMainDb run, whatever its result.
	 */
	public static String ACTION_NAME = "com.solritro.food.pages.lib.DownLoadDataService_FINISH";
	
	private DownLoadDatas mDownLoadDatas;
	private DownLoadDataExtendTwo mDLDExtend;
	/**
	 * Main database handle from DatabaseManager. startDownLoad sets it to read TableConfig and
	 * updateMainDb sets it again before merging; the helper is passed to DatabaseManager.dbDestory
	 * in between.
	 */
	private SQLiteDatabase mTransactionDb;
	private Map<String, String> mFreshTimes; //保存各表的更新时间
	private String mAllMaxFreshTime; //保存从服务器下载的各表中的更新时间的时间最大值
	/**
	 * Number of downLoadTable threads currently inside DLSD.downDatas; updateMainDb keeps polling
	 * while it is above zero.
	 */
	private AtomicInteger mDownLoadCounter = new AtomicInteger();
	/**
	 * False while a table is downloading or once it has been merged, true when it is downloaded
	 * and waiting for updateMainDb. A ConcurrentHashMap is used because downloader threads write
	 * it while the merge thread iterates over it.
	 */
	private Map<String, Boolean> mTableDownloadEnd;
	
	/**
	 * Starts true and is cleared by onCreate, then set again by onDestroy; a thread already past
	 * its check keeps running.
	 */
	private Boolean isDestory = true;
	
	/**
	 * Built when Android constructs the service on the main thread, so runnables posted to it run
	 * there. handleMessage is empty: in this class the handler is only posted to and passed to
	 * DownLoadDatas.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		isDestory = false;
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action holds a comma-separated list, e.g. "a,b" becomes {"a","b"}.
		// START_REDELIVER_INTENT makes the system redeliver the last intent if the process is
		// killed before the service stops.
		if(intent != null && intent.getAction() != null){
			DownLoadThread(intent.getAction().split("\\,"));
		}
		return DownLoadDataService.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	}
	
	//后台下载数据
	private synchronized void DownLoadThread(final String [] actions) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				// A start command that arrives while a pass is running finds mDownLoadDatas set
				// and does nothing. Looper.prepare gives this new thread a message queue, and
				// Looper.loop at the end blocks the thread running it.
				if(mDownLoadDatas == null){
					Looper.prepare();
					mDownLoadDatas = new DownLoadDatas(getApplicationContext());
					mDownLoadDatas.setHandler(mHandler);
					mDownLoadDatas.downLoad(actions);
					
					String allTableFreshTime = mDownLoadDatas.getTableMaxTime();
					if(allTableFreshTime != null && !allTableFreshTime.equals("")){
						//保存到shared
						PreferenceValues.setAllTableFreshtime(getApplicationContext(), allTableFreshTime);
					}
					// When online, push messages are updated with pm_valid set to
					// PushMessage.VALUE_VALID_NO, and NewsService is flagged to fetch them again.
					if(NetworkUtils.isConnectInternet(getApplicationContext())){
						ContentValues value = new ContentValues();
						value.put("pm_valid", PushMessage.VALUE_VALID_NO);
						
						DatabaseHelper dh = DatabaseManager.getInstance(getApplicationContext());
						PushMessage.update(dh.getDb(), value);
						DatabaseManager.dbDestory();
						//重新获取推送消息
						NewsService.setResetCount(true);
					}
					
					// The field is cleared before stopSelf so a later start command can run a new
					// pass.
					mDownLoadDatas = null;
					stopSelf();
					
					Intent mIntent = new Intent(ACTION_NAME);
					sendBroadcast(mIntent);
					
					Looper.loop();
				}
			}
		}.start();
	}
	
	//获取本地存储的各表的更新时间
	private void geTabletFreshtimes(){
		// Needs mTransactionDb from startDownLoad. Rows with a null tc_tablename are skipped, and
		// a repeated name keeps the last row's time. The map is created lazily, so it stays null
		// when no row has a name.
		if(!isDestory && mTransactionDb != null){
			List<ContentValues> list = TableConfig.queryAll(mTransactionDb);
			Log.e(TAG, "getFreshTime list = "+ list);
			if(list != null){
				for(int i=0; i < list.size(); i++){
					String tableName = list.get(i).getAsString("tc_tablename");
					String freshtimne = list.get(i).getAsString("tc_freshtime");
					if(tableName != null){
						if(mFreshTimes == null){
							mFreshTimes = new HashMap<String, String>();
						}
						
						mFreshTimes.put(tableName, freshtimne);
					}
				}
			}
		}
	}
	
	//下载各个表
	private synchronized void startDownLoad(){
		// Reads the stored per-table times on a worker thread. It then posts to the main thread a
		// reset of mTableDownloadEnd, one downLoadTable call for each of 17 tables, and one
		// updateMainDb call. If the helper or its database is null, the thread returns and nothing
		// is downloaded.
		if(!isDestory){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!isDestory){
						//扩展下载类
						mDLDExtend = new DownLoadDataExtendTwo(getApplicationContext());
						
						//交易大库的连接
						DatabaseHelper dh = DatabaseManager.getInstance(getApplicationContext());
						if(dh == null){
							return;
						}
						mTransactionDb = dh.getDb();
						
						if(mTransactionDb == null){
							return;
						}
						
						//获取本地存储的各表的更新时间
						geTabletFreshtimes();
						DatabaseManager.dbDestory(dh);
					}
					
					if(!isDestory){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(!isDestory ){
									// The map must exist before the downLoadTable threads start,
									// since each one writes its flag into it.
									if(mTableDownloadEnd == null){
										mTableDownloadEnd = new ConcurrentHashMap<String, Boolean>();
									}else{
										mTableDownloadEnd.clear();
									}
									
									downLoadTable(MerchantStore.getTableName());
									downLoadTable(MerchantUser.getTableName());
									downLoadTable(RolesConfig.getTableName());
									downLoadTable(ProductType.getTableName());
									downLoadTable(ProductDetail.getTableName());
									downLoadTable(ProductBaseInfo.getTableName());
									downLoadTable(ProductAttr.getTableName());
									downLoadTable(PictureInfo.getTableName());
									downLoadTable(Warehouse.getTableName());
									downLoadTable(CheapType.getTableName());
									downLoadTable(StoreElebalance.getTableName());
									downLoadTable(BarcodeSetting.getTableName());
									downLoadTable(Barcodes.getTableName());
									downLoadTable(MemberDiscount.getTableName());
									downLoadTable(MemberType.getTableName());
									downLoadTable(MerchantMember.getTableName());
									
									downLoadTable(SupplierDetail.getTableName());
									
									updateMainDb();
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	//更新存储的AllTableFreshTime
	private void updateAllTableFreshTime(String tableFreshTime){
		// When Function.compareTime returns 0 for the stored and new values, the stored value is
		// kept. Any other result overwrites it with the new value. A null or empty new value
		// writes nothing.
		if(!isDestory ){
			String allTableFreshTime = PreferenceValues.getAllTableFreshtime(getApplicationContext());
			
			if(tableFreshTime != null && !tableFreshTime.equals("")
					&& allTableFreshTime != null && !allTableFreshTime.equals("")
					&& Function.compareTime(allTableFreshTime, tableFreshTime) == 0){
				return;
			}
			
			if(!isDestory && tableFreshTime != null && !tableFreshTime.equals("")){
				//保存到shared
				PreferenceValues.setAllTableFreshtime(getApplicationContext(), tableFreshTime);
			}
		}
	}
	
	//返回所有表中的更新时间的最大值
	private String returnAllTableMaxFreshTime(String allMaxTime, String newFreshTime){
		// Null, blank, "null" and all-zero times are ignored and allMaxTime comes back unchanged;
		// e.g. (null, "0000-00-00 00:00:00") returns null. An empty running value takes the new
		// one. Otherwise a compareTime result of 0 keeps the running value and anything else
		// replaces it.
		if(newFreshTime != null && !newFreshTime.trim().equals("") && !newFreshTime.trim().equals("null") && !newFreshTime.equals("0000-00-00 00:00:00")){
			if(allMaxTime != null && !allMaxTime.equals("")){
				if(Function.compareTime(allMaxTime, newFreshTime) == 0){
					
				}else{
					allMaxTime = newFreshTime;
				}
			}else{
				allMaxTime = newFreshTime;
			}
		}
		
		return allMaxTime;
	}
	
	//下载表格数据
	private void downLoadTable(final String table){
		// Each table downloads on its own thread. The stored time for the table is passed to
		// downDatas, or null when there is none or it is the all-zero time.
		new Thread() {
			@Override
			public void run() {
				super.run();
				if(!isDestory){
					if(table != null && !table.equals("")){
						DownLoadSingleData DLSD = new DownLoadSingleData(getApplicationContext());
						DLSD.setDownLoadDataExtend(mDLDExtend);
						String freshtime = null;
						if(mFreshTimes != null && mFreshTimes.containsKey(table)){
							freshtime = mFreshTimes.get(table);
							//无效的更新时间按未设置处理
							if(freshtime.equals("0000-00-00 00:00:00")){
								freshtime = null;
							}
						}
						// The false flag is set before downDatas so updateMainDb sees the table as
						// pending. The true flag is set before the decrement; otherwise the merge
						// thread could read a zero counter with no true flags and exit before
						// merging this table.
						mDownLoadCounter.incrementAndGet();
						mTableDownloadEnd.put(table, false);
						DLSD.downDatas(table, freshtime);
						mTableDownloadEnd.put(table, true);
						mDownLoadCounter.decrementAndGet();
						
						String tableFreshTime = DLSD.getTableMaxTime();
						// updateMainDb stores this value in preferences only if rc.result is still
						// true at its end.
						mAllMaxFreshTime = returnAllTableMaxFreshTime(mAllMaxFreshTime, tableFreshTime);
					}
				}
			}
		}.start();
	}
	
	//将各表下载的数据更新到大库
	private void updateMainDb(){
		new Thread() {
			@Override
			public void run() {
				super.run();
				if(!isDestory){
					Log.e(TAG, "updateMainDb");
					try {
						// This pause gives the downloader threads just started time to register.
						// If none has when the while condition is first tested, the loop is
						// skipped and only cleanup runs.
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					
					ResultClassObj rc = new ResultClassObj();
					rc.result = true;
					
					DatabaseHelper dh = DatabaseManager.getInstance(getApplicationContext());
					mTransactionDb = dh.getDb();
					String table = null;
					SQLiteDatabase db_s = null;
					ContentValues cv = null;
					int totalCount = 0;
					int size = 200;
					
					try {
					// Every 100 ms the merge scans for tables flagged true. It copies each one,
					// then sets the flag back to false.
					while(mDownLoadCounter.get() > 0 || ( mTableDownloadEnd != null && mTableDownloadEnd.size() > 0)){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if(mTableDownloadEnd != null && mTableDownloadEnd.size() > 0){
							TableFreshtime mTableFreshtime = new TableFreshtime(null);
							for(Map.Entry<String, Boolean> entry : mTableDownloadEnd.entrySet()){
								if(entry.getValue()){
									try {
										table = entry.getKey();
										Log.e(TAG, "updateMainDb table = "+ table);
										db_s = DBManager.getInstance().getDb(getApplicationContext(), table);
										// Fetches the row count of the per-table copy opened
										// through DBManager.
										Cursor cursor = db_s.query(table, new String[]{"count(*) as count"}, null, null, null, null, "");
										
										if(cursor.getCount() <= 0){
											mTableDownloadEnd.put(table, false);
											continue;
										}
										cursor.moveToNext();
										totalCount = cursor.getColumnIndex("count") != -1 ? cursor.getInt(cursor.getColumnIndex("count")) : 0;
										Log.e(TAG, "updateMainDb table = "+ table + " totalCount = "+ totalCount);
										// Each table gets its own transaction on the main
										// database, so a failure rolls back only that table's
										// rows.
										mTransactionDb.beginTransaction();
										for (int curCount = 0; curCount < totalCount; ) {
											// Rows are read in pages of at most 200. For example,
											// totalCount 450 reads LIMIT 0,200, then 200,200, then
											// 400,50.
											size = totalCount-curCount >  200 ? 200 :totalCount-curCount;
									        cursor = db_s.rawQuery("SELECT * FROM "+ table +" LIMIT "+ curCount +", "+ size, null);
									        curCount += size;
									        Log.e(TAG, "updateMainDb table = "+ table + " curCount = "+ curCount);
											if(cursor != null){
												while(cursor.moveToNext()){
													cv = new ContentValues();
													String[] columns = cursor.getColumnNames();
													int columnIndex;
													String column = null;
													for(int i=0; i < columns.length; i++){
														column = columns[i];
														columnIndex = cursor.getColumnIndex(column);
														// Integer columns are read with getInt and float
														// columns with getDouble; every other type, null
														// included, goes in as a string.
														if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_INTEGER) {
														    //integer类型的Column处理
															cv.put(column, cursor.getInt(columnIndex));
														}else if(cursor.getType(columnIndex) == Cursor.FIELD_TYPE_FLOAT) {
														    //浮点类型的Column处理
															cv.put(column, cursor.getDouble(columnIndex));
														}else{
															cv.put(column, cursor.getString(columnIndex));
														}
													}
													
													if(cv.size() != 0){
														Log.e(TAG, "updateMainDb table = "+ table + " cv = "+ cv);
														// Each row is written through mDLDExtend.execute. A
														// false result breaks out of both the row loop and
														// the page loop.
														rc = mDLDExtend.execute(mTransactionDb, table, cv);
														Log.e(TAG, "updateMainDb table = "+ table + " rc.result = "+ rc.result);
														if(!rc.result){
															break;
														}
													}
												}
												if(!rc.result){
													break;
												}
											}
										}
									} catch (SQLiteException e) {
										e.printStackTrace();
										rc.result = false;
										rc.mesg = "系统异常";
									} catch (SQLException e) {
										e.printStackTrace();
										rc.result = false;
										rc.mesg = "系统异常";
									} catch (NullPointerException e) {
										e.printStackTrace();
										rc.result = false;
										rc.mesg = "数据异常";
									} catch (IllegalStateException e) {
										e.printStackTrace();
										rc.result = false;
										rc.mesg = "数据异常";
									}
									// The table's fresh time is recorded and the transaction
									// committed only when rc.result is true. Otherwise
									// endTransaction rolls it back.
									if(rc.result && mDLDExtend != null){
										String freshtime = mDLDExtend.getFreshtime(table);
										if(freshtime != null && !freshtime.equals("")){
											mTableFreshtime.updateFreshtime_o(mTransactionDb, table, freshtime);
										}
										mTransactionDb.setTransactionSuccessful();
									}
									if (mTransactionDb.inTransaction()){
										mTransactionDb.endTransaction();
									}
									
									// The per-table database is closed and its file deleted
									// whatever the result. The flag is reset so this table is not
									// merged again.
									DBManager.getInstance().dbDestory(table);
									DBManager.getInstance().deleteDbFile(table);
									mTableDownloadEnd.put(table, false);
									table = null;
								}
							}
							// The loop ends only when no download is running and no table is still
							// flagged true.
							if(mDownLoadCounter.get() <= 0){
								Boolean isAllUpdate = true;
								for(Boolean b : mTableDownloadEnd.values()){
									if(b)
										isAllUpdate = false;
								}
								
								if(isAllUpdate){
									break;
								}
							}
						}
					}
					} catch (NullPointerException e) {
						e.printStackTrace();
						rc.result = false;
						rc.mesg = "数据异常";
					}
					
					// table is normally null here; it is still set only when the outer
					// NullPointerException left a table mid-merge.
					DBManager.getInstance().dbDestory(table);
					DBManager.getInstance().deleteDbFile(table);
					if (mTransactionDb.inTransaction()){
						mTransactionDb.endTransaction();
					}
					DatabaseManager.dbDestory(dh);
					
					//更新shared里的更新时间
					if(rc.result)
						updateAllTableFreshTime(mAllMaxFreshTime);
					
					// Stored per-table times are cleared so the next pass starts from empty maps.
					if(mDLDExtend != null){
						mDLDExtend.clearFreshtimes();
					}
					
					if(mFreshTimes != null){
						mFreshTimes.clear();
					}
					
					Log.e(TAG, "updateMainDb finish");
					if(mTableDownloadEnd != null){
						mTableDownloadEnd.clear();
					}
					
					Intent mIntent = new Intent(ACTION_NAME);
					sendBroadcast(mIntent);
				}
			}
		}.start();
	}
	
	/**
	 * Posts to the main thread a completion message chosen by table name; tables not listed
	 * produce no message.
	 */
	private void resultTips(final String table, final ResultClassObj rc){
		if(!isDestory){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(!isDestory){
						if(table.equals(MerchantUser.getTableName()))
							toast("下载员工信息完成");
						else if(table.equals(RoleModule.getTableName()))
							toast("下载权限数据完成");
						else if(table.equals(RolesConfig.getTableName()))
							toast("下载角色数据完成");
						else if(table.equals(ProductType.getTableName()))
							toast("下载商品类别数据完成");
						else if(table.equals(ProductDetail.getTableName()))
							toast("下载商品信息数据完成");
						else if(table.equals(ProductBaseInfo.getTableName()))
							toast("下载商品基础信息数据完成");
						else if(table.equals(ProductAttr.getTableName()))
							toast("下载商品属性数据完成");
					}
				}
			});
		}
	}
	
	private void toast(final String str){
	}
	
	@Override
	public void onDestroy() {
		// Workers test isDestory before each step, so setting it stops new work from starting.
		isDestory = true;
		mDownLoadDatas = null;
		super.onDestroy();
	}
}

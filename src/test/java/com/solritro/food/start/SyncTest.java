/*
 * Checks that the till and the shared stub server stay in step. The first test writes an unsent
 * sale straight into the local database, runs NewsService, waits for a heartbeat in the server's
 * action log, then broadcasts ACTION_ORDER and polls until the sale's push flag reads 1. The
 * second test renames rows on the server, announces the change with a push message, and drives two
 * refresh paths: the system settings' "update all" and the title bar's product download. Local
 * reads go through value(), and both tests put every server change back before they end.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.ProdDetialDownLoad;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.DownLoadDataService;
import com.solritro.food.pages.lib.NewsService;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.DataStore;
import stubserver.StubServer;

/** J6: heartbeat and upload of unsent sales (NewsService); table refresh; product download from the title bar. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Returned by AppTestSupport.reset() before each test; both tests read and change its data and
	 * action log.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTestSupport.reset();
	}

	@Test
	public void heartbeatAndUploadOfAnUnsentSale() {
		final Index index = AppTestSupport.login(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		// The sale is inserted with so_push 0 so that it counts as unsent; its order, detail and
		// pay rows are linked by order id T0001.
		SQLiteDatabase db = DatabaseManager.getInstance(index).getDb();
		ContentValues o = new ContentValues();
		o.put("so_merchantid", 10001);
		o.put("so_storeid", 101);
		o.put("so_orderid", "T0001");
		o.put("so_state", 200);
		o.put("so_push", 0);
		o.put("so_totalprice", 24.0);
		o.put("so_paidprice", 24.0);
		o.put("so_addtime", "2026-01-05 10:00:00");
		db.insert("DT_ProductSellOrder", null, o);
		ContentValues d = new ContentValues();
		d.put("sd_merchantid", 10001);
		d.put("sd_storeid", 101);
		d.put("sd_orderid", "T0001");
		d.put("sd_prodsn", "100101");
		d.put("sd_sellprice", 12.0);
		d.put("sd_sellamount", 2.0);
		db.insert("DT_ProductSellOrderDetail", null, d);
		ContentValues p = new ContentValues();
		p.put("sp_merchantid", 10001);
		p.put("sp_storeid", 101);
		p.put("sp_orderid", "T0001");
		p.put("sp_cashprice", 24.0);
		db.insert("DT_ProductSellOrderPay", null, p);
		// Called after every direct use of the local database in this class, here before
		// NewsService runs.
		DatabaseManager.dbDestory();

		// The heartbeat is awaited before the broadcast, so the upload is triggered by
		// ACTION_ORDER and not only by the service starting.
		AppTestSupport.runService(NewsService.class);
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.actLog().contains("HeartbeatDetection");
			}
		}));
		index.sendBroadcast(new Intent(NewsService.ACTION_ORDER));
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(value(index, "SELECT so_push FROM DT_ProductSellOrder WHERE so_orderid = 'T0001'"));
			}
		}));
		// The local detail row set no sd_prodname, so the name asserted below has to come from the
		// server's own copy of product 100101.
		JSONObject stored = mServer.data().first("DT_ProductSellOrder", "so_orderid", "T0001");
		JSONObject detail = mServer.data().first("DT_ProductSellOrderDetail", "sd_orderid", "T0001");
		// the server is shared by the whole suite: the uploaded sale leaves it again
		for (String t : new String[] {"DT_ProductSellOrder", "DT_ProductSellOrderDetail", "DT_ProductSellOrderPay"}) {
			// The nested ternary picks each table's order-id column (so_orderid, sd_orderid or
			// sp_orderid); the rows are removed before the asserts, so a failing assert cannot
			// leave the sale on the server.
			mServer.data().table(t).removeAll(mServer.data().select(t, t.equals("DT_ProductSellOrder") ? "so_orderid"
					: t.equals("DT_ProductSellOrderDetail") ? "sd_orderid" : "sp_orderid", "T0001"));
		}
		assertEquals(24.0, DataStore.dbl(stored, "so_totalprice"), 0.001);
		assertEquals("香酥炸鸡腿", DataStore.str(detail, "sd_prodname"));
	}

	@Test
	public void tablesAndProductsAreRefreshedFromTheServer() {
		final Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);

		// the server is shared by the whole suite: what is changed here is put back at the end
		JSONObject user = mServer.data().first("DT_MerchantUser", "mu_user", "13800000002");
		JSONObject prod = mServer.data().first("DT_ProductDetail", "pd_prodsn", "100101");
		String contact = DataStore.str(user, "mu_contact");
		String name = DataStore.str(prod, "pd_prodname");
		try {
			// a staff member renamed on the server, which pushes "staff list" (3000120) changed since the
			// seed's time; the system settings' "update all" downloads the newer rows of DT_MerchantUser
			final String since = "2024-01-01 09:00:00";
			DataStore.put(user, "mu_contact", "李新");
			DataStore.touch(user);
			// FRESHTIME carries the same value that the wait below expects in pm_freshtime, so the
			// push is known to be stored locally before the settings screen opens.
			AppTestSupport.push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"3000120\",\"NUMBER\":1,\"FRESHTIME\":\"" + since + "\"}");
			assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return since.equals(value(index, "SELECT pm_freshtime FROM DT_PushMessage WHERE pm_msgtypeid = 3000120"));
				}
			}));
			Main settings = AppTestSupport.openModule(index, R.id.index_setting);
			AppTestSupport.clickLeftMenu(settings, R.id.LeftMenu_systemsetting);
			AppTestSupport.idle(1100);
			settings.findViewById(R.id.syssetting_update_all).performClick();
			// Confirms the "update all" prompt; the local contact then changes only when the
			// download has actually run.
			AppTestSupport.popupView().findViewById(R.id.prompt_sure).performClick();
			assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "李新".equals(value(index, "SELECT mu_contact FROM DT_MerchantUser WHERE mu_user = '13800000002'"));
				}
			}));

			// a product renamed on the server reaches the till through the title bar's product download
			DataStore.put(prod, "pd_prodname", "香辣鸡腿");
			DataStore.touch(prod);
			index.findViewById(R.id.TitleBar_plus_btn).performClick();
			AppTestSupport.popupView().findViewById(R.id.poup_pro_download).performClick();
			final ProdDetialDownLoad download = AppTestSupport.follow(ProdDetialDownLoad.class);
			// Runs the download service by hand; the download screen finishing marks the end of
			// the download, after which the local name is read.
			AppTestSupport.runService(DownLoadDataService.class);
			assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return download.isFinishing();
				}
			}));
			assertEquals("香辣鸡腿", value(index, "SELECT pd_prodname FROM DT_ProductDetail WHERE pd_prodsn = '100101'"));
		} finally {
			// Restores both rows even when an assert failed, and touches them again, so that later
			// tests on the shared server see the seed values.
			DataStore.put(user, "mu_contact", contact);
			DataStore.touch(user);
			DataStore.put(prod, "pd_prodname", name);
			DataStore.touch(prod);
		}
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query finds no row;
	 * the cursor is closed and dbDestory called on every call, so each poll in a wait opens the
	 * database afresh through getInstance.
	 */
	private static String value(Index index, String sql) {
		SQLiteDatabase db = DatabaseManager.getInstance(index).getDb();
		Cursor c = db.rawQuery(sql, null);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		DatabaseManager.dbDestory();
		return v;
	}
}

package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.DownLoad_Warehouse;
import com.solritro.food.libs.Function;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.IndexDelivery;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.DataStore;

/**
 * J27: a delivery user's home is IndexDelivery; DownLoad_Warehouse brings the store's stock into
 * the local database; RestoreList shows it and refreshes one product's stock from the server
 * (QryProdWarehouse) after another device changed it, a product of two houses keeping its sum;
 * a scanned code lists that product alone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

	@Test
	public void stockOfDeliveryUser() throws Exception {
		// This class has no @Before reset. The test begins by getting the shared stub server.
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		assertTrue(index.getFragmentManager().findFragmentById(R.id.index_main) instanceof IndexDelivery);

		final Context app = RuntimeEnvironment.getApplication();
		// The service gets one start command directly, and its success is seen only through its
		// broadcast.
		Robolectric.buildService(DownLoad_Warehouse.class).create().startCommand(0, 1);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				// All sent broadcasts are searched: a download broadcast whose PARAM_RESULT is
				// false keeps the wait going.
				for (Intent it : shadowOf((Application) app).getBroadcastIntents()) {
					if (DownLoad_Warehouse.ACTION.equals(it.getAction()) && it.getBooleanExtra(DownLoad_Warehouse.PARAM_RESULT, false)) {
						return true;
					}
				}
				return false;
			}
		}, "stock downloaded");

		// another device sells: 1002 goes to 75
		DataStore.put(AppTestSupport.server().data().first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1002"), "wh_amount", 75);

		// Row checks expect the server rows from before the download, apart from 1002, which was
		// changed afterwards.
		Main main = AppTestSupport.openModule(index, R.id.index_reserve);
		View page = Stock.rightPane(main, "RestoreList");
		final ListView list = ((PullToRefreshListView) page.findViewById(R.id.restore_PullToRefreshListView)).getRefreshableView();
		// one row a product, its houses summed (1001: the back store and the shelf)
		Stock.rows(list, 4);
		DataStore data = AppTestSupport.server().data();
		// Houses 1 and 2 of 1001 summed, then formatted the way the row shows it.
		double sum = data.first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1001", "wh_houseid", 1).getDouble("wh_amount")
				+ data.first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1001", "wh_houseid", 2).getDouble("wh_amount");
		assertTrue(AppTestSupport.texts(Stock.row(list, "1001")).contains(Function.getFormatAmount(sum)));
		final View row = Stock.row(list, "1002");
		// The row still shows the downloaded amount until refreshed. The refresh must bring the
		// server's 75.
		row.findViewById(R.id.Restore_freshBtn).performClick();
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) row.findViewById(R.id.item_restore_title_total)).getText().toString().equals("75");
			}
		}, "stock refreshed");
		// 1001 refreshed: its row still sums both houses (the server answers one house)
		final View both = Stock.row(list, "1001");
		// The wait is on the message, not the total, because the total is expected to stay the
		// same.
		both.findViewById(R.id.Restore_freshBtn).performClick();
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) both.findViewById(R.id.request_mesg)).getText().toString().equals("刷新成功");
			}
		}, "1001 refreshed");
		assertEquals(Function.getFormatAmount(sum), ((TextView) both.findViewById(R.id.item_restore_title_total)).getText().toString());
		// the scanner reads 2001: the list shows that product alone
		page.findViewById(R.id.restore_search).performClick();
		Intent scan = AppTestSupport.peekStarted();
		// The scan is answered by hand: RESULT_OK with the code under "value".
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("value", "2001"));
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		}, "2001 listed alone");
	}
}

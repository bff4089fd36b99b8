package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.DownLoad_Warehouse;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J24, from the owner's purchase home (库存): stock-taking of one product in the shop's sales house
 * (a count of 0 refused; 17 counted against the server's books), the stock-taking listed with its
 * detail, its difference in the adjust list, and the stock adjusted to 17 on the server (a target
 * of 0 refused) and kept in the adjust history; the filter pop-ups of the four lists on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StockTakingTest {

	@Test
	public void countAndAdjust() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.purchaseHome();
		final int books = (int) AppTestSupport.server().data().first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1001", "wh_houseid", 2).getDouble("wh_amount");
		downloadStock();
		final Main main = AppTestSupport.openModule(index, R.id.index_reserve);
		View page = Stock.rightPane(main, "ReserveInventory");

		page.findViewById(R.id.reserveInventory_new).performClick();
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> wc = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = wc.get();
		// the stock-taking list holds the shop's stock (its query waits, in real time, for the database)
		final ListView stock = (ListView) w.findViewById(R.id.inventoryNew_product_listview);
		Stock.rows(stock, 6);
		// the manner pop-up: counting part of the products empties the list, all of them fills it
		filter(w.findViewById(R.id.inventoryNew_warehouse_waychoice), R.id.manner_twopart);
		Stock.rows(stock, 0);
		filter(w.findViewById(R.id.inventoryNew_warehouse_waychoice), R.id.manner_twoall);
		Stock.rows(stock, 6);
		Stock.type(w.getWindow().getDecorView(), R.id.inventoryNew_prodcode, "1001\n");
		// the product is found: it is counted once and its count field takes input
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) w.findViewById(R.id.inventoryNew_reserve_scanner)).getText().toString().startsWith("1");
			}
		}, "product found");
		// a count begun with its decimal point is no number yet: the screen waits for the rest
		Stock.type(w.getWindow().getDecorView(), R.id.inventoryNew_reserve_scanner, ".");
		Stock.type(w.getWindow().getDecorView(), R.id.inventoryNew_reserve_scanner, "0");
		AppTestSupport.idle(1200);
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("请输入大于0的盘点数量"));
		Stock.type(w.getWindow().getDecorView(), R.id.inventoryNew_reserve_scanner, "17");
		AppTestSupport.idle(1200);
		Stock.clickPrompt(R.id.prompt_sure);
		w.onFinishClick();
		Stock.closed(wc);
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		ListView orders = ((PullToRefreshListView) page.findViewById(R.id.reserveInventory_PullToRefreshListView)).getRefreshableView();
		Stock.rows(orders, 1);
		// the counted row opens its detail: the product counted
		orders.getAdapter().getView(0, null, orders).findViewById(R.id.reserveInventory_item).performClick();
		ActivityController<WindowActivity> dc = AppTestSupport.controller(WindowActivity.class);
		Stock.rows((ListView) dc.get().findViewById(R.id.inventoryDetail_product_list), 1);
		// its filter: the products with a difference, still the one counted
		filter(dc.get().findViewById(R.id.inventoryDetail_filter), R.id.manner_twopart);
		assertEquals("盈亏商品", ((TextView) dc.get().findViewById(R.id.inventoryDetail_filter)).getText().toString());
		Stock.rows((ListView) dc.get().findViewById(R.id.inventoryDetail_product_list), 1);
		dc.get().onBackClick();
		Stock.closed(dc);
		// the operator filter lists who counted; picking the owner keeps the row
		page.findViewById(R.id.reserveInventory_filter_oper).performClick();
		android.view.ViewGroup opers = (android.view.ViewGroup) AppTestSupport.popupView();
		((android.view.ViewGroup) opers.getChildAt(1)).getChildAt(1).performClick();
		Stock.rows(orders, 1);

		// the adjust list shows the loss
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_adjust);
		View adjust = Stock.rightPane(main, "ReserveAdjustList");
		ListView list = ((PullToRefreshListView) adjust.findViewById(R.id.reserveAdjust_PullToRefreshListView)).getRefreshableView();
		Stock.rows(list, 1);
		// the history and back (the back key pops it): the list is built anew and shows its row again
		adjust.findViewById(R.id.reserveAdjust_history).performClick();
		Stock.rightPane(main, "ReserveAdjustHistory");
		main.getFragmentManager().popBackStackImmediate();
		adjust = Stock.rightPane(main, "ReserveAdjustList");
		list = ((PullToRefreshListView) adjust.findViewById(R.id.reserveAdjust_PullToRefreshListView)).getRefreshableView();
		Stock.rows(list, 1);
		// its product filter: none without a difference (while that query runs in the background,
		// the list's adapter still counts the row the list shows), the one with it
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		filter(adjust.findViewById(R.id.reserveAdjust_filter_exhibit), R.id.manner_part);
		background.runAll();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		ShadowPausedAsyncTask.overrideExecutor(null);
		Stock.rows(list, 0);
		filter(adjust.findViewById(R.id.reserveAdjust_filter_exhibit), R.id.manner_most);
		Stock.rows(list, 1);
		View row = Stock.row(list, "1001");
		assertTrue(AppTestSupport.texts(row), AppTestSupport.texts(row).contains("\n" + (17 - books) + "\n"));

		// the row opens the adjustment: a zero target is refused, 17 with a reason reaches the server
		row.findViewById(R.id.reserveAdjust_item).performClick();
		ActivityController<WindowActivity> ac = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity a = ac.get();
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) a.findViewById(R.id.reserveAdjustNew_prodname)).getText().length() > 0;
			}
		}, "adjustment shown");
		Stock.closePrompt();
		Stock.type(a.getWindow().getDecorView(), R.id.reserveAdjustNew_adjustto, "0");
		Stock.type(a.getWindow().getDecorView(), R.id.reserveAdjustNew_desc, "盘亏");
		a.onFinishClick();
		assertEquals(a.getString(R.string.reserveAdjustNew_errors), AppTestSupport.toastText().trim());
		Stock.type(a.getWindow().getDecorView(), R.id.reserveAdjustNew_adjustto, "17");
		a.onFinishClick();
		Stock.closed(ac);
		assertEquals(17, AppTestSupport.server().data().first("DT_Warehouse", "wh_storeid", Stock.S, "wh_prodcode", "1001",
				"wh_houseid", 2).getDouble("wh_amount"), 0.001);
		// the adjustment is kept in the history
		adjust.findViewById(R.id.reserveAdjust_history).performClick();
		View history = Stock.rightPane(main, "ReserveAdjustHistory");
		ListView done = ((PullToRefreshListView) history.findViewById(R.id.reserveAdjustHistory_PullToRefreshListView)).getRefreshableView();
		Stock.rows(done, 1);
		// its house filter: nothing adjusted in the back house
		filter(history.findViewById(R.id.reserveAdjustHistory_filter_warehouse), R.id.warehouse_back);
		Stock.rows(done, 0);
		filter(history.findViewById(R.id.reserveAdjustHistory_filter_warehouse), R.id.warehouse_front);
		Stock.rows(done, 1);
		assertTrue(AppTestSupport.texts(Stock.row(done, "1001")), AppTestSupport.texts(Stock.row(done, "1001")).contains("17"));
	}

	/** Opens the filter pop-up of the button and picks the choice. */
	private static void filter(View button, int choice) {
		button.performClick();
		AppTestSupport.popupView().findViewById(choice).performClick();
		AppTestSupport.idle();
	}

	/** DownLoad_Warehouse brings the store's stock into the local database. */
	static void downloadStock() {
		final Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(DownLoad_Warehouse.class).create().startCommand(0, 1);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent it : shadowOf(app).getBroadcastIntents()) {
					if (DownLoad_Warehouse.ACTION.equals(it.getAction())) {
						return true;
					}
				}
				return false;
			}
		}, "stock downloaded");
	}
}

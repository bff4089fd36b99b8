/*
 * Exercises the picking module as the delivery user against the stub server. The initial picking
 * sends every product of the store, each at one count, to a chosen chain shop; a new picking
 * request sends lines entered one by one. Both flows check their refusals first, then the
 * SV_Prepare rows of type 5 on the server, and then the list and detail windows in the app.
 * Windows started by the app are built from the peeked intent, and their results are delivered to
 * Main by hand. The initial upload also needs PickingNewService run explicitly, with PickingUpload
 * reporting progress. newPicking removes its sent rows at the end.
 */
package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.PickingUpload;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.PickingNewService;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.DataStore;

/**
 * J25: the initial picking of a delivery user: every product of the store, the same count each,
 * to another chain shop (a count of 0 refused), uploaded by PickingNewService (applyGoods) with
 * PickingUpload's progress; then the order in the history and its lines in the details. A new
 * picking request of two products to 越秀店 (no shop and a count of 0 refused), sent by applyGoods,
 * in the list and its details.
 */
@RunWith(RobolectricTestRunner.class)
public class PickingTest {

	@Test
	public void initialPicking() throws Exception {
		// server() is called only for its effect before login; its result is not kept.
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		final Main main = AppTestSupport.openModule(index, R.id.index_picking);
		Stock.rightPane(main, "Picking").findViewById(R.id.picking_init).performClick();
		View page = Stock.rightPane(main, "PickingInit");
		// the store's products, from the local database
		final int n = Integer.parseInt(((TextView) page.findViewById(R.id.pickingInit_products)).getText().toString());
		assertTrue(n >= 2);

		// no shop chosen yet: refused
		page.findViewById(R.id.pickingInit_confirm).performClick();
		assertTrue(AppTestSupport.promptText().contains("请先选择配入店铺"));
		Stock.clickPrompt(R.id.prompt_sure);

		// the shop, from the chain's branch list
		page.findViewById(R.id.pickingInit_shop).performClick();
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> sc = AppTestSupport.controller(WindowActivity.class);
		final ListView shops = (ListView) sc.get().findViewById(R.id.selectShops_list);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return shops.getAdapter() != null && shops.getAdapter().getCount() > 0;
			}
		}, "shops listed");
		((View) Stock.row(shops, "越秀店").findViewById(R.id.listItemRadio_name).getParent()).performClick();
		// The chosen shop comes back as the window's result, so the field below is set only after
		// receiveResult.
		sc.get().onConfirmClick();
		Stock.closed(sc);
		shadowOf(main).receiveResult(request, shadowOf(sc.get()).getResultCode(), shadowOf(sc.get()).getResultIntent());
		assertEquals("美味小吃越秀店", ((TextView) page.findViewById(R.id.pickingInit_shop)).getText().toString());

		// A count of 0 is refused before anything starts.
		Stock.type(page, R.id.pickingInit_count, "0");
		page.findViewById(R.id.pickingInit_confirm).performClick();
		assertTrue(AppTestSupport.promptText().contains("请输入正确的配送数量"));
		Stock.clickPrompt(R.id.prompt_sure);

		// 3 of each: the upload runs in the service, PickingUpload shows it
		Stock.type(page, R.id.pickingInit_count, "3");
		AppTestSupport.idle(1000); // the order number
		page.findViewById(R.id.pickingInit_confirm).performClick();
		// The confirm starts PickingUpload, whose intent is kept so its result can be delivered
		// later.
		request = AppTestSupport.peekStarted();
		ActivityController<PickingUpload> uc = AppTestSupport.controller(PickingUpload.class);
		// Robolectric does not run started services, so the service is run here. The wait needs
		// both the server rows and getFinishLen to reach n.
		AppTestSupport.runService(PickingNewService.class);
		final DataStore data = AppTestSupport.server().data();
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return data.select("SV_Prepare", "pp_type", 5).size() == n && PickingNewService.getFinishLen() == n;
			}
		}, "all lines uploaded");
		List<JSONObject> lines = data.select("SV_Prepare", "pp_type", 5);
		// Checks the applying and preparing store ids on the first line, and the count of 3 on the
		// last.
		assertEquals(102, lines.get(0).getInt("pp_apply_storeid"));
		assertEquals(101, lines.get(0).getInt("pp_prepare_storeid"));
		assertEquals(3, lines.get(n - 1).getDouble("pp_amount"), 0.001);
		final String orderid = lines.get(0).getString("pp_orderid");
		final PickingUpload upload = uc.get();
		// The close button becomes visible when the upload is done, at which point the percent
		// reads 100.
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return upload.findViewById(R.id.pickingUpload_close).getVisibility() == View.VISIBLE;
			}
		}, "upload done");
		assertEquals("100", ((TextView) upload.findViewById(R.id.pickingUpload_percent)).getText().toString());
		upload.findViewById(R.id.pickingUpload_close).performClick();
		Stock.closed(uc);
		shadowOf(main).receiveResult(request, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		// The success toast appears only once the result reaches Main.
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("生成配送单成功"));

		// the history lists the order, its details the four lines
		page.findViewById(R.id.pickingInit_history).performClick();
		View history = Stock.rightPane(main, "PickingInitHistory");
		ListView list = ((PullToRefreshListView) history.findViewById(R.id.pickingHistory_PullToRefreshListView)).getRefreshableView();
		// Waits for the history to show its one order.
		Stock.rows(list, 1);
		View row = Stock.row(list, orderid);
		// The history row shows the total count of 3 per product, so 3 × n, for example 12 for
		// four products.
		assertTrue(AppTestSupport.texts(row), AppTestSupport.texts(row).contains(String.valueOf(3 * n)));
		((View) row.findViewById(R.id.pickingInitHistory_item_orderid).getParent()).performClick();
		WindowActivity detail = AppTestSupport.follow(WindowActivity.class);
		Stock.rows((ListView) detail.findViewById(R.id.pickingInitDetail_list), n);
	}

	@Test
	public void newPicking() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		final Main main = AppTestSupport.openModule(index, R.id.index_picking);
		View page = Stock.rightPane(main, "Picking");
		page.findViewById(R.id.picking_new).performClick();
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> wc = AppTestSupport.controller(WindowActivity.class);
		WindowActivity w = wc.get();
		// Pressing next with no shop chosen is refused.
		w.findViewById(R.id.pickingNew_next).performClick();
		assertTrue(AppTestSupport.promptText().contains("请先选择配入店铺"));
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.shop(w, R.id.pickingNew_inshop, "越秀店");
		assertTrue(((TextView) w.findViewById(R.id.pickingNew_inshop)).getText().toString().contains("越秀店"));
		// the shop it sends from is refused as the one it sends to: 越秀店 stays (pp_apply_storeid below)
		Stock.shop(w, R.id.pickingNew_inshop, "天河店");
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("不能选择和配出店铺一样的店铺"));

		// The first line, 1001 at 0, is refused, and recount enters 7 in its place. The second
		// line is 2001 at 5.
		line(w, "1001", "0");
		Stock.recount(w, "请输入大于0的配送数量", R.id.pickingNewInput_count, "7");
		line(w, "2001", "5");
		// send waits for two lines on the server and returns them; index 1 is the 2001 line.
		List<JSONObject> lines = Stock.send(w, 2);
		assertEquals(5, lines.get(1).getInt("pp_type"));
		assertEquals(102, lines.get(1).getInt("pp_apply_storeid"));
		assertEquals("2001", lines.get(1).getString("pp_prodcode"));
		assertEquals(5, lines.get(1).getDouble("pp_amount"), 0.001);
		String orderid = lines.get(0).getString("pp_orderid");
		Stock.closed(wc);
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());

		// the list shows the request (7 + 5), its details both lines
		ListView list = ((PullToRefreshListView) page.findViewById(R.id.picking_PullToRefreshListView)).getRefreshableView();
		Stock.listed(list, orderid);
		View row = Stock.row(list, orderid);
		// The row shows 7 + 5 = 12.
		assertTrue(AppTestSupport.texts(row), AppTestSupport.texts(row).contains("12"));
		((View) row.findViewById(R.id.picking_item_orderid).getParent()).performClick();
		WindowActivity detail = AppTestSupport.follow(WindowActivity.class);
		Stock.rows((ListView) detail.findViewById(R.id.pickingDetail_list), 2);
		// the server's requests as they were
		AppTestSupport.server().data().table("SV_Prepare").removeAll(lines);
	}

	private static void line(WindowActivity w, String code, String count) {
		// Passes the ids of the next button, code field, loading view and count field of the
		// new-picking window to Stock.line.
		Stock.line(w, R.id.pickingNew_next, R.id.pickingNewInput_prodcode, R.id.pickingNewInput_loading, R.id.pickingNewInput_count, code, count);
	}
}

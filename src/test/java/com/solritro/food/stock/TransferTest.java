/*
 * Drives the transfer module for the delivery login, covering an order another shop asked for and
 * a new request made by this shop. Answering compares the server's stock rows of both shops before
 * and after confirming, for house 1. The new-request test walks the form's refusals and reads back
 * the lines the server received. It then removes those lines from the server's table again.
 */
package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.DataStore;

/**
 * J26: transfer delivery: the shop answers a transfer another chain shop applied for (seeded: 5
 * chicken legs and 8 milk teas), a real count of 0 refused, 4 and 8 given (chgMoveGoodsInfo moves
 * them from this shop's back store to the other's); the order then shows in the history, its detail
 * with both lines. A new
 * transfer request of two products from a shop of the picker (no shop, an empty count and a count
 * of 0 refused) reaches the server (applyGoods) and the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	@Test
	public void answerTransfer() throws Exception {
		AppTestSupport.server();
		// Both tests log in as the delivery user, whose list holds the one seeded order.
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		final Main main = AppTestSupport.openModule(index, R.id.index_transfer);
		View page = Stock.rightPane(main, "TransferDelivery");
		ListView list = ((PullToRefreshListView) page.findViewById(R.id.transfer_PullToRefreshListView)).getRefreshableView();
		Stock.rows(list, 1);
		((View) Stock.row(list, "201401010102T001").findViewById(R.id.transferItem_orderid).getParent()).performClick();
		ActivityController<WindowActivity> dc = AppTestSupport.controller(WindowActivity.class);
		WindowActivity w = dc.get();
		ListView lines = (ListView) w.findViewById(R.id.transferDetail_list);
		Stock.rows(lines, 2);

		realCount(lines, 0, "0");
		w.onConfirmClick();
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("请先输入商品1的实配数量");
			}
		}, "count 0 refused");
		Stock.clickPrompt(R.id.prompt_sure);

		final DataStore data = AppTestSupport.server().data();
		// Stock is read only after the refused attempt, so only the accepted answer shows in the
		// differences.
		double here1001 = amount(data, 101, "1001"), there1001 = amount(data, 102, "1001"), here2001 = amount(data, 101, "2001");
		realCount(lines, 0, "4");
		w.onConfirmClick();
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				// The answer is done once the server's prepare row for this order has status 200.
				return DataStore.num(data.first("SV_Prepare", "pp_orderid", "201401010102T001"), "pp_status") == 200;
			}
		}, "transfer answered");
		// For example, 50 legs here become 46, and the other shop gains the same 4; milk tea
		// leaves this shop by 8 even though its count was never typed.
		assertEquals(here1001 - 4, amount(data, 101, "1001"), 0.001);
		assertEquals(there1001 + 4, amount(data, 102, "1001"), 0.001);
		assertEquals(here2001 - 8, amount(data, 101, "2001"), 0.001);
		Stock.closed(dc);

		page.findViewById(R.id.transfer_history).performClick();
		View history = Stock.rightPane(main, "TransferDeliveryHistory");
		ListView done = ((PullToRefreshListView) history.findViewById(R.id.transferHistory_PullToRefreshListView)).getRefreshableView();
		Stock.rows(done, 1);
		assertTrue(AppTestSupport.texts(Stock.row(done, "201401010102T001")).contains("越秀店"));
		// its detail lists both lines, asked and given
		((View) Stock.row(done, "201401010102T001").findViewById(R.id.transferItem_orderid).getParent()).performClick();
		ListView given = (ListView) AppTestSupport.controller(WindowActivity.class).get().findViewById(R.id.transferDetailHistory_list);
		Stock.rows(given, 2);
		// The texts come in this order: code, name, amount asked, shop, amount given.
		assertTrue(AppTestSupport.texts(Stock.row(given, "1001")).contains("1001\n香酥炸鸡腿\n5\n美味小吃天河店\n4\n"));
		assertTrue(AppTestSupport.texts(Stock.row(given, "2001")).contains("2001\n珍珠奶茶\n8\n美味小吃天河店\n8\n"));
	}

	@Test
	public void newTransfer() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		final Main main = AppTestSupport.openModule(index, R.id.index_transfer);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_transfer);
		View page = Stock.rightPane(main, "Transfer");
		page.findViewById(R.id.transfer_new).performClick();
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> wc = AppTestSupport.controller(WindowActivity.class);
		WindowActivity w = wc.get();
		// With no shop chosen, Next only shows a prompt and opens no product input.
		w.findViewById(R.id.transferNew_next).performClick();
		assertTrue(AppTestSupport.promptText().contains("请先选择配出店铺"));
		Stock.clickPrompt(R.id.prompt_sure);
		// listed: the shops that allow transfers (SV_BranchLimit)
		Stock.shop(w, R.id.transferNew_outshop, "越秀店");

		line(w, "1001", "");
		// Each recount checks the refusal of the count typed before and then types a new one: an
		// empty count is refused with one message, 0 with another, and 3 is then accepted.
		Stock.recount(w, "请输入正确的数量", R.id.transferNewInput_count, "0");
		Stock.recount(w, "请输入大于0的申请数量", R.id.transferNewInput_count, "3");
		line(w, "2001", "2");
		// The two lines sent are returned in the order they were entered, so index 1 is product
		// 2001.
		List<JSONObject> lines = Stock.send(w, 2);
		assertEquals(6, lines.get(1).getInt("pp_type"));
		// The supplying shop is the one picked from the shop list.
		assertEquals(102, lines.get(1).getInt("pp_prepare_storeid"));
		assertEquals("2001", lines.get(1).getString("pp_prodcode"));
		assertEquals(2, lines.get(1).getDouble("pp_amount"), 0.001);
		String orderid = lines.get(0).getString("pp_orderid");
		Stock.closed(wc);
		// As in answering, the window's result has to be delivered to Main by hand so the list
		// reloads.
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Stock.listed(((PullToRefreshListView) page.findViewById(R.id.transfer_PullToRefreshListView)).getRefreshableView(), orderid);
		// the history and back (the back key pops it): the list is built anew and lists the order again
		page.findViewById(R.id.transfer_history).performClick();
		Stock.rightPane(main, "TransferDeliveryHistory");
		main.getFragmentManager().popBackStackImmediate();
		// The pop rebuilds the pane, so it is found again before the order is looked up.
		page = Stock.rightPane(main, "Transfer");
		Stock.listed(((PullToRefreshListView) page.findViewById(R.id.transfer_PullToRefreshListView)).getRefreshableView(), orderid);
		// the server's requests as they were
		AppTestSupport.server().data().table("SV_Prepare").removeAll(lines);
	}

	private static void line(WindowActivity w, String code, String count) {
		Stock.line(w, R.id.transferNew_next, R.id.transferNewInput_prodcode, R.id.transferNewInput_loading, R.id.transferNewInput_count, code, count);
	}

	private static double amount(DataStore data, int store, String code) throws Exception {
		// This reads the first stock row in house 1 for the store and product.
		return data.first("DT_Warehouse", "wh_storeid", store, "wh_prodcode", code, "wh_houseid", 1).getDouble("wh_amount");
	}

	/** Taps the real count of line i and types the count into its pop-up. */
	private static void realCount(ListView lines, int i, String count) {
		// A fresh row is built from the adapter and its real-count view is clicked; the idle lets
		// the pop-up show.
		lines.getAdapter().getView(i, null, lines).findViewById(R.id.transferDetail_item_realcount).performClick();
		AppTestSupport.idle();
		// The latest pop-up window is the one the click just opened.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Stock.type(p.getContentView(), R.id.transferDetail_realcount_input, count);
		// Submitting applies the typed count to the line, and the idle lets that take effect
		// before the confirm.
		p.getContentView().findViewById(R.id.transferDetail_realcount_sub).performClick();
		AppTestSupport.idle();
	}
}

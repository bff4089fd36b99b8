package com.solritro.food.bills;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ObmeRio.USBOperator;
import stubserver.DataStore;

/** Steps the bills tests share: orders uploaded as the counter uploads them, the sales menus, lists and prompts. */
final class Bills {

	static final int M = 10001, S = 101;

	/** The server tables the bills screens read and write; a test empties them and puts them back after. */
	static final String[] TABLES = {"DT_ProductSellOrder", "DT_ProductSellOrderPay", "DT_ProductSellOrderDetail", "DT_MertailSellOrderDetail",
			"SV_ReturnOrder", "DT_AdvanceSales"};

	private Bills() {
	}

	/** Empties the order tables of the stub server; returns their rows for {@link #restore}. */
	static Map<String, List<JSONObject>> clearOrders() {
		DataStore d = AppTestSupport.server().data();
		Map<String, List<JSONObject>> saved = new HashMap<String, List<JSONObject>>();
		// The copy and the clear happen as one step for any other code that locks d.
		synchronized (d) {
			for (String t : TABLES) {
				// The rows are copied before the table is cleared in place; otherwise the saved
				// list would be empty too.
				saved.put(t, new ArrayList<JSONObject>(d.table(t)));
				d.table(t).clear();
			}
		}
		return saved;
	}

	static void restore(Map<String, List<JSONObject>> saved) {
		DataStore d = AppTestSupport.server().data();
		synchronized (d) {
			for (String t : TABLES) {
				d.table(t).clear();
				// saved must hold every name in TABLES, as clearOrders returns it; a missing table
				// throws NullPointerException here.
				d.table(t).addAll(saved.get(t));
			}
		}
	}

	/** The stub server's order row, or null. */
	static JSONObject serverOrder(String orderid) {
		return AppTestSupport.server().data().first("DT_ProductSellOrder", "so_orderid", orderid);
	}

	/**
	 * Uploads an order the way NewsService does after a counter sale (act AsynchronousSales):
	 * type 0 sale, 1 wholesale, 5 group-buy; items {prodsn, amount, unit price}, paid in cash.
	 */
	static void upload(String orderid, int type, Object[]... items) throws Exception {
		JSONArray prods = new JSONArray();
		double total = 0, amount = 0;
		for (Object[] it : items) {
			// it[0] is the product sn, and it[1] and it[2] may be any Number.
			double n = ((Number) it[1]).doubleValue(), price = ((Number) it[2]).doubleValue();
			prods.put(new JSONObject().put("psn", it[0]).put("dsp", price).put("dpp", price).put("dsm", n).put("dis", 1).put("dad", 1)
					.put("gft", 0).put("wpr", 0).put("wam", 0).put("mat", ""));
			// For items {"A", 2, 3.5} and {"B", 1, 10}, total is 17.0 (sent as pdp, top, sep and
			// csp) and amount is 3.0 (sent as sem).
			total += n * price;
			amount += n;
		}
		// This is the JVM's local time; ptm, aat and apt all get the same value.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		JSONObject p = new JSONObject().put("merchantid", M).put("storeid", S).put("deviceid", "").put("oper", AppTestSupport.CASHIER)
				.put("cli", orderid).put("per", AppTestSupport.CASHIER).put("ort", type).put("frm", type == 5 ? "meituan" : "0").put("sta", 200)
				.put("pdp", total).put("top", total).put("sep", total).put("sem", amount).put("csp", total).put("ptp", 0).put("ptm", now)
				.put("aud", 1).put("mdc", 1).put("mem", "").put("aat", now).put("apt", now).put("prodlist", prods);
		JSONObject r = AppTestSupport.call("AsynchronousSales", p);
		// Any state other than 1 fails the test, with the whole answer as the message.
		assertTrue(r.toString(), r.getInt("state") == 1);
	}


	/** The USB receipt printer is the one the printer settings name; its port is emptied. */
	static void usbPrinter() {
		PrinterSalesTicket.setPrinterInfo(RuntimeEnvironment.getApplication(), new String[]{"pos58a printer", "USB"});
		USBOperator.clearReceived();
	}

	/** What the USB printer received (GB2312 text). */
	static String printed() throws Exception {
		// The bytes the USB port received are decoded as GB2312.
		return new String(USBOperator.getReceived(), "gb2312");
	}

	/** Home menu "sales": SaleCenter, on shift (with a cash float of 100 in Shifts when asked), its USB printer connected. */
	static SaleCenter saleCenter(Index index) {
		usbPrinter();
		index.findViewById(R.id.index_sales).performClick();
		SaleCenter sc = AppTestSupport.follow(SaleCenter.class);
		AppTestSupport.idle(600);
		// The request is only peeked, so controller below can still take it.
		Intent request = AppTestSupport.peekStarted();
		// a user the server already has on shift (an earlier test's) is not asked again
		if (request != null && request.getComponent().getClassName().equals(WindowActivity.class.getName())) {
			ActivityController<WindowActivity> c = AppTestSupport.controller(WindowActivity.class);
			final WindowActivity w = c.get();
			((EditText) w.findViewById(R.id.shifts_currmount)).setText("100");
			w.onConfirmClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return w.isFinishing();
				}
			});
			// The Shifts result is handed back to SaleCenter by hand, as for InitData at login.
			shadowOf(sc).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		}
		AppTestSupport.idle(900);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The wait lasts until the printer UserAuth holds reports itself open.
				return UserAuth.getPrinter() != null && UserAuth.getPrinter().isOpenPrinter();
			}
		});
		// WindowActivity opens no other page for a second after it opened one (here Shifts)
		AppTestSupport.idle(1100);
		return sc;
	}

	/** An item of SaleCenter's left drawer (sales orders, returns): it opens Main's sales menu with that screen. */
	static Main salesMenu(SaleCenter sc, int itemId) {
		sc.findViewById(itemId).performClick();
		Main main = AppTestSupport.follow(Main.class);
		AppTestSupport.idle(600);
		return main;
	}

	/** The list's row at position, as its adapter draws it (its click listeners set). */
	static View row(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// A null convertView makes the adapter build a new row each time; the row is not attached
		// to the list.
		return a.getView(position, null, list);
	}

	static int count(ListView list) {
		// A list with no adapter counts as empty.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/**
	 * Pays in cash, as the payment window SaleAccount opens offers it, and closes the success prompt;
	 * the order saved paid (state 200), the only one of this test's local database.
	 */
	static ContentValues payCash() {
		payWindow().findViewById(R.id.sales_account_submit).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("销售成功");
			}
		});
		AppTestSupport.popupView().findViewById(R.id.saleSuccessPrompt_sure).performClick();
		// This throws when no local order has state 200. The database is closed afterwards, so the
		// next user opens it anew.
		List<ContentValues> paid = ProductSellOrder.queryByState(DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb(), 200);
		DatabaseManager.dbDestory();
		return paid.get(0);
	}

	/** The payment window SaleAccount opens, once its fields are filled in. */
	static View payWindow() {
		final View[] pay = new View[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				pay[0] = w == null || !w.isShowing() ? null : w.getContentView();
				// A tag and a filled amount field tell the ready payment window apart from other
				// pop-ups.
				return pay[0] != null && pay[0].getTag() != null && pay[0].findViewById(R.id.sales_account_getprice) != null
						&& ((EditText) pay[0].findViewById(R.id.sales_account_getprice)).getText().length() > 0;
			}
		});
		return pay[0];
	}

	/** Presses the sure button of the prompt showing. */
	static void sure() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no prompt", w != null && w.isShowing());
		w.getContentView().findViewById(R.id.prompt_sure).performClick();
		AppTestSupport.idle();
	}

	/** As AppTestSupport.waitFor, the clock moving on too (the screens start their queries with delayed messages). */
	static void waitUntil(final Callable<Boolean> cond) {
		if (!AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll moves the looper clock 50 ms, so delayed messages fall due while the
				// wall-time bound runs.
				AppTestSupport.idle(50);
				return cond.call();
			}
		})) {
			List<String> log = AppTestSupport.server().actLog();
			throw new AssertionError("timed out; prompt: " + AppTestSupport.promptText() + " toast: " + AppTestSupport.toastText()
					+ " acts: " + log.subList(Math.max(0, log.size() - 12), log.size()));
		}
	}

	static String texts(View v) {
		// A view that is not a group is read from its root, which returns the texts of its whole
		// window.
		return AppTestSupport.texts(v instanceof ViewGroup ? v : v.getRootView());
	}
}

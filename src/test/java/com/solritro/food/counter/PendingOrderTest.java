package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.DataStore;

/**
 * J9: at the counter page of the sales menu (Sales), an order is hung and recalled through
 * PendingOrder with the counts and sum it showed, and paid; hanging an empty order is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingOrderTest {

	@Test
	public void hangAndRecall() throws Exception {
		final Main main = salesPage(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// The page is ready once it shows an order id.
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView orderid = (TextView) main.findViewById(R.id.sales_orderid);
				return orderid != null && orderid.getText().length() > 0;
			}
		});

		// nothing to hang
		main.findViewById(R.id.sales_pending).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Hanging an empty order is refused with this prompt.
				return AppTestSupport.promptText().contains("系统错误");
			}
		});
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.prompt_sure);

		// 2 x 香辣鸡翅 8.00 + 冰柠檬茶 6.00 = 22.00, scanned in (a scanner ends the code with a line break);
		// then 2 typed as the count of 冰柠檬茶 (the row selected): 28.00
		final LinearLayout items = (LinearLayout) main.findViewById(R.id.sales_product_list);
		final TextView total = (TextView) main.findViewById(R.id.sales_total_price);
		EditText count = (EditText) main.findViewById(R.id.sales_count);
		// Each pair is a code and the total it leaves: 8.00, then 16.00, then 22.00. The second
		// 3001 raises the count on the same row, so two rows remain.
		for (final String[] scan : new String[][]{{"3001", "8.00"}, {"3001", "16.00"}, {"3002", "22.00"}}) {
			Counter.type(main, R.id.sales_prodcode_search, scan[0] + "\n");
			Counter.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return total.getText().toString().equals(scan[1]);
				}
			});
		}
		assertEquals(2, items.getChildCount());
		// The count goes to the selected row, 冰柠檬茶: 2 x 8.00 + 2 x 6.00 = 28.00.
		count.setText("2");
		AppTestSupport.idle(900);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return total.getText().toString().equals("28.00");
			}
		});
		// a row scanned in and deleted by its own 删除 leaves the order as it was
		Counter.type(main, R.id.sales_prodcode_search, "3101\n");
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() == 3;
			}
		});
		// The 3101 row is found by its tag, 310101, and removed with its own button.
		items.findViewWithTag("310101").findViewById(R.id.sales_remove).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() == 2 && total.getText().toString().equals("28.00");
			}
		});
		// recalled: the hung order is the first row, selected, its lines below; going back with it loads it again
		String taken = hangAndTake(main);
		// The text is the order list followed by the detail list. Only the tail is compared.
		assertTrue(taken, taken.endsWith("￥ 28.00\n0001\n香辣鸡翅\n2\n￥ 8.00\n￥ 8.00\n冰柠檬茶\n2\n￥ 6.00\n￥ 6.00\n"));
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() == 2 && total.getText().toString().equals("28.00");
			}
		});
		for (int i = 0; i < 2; i++) {
			String row = AppTestSupport.texts(items.getChildAt(i));
			// Rows may come back in either order: 2 x 8.00 = 16.00 and 2 x 6.00 = 12.00.
			assertTrue(row, (row.contains("香辣鸡翅") && row.contains("16.00")) || (row.contains("冰柠檬茶") && row.contains("12.00")));
		}
		assertEquals("Sales", main.getFragmentManager().findFragmentByTag("main_RightMain").getClass().getSimpleName());
		// the recalled order is paid in cash and saved with the sum it showed
		Counter.pay(payWindow(main, "28.00"));
		// Reads state 200, the same state paidOrders reads.
		assertEquals(28.0, ProductSellOrder.queryByState(DatabaseManager.getInstance(main).getDb(), 200).get(0).getAsDouble("so_totalprice"), 0.001);
		// and is hung no more: none of its rows is left hung, 取单 has nothing to recall
		assertEquals(0, ProductSellOrder.queryByStateCount(DatabaseManager.getDb(), 1));
		// Both queries run on the instance opened above, so it is closed only after the second
		// one.
		DatabaseManager.dbDestory();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// With nothing hung, 取单 is no longer clickable.
				return !main.findViewById(R.id.sales_takeorder).isClickable();
			}
		});
	}

	/**
	 * Single-item and whole-order discounts on the same page, their authorisation codes checked by
	 * the server (the seed's 520131); each saved line keeps only its own code and discount.
	 */
	@Test
	public void discounts() throws Exception {
		final Main main = salesPage(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		final LinearLayout items = (LinearLayout) main.findViewById(R.id.sales_product_list);
		// The totals run 3 x 8.00 = 24.00, then plus 2 x 6.00 = 36.00.
		scan(main, "3001", "8.00", "3001", "16.00", "3001", "24.00", "3002", "30.00", "3002", "36.00");
		// Selects the 香辣鸡翅 row so the single discount applies to it.
		items.findViewWithTag("300101").performClick();
		main.findViewById(R.id.sales_single_discount).performClick();
		View single = AppTestSupport.popupView();
		((EditText) single.findViewById(R.id.salesSingleDiscount_discount)).setText("70");
		((EditText) single.findViewById(R.id.salesSingleDiscount_code)).setText("52013");
		// click idles, so the refusal toast is there to read.
		Counter.click(single, R.id.salesSingleDiscount_submit);
		assertEquals("授权码错误", AppTestSupport.toastText().trim());
		((EditText) single.findViewById(R.id.salesSingleDiscount_code)).setText("520131");
		single.findViewById(R.id.salesSingleDiscount_submit).performClick();
		// 70 % of 24.00 is 16.80, and 16.80 + 12.00 = 28.80.
		waitTotal(main, "28.80");
		assertTrue(AppTestSupport.texts(items.findViewWithTag("300101")).contains("16.80"));
		// hung and recalled, each line keeps only its own code
		hangAndTake(main);
		waitTotal(main, "28.80");
		String orderid = ((TextView) main.findViewById(R.id.sales_orderid)).getText().toString();
		View pay = payWindow(main, "28.80");
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("30");
		// 30 - 28.80 = 1.2, shown without a trailing zero.
		assertEquals("1.2", ((EditText) pay.findViewById(R.id.sales_account_returnprice)).getText().toString());
		Counter.pay(pay);
		List<ContentValues> lines = ProductSellOrderDetail.queryByOrderid(DatabaseManager.getInstance(main).getDb(), orderid);
		// no whole-order discount: the order's code is empty, the schema's default
		assertEquals("", ProductSellOrder.queryByOrderid(DatabaseManager.getDb(), orderid).get(0).getAsString("so_authcode"));
		DatabaseManager.dbDestory();
		// Keeps this order's id for the sync check, since orderid is reused for the second order.
		final String plain = orderid;
		assertEquals(2, lines.size());
		for (ContentValues line : lines) {
			boolean wings = line.getAsString("sd_prodname").equals("香辣鸡翅");
			assertEquals(wings ? "520131" : "", line.getAsString("sd_authcode"));
			// Only the discounted line keeps 0.7. The other line stays at 1.
			assertEquals(wings ? 0.7 : 1, line.getAsDouble("sd_authdiscount"), 0.001);
		}

		// whole order: 120 % refused here, a code not in the seed by the server, then 85 % of 32.00
		scan(main, "3001", "8.00", "3001", "16.00", "3001", "24.00", "3001", "32.00");
		main.findViewById(R.id.sales_order_discount).performClick();
		View order = AppTestSupport.popupView();
		((EditText) order.findViewById(R.id.salesOrderDiscount_disc)).setText("120");
		((EditText) order.findViewById(R.id.salesOrderDiscount_code)).setText("520131");
		Counter.click(order, R.id.windowTop_confirm);
		assertEquals("授权折扣错误", AppTestSupport.toastText().trim());
		((EditText) order.findViewById(R.id.salesOrderDiscount_disc)).setText("85");
		assertEquals("27.20", ((EditText) order.findViewById(R.id.salesOrderDiscount_disfee)).getText().toString());
		((EditText) order.findViewById(R.id.salesOrderDiscount_code)).setText("520132");
		// The server refuses 520132 with a prompt, not a toast, so the test waits for it.
		order.findViewById(R.id.windowTop_confirm).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("授权码不存在或已失效");
			}
		});
		Counter.click(AppTestSupport.popupView(), R.id.prompt_sure);
		((EditText) order.findViewById(R.id.salesOrderDiscount_code)).setText("520131");
		order.findViewById(R.id.windowTop_confirm).performClick();
		waitTotal(main, "27.20");
		// Read again, because paying the first order started a new one.
		orderid = ((TextView) main.findViewById(R.id.sales_orderid)).getText().toString();
		Counter.pay(payWindow(main, "27.20"));
		ContentValues saved = ProductSellOrder.queryByOrderid(DatabaseManager.getInstance(main).getDb(), orderid).get(0);
		DatabaseManager.dbDestory();
		assertEquals(27.2, saved.getAsDouble("so_totalprice"), 0.001);
		assertEquals(0.85, saved.getAsDouble("so_authdiscount"), 0.001);
		assertEquals("520131", saved.getAsString("so_authcode"));
		// 销售单's 同步 sends both orders to the server with their codes
		AppTestSupport.runService(NewsService.class);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_salesOrder);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				View sync = main.findViewById(R.id.SalesBill_synchro_btn);
				return sync != null && sync.getVisibility() == View.VISIBLE;
			}
		});
		main.findViewById(R.id.SalesBill_synchro_btn).performClick();
		final String whole = orderid;
		final DataStore server = AppTestSupport.server().data();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.first("DT_ProductSellOrder", "so_orderid", whole) != null && server.first("DT_ProductSellOrder", "so_orderid", plain) != null;
			}
		});
		assertEquals("520131", server.first("DT_ProductSellOrder", "so_orderid", whole).getString("so_authcode"));
		assertEquals("", server.first("DT_ProductSellOrder", "so_orderid", plain).getString("so_authcode"));
	}

	/** Scans codes in, each followed by the total it leaves. */
	private static void scan(Main main, String... codeTotal) {
		// Arguments come in code/total pairs. An odd count would read past the end.
		for (int i = 0; i < codeTotal.length; i += 2) {
			Counter.type(main, R.id.sales_prodcode_search, codeTotal[i] + "\n");
			waitTotal(main, codeTotal[i + 1]);
		}
	}

	private static void waitTotal(Main main, final String sum) {
		final TextView total = (TextView) main.findViewById(R.id.sales_total_price);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return total.getText().toString().equals(sum);
			}
		});
	}

	/** The page's checkout button (the rows' amounts have the same id) opens the pay window asking sum. */
	private static View payWindow(Main main, String sum) {
		// Only direct children of the list's parent are checked. The rows' amounts inside the list
		// share the id and are skipped.
		ViewGroup page = (ViewGroup) main.findViewById(R.id.sales_product_list).getParent();
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i).getId() == R.id.sales_account) {
				page.getChildAt(i).performClick();
			}
		}
		View pay = Counter.payWindow();
		assertEquals("￥ " + sum, ((EditText) pay.findViewById(R.id.sales_account_payprice)).getText().toString());
		return pay;
	}

	/** The user's Sales page (销售单 → 挂单收银), reached from the counter with the shift opened. */
	private static Main salesPage(String user, String pass) throws Exception {
		AppTestSupport.server();
		Index index = Counter.login(user, pass);
		Counter.usbPrinter();
		SaleCenter sc = Counter.openOnShift(index, "100");
		// WindowActivity opens no other page for a second after it opened one (here Shifts)
		AppTestSupport.idle(1100);
		sc.findViewById(R.id.LeftMenu_saleCenter_salesOrder).performClick();
		Main main = AppTestSupport.openedMain();
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_counter);
		return main;
	}

	/** Hangs the page's order (of two lines), then recalls it from PendingOrder (its only row); the texts of the row and its lines. */
	private static String hangAndTake(final Main main) {
		main.findViewById(R.id.sales_pending).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// An empty list and a clickable 取单 mark the hang as done.
				return ((LinearLayout) main.findViewById(R.id.sales_product_list)).getChildCount() == 0
						&& main.findViewById(R.id.sales_takeorder).isClickable();
			}
		});
		main.findViewById(R.id.sales_takeorder).performClick();
		// The request is kept before following, so the result can be handed back to main below.
		Intent request = AppTestSupport.peekStarted();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.idle(600);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) w.findViewById(R.id.pendingOrder_order_list)).getChildCount() == 1
						&& ((LinearLayout) w.findViewById(R.id.pendingOrder_detail_list)).getChildCount() == 2;
			}
		});
		String row = AppTestSupport.texts(w.findViewById(R.id.pendingOrder_order_list)) + AppTestSupport.texts(w.findViewById(R.id.pendingOrder_detail_list));
		// Going back sets the result. Delivering it to main is what loads the order again.
		w.onBackClick();
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		return row;
	}
}

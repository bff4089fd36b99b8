package com.solritro.food.bills;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.CounterHandler;

/**
 * J12: the day's sales orders (SalesBill, from the sale center's drawer), their totals, an
 * order's detail (SalesBillDetail), its reprint and its deletion; a search for an order that does
 * not exist lists nothing; an exception order (Leshua bank card) verified.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesBillTest {

	private Map<String, List<JSONObject>> saved;

	@Before
	public void setUp() {
		saved = Bills.clearOrders();
	}

	@After
	public void tearDown() {
		Bills.restore(saved);
	}

	@Test
	public void dayListDetailReprintDelete() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// 2 x 香酥炸鸡腿 12.00 + 1 x 珍珠奶茶 10.00 = 34.00; 1 x 鸡米花 9.50; a group-buy order is not a sale
		Bills.upload("20261214B001", 0, new Object[]{"100101", 2, 12}, new Object[]{"200101", 1, 10});
		Bills.upload("20261214B002", 0, new Object[]{"100201", 1, 9.5});
		Bills.upload("20261214G001", 5, new Object[]{"100101", 1, 12});
		SaleCenter sc = Bills.saleCenter(index);
		final Main main = Bills.salesMenu(sc, R.id.LeftMenu_saleCenter_salesOrder);

		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 2 orders, since the group-buy upload is not counted as a sale.
				return text(main, R.id.Sales_bill_orderAll).equals("2");
			}
		});
		// 34.00 + 9.50 = 43.50, and 2 + 1 + 1 = 4 items.
		assertEquals("￥ 43.50", text(main, R.id.Sales_bill_moneyAll));
		assertEquals("4", text(main, R.id.Sales_bill_amountAll));
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.SalesBill_PullToRefreshListView)).getRefreshableView();
		assertEquals(2, Bills.count(list));
		// 异常 chosen: the list, laid out before its own rows come, draws none of today's as exception rows
		main.findViewById(R.id.Sales_bill_filter).performClick();
		AppTestSupport.popupView().findViewById(R.id.SalesBill_flag_wrong).performClick();
		// Robolectric lays nothing out by itself; measuring and laying the list out here makes it
		// draw before the filtered rows arrive.
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 600);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The exception filter finds none of today's orders and says so with this toast.
				return AppTestSupport.toastText().contains("暂无数据");
			}
		});
		main.findViewById(R.id.Sales_bill_filter).performClick();
		// Back to the sales view; both sales are listed again.
		AppTestSupport.popupView().findViewById(R.id.SalesBill_flag_on).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(list) == 2;
			}
		});

		// the detail of the first order: its two lines and 34.00, reprinted on the counter's printer
		View row = Bills.row(list, 1);
		assertTrue(Bills.texts(row), Bills.texts(row).contains("20261214B001"));
		row.findViewById(R.id.Sales_bill_item_main).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		final ListView lines = (ListView) w.findViewById(R.id.orderDetail_product_list);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.count(lines) == 2;
			}
		});
		assertTrue(text(w, R.id.orderDetail_payfee), text(w, R.id.orderDetail_payfee).contains("34.00"));
		w.findViewById(R.id.orderDetail_printBtn).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Bills.printed().contains("20261214B001") && Bills.printed().contains("香酥炸鸡腿")
						&& Bills.printed().contains("珍珠奶茶");
			}
		});

		// deleted after the prompt is confirmed
		w.findViewById(R.id.btn_cancel_order).performClick();
		Bills.sure();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		// Deletion keeps the server row and sets so_valid to 0.
		assertEquals(0, Bills.serverOrder("20261214B001").getInt("so_valid"));

		// an order number that does not exist: nothing listed
		((TextView) main.findViewById(R.id.SalesBill_search_order)).setText("NOSUCHORDER");
		main.findViewById(R.id.SalesBill_search_image).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The search replaces the list, so an unknown number empties it.
				return Bills.count(list) == 0;
			}
		});
	}

	/**
	 * A sale paid by Leshua bank card whose pay app never answers is an exception order (-3, uploaded);
	 * 异常 → the order → 验证 is refused while Leshua has it unpaid and, once paid, captures it.
	 */
	@Test
	public void exceptionOrderVerified() throws Exception {
		AppTestSupport.server();
		// the shop's Leshua account on this device, and the pay app installed
		PreferenceValues.setLeshuaAccount(RuntimeEnvironment.getApplication(), "8800001;key;user;pass", Bills.M, Bills.S);
		PackageInfo payApp = new PackageInfo();
		payApp.packageName = "com.yeahka.mach.android.openpos";
		// The pay app has to be installed for a bank-card sale to start it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(payApp);
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		final SaleCenter sc = Bills.saleCenter(index);
		((EditText) sc.findViewById(R.id.saleCenter_search_product)).setText("3001"); // 香辣鸡翅 8.00
		sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(sc, R.id.saleCenter_accout_price).contains("8.00");
			}
		});
		sc.findViewById(R.id.saleCenter_acount).performClick();
		View pay = Bills.payWindow();
		pay.findViewById(R.id.sales_account_paytype_bankcard_n).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Submits only once the stored account reads as valid.
				return UserAuth.validLeShuaInfo();
			}
		});
		pay.findViewById(R.id.sales_account_submit).performClick();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent it = AppTestSupport.peekStarted();
				// The pay app was started; nothing sends its answer back.
				return it != null && it.getComponent().getPackageName().equals("com.yeahka.mach.android.openpos");
			}
		});
		// no answer comes back: the cashier leaves the payment window; the order stays -3 (today's list,
		// from the server, has nothing yet), and is uploaded so
		pay.findViewById(R.id.windowTop_back).performClick();
		// The order stays in the local database with state -3; the database is closed right after
		// each read.
		List<ContentValues> orders = ProductSellOrder.queryByState(DatabaseManager.getInstance(sc).getDb(), -3);
		DatabaseManager.dbDestory();
		final String orderid = orders.get(0).getAsString("so_orderid");
		final Main main = Bills.salesMenu(sc, R.id.LeftMenu_saleCenter_salesOrder);
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The server has no order yet, so today's list is empty.
				return AppTestSupport.toastText().contains("暂无数据");
			}
		});
		// The service uploads pending orders when it gets ACTION_ORDER; the wait ends when the
		// server has the order.
		AppTestSupport.runService(NewsService.class);
		index.sendBroadcast(new Intent(NewsService.ACTION_ORDER));
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Bills.serverOrder(orderid) != null;
			}
		});
		main.findViewById(R.id.Sales_bill_filter).performClick();
		AppTestSupport.popupView().findViewById(R.id.SalesBill_flag_wrong).performClick();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.SalesBill_PullToRefreshListView)).getRefreshableView();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// One order of 8.00 for the single 香辣鸡翅.
				return text(main, R.id.Sales_bill_moneyAll).equals("￥ 8.00") && Bills.count(list) == 1;
			}
		});
		assertTrue(Bills.texts(Bills.row(list, 0)), Bills.texts(Bills.row(list, 0)).contains("未付款"));
		Bills.row(list, 0).findViewById(R.id.Sales_bill_item_main).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.idle(600);

		// unpaid at Leshua: refused
		w.findViewById(R.id.orderDetail_prove_wrong).performClick();
		// Confirms verification; the second sure dismisses the failure prompt.
		Bills.sure();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("验证银行扣款失败，订单未支付");
			}
		});
		Bills.sure();
		// paid: captured, state 200 here and on the server, the pay row with Leshua's pay order id
		String payOrder = orders.get(0).getAsString("so_apporderid");
		// The stub counter now reports this pay order as paid, so the next verification succeeds.
		CounterHandler.setPaid(payOrder);
		AppTestSupport.idle(600);
		w.findViewById(R.id.orderDetail_prove_wrong).performClick();
		Bills.sure();
		Bills.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		// Verified: the local order has moved from -3 to 200.
		assertEquals(orderid, ProductSellOrder.queryByState(DatabaseManager.getInstance(sc).getDb(), 200).get(0).getAsString("so_orderid"));
		DatabaseManager.dbDestory();
		assertEquals(200, Bills.serverOrder(orderid).getInt("so_state"));
		JSONObject payRow = AppTestSupport.server().data().first("DT_ProductSellOrderPay", "sp_orderid", orderid);
		assertEquals(200, payRow.getInt("sp_state"));
		assertEquals(payOrder, payRow.getString("sp_payorder"));
	}

	/**
	 * Reads a TextView's text from the given activity.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

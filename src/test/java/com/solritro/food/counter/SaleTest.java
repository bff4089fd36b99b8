package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * J8: a sale at the counter: two products scanned (one twice), a member with 10% off whose stored
 * value does not cover the sum (refused by the server), then paid in cash, saved, and its ticket
 * printed with the cash drawer kicked.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

	@Test
	public void cashSaleWithMember() throws Exception {
		StubServer server = AppTestSupport.server();
		Index index = Counter.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		final SaleCenter sc = Counter.openOnShift(index, "100");

		// 2 x 香辣鸡翅 8.00 + 1 x 冰柠檬茶 6.00 = 22.00
		String[][] scans = {{"3001", "8.00"}, {"3002", "14.00"}, {"3001", "22.00"}};
		for (String[] scan : scans) {
			Counter.type(sc, R.id.saleCenter_search_product, scan[0]);
			sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
			waitText(sc, R.id.saleCenter_accout_price, scan[1]);
		}

		// member M0000002 (金卡会员, 0.9): 22.00 x 0.9 = 19.80; stored value 15.00 on the server
		Counter.type(sc, R.id.saleCenter_search_member, "M0000002");
		sc.findViewById(R.id.saleCenter_search_member_btn).performClick();
		waitText(sc, R.id.saleCenter_accout_price, "19.80");
		waitText(sc, R.id.saleCenter_member_balance, "15.00");

		sc.findViewById(R.id.saleCenter_acount).performClick();
		final View pay = Counter.payWindow();
		// the member's stored value does not cover the sum: the server refuses, nothing is paid
		Counter.click(pay, R.id.sales_account_paytype_bankcard_n);
		Counter.click(pay, R.id.balance_payment);
		pay.findViewById(R.id.sales_account_submit).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("会员余额不足");
			}
		});
		assertEquals(0, paidOrders().size());
		assertEquals(15.0, server.data().first("SV_MemberAccount", "mc_cardno", "M0000002").getDouble("mc_balance"), 0.001);
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.prompt_sure);

		// paid in cash instead (after the 3 s that the payment button stays locked): 50.00 given, 30.20 back
		AppTestSupport.idle(3000);
		Counter.click(pay, R.id.sales_account_paytype_cash_n);
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("50");
		assertEquals("30.2", ((EditText) pay.findViewById(R.id.sales_account_returnprice)).getText().toString());
		pay.findViewById(R.id.sales_account_submit).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppTestSupport.promptText().contains("销售成功") && Counter.printed().contains("谢谢惠顾");
			}
		});
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.saleSuccessPrompt_sure);
		ContentValues order = paidOrders().get(0);
		assertEquals(19.8, order.getAsDouble("so_totalprice"), 0.001);
		assertEquals("M0000002", order.getAsString("so_member"));
		String ticket = Counter.printed();
		assertTrue(ticket, ticket.contains(order.getAsString("so_orderid")));
		assertTrue(ticket, ticket.contains("香辣鸡翅") && ticket.contains("冰柠檬茶"));
		assertTrue(ticket, ticket.contains("找零(元)：30.20"));
		// the cash drawer was kicked before the ticket
		assertTrue(ticket.startsWith("\u001b@\u001bp"));
	}

	static List<ContentValues> paidOrders() {
		DatabaseHelper dh = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
		List<ContentValues> list = ProductSellOrder.queryByState(dh.getDb(), 200);
		DatabaseManager.dbDestory();
		return list;
	}

	static void waitText(final SaleCenter sc, final int id, final String text) {
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) sc.findViewById(id)).getText().toString().contains(text);
			}
		});
	}
}

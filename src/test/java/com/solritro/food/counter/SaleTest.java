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

/**
 * J8: a cash sale at the counter: two products scanned (one twice), a member with 5% off, cash
 * that does not cover the sum is refused, then the sale is paid, saved, and its ticket printed.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {

	@Test
	public void cashSaleWithMember() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		final SaleCenter sc = Counter.openOnShift(index, "100");

		// 2 x 香酥炸鸡腿 12.00 + 1 x 珍珠奶茶 10.00 = 34.00
		String[] codes = {"1001", "2001", "1001"};
		for (String code : codes) {
			Counter.type(sc, R.id.saleCenter_search_product, code);
			sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
			AppTestSupport.idle(100);
		}
		waitText(sc, R.id.saleCenter_accout_price, "34.00");

		// member M0000001 (普通会员, 0.95): 34.00 x 0.95 = 32.30, balance 200.00 from the server
		Counter.type(sc, R.id.saleCenter_search_member, "M0000001");
		sc.findViewById(R.id.saleCenter_search_member_btn).performClick();
		waitText(sc, R.id.saleCenter_accout_price, "32.30");
		waitText(sc, R.id.saleCenter_member_balance, "200.00");

		sc.findViewById(R.id.saleCenter_acount).performClick();
		final View pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pay.getTag() != null && ((EditText) pay.findViewById(R.id.sales_account_getprice)).getText().length() > 0;
			}
		});
		// cash short of the sum is refused
		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("30");
		pay.findViewById(R.id.sales_account_submit).performClick();
		AppTestSupport.idle(300);
		assertEquals(0, paidOrders().size());

		((EditText) pay.findViewById(R.id.sales_account_getprice)).setText("50");
		assertEquals("17.70", ((EditText) pay.findViewById(R.id.sales_account_returnprice)).getText().toString());
		pay.findViewById(R.id.sales_account_submit).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return paidOrders().size() == 1 && Counter.printed().contains("谢谢惠顾");
			}
		});
		ContentValues order = paidOrders().get(0);
		assertEquals(32.3, order.getAsDouble("so_totalprice"), 0.001);
		assertEquals("M0000001", order.getAsString("so_member"));
		String ticket = Counter.printed();
		assertTrue(ticket, ticket.contains(order.getAsString("so_orderid")));
		assertTrue(ticket, ticket.contains("香酥炸鸡腿") && ticket.contains("珍珠奶茶"));
		assertTrue(ticket, ticket.contains("找零(元)：17.70"));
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

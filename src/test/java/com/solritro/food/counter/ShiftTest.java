package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * J11: the shift begins with a cash float when the sale center opens; after two sales the title
 * bar's hand-over shows the shift's totals, refuses an empty successor, then hands over, prints
 * the hand-over ticket and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

	@Test
	public void handOverAfterSales() throws Exception {
		StubServer server = AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		SaleCenter sc = Counter.openOnShift(index, "100");
		List<JSONObject> shifts = server.data().select("DT_Shift", "sf_operuser", AppTestSupport.OWNER);
		assertEquals(1, shifts.size());
		assertEquals(1, shifts.get(0).getInt("sf_valid"));

		Counter.cashSale(sc, "1001", "1002");	// 12.00 + 9.50
		Counter.cashSale(sc, "2002");			// 13.00
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return SaleTest.paidOrders().size() == 2;
			}
		});

		index.findViewById(R.id.TitleBar_tackover).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		assertEquals("2", ((TextView) w.findViewById(R.id.shifts_invoice)).getText().toString());
		assertEquals("34.50", ((TextView) w.findViewById(R.id.shifts_all_fee)).getText().toString());
		assertEquals("34.50", ((TextView) w.findViewById(R.id.shifts_cash_fee)).getText().toString());

		// no successor: refused, still on shift
		w.onConfirmClick();
		AppTestSupport.idle(300);
		assertFalse(w.isFinishing());
		assertTrue(AppTestSupport.promptText().contains("请输入接班人"));

		Counter.usbPrinter();
		((EditText) w.findViewById(R.id.shifts_nextuser)).setText(AppTestSupport.CASHIER);
		w.onConfirmClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject shift = server.data().select("DT_Shift", "sf_operuser", AppTestSupport.OWNER).get(0);
		assertEquals(200, shift.getInt("sf_valid"));
		assertEquals(AppTestSupport.CASHIER, shift.getString("sf_nextuser"));
		assertEquals(34.5, shift.getDouble("sf_allamount"), 0.001);
		String ticket = Counter.printed();
		assertTrue(ticket, ticket.contains("交班单") && ticket.contains("合计(元)：34.50") && ticket.contains("应交现金(元)：134.50"));
		assertFalse(UserAuth.validLogin());
	}
}

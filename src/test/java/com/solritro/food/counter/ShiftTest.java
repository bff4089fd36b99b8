package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.MemberManager;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.ShiftManager;
import com.solritro.food.pages.WindowActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import stubserver.StubServer;

/**
 * J11: the shift begins with a cash float when the sale center opens; after a cash sale and a
 * member-card sale the title bar's hand-over shows the shift's totals, refuses an empty successor, then hands over, prints
 * the hand-over ticket and logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

	@Test
	public void handOverAfterSales() throws Exception {
		StubServer server = AppTestSupport.server();
		Index index = Counter.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		SaleCenter sc = Counter.openOnShift(index, "100");
		// The open shift is on the server with sf_valid 1.
		List<JSONObject> shifts = server.data().select("DT_Shift", "sf_operuser", AppTestSupport.OWNER);
		assertEquals(1, shifts.size());
		assertEquals(1, shifts.get(0).getInt("sf_valid"));

		Counter.sale(sc, null, "3001", "3002");	// cash 8.00 + 6.00
		// Shift takings: 8.00 + 6.00 = 14.00 in cash, plus 7.60 from the card.
		Counter.sale(sc, "M0000001", "3001");	// member 0.95 x 8.00 = 7.60 from the stored value
		assertEquals(2, SaleTest.paidOrders().size());
		// the member's ticket names its stored-value charge once
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The -1 limit keeps trailing empty parts, so two tickets give 3 parts.
				return Counter.printed().split("谢谢惠顾", -1).length == 3;
			}
		});
		// One occurrence gives 2 parts.
		assertEquals(2, Counter.printed().split("会员储值卡消费", -1).length);

		// the shift manager (title bar menu) lists the open shift; its detail opens from the list
		index.findViewById(R.id.TitleBar_plus_btn).performClick();
		AppTestSupport.idle();
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.poup_shiftmanager);
		ShiftManager manager = AppTestSupport.follow(ShiftManager.class);
		AppTestSupport.idle(600);
		final ListView list = ((PullToRefreshListView) manager.findViewById(R.id.picking_PullToRefreshListView)).getRefreshableView();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		View row = list.getAdapter().getView(0, null, list);
		((View) row.findViewById(R.id.sf_operuser).getParent()).performClick();
		WindowActivity detail = AppTestSupport.follow(WindowActivity.class);
		assertEquals(AppTestSupport.OWNER, ((TextView) detail.findViewById(R.id.shiftDetail_operuser)).getText().toString());
		// No successor is set yet.
		assertEquals("--", ((TextView) detail.findViewById(R.id.shiftDetail_nextuser)).getText().toString());
		detail.finish();
		manager.finish();
		// the sales menu's 交接班 opens it too
		AppTestSupport.idle(1100);
		sc.findViewById(R.id.LeftMenu_shift).performClick();
		AppTestSupport.openedMain();
		AppTestSupport.follow(ShiftManager.class).finish();
		// and its 会员 shows the member list
		AppTestSupport.idle(1100);
		sc.findViewById(R.id.LeftMenu_saleCenter_member).performClick();
		assertTrue(AppTestSupport.openedMain().getFragmentManager().findFragmentByTag("main_RightMain") instanceof MemberManager);

		// the title bar takes one click a second
		AppTestSupport.idle(1100);
		index.findViewById(R.id.TitleBar_tackover).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		assertEquals("2", ((TextView) w.findViewById(R.id.shifts_invoice)).getText().toString());
		// 14.00 cash + 7.60 card = 21.60.
		assertEquals("21.60", ((TextView) w.findViewById(R.id.shifts_all_fee)).getText().toString());
		assertEquals("14.00", ((TextView) w.findViewById(R.id.shifts_cash_fee)).getText().toString());
		assertEquals("7.60", ((TextView) w.findViewById(R.id.shifts_bank_fee)).getText().toString());
		// The card paid 7.60, leaving 192.4.
		assertEquals(192.4, server.data().first("SV_MemberAccount", "mc_cardno", "M0000001").getDouble("mc_balance"), 0.001);

		// no successor: refused, still on shift
		w.onConfirmClick();
		AppTestSupport.idle(300);
		assertFalse(w.isFinishing());
		assertTrue(AppTestSupport.promptText().contains("请输入接班人"));

		// The port is emptied again so the ticket read below is the hand-over alone.
		Counter.usbPrinter();
		((EditText) w.findViewById(R.id.shifts_nextuser)).setText(AppTestSupport.CASHIER);
		w.onConfirmClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject shift = server.data().select("DT_Shift", "sf_operuser", AppTestSupport.OWNER).get(0);
		// sf_valid moves from 1 to 200 on hand-over.
		assertEquals(200, shift.getInt("sf_valid"));
		assertEquals(AppTestSupport.CASHIER, shift.getString("sf_nextuser"));
		assertEquals(21.6, shift.getDouble("sf_allamount"), 0.001);
		String ticket = Counter.printed();
		// 100 float + 14.00 cash = 114.00 to hand in.
		assertTrue(ticket, ticket.contains("交班单") && ticket.contains("合计(元)：21.60") && ticket.contains("应交现金(元)：114.00"));
		assertFalse(UserAuth.validLogin());
	}
}

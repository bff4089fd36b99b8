package com.solritro.food.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.MemberQueryConsumption;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J30 (consumption, reports): a member's purchases (MemberQueryConsumption: queryMemConsumption,
 * printed by MemberPrint) and the member reports of the last seven days (MemberRecharge,
 * MemberConsumption, MemberCount through iniDataDowanLoad) with their totals, on a counter sale
 * to member M0000001 (its purchases and points on the member's page) and two recharges uploaded
 * today as the app uploads them; a range chosen with the report's date pickers, an end before the
 * start refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberReportTest {

	/**
	 * Puts back the server tables that the sale and the two recharges change.
	 */
	@Rule
	public final TestRule keptTables = Members.keepTables();

	@Test
	public void consumptionAndReports() throws Exception {
		AppTestSupport.server();
		// Kept as the sale's time, because the member's page must show this same string as the
		// last purchase.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// the counter's sale to M0000001: 2 x 香酥炸鸡腿 12.00 + 1 x 珍珠奶茶 10.00 = 34.00
		JSONArray prods = new JSONArray()
				.put(new JSONObject().put("psn", "100101").put("dsp", 12).put("dpp", 12).put("dsm", 2).put("dis", 1).put("dad", 1).put("mat", ""))
				.put(new JSONObject().put("psn", "200101").put("dsp", 10).put("dpp", 10).put("dsm", 1).put("dis", 1).put("dad", 1).put("mat", ""));
		// pdp, top, sep and csp are 34 (2 × 12 + 1 × 10), and sem is 3 items.
		JSONObject sale = new JSONObject().put("merchantid", Members.M).put("storeid", 101).put("deviceid", "").put("oper", AppTestSupport.OWNER)
				.put("cli", "20261214M001").put("ort", 0).put("sta", 200).put("pdp", 34).put("top", 34).put("sep", 34).put("sem", 3)
				.put("csp", 34).put("ptp", 0).put("ptm", now).put("mem", "M0000001").put("lvl", 1).put("mdc", 1).put("aat", now).put("apt", now)
				.put("prodlist", prods);
		assertEquals(1, AppTestSupport.call("AsynchronousSales", sale).getInt("state"));
		// recharges today: 100.00 in cash to M0000001, 20.00 by other card to M0000002
		final String balance = String.format("￥%.2f", AppTestSupport.server().data().first("SV_MemberAccount", "mc_cardno", "M0000001").optDouble("mc_balance") + 100);
		recharge("M0000001", "R20261214001", 100, 0);
		recharge("M0000002", "R20261214002", 20, 5);

		// Empties the printer port before the consumption list is printed, so printed() holds only
		// that list.
		Members.usbPrinter();
		final Main main = Members.memberModule();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.memberManager_PullToRefreshListView)).getRefreshableView();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});
		// Same row lookup as in RechargeTest: the first row whose texts contain the card number.
		RechargeTest.rowOf(list, "M0000001").performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(w, R.id.member_balance).equals(balance);
			}
		});
		// the sale counts in the member's purchases and points: 240.00 + 34.00, 120 + 34
		assertEquals("￥ 274.00 " + now + " 154", Members.text(w, R.id.member_update_shoppingMoney) + " "
				+ Members.text(w, R.id.member_update_recentShopping) + " " + Members.text(w, R.id.member_update_score));
		w.findViewById(R.id.member_query_consumption).performClick();
		MemberQueryConsumption q = AppTestSupport.follow(MemberQueryConsumption.class);
		final ListView items = (ListView) q.findViewById(R.id.consumption_listview);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(items) == 2;
			}
		});
		assertTrue(Members.rows(items), Members.rows(items).contains("香酥炸鸡腿") && Members.rows(items).contains("20261214M001"));
		// Leaving the consumption page prints the purchases, so the printer output is awaited.
		q.findViewById(R.id.windowTop_finish).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Members.printed().contains("珍珠奶茶");
			}
		});

		// the member reports: recharges 2 for 120.00, purchases 3 items for 34.00, 2 members
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_menbership_report);
		AppTestSupport.idle(600);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_member_consumption);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(main, R.id.tv_total_money).equals("34.00");
			}
		});
		// 3 items: two 香酥炸鸡腿 and one 珍珠奶茶.
		assertTrue(Members.text(main, R.id.consumption_total_num), Members.text(main, R.id.consumption_total_num).startsWith("3"));
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_member_recharge);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 120.00 is today's 100.00 plus 20.00.
				return Members.text(main, R.id.MR_All_Moeny).equals("120.00");
			}
		});
		assertTrue(Members.rows((ListView) main.findViewById(R.id.listview)).contains("2"));
		// the pickers: an end before the start (today - 6) refused; 2024-03-01 to 2024-03-05 holds the seed's two recharges
		pickDate(main, R.id.report_check_end, 2024, 2, 5);
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("结束时间不能小于开始时间"));
		// The start is set before the end, so the end is never earlier than the start.
		pickDate(main, R.id.report_check_begin, 2024, 2, 1);
		pickDate(main, R.id.report_check_end, 2024, 2, 5);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(main, R.id.MR_All_Moeny).equals("200.00");
			}
		});
		assertTrue(Members.rows((ListView) main.findViewById(R.id.listview)).contains("2024-03-01"));
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_member_statistics);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(main, R.id.tv_total_num).equals("2");
			}
		});
	}

	/** Taps the report's date field and sets its picker (month from 0). */
	private static void pickDate(Main main, int field, int year, int month, int day) {
		// month counts from 0, so 2 is March.
		main.findViewById(field).performClick();
		AppTestSupport.idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
	}

	/**
	 * Posts memberRecharge straight to the stub server; state 1 means it was accepted.
	 */
	private static void recharge(String cardno, String orderid, double price, int paytype) throws Exception {
		JSONObject p = new JSONObject().put("merchantid", Members.M).put("storeid", 101).put("oper", AppTestSupport.OWNER).put("deviceid", "")
				.put("cardno", cardno).put("cli", orderid).put("price", price).put("paytype", paytype);
		assertEquals(1, AppTestSupport.call("memberRecharge", p).getInt("state"));
	}
}

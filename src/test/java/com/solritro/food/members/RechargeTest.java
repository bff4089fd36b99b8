package com.solritro.food.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.MemberManager;
import com.solritro.food.pages.MemberQueryRecharge;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J30 (recharge, points): a member card recharged from the member list (RechargeAccounts:
 * memberRecharge, receipt on the USB printer) after an amount of 0 is refused, another card
 * recharged from the list under an order number of its own, the first recharged again
 * from the member's page by other card, its recharges listed and printed (MemberQueryRecharge,
 * MemberPrintRecharge; opened without a card number it only closes), and its points raised in
 * MemberScoreManager after a deduction larger than the points is refused (saved with chgMemberInfo).
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	@Rule
	public final TestRule keptTables = Members.keepTables();

	@Test
	public void rechargeListPrintPoints() throws Exception {
		Members.usbPrinter();
		final Main main = Members.memberModule();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.memberManager_PullToRefreshListView)).getRefreshableView();
		final MemberManager manager = (MemberManager) main.getFragmentManager().findFragmentByTag("main_RightMain");
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2 && !manager.getOrderid().equals("");
			}
		});
		final String firstOrder = manager.getOrderid();

		// M0000002 (balance 15.00): 0 is refused, 50.00 in cash is taken and a receipt printed
		rowOf(list, "M0000002").findViewById(R.id.btn_recharge).performClick();
		View pay = AppTestSupport.popupView();
		assertTrue(AppTestSupport.texts(pay), AppTestSupport.texts(pay).contains("M0000002"));
		int mark = AppTestSupport.server().actLog().size();
		((EditText) pay.findViewById(R.id.recharge_account_price)).setText("0");
		pay.findViewById(R.id.recharge_account_submit).performClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.promptText(), AppTestSupport.promptText().contains("请输入正确的充值金额"));
		assertFalse(Members.actsSince(mark).contains("memberRecharge"));
		Members.sure();
		((EditText) pay.findViewById(R.id.recharge_account_price)).setText("50");
		pay.findViewById(R.id.recharge_account_submit).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Members.printed().contains("65.00") && !manager.getOrderid().equals(firstOrder);
			}
		});
		assertEquals(65.0, balance("M0000002"), 0.001);
		assertTrue(Members.printed(), Members.printed().contains("会员充值小票") && Members.printed().contains("50.00"));
		// the next recharge from the list, 20.00 to M0000001 (balance 200.00), is one of its own
		AppTestSupport.idle(1100);
		rowOf(list, "M0000001").findViewById(R.id.btn_recharge).performClick();
		pay = AppTestSupport.popupView();
		((EditText) pay.findViewById(R.id.recharge_account_price)).setText("20");
		pay.findViewById(R.id.recharge_account_submit).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Members.printed().contains("220.00");
			}
		});
		assertEquals(220.0, balance("M0000001"), 0.001);

		// the member's page shows 65.00; 30.00 more by other card
		rowOf(list, "M0000002").performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(w, R.id.member_balance).equals("￥65.00");
			}
		});
		w.findViewById(R.id.member_add_recharge).performClick();
		pay = AppTestSupport.popupView();
		pay.findViewById(R.id.recharge_account_paytype_other).performClick();
		((EditText) pay.findViewById(R.id.recharge_account_price)).setText("30");
		pay.findViewById(R.id.recharge_account_submit).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(w, R.id.member_balance).equals("￥95.00");
			}
		});
		assertEquals(95.0, balance("M0000002"), 0.001);

		// its two recharges, newest first, printed as a list
		Members.usbPrinter();
		w.findViewById(R.id.member_query_recharge).performClick();
		final MemberQueryRecharge q = AppTestSupport.follow(MemberQueryRecharge.class);
		final ListView records = ((PullToRefreshListView) q.findViewById(R.id.recharge_PullToRefreshListView)).getRefreshableView();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(records) == 2;
			}
		});
		String rows = Members.rows(records);
		assertTrue(rows, rows.indexOf("30.00") < rows.indexOf("50.00") && rows.contains("其他刷卡") && rows.contains("现金"));
		q.findViewById(R.id.windowTop_finish).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Members.printed().contains("会员充值明细单");
			}
		});
		// opened without the card number, the screen closes and its request does not run
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				crash[0] = e;
			}
		});
		try {
			MemberQueryRecharge none = Robolectric.buildActivity(MemberQueryRecharge.class,
					new Intent(w, MemberQueryRecharge.class)).setup().get();
			Thread.sleep(1000);
			assertTrue(none.isFinishing());
			assertNull(String.valueOf(crash[0]), crash[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}

		// points 650: taking 700 is refused, 30 are added and saved with the member
		AppTestSupport.idle(1100);
		w.findViewById(R.id.member_update_adjust).performClick();
		AppTestSupport.idle();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.findViewById(R.id.member_score_ajust_score) != null
						&& Members.text(w, R.id.member_score_ajust_score).equals("650");
			}
		});
		((EditText) w.findViewById(R.id.member_score_newScore)).setText("-700");
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("减去积分不能大于现有可用积分"));
		((EditText) w.findViewById(R.id.member_score_newScore)).setText("+30");
		((EditText) w.findViewById(R.id.member_score_ajust_note)).setText("活动赠送");
		w.onFinishClick();
		AppTestSupport.idle();
		assertEquals("680", Members.text(w, R.id.member_update_score));
		w.onFinishClick();
		AppTestSupport.idle();
		Members.sure();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject m = Members.member("M0000002");
		assertEquals(680, m.getInt("mm_validscore"));
		assertEquals(830, m.getInt("mm_totalscore"));
	}

	private static double balance(String cardno) {
		return AppTestSupport.server().data().first("SV_MemberAccount", "mc_cardno", cardno).optDouble("mc_balance");
	}

	static View rowOf(ListView list, String text) {
		for (int i = 0; i < Members.count(list); i++) {
			View row = Members.row(list, i);
			if (AppTestSupport.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text + " in " + Members.rows(list));
	}
}

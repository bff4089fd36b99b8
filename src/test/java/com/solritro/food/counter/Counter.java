package com.solritro.food.counter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.DownLoadDataService;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.sql.Shift;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ObmeRio.USBOperator;

/** Steps the counter tests share: the sale center opened from the home menu, on shift. */
final class Counter {

	private Counter() {
	}

	/** Logs in and waits until the data download that follows the login has finished. */
	static Index login(final String user, String pass) {
		// a shift the user left open in an earlier test would skip the shift start
		List<JSONObject> shifts = AppTestSupport.server().data().table("DT_Shift");
		// Runs backwards so that removing entry i does not shift the entries still to be checked.
		for (int i = shifts.size() - 1; i >= 0; i--) {
			if (user.equals(shifts.get(i).optString("sf_operuser"))) {
				shifts.remove(i);
			}
		}
		Index index = AppTestSupport.login(user, pass);
		// The login counts as done only once a broadcast with DownLoadDataService's action is
		// recorded. Any such broadcast in the application's list satisfies this, even one sent
		// earlier.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent it : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (DownLoadDataService.ACTION_NAME.equals(it.getAction())) {
						return true;
					}
				}
				return false;
			}
		});
		return index;
	}

	/** The USB receipt printer (pos58a) is the one the printer settings name; its port is emptied. */
	static void usbPrinter() {
		PrinterSalesTicket.setPrinterInfo(RuntimeEnvironment.getApplication(), new String[]{"pos58a printer", "USB"});
		// Emptying the port makes printed() return only what is sent from here on.
		USBOperator.clearReceived();
	}

	/** What the USB printer received, as text (the tickets are GB2312). */
	static String printed() throws UnsupportedEncodingException {
		// Tickets are decoded as GB2312 so the Chinese text on them can be matched.
		return new String(USBOperator.getReceived(), "gb2312");
	}

	/**
	 * Home menu "sales" opens SaleCenter, which asks for the shift to begin (Shifts in
	 * WindowActivity); the cash float is typed and confirmed, and the result goes back to SaleCenter.
	 */
	static SaleCenter openOnShift(Index index, String cashFloat) {
		index.findViewById(R.id.index_sales).performClick();
		SaleCenter sc = AppTestSupport.follow(SaleCenter.class);
		AppTestSupport.idle(600);
		// The start request is kept so that the shift window's result can be delivered back to
		// SaleCenter by hand below.
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> c = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = c.get();
		((EditText) w.findViewById(R.id.shifts_currmount)).setText(cashFloat);
		w.onConfirmClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		}));
		// The shift must already be on before SaleCenter gets the result.
		assertTrue(UserAuth.getShiftState() == Shift.VALUE_VALID_ON);
		shadowOf(sc).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		// SaleCenter connects the printer 800 ms after the shift has begun
		AppTestSupport.idle(900);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return UserAuth.getPrinter() != null && UserAuth.getPrinter().isOpenPrinter();
			}
		});
		return sc;
	}

	/**
	 * Scans the product codes in and pays: in cash when member is null, else from the member's
	 * stored value (the member card looked up first).
	 */
	static void sale(final SaleCenter sc, String member, String... codes) {
		for (String code : codes) {
			// The total is read before the scan, and the wait is for it to change. A code that
			// leaves the total unchanged would time out here.
			final String before = ((android.widget.TextView) sc.findViewById(R.id.saleCenter_accout_price)).getText().toString();
			type(sc, R.id.saleCenter_search_product, code);
			sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !((android.widget.TextView) sc.findViewById(R.id.saleCenter_accout_price)).getText().toString().equals(before);
				}
			});
		}
		if (member != null) {
			type(sc, R.id.saleCenter_search_member, member);
			sc.findViewById(R.id.saleCenter_search_member_btn).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					// The balance field holds only digits and dots once the member lookup has
					// answered.
					return ((android.widget.TextView) sc.findViewById(R.id.saleCenter_member_balance)).getText().toString().matches("[0-9.]+");
				}
			});
		}
		sc.findViewById(R.id.saleCenter_acount).performClick();
		View pay = payWindow();
		if (member != null) {
			// The card pay type is picked first, then the stored-value option within it.
			click(pay, R.id.sales_account_paytype_bankcard_n);
			click(pay, R.id.balance_payment);
		}
		pay(pay);
	}

	/** Submits the payment window and closes the success prompt. */
	static void pay(View pay) {
		pay.findViewById(R.id.sales_account_submit).performClick();
		// the success prompt shows once the sale is saved and the cart emptied; the cashier closes it
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("销售成功");
			}
		});
		// The success prompt is the latest popup at this point.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.saleSuccessPrompt_sure);
	}

	/** The payment window SaleAccount opens, once its fields are filled in. */
	static View payWindow() {
		// A one-element array, because the anonymous Callable can only capture final locals.
		final View[] pay = new View[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				android.widget.PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				pay[0] = w == null || !w.isShowing() ? null : w.getContentView();
				// A tag and a filled paid amount mark the window as ready. Until then the fields
				// may still be empty.
				return pay[0] != null && pay[0].getTag() != null && pay[0].findViewById(R.id.sales_account_getprice) != null
						&& ((EditText) pay[0].findViewById(R.id.sales_account_getprice)).getText().length() > 0;
			}
		});
		return pay[0];
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling runs the work the click posted before the caller looks at the result.
		AppTestSupport.idle();
	}

	static void waitUntil(Callable<Boolean> cond) {
		// waitFor returns false when the condition never holds, and that fails the test.
		assertTrue(AppTestSupport.waitFor(cond));
	}
}

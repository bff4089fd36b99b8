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
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.sql.Shift;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ObmeRio.USBOperator;

/** Steps the counter tests share: the sale center opened from the home menu, on shift. */
final class Counter {

	private Counter() {
	}

	/** The USB receipt printer (pos58a) is the one the printer settings name; its port is emptied. */
	static void usbPrinter() {
		PrinterSalesTicket.setPrinterInfo(RuntimeEnvironment.getApplication(), new String[]{"pos58a printer", "USB"});
		USBOperator.clearReceived();
	}

	/** What the USB printer received, as text (the tickets are GB2312). */
	static String printed() throws UnsupportedEncodingException {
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

	/** Scans the product codes in, opens the payment window and pays the sum in cash. */
	static void cashSale(final SaleCenter sc, String... codes) {
		for (String code : codes) {
			type(sc, R.id.saleCenter_search_product, code);
			sc.findViewById(R.id.saleCenter_search_product_btn).performClick();
			AppTestSupport.idle(100);
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sc.findViewById(R.id.saleCenter_acount).isEnabled()
						&& !((android.widget.TextView) sc.findViewById(R.id.saleCenter_accout_price)).getText().toString().matches("[^0-9]*(0\\.00)?");
			}
		});
		sc.findViewById(R.id.saleCenter_acount).performClick();
		final View pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return pay.getTag() != null && ((EditText) pay.findViewById(R.id.sales_account_getprice)).getText().length() > 0;
			}
		});
		pay.findViewById(R.id.sales_account_submit).performClick();
		AppTestSupport.idle(300);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	static void waitUntil(Callable<Boolean> cond) {
		assertTrue(AppTestSupport.waitFor(cond));
	}
}

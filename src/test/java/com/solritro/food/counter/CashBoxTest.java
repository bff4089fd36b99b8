/*
 * Opens the cash box from the title bar's plus menu while logged in as the cashier, with a USB
 * printer set up through Counter.usbPrinter. A wrong manager password must leave SV_CashboxLog on
 * the server empty and send no bytes to the port. The owner's password must then add one log row
 * naming the owner and send bytes to the printer. The test ends by checking that
 * UserAuth.setPrinterReset(true) closes the port that SmartPrinter's static hj_printer holds.
 */
package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.OpenMoneyBox;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.SmartPrinter;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ObmeRio.USBOperator;
import stubserver.StubServer;

/** J10: open the cash box from the title bar, with the manager's password checked by the server. */
@RunWith(RobolectricTestRunner.class)
public class CashBoxTest {

	@Test
	public void openCashBox() throws Exception {
		final StubServer server = AppTestSupport.server();
		Index index = Counter.login(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		Counter.usbPrinter();

		index.findViewById(R.id.TitleBar_plus_btn).performClick();
		AppTestSupport.idle();
		// The plus button opens a popup window, so the cash-box entry is found through the latest
		// popup window.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.poup_moneybox).performClick();
		final OpenMoneyBox box = AppTestSupport.follow(OpenMoneyBox.class);
		AppTestSupport.idle(600);
		// the owner is the manager who may open the box
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) box.findViewById(R.id.open_username)).getText().toString().startsWith(AppTestSupport.OWNER);
			}
		}));

		// The test waits until UserAuth's printer is open, because the checks below read what its
		// port received.
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return UserAuth.getPrinter() != null && UserAuth.getPrinter().isOpenPrinter();
			}
		});

		// a wrong manager password is refused by the server: no log, no drawer kick
		((EditText) box.findViewById(R.id.open_pass)).setText("000000");
		box.findViewById(R.id.sure).performClick();
		// An emptied password field is the sign that the server's refusal has come back.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) box.findViewById(R.id.open_pass)).getText().length() == 0;
			}
		}));
		assertEquals(0, server.data().table("SV_CashboxLog").size());
		assertEquals(0, USBOperator.getReceived().length);

		((EditText) box.findViewById(R.id.open_pass)).setText(AppTestSupport.OWNER_PASS);
		box.findViewById(R.id.sure).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return USBOperator.getReceived().length > 0;
			}
		}));
		assertEquals(1, server.data().table("SV_CashboxLog").size());
		assertEquals(AppTestSupport.OWNER, server.data().table("SV_CashboxLog").get(0).getString("cl_manager"));
		byte[] kick = USBOperator.getReceived();
		// The first two bytes the port received are checked against fixed values.
		assertEquals(0x1b, kick[0]);
		assertEquals(0x70, kick[1]);
		// The cash-box screen stays open after a successful open.
		assertFalse(box.isFinishing());

		// a new printer saved in the settings releases this one: its port is closed
		USBOperator port = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SmartPrinter.class, "hj_printer"), "port");
		assertTrue(port.IsOpen());
		UserAuth.setPrinterReset(true);
		assertFalse(port.IsOpen());
	}
}

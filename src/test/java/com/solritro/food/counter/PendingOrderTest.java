package com.solritro.food.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J9: at the counter page of the sales menu (Sales), an order is hung and recalled through
 * PendingOrder; hanging an empty order is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingOrderTest {

	@Test
	public void hangAndRecall() throws Exception {
		AppTestSupport.server();
		Index index = Counter.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Counter.usbPrinter();
		SaleCenter sc = Counter.openOnShift(index, "100");
		// WindowActivity opens no other page for a second after it opened one (here Shifts)
		AppTestSupport.idle(1100);
		sc.findViewById(R.id.LeftMenu_saleCenter_salesOrder).performClick();
		final Main main = AppTestSupport.openedMain();
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_counter);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				TextView orderid = (TextView) main.findViewById(R.id.sales_orderid);
				return orderid != null && orderid.getText().length() > 0;
			}
		});

		// nothing to hang
		main.findViewById(R.id.sales_pending).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("系统错误");
			}
		});
		Counter.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.prompt_sure);

		// 香辣鸡翅 8.00 + 冰柠檬茶 6.00, scanned in (a scanner ends the code with a line break)
		final LinearLayout items = (LinearLayout) main.findViewById(R.id.sales_product_list);
		for (final String[] scan : new String[][]{{"3001", "1"}, {"3002", "2"}}) {
			Counter.type(main, R.id.sales_prodcode_search, scan[0] + "\n");
			Counter.waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return items.getChildCount() == Integer.parseInt(scan[1]);
				}
			});
		}
		main.findViewById(R.id.sales_pending).performClick();
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() == 0 && main.findViewById(R.id.sales_takeorder).isClickable();
			}
		});

		// recalled: the hung order is the first row, selected; going back with it loads it again
		main.findViewById(R.id.sales_takeorder).performClick();
		Intent request = AppTestSupport.peekStarted();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.idle(600);
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) w.findViewById(R.id.pendingOrder_order_list)).getChildCount() == 1;
			}
		});
		assertTrue(AppTestSupport.texts(w.findViewById(R.id.pendingOrder_order_list)).contains("14.00"));
		w.onBackClick();
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Counter.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return items.getChildCount() == 2 && ((TextView) main.findViewById(R.id.sales_total_price)).getText().toString().contains("14.00");
			}
		});
		String texts = AppTestSupport.texts(items);
		assertTrue(texts, texts.contains("香辣鸡翅") && texts.contains("冰柠檬茶"));
		assertEquals("Sales", main.getFragmentManager().findFragmentByTag("main_RightMain").getClass().getSimpleName());
	}
}

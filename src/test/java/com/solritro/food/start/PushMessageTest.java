/*
 * Checks that pushed messages are stored and listed. NewsService is started before anything is
 * pushed, and each JSON push must go through it into the DT_PushMessage table and the title bar's
 * badge. Repeated pushes of one type add to one row's pm_count instead of adding rows. Opening the
 * news list shows one entry per type, and tapping an entry opens Main with SysSetting. A second
 * test reaches the same settings screen from NotificationEnterCenter alone.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.NotificationEnterCenter;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SysSetting;
import com.solritro.food.pages.lib.NewsService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J7: a pushed message is stored and shown in the title bar's news list; it leads to the system settings. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void pushedMessageIsListedInTheTitleBar() {
		final Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// The service must be running before the first push, or the push is not handled.
		AppTestSupport.runService(NewsService.class);

		// staff added twice (30001231, kept as 3000123): one message counting both
		String staff = "{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"30001231\",\"NUMBER\":1,\"FRESHTIME\":\"2026-01-04 10:00:00\"}";
		// The badge is read as text, and polled because the push is handled asynchronously.
		AppTestSupport.push(staff);
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(((TextView) index.findViewById(R.id.TitleBar_news_number)).getText().toString());
			}
		}));
		// The same push again must not add a row: the query expects one row whose pm_count totals
		// 2.
		AppTestSupport.push(staff);
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = DatabaseManager.getInstance(index).getDb().rawQuery("SELECT count(*), sum(pm_count) FROM DT_PushMessage WHERE pm_msgtypeid = 3000123", null);
				// Both conditions must hold on the same poll: one row, and a total of 2.
				boolean one = c.moveToFirst() && c.getInt(0) == 1 && c.getDouble(1) == 2;
				c.close();
				// The callable may run many times, so each run closes its cursor and releases the
				// database.
				DatabaseManager.dbDestory();
				return one;
			}
		}));

		// product details changed on the server: 2 updates
		AppTestSupport.push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"3000163\",\"NUMBER\":2,\"FRESHTIME\":\"2026-01-05 10:00:00\"}");
		// The badge must change from 1 to 2 after this push of a second message type.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(((TextView) index.findViewById(R.id.TitleBar_news_number)).getText().toString());
			}
		}));

		index.findViewById(R.id.TitleBar_news_btn).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = AppTestSupport.popupView().findViewById(R.id.newsPopupWindow_list);
				// Two entries are expected, one for each message type pushed.
				return v != null && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == 2;
			}
		}));
		ListView list = (ListView) AppTestSupport.popupView().findViewById(R.id.newsPopupWindow_list);
		View item = list.getAdapter().getView(0, null, list);
		// Entry 0 is the product-details message pushed last, and its text begins with the number
		// it carries.
		assertTrue(AppTestSupport.texts(item).startsWith("商品详细信息有2"));

		// the owner may update: the message leads to the system settings
		item.performClick();
		// openedMain gives the Main that the entry's click started.
		Main main = AppTestSupport.openedMain();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_RightMain) instanceof SysSetting);
	}

	@Test
	public void notificationOpensTheSystemSettings() {
		AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		// The activity is built with no extras; it opens Main by itself.
		Robolectric.buildActivity(NotificationEnterCenter.class).setup();
		Main main = AppTestSupport.openedMain();
		// The module number is checked as it stands.
		assertEquals(9, main.mModule);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_RightMain) instanceof SysSetting);
	}
}

package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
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
		AppTestSupport.runService(NewsService.class);

		// product details changed on the server: 2 updates
		AppTestSupport.push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"3000163\",\"NUMBER\":2,\"FRESHTIME\":\"2026-01-05 10:00:00\"}");
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(((TextView) index.findViewById(R.id.TitleBar_news_number)).getText().toString());
			}
		}));

		index.findViewById(R.id.TitleBar_news_btn).performClick();
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = AppTestSupport.popupView().findViewById(R.id.newsPopupWindow_list);
				return v != null && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == 1;
			}
		}));
		ListView list = (ListView) AppTestSupport.popupView().findViewById(R.id.newsPopupWindow_list);
		View item = list.getAdapter().getView(0, null, list);
		assertTrue(AppTestSupport.texts(item).startsWith("商品详细信息有2"));

		// the owner may update: the message leads to the system settings
		item.performClick();
		Main main = AppTestSupport.openedMain();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_RightMain) instanceof SysSetting);
	}

	@Test
	public void notificationOpensTheSystemSettings() {
		AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Robolectric.buildActivity(NotificationEnterCenter.class).setup();
		Main main = AppTestSupport.openedMain();
		assertEquals(9, main.mModule);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_RightMain) instanceof SysSetting);
	}
}

package com.solritro.food.stock;

import android.app.Fragment;
import android.content.ContentValues;
import android.view.View;
import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.*;
import com.solritro.food.pages.sql.InventoryNewSql;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TmpCrashDebugTest {
	@Test
	public void dbg() throws Exception {
		AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		StockTakingTest.downloadStock();
		final Main main = Stock.openMain(index, Main.MODULE_INVENTORY, LeftMenuReserve.CLASS_INVENTORY);
		View page = Stock.rightPane(main, "ReserveInventory");
		System.out.println("DBG direct before: " + InventoryNewSql.InventoryQuery(DatabaseManager.getInstance(main).getDb()).size());
		page.findViewById(R.id.reserveInventory_new).performClick();
		ActivityController<WindowActivity> wc = AppTestSupport.controller(WindowActivity.class);
		WindowActivity w = wc.get();
		for (int i = 0; i < 8; i++) {
			AppTestSupport.idle(300);
			for (Fragment f : w.getFragmentManager().getFragments()) {
				if (f instanceof InventoryNew) {
					Field fl = InventoryNew.class.getDeclaredField("mWay"); fl.setAccessible(true);
					Object o = fl.get(f);
					System.out.println("DBG t=" + i + " mWay=" + (o == null ? "null" : ((List) o).size()));
				}
			}
		}
		System.out.println("DBG direct after: " + InventoryNewSql.InventoryQuery(DatabaseManager.getInstance(main).getDb()).size());
		System.out.println("DBG toast: " + AppTestSupport.toastText());
	}
}

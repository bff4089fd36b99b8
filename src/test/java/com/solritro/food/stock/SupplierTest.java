/*
 * Runs the supplier screen from start to finish under Robolectric, opened through the purchase
 * module. A new supplier with a seven-digit mobile must be refused with a prompt. An eleven-digit
 * mobile must then save a row to the server's DT_SupplierDetail table. The window's result is
 * handed back to the main activity so the list shows one row. Clicking that row opens an edit
 * window; the test waits for the saved contact, changes it and checks the server row again.
 */
package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J23, from the owner's purchase home (采购, 供应商): suppliers: a new one (listed from the local table it is saved to) (a wrong mobile refused), an edit. */
@RunWith(RobolectricTestRunner.class)
public class SupplierTest {

	@Test
	public void newAndEdit() throws Exception {
		AppTestSupport.server();
		Main main = AppTestSupport.openModule(AppTestSupport.purchaseHome(), R.id.index_purchase);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_supplier);
		View page = Stock.rightPane(main, "Supplier");
		final ListView list = ((PullToRefreshListView) page.findViewById(R.id.supplier_PullToRefreshListView)).getRefreshableView();

		page.findViewById(R.id.supplier_new).performClick();
		// The start intent is kept so that the new-supplier window's result can be delivered
		// against it further down.
		Intent request = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> wc = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = wc.get();
		Stock.type(w.getWindow().getDecorView(), R.id.supplierNew_name, "新鲜蔬菜批发");
		Stock.type(w.getWindow().getDecorView(), R.id.supplierNew_contact, "吴经理");
		// Seven digits, so the mobile check fails and the window stays open with a prompt.
		Stock.type(w.getWindow().getDecorView(), R.id.supplierNew_mobile, "1370000");
		w.onConfirmClick();
		assertTrue(AppTestSupport.promptText(), AppTestSupport.promptText().contains("请输入正确的手机号码"));
		Stock.clickPrompt(R.id.prompt_sure);
		// Eleven digits pass the check.
		Stock.type(w.getWindow().getDecorView(), R.id.supplierNew_mobile, "13700000009");
		w.onConfirmClick();
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.closed(wc);
		JSONObject row = AppTestSupport.server().data().first("DT_SupplierDetail", "sd_supplier", "新鲜蔬菜批发");
		assertEquals("13700000009", row.getString("sd_mobile"));
		// Robolectric does not pass a finished activity's result back by itself, so the window's
		// result code and intent are handed to main here, before the list is expected to hold one
		// row.
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		Stock.rows(list, 1);

		// edit: the contact changes on the server
		((View) Stock.row(list, "新鲜蔬菜批发").findViewById(R.id.supplierItemItem_name).getParent()).performClick();
		ActivityController<WindowActivity> ec = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity e = ec.get();
		// The test waits until the edit window shows the saved contact, so the new text is typed
		// over loaded data.
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.texts(e.getWindow().getDecorView()).contains("吴经理");
			}
		}, "supplier loaded");
		Stock.type(e.getWindow().getDecorView(), R.id.supplierNew_contact, "吴总");
		e.onConfirmClick();
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.closed(ec);
		assertEquals("吴总", AppTestSupport.server().data().first("DT_SupplierDetail", "sd_supplier", "新鲜蔬菜批发").getString("sd_contact"));
	}
}

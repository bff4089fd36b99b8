package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** J17: products: the list from the menu, a new wholesale product (its unit found by a search), its price and wholesale amount changed, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	@Test
	public void listNewEditDelete() throws Exception {
		final StubServer server = AppTestSupport.server();
		Index index = Products.login();
		final Main main = Products.openProducts(index, R.id.LeftMenu_productlist);
		final ListView list = ((PullToRefreshListView) Products.rightPane(main, "ProductList").findViewById(R.id.productList_list)).getRefreshableView();
		final int n = Products.loaded(list);
		assertTrue(n >= 4);
		assertTrue(AppTestSupport.texts(Products.row(list, "香酥炸鸡腿")).contains("炸鸡"));

		// the price-type filter: 标准 lists the fixed-price products only, 非标准 the others, 全部 all
		final int fix = server.data().select("DT_ProductDetail", "pd_merchantid", 10001, "pd_storeid", 101, "pd_valid", 1, "pd_fixprice", 1).size();
		filter(main, R.id.productList_filter_product_fix);
		assertTrue(Products.until(Products.count(list, fix)));
		Products.row(list, "香辣鸡翅");
		filter(main, R.id.productList_filter_product_unfix);
		assertTrue(Products.until(Products.count(list, n - fix)));
		Products.row(list, "香酥炸鸡腿");
		filter(main, R.id.productList_filter_product_all);
		assertTrue(Products.until(Products.count(list, n)));
		AppTestSupport.idle(1100);

		// new: an empty name is refused before anything is sent
		main.findViewById(R.id.productList_new).performClick();
		Intent request = AppTestSupport.peekStarted();
		WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		w.onConfirmClick();
		assertTrue(AppTestSupport.promptText().contains("请输入商品名称"));
		// the Back key closes that prompt; the next prompt (save) still sends with its own sure button
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		// its unit: a search typed in the unit list, where a unit of the full list is tapped
		// while the search runs in the background; then the unit found is chosen
		AppTestSupport.idle(1100);
		w.findViewById(R.id.productNew_unit).performClick();
		AppTestSupport.idle();
		final ExpandableListView units = (ExpandableListView) w.findViewById(R.id.selectUnit_list);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return units.getExpandableListAdapter() != null && units.getExpandableListAdapter().getGroupCount() > 1;
			}
		}));
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		((EditText) w.findViewById(R.id.et_selectUnit_search)).setText("杯");
		background.runAll();
		((View) units.getChildAt(1).findViewById(R.id.listItemRadio_name).getParent()).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppTestSupport.idle();
		assertTrue(AppTestSupport.texts(units).contains("杯"));
		((View) units.getChildAt(1).findViewById(R.id.listItemRadio_name).getParent()).performClick();
		w.onConfirmClick();
		AppTestSupport.idle(1100);
		assertEquals("杯", ((EditText) w.findViewById(R.id.productNew_unit)).getText().toString());
		((CheckBox) w.findViewById(R.id.saleWhole_iswholesale)).setChecked(true);
		((EditText) w.findViewById(R.id.saleWhole_wholesaleprice)).setText("15");
		((EditText) w.findViewById(R.id.saleWhole_wholesalenum)).setText("12");
		assertTrue(Products.saveNew(w, "奥尔良鸡翅", "6901234567892", "8.5"));
		JSONObject pd = server.data().first("DT_ProductDetail", "pd_prodcode", "6901234567892");
		assertNotNull(pd);
		assertEquals("奥尔良鸡翅", pd.getString("pd_prodname"));
		assertEquals(8.5, pd.getDouble("pd_sellprice"), 0.001);
		// the local tables hold its barcode too, under the serial the server gave it
		Cursor c = DatabaseManager.getInstance(w).getDb().rawQuery("SELECT bc_prodsn FROM DT_Barcodes WHERE bc_prodcode = ?", new String[] { "6901234567892" });
		assertTrue(c.moveToFirst());
		assertEquals(pd.getString("pd_prodsn"), c.getString(0));
		c.close();
		DatabaseManager.dbDestory();
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertTrue(Products.until(Products.count(list, n + 1)));
		final int row = rowOf(list, "奥尔良鸡翅");

		// edit: the sale price becomes 9.9 (the window's page lock frees a second after a page)
		AppTestSupport.idle(1100);
		list.getAdapter().getView(row, null, list).findViewById(R.id.productList_product_main).performClick();
		request = AppTestSupport.peekStarted();
		final WindowActivity edit = AppTestSupport.follow(WindowActivity.class);
		final EditText price = (EditText) edit.findViewById(R.id.fixprice_saleprice);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return price.getText().toString().startsWith("8.5");
			}
		}));
		// its wholesale part shows the product's; a wholesale amount of 0 is refused
		assertTrue(((CheckBox) edit.findViewById(R.id.saleWhole_iswholesale)).isChecked());
		assertEquals("15", ((EditText) edit.findViewById(R.id.saleWhole_wholesaleprice)).getText().toString());
		final EditText num = (EditText) edit.findViewById(R.id.saleWhole_wholesalenum);
		assertEquals("12", num.getText().toString());
		num.setText("0");
		edit.onConfirmClick();
		assertTrue(AppTestSupport.promptText().contains("批发数量错误"));
		Products.clickPrompt(R.id.prompt_sure);
		// the amount becomes 10; the untouched wholesale price is not sent (the server's 99 stays)
		server.data().first("DT_ProductDetail", "pd_prodcode", "6901234567892").put("pd_wholeprice", 99);
		num.setText("10");
		price.setText("9.9");
		edit.onConfirmClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.finished(edit));
		pd = server.data().first("DT_ProductDetail", "pd_prodcode", "6901234567892");
		assertEquals(9.9, pd.getDouble("pd_sellprice"), 0.001);
		assertEquals(10, pd.getDouble("pd_wholeamount"), 0.001);
		assertEquals(99, pd.getDouble("pd_wholeprice"), 0.001);
		c = DatabaseManager.getInstance(edit).getDb().rawQuery("SELECT pd_wholeprice, pd_wholeamount FROM DT_ProductDetail WHERE pd_prodcode = ?", new String[] { "6901234567892" });
		assertTrue(c.moveToFirst());
		assertEquals(15, c.getDouble(0), 0.001);
		assertEquals(10, c.getDouble(1), 0.001);
		c.close();
		DatabaseManager.dbDestory();
		shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n + 1 && AppTestSupport.texts(list.getAdapter().getView(rowOf(list, "奥尔良鸡翅"), null, list)).contains("9.90");
			}
		}));

		// delete the ticked product
		AppTestSupport.idle(1100);
		list.getAdapter().getView(rowOf(list, "奥尔良鸡翅"), null, list).findViewById(R.id.productList_product_select).performClick();
		main.findViewById(R.id.productList_delete_select).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(Products.count(list, n)));
		assertEquals(0, server.data().first("DT_ProductDetail", "pd_prodcode", "6901234567892").getInt("pd_valid"));
	}

	/** Opens the filter button's pop-up and chooses an option (ProductList takes a click a second). */
	private static void filter(Main main, int option) {
		AppTestSupport.idle(1100);
		main.findViewById(R.id.productList_filter_product).performClick();
		AppTestSupport.idle(1100);
		AppTestSupport.popupView().findViewById(option).performClick();
	}

	private static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (AppTestSupport.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " is not listed");
	}

}

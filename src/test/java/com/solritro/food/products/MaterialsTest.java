/*
 * Drives the materials pages end to end against the stub server. A new material is first refused
 * without a name. Inside the category picker the test then adds one category and deletes two, one
 * of them while the picker is being left. It saves a material under the new category, changes its
 * price, and deletes it. Another material is deleted while its page is left. Server rows are
 * checked through server.data(), and local rows through the gone helper, which polls the app
 * database.
 */
package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** J19: materials and their categories: a new category and material, its price changed, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {

	@Test
	public void categoryNewEditDelete() throws Exception {
		final StubServer server = AppTestSupport.server();
		Index index = Products.login();
		Main main = Products.openProducts(index, R.id.LeftMenu_productcategory);
		final ListView list = ((PullToRefreshListView) Products.rightPane(main, "NewMaterial").findViewById(R.id.productList_list)).getRefreshableView();
		// n is the starting row count; the new material must raise it to n + 1 and its deletion
		// bring it back to n.
		final int n = Products.loaded(list);
		assertTrue(AppTestSupport.texts(Products.row(list, "椰果")).contains("1.50"));

		// new: an empty name is refused
		AppTestSupport.idle(1100);
		main.findViewById(R.id.productList_new).performClick();
		Intent request = AppTestSupport.peekStarted();
		WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		// Confirming with the name empty must show the name prompt instead of saving.
		w.onConfirmClick();
		assertTrue(AppTestSupport.promptText().contains("请输入原料名称"));
		Products.clickPrompt(R.id.prompt_sure);

		// its category: a new one, chosen
		AppTestSupport.idle(1100);
		w.findViewById(R.id.materialNew_producttype).performClick();
		AppTestSupport.idle();
		final ListView types = (ListView) w.findViewById(R.id.list_list);
		// m is the category count before the new one, so the list must reach m + 1 after adding
		// and drop back to m after one deletion.
		final int m = Products.loaded(types);
		EditText name = (EditText) w.findViewById(R.id.list_new_name);
		name.setText("糖浆");
		w.findViewById(R.id.list_new).performClick();
		// Holding the store's monitor while confirming means any server code that synchronizes on
		// the same store waits until the block ends.
		synchronized (server.data()) {
			Products.clickPrompt(R.id.prompt_sure);
		}
		// the reload after it: the rows change on the UI thread only, with the list's notification
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs main-looper tasks one at a time, sleeping 10 ms when idle, for at most 2000 passes
		// until the name field is cleared.
		for (int i = 0; i < 2000 && name.length() > 0; i++) {
			if (looper.isIdle()) Thread.sleep(10); else looper.runOneTask();
		}
		Thread.sleep(500);
		// The list's own count equals the adapter's only if the adapter's change was announced to
		// the list.
		assertEquals(types.getCount(), types.getAdapter().getCount());
		assertTrue(Products.until(Products.count(types, m + 1)));
		// The new category's server row is kept so the saved material's type id can be compared
		// with it later.
		JSONObject mt = server.data().first("DT_MaterialType", "mt_name", "糖浆");
		assertNotNull(mt);
		// a row chosen, then another deleted: the reloaded list has no row chosen
		((View) Products.row(types, "酱料").findViewById(R.id.listItemRadioIn_name).getParent()).performClick();
		((View) Products.row(types, "小料").findViewById(R.id.listItemRadioIn_name).getParent()).performLongClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(Products.count(types, m)));
		// The chosen row was cleared by the reload after the deletion, so confirming now must ask
		// for a category.
		w.onConfirmClick();
		assertTrue(AppTestSupport.promptText().contains("请先选择类别"));
		Products.clickPrompt(R.id.prompt_sure);
		((View) Products.row(types, "糖浆").findViewById(R.id.listItemRadioIn_name).getParent()).performClick();
		AppTestSupport.idle(1100);
		w.onConfirmClick();
		final EditText type = (EditText) w.findViewById(R.id.materialNew_producttype);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return type.getText().toString().contains("糖浆");
			}
		}));
		// a category deleted as its page is left: the local row goes too
		AppTestSupport.idle(1100);
		type.performClick();
		AppTestSupport.idle();
		ListView types2 = (ListView) w.findViewById(R.id.list_list);
		Products.loaded(types2);
		((View) Products.row(types2, "酱料").findViewById(R.id.listItemRadioIn_name).getParent()).performLongClick();
		// The delete is confirmed and the window left inside the lock, so the page is gone before
		// the server can answer; the local row must still be removed.
		synchronized (server.data()) {
			Products.clickPrompt(R.id.prompt_sure);
			w.onBackClick();
			AppTestSupport.idle();
		}
		assertTrue(gone("DT_MaterialType", "mt_name", "酱料"));

		((EditText) w.findViewById(R.id.materialNew_prodname)).setText("黑糖");
		((EditText) w.findViewById(R.id.materialNew_Price)).setText("2");
		AppTestSupport.idle(1100);
		w.onConfirmClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.finished(w));
		JSONObject md = server.data().first("DT_MaterialDetail", "md_materialname", "黑糖");
		// The material is filed under the id of the category created earlier.
		assertEquals(mt.getInt("mt_typeid"), md.getInt("md_materialtype"));
		// Feeding the window's result back to Main makes the list reload and show the new row.
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		assertTrue(Products.until(Products.count(list, n + 1)));

		// edit its price
		AppTestSupport.idle(1100);
		Products.row(list, "黑糖").findViewById(R.id.materialList_main).performClick();
		request = AppTestSupport.peekStarted();
		WindowActivity edit = AppTestSupport.follow(WindowActivity.class);
		((EditText) edit.findViewById(R.id.productEdit_Price)).setText("2.5");
		edit.onConfirmClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.finished(edit));
		// The edit reaches the server as the 2.5 sale price.
		assertEquals(2.5, server.data().first("DT_MaterialDetail", "md_materialname", "黑糖").getDouble("md_sellprice"), 0.001);
		shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		// delete it
		AppTestSupport.idle(1100);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.texts(Products.row(list, "黑糖")).contains("2.50");
			}
		}));
		Products.row(list, "黑糖").findViewById(R.id.materialList_select).performClick();
		main.findViewById(R.id.productList_delete_select).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(Products.count(list, n)));
		// Deletion keeps the server row but sets md_valid to 0.
		assertEquals(0, server.data().first("DT_MaterialDetail", "md_materialname", "黑糖").getInt("md_valid"));

		// a material deleted as its page is left: the local row goes too
		AppTestSupport.idle(1100);
		Products.row(list, "椰果").findViewById(R.id.materialList_select).performClick();
		main.findViewById(R.id.productList_delete_select).performClick();
		// The left-menu click leaves the page while the delete is pending; gone then waits for the
		// local row to disappear.
		synchronized (server.data()) {
			Products.clickPrompt(R.id.prompt_sure);
			AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_productlist);
		}
		assertTrue(gone("DT_MaterialDetail", "md_materialname", "椰果"));
	}

	/** Waits until the local table has no row whose column col is value. */
	private static boolean gone(final String table, final String col, final String value) {
		// Each poll opens the database, counts matching rows, closes the cursor and calls
		// dbDestory, so no cursor stays open between polls.
		return Products.until(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getDb()
						.query(table, null, col + " = ?", new String[] { value }, null, null, null);
				int n = c.getCount();
				c.close();
				DatabaseManager.dbDestory();
				return n == 0;
			}
		});
	}
}

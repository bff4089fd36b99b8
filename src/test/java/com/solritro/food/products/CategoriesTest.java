/*
 * Checks the category picker reached from a new product's category field, and the delivery user's
 * category search, against the stub server. Each step is checked on screen, in the server's stored
 * rows and, for the saved product, in the app's local SQLite table. The shared helpers in Products
 * poll with the clock moving, because lists and prompts update only after delayed messages. The
 * two private helpers wait for a level's rows before returning one row or the next level's list.
 * addDeleteChoose depends on its order: it reads the row count before adding, and deletes before
 * going down three levels.
 */
package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.ClassSearch;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J18: product categories, reached from a new product's category field: add, delete, choose three levels down; the category search. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

	@Test
	public void addDeleteChoose() throws Exception {
		final StubServer server = AppTestSupport.server();
		Index index = Products.login();
		Main main = Products.openProducts(index, R.id.LeftMenu_productlist);
		AppTestSupport.idle(1100);
		main.findViewById(R.id.productList_new).performClick();
		final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.idle(1100);
		w.findViewById(R.id.productNew_producttype).performClick();
		AppTestSupport.idle();
		final ListView list = (ListView) w.findViewById(R.id.list_list);
		// n is the row count once the list has loaded, so the checks below compare against n + 1
		// and n and do not depend on how many categories the stub data holds.
		final int n = Products.loaded(list);

		// an empty name is refused
		w.findViewById(R.id.list_new).performClick();
		// The refusal shows a prompt and saves nothing; the prompt is closed with its sure button
		// before a name is typed.
		assertTrue(AppTestSupport.promptText().contains("请输入类别名称"));
		Products.clickPrompt(R.id.prompt_sure);

		((EditText) w.findViewById(R.id.list_new_name)).setText("主食");
		w.findViewById(R.id.list_new).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		// The list refreshes only after the server replies, so this polls until exactly one row
		// more than n is shown.
		assertTrue(Products.until(Products.count(list, n + 1)));
		// Filtering on pt_valid 1 picks the live row, and a new category is stored at pt_level 0,
		// the top level.
		JSONObject pt = server.data().first("DT_ProductType", "pt_name", "主食", "pt_valid", 1);
		assertEquals(0, pt.getInt("pt_level"));

		// delete it again (a long press on its row)
		android.view.View item = (android.view.View) Products.row(list, "主食").findViewById(R.id.listItemRadioIn_name).getParent();
		// Products.row builds the row through the adapter, so the long-click listener on the
		// name's parent is called through the Robolectric shadow instead of by a touch.
		org.robolectric.Shadows.shadowOf(item).getOnLongClickListener().onLongClick(item);
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(Products.count(list, n)));
		// Deletion only clears pt_valid, so the row is still found on the server when first() is
		// called without the pt_valid filter.
		assertEquals(0, server.data().first("DT_ProductType", "pt_name", "主食").getInt("pt_valid"));

		// choose 小吃 → 炸物 → 炸鸡 through the arrows: a product saved with it has 炸鸡's typeid
		AppTestSupport.idle(1100);
		// The inner goIn opens the second level from the top list, and the outer one opens the
		// third level from it; each call first checks the go-in arrow of the row it taps.
		ListView three = goIn(w, goIn(w, list, "小吃", R.id.selectCategoryTwo_list), "炸物", R.id.selectCategoryThree_list);
		((android.view.View) Products.row(three, "炸鸡").findViewById(R.id.listItemRadioIn_name).getParent()).performClick();
		// Confirming hands the chosen category back to the new-product window, whose category
		// field is then polled for the chosen name.
		w.onConfirmClick();
		final EditText type = (EditText) w.findViewById(R.id.productNew_producttype);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return type.getText().toString().contains("炸鸡");
			}
		}));
		assertTrue(Products.saveNew(w, "脆皮炸鸡", "6901234567885", "15"));
		// pt_level counts from 0 at the top (see the check after adding), so the third level is 2.
		int zhaji = server.data().first("DT_ProductType", "pt_name", "炸鸡", "pt_level", 2).getInt("pt_typeid");
		assertEquals(zhaji, server.data().first("DT_ProductDetail", "pd_prodcode", "6901234567885").getInt("pd_prodtype"));
		// The saved product's type must match in the local table as well as on the server.
		Cursor c = DatabaseManager.getInstance(w).getDb().rawQuery("SELECT pd_prodtype FROM DT_ProductDetail WHERE pd_prodcode = ?", new String[] { "6901234567885" });
		assertTrue(c.moveToFirst());
		assertEquals(zhaji, c.getInt(0));
		c.close();
		// The cursor is closed before the shared database is released.
		DatabaseManager.dbDestory();
	}

	/** The delivery user's category search (ClassSearch, from 库存): each level lists its own categories, also after going back. */
	@Test
	public void classSearchLevels() throws Exception {
		AppTestSupport.server();
		// This test logs in as the delivery user, not the owner, and reaches the search from the
		// reserve module's RestoreList screen.
		Index index = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		Main main = AppTestSupport.openModule(index, R.id.index_reserve);
		Products.rightPane(main, "RestoreList").findViewById(R.id.restore_class_search).performClick();
		ClassSearch cs = AppTestSupport.follow(ClassSearch.class);
		// Tapping a row's text layout shows that category's next level in the same list, and
		// tapping its radio layout selects the category.
		classRow(cs, "小吃").findViewById(R.id.class_search_text_layout).performClick();
		classRow(cs, "炸物").findViewById(R.id.class_search_radio_layout).performClick();
		// Back must return to the top level, where another top category is listed again, before
		// the same choice is made a second time.
		cs.findViewById(R.id.windowTop_back).performClick();
		classRow(cs, "饮品");
		classRow(cs, "小吃").findViewById(R.id.class_search_text_layout).performClick();
		classRow(cs, "炸物").findViewById(R.id.class_search_radio_layout).performClick();
		cs.findViewById(R.id.windowTop_finish).performClick();
		// The finish button's result code is checked as it stands.
		assertEquals(999, shadowOf(cs).getResultCode());
		int zhawu = AppTestSupport.server().data().first("DT_ProductType", "pt_name", "炸物").getInt("pt_typeid");
		// The pt_typeid extra is a string that starts with the chosen category's typeid and a
		// comma; for a typeid of 12 it must start with "12,".
		assertTrue(shadowOf(cs).getResultIntent().getStringExtra("pt_typeid").startsWith(zhawu + ","));
	}

	/** The row of the category search's shown level that names name, once listed. */
	private static android.view.View classRow(final ClassSearch cs, final String name) {
		// The name is the assertion message, so a failure says which category never appeared.
		assertTrue(name, Products.until(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) cs.findViewById(R.id.class_search_No1_list);
				// The list or its adapter may not exist yet while a level loads, so both are
				// checked before the rows are read.
				for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (AppTestSupport.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
						return true;
					}
				}
				return false;
			}
		}));
		// After the wait, the row is built again through the adapter and returned.
		return Products.row((ListView) cs.findViewById(R.id.class_search_No1_list), name);
	}

	/** Taps a category that shows its go-in arrow, and gives the next level's list once loaded. */
	private static ListView goIn(WindowActivity w, ListView list, String name, int nextList) {
		android.view.View row = Products.row(list, name);
		// The arrow must be visible before the tap; Products.row has already failed if the name is
		// not listed.
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.listItemRadioIn_goin).getVisibility());
		((android.view.View) row.findViewById(R.id.listItemRadioIn_name).getParent()).performClick();
		// The clock is moved just over a second so that the next level's list can load.
		AppTestSupport.idle(1100);
		ListView next = (ListView) w.findViewById(nextList);
		// loaded fails if the next list stays empty; its returned count is not needed here.
		Products.loaded(next);
		return next;
	}
}

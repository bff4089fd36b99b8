/*
 * Drives the chain-settings module end to end against the stub server. It logs in as the owner,
 * creates a shop from the overview's first tile and checks the server tables, then edits and
 * deletes that shop from the shop list. The server tables that the flow writes are snapshotted
 * first and put back in the finally block, even when an assertion fails. Windows that the app
 * starts are built from the peeked intent through an ActivityController. Their results are then
 * handed to Main with receiveResult, because Robolectric does not start or return activities by
 * itself.
 */
package com.solritro.food.chainsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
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
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J32: chain shops: open a new shop from the shops' overview, list, edit and delete it. */
@RunWith(RobolectricTestRunner.class)
public class ChainShopsTest {

	@Test
	public void openEditDeleteShop() throws Exception {
		final StubServer server = AppTestSupport.server();
		// restore runs in the finally block, so the snapshot of these four tables is put back
		// whatever happens in between.
		Runnable restore = ChainTests.snapshot(server, "DT_MerchantStore", "DT_MerchantUser", "SV_UserPriv", "SV_BranchLimit");
		try {
			Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			final Main main = AppTestSupport.openModule(index, R.id.index_chain);

			// the overview: the "new shop" tile and the merchant's shop
			final GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.mPullToRefreshGridView)).getRefreshableView();
			// The grid fills asynchronously, so at least two items means the tile and at least one
			// shop have loaded. until returns a boolean rather than throwing, hence the assertTrue
			// around it.
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return grid.getAdapter().getCount() >= 2;
				}
			}));
			// Item 0 is clicked as the new-shop tile. The started intent is peeked and kept as
			// request, so the window's result can later be delivered to Main against it.
			grid.getAdapter().getView(0, null, grid).findViewById(R.id.shops_overview_item_linearlayout).performClick();
			Intent request = AppTestSupport.peekStarted();
			ActivityController<WindowActivity> c = AppTestSupport.controller(WindowActivity.class);
			WindowActivity w = c.get();
			// the ？ beside 允许调拨 shows what the transfer allowance does
			w.findViewById(R.id.tv_show_ask).performClick();
			assertTrue(AppTestSupport.texts(AppTestSupport.popupView()).contains("默认调拨商品数"));

			// a login account that is no mobile number is refused before anything is sent
			fill(w, "Shop Two", "1390", "123456", "Li Si");
			w.onConfirmClick();
			assertTrue(AppTestSupport.promptText().contains("请输入正确的手机号码"));
			ChainTests.clickPrompt(R.id.prompt_sure);
			int stores = server.data().table("DT_MerchantStore").size();

			// With an 11-digit account the form passes, a confirmation prompt follows, and the
			// window finishes once the server accepts. The assert message is the prompt text, so a
			// refusal shows its reason.
			fill(w, "Shop Two", "13900000011", "123456", "Li Si");
			w.onConfirmClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(AppTestSupport.promptText(), ChainTests.finished(w));
			// Exactly one store row is added, and the manager's login row points at the new store
			// through its ms_id.
			assertEquals(stores + 1, server.data().table("DT_MerchantStore").size());
			final JSONObject shop = server.data().first("DT_MerchantStore", "ms_storename", "Shop Two");
			assertEquals("13900000011", shop.getString("ms_mobile"));
			assertNotNull(server.data().first("DT_MerchantUser", "mu_user", "13900000011", "mu_storeid", shop.getInt("ms_id")));

			// back in the overview, which loads the shops again
			shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
			// the system destroys the finished window, which frees WindowActivity's page lock for the next one
			c.pause().stop().destroy();
			// The overview reloads only after the result arrives, so the new name appears once
			// that load completes.
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return ChainTests.itemsText(grid).contains("Shop Two");
				}
			}));

			// the shop list: edit the new shop's name
			AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_newshop);
			final ListView list = ((PullToRefreshListView) main.findViewById(R.id.mPullToRefreshListView)).getRefreshableView();
			// shops counts the valid stores of merchant 10001 on the server, which the list must
			// match once loaded. The adapter can still be null right after the menu switch, hence
			// the null check.
			final int shops = server.data().select("DT_MerchantStore", "ms_merchantid", 10001, "ms_valid", 1).size();
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter() != null && list.getAdapter().getCount() == shops;
				}
			}));
			// Scans rows from the top until one shows the new shop's name. row is reused below for
			// the delete button.
			int row = 0;
			while (!AppTestSupport.texts(list.getAdapter().getView(row, null, list)).contains("Shop Two")) {
				row++;
			}
			list.getAdapter().getView(row, null, list).findViewById(R.id.shops_new_tv_shop_edit).performClick();
			WindowActivity edit = AppTestSupport.follow(WindowActivity.class);
			// 重置密码 asked for and cancelled: saving the edit leaves the manager's password as it was
			String password = server.data().first("DT_MerchantUser", "mu_user", "13900000011").getString("mu_password");
			edit.findViewById(R.id.btn_reset_pwd).performClick();
			ChainTests.clickPrompt(R.id.prompt_close);
			((EditText) edit.findViewById(R.id.edt_store_name)).setText("Shop Two East");
			edit.onConfirmClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(AppTestSupport.promptText(), ChainTests.finished(edit));
			assertEquals("Shop Two East", server.data().first("DT_MerchantStore", "ms_id", shop.getInt("ms_id")).getString("ms_storename"));
			assertEquals(password, server.data().first("DT_MerchantUser", "mu_user", "13900000011").getString("mu_password"));

			// delete it: the shop and its manager's account are closed
			list.getAdapter().getView(row, null, list).findViewById(R.id.shops_new_item_lv_delete).performClick();
			// After confirming, the list must drop exactly one row. On the server both rows stay,
			// with their valid flags set to 0.
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter().getCount() == shops - 1;
				}
			}));
			assertEquals(0, server.data().first("DT_MerchantStore", "ms_id", shop.getInt("ms_id")).getInt("ms_valid"));
			assertEquals(0, server.data().first("DT_MerchantUser", "mu_user", "13900000011").getInt("mu_valid"));
		} finally {
			restore.run();
		}
	}

	/**
	 * Fills the four fields of the shop window without confirming, so the caller checks the
	 * outcome of each attempt.
	 */
	private static void fill(WindowActivity w, String name, String account, String password, String keeper) {
		((EditText) w.findViewById(R.id.edt_store_name)).setText(name);
		((EditText) w.findViewById(R.id.edt_login_account)).setText(account);
		((EditText) w.findViewById(R.id.edt_login_password)).setText(password);
		((EditText) w.findViewById(R.id.edt_shopkeeper_name)).setText(keeper);
	}
}

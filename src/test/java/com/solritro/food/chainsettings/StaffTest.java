/*
 * Exercises staff and post management against the stub server. The tests cover adding a post and a
 * staff member from the chain module's staff list and then renaming that member, and the
 * StaffIncrease form in both its edit and add modes. They also cover a post added while the static
 * StaffNew1.storeId names another shop, and the StaffManage fragment opening the tapped row's
 * form. Tests that change server tables snapshot them with ChainTests.snapshot and restore them in
 * finally; the StaffIncrease test instead copies the cashier row and writes its columns back. The
 * local helper reads one value from the app's SQLite database and then calls
 * DatabaseManager.dbDestory, and header returns the form view at position 0 of the window's
 * expandable list.
 */
package com.solritro.food.chainsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.StaffManage;
import com.solritro.food.pages.StaffNew1;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.LSToast;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.DataStore;
import stubserver.StubServer;

/** J33: staff and posts: list a shop's staff, add one with a new post, edit them. */
@RunWith(RobolectricTestRunner.class)
public class StaffTest {

	@Test
	public void addPostAndStaffThenEdit() throws Exception {
		final StubServer server = AppTestSupport.server();
		// The test adds a user, that user's privilege rows and a post, so these three tables are
		// snapshotted before any change.
		Runnable restore = ChainTests.snapshot(server, "DT_MerchantUser", "SV_UserPriv", "DT_RolesConfig");
		try {
			Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			final Main main = AppTestSupport.openModule(index, R.id.index_chain);
			AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_chainstaff);

			// the login shop's staff: its valid accounts
			final int staffCount = server.data().select("DT_MerchantUser", "mu_storeid", 101, "mu_valid", 1).size();
			// The list sits inside a PullToRefreshListView; getRefreshableView returns the
			// ListView whose adapter is counted.
			final ListView list = ((PullToRefreshListView) main.findViewById(R.id.staff_PullToRefreshListView)).getRefreshableView();
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return list.getAdapter() != null && list.getAdapter().getCount() == staffCount;
				}
			}));

			main.findViewById(R.id.staff_newStaff).performClick();
			// The intent that started the form is kept so its result can be handed back to main
			// once the form finishes.
			Intent request = AppTestSupport.peekStarted();
			final WindowActivity w = AppTestSupport.follow(WindowActivity.class);
			// The form's fields live in the list's header view. The confirm password is set to
			// differ from the password on purpose, so that the later refusal can be checked.
			View head = header(w);
			((EditText) head.findViewById(R.id.staffNew_login_name)).setText("13900000021");
			((EditText) head.findViewById(R.id.staffNew_login_pass)).setText("123456");
			((EditText) head.findViewById(R.id.staffNew_login_pass_confirm)).setText("654321");
			((EditText) head.findViewById(R.id.staffNew_name)).setText("Wang Wu");

			// the post: a new one, added on the server, then picked
			AppTestSupport.idle(1100);
			// Opening the post field opens the post picker inside the same window.
			head.findViewById(R.id.staffNew_post).performClick();
			AppTestSupport.idle();
			final ListView posts = (ListView) w.findViewById(R.id.selectPosts_list);
			// The picker lists merchant 10001's valid posts of both shop 101 and shop 0, so both
			// counts are added. For example, three of one and two of the other give five rows.
			final int roles = server.data().select("DT_RolesConfig", "rc_merchantid", 10001, "rc_storeid", 101, "rc_valid", 1).size()
					+ server.data().select("DT_RolesConfig", "rc_merchantid", 10001, "rc_storeid", 0, "rc_valid", 1).size();
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return posts.getAdapter().getCount() == roles;
				}
			}));
			((EditText) w.findViewById(R.id.selectPosts_name)).setText("Baker");
			// Adds the typed post Baker on the server; the prompt's sure button confirms it.
			w.findViewById(R.id.selectPosts_new).performClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return posts.getAdapter().getCount() == roles + 1;
				}
			}));
			assertNotNull(server.data().first("DT_RolesConfig", "rc_role", "Baker"));
			// The new post is either the first row or the last one, at index roles out of roles +
			// 1 rows, so row 0 is checked first.
			int row = AppTestSupport.texts(posts.getAdapter().getView(0, null, posts)).contains("Baker") ? 0 : roles;
			((View) posts.getAdapter().getView(row, null, posts).findViewById(R.id.selectShops_item_radio).getParent()).performClick();
			w.onFinishClick();
			AppTestSupport.idle(1100);
			// Finishing the picker writes the chosen post's name into the form's post field.
			assertEquals("Baker", ((EditText) head.findViewById(R.id.staffNew_post)).getText().toString());
			// opened again, the picker has the form's post ticked: finishing keeps it
			head.findViewById(R.id.staffNew_post).performClick();
			// again != posts ensures the reopened picker built a new list rather than the test
			// reading the old one.
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					ListView again = (ListView) w.findViewById(R.id.selectPosts_list);
					return again != null && again != posts && again.getAdapter().getCount() == roles + 1;
				}
			}));
			w.onFinishClick();
			// Finishing with the already ticked post raises no prompt, so promptText is empty.
			assertEquals("", AppTestSupport.promptText());
			AppTestSupport.idle(1100);

			// a password confirmed wrongly is refused; then the account is added
			w.onFinishClick();
			assertTrue(AppTestSupport.promptText().contains("确认密码不正确"));
			ChainTests.clickPrompt(R.id.prompt_sure);
			((EditText) head.findViewById(R.id.staffNew_login_pass_confirm)).setText("123456");
			w.onFinishClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			// ChainTests.finished(w) must report the form closed after the confirmed save; the
			// prompt's text is the failure message otherwise.
			assertTrue(AppTestSupport.promptText(), ChainTests.finished(w));
			JSONObject staff = server.data().first("DT_MerchantUser", "mu_user", "13900000021", "mu_valid", 1);
			assertEquals("Wang Wu", staff.getString("mu_contact"));
			assertEquals("Baker", staff.getString("mu_post"));
			assertEquals(101, staff.getInt("mu_storeid"));
			// Adding the account also writes privilege rows for it in SV_UserPriv.
			assertTrue(server.data().select("SV_UserPriv", "pu_user", "13900000021").size() > 0);
			// Robolectric does not deliver the form's result to main by itself. receiveResult
			// hands over the result code and intent, and the list then reloads with one more row.
			shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
			AppTestSupport.idle();
			assertEquals(staffCount + 1, list.getAdapter().getCount());

			// edit the new account's name
			int mine = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (AppTestSupport.texts(list.getAdapter().getView(i, null, list)).contains("13900000021")) {
					mine = i;
				}
			}
			list.getAdapter().getView(mine, null, list).findViewById(R.id.staff_tv_show_staff_info).performClick();
			final WindowActivity edit = AppTestSupport.follow(WindowActivity.class);
			final View editHead = header(edit);
			// The edit form loads the account asynchronously, so the test polls until the name
			// field shows the saved name before changing it.
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return ((EditText) editHead.findViewById(R.id.staffNew_name)).getText().toString().equals("Wang Wu");
				}
			}));
			((EditText) editHead.findViewById(R.id.staffNew_name)).setText("Wang Liu");
			edit.onFinishClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(AppTestSupport.promptText(), ChainTests.finished(edit));
			// The rename reaches the server row's mu_contact.
			assertEquals("Wang Liu", server.data().first("DT_MerchantUser", "mu_user", "13900000021").getString("mu_contact"));
		} finally {
			restore.run();
		}
	}

	@Test
	public void addAndEditStaffInStaffIncrease() throws Exception {
		final StubServer server = AppTestSupport.server();
		// cashier is the row as the server's data returns it. It is read again in the poll below
		// without a new lookup, and the finally block writes saved's columns back into it.
		final JSONObject cashier = AppTestSupport.server().data().first("DT_MerchantUser", "mu_user", AppTestSupport.CASHIER);
		// saved is a separate copy, made by parsing cashier's JSON text, so the later checks and
		// the restore have the values from before the test.
		final JSONObject saved = new JSONObject(cashier.toString());
		try {
			final Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			// the staff form in its edit mode: the account under the window's "phone" extra
			Intent it = new Intent(RuntimeEnvironment.getApplication(), WindowActivity.class);
			it.putExtra(WindowActivity.CLASS_KEY, "StaffIncrease");
			it.putExtra("phone", AppTestSupport.CASHIER);
			WindowActivity w = Robolectric.buildActivity(WindowActivity.class, it).setup().get();
			AppTestSupport.idle(1100);
			assertEquals(saved.getString("mu_contact"), ((TextView) w.findViewById(R.id.staff_increase_name)).getText().toString());

			// the server out of reach: the form says so (the app's first toast, made on the UI thread)
			ReflectionHelpers.setStaticField(LSToast.class, "mToast", null);
			// The server is stopped inside try and restarted in finally, so later steps and tests
			// have it back even if the toast never comes.
			AppTestSupport.stopServer();
			try {
				w.onConfirmClick();
				assertTrue(ChainTests.until(new Callable<Boolean>() {
					public Boolean call() {
						return AppTestSupport.toastText().contains("连接服务器失败");
					}
				}));
			} finally {
				AppTestSupport.restartServer();
			}

			// a new password: kept here as the server keeps it, the hash the login compares
			((TextView) w.findViewById(R.id.staff_increase_pass)).setText("654321");
			((TextView) w.findViewById(R.id.staff_incrase_confirmpass)).setText("654321");
			w.onConfirmClick();
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					// Both conditions must hold: the cashier's hash on the server has changed from
					// the saved one, and the local mu_password now equals it.
					String hash = cashier.optString("mu_password");
					return !hash.equals(saved.optString("mu_password")) && hash.equals(localPassword(index, AppTestSupport.CASHIER));
				}
			}));

			// a new staff member, in the form's add mode: kept here under the id and hash the server answers
			w = Robolectric.buildActivity(WindowActivity.class, new Intent(index, WindowActivity.class).putExtra(WindowActivity.CLASS_KEY, "StaffIncrease")).setup().get();
			((TextView) w.findViewById(R.id.staff_increase_phone)).setText("13800000077");
			((TextView) w.findViewById(R.id.staff_increase_name)).setText("小陈");
			((TextView) w.findViewById(R.id.staff_increase_post)).setText("收银员");
			((TextView) w.findViewById(R.id.staff_increase_pass)).setText("777777");
			((TextView) w.findViewById(R.id.staff_incrase_confirmpass)).setText("777777");
			w.onConfirmClick();
			// The poll waits until the server has the new user and the local row holds the same
			// password hash that the server stored.
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					JSONObject added = server.data().first("DT_MerchantUser", "mu_user", "13800000077");
					return added != null && added.optString("mu_password").equals(localPassword(index, "13800000077"));
				}
			}));
		} finally {
			// Removes the added user from the server, then puts each of the cashier's saved
			// columns back with DataStore.put.
			server.data().table("DT_MerchantUser").remove(server.data().first("DT_MerchantUser", "mu_user", "13800000077"));
			for (Iterator<String> k = saved.keys(); k.hasNext();) {
				String col = k.next();
				DataStore.put(cashier, col, saved.get(col));
			}
		}
	}

	@Test
	public void postAddedForAnotherShop() throws Exception {
		final StubServer server = AppTestSupport.server();
		Runnable restore = ChainTests.snapshot(server, "DT_RolesConfig");
		try {
			final Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			// the staff form of shop 102, not the login's 101: a post added there is the shop's here too
			StaffNew1.storeId = 102;
			WindowActivity w = AppTestSupport.openWindow("StaffNew1", null);
			AppTestSupport.idle(1100);
			header(w).findViewById(R.id.staffNew_post).performClick();
			AppTestSupport.idle();
			((EditText) w.findViewById(R.id.selectPosts_name)).setText("Fryer");
			w.findViewById(R.id.selectPosts_new).performClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					// local returns null until the app has written the Fryer row locally, so
					// polling on it waits for the sync.
					return local(index, "SELECT rc_storeid FROM DT_RolesConfig WHERE rc_role = ?", "Fryer") != null;
				}
			}));
			// The server row carries shop 102 as an int. The local check at the next line compares
			// the text "102", because local reads the column with Cursor.getString.
			assertEquals(102, server.data().first("DT_RolesConfig", "rc_role", "Fryer").getInt("rc_storeid"));
			assertEquals("102", local(index, "SELECT rc_storeid FROM DT_RolesConfig WHERE rc_role = ?", "Fryer"));
		} finally {
			StaffNew1.storeId = 0;
			restore.run();
		}
	}

	@Test
	public void staffManageEditsTheTappedRow() throws Exception {
		AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity hosts the StaffManage fragment, and commitNow attaches it at once so
		// its list view exists right after.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, new StaffManage()).commitNow();
		ListView lv = (ListView) a.findViewById(R.id.staff_listview);
		int row = 0;
		// The loop walks rows until one shows the cashier's login; the seed data is expected to
		// contain it.
		while (!AppTestSupport.texts(lv.getAdapter().getView(row, null, lv)).contains(AppTestSupport.CASHIER)) {
			row++;
		}
		// the cashier's row opens the cashier's edit form, which reads the database the list has let go
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.staff_lv_number).performClick();
		WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		AppTestSupport.idle(1100);
		// The edit form's name must match the cashier's mu_contact on the server, showing it
		// opened the tapped row's account.
		assertEquals(AppTestSupport.server().data().first("DT_MerchantUser", "mu_user", AppTestSupport.CASHIER).getString("mu_contact"),
				((TextView) w.findViewById(R.id.staff_increase_name)).getText().toString());
	}

	private static String localPassword(Index index, String user) {
		// Reads the app's local copy of the user's password hash.
		return local(index, "SELECT mu_password FROM DT_MerchantUser WHERE mu_user = ?", user);
	}

	private static String local(Index index, String sql, String arg) {
		// The single argument is bound to the query's ? placeholder.
		Cursor c = DatabaseManager.getInstance(index).getDb().rawQuery(sql, new String[] { arg });
		// Returns the first column of the first row, or null when no row matches.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		// Each call ends by releasing the database through dbDestory, so every read opens it again
		// through getInstance.
		DatabaseManager.dbDestory();
		return v;
	}

	/** The staff form: the header of the window's rights list. */
	private static View header(WindowActivity w) {
		// Position 0 of the expandable list's adapter is the form's header, which holds the login,
		// password, name and post fields.
		ExpandableListView l = (ExpandableListView) w.findViewById(R.id.expandableListView);
		return l.getAdapter().getView(0, null, l);
	}
}

/*
 * Tests logging in through the login screen against the stub server. A good login is checked
 * through the stored login info, the server actions called, and local table counts that equal the
 * server's valid rows. A pushed notice then logs the user out, and a second login checks that the
 * loading screen keeps a single download receiver after a pause and resume. The other tests refuse
 * a login in different ways: a wrong password, an empty name that never reaches the server, a
 * stopped server, and a folder where the database file belongs. setUp resets the server before
 * each test.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.solritro.food.AppTestSupport;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LodingDataActivity;
import com.solritro.food.pages.Login;
import com.solritro.food.pages.LogoutTipsWindow;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.DownLoadDataService;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.DataStore;
import stubserver.StubServer;

/** J2: log in as an employee (server check, device id, first download into the local database); log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTestSupport.reset();
	}

	@Test
	public void ownerLogsInWithDataDownloadedAndIsLoggedOutByThePushedNotice() {
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);

		assertTrue(UserAuth.validLogin());
		Bundle info = UserAuth.getLoginInfo();
		assertEquals(1, info.getInt("usertype"));
		assertEquals("美味小吃天河店", info.getString("storename"));
		assertFalse(info.getString("deviceid").isEmpty());
		// actLog holds the action names the server handled; containsAll ignores their order.
		assertTrue(mServer.actLog().containsAll(Arrays.asList("loginByEmployee", "getEquId", "iniDataDowanLoad")));
		// the first download stored the store's valid staff, the data download its products
		assertEquals(valid("DT_MerchantUser"), count(index, "DT_MerchantUser"));
		assertEquals(valid("DT_ProductDetail"), count(index, "DT_ProductDetail"));

		// The pushed notice names merchant 10001 and store 101, the seeded store the owner is
		// logged into.
		AppTestSupport.push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"30001231\",\"USER\":\"13800000001\"}");
		LogoutTipsWindow tips = AppTestSupport.follow(LogoutTipsWindow.class);
		tips.findViewById(R.id.logoutTipsWindow_logout).performClick();
		assertFalse(UserAuth.validLogin());
		Login login = AppTestSupport.follow(Login.class);

		// logged in again, the screen goes off and on while the data downloads: the loading screen
		// still listens once for the download's end, so its clean-up runs and Index opens once
		AppTestSupport.idle(600);
		AppTestSupport.typeAndSubmit(login, AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		ActivityController<LodingDataActivity> loading = AppTestSupport.controller(LodingDataActivity.class);
		loading.pause().resume();
		// After pause and resume there must be exactly one receiver for the download's end action,
		// not a second one added on resume.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownLoadDataService.ACTION_NAME)).size());
		loading.pause().stop().destroy();
	}

	@Test
	public void wrongPasswordIsRefusedByTheServer() {
		Login login = AppTestSupport.loginScreen();
		AppTestSupport.typeAndSubmit(login, AppTestSupport.OWNER, "999999");
		assertTrue(AppTestSupport.waitFor(promptShows("密码错误")));
		assertTrue(mServer.actLog().contains("loginByEmployee"));
		assertFalse(UserAuth.validLogin());
		assertNull(AppTestSupport.peekStarted());
	}

	@Test
	public void emptyUserNameIsRefusedBeforeAskingTheServer() {
		Login login = AppTestSupport.loginScreen();
		// The action count is taken before submitting; an unchanged count afterwards shows no
		// request was sent.
		int asked = mServer.actLog().size();
		AppTestSupport.typeAndSubmit(login, "", AppTestSupport.OWNER_PASS);
		assertTrue(AppTestSupport.promptText().contains("登录账号不能为空"));
		assertEquals(asked, mServer.actLog().size());
	}

	@Test
	public void unreachableServerLeavesTheUserOnLogin() {
		Login login = AppTestSupport.loginScreen();
		// The server is restarted in finally so later tests find it running even when the wait
		// fails.
		AppTestSupport.stopServer();
		try {
			AppTestSupport.typeAndSubmit(login, AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			// the tip window (titled 提示) replaces the "logging in" overlay
			assertTrue(AppTestSupport.waitFor(promptShows("提示")));
		} finally {
			AppTestSupport.restartServer();
		}
		assertFalse(UserAuth.validLogin());
		assertNull(AppTestSupport.peekStarted());
	}

	@Test
	public void unopenableLocalDatabaseFailsTheLogin() {
		Login login = AppTestSupport.loginScreen();
		// a folder where the database file belongs: it cannot be opened
		assertTrue(new File(DatabaseHelper.getDbPath() + DatabaseHelper.getDbName()).mkdirs());
		AppTestSupport.typeAndSubmit(login, AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		assertTrue(AppTestSupport.waitFor(promptShows("连接服务器失败")));
		assertFalse(UserAuth.validLogin());
	}

	private static Callable<Boolean> promptShows(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains(text);
			}
		};
	}

	/** The server's valid rows of the table for store 101. */
	private int valid(String table) {
		int n = 0;
		for (JSONObject row : mServer.data().forStore(table, 10001, 101)) {
			// Counts the rows whose valid column holds 1.
			if (DataStore.num(row, DataStore.column(row, "_valid")) == 1) {
				n++;
			}
		}
		return n;
	}

	private static int count(Index index, String table) {
		SQLiteDatabase db = DatabaseManager.getInstance(index).getDb();
		// The table name is joined into the SQL, which is fine here because callers pass fixed
		// names.
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		// The database is released after each count, since count is called twice in a row.
		DatabaseManager.dbDestory();
		return n;
	}
}

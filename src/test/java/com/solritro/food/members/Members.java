package com.solritro.food.members;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.PrinterSalesTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;

import ObmeRio.USBOperator;
import stubserver.DataStore;

/** Steps the member tests share: the member module from the home menu, lists, prompts, the server's rows. */
final class Members {

	/**
	 * The merchant id used in server lookups and in the requests the tests post.
	 */
	static final int M = 10001;
	/** The server tables the member tests change; each test puts them back as they were. */
	static final String[] TABLES = {"DT_MerchantMember", "DT_MemberType", "SV_MemberAccount", "SV_MemberRecharge",
			"DT_ProductSellOrder", "DT_ProductSellOrderDetail"};

	private Members() {
	}

	/**
	 * Each row is copied, so later changes to the store's objects leave the snapshot as it was.
	 */
	static Map<String, List<JSONObject>> save() {
		DataStore d = AppTestSupport.server().data();
		Map<String, List<JSONObject>> saved = new HashMap<String, List<JSONObject>>();
		// The store's lock is held while every table is read.
		synchronized (d) {
			for (String t : TABLES) {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject r : d.table(t)) {
					rows.add(DataStore.copy(r));
				}
				saved.put(t, rows);
			}
		}
		return saved;
	}

	static void restore(Map<String, List<JSONObject>> saved) {
		// a prompt a failed test left open would keep the next test's prompts from showing
		try {
			// Clears the static mPrompt by reflection; the field name must match Prompt's.
			java.lang.reflect.Field f = com.solritro.food.pages.lib.Prompt.class.getDeclaredField("mPrompt");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		DataStore d = AppTestSupport.server().data();
		synchronized (d) {
			for (String t : TABLES) {
				// Every table in TABLES is emptied and refilled from a snapshot that save() made
				// of the same list.
				d.table(t).clear();
				d.table(t).addAll(saved.get(t));
			}
		}
	}

	/** A test rule that saves the member tables before each test and restores them after it. */
	static TestRule keepTables() {
		// after() runs even when the test fails, so the tables are always restored.
		return new ExternalResource() {
			private Map<String, List<JSONObject>> saved;

			@Override
			protected void before() {
				saved = save();
			}

			@Override
			protected void after() {
				restore(saved);
			}
		};
	}

	/** Logs in as the owner and opens the home menu's "member" module (Main with the member menu). */
	static Main memberModule() {
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		return AppTestSupport.openModule(index, R.id.index_member);
	}

	static JSONObject member(String cardno) {
		return AppTestSupport.server().data().first("DT_MerchantMember", "mm_merchantid", M, "mm_cardno", cardno);
	}

	/** The acts the stub server has received since it had received mark of them. */
	static List<String> actsSince(int mark) {
		List<String> log = AppTestSupport.server().actLog();
		// min keeps subList valid if the log is shorter than mark, which then gives an empty list.
		return log.subList(Math.min(mark, log.size()), log.size());
	}


	/** The USB receipt printer is the one the printer settings name; its port is emptied. */
	static void usbPrinter() {
		PrinterSalesTicket.setPrinterInfo(RuntimeEnvironment.getApplication(), new String[]{"pos58a printer", "USB"});
		USBOperator.clearReceived();
	}

	/** What the USB printer received (GB2312 text). */
	static String printed() throws Exception {
		// The receipt bytes are read as GB2312 so Chinese text can be matched.
		return new String(USBOperator.getReceived(), "gb2312");
	}

	static View row(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// Passing no view to reuse makes the adapter build a fresh row on each call.
		return a.getView(position, null, list);
	}

	/** The texts of all the list's rows. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count(list); i++) {
			sb.append(AppTestSupport.texts(row(list, i)));
		}
		return sb.toString();
	}

	/** The rows of a table of the app's local database, read from its file past DatabaseManager (whose busy flag may be held). */
	static String localRows(String table) {
		// Read-only and outside DatabaseManager; the cursor and the database are closed on each
		// call.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseHelper.getDbPath() + DatabaseHelper.getDbName(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.query(table, null, null, null, null, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			sb.append(row).append('\n');
		}
		c.close();
		db.close();
		return sb.toString();
	}

	static int count(ListView list) {
		// Returns 0 before an adapter is set, so a wait can poll a list that has not loaded yet.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses the sure button of the prompt showing. */
	static void sure() {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The toast is put in the message, since it is often shown in place of the expected
		// prompt.
		assertTrue("no prompt; toast: " + AppTestSupport.toastText(), w != null && w.isShowing());
		w.getContentView().findViewById(R.id.prompt_sure).performClick();
		AppTestSupport.idle();
	}

	/** As AppTestSupport.waitFor, the clock moving on too (the screens start their work with delayed messages). */
	static void waitUntil(final Callable<Boolean> cond) {
		if (!AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Every poll moves the clock 50 ms so the screens' delayed messages run.
				AppTestSupport.idle(50);
				return cond.call();
			}
		})) {
			// The prompt, toast and full act log are given to show where the flow stopped.
			throw new AssertionError("timed out; prompt: " + AppTestSupport.promptText() + " toast: " + AppTestSupport.toastText()
					+ " acts: " + AppTestSupport.server().actLog());
		}
	}
}

/*
 * Walks one member-type scenario through the member module against the stub server. It lists the
 * two seeded types, adds a type after four entries are refused locally, edits its discount and
 * rebate, and deletes it with a long press. The form's result is handed back to main with
 * receiveResult, and the form's controller is then destroyed, so the list reloads after each step.
 * waitList wraps Members.waitUntil to add the list's rows and the local table to any time-out
 * message, and type and rowOf look up a type on the server or a row in the list.
 */
package com.solritro.food.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J29: the member types (MemberType, from the member menu) with their discounts: a new type
 * (MemberTypeSetting: addMemberType) where a level already taken, a discount over 100 and a
 * rebate or minimum spend that is no number are refused, its discount and rebate changed
 * (chgMemberType) and the type deleted (long press, chgMemberType with valid 0).
 */
@RunWith(RobolectricTestRunner.class)
public class MemberTypeTest {

	@Rule
	public final TestRule keptTables = Members.keepTables();

	@Test
	public void addEditDelete() throws Exception {
		// The seeded data gives two member types, one of which is 金卡会员 at 90%.
		final Main main = Members.memberModule();
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_menbership_type);
		final ListView list = (ListView) main.findViewById(R.id.membertype_list);
		waitList(list, new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});
		assertTrue(Members.rows(list), Members.rows(list).contains("金卡会员") && Members.rows(list).contains("90%"));

		// new type 钻石会员: level 2 is taken, 120 is no discount; level 3 at 85% is saved
		main.findViewById(R.id.membertype_new).performClick();
		// The starting intent is kept to hand the form's result back to main.
		Intent request = AppTestSupport.peekStarted();
		// The controller is kept so the form can be paused, stopped and destroyed once its result
		// is delivered.
		ActivityController<WindowActivity> c = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = c.get();
		((EditText) w.findViewById(R.id.basic_window_name)).setText("钻石会员");
		// The size of the action log is noted so that actsSince(mark) later covers only requests
		// made after this point.
		int mark = AppTestSupport.server().actLog().size();
		((EditText) w.findViewById(R.id.basicinfo_et_level)).setText("2");
		((EditText) w.findViewById(R.id.basicinfo_et_off)).setText("85");
		w.onFinishClick();
		AppTestSupport.idle();
		// Level 2 is already taken, so the save is refused with a toast.
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("该会员级别已存在"));
		((EditText) w.findViewById(R.id.basicinfo_et_level)).setText("3");
		((EditText) w.findViewById(R.id.basicinfo_et_off)).setText("120");
		w.onFinishClick();
		AppTestSupport.idle();
		// A discount of 120 is refused with a toast, since the allowed range is 1~100.
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("1~100"));
		// a rebate or a minimum spend that is only a decimal point is refused as well
		((EditText) w.findViewById(R.id.basicinfo_et_off)).setText("85");
		((EditText) w.findViewById(R.id.basicinfo_et_rebate)).setText(".");
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("请输入正确的返利"));
		((EditText) w.findViewById(R.id.basicinfo_et_rebate)).setText("");
		((EditText) w.findViewById(R.id.basicinfo_et_consumption)).setText(".");
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("请输入正确的最小消费"));
		// None of the four refusals sent addMemberType to the server.
		assertFalse(Members.actsSince(mark).contains("addMemberType"));
		((EditText) w.findViewById(R.id.basicinfo_et_consumption)).setText("");
		// With the minimum spend cleared as well, the save goes through and the form finishes.
		w.onFinishClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject type = type(3);
		assertEquals("钻石会员", type.getString("mt_name"));
		// The discount entered as 85 is stored on the server as 0.85.
		assertEquals(0.85, type.getDouble("mt_discount"), 0.001);
		shadowOf(main).receiveResult(request, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		c.pause().stop().destroy();
		waitList(list, new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 3;
			}
		});

		// its discount changed to 88% and its rebate to 5%
		rowOf(list, "钻石会员").findViewById(R.id.basic_item_layout).performClick();
		request = AppTestSupport.peekStarted();
		c = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity edit = c.get();
		// The edit form shows the stored 0.85 as "85".
		assertEquals("85", Members.text(edit, R.id.basicinfo_et_off));
		((EditText) edit.findViewById(R.id.basicinfo_et_off)).setText("88");
		((EditText) edit.findViewById(R.id.basicinfo_et_rebate)).setText("5");
		edit.onFinishClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// The entries 88 and 5 are stored as 0.88 and 0.05.
		assertEquals(0.88, type(3).getDouble("mt_discount"), 0.001);
		assertEquals(0.05, type(3).getDouble("mt_return"), 0.001);
		shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		c.pause().stop().destroy();
		waitList(list, new Callable<Boolean>() {
			public Boolean call() {
				return Members.rows(list).contains("88%");
			}
		});

		// deleted by a long press
		rowOf(list, "钻石会员").findViewById(R.id.basic_item_layout).performLongClick();
		// Confirms the deletion prompt.
		Members.sure();
		waitList(list, new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});
		// The deleted type's server row remains, with mt_valid set to 0; only the list drops it.
		assertEquals(0, type(3).getInt("mt_valid"));
	}

	/** As Members.waitUntil; a time-out tells too what the list and the local DT_MemberType hold. */
	private static void waitList(ListView list, Callable<Boolean> cond) {
		// A time-out is rethrown with the list's rows, the local DT_MemberType rows and
		// DatabaseManager.getIsCounter() added to the message.
		try {
			Members.waitUntil(cond);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; list: " + Members.rows(list) + "; local DT_MemberType: "
					+ Members.localRows("DT_MemberType") + "; database held: " + DatabaseManager.getIsCounter());
		}
	}

	private static JSONObject type(int level) {
		// Returns the first server row of merchant Members.M at that level, whatever its mt_valid,
		// so it still finds a deleted type.
		return AppTestSupport.server().data().first("DT_MemberType", "mt_merchantid", Members.M, "mt_level", level);
	}

	private static View rowOf(ListView list, String text) {
		// Returns the first row whose texts contain the given text. If none does, it fails with
		// the list's rows in the message.
		for (int i = 0; i < Members.count(list); i++) {
			View row = Members.row(list, i);
			if (AppTestSupport.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text + " in " + Members.rows(list));
	}
}

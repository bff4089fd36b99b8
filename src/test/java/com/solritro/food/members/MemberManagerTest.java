package com.solritro.food.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

/**
 * J28: the member list (MemberManager, from the home menu "member") and its search by name, a new
 * member (MemberOperate: addMember) with its type picked in MemberADDType and its birthday in the
 * date picker, a wrong mobile number refused, the age, period, style and colour picked after it
 * kept, the new member edited (chgMemberInfo), and the list filtered by type.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberManagerTest {

	/**
	 * Puts the member tables back after the test, so M0000003 and its edits never reach the other
	 * tests.
	 */
	@Rule
	public final TestRule keptTables = Members.keepTables();

	@Test
	public void listAddEdit() throws Exception {
		final Main main = Members.memberModule();
		// the menu offers the pages the app has (no 次数卡 or 余额支付 page: a tap left the last page)
		assertEquals("会员管理\n会员类型\n会员报表\n", AppTestSupport.texts(main.findViewById(R.id.LeftMenu_radiogroup)));
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.memberManager_PullToRefreshListView)).getRefreshableView();
		// The list fills after the screen's delayed start, so the two seeded members are awaited
		// rather than read at once.
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});
		assertTrue(Members.rows(list), Members.rows(list).contains("M0000002") && Members.rows(list).contains("普通会员"));
		// searched by name: 张三 alone; the search box emptied lists all again
		final EditText search = (EditText) main.findViewById(R.id.member_manager_phone_input);
		search.setText("张三");
		main.findViewById(R.id.member_manage_search).performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 1 && Members.rows(list).contains("M0000001");
			}
		});
		// The search box is only emptied, with no click on search: the list must come back to both
		// members from the text change alone.
		search.setText("");
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});

		// new member: type 金卡会员 picked from the member types
		main.findViewById(R.id.member_manager_add).performClick();
		// The started intent is kept so the window's result can be handed back to Main once the
		// window finishes.
		Intent addRequest = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> addWindow = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = addWindow.get();
		// The type list has 2 rows and row 1 is 金卡会员, which is saved as level 2.
		pick(w, R.id.member_add_type, 2, 1);
		assertEquals("金卡会员", Members.text(w, R.id.member_add_type));
		((EditText) w.findViewById(R.id.member_add_name)).setText("王五");
		((EditText) w.findViewById(R.id.member_add_card)).setText("M0000003");
		// birthday from the date picker (DatePickerFragments)
		w.findViewById(R.id.member_add_birth).performClick();
		AppTestSupport.idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so 4 is May: shown as 1990年05月12日 and stored as
		// 1990-05-12.
		picker.updateDate(1990, 4, 12);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("1990年05月12日", Members.text(w, R.id.member_add_birth));

		// a mobile number of 7 digits is refused before anything is sent
		int mark = AppTestSupport.server().actLog().size();
		((EditText) w.findViewById(R.id.member_add_phone)).setText("1390000");
		// Saved with a 7-digit mobile number: only a toast follows, and no addMember may reach the
		// server after mark.
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("请输入正确的手机号码"));
		assertFalse(Members.actsSince(mark).contains("addMember"));
		// the preferences picked after the refused save: age 20-40, period 一周, style 休闲, colour 蓝色
		w.findViewById(R.id.member_add_right).performClick();
		// Age list of 3 rows, row 1 being 20-40; the period list below has 7 rows, row 1 being 一周.
		pick(w, R.id.member_preference_age, 3, 1);
		pick(w, R.id.member_preference_scheul, 7, 1);
		((EditText) w.findViewById(R.id.member_preference_style)).setText("休闲");
		((EditText) w.findViewById(R.id.member_preference_color)).setText("蓝色");

		((EditText) w.findViewById(R.id.member_add_phone)).setText("13900000003");
		((android.widget.CheckBox) w.findViewById(R.id.member_window_checked)).setChecked(true);
		// Second save with 11 digits and the birthday reminder on; it asks for confirmation, which
		// sure() gives.
		w.onFinishClick();
		AppTestSupport.idle();
		Members.sure();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isFinishing();
			}
		});
		JSONObject added = Members.member("M0000003");
		assertEquals("王五", added.getString("mm_member"));
		assertEquals(2, added.getInt("mm_level"));
		assertEquals("1990-05-12", added.getString("mm_birthday"));
		String remark = added.getString("mm_remark");
		// The four preferences are not stored in fields of their own; all of them must appear in
		// mm_remark.
		assertTrue(remark, remark.contains("20-40") && remark.contains("一周") && remark.contains("休闲") && remark.contains("蓝色"));

		// back in the list: three members; the new one opened and renamed
		shadowOf(main).receiveResult(addRequest, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		// The window is destroyed only after Main has its result, which makes the list reload to
		// three.
		addWindow.pause().stop().destroy();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 3;
			}
		});
		// at stays -1 if no row shows M0000003; when several do, the last one wins.
		int at = -1;
		for (int i = 0; i < Members.count(list); i++) {
			if (AppTestSupport.texts(Members.row(list, i)).contains("M0000003")) {
				at = i;
			}
		}
		Members.row(list, at).performClick();
		final WindowActivity edit = AppTestSupport.follow(WindowActivity.class);
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.text(edit, R.id.member_add_name).equals("王五");
			}
		});
		// Editing must split mm_remark back into the four preference fields.
		assertEquals("20-40一周休闲蓝色", Members.text(edit, R.id.member_preference_age) + Members.text(edit, R.id.member_preference_scheul)
				+ Members.text(edit, R.id.member_preference_style) + Members.text(edit, R.id.member_preference_color));
		assertTrue(((android.widget.CheckBox) edit.findViewById(R.id.member_window_checked)).isChecked()); // 生日提醒 as saved
		((EditText) edit.findViewById(R.id.member_add_name)).setText("王五一");
		edit.onFinishClick();
		AppTestSupport.idle();
		Members.sure();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("王五一", Members.member("M0000003").getString("mm_member"));

		// the list filtered by type 金卡会员: M0000002 and the new member
		main.findViewById(R.id.memberList_filter_category).performClick();
		android.view.ViewGroup filter = (android.view.ViewGroup) AppTestSupport.popupView();
		android.view.View gold = null;
		// Child 0 of the popup is skipped; the type buttons are searched in the rows after it.
		for (int i = 1; i < filter.getChildCount(); i++) {
			android.view.ViewGroup item = (android.view.ViewGroup) filter.getChildAt(i);
			for (int j = 0; j < item.getChildCount(); j++) {
				if ("金卡会员".equals(((android.widget.Button) item.getChildAt(j)).getText().toString())) {
					gold = item.getChildAt(j);
				}
			}
		}
		// gold is still null if no button reads 金卡会员, and the test fails here.
		gold.performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Both M0000002 and the new member are 金卡会员, and M0000001 is not.
				return Members.count(list) == 2 && Members.rows(list).contains("M0000003") && !Members.rows(list).contains("M0000001");
			}
		});
	}

	/** Opens the pick page of the window's field id (a MemberTool list of rows rows), taps row at and goes back with it. */
	private static void pick(final WindowActivity w, int id, final int rows, int at) {
		AppTestSupport.idle(1100); // WindowActivity opens no other page within a second of its last
		w.findViewById(id).performClick();
		AppTestSupport.idle();
		// The pick page counts as loaded once its MemberTool list shows the expected number of
		// rows.
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView l = (ListView) w.findViewById(R.id.member_tool_listview);
				return l != null && Members.count(l) == rows;
			}
		});
		Members.row((ListView) w.findViewById(R.id.member_tool_listview), at).performClick();
		// Finishing the pick page carries the tapped row back into the field.
		w.onFinishClick();
		AppTestSupport.idle();
	}
}

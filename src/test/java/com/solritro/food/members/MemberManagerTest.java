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
 * J28: the member list (MemberManager, from the home menu "member"), a new member (MemberOperate:
 * addMember) with its type picked in MemberADDType and its birthday in the date picker, a wrong
 * mobile number refused, the new member edited (chgMemberInfo), and the list filtered by type.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberManagerTest {

	@Rule
	public final TestRule keptTables = Members.keepTables();

	@Test
	public void listAddEdit() throws Exception {
		final Main main = Members.memberModule();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.memberManager_PullToRefreshListView)).getRefreshableView();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2;
			}
		});
		assertTrue(Members.rows(list), Members.rows(list).contains("M0000002") && Members.rows(list).contains("普通会员"));

		// new member: type 金卡会员 picked from the member types
		main.findViewById(R.id.member_manager_add).performClick();
		Intent addRequest = AppTestSupport.peekStarted();
		ActivityController<WindowActivity> addWindow = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = addWindow.get();
		AppTestSupport.idle(1100); // WindowActivity opens no other page in its first second
		w.findViewById(R.id.member_add_type).performClick();
		AppTestSupport.idle();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView types = (ListView) w.findViewById(R.id.member_tool_listview);
				return types != null && Members.count(types) == 2;
			}
		});
		Members.row((ListView) w.findViewById(R.id.member_tool_listview), 1).performClick();
		w.onFinishClick();
		AppTestSupport.idle();
		assertEquals("金卡会员", Members.text(w, R.id.member_add_type));
		((EditText) w.findViewById(R.id.member_add_name)).setText("王五");
		((EditText) w.findViewById(R.id.member_add_card)).setText("M0000003");
		// birthday from the date picker (DatePickerFragments)
		w.findViewById(R.id.member_add_birth).performClick();
		AppTestSupport.idle();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 12);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertEquals("1990年05月12日", Members.text(w, R.id.member_add_birth));

		// a mobile number of 7 digits is refused before anything is sent
		int mark = AppTestSupport.server().actLog().size();
		((EditText) w.findViewById(R.id.member_add_phone)).setText("1390000");
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.toastText(), AppTestSupport.toastText().contains("请输入正确的手机号码"));
		assertFalse(Members.actsSince(mark).contains("addMember"));

		((EditText) w.findViewById(R.id.member_add_phone)).setText("13900000003");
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

		// back in the list: three members; the new one opened and renamed
		shadowOf(main).receiveResult(addRequest, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		addWindow.pause().stop().destroy();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 3;
			}
		});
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
		for (int i = 1; i < filter.getChildCount(); i++) {
			android.view.ViewGroup item = (android.view.ViewGroup) filter.getChildAt(i);
			for (int j = 0; j < item.getChildCount(); j++) {
				if ("金卡会员".equals(((android.widget.Button) item.getChildAt(j)).getText().toString())) {
					gold = item.getChildAt(j);
				}
			}
		}
		gold.performClick();
		Members.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Members.count(list) == 2 && Members.rows(list).contains("M0000003") && !Members.rows(list).contains("M0000001");
			}
		});
	}
}

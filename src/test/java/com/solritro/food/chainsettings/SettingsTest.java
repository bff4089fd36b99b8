/*
 * Drives the settings module through Robolectric against the shared stub server, which both tests
 * get from AppTestSupport.server(). The first test logs in as the owner and checks the store's
 * name and service date against the server's DT_MerchantStore row. It then walks the scale barcode
 * rule, the printer pages and the speech page in turn, checking what each one saves on the server,
 * in SharedPreferences or through PrinterSalesTicket. The second test saves a 乐刷 account, but only
 * after the server has refused a wrong app password and sent a code. The private pick helper works
 * the printer's choice pages for the first test.
 */
package com.solritro.food.chainsettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.lib.LeshouIntentService;
import com.solritro.food.pages.lib.PreferenceValues;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.sql.MerchantStore;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** J34: store information with its service period, system settings (scale barcode rule, printer, speech). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void storeInfoAndSystemSettings() throws Exception {
		final StubServer server = AppTestSupport.server();
		// The snapshot is taken before anything changes, and the restore runs in finally, so the
		// rule added later is removed from DT_StoreElebalance even when an assertion fails.
		Runnable restore = ChainTests.snapshot(server, "DT_StoreElebalance");
		try {
			// the shop's service period ends on the seed's ms_validdate (2099-12-31)
			JSONObject store = server.data().first("DT_MerchantStore", "ms_id", 101);
			Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			Main main = AppTestSupport.openModule(index, R.id.index_setting);
			assertEquals(store.getString("ms_storename"), ((TextView) main.findViewById(R.id.bi_name)).getText().toString());
			// Only the first ten characters of ms_validdate are compared, its yyyy-MM-dd part,
			// because bi_servicedate shows the date alone.
			assertEquals(store.getString("ms_validdate").substring(0, 10), ((TextView) main.findViewById(R.id.bi_servicedate)).getText().toString());

			// the scale's barcode rule: refused without a flag, then saved on the server and here
			AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_systemsetting);
			// the settings' entries are labelled
			assertTrue(AppTestSupport.texts(main.findViewById(R.id.main_RightMain)).contains("打印机设置\n乐刷设置\n前台运行设置\n语音播报设置"));
			// the message list hides the scale's panel, and 电子秤 shows it again
			main.findViewById(R.id.systemSetting_msglist).performClick();
			// The message list is opened first so that the panel is known to be hidden; the
			// VISIBLE check after the 电子秤 click then proves that click showed it.
			assertEquals(View.GONE, main.findViewById(R.id.syssetting_balanceSetting).getVisibility());
			main.findViewById(R.id.systemSetting_balance).performClick();
			assertEquals(View.VISIBLE, main.findViewById(R.id.syssetting_balanceSetting).getVisibility());
			AppTestSupport.idle(300);
			// its example button shows what the rule's letters stand for
			main.findViewById(R.id.syssetting_balanceSetting_example).performClick();
			assertTrue(AppTestSupport.texts(AppTestSupport.popupView()).contains("C 为校验位"));
			// Saving before any flag button is picked must raise the 请先选择标记位 prompt and save
			// nothing.
			main.findViewById(R.id.syssetting_balanceSetting_save).performClick();
			assertTrue(AppTestSupport.promptText().contains("请先选择标记位"));
			// The refusal prompt is dismissed so the next save's prompt can be answered on its
			// own.
			ChainTests.clickPrompt(R.id.prompt_sure);
			// Two counts are taken: the whole table, to check the server gains exactly one row,
			// and only the valid rules of store 101, because the list shows just those.
			int rules = server.data().table("DT_StoreElebalance").size();
			final int storeRules = server.data().select("DT_StoreElebalance", "se_storeid", 101, "se_valid", 1).size();
			// The f_20 button is the flag whose value the saved row carries, checked below as
			// se_preset "20"; r_8 is clicked along with it.
			main.findViewById(R.id.syssetting_balanceSetting_f_20).performClick();
			main.findViewById(R.id.syssetting_balanceSetting_r_8).performClick();
			main.findViewById(R.id.syssetting_balanceSetting_save).performClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			final ListView balances = (ListView) main.findViewById(R.id.syssetting_balanceSetting_list);
			// The list fills in asynchronously, so ChainTests.until polls for a count of
			// storeRules + 1; if it times out, the prompt's text becomes the failure message.
			assertTrue(AppTestSupport.promptText(), ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return balances.getAdapter() != null && balances.getAdapter().getCount() == storeRules + 1;
				}
			}));
			assertEquals(rules + 1, server.data().table("DT_StoreElebalance").size());
			assertNotNull(server.data().first("DT_StoreElebalance", "se_storeid", 101, "se_preset", "20"));

			// the printer: model and port picked in their pages, then saved for the receipt printer
			Context app = RuntimeEnvironment.getApplication();
			// Clearing the stored printer info makes the assertNull below prove that the refused
			// finish saved nothing.
			PrinterSalesTicket.setPrinterInfo(app, null);
			main.findViewById(R.id.systemSetting_printer).performClick();
			WindowActivity w = AppTestSupport.follow(WindowActivity.class);
			// With no model or port picked, finishing is refused and the window stays open.
			w.onFinishClick();
			assertFalse(w.isFinishing());
			assertNull(PrinterSalesTicket.getPrinterInfo(app));
			// Row 2 of the name list is the one expected to read "POS58A Printer", and row 0 of
			// the connect type list gives "USB", as the array check shows.
			pick(w, R.id.printerSetting_name, 2);
			pick(w, R.id.printerSetting_connectType, 0);
			assertEquals("POS58A Printer", ((TextView) w.findViewById(R.id.printerSetting_name)).getText().toString());
			w.onFinishClick();
			assertTrue(w.isFinishing());
			// getPrinterInfo returns the model and port as a two-element array in that order.
			assertArrayEquals(new String[] {"POS58A Printer", "USB"}, PrinterSalesTicket.getPrinterInfo(app));

			// speech after a sale: on
			main.findViewById(R.id.systemSetting_speak).performClick();
			WindowActivity speak = AppTestSupport.follow(WindowActivity.class);
			// Ticking foreground_yes and finishing stores "0" under MySetting in the
			// Leshou_Chain.SpeakStting preferences; the "" default makes a missing key fail the
			// check.
			speak.findViewById(R.id.speakSetting_foreground_yes).performClick();
			speak.onFinishClick();
			assertEquals("0", app.getSharedPreferences("Leshou_Chain.SpeakStting", Context.MODE_PRIVATE).getString("MySetting", ""));
		} finally {
			// Restores DT_StoreElebalance to its snapshot.
			restore.run();
		}
	}

	/** 乐刷后台配置: the app user's password is checked by the server, then a code is sent and the account saved. */
	@Test
	public void leshuaSetting() throws Exception {
		// Unlike the first test, this one takes no snapshot.
		StubServer server = AppTestSupport.server();
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Main main = AppTestSupport.openModule(index, R.id.index_setting);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_systemsetting);
		main.findViewById(R.id.systemSetting_leshua).performClick();
		WindowActivity w = AppTestSupport.follow(WindowActivity.class);
		((EditText) w.findViewById(R.id.leshuaSetting_lsalepass)).setText("000000");
		// With the wrong password "000000", the code request is refused by the server, and the
		// prompt reports the password error.
		w.findViewById(R.id.leshuaSetting_getcode).performClick();
		assertTrue(ChainTests.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("乐售密码验证失败：密码错误");
			}
		}));
		// Dismisses the password-error prompt before the correct password is tried.
		ChainTests.clickPrompt(R.id.prompt_sure);
		((EditText) w.findViewById(R.id.leshuaSetting_lsalepass)).setText(AppTestSupport.OWNER_PASS);
		// With the owner's real password, the code request runs through LeshouIntentService. The
		// test polls until AppTestSupport.runService returns a non-null result for it, then waits
		// for the 验证码已发送 toast.
		w.findViewById(R.id.leshuaSetting_getcode).performClick();
		assertTrue(ChainTests.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.runService(LeshouIntentService.class) != null;
			}
		}));
		assertTrue(ChainTests.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.toastText().contains("验证码已发送");
			}
		}));
		// The last row of SV_PayValidCode is taken as the code just sent, and its vc_code is typed
		// into the form.
		List<JSONObject> codes = server.data().table("SV_PayValidCode");
		((EditText) w.findViewById(R.id.leshuaSetting_code)).setText(codes.get(codes.size() - 1).getString("vc_code"));
		((EditText) w.findViewById(R.id.leshuaSetting_merchantid)).setText("8800123");
		((EditText) w.findViewById(R.id.leshuaSetting_user)).setText("meiwei");
		((EditText) w.findViewById(R.id.leshuaSetting_pass)).setText("ls1234");
		// Finishing saves the account. The merchant id then appears both in the local
		// DT_MerchantStore's ms_paymeshid and at the front of the preference account for merchant
		// 10001, shop 101.
		w.onFinishClick();
		assertTrue(AppTestSupport.toastText().contains("乐刷设置保存成功"));
		assertEquals("8800123", MerchantStore.query(DatabaseManager.getInstance(w).getDb()).get(0).getAsString("ms_paymeshid"));
		// The database opened through getInstance(w) for the query is released with dbDestory
		// before the preference is read, just as the local helper does after each read.
		DatabaseManager.dbDestory();
		assertTrue(PreferenceValues.getLeshuaAccount(w, 10001, 101).startsWith("8800123;"));
	}

	/** Opens a choice page of the printer settings, picks the row and hands it back. */
	private static void pick(WindowActivity w, int field, int row) {
		// The 1100 ms idles before and after the pick space each choice page's clicks apart from
		// the page change.
		AppTestSupport.idle(1100);
		w.findViewById(field).performClick();
		AppTestSupport.idle();
		ListView list = (ListView) w.findViewById(R.id.printerNames_list);
		// performItemClick needs a row view, so a fresh one is built from the adapter; row is
		// passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// onFinishClick on the choice page hands the picked row back to the printer page.
		w.onFinishClick();
		AppTestSupport.idle(1100);
	}
}

package com.solritro.food.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.PurchaseAppendDetail;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import stubserver.DataStore;

/**
 * J22, from the owner's purchase home (采购): a purchase of two products (one picked from the name tips,
 * one scanned by code with its attribute row; a count of 0 refused), its total, addRestock, then the
 * batch in the purchase history and its lines in the details; a history of 12 batches paged by pull-up.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@Test
	public void purchaseAndHistory() throws Exception {
		AppTestSupport.server();
		final Main main = AppTestSupport.openModule(AppTestSupport.purchaseHome(), R.id.index_purchase);
		final View page = Stock.rightPane(main, "Purchase");
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.purchase_buyno).getTag() != null;
			}
		}, "batch number");
		String buyno = (String) page.findViewById(R.id.purchase_buyno).getTag();

		addProduct(main, page, "1001", "鸡腿", "6.5", "0");
		assertTrue(AppTestSupport.promptText(), AppTestSupport.promptText().contains("请输入大于0的采购数量"));
		Stock.clickPrompt(R.id.prompt_sure);
		finish(main, "10");
		addProduct(main, page, "2001", null, "5", "20");
		// the scanned product's attribute (seed: 规格 中杯) in the rows above the form
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.texts(mWindow.get().findViewById(R.id.purchaseNew_setting)).equals("规格：中杯\n");
			}
		}, "attribute rows");
		finish(main, null);
		assertEquals("165.00", ((TextView) page.findViewById(R.id.purchase_totalfee)).getText().toString());

		final DataStore data = AppTestSupport.server().data();
		double before = data.first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1001", "wh_houseid", 2).getDouble("wh_amount");
		page.findViewById(R.id.purchase_finish).performClick();
		Stock.clickPrompt(R.id.prompt_sure);
		final String no = buyno;
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return data.select("SV_Restock", "pp_buyno", no).size() == 2;
			}
		}, "restock saved");
		List<JSONObject> lines = data.select("SV_Restock", "pp_buyno", buyno);
		assertEquals(10, lines.get(0).getDouble("pp_amount"), 0.001);
		// bought into the house the form chose (2)
		assertEquals(before + 10, data.first("DT_Warehouse", "wh_storeid", 101, "wh_prodcode", "1001", "wh_houseid", 2).getDouble("wh_amount"), 0.001);

		// the history lists the batch; its details list both lines
		// the offer to price the products (closing it ends the purchase: the total goes back to 0),
		// and a prompt that this login's downloads may show late
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				Stock.closePrompt();
				return ((TextView) page.findViewById(R.id.purchase_totalfee)).getText().toString().equals("0.00");
			}
		}, "purchase ended");
		for (int i = 0; i < 4; i++) {
			AppTestSupport.idle(500);
			Stock.closePrompt();
		}
		main.findViewById(R.id.purchaseTab_history).performClick();
		View history = Stock.rightPane(main, "PurchaseHistory");
		ListView list = ((PullToRefreshListView) history.findViewById(R.id.History_PullToRefreshListView)).getRefreshableView();
		Stock.rows(list, 1);
		View row = Stock.row(list, buyno);
		assertTrue(AppTestSupport.texts(row), AppTestSupport.texts(row).contains("165"));
		((View) row.findViewById(R.id.purchaseHistoryItemItem_addtime).getParent().getParent().getParent()).performClick();
		WindowActivity details = AppTestSupport.follow(WindowActivity.class);
		ListView detailList = ((PullToRefreshListView) details.findViewById(R.id.history_details_PullToRefreshListView)).getRefreshableView();
		Stock.rows(detailList, 2);
		assertTrue(AppTestSupport.texts(Stock.row(detailList, "1001")).contains("香酥炸鸡腿"));
	}

	/** 12 batches: the history lists the newest 10; a pull-up (page 1) adds the other 2, none twice. */
	@Test
	public void historyPullUp() throws Exception {
		List<JSONObject> restock = AppTestSupport.server().data().table("SV_Restock");
		restock.clear();
		try {
			for (int i = 1; i <= 12; i++) {
				restock.add(new JSONObject().put("pp_merchantid", Stock.M).put("pp_storeid", Stock.S).put("pp_buyno", "P" + (100 + i))
						.put("pp_amount", 1).put("pp_buyprice", 2).put("pp_addtime", "2026-01-05 10:00:00"));
			}
			Main main = AppTestSupport.openModule(AppTestSupport.purchaseHome(), R.id.index_purchase);
			Stock.rightPane(main, "Purchase");
			main.findViewById(R.id.purchaseTab_history).performClick();
			PullToRefreshListView pull = (PullToRefreshListView) Stock.rightPane(main, "PurchaseHistory").findViewById(R.id.History_PullToRefreshListView);
			ListView list = pull.getRefreshableView();
			Stock.rows(list, 10);
			pull.pullUpToRefresh();
			Stock.rows(list, 12);
			for (int i = 1; i <= 12; i++) {
				Stock.row(list, "P" + (100 + i));
			}
		} finally {
			restock.clear();
		}
	}

	/**
	 * A line of a fill order (PurchaseAppendDetail) rejected: a reason added in SelectRejestReason
	 * comes back to the line with an id of its own, not that of a preset reason (1, 2).
	 */
	@Test
	public void newRejectReason() throws Exception {
		AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		Bundle args = new Bundle();
		args.putString(PurchaseAppendDetail.PARAMS_ORDERID, "1");
		final WindowActivity w = AppTestSupport.openWindow("PurchaseAppendDetail", args);
		final ListView lines = (ListView) w.findViewById(R.id.purchaseAppendDetail_list);
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return lines.getAdapter() != null && lines.getAdapter().getCount() > 0;
			}
		}, "lines");
		AppTestSupport.idle(1000);
		View line = lines.getAdapter().getView(0, null, lines);
		((RadioButton) line.findViewById(R.id.purchaseAppendDetailItem_rejest)).setChecked(true);
		line.findViewById(R.id.purchaseAppendDetailItem_rejest_reason).performClick();
		AppTestSupport.idle();
		final ListView reasons = (ListView) w.findViewById(R.id.selectRejestReason_list);
		Stock.rows(reasons, 2);
		Stock.type(w.getWindow().getDecorView(), R.id.selectRejestReason_name, "包装破损");
		w.findViewById(R.id.selectRejestReason_new).performClick();
		Stock.clickPrompt(R.id.prompt_sure);
		Stock.rows(reasons, 3);
		((View) Stock.row(reasons, "包装破损").findViewById(R.id.selectRejestReasonItem_name).getParent()).performClick();
		w.onConfirmClick();
		AppTestSupport.idle(1000);
		List<ContentValues> mList = ReflectionHelpers.getField(w.getFragment("PurchaseAppendDetail"), "mList");
		ContentValues cv = mList.get(0);
		assertEquals("包装破损", cv.getAsString("pk_reason"));
		assertEquals(3, cv.getAsInteger("pk_reasonid").intValue());
	}

	private ActivityController<WindowActivity> mWindow;
	private Intent mRequest;

	/**
	 * Opens PurchaseNew, scans the code (or types part of the name and picks the product from the
	 * name tips) and types price and count; onFinishClick.
	 */
	private void addProduct(Main main, View page, final String code, String name, String price, String count) {
		page.findViewById(R.id.purchase_new).performClick();
		mRequest = AppTestSupport.peekStarted();
		mWindow = AppTestSupport.controller(WindowActivity.class);
		final WindowActivity w = mWindow.get();
		if (name == null) {
			Stock.type(w.getWindow().getDecorView(), R.id.purchaseNew_prodcode, code + "\n");
		} else {
			Stock.type(w.getWindow().getDecorView(), R.id.purchaseNew_prodname, name);
			Stock.until(new Callable<Boolean>() {
				public Boolean call() {
					return AppTestSupport.promptText().equals("香酥炸鸡腿\n");
				}
			}, "name tips");
			AppTestSupport.popupView().findViewById(R.id.text_v1).performClick();
		}
		Stock.until(new Callable<Boolean>() {
			public Boolean call() {
				return code.equals(w.findViewById(R.id.purchaseNew_prodcode).getTag());
			}
		}, "product " + code + " loaded");
		View form = ((ViewGroup) w.findViewById(R.id.purchaseNew_price)).getChildAt(0);
		Stock.type(form, R.id.purchaseNew_price, price);
		Stock.type(form, R.id.purchaseNew_count, count);
		w.onFinishClick();
	}

	/** Sets the count (when given), finishes the form and hands its result to Purchase. */
	private void finish(Main main, String count) {
		WindowActivity w = mWindow.get();
		if (count != null) {
			View form = ((ViewGroup) w.findViewById(R.id.purchaseNew_price)).getChildAt(0);
			Stock.type(form, R.id.purchaseNew_count, count);
			w.onFinishClick();
		}
		Stock.closed(mWindow);
		shadowOf(main).receiveResult(mRequest, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		AppTestSupport.idle();
	}
}

package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: choosing a product by the pinyin of its name (FilterProduct), from a new purchase order. */
@RunWith(RobolectricTestRunner.class)
public class FilterProductTest {

	@Test
	public void pinyinGroups() throws Exception {
		AppTestSupport.server();
		Products.login();
		WindowActivity w = AppTestSupport.openWindow("PurchaseNew", null);
		AppTestSupport.idle(1100);
		w.findViewById(R.id.purchaseNew_prodname_select).performClick();
		AppTestSupport.idle();
		final ExpandableListView list = (ExpandableListView) w.findViewById(R.id.filterProduct_list);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
			}
		}));
		// 鸡米花 J, 柠檬水果茶 N, 香酥炸鸡腿 X, 珍珠奶茶 Z: groups by the first letter, in order
		StringBuilder groups = new StringBuilder();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			groups.append(AppTestSupport.texts(list.getExpandableListAdapter().getGroupView(g, true, null, list)).trim());
		}
		// Group headers joined in order; J, N, X and Z must appear in that order, with other
		// letters or # allowed between them.
		assertTrue(groups.toString(), groups.toString().matches("[A-Z#]*J[A-Z#]*N[A-Z#]*X[A-Z#]*Z[A-Z#]*"));

		// nothing chosen is refused; then 鸡米花 goes back to the order
		w.onFinishClick();
		// Finishing with no product chosen is refused.
		assertTrue(AppTestSupport.promptText().contains("请先选择商品"));
		Products.clickPrompt(R.id.prompt_sure);
		// The index in the joined string equals the group index only while each header is a single
		// character.
		int j = groups.indexOf("J");
		View item = list.getExpandableListAdapter().getChildView(j, 0, false, null, list);
		assertEquals("鸡米花", AppTestSupport.texts(item).trim());
		((View) item.findViewById(R.id.listItemRadio_name).getParent()).performClick();
		AppTestSupport.idle(1100);
		w.onFinishClick();
		AppTestSupport.idle();
		assertTrue(AppTestSupport.texts(w.getWindow().getDecorView()).contains("1002"));
	}
}

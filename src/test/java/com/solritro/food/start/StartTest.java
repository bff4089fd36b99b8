package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.First;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.IndexDefault;
import com.solritro.food.pages.IndexDelivery;
import com.solritro.food.pages.IndexPurchase;
import com.solritro.food.pages.LeftMenuBarcode;
import com.solritro.food.pages.LeftMenuProduct;
import com.solritro.food.pages.Login;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.TitleBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: First opens Index with its title bar and the home menu of the user's type; the owner after
 * the manager on the same Index gets the purchase home, whose icons work.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void firstOpensIndexAndSendsALoggedOutUserToLogin() {
		First first = Robolectric.buildActivity(First.class).setup().get();
		Index index = AppTestSupport.follow(Index.class);
		// First closes once it has opened Index, so it does not stay under Index to open it again
		assertTrue(first.isFinishing());
		assertTrue(index.getFragmentManager().findFragmentById(R.id.index_titlebar) instanceof TitleBar);
		AppTestSupport.follow(Login.class);
	}

	@Test
	public void homeMenuFollowsTheEmployeesType() {
		Index cashier = AppTestSupport.login(AppTestSupport.CASHIER, AppTestSupport.CASHIER_PASS);
		assertTrue(cashier.getFragmentManager().findFragmentById(R.id.index_main) instanceof IndexDefault);
		// the title bar shows the operator without the first 7 digits
		assertEquals("0002", ((TextView) cashier.findViewById(R.id.TitleBar_caozuoyuan_enter)).getText().toString());

		Index delivery = AppTestSupport.login(AppTestSupport.DELIVERY, AppTestSupport.DELIVERY_PASS);
		assertTrue(delivery.getFragmentManager().findFragmentById(R.id.index_main) instanceof IndexDelivery);

		Index owner = AppTestSupport.purchaseHome();
		assertTrue(owner.getFragmentManager().findFragmentById(R.id.index_main) instanceof IndexPurchase);
		// 商品, an id the manager's menu had too; 条码 (采购 and 库存: the stock tests)
		assertTrue(leftMenu(AppTestSupport.openModule(owner, R.id.index_product)) instanceof LeftMenuProduct);
		assertTrue(leftMenu(AppTestSupport.openModule(owner, R.id.index_barcode)) instanceof LeftMenuBarcode);
	}

	private static Fragment leftMenu(Main main) {
		return main.getFragmentManager().findFragmentById(R.id.main_LeftMenu);
	}
}

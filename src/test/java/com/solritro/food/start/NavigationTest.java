/*
 * Checks how the app's screens are hosted. Index icons open Main, with a module's left menu in one
 * container and its chosen screen in the right pane. The title bar's pop-up menu opens screens in
 * WindowActivity, and WindowFrame shows the screen named by a class-key string extra. A
 * WindowActivity given a name that no screen has finishes at once. The containers are checked
 * through a small helper that looks up fragments by container id.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.AboutUs;
import com.solritro.food.pages.BasicInfoStore;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LeftMenuProduct;
import com.solritro.food.pages.LeftMenuSetting;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.PrinterSetting;
import com.solritro.food.pages.R;
import com.solritro.food.pages.ScannerSetting;
import com.solritro.food.pages.WindowActivity;
import com.solritro.food.pages.WindowFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J4: home-menu icons open Main with the module's left menu; menu items fill the right pane; WindowActivity hosts pop-up screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	@Test
	public void menusOpenTheirScreens() {
		Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);

		Main setting = AppTestSupport.openModule(index, R.id.index_setting);
		// The setting module's left menu must sit in main_LeftMenu.
		assertTrue(fragment(setting, R.id.main_LeftMenu) instanceof LeftMenuSetting);
		// the first item the owner may use is checked: store information
		assertTrue(fragment(setting, R.id.main_RightMain) instanceof BasicInfoStore);
		// A left-menu click replaces the right pane's fragment.
		AppTestSupport.clickLeftMenu(setting, R.id.LeftMenu_aboutus);
		assertTrue(fragment(setting, R.id.main_RightMain) instanceof AboutUs);

		// the title bar's "more" menu opens a pop-up screen in WindowActivity
		setting.findViewById(R.id.TitleBar_plus_btn).performClick();
		// popupView gives the content of the pop-up that is showing, here the title bar's menu.
		AppTestSupport.popupView().findViewById(R.id.poup_scanner_setting).performClick();
		WindowActivity window = AppTestSupport.follow(WindowActivity.class);
		assertTrue(fragment(window, R.id.windowActiviey_fragment) instanceof ScannerSetting);

		// A second module is opened from the same Index after the pop-up screen has opened.
		Main product = AppTestSupport.openModule(index, R.id.index_product);
		assertTrue(fragment(product, R.id.main_LeftMenu) instanceof LeftMenuProduct);

		// WindowFrame hosts the screen its class key names
		Intent it = new Intent(index, WindowFrame.class).putExtra(WindowFrame.CLASS_KEY, "PrinterSetting");
		// setup() takes the activity through create, start and resume with the intent carrying the
		// simple class name.
		WindowFrame frame = Robolectric.buildActivity(WindowFrame.class, it).setup().get();
		AppTestSupport.idle();
		// The hosted fragment is checked only after pending tasks have run.
		assertTrue(fragment(frame, R.id.windowFrame_Content) instanceof PrinterSetting);
	}

	@Test
	public void windowWithAnUnknownScreenCloses() {
		// No login is needed for this test: the window finishes by the time openWindow returns.
		assertTrue(AppTestSupport.openWindow("NoSuchScreen", null).isFinishing());
	}

	/**
	 * Uses the platform android.app fragment manager, where these activities keep their fragments,
	 * and finds a fragment by its container id.
	 */
	private static Fragment fragment(android.app.Activity a, int id) {
		return a.getFragmentManager().findFragmentById(id);
	}
}

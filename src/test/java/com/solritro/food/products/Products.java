package com.solritro.food.products;

import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Small steps the products tests share. */
final class Products {

	private Products() {
	}

	/** Waits, with the clock moving (the app's delayed messages), until cond holds. */
	static boolean until(final Callable<Boolean> cond) {
		// Each poll first lets 100 ms of the clock pass, so the app's delayed messages can run
		// before cond is checked again. Callers treat a false result as cond never holding.
		return AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				AppTestSupport.idle(100);
				return cond.call();
			}
		});
	}

	/** Presses a button of the latest pop-up (Prompt: R.id.prompt_sure, R.id.prompt_close). */
	static void clickPrompt(int buttonId) {
		// A dismissed pop-up can still be the latest one, so it has to be showing as well as
		// present.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			throw new AssertionError("no pop-up showing");
		}
		p.getContentView().findViewById(buttonId).performClick();
		// Lets the click's handlers run before the caller goes on.
		AppTestSupport.idle();
	}

	/**
	 * True once the activity is finishing, polled the same way as until.
	 */
	static boolean finished(final android.app.Activity a) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Fills in a new product's name, code and sale price, saves it, and tells whether its window closed. */
	static boolean saveNew(com.solritro.food.pages.WindowActivity w, String name, String code, String price) {
		((android.widget.EditText) w.findViewById(com.solritro.food.pages.R.id.productNew_prodname)).setText(name);
		((android.widget.EditText) w.findViewById(com.solritro.food.pages.R.id.productNew_productcode)).setText(code);
		((android.widget.EditText) w.findViewById(com.solritro.food.pages.R.id.fixprice_saleprice)).setText(price);
		// The confirm only raises a prompt; the save is sent by that prompt's sure button.
		w.onConfirmClick();
		clickPrompt(com.solritro.food.pages.R.id.prompt_sure);
		return finished(w);
	}

	/** The view of the list's row whose texts contain text. */
	static android.view.View row(android.widget.ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row view each time, so the returned view is not
			// one attached to the list. The first matching row wins.
			android.view.View v = list.getAdapter().getView(i, null, list);
			if (AppTestSupport.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError(text + " is not listed");
	}

	static Callable<Boolean> count(final android.widget.ListView list, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A list with no adapter yet counts as not ready rather than failing.
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		};
	}

	/** The view of Main's right-pane screen, once it is the one of the class named. */
	static android.view.View rightPane(final com.solritro.food.pages.Main main, final String simpleName) {
		if (!until(new Callable<Boolean>() {
			public Boolean call() {
				android.app.Fragment f = main.getFragmentManager().findFragmentByTag("main_RightMain");
				// The view must also be non-null: the fragment can already be registered before
				// its view is made.
				return f != null && f.getClass().getSimpleName().equals(simpleName) && f.getView() != null;
			}
		})) {
			throw new AssertionError(simpleName + " is not shown");
		}
		return main.getFragmentManager().findFragmentByTag("main_RightMain").getView();
	}

	/** Opens the product module from Index and its left-menu item, whose screen goes to the right pane. */
	static com.solritro.food.pages.Main openProducts(com.solritro.food.pages.Index index, int item) {
		com.solritro.food.pages.Main main = AppTestSupport.openModule(index, com.solritro.food.pages.R.id.index_product);
		AppTestSupport.clickLeftMenu(main, item);
		return main;
	}

	/** Waits until the list shows rows, and gives their number. */
	static int loaded(final android.widget.ListView list) {
		if (!until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		})) {
			throw new AssertionError("the list stays empty");
		}
		// 300 ms more pass after rows appear, and the count is read only after that.
		AppTestSupport.idle(300);
		return list.getAdapter().getCount();
	}

	/**
	 * Logs in as the owner, with no prompt left from an earlier test: Prompt keeps one shared
	 * window, and a new Prompt is not built while an old one is still registered.
	 */
	static com.solritro.food.pages.Index login() {
		// Clears the shared Prompt by reflection, so this test gets a new one.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.solritro.food.pages.lib.Prompt.class, "mPrompt", null);
		return AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
	}
}

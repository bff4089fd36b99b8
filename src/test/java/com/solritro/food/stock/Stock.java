package com.solritro.food.stock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.WindowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Small steps the stock tests share. */
final class Stock {

	/**
	 * These are the merchant and store ids of seeded rows; S is the 101 used in the warehouse
	 * lookups.
	 */
	static final int M = 10001, S = 101;

	private Stock() {
	}

	/** Waits, with the clock moving (the app's delayed messages), until cond holds. */
	static void until(final Callable<Boolean> cond, String what) {
		if (!AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll first moves the clock 100 ms, so delayed messages run before cond is
				// checked.
				AppTestSupport.idle(100);
				return cond.call();
			}
		})) {
			// The message names what was awaited.
			throw new AssertionError("timed out: " + what);
		}
	}

	/** Presses a button of the latest pop-up (R.id.prompt_sure, R.id.prompt_close). */
	static void clickPrompt(int buttonId) {
		// Only the latest pop-up is looked at; an older one still showing is not seen.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p == null || !p.isShowing()) {
			throw new AssertionError("no pop-up showing");
		}
		p.getContentView().findViewById(buttonId).performClick();
		AppTestSupport.idle();
	}

	/** Presses the close button of the latest pop-up when one with it is showing. */
	static void closePrompt() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only a pop-up that has a close button is closed; any other is left showing.
		if (p != null && p.isShowing() && p.getContentView().findViewById(com.solritro.food.pages.R.id.prompt_close) != null) {
			p.getContentView().findViewById(com.solritro.food.pages.R.id.prompt_close).performClick();
			AppTestSupport.idle();
		}
	}

	/** The view of Main's right-pane screen, once it is the one of the class named. */
	static View rightPane(final Main main, final String simpleName) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = main.getFragmentManager().findFragmentById(com.solritro.food.pages.R.id.main_RightMain);
				// A non-null view means the fragment has created its view, not just been added.
				return f != null && f.getClass().getSimpleName().equals(simpleName) && f.getView() != null;
			}
		}, simpleName + " shown");
		return main.getFragmentManager().findFragmentById(com.solritro.food.pages.R.id.main_RightMain).getView();
	}

	/** Waits until the list holds n rows. */
	static void rows(final ListView list, final int n) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter counts as not ready, and the count must match exactly, so more
				// rows than n also keep it waiting.
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		}, n + " rows (has " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getCount() + "") + ")");
	}

	/** The view of the list's row whose texts contain text. */
	static View row(ListView list, String text) {
		// Each index gets a freshly built row view. Matching is by substring, so the first row
		// containing text wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (AppTestSupport.texts(v).contains(text)) {
				return v;
			}
		}
		throw new AssertionError(text + " is not listed");
	}

	/** Waits until the window finishes, then destroys it as the system does. */
	static void closed(final ActivityController<? extends Activity> c) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return c.get().isFinishing();
			}
		}, c.get().getClass().getSimpleName() + " finishes");
		// The window is torn down as the system would do after finish, which Robolectric does not
		// do by itself.
		c.pause().stop().destroy();
		AppTestSupport.idle();
	}

	/** Taps the window's shop field and picks the shop named in the SelectShops it opens. */
	static void shop(final WindowActivity w, int field, String name) {
		AppTestSupport.idle(1000); // the window opens no page until its last one has settled
		w.findViewById(field).performClick();
		AppTestSupport.idle();
		// The shop list opens inside the same window.
		final ListView shops = (ListView) w.findViewById(R.id.selectShops_list);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return shops.getAdapter() != null && shops.getAdapter().getCount() > 0;
			}
		}, "shops listed");
		((View) row(shops, name).findViewById(R.id.listItemRadio_name).getParent()).performClick();
		w.onConfirmClick();
		AppTestSupport.idle(1000);
	}

	/**
	 * A line of a picking or transfer request: the button next opens the input page, the product
	 * code is typed into the field code; once it is found (the field's tag) and its stock is in
	 * (loading gone), the count; confirmed.
	 */
	static void line(final WindowActivity w, int next, final int code, final int loading, int count, final String prodcode, String amount) {
		w.findViewById(next).performClick();
		AppTestSupport.idle(1000);
		// The trailing newline ends the code entry.
		type(w.getWindow().getDecorView(), code, prodcode + "\n");
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The count is typed only once the product is found and its stock has come in.
				return prodcode.equals(w.findViewById(code).getTag()) && w.findViewById(loading).getVisibility() == View.GONE;
			}
		}, "stock of " + prodcode);
		type(w.getWindow().getDecorView(), count, amount);
		w.onConfirmClick();
		AppTestSupport.idle(1000);
	}

	/** The line's count was refused with the text; the count typed again, confirmed. */
	static void recount(WindowActivity w, String refusal, int count, String amount) {
		// Fails with the prompt actually shown when it is not the expected refusal.
		if (!AppTestSupport.promptText().contains(refusal)) {
			throw new AssertionError("not refused: " + AppTestSupport.promptText());
		}
		clickPrompt(R.id.prompt_sure);
		type(w.getWindow().getDecorView(), count, amount);
		w.onConfirmClick();
		AppTestSupport.idle(1000);
	}

	/** Confirms the request in the window; returns its n lines (SV_Prepare) once the server has them. */
	static List<JSONObject> send(WindowActivity w, final int n) {
		// This is the live table; new lines are appended after the rows counted in before.
		final List<JSONObject> rows = AppTestSupport.server().data().table("SV_Prepare");
		final int before = rows.size();
		w.onConfirmClick();
		// Confirms the send prompt.
		clickPrompt(R.id.prompt_sure);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return rows.size() == before + n;
			}
		}, "request sent");
		// A copy rather than the subList view, so later changes to the table, such as removeAll,
		// do not break the returned list.
		return new ArrayList<JSONObject>(rows.subList(before, before + n));
	}

	/** Waits until a row of the list shows the text. */
	static void listed(final ListView list, final String text) {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// A missing adapter counts as no rows.
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					if (AppTestSupport.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
						return true;
					}
				}
				return false;
			}
		}, text + " listed");
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}
}

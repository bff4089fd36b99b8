/*
 * Walks the app by touch in a 360 by 740 dp Robolectric window, from login through each home icon,
 * every shown left-menu item and the sales page. After each step, faults scans the window's view
 * tree, and an empty joined fault list ("") is the pass condition. tap and reach send real touch
 * events through the root view at a control's centre, so a control that another view covers is not
 * pressed and fails. collect recurses through the tree, narrowing a clip rectangle per group and
 * widening it along the axis a scroller moves. AppTestSupport.reset comes first, and later screens
 * are picked up through follow and openedMain.
 */
package com.solritro.food.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Login;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.SaleCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a phone of 360 by 740 dp: the ways in from the start, by touch, show each control whole and reachable. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port")
public class ScreenWalkTest {

	@Test
	public void eachWayInShowsItsControls() {
		AppTestSupport.reset();
		Login login = AppTestSupport.loginScreen();
		assertShown(login);
		reach(login.findViewById(R.id.login_submit_login));
		Index index = AppTestSupport.loginWith(login, AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
		assertShown(index);
		tap(index.findViewById(R.id.TitleBar_plus_btn));
		// The popup opened by the plus button gets the same fault scan as a whole screen.
		assertEquals("", String.join("\n", faults(AppTestSupport.popupView())));
		AppTestSupport.idle();
		for (int icon : new int[] { R.id.index_product, R.id.index_report, R.id.index_chain, R.id.index_member,
				R.id.index_setting }) {
			tap(index.findViewById(icon));
			Main main = AppTestSupport.openedMain();
			assertShown(main);
			ViewGroup menu = (ViewGroup) main.findViewById(R.id.LeftMenu_radiogroup);
			// Screens without this radio group skip the menu walk; hidden items are skipped
			// because a tap on them would fail the pressed check.
			for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
				if (!menu.getChildAt(i).isShown()) {
					continue;
				}
				tap(menu.getChildAt(i));
				AppTestSupport.idle(600);
				assertShown(main);
			}
			// 主页 brings the parent menu back, or the home
			for (int i = 0; i < 3 && !main.isFinishing(); i++) {
				tap(main.findViewById(R.id.main_back));
			}
			// Later icons are tapped on the Index instance that follow returns, not on the first
			// one.
			index = AppTestSupport.follow(Index.class);
		}
		tap(index.findViewById(R.id.index_sales));
		SaleCenter sale = AppTestSupport.follow(SaleCenter.class);
		final ViewPager wall = (ViewPager) sale.findViewById(R.id.saleCenter_productWall_pager);
		// The test fails unless waitFor reports that the pager gained at least one child.
		assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the wall is filled after a delay
				AppTestSupport.idle(100);
				return wall.getChildCount() > 0;
			}
		}));
		assertShown(sale);
	}

	/** Taps the middle of view as a finger does; fails where the touch does not reach it. */
	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_UP);
	}

	/** Touches view and lifts the finger off it (the touch is cancelled): nothing is clicked. */
	private static void reach(View view) {
		touch(view, MotionEvent.ACTION_CANCEL);
	}

	/**
	 * Fault-checks the view, presses at its centre, waits past the tap time-out, asserts it is
	 * pressed, then sends end 50 ms after the down event; ACTION_CANCEL releases without a click.
	 */
	private static void touch(View view, int end) {
		assertEquals(name(view), "", String.join("\n", faults(view)));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a view at (20, 100) that is 101 by 40 px is touched at x 70.5, y 120.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		View decor = view.getRootView();
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// in a scrolling list or page the pressed state follows after the tap time-out
		AppTestSupport.idle(ViewConfiguration.getTapTimeout() + 10);
		// Fails when another view took the touch or the view is outside the window.
		assertTrue(name(view) + " is not reached by a touch", view.isPressed());
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, end, x, y, 0));
		AppTestSupport.idle();
	}

	private static void assertShown(Activity activity) {
		AppTestSupport.idle();
		assertEquals(activity.getClass().getSimpleName(), "", String.join("\n", faults(activity.getWindow().getDecorView())));
	}

	/** The controls and texts under root that are 0 px, clipped or off the screen, or unreadable. */
	private static List<String> faults(View root) {
		List<String> out = new ArrayList<String>();
		Rect screen = new Rect();
		// The root view's visible rectangle is the first clip, so controls are judged against the
		// whole window.
		root.getRootView().getGlobalVisibleRect(screen);
		collect(root, screen, out);
		return out;
	}

	private static void collect(View v, Rect clip, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		Rect r = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
		// An EditText counts as text even when it is empty.
		boolean text = v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText);
		boolean control = text || v.isClickable() || v instanceof ImageView && ((ImageView) v).getDrawable() != null;
		// Only leaves are judged; a clickable group is not judged itself, but its children still
		// are.
		if (control && !(v instanceof ViewGroup)) {
			if (r.isEmpty()) {
				out.add(name(v) + " is 0 px: " + r.toShortString());
			} else if (!clip.contains(r)) {
				out.add(name(v) + " at " + r.toShortString() + " lies out of " + clip.toShortString());
			}
			if (v instanceof Button && !(v instanceof CompoundButton) && ((Button) v).getText().length() == 0
					&& v.getBackground() == null) {
				out.add(name(v) + " has no word and no shape");
			}
			// Exact ARGB equality; a near match is not caught.
			if (text && ((TextView) v).getCurrentTextColor() == background(v)) {
				out.add(name(v) + " has the colour of its background");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			Rect inner = new Rect(clip);
			// A group entirely outside clip gets an empty clip at its corner, so each of its
			// non-empty leaf controls is reported.
			if (!inner.intersect(r)) {
				inner = new Rect(r.left, r.top, r.left, r.top);
			}
			// what scrolls into sight is within reach
			if (v instanceof ScrollView || v instanceof AbsListView) {
				// Halved bounds keep right minus left at 1073741823 + 1073741824 = 2147483647,
				// which still fits an int for later intersect calls.
				inner.set(inner.left, Integer.MIN_VALUE / 2, inner.right, Integer.MAX_VALUE / 2);
			} else if (v instanceof HorizontalScrollView || v instanceof ViewPager) {
				inner.set(Integer.MIN_VALUE / 2, inner.top, Integer.MAX_VALUE / 2, inner.bottom);
			}
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), inner, out);
			}
		}
	}

	private static int background(View v) {
		// Climbs through parents that are Views, stopping at the window's non-View parent.
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			Drawable d = p.getBackground();
			if (d instanceof ColorDrawable) {
				return ((ColorDrawable) d).getColor();
			}
			if (d instanceof BitmapDrawable) {
				// the images are plain placeholders, of one colour
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				// The centre pixel stands for the whole image.
				return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			}
		}
		// White is assumed when no colour or bitmap background is found; other drawable types are
		// passed over.
		return 0xFFFFFFFF;
	}

	private static String name(View v) {
		// A view without an id gets empty brackets, as in TextView() "OK".
		String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		return v.getClass().getSimpleName() + "(" + id + ")" + text;
	}
}

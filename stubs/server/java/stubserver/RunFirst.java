// Runner for the README's start command (not a test of the suite: its name does not end in Test).
// It starts the stub server (the stand-in for the shop's back-end) and the app from its launcher
// activity First under Robolectric, logs in, prints what each screen shows and saves it as PNG.
package stubserver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Login;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * mvn -q test -Dtest=RunFirst -Dsurefire.failIfNoSpecifiedTests=false
 * System properties: food.user / food.pass (the account, default the seed's owner
 * 13800000001 / 111111), food.screens (folder of the PNGs, default target/screens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RunFirst {

	@Test
	public void run() throws Exception {
		quietBroadcastLog();
		// leaked cursors are then reported in one line, which quietBroadcastLog drops
		dalvik.system.CloseGuard.setEnabled(false);
		StubServer server = AppTestSupport.reset();
		System.out.println("stub server on http://127.0.0.1:" + server.port() + "/");
		Login login = AppTestSupport.loginScreen();
		show("1-login", login);
		String user = System.getProperty("food.user", AppTestSupport.OWNER);
		String pass = System.getProperty("food.pass", AppTestSupport.OWNER_PASS);
		Index home = AppTestSupport.loginWith(login, user, pass);
		show("2-home", home);
	}

	/**
	 * Drops the lines Robolectric prints to System.err for every broadcast ("Intent = ...") and for
	 * every cursor the app leaves to the garbage collector ("System.logW: A resource ...").
	 */
	private static void quietBroadcastLog() {
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				mLine.write(b);
				if (b == '\n') {
					String line = new String(mLine.toByteArray(), StandardCharsets.UTF_8);
					mLine.reset();
					if (!line.startsWith("Intent = ") && !line.startsWith("System.logW: A resource")) {
						err.print(line);
					}
				}
			}
		}, true));
	}

	private static void show(String name, Activity activity) throws Exception {
		AppTestSupport.idle();
		View decor = activity.getWindow().getDecorView();
		System.out.println("==== " + name + ": " + activity.getClass().getSimpleName());
		System.out.print(AppTestSupport.texts(decor));
		String prompt = AppTestSupport.promptText();
		if (prompt.length() > 0) {
			System.out.print("---- pop-up:\n" + prompt);
		}
		File dir = new File(System.getProperty("food.screens", "target/screens"));
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("---- saved " + png.getAbsolutePath());
	}
}

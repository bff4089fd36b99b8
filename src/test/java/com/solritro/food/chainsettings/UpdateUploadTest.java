/*
 * Drives the settings module's about-us page through a version check and a log upload against the
 * shared stub server. The server first offers nothing newer, so only a prompt appears. A version
 * row is then inserted so the update page shows its details, writes the package to external
 * storage and starts an install intent. The log upload is tried first with no log file, then with
 * one written by the test. Rows the test adds are removed afterwards, since other tests use the
 * same server.
 */
package com.solritro.food.chainsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.UpdateApp;
import com.solritro.food.pages.lib.UploadData;
import com.solritro.food.pages.lib.VersionUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** J35: version check and update download; upload of the log. */
@RunWith(RobolectricTestRunner.class)
public class UpdateUploadTest {

	@Test
	public void updateAndUploadLog() throws Exception {
		final StubServer server = AppTestSupport.server();
		// Records the SV_Upload row count now; the outer finally runs restore so the upload row
		// added below is dropped even when an assertion fails.
		Runnable restore = ChainTests.snapshot(server, "SV_Upload");
		try {
			Index index = AppTestSupport.login(AppTestSupport.OWNER, AppTestSupport.OWNER_PASS);
			Main main = AppTestSupport.openModule(index, R.id.index_setting);
			AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_aboutus);
			assertTrue(AppTestSupport.texts(main.findViewById(R.id.main_RightMain)).startsWith("版本更新\n意见反馈\n"));

			// the server offers nothing newer than this version (Config 40)
			main.findViewById(R.id.au_update).performClick();
			VersionUpdate check = AppTestSupport.follow(VersionUpdate.class);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return AppTestSupport.promptText().contains("已是最新版本");
				}
			}));
			// Confirming the prompt is what finishes the check activity, so the next assertion
			// needs this click first.
			ChainTests.clickPrompt(R.id.prompt_sure);
			assertTrue(check.isFinishing());

			// version 41 on offer: its description is shown and the package downloaded for the host
			JSONObject v = new JSONObject().put("av_versioncode", 41).put("av_versionname", "2.1.5").put("av_info", "faster sales");
			// The comment above gives the running version as 40, so this row's code 41 is newer
			// and the next check goes on to UpdateApp.
			server.data().insert("SV_AppVersion", v);
			try {
				main.findViewById(R.id.au_update).performClick();
				AppTestSupport.follow(VersionUpdate.class);
				final UpdateApp update = AppTestSupport.follow(UpdateApp.class);
				assertTrue(ChainTests.until(new Callable<Boolean>() {
					public Boolean call() {
						return ((TextView) update.findViewById(R.id.UpdateApp_version_info)).getText().toString().equals("faster sales");
					}
				}));
				assertEquals("V2.1.5", ((TextView) update.findViewById(R.id.updateApp_versionName)).getText().toString());
				update.findViewById(R.id.updateApp_update).performClick();
				// ChainTests.finished advances the clock until the activity finishes, which lets
				// the download run to its end.
				assertTrue(ChainTests.finished(update));
				File apk = new File(Environment.getExternalStorageDirectory(), "com.leshou/Leshou_Food.apk");
				// A non-empty file at this path shows that the download really wrote the package.
				assertTrue(apk.length() > 0);
				Intent install = shadowOf(update).getNextStartedActivity();
				assertNotNull(install);
				assertEquals("application/vnd.android.package-archive", install.getType());
			} finally {
				// Removed in a finally so that a failed assertion above still leaves no newer
				// version on offer for later checks.
				server.data().table("SV_AppVersion").remove(v);
			}

			// the log: none yet, then one that is zipped and sent
			main.findViewById(R.id.au_upload_log).performClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			final UploadData none = AppTestSupport.follow(UploadData.class);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return AppTestSupport.promptText().contains("暂无生成日志");
				}
			}));
			// The no-log prompt is closed with singlePrompt_sure, not prompt_sure as above, so
			// clickPrompt must be given that id here.
			ChainTests.clickPrompt(R.id.singlePrompt_sure);
			assertTrue(none.isFinishing());
			File log = new File(Environment.getExternalStorageDirectory(), "com.leshou/.log");
			log.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(log);
			out.write("2026-12-14 sale uploaded\n".getBytes("UTF-8"));
			out.close();
			// Taken before the upload, this count is both the expected size minus one and the
			// index of the new row read below.
			int uploads = server.data().table("SV_Upload").size();
			main.findViewById(R.id.au_upload_log).performClick();
			ChainTests.clickPrompt(R.id.prompt_sure);
			AppTestSupport.follow(UploadData.class);
			assertTrue(ChainTests.until(new Callable<Boolean>() {
				public Boolean call() {
					return AppTestSupport.promptText().contains("上传日志成功");
				}
			}));
			assertEquals(uploads + 1, server.data().table("SV_Upload").size());
			JSONObject up = server.data().table("SV_Upload").get(uploads);
			assertEquals(".log.zip", up.getString("up_file"));
			assertEquals(AppTestSupport.OWNER, up.getString("up_user"));
			// After a successful upload the log file no longer exists.
			assertTrue(!log.exists());
		} finally {
			restore.run();
		}
	}
}

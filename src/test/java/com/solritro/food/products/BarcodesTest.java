/*
 * Drives the barcode module against the stub server: opens the custom-barcode pane, adds attribute
 * values under attribute 2, then generates barcodes and checks the server's tables after each
 * step. The server's DataStore is the reference: new values must appear as DT_BarcodeSetting rows
 * and generated codes as DT_Barcodes rows. Generating twice in a row must add codes only the first
 * time; the second run reports that they exist.
 */
package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LeftMenuBarcode;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J20: barcodes: attribute values of the barcode rule, barcodes generated from them. */
@RunWith(RobolectricTestRunner.class)
public class BarcodesTest {

	@Test
	public void attributesAndGenerate() throws Exception {
		final StubServer server = AppTestSupport.server();
		Index index = Products.login();
		// the barcode module (5) opened as the home menu opens a module, on "custom barcode"
		Intent it = new Intent(index, Main.class);
		// These extras make Main open on the barcode module's custom pane, as the home menu would.
		it.putExtra(Main.MODULE_KEY, Main.MODULE_BARCODE);
		it.putExtra("com.solritro.food.pages.Main.class_key", LeftMenuBarcode.CLASS_BARCODE_CUSTOM);
		index.startActivity(it);
		final Main main = AppTestSupport.follow(Main.class);
		View custom = Products.rightPane(main, "BarcodePropertySetting");

		// attribute 2: an empty value is refused, then two colours
		((RadioButton) custom.findViewById(R.id.rb_property2)).setChecked(true);
		AppTestSupport.idle(1000);
		custom.findViewById(R.id.btn_new).performClick();
		// Both fields are still empty here, so the add is refused.
		assertTrue(AppTestSupport.promptText().contains("新增失败"));
		Products.clickPrompt(R.id.prompt_sure);
		final ListView values = (ListView) custom.findViewById(R.id.listView);
		// The list may have no adapter yet; counting from its current size lets the loop expect
		// n+1, then n+2 rows.
		final int n = values.getAdapter() == null ? 0 : values.getAdapter().getCount();
		String[] colours = {"红色", "蓝色"};
		for (int i = 0; i < colours.length; i++) {
			((EditText) custom.findViewById(R.id.edt_propertyMeaning)).setText("颜色");
			((EditText) custom.findViewById(R.id.edt_propertyName)).setText(colours[i]);
			custom.findViewById(R.id.btn_new).performClick();
			Products.clickPrompt(R.id.prompt_sure);
			assertTrue(Products.until(Products.count(values, n + i + 1)));
		}
		JSONObject blue = server.data().first("DT_BarcodeSetting", "bs_name", "蓝色", "bs_rulekey", 2);
		assertNotNull(blue);
		final int red = server.data().first("DT_BarcodeSetting", "bs_name", "红色", "bs_rulekey", 2).getInt("bs_barcode");
		// The second value added under the same rule key gets the next number, e.g. red 3 gives
		// blue 4.
		assertEquals(red + 1, blue.getInt("bs_barcode"));

		// generate: attributes 1 and 2 on "all" give one code per colour
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_generate_barcode);
		final View generate = Products.rightPane(main, "BarcodeGenerate");
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((Button) generate.findViewById(R.id.barcodeGenerate_btn_value2)).getText().toString().equals("全部");
			}
		}));
		assertEquals(View.GONE, generate.findViewById(R.id.barcodeGenerate_btn_value4).getVisibility());
		// The row count before generating, so the next checks measure exactly what this press
		// adds.
		int codes = server.data().table("DT_Barcodes").size();
		generate.findViewById(R.id.barcodeGenerate_btn_generate).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("条码已全部生成");
			}
		}));
		// One code per colour: two colours give two rows.
		assertEquals(codes + 2, server.data().table("DT_Barcodes").size());
		// The code embeds red's number as two digits, e.g. 3 gives "0010300000000".
		assertNotNull(server.data().first("DT_Barcodes", "bc_prodcode", String.format("001%02d00000000", red)));
		Products.clickPrompt(R.id.prompt_sure);

		// the same again: every code exists already
		AppTestSupport.idle(1100);
		generate.findViewById(R.id.barcodeGenerate_btn_generate).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppTestSupport.promptText().contains("条码已存在");
			}
		}));
		// Unchanged count: the repeat adds no rows.
		assertEquals(codes + 2, server.data().table("DT_Barcodes").size());
		Products.clickPrompt(R.id.prompt_sure);
	}
}

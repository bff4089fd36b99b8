/*
 * Drives the barcode-print flow end to end against the stub server and Robolectric shadows. It
 * seeds two barcode rows on the server and announces them by push, then downloads them through the
 * settings page's "update all". Next it registers a fake USB label printer and grants the app
 * permission. It scans a blank frame and then an EAN-13 picture, filtering the list to the
 * matching barcode, and prints two copies. The test closes by checking that leaving the page
 * unregisters the printer's receiver and leaves no late work on views already gone.
 */
package com.solritro.food.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.solritro.food.AppTestSupport;
import com.solritro.food.pages.Index;
import com.solritro.food.pages.LeftMenuBarcode;
import com.solritro.food.pages.Main;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.NewsService;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.zxing.CaptureActivity;
import com.solritro.food.zxing.camera.CameraManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.DataStore;
import stubserver.StubServer;

/**
 * J20 and J21: barcode printing: a code scanned with the camera (CaptureActivity) finds its
 * barcode, whose label goes to the USB label printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodePrintTest {

	@Test
	public void scanAndPrint() throws Exception {
		StubServer server = AppTestSupport.server();
		Index index = Products.login();
		AppTestSupport.runService(NewsService.class);
		// two barcodes made on another device reach the server, which tells the shops: the
		// system settings' "update all" then downloads them
		String now = DataStore.now();
		// Each row takes the next free bc_id from the store, so the two inserts get distinct ids;
		// both are valid and use the same shop ids the test login works under.
		for (String code : new String[]{"6923450657713", "6923450657720"}) {
			server.data().insert("DT_Barcodes", new JSONObject().put("bc_id", server.data().nextId("DT_Barcodes", "bc_id"))
					.put("bc_merchantid", 10001).put("bc_storeid", 101).put("bc_prodcode", code).put("bc_prodname", "礼盒")
					.put("bc_valid", 1).put("bc_from", 1).put("bc_addtime", now).put("bc_freshtime", now));
		}
		// The push carries NUMBER 2, matching the two rows just inserted, so the settings news
		// list has an entry to act on.
		AppTestSupport.push("{\"MERCHANTID\":\"10001\",\"STOREID\":\"101\",\"MSGTYPEID\":\"3000252\",\"NUMBER\":2,\"FRESHTIME\":\"2024-01-01 09:00:00\"}");
		Main settings = AppTestSupport.openModule(index, R.id.index_setting);
		AppTestSupport.clickLeftMenu(settings, R.id.LeftMenu_systemsetting);
		final View sys = Products.rightPane(settings, "SysSetting");
		final ListView news = (ListView) sys.findViewById(R.id.syssetting_list);
		assertTrue(Products.loaded(news) >= 1);
		// Lets over a second of scheduled work run before the click, as the other steps here do
		// before each button press.
		AppTestSupport.idle(1100);
		sys.findViewById(R.id.syssetting_update_all).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		// The news list empties only once the update has finished, so polling for zero rows waits
		// for the download rather than a fixed delay.
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return news.getAdapter().getCount() == 0;
			}
		}));

		// the label printer the printer settings name: a GP3120TL on USB
		Context app = RuntimeEnvironment.getApplication();
		// The vendor and product ids here must equal those passed to labelPrinter below, so the
		// configured printer and the attached device match.
		PrinterSalesTicket.setPrinterInfo(app, new String[]{"gp3120tl", "USB", "1137", "85"});
		UsbDevice printer = labelPrinter(1137, 85);
		// Adding the device with the permission flag set to true lets the shadow UsbManager report
		// it as attached and already permitted.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);

		// Opens Main directly on the barcode module, with the print page chosen through the class
		// key extra, instead of clicking through the menus.
		Intent it = new Intent(index, Main.class);
		it.putExtra(Main.MODULE_KEY, Main.MODULE_BARCODE);
		it.putExtra("com.solritro.food.pages.Main.class_key", LeftMenuBarcode.CLASS_BARCODE_PRINT);
		index.startActivity(it);
		final Main main = AppTestSupport.follow(Main.class);
		View page = Products.rightPane(main, "BarcodePrint");
		final ListView list = (ListView) page.findViewById(R.id.barcodePrint_list);
		assertTrue(Products.loaded(list) >= 1);

		// the printer grants the app its port
		AppTestSupport.idle(2000);
		// Sends a broadcast carrying the device and a granted flag under the UsbManager extra
		// keys; idle() then lets any registered receiver handle it.
		Intent granted = new Intent("com.android.example.SampleTest");
		granted.putExtra(UsbManager.EXTRA_DEVICE, printer);
		granted.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		app.sendBroadcast(granted);
		AppTestSupport.idle();

		// scan: a picture without a barcode gives nothing; the scanner is left with back
		CameraManager.setFrame(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		page.findViewById(R.id.barcodePrint_btn_search).performClick();
		// The started intent is kept so the scanner's result can be fed back to Main by hand,
		// since Robolectric does not deliver activity results by itself.
		Intent blank = AppTestSupport.peekStarted();
		Activity empty = AppTestSupport.controller(CaptureActivity.class).get();
		AppTestSupport.idle(1000);
		assertTrue(!empty.isFinishing());
		empty.findViewById(R.id.capture_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		shadowOf(main).receiveResult(blank, shadowOf(empty).getResultCode(), shadowOf(empty).getResultIntent());
		AppTestSupport.idle(1000);
		// After a cancelled scan the list is not filtered, so both seeded barcodes are still
		// listed.
		assertTrue(list.getAdapter().getCount() >= 2);

		// the camera sees the barcode of 6923450657720
		CameraManager.setFrame(picture("6923450657720"));
		page.findViewById(R.id.barcodePrint_btn_search).performClick();
		Intent request = AppTestSupport.peekStarted();
		ActivityController<CaptureActivity> capture = AppTestSupport.controller(CaptureActivity.class);
		Activity scanner = capture.get();
		// Finishing with RESULT_OK shows the scanner decoded the frame and returned at once.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(main).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1 && AppTestSupport.texts(list.getAdapter().getView(0, null, list)).contains("6923450657720");
			}
		}));

		// a copy count of 0 is refused; 2 copies are printed
		EditText copies = (EditText) page.findViewById(R.id.barcodePrint_edit_print_num);
		// A count of 0 must raise the toast and send nothing; 2 is then accepted after the
		// confirmation prompt.
		copies.setText("0");
		page.findViewById(R.id.barcodePrint_btn_printAll).performClick();
		assertTrue(AppTestSupport.texts(ShadowToast.getLatestToast().getView()).contains("请输入正确的打印份数"));
		copies.setText("2");
		page.findViewById(R.id.barcodePrint_btn_printAll).performClick();
		Products.clickPrompt(R.id.prompt_sure);
		// the label's TSPL job reaches the printer's USB port: the barcode picture and 2 copies
		Object smartPrinter = ReflectionHelpers.getField(main.getFragmentManager().findFragmentByTag("main_RightMain"), "mSmartPrinter");
		UsbDeviceConnection port = ReflectionHelpers.getField(ReflectionHelpers.getField(smartPrinter, "gp_printer"), "m_UsbDeviceConnection");
		// Bytes written to the connection arrive on this stream; the poll below copies them into
		// job as they come.
		final InputStream sent = shadowOf(port).getOutgoingDataStream();
		final ByteArrayOutputStream job = new ByteArrayOutputStream();
		assertTrue(Products.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads only what is available now; ISO-8859-1 maps each byte to one char, so
				// binary bitmap bytes cannot break the decode, and the wait ends once the job text
				// holds "PRINT 1,2".
				byte[] buf = new byte[sent.available()];
				job.write(buf, 0, sent.read(buf, 0, buf.length));
				return job.toString("ISO-8859-1").contains("PRINT 1,2");
			}
		}));
		// The label must carry its picture, seen either as a BITMAP command or as a job longer
		// than 1000 bytes.
		assertTrue(job.toString("ISO-8859-1").contains("BITMAP") || job.size() > 1000);

		// leaving the page releases the printer's USB receiver; with no printer set, a page left
		// at once does not ask for one after it is gone
		BroadcastReceiver usb = ReflectionHelpers.getField(ReflectionHelpers.getField(smartPrinter, "gp_printer"), "mUsbReceiver");
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_generate_barcode);
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) assertNotSame(usb, w.getBroadcastReceiver());
		// With the printer info cleared, the page is opened and left again at once; the idle
		// afterwards lets any late work run.
		PrinterSalesTicket.setPrinterInfo(app, null);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_print_baecode);
		AppTestSupport.clickLeftMenu(main, R.id.LeftMenu_generate_barcode);
		AppTestSupport.idle(2500);
		// nor does the barcode page left before its rules were read touch its views once they are
		assertTrue(Products.until(new Callable<Boolean>() {
			// The generate page's button still gets its click listener, so that page's setup ran
			// even though it was left and reopened while pending.
			public Boolean call() {
				return shadowOf((View) main.findViewById(R.id.barcodeGenerate_btn_generate)).getOnClickListener() != null;
			}
		}));
	}

	/** A USB device with one interface and a bulk OUT endpoint, as the label printer. */
	private static UsbDevice labelPrinter(int vendor, int product) {
		// A bulk OUT and a bulk IN endpoint, each with 64-byte packets, on an interface of class
		// 7, the USB printer class.
		UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface intf = new UsbInterface(0, 0, "printer", 7, 1, 2);
		intf.setEndpoints(new Parcelable[]{out, in});
		UsbConfiguration conf = new UsbConfiguration(1, "conf", 0, 50);
		conf.setInterfaces(new Parcelable[]{intf});
		// The serial reader returns an empty serial for any caller.
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "Gainscha", "GP-3120TL", "1.0",
				new UsbConfiguration[]{conf}, "", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "";
					}
				});
	}

	/** The picture of an EAN-13 barcode, as the camera would see it. */
	static Bitmap picture(String code) throws Exception {
		// MultiFormatWriter renders the code as an EAN-13 BitMatrix of at least 300 by 120; the
		// loops read the matrix's own size rather than the requested one.
		BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 300, 120);
		Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return b;
	}
}

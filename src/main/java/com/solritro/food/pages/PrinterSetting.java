/*
 * Keeps the chosen model in mName and the chosen port in mConnectType, both shown on the page, and
 * keeps the device found on that port in mDevice. Tapping either value opens a choice page in the
 * same window. The choice comes back through setResults, which looks for the device again. Saving
 * first checks that model and port are set, then joins them with the device parts and flags the
 * printer connection for reset before leaving.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.pages.lib.BasicFragment;
import com.solritro.food.pages.lib.Interface;
import com.solritro.food.pages.lib.PrinterSalesTicket;

/**
 * Printer settings: the printer model (PrinterNames) and its port (PrinterConnectType), and the
 * device on that port: for USB the vendor and product ids of the first attached device, for
 * Bluetooth the address of the first paired one. Finish saves them through
 * PrinterSalesTicket.setPrinterInfo as {model, port[, vendor_id, product_id | address]}.
 * Opened with a CLASS_KEY argument it hands {CLASS_REPLACE_KEY, "result"} back to that fragment;
 * otherwise it closes its window, with RESULT_OK and "result" true after a save.
 */
public class PrinterSetting extends BasicFragment implements
		WindowFrameTop.OnWindowFrameTopActionListener, Interface.OnStartFragmentForResultListener {

	/**
	 * Bundle keys under which PrinterNames and PrinterConnectType hand back their choice.
	 */
	public static final String PARAMS_NAME = "com.solritro.food.pages.PrinterSetting.NAME";
	public static final String PARAMS_CONNECT_TYPE = "com.solritro.food.pages.PrinterSetting.CONNECT_TYPE";

	private TextView vName;
	private TextView vConnectType;
	private TextView vDevice;

	private String mName = "";
	private String mConnectType = "";
	/**
	 * Device parts for the current port: two ids for USB, one address for Bluetooth, and null
	 * otherwise.
	 */
	private String[] mDevice = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.printer_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		vName = (TextView) getView().findViewById(R.id.printerSetting_name);
		vConnectType = (TextView) getView().findViewById(R.id.printerSetting_connectType);
		vDevice = (TextView) getView().findViewById(R.id.printerSetting_device);
		vName.setOnClickListener(new Clicks());
		vConnectType.setOnClickListener(new Clicks());

		// The saved entry prefills model and port only; the device is not read back from it but
		// found again by showValues.
		String[] printer = PrinterSalesTicket.getPrinterInfo(getActivity());
		if (printer != null && printer.length >= 2) {
			mName = printer[0];
			mConnectType = printer[1];
		}
		showValues();
		onTitle();
	}

	@Override
	public void onDestroyView() {
		isDestroy = true;
		super.onDestroyView();
	}

	/**
	 * With a USB port the first attached device is taken, with Bluetooth the first paired one;
	 * without one no device is kept.
	 */
	private void showValues() {
		vName.setText(mName);
		vConnectType.setText(mConnectType);
		// mDevice is rebuilt from nothing on each call, so changing the port drops the old device
		// parts.
		mDevice = null;
		if (mConnectType.equals("USB")) {
			UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
			if (usbManager != null && !usbManager.getDeviceList().isEmpty()) {
				// getDeviceList returns a map, so when several devices are attached, which one
				// comes first follows the map's iteration order.
				UsbDevice device = usbManager.getDeviceList().values().iterator().next();
				// Ids are kept as decimal strings, for example vendor 1 and product 2 give {"1",
				// "2"}, which PrintTag checks with validInt and parses back.
				mDevice = new String[] { device.getVendorId() + "", device.getProductId() + "" };
			}
		} else if (mConnectType.equals("Bluetooth")) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			try {
				if (adapter != null && adapter.getBondedDevices() != null && !adapter.getBondedDevices().isEmpty()) {
					mDevice = new String[] { adapter.getBondedDevices().iterator().next().getAddress() };
				}
			} catch (SecurityException e) {
				// Without the Bluetooth permission no paired printer can be named.
				e.printStackTrace();
			}
		}
		if (mDevice != null) {
			// Parts are joined with a slash, for example "1/2" for USB; a Bluetooth address shows
			// alone.
			vDevice.setText(TextUtils.join("/", mDevice));
		} else {
			vDevice.setText(getResources().getString(R.string.printerSetting_no_device));
		}
	}

	private void save() {
		// The model is checked before the port, so with both missing only the model tip shows.
		if (mName.equals("")) {
			showTips(getResources().getString(R.string.printerSetting_select_name));
			return;
		}
		if (mConnectType.equals("")) {
			showTips(getResources().getString(R.string.printerSetting_select_connect_type));
			return;
		}
		// Without a device the entry is just {model, port}. With USB ids it becomes four parts,
		// for example {"GP3120TL", "USB", "1", "2"}, and with an address three.
		String[] info = new String[] { mName, mConnectType };
		if (mDevice != null) {
			info = new String[2 + mDevice.length];
			info[0] = mName;
			info[1] = mConnectType;
			System.arraycopy(mDevice, 0, info, 2, mDevice.length);
		}
		PrinterSalesTicket.setPrinterInfo(getActivity(), info);
		// The open connection belongs to the old printer; the next print connects anew.
		UserAuth.setPrinterReset(true);
		showTips(getResources().getString(R.string.printerSetting_saved));
		// The page leaves with result true even when no device was found.
		goBack(true);
	}

	/**
	 * With a CLASS_KEY fragment still in the window, result goes back in the bundle under
	 * "result". Otherwise the activity finishes, setting RESULT_OK only when result is true.
	 */
	private void goBack(Boolean result) {
		if (isDestroy || getActivity() == null) {
			return;
		}
		closeShoftInputMode();
		String backClass = null;
		if (getArguments() != null && getArguments().containsKey(WindowActivity.CLASS_KEY)) {
			backClass = getArguments().getString(WindowActivity.CLASS_KEY);
		}
		if (backClass != null && !backClass.equals("") && getActivity() instanceof WindowActivity
				&& ((WindowActivity) getActivity()).hasFragment(backClass)) {
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			Bundle b = new Bundle();
			// Passes on the CLASS_REPLACE_KEY this page was opened with, the same value used for
			// the transition below.
			b.putString(WindowActivity.CLASS_REPLACE_KEY, getArguments().getString(WindowActivity.CLASS_REPLACE_KEY));
			b.putBoolean("result", result);
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(b);
			((WindowActivity) getActivity()).showFragment(fragment, true,
					getArguments().getString(WindowActivity.CLASS_REPLACE_KEY));
		} else {
			if (result) {
				Intent intent = new Intent();
				intent.putExtra("result", true);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}

	/**
	 * Opens a choice page in this window; it hands its choice back through setResults.
	 */
	private void showChoice(Fragment fragment, String className, String current) {
		// Outside a WindowActivity there is no shared window to open the page in, so the tap does
		// nothing.
		if (!(getActivity() instanceof WindowActivity)) {
			return;
		}
		Bundle args = new Bundle();
		// CLASS_KEY names this page so the choice page returns here. CLASS_REPLACE_KEY names the
		// choice page, which it passes to showFragment when it goes back.
		args.putString(WindowActivity.CLASS_KEY, getClassName());
		args.putString(WindowActivity.CLASS_REPLACE_KEY, className);
		// The same selection key serves both lists, since PrinterConnectType inherits it from
		// PrinterNames.
		args.putString(PrinterNames.PARAMS_SELECTED, current);
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * A new instance is made for each of the two views; they are told apart by view id.
	 */
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}
			if (v.getId() == R.id.printerSetting_name) {
				showChoice(new PrinterNames(), "PrinterNames", mName);
			} else if (v.getId() == R.id.printerSetting_connectType) {
				showChoice(new PrinterConnectType(), "PrinterConnectType", mConnectType);
			}
		}
	}

	@Override
	public void setResults(Bundle bundle) {
		// Only keys that are present change a value, so a model choice keeps the port and a port
		// choice keeps the model.
		if (bundle == null) {
			return;
		}
		if (bundle.containsKey(PARAMS_NAME)) {
			mName = bundle.getString(PARAMS_NAME);
		}
		if (bundle.containsKey(PARAMS_CONNECT_TYPE)) {
			mConnectType = bundle.getString(PARAMS_CONNECT_TYPE);
		}
		// The views exist only after onActivityCreated, so a result that arrives earlier only
		// updates the fields.
		if (!isDestroy && vName != null) {
			showValues();
		}
	}

	/**
	 * Results delivered through the start-for-result route take the same path as setResults.
	 */
	@Override
	public void OnFragmentSetResult(Bundle bundle) {
		setResults(bundle);
	}

	@Override
	public void onBackClick() {
		goBack(false);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		// save runs only while the view is alive.
		if (!isDestroy) {
			save();
		}
	}

	@Override
	public void onCloseClick() {
	}

	/**
	 * Sets the title and shows the back and finish buttons in the window's top bar, skipping any
	 * missing from the layout.
	 */
	@Override
	public void onTitle() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		TextView title = (TextView) getActivity().findViewById(R.id.windowTop_center);
		if (title != null) {
			title.setText(getResources().getString(R.string.title_activity_printer_setting));
			title.setVisibility(View.VISIBLE);
		}
		Button back = (Button) getActivity().findViewById(R.id.windowTop_back);
		Button finish = (Button) getActivity().findViewById(R.id.windowTop_finish);
		if (back != null) {
			back.setVisibility(View.VISIBLE);
		}
		if (finish != null) {
			finish.setText(getResources().getString(R.string.finish));
			finish.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getClassName() {
		return "PrinterSetting";
	}
}

/*
 * Finds an attached USB device whose vendor ID was registered, asks the user for permission to use
 * it, and once permission is granted opens it for bulk writes. The constructor registers a
 * broadcast receiver for the permission reply, InitDevice registers vendor IDs, and OpenPort only
 * sends the request. The receiver then calls connectToDevice and sets bOpenPort from its result.
 * Because OpenPort also sets bOpenPort to true as soon as it sends a request, IsOpen can report
 * true before a connection exists. The write methods need m_UsbDeviceConnection, which only a
 * successful connectToDevice sets.
 */
package com.solritro.food.pages.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsbDeviceManager {
	private UsbManager m_UsbManager;
	private UsbDevice m_UsbDevice;
	private UsbInterface m_UsbInterface;
	protected UsbEndpoint m_sendEndpoint;
	private UsbEndpoint m_receiveEndpoint;
	protected UsbDeviceConnection m_UsbDeviceConnection;
	private Context m_Context;
	private static final String ACTION_USB_PERMISSION = "com.android.example.SampleTest";
	private boolean bOpenPort;
	private PendingIntent mPermissionIntent;
	
	/**
	 * Maps vendor ID to product ID; only the keys are ever matched, so a second InitDevice with
	 * the same vendor replaces the product ID, e.g. (10, 20) then (10, 30) leaves the single entry
	 * 10→30.
	 */
	private Map<Integer,Integer> mapDevice = new HashMap<Integer,Integer>();
	/**
	 * Guards against unregistering the receiver twice, since Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean isRegister = false;
	
	public boolean InitDevice(int vendor_id, int product_id) {
		mapDevice.put(vendor_id, product_id);
		return true;
	}

	/**
	 * Scans the registered keys for vendor_id; the product ID stored as the value is never
	 * compared.
	 */
	private boolean GetDevice(int vendor_id) {
		boolean bFind = false;
		Iterator<Map.Entry<Integer, Integer>> iter = mapDevice.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Integer> entry = iter.next();
			Object key = entry.getKey();
			if (Integer.parseInt(String.valueOf(key)) == vendor_id) {
				bFind = true;
				break;
			}
		}
		return bFind;
	}
	
	/**
	 * Returns true only when a matching device was found and a permission request was sent; the
	 * connection itself is made later in mUsbReceiver. This also sets m_UsbManager, which
	 * connectToDevice relies on.
	 */
	public boolean OpenPort(String PortParam) {
		m_UsbManager = (UsbManager) m_Context.getSystemService(Context.USB_SERVICE);
		
		HashMap<String, UsbDevice> deviceList = m_UsbManager.getDeviceList();
		if (!deviceList.isEmpty()) { // deviceList不为空
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			UsbDevice dev;
			while (true) {
				if (!deviceIterator.hasNext()) {
					bOpenPort = false;
					break;
				}
				dev = deviceIterator.next();
				
				if (GetDevice(dev.getVendorId())) {
					// Only the first matching device in the manager's iteration order gets a
					// request.
					m_UsbManager.requestPermission(dev, mPermissionIntent);
					bOpenPort = true;
					break;
				}
			}
		}else {
			bOpenPort = false;
		}
		return bOpenPort;
	}
	
	/**
	 * Lists every attached device as a map with the keys "verdor_id" and "product_id", spelled as
	 * here; it returns an empty list when nothing is attached.
	 */
	public List<HashMap<String, Integer>> getDeviceIds() {
		List<HashMap<String, Integer>> deviceIds = new ArrayList<HashMap<String, Integer>>();
		m_UsbManager = (UsbManager) m_Context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = m_UsbManager.getDeviceList();
		if (!deviceList.isEmpty()) { // deviceList不为空
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			HashMap<String, Integer> deviceInfo;
			UsbDevice dev;
			while (deviceIterator.hasNext()) {
				deviceInfo = new HashMap<String, Integer>();
				dev = deviceIterator.next(); // 输出设备信息
				deviceInfo.put("verdor_id", dev.getVendorId());
				deviceInfo.put("product_id", dev.getProductId());
				Log.d("vendor_id=", Integer.toString(dev.getVendorId()));
				Log.d("product_id=", Integer.toString(dev.getProductId()));
				deviceIds.add(deviceInfo);
			}

		}
		return deviceIds;
	}
	
	/**
	 * 接收函数监听器
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Runs when the PendingIntent created in the constructor fires with the user's answer. A
		// granted request with a device leads to connectToDevice, and a denial clears bOpenPort.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks on the receiver instance itself, not on the enclosing manager.
				synchronized (this) {
					m_UsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (m_UsbDevice != null) { // 判断设备是否存在，即检测是否连接上
							if (connectToDevice() == 0) // 调用连接函数
								bOpenPort = true;
							else
								bOpenPort = false;
						}
					} else {
						bOpenPort = false;
					}
				}
			}
		}
	};
	
	/**
	 * Uses interface 0 only and returns 0 on success, -1 if openDevice gave no connection, and -3
	 * if permission is missing.
	 */
	private int connectToDevice() { 
		int result = 0;
		String messageString;
		Log.d("USBPort", "------- connectToDevice method -------");
		m_UsbInterface = m_UsbDevice.getInterface(0); // 打开设备中的0号接口
		int epCount = m_UsbInterface.getEndpointCount(); // 获取接口的端点个数。
		messageString = Integer.toString(epCount) + " endpoints: ";
		for (int i = 0; i < epCount; i++) {
			messageString += Integer.toString(i) + "-";
			// Every endpoint that is not OUT is taken as receive, and when there are several per
			// direction the last one in the loop wins.
			if (m_UsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) { // UsbConstants.USB_DIR_OUT=0
				messageString += "out";
				m_sendEndpoint = m_UsbInterface.getEndpoint(i);
				Log.d("USBPort", "m_sendEndpoint==null? " + Boolean.toString(m_sendEndpoint == null));
			} else {
				messageString += "in";
				m_receiveEndpoint = m_UsbInterface.getEndpoint(i);
				Log.d("USBPort", "m_receiveEndpoint==null? " + Boolean.toString(m_receiveEndpoint == null));
			}
			messageString += " ";
		}
		if (m_UsbManager.hasPermission(m_UsbDevice)) {
			m_UsbDeviceConnection = m_UsbManager.openDevice(m_UsbDevice);
			if (m_UsbDeviceConnection == null) {
				Log.d("USBPort", "Error or no permission to access the port");
				result = -1;
			} else {
				// The true argument forces the claim, detaching any kernel driver bound to the
				// interface.
				m_UsbDeviceConnection.claimInterface(m_UsbInterface, true);
			}
		} else {
			result = -3;
		}
		return result;
	}
	
	/**
	 * Sends the whole array on the OUT endpoint with a 5000 ms timeout and returns the
	 * bulkTransfer result: bytes sent, or a negative value on failure.
	 */
	public int sendToUsbDevice(byte[] sendBuff) {
		return m_UsbDeviceConnection.bulkTransfer(m_sendEndpoint, sendBuff, sendBuff.length, 5000);
	}
	
	/**
	 * Same as sendToUsbDevice but sends only the first intDataLength bytes of Data.
	 */
	public int WriteData(byte[] Data, int intDataLength) {
		return m_UsbDeviceConnection.bulkTransfer(m_sendEndpoint,Data,intDataLength,5000);
	}
	
	public boolean IsOpen(){
		return bOpenPort;
	}
	
	/**
	 * Registers the receiver immediately, so every instance must later call
	 * destoryUsbDeviceBroadcastReceiver to release it.
	 */
	public UsbDeviceManager(Context context) {
		m_Context = context;
		bOpenPort = false;
		mPermissionIntent = null;
		mPermissionIntent = PendingIntent.getBroadcast(m_Context, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		m_Context.registerReceiver(mUsbReceiver, filter);
		isRegister = true;
	}
	
	/**
	 * 销毁接收器
	 */
	public void destoryUsbDeviceBroadcastReceiver() {
		if (mUsbReceiver != null && isRegister) {
			m_Context.unregisterReceiver(mUsbReceiver);
			isRegister = false;
		}
	}
}

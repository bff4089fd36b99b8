// Stand-in for the HPRT printer SDK's USB port (USBOperator), which no registry serves. No USB
// printer is attached here: the port is an in-memory printer that keeps every byte written to it
// (getReceived) and answers reads with a normal status byte.
package ObmeRio;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;

public class USBOperator implements IPort
{
	/** Name the printer reports; set when the port opens. */
	static String printerName = "";
	/** Whether a printer is plugged in; a test may unplug it. */
	public static boolean attached = true;
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	UsbManager usbManager;
	UsbDevice usbDevice;
	UsbDeviceConnection connection;
	UsbEndpoint endpointIn;
	UsbEndpoint endpointOut;
	boolean opened = false;
	private String model;

	public USBOperator(Context context, String model)
	{
		this.model = model == null ? "" : model;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter("com.android.example.SampleTest");
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.getApplicationContext().registerReceiver(new UsbPermissionReceiver(this), filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Bytes the printer has received so far. */
	public static byte[] getReceived()
	{
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public static void clearReceived()
	{
		synchronized (received) {
			received.reset();
		}
	}

	@Override
	public boolean OpenPort(String strPortName)
	{
		opened = attached;
		if (opened) printerName = model;
		return opened;
	}

	@Override
	public boolean CloseProt()
	{
		opened = false;
		connection = null;
		return true;
	}

	@Override
	public void InitPort()
	{
	}

	@Override
	public boolean IsOpen()
	{
		return opened && attached;
	}

	@Override
	public String GetPortType()
	{
		return "USB";
	}

	@Override
	public String GetPrinterModel()
	{
		return printerName;
	}

	@Override
	public String GetPrinterName()
	{
		return printerName;
	}

	@Override
	public int ReadData(byte[] buffer, int offset, int length)
	{
		if (!IsOpen()) return -1;
		buffer[offset] = 0;
		return 1;
	}

	@Override
	public int WriteData(byte[] buffer)
	{
		return WriteData(buffer, 0, buffer.length);
	}

	@Override
	public int WriteData(byte[] buffer, int size)
	{
		return WriteData(buffer, 0, size);
	}

	@Override
	public int WriteData(byte[] buffer, int index, int size)
	{
		if (!IsOpen()) return -1;
		synchronized (received) {
			received.write(buffer, index, size);
		}
		return size;
	}
}

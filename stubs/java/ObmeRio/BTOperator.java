// Stand-in for the HPRT printer SDK's Bluetooth port (BTOperator), which no registry serves. No
// Bluetooth printer is paired here: the port is an in-memory printer that keeps every byte
// written to it (getReceived) and answers reads with a normal status byte.
package ObmeRio;

import android.content.Context;

import java.io.ByteArrayOutputStream;

public class BTOperator implements IPort
{
	/** Whether the printer is switched on and in reach; a test may switch it off. */
	public static boolean attached = true;
	private static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	private String model;
	private String address = "";
	private boolean opened = false;

	public BTOperator(Context context, String model)
	{
		this.model = model == null ? "" : model;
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

	// strPortName: the printer's Bluetooth address
	@Override
	public boolean OpenPort(String strPortName)
	{
		address = strPortName == null ? "" : strPortName;
		opened = attached && address.length() > 0;
		return opened;
	}

	@Override
	public boolean CloseProt()
	{
		opened = false;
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
		return "Bluetooth";
	}

	@Override
	public String GetPrinterModel()
	{
		return model;
	}

	@Override
	public String GetPrinterName()
	{
		return model;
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

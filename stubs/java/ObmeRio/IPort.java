// Stand-in for the HPRT printer SDK's port interface (IPort), which no registry serves.
package ObmeRio;

/**
 * One connection to a printer: Bluetooth, USB or Wi-Fi.
 */
public interface IPort
{
	public boolean OpenPort(String strPortName);

	public boolean CloseProt();

	public void InitPort();

	public boolean IsOpen();

	public String GetPortType();

	public String GetPrinterModel();

	public String GetPrinterName();

	public int ReadData(byte[] buffer, int offset, int length);

	public int WriteData(byte[] buffer);

	public int WriteData(byte[] buffer, int size);

	public int WriteData(byte[] buffer, int index, int size);
}

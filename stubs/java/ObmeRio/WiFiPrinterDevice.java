// Stand-in for a Wi-Fi receipt printer (the device WiFiOperator talks to): a listener on this
// machine's loopback that keeps every byte a connection sends (getReceived). WiFiOperator opens it
// with OpenPort("127.0.0.1," + port()).
package ObmeRio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WiFiPrinterDevice implements Runnable
{
	private final ServerSocket server;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** Starts listening on a free loopback port. */
	public WiFiPrinterDevice() throws IOException
	{
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "WiFiPrinterDevice");
		t.setDaemon(true);
		t.start();
	}

	public int port()
	{
		return server.getLocalPort();
	}

	/** Bytes the printer has received so far. */
	public byte[] getReceived()
	{
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public void close() throws IOException
	{
		server.close();
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[1024];
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				int n;
				while ((n = in.read(buf)) > 0) {
					synchronized (received) {
						received.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// closed, or the connection dropped: wait for the next one
			}
		}
	}
}

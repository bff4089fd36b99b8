/*
 * Sends and receives printer data over a TCP socket. OpenPort parses "host,port" and connects,
 * InitPort then takes the socket's streams, ReadData and WriteData use those streams, and
 * CloseProt releases everything. Socket, host, port and printer name are static, so all instances
 * share one connection and the latest OpenPort or named constructor wins, while opened is kept per
 * instance.
 */
package ObmeRio;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class WiFiOperator implements IPort
{
	private static String address = "";
	private static int port = 0;
	private static Socket sSocket = null;
	private static String printer = "";
	private static String name = "";
	private List slHeader = null;
	private Context context = null;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean opened = false;
	private String remark = "";
	public static HPRTPrinter HP = null;
	
	public WiFiOperator(Context ctx)
	{
		this.context = ctx;
		this.slHeader = new ArrayList();
		this.name = "HPRT";
	}
	
	public WiFiOperator(Context ctx, String name)
	{
		this.context = ctx;
		this.slHeader = new ArrayList();
		// printer is static, so this changes the name every instance reports; the one-argument
		// constructor leaves it unchanged.
		this.printer = name;
		this.name = name;
	}
	@Override
	public boolean CloseProt() 
	{
		try
		{
			if(this.inputStream != null) 
			{
            this.inputStream.close();
            this.inputStream = null;
        }

        if(this.outputStream != null) 
        {
            this.outputStream.close();
            this.outputStream = null;
        }

        if(sSocket != null) 
        {
        	sSocket.close();
        	sSocket = null;
        }
        this.opened = false;

        try 
        {
            Thread.sleep(500L);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        
        return true;
			
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String GetPortType() 
	{
		return "WiFi";
	}

	@Override
	public String GetPrinterModel() 
	{
		return this.printer;
	}

	@Override
	public String GetPrinterName() 
	{
		return this.printer;
	}

	@Override
	public void InitPort() 
	{
		// Must follow a successful OpenPort: without a socket the streams stay null and ReadData
		// or WriteData throw NullPointerException.
		if(sSocket != null) 
		{
	        try 
	        {
	            this.inputStream = sSocket.getInputStream();
	            this.outputStream = sSocket.getOutputStream();
	        } 
	        catch (IOException e) 
	        {
				e.printStackTrace();
	        }
		}
		
	}

	@Override
	public boolean IsOpen() 
	{
		return this.opened;
	}

	@Override
	public boolean OpenPort(String strPortName) 
	{
		// expected format: "host,port"
		address = strPortName.split(",")[0];
		// Input without a comma or with a non-numeric port throws here, before any connection
		// attempt; address and port keep the parsed values even if connecting fails.
		port =  Integer.parseInt(strPortName.split(",")[1]);
		this.opened = false;
		// An empty host or a port of zero or less skips the connection and returns false.
		if(address.length() > 0 && port > 0)
		{
			try {
				sSocket = new Socket(address, port);
			} 
			catch (UnknownHostException e) 
			{
				e.printStackTrace();
				return false;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				return false;
			}
			this.opened = true;
		}

		return this.opened;
	}

	@Override
	public int ReadData(byte[] buffer, int offset, int length) 
	{
        // Returns the byte count read, -1 at the end of the stream or on an IOException.
        int ret = length;

        try {
            ret = this.inputStream.read(buffer, offset, length);
            // buffer[0] is tested whatever the offset, so with offset > 0 it may be a byte this
            // call did not write; a first byte of 22 is reported as 0.
            if(buffer[0] == 22) {
                buffer[0] = 0;
            }
        } catch (IOException e) {
            ret = -1;
        }

        return ret;
	}

	@Override
	public int WriteData(byte[] buffer) 
	{
        return this.WriteData(buffer, 0, buffer.length);
	}

	@Override
	public int WriteData(byte[] buffer, int size) 
	{
		// Writes size bytes, starting at index 0.
		return this.WriteData(buffer, 0, size);
	}

	@Override
	public int WriteData(byte[] buffer, int index, int size) 
	{
        // Copies buffer[index..index+size) into a new array before writing. Example: index 3 and
        // size 4 send buffer[3] through buffer[6]. Size 0 writes nothing and returns 0, and an
        // IOException returns -1.
        int ret = 0;
        try {
            byte[] buf = new byte[size];

            for(int i = 0; i < size; ++i) {
                buf[i] = buffer[i + index];
            }

            this.outputStream.write(buf, 0, size);
            return size;
        }
        catch (IOException e) 
        {
            Log.d("PRTLIB", "WriteData --> error " + e.getMessage());
            ret = -1;
        }
        return ret;
    }
}

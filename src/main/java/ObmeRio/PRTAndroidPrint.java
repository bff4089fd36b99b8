package ObmeRio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Sends printer commands straight to the port; nothing is buffered here. Most methods treat a
 * WriteData result of -1 as failure and send nothing further once one fails.
 */
public class PRTAndroidPrint implements Serializable
{
	public static final String TAG = "PRTLIB";
	public static final boolean Dbg = false;


	// Language
	public String Language="gb2312";
	public static final String TC_GB2312 = ("gb2312");
	public static final String TC_UTF8 = ("utf-8");
	// Printer name
	private static String printerModel= null;

	/**
	 * appContext, deviceTag and HP are static, so each new instance replaces them for every
	 * existing instance.
	 */
	private static Context appContext = null;

	private IPort port = null;
	private static String deviceTag = "";
	private static String defaultLabel = "";
	private boolean supports24Rows = false;
	private static HPRTPrinter HP = null;

	// CurrentStatus
	public final static int PS_NORMAL = 0;	// normal
	public final static int PS_ERR = 5;		// error
	public final static int PS_PRAPEROUT = 3;		// paper out

	// Connect Status
	public static final int ST_OK = 0;		// OK
	public static final int ST_ENABLE = 1;	//ENABLE
	public static final int ST_BOND = 2;		// Bond
	public static final int ST_CONNECT = 3;	// Connect

	// Align Type
	public static final int AT_LEFT = 0;		// AlignLeft
	public static final int AT_CENTER = 1;	// AlignCenter
	public static final int AT_RIGHT = 2;		// AlignRight

	// Barcode Type
	public static final int BC_CODE39 = 0x45;	// CODE39
	public static final int BC_ITF = 0x46;		// ITF
	public static final int BC_CODEBAR = 0x47;	// CODEBAR
	public static final int BC_CODE93 = 0x48;	// CODE93
	public static final int BC_CODE128 = 0x49;	// CODE128
	public static final int BC_DEFAULT = 0x00;	// DEFAULT

	// print barcode HRI
	public static final int BC_HRIBELOW = 0x02;// HRI below barcode
	public static final int BC_HRIUNDER = 0x01;// HRI under barcode
	public static final int BC_HRINONE = 0x00;// HRI none

	public static final int BC_UPCA = 0x41;		// UPC-A
	public static final int BC_UPCE = 0x42;		// UPC-E
	public static final int BC_EAN13 = 0x43;	// EAN13
	public static final int BC_EAN8 = 0x44;		// EAN8

	//***********************************************************************************************
	// INITIAL
	//***********************************************************************************************

	/**
	 * Field Description: Builds the printer commands.
	 */
	private PrinterSetting printerSetting = new PrinterSetting();


	/**
	 * Field Description: Creates the printer with the default model tag.
	 *
	 * @param type port type: "Bluetooth", "USB" or "WiFi"
	 */
	public  PRTAndroidPrint(Context context,String type)
	{
		appContext= context;
		deviceTag = "HPRT";
		// A null type throws here. Any other unknown type leaves port null; only InitPort and
		// OpenPort check for that, and other calls throw NullPointerException.
		if (type.equals("Bluetooth"))
		{
			port = new BTOperator(appContext, deviceTag);
		}else if(type.equals("USB")){
			port = new USBOperator(appContext, deviceTag);
		}else if(type.equals("WiFi")){
			port = new WiFiOperator(appContext, deviceTag);
		}
		HP = new HPRTPrinter();
	}

	/**
	 * Field Description: Creates the printer for the given printer model.
	 * @param context
	 * @param type port type: "Bluetooth", "USB" or "WiFi"
     * @param model printer model
     */
	public  PRTAndroidPrint(Context context,String type, String model)
	{
		appContext= context;
		printerModel = model;
		if (type.equals("Bluetooth"))
		{
			port = new BTOperator(appContext, printerModel);
		}else if(type.equals("USB")){
			port = new USBOperator(appContext, printerModel);
		}else if(type.equals("WiFi")){
			port = new WiFiOperator(appContext, printerModel);
		}
		HP = new HPRTPrinter();
	}

	//***********************************************************************************************
	// FUNCTION
	//***********************************************************************************************

	/**
	 * Field Description: Close the port.
	 */

	public boolean CloseProt()
	{
		return port.CloseProt();
	}


	/**
	 * Field Description: Get the Printer's model .
	 *
	 * @return The Printer's model.
	 */
	public String GetPrinterName()
	{
		return port.GetPrinterModel();
	}


	public void InitPort()
	{
		if(port != null) {
			port.InitPort();
		}
	}


	/**
	 * Description: Whether the port is open.
	 */
	public boolean IsOpen()
	{
		return port.IsOpen();
	}

	public int ReadData(byte[] buffer, int offset, int length)
	{
		return port.ReadData(buffer, offset, length);
	}

	public int WriteData(byte[] buffer)
	{
		return port.WriteData(buffer);
	}

	public int WriteData(byte[] buffer, int size)
	{
		return port.WriteData(buffer, size);
	}

	public int WriteData(byte[] buffer, int offset, int size)
	{
		return port.WriteData(buffer, offset, size);
	}

	/**
	 * Print a two-dimensional barcode, with the command set of the printer model.
	 * @param align           the Barcode alignment, 0 to 2
	 * @param rightLeftMargin the left-right margin, 0 to 48
	 * @param barcodeWidth    the Bar code width
	 * @param barcodeRatio    the Bar code ratio
	 * @param barcodeHeight   the Bar code height
	 * @param barcodeData     the Barcode content
	 */
	public boolean PRTPrintBarcode2(int align, int rightLeftMargin, int barcodeWidth, int barcodeRatio, int barcodeHeight, String barcodeData)
	{
		boolean result = false;
		// The model is read from the port again on each call, and the static printerModel is
		// updated.
		printerModel = GetPrinterName();
		String mCommandType = HP.GetPrintBarcode2Type(printerModel);
		// Any other command type returns false with nothing sent.
		if (mCommandType.equals("TP"))
		{
			result = printBarcodeTp(align, rightLeftMargin, barcodeWidth, barcodeRatio, barcodeHeight, barcodeData);
		}else if(mCommandType.equals("MPT"))
		{
			result = printBarcodeMpt(align, rightLeftMargin, barcodeWidth, barcodeRatio, barcodeHeight, barcodeData);
		}
		return result;
	}


	private boolean printBarcodeTp(int align, int rightLeftMargin, int barcodeWidth, int barcodeRatio, int barcodeHeight, String barcodeData)
	{
		boolean result = false;
		try {
			int mWidth = barcodeWidth;
			int mRatio = barcodeRatio;
			int mHeight = barcodeHeight;
			int mLeftright = rightLeftMargin;
			int mAlign = align;

			//input condition check
			if(mAlign<0 || mAlign > 2){
				return result;
			}

			byte[] tmpData = new byte[9];
			// ESC a <n>: alignment, <n> = 0, 1, 2
			tmpData[0] = 0x1b;
			tmpData[1] = 0x61;
			tmpData[2] = (byte) (mAlign);
			// Stops at the first failed write; commands already sent stay in effect.
			if(port.WriteData(tmpData, 3) == -1)  return result;
			// The margin is checked only after alignment has been sent. A rejected margin
			// therefore returns false with the alignment already changed.
			if(mLeftright<0 || mLeftright > 48){
				return result;
			}
			// GS L <nL><nH>: left margin, in units of 8 dots
			tmpData[0] = 0x1d;
			tmpData[1] = 0x4c;
			// The margin is in units of 8 dots. Example: 48 gives 384, sent as nL 0x80, nH 0x01.
			tmpData[2] = (byte) (mLeftright * 8);// *8
			tmpData[3] = (byte) ((mLeftright * 8 >> 8) & 0x00FF);// *8
			if(port.WriteData(tmpData, 4) == -1)  return result;
			// GS ( k: barcode width
			tmpData[0] = 0x1D;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6B;
			tmpData[3] = (byte) (0x04);
			tmpData[4] = (byte) (0x00);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x41);
			tmpData[7] = (byte) (mWidth);
			tmpData[8] = (byte) (0x00);
			if(port.WriteData(tmpData,9) == -1)  return result;
			// GS ( k: barcode ratio
			tmpData[0] = 0x1D;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6B;
			tmpData[3] = (byte) (0x03);
			tmpData[4] = (byte) (0x00);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x43);
			tmpData[7] = (byte) (mRatio);
			if(port.WriteData(tmpData,8) == -1) return result;
			// GS ( k: barcode height
			tmpData[0] = 0x1d;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6b;
			tmpData[3] = (byte) (0x03);
			tmpData[4] = (byte) (0x00);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x45);
			tmpData[7] = (byte) (mHeight);
			if(port.WriteData(tmpData, 8) == -1) return result;
			// GS ( k: store the data in the symbol storage area
			tmpData[0] = 0x1d;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6b;
			// pL/pH count the three bytes 0x31 0x50 0x30 plus the encoded data bytes, little-endian.
			// Example: 10 data bytes give pL 13, pH 0.
			byte[] contentByte = barcodeData.getBytes(Language);
			tmpData[3] = (byte) ((contentByte.length + 3) & 0xFF);
			tmpData[4] = (byte) (((contentByte.length + 3) >> 8) & 0xFF);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x50);
			tmpData[7] = (byte) (0x30);
			if(port.WriteData(tmpData,8) == -1) return result;
			if(port.WriteData(contentByte, contentByte.length) == -1) return result;
			// GS ( k: print the symbol data in the symbol storage area
			tmpData[3] = (byte)3;
			tmpData[4] = (byte)0;
			tmpData[6] = (byte)0x51;
			if(port.WriteData(tmpData,tmpData.length) == -1) return result;

			result = true;
		} catch (Exception e)
		{
		}
		return result;
	}


	/**
	 *
	 * @param align             barcode alignment: 0: left; 1: center; 2: right;
	 * @param rightLeftMargin   barcode left-right margin, 0 to 48
	 * @param barcodeWidth      barcode width, not sent to the MPT58
	 * @param barcodeRatio      barcode ratio
	 * @param barcodeHeight     barcode height
	 * @param barcodeData       barcode content
	 * */

	private boolean printBarcodeMpt(int align, int rightLeftMargin, int barcodeWidth, int barcodeRatio, int barcodeHeight, String barcodeData)
	{
		boolean result = false;
		try {
			int mWidth = barcodeWidth;
			int mRatio = barcodeRatio;
			int mHeight = barcodeHeight;
			int mLeftright = rightLeftMargin;
			int mAlign = align;
			//input condition check
			if(mAlign<0 || mAlign > 2){
				return result;
			}

			byte[] tmpData = new byte[9];
			// ESC a <n>: alignment, <n> = 0, 1, 2
			tmpData[0] = 0x1b;
			tmpData[1] = 0x61;
			tmpData[2] = (byte) (mAlign);
			if(port.WriteData(tmpData, 3) == -1)  return result;
			if(mLeftright<0 || mLeftright > 48){
				return result;
			}
			// GS L <nL><nH>: left margin, in units of 8 dots
			tmpData[0] = 0x1d;
			tmpData[1] = 0x4c;
			tmpData[2] = (byte) (mLeftright * 8);// *8
			tmpData[3] = (byte) ((mLeftright * 8 >> 8) & 0x00FF);// *8
			if(port.WriteData(tmpData, 4) == -1)  return result;
			// GS ( k: barcode width, not sent to the MPT58
			if(!GetPrinterName().equals("MPT58")){
				tmpData[0] = 0x1D;
				tmpData[1] = 0x28;
				tmpData[2] = 0x6B;
				tmpData[3] = (byte) (0x04);
				tmpData[4] = (byte) (0x00);
				tmpData[5] = (byte) (0x31);
				tmpData[6] = (byte) (0x41);
				tmpData[7] = (byte) (mWidth);
				tmpData[8] = (byte) (0x00);
				if(port.WriteData(tmpData,9) == -1)  return result;
			}
			// GS ( k: barcode ratio
			tmpData[0] = 0x1d;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6b;
			tmpData[3] = (byte) (0x03);
			tmpData[4] = (byte) (0x00);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x43);
			tmpData[7] = (byte) (mRatio);
			if(port.WriteData(tmpData, 8) == -1) return result;
			// GS ( k: barcode height
			tmpData[0] = 0x1d;
			tmpData[1] = 0x28;
			tmpData[2] = 0x6b;
			tmpData[3] = (byte) (0x03);
			tmpData[4] = (byte) (0x00);
			tmpData[5] = (byte) (0x31);
			tmpData[6] = (byte) (0x45);
			tmpData[7] = (byte) (mHeight);
			if(port.WriteData(tmpData, 8) == -1) return result;
			// GS k 0x20: the barcode data follows, ended by 0x00
			tmpData[0] = 0x1d;
			tmpData[1] = 0x6b;
			tmpData[2] = (byte)0x20;
			tmpData[3] = (byte)1;
			tmpData[4] = (byte)1;
			if(port.WriteData(tmpData, 5) == -1) return result;
			byte[] contentByte = barcodeData.getBytes(Language);
			if(port.WriteData(contentByte, contentByte.length) == -1) return result;

			contentByte = new byte[1];
			contentByte[0] = 0x00;
			if(port.WriteData(contentByte, contentByte.length) == -1) return result;

			result = true;

		} catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Print bitmap.
	 *
	 * @param bitmap    the image bitmap
	 * @param delaytime delay after each band, in milliseconds
	 * @return false if the bitmap is null
	 */
	public boolean PRTPrintBitmap(Bitmap bitmap, int delaytime)
	{
		if (bitmap == null) {
			return false;
		}
		int mBmpHeight = bitmap.getHeight();
		byte[] arBand = null;
		int offset = 0;
		// ESC 3 0: line spacing 0
		byte[] tmpCmdData = new byte[10];
		tmpCmdData[0] = 0x1b;
		tmpCmdData[1] = 0x33;
		tmpCmdData[2] = (byte) (00);
		// Write results are ignored in this method, which returns true for any non-null bitmap.
		port.WriteData(tmpCmdData, 3);
		int mUnit = 8;
		// mUnit must equal the band height chosen in getBandLineData. Both come from
		// supports24Rows, which is set only in OpenPort.
		if(supports24Rows){
			mUnit = 24;
		}
		while (offset < mBmpHeight) {
			arBand = getBandLineData(bitmap, offset, true);
			if (arBand == null) {
				break;
			}
			port.WriteData(arBand, arBand.length);
			offset += mUnit;
			try {
				// The delay runs after every band. A negative delaytime makes Thread.sleep throw
				// IllegalArgumentException, which is not caught here.
				Thread.sleep(delaytime);
			} catch (InterruptedException e) {
			}
		}
		// ESC 2: default line spacing
		tmpCmdData[0] = 0x1b;
		tmpCmdData[1] = 0x32;
		port.WriteData(tmpCmdData, 2);
		return true;
	}

	/**
	 * Description: convert band line to command
	 * @param bitmap  bitmap
	 * @param offset  offset
	 * @param appendLineFeed  whether the command ends with a line feed
	 * @return bradLineData, or null when offset is past the bitmap
	 */
	private byte[] getBandLineData(Bitmap bitmap, int offset, boolean appendLineFeed)
	{
		byte[] arRow = null;
		int mWidth = bitmap.getWidth();
		int curHeight = bitmap.getHeight();
		// raster to band mode.
		if(offset < curHeight){
			int minHeight = curHeight-offset;
			byte mHeight = (byte) (supports24Rows ? 24 : 8);
			// The last band may have fewer rows than the unit. The bits for the missing rows stay
			// zero, which prints as white.
			if(minHeight>mHeight){
				minHeight = mHeight;
			}
			int mByteHeight = mHeight/8;
			// A band is 5 header bytes, then mByteHeight bytes per column, then an optional LF.
			// Example: 384 dots wide in 24-dot mode gives 3*384+6 = 1158 bytes.
			arRow = new byte[mByteHeight*mWidth + (appendLineFeed ? 6 : 5)];
			for(int i=0;i<arRow.length;i++){
				arRow[i] = 0x00;
			}
			// ESC * m nL nH, mode: 33(24 dots) or 1(8 dots).
			arRow[0] = 0x1b;
			arRow[1] = 0x2a;
			arRow[2] = supports24Rows ? (byte) 0x21 : (byte) 0x01;
			// The width is sent as little-endian nL/nH. Example: 384 gives nL 128, nH 1.
			arRow[3] = (byte)(mWidth%256);
			arRow[4] = (byte)(mWidth/256);

			int[] argbData = new int[mWidth * minHeight];
			bitmap.getPixels(argbData, 0, mWidth, 0, offset, mWidth, minHeight);
			int temp = 0;
			// Column data starts right after the 5-byte header.
			int bitIndex = 5;
			for(int curPos = 0; curPos < mWidth; curPos++){
				// bit 7 is the top pixel of each byte
				int curBit = 0;
				for(int i = 0;i < minHeight;i++){
					curBit++;
					int curPixel = argbData[i*mWidth+curPos];
					// After 8 rows, move to the next byte of the same column.
					if(curBit > 8){
						curBit = 1;
						bitIndex++;
					}
					// -1 is opaque white (0xFFFFFFFF) and is skipped without a brightness test.
					// Any other pixel prints when the mean of R, G and B is below 128. Alpha is
					// ignored, so a fully transparent black pixel prints.
					if(curPixel != -1){
						// Row 1 of a byte maps to 0x80 and row 8 maps to 0x01.
						temp = (1 << (8 - curBit));
						int r = Color.red(curPixel);
						int g = Color.green(curPixel);
						int b = Color.blue(curPixel);
						if(((r + g + b) / 3) < 128){
							arRow[bitIndex] |= temp;
						}
					}
				}
				// Jumps to the first byte of the next column, however far the inner loop advanced.
				bitIndex = (curPos + 1) * (mByteHeight)+5;
			}
			if(appendLineFeed){
				arRow[(arRow.length-1)] = 0x0a;
			}
		}
		return arRow;
	}

	public boolean PRTPrintLabelBitmap(Bitmap bitmap, int originX, int originY, int width, int height)
	{
		if (bitmap == null) {
			return false;
		}
		int mBmpHeight = bitmap.getHeight();
		byte[] arBand = null;
		int offset = 0;
		// CAN: clear the page buffer
		byte[] mCmdData = new byte[10];
		// Sends one byte, 0x18. The rest of mCmdData is still zero at this point.
		mCmdData[0] = 0x18;
		port.WriteData(mCmdData, 1);
		// ESC W: set the print area
		mCmdData[0] = 0x1b;
		mCmdData[1] = 0x57;
		// Origin and size are 16-bit little-endian values, so each must be between 0 and 65535.
		mCmdData[2] = (byte)(originX%256);
		mCmdData[3] = (byte)(originX/256);
		mCmdData[4] = (byte)(originY%256);
		mCmdData[5] = (byte)(originY/256);
		mCmdData[6] = (byte)(width%256);
		mCmdData[7] = (byte)(width/256);
		mCmdData[8] = (byte)(height%256);
		mCmdData[9] = (byte)(height/256);
		port.WriteData(mCmdData, 10);
		int mUnit = 8;
		if(supports24Rows){ mUnit = 24;}else { mUnit = 8; }
		while(offset < mBmpHeight)
		{
			// No LF is appended; the bands collect in the print area until the FF below prints the
			// page.
			arBand = getBandLineData(bitmap, offset, false);
			if (arBand == null) {
				break;
			}
			port.WriteData(arBand, arBand.length);
			offset += mUnit;
		}
		// FF: print the page
		mCmdData[0] = 0x0c;
		port.WriteData(mCmdData, 1);
		return true;
	}

	/**
	 * Description: Enter standard print model.
	 * @return true or false
	 */
	public boolean PRTSetStandardPrintModel()
	{
		Log.d(TAG, "PRTSetStandardPrintModel...");

		boolean result = false;
		byte[] cmdData = {0x1B, 0x53};  // ESC S (27+83)
		if (port.WriteData(cmdData, cmdData.length) != -1) {
			result = true;
		}

		return result;
	}

	/**
	 * Description: Enter page print model.
	 * @return true or false
	 */
	public boolean PRTSetPagePrintModel()
	{
		Log.d(TAG, "PRTSetStandardPrintModel...");

		boolean result = false;
		byte[] cmdData = {0x1B, 0x4C};  // ESC L (27+76)
		if (port.WriteData(cmdData, cmdData.length) != -1) {
			result = true;
		}

		return result;
	}

	/**
	 * Description: printer goto next label.
	 * @return true or false
	 */
	public boolean PRTGotoNextLabel()
	{
		Log.d(TAG, "PRTGotoNextLabel...");

		boolean result = false;
		byte[] cmdData = {0x1D, 0x0C};  // (29+12)
		if (port.WriteData(cmdData, cmdData.length) != -1) {
			result = true;
		}
		return result;
	}

	/**
	 * Description: printer revolve.
	 * @param paramInt  revolve setting
	 * @return true or false
	 */
	public boolean PRTPrintRevolve(int paramInt)
	{
		Log.d(TAG, "Reset...");

		byte[] arCmd = new byte[1];
		// MakeComm stores the command length in arCmd[0], and only that many bytes are written.
		// The same pattern is used by every MakeComm caller.
		byte[] arCmdRet = printerSetting.MakeComm(17, paramInt, 0, arCmd);
		boolean bRet = port.WriteData(arCmdRet, arCmd[0]) != -1;

		return bRet;
	}


	/**
	 * Description: Get printer state
	 * Parameter : no .
	 * @return PS_NORMAL:printer  is normal.
	 *		   PS_PRAPEROUT:the printer did not answer with its normal state code.
     */

	public int PRTGetCurrentStatus() {

		int result = PS_NORMAL;
		printerModel = GetPrinterName();
		byte[] enquirePrinterData = new byte[2];
		enquirePrinterData[0] = 0x1b;  //27
		enquirePrinterData[1] = 0x76;  //118
		byte[] enquirePrinterStatusData = new byte[3];
		enquirePrinterStatusData[0] = 0x10;  //16
		enquirePrinterStatusData[1] = 0x04;  //4
		enquirePrinterStatusData[2] = 0x01;  //1

		byte[] state = new byte[] { 0x00 };

		// Models with state code type 1 are queried with DLE EOT 1; all others with ESC v.
		if (1==HP.GetPrinterStateCodeType(printerModel)) {
			port.WriteData(enquirePrinterStatusData, 3);
		}else{
			port.WriteData(enquirePrinterData, 2);
		}
		// The read count is ignored. If nothing arrives, state stays 0x00 and is still compared.
		port.ReadData(state, 0, 1);

		// Any mismatch is reported as PS_PRAPEROUT; this method never returns PS_ERR.
		if (state[0]!=(byte)HP.GetPrinterNormalStateCode(printerModel)) {
			result = PS_PRAPEROUT;
		}
		return result;

	}


	/**
	 * Description: Close connection between device and printer.
	 *
	 * @return true: Close success
	 * false: Close fail
	 */
	public boolean PRTCloseConnect(){
		Log.d(TAG, "CloseConnect...");
		boolean ret = false;
		if (CloseProt()) {
			ret = true;
			Log.d(TAG, "CloseConnect succeed");
		}
		return ret;
	}

	/**
	 * Description: Print local file's context to printer.
	 *
	 * @param localFilePath Set local file's path
	 * @param encoding      Set the encoding type to read local file.
	 *                      If encoding is UTF-8,set encoding to ObmeRio.PRTAndroidPrint.TC_UTF8.
	 *                      If encoding is GB2312,set encoding to ObmeRio.PRTAndroidPrint.TC_GB2312.
	 * @return true: The file was read and sent
	 * false: The file is invalid or could not be read
	 */
	public boolean PRTPrintLocalFile(String localFilePath, String encoding)
	{
		Log.d(TAG, "PrintLocalFile...");

		boolean ret = false;
		try {
			StringBuffer sbf = new StringBuffer();
			FileInputStream fis = new FileInputStream(localFilePath);
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			BufferedReader buf = new BufferedReader(isr);
			// FileInputStream already throws for a missing file, which lands in the catch and
			// returns false. true means the file was read and a write was attempted; the write
			// result is not checked.
			if (new File(localFilePath).exists()) {
				ret = true;
				while (buf.ready()) {
					// Every line gets a "\n", including the last. The text is decoded with
					// encoding and re-encoded with Language.
					sbf.append(buf.readLine() + "\n");
				}
				Log.d(TAG, "PrintLocalFile --> Read file succeed");
				byte[] sendData = sbf.toString().getBytes(Language);
				port.WriteData(sendData, sendData.length);
			} else {
				Log.d(TAG, "PrintLocalFile --> Local file is invalid");
			}
			buf.close();
		} catch (Exception e) {
			Log.d(TAG, "PrintLocalFile --> Operate failed");
			e.printStackTrace();
		}
		return ret;

	}



	/**
	 * Description: Reset printer.Abort buffer Data and model. parameters.
	 *
	 * @return true: Reset printer successfully
	 * false: write failed
	 */
	public boolean PRTReset(){
		Log.d(TAG, "Reset...");

		byte[] arCmd = new byte[1];
		byte[] arCmdRet = printerSetting.MakeComm(0, 0, 0, arCmd);
		boolean bRet = port.WriteData(arCmdRet, arCmd[0]) != -1;

		return bRet;
	}

	/**
	 * Description: Send byte stream data to printer
	 *
	 * @param sendData Byte stream buffer
	 * @param sendSize Size need to send
	 * @return true: Send successfully
	 * false: nothing was written
	 */
	public boolean PRTSendBuffer(byte[] sendData, int sendSize)
	{
		Log.d(TAG, "SendBuffer...");

		// Requires more than 0 bytes written, so a sendSize of 0 returns false.
		return (port.WriteData(sendData, sendSize) > 0);
	}

	/**
	 * Description: Send byte stream data to printer.
	 *
	 * @param sendData  Byte stream buffer.
	 * @param offset Position where send start.
	 * @param sendSize Size need to send.
	 * @return true: Send successfully
	 * false: nothing was written
	 */
	public boolean PRTSendBuffer(byte[] sendData, int offset, int sendSize)
	{
		Log.d(TAG, "SendBuffer...");

		return (port.WriteData(sendData, offset, sendSize) > 0);
	}

	/**
	 * Description: Send string data to printer.
	 *
	 * @param data String need to send.
	 * @return true: Send successfully
	 * false: write failed
	 */
	public boolean PRTSendString(String data) throws UnsupportedEncodingException {
		Log.d(TAG, "SendString...");

		boolean result = false;

		byte[] sendData = data.getBytes(Language);
		if (port.WriteData(sendData, sendData.length) != -1) {
			result = true;
		}
		return result;
	}

	/**
	 * Description: Get SDK supported printer model.
	 */

	public String GetSDKSupportPrinter()
	{
		return HP.GetSDKSupportPrinter();
	}

	/**
	 * Description: Get printer's port type.
	 */
	public String GetPortType()
	{
		return port.GetPortType();
	}

	/**
	 * Description: Get lib version.
	 *
	 * @return Lib version
	 */
	public String GetSDKVersion()
	{
		Log.d(TAG, "GetSDKVersion...");

		return "V1.0.1.10-2";
	}

	/**
	 * Description: Opens up the connection.
	 *
	 * @param SrcString When the port is WiFi, model is ip address.
	 *                  When the port is bluetooth, model is bluetooth device name.
	 * @return true  connection ok
	 * false connection fail
	 */

	public boolean OpenPort(String SrcString)
	{
		boolean result = false;
		if(port == null)
		{
			return false;
		}
			// Reads whatever printerModel holds at open time. With the two-argument constructor,
			// that is the value left by an earlier instance, or null.
			supports24Rows = HP.CapRead24Rows(printerModel);
			result = port.OpenPort(SrcString);

		return result;
	}

	/**
	 * Description: Set alignment.
	 *
	 * @param align alignment. values: 0 to 2
	 *              0 --> Left.
	 *              1 --> Center.
	 *              2 --> Right.
	 * @return true: Set successfully
	 * false: write failed
	 */
	public boolean PRTAlignType(int align)
	{
		Log.d(TAG, "AlignType...");

		boolean bRet;

		byte arCmd[] = new byte[1];
		byte arCmdRet[] = printerSetting.MakeComm(6, align, 0, arCmd);
		bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);

		return bRet;
	}

	/**
	 * Description: Set text opposite or not. Text color.
	 *
	 * @param type If set False, text color will transpose to normal.
	 * @return true: Print successfully
	 * false: write failed
	 */
	public boolean PRTOppositeColor(boolean type)
	{
		Log.d(TAG, "OppositeColor...");

		boolean bRet;

		byte arCmd[] = new byte[1];
		byte arCmdRet[] = printerSetting.MakeComm(4, (type?1:0), 0, arCmd);
		bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);

		return bRet;
	}

	/**
	 * Description: set line space.
	 *
	 * @param lineSpace line space.
	 *                  If set to -1 means set default.
	 * @return true: set successfully
	 * false: write failed
	 */
	public boolean PRTSetLineSpace(int lineSpace)
	{
		Log.d(TAG, "SetLineSpace...");

		boolean bRet = true;

		byte arCmd[] = new byte[1];
		byte arCmdRet[];
		// -1 selects the default spacing through the third MakeComm argument.
		if (-1 == lineSpace) {
			arCmdRet = printerSetting.MakeComm(5, 0, 1, arCmd);
		} else {
			arCmdRet = printerSetting.MakeComm(5, lineSpace, 0, arCmd);
		}
		bRet = bRet && (port.WriteData(arCmdRet, arCmd[0]) != -1);

		return bRet;
	}

	/**
	 * Description: Print and feed lines.
	 *
	 * @param lineNum Line number.
	 * @return true: Print successfully
	 * false: write failed
	 */
	public boolean PRTFeedLines(int lineNum)
	{
		Log.d(TAG, "FeedLines...");

		boolean bRet;

		byte arCmd[] = new byte[1];
		byte arCmdRet[] = printerSetting.MakeComm(1, lineNum, 0, arCmd);
		bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);

		return bRet;
	}

	/**
	 * Description: Set the text format. Nothing is sent when all flags are false.
	 *
	 * @param isBold        If true bold.
	 * @param isItalic      If true italic.
	 * @param isUnderline   If true underline.
	 * @param isDoubleWidth If true double width.
	 * @param isDoubleHeight If true double height.
	 * @return true: Set successfully
	 * false: write failed
	 */
	public boolean PRTFormatString(boolean isBold, boolean isItalic, boolean isUnderline,
								   boolean isDoubleWidth, boolean isDoubleHeight)
	{
		Log.d(TAG, "FormatString...");

		boolean bRet = true;

		// When all flags are false, nothing is sent, any earlier formatting stays active, and the
		// method returns true.
		if (isBold || isItalic || isUnderline || isDoubleWidth || isDoubleHeight) {
			byte arCmd[] = new byte[1];
			byte arCmdRet[] = printerSetting.MakeComm(13
					, printerSetting.MakeFormat(isBold, isItalic, isUnderline, isDoubleWidth, isDoubleHeight)
					, 0, arCmd);
			bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);
		}

		return bRet;
	}

	/**
	 * Description: Set print position.
	 *
	 * @param left  Left position.
	 * @param right Right position.
	 * @return true: Set the position successfully
	 * false: write failed
	 */
	public boolean PRTSetPrintPosition(int left,int right)
	{
		Log.d(TAG, "SetPrintPosition...");

		boolean bRet = false;

		byte arCmd[] = new byte[1];
		byte arCmdRet[] = printerSetting.MakeComm(2, left, 0, arCmd);
		bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);
		// The right position is sent only if the left one was written.
		if (bRet) {
			byte arCmd2[] = new byte[1];
			byte arCmdRet2[] = printerSetting.MakeComm(3, right, 0, arCmd2);
			bRet = (port.WriteData(arCmdRet2, arCmd2[0]) != -1);
		}

		return bRet;
	}

	/**
	 * Description: Set duple print.
	 *
	 * @param isDuple If duple.
	 * @return true: Set successfully
	 * false: write failed
	 */
	public boolean PRTDuplePrint(boolean isDuple)
	{
		Log.d(TAG, "DuplePrint...");

		boolean bRet;

		byte arCmd[] = new byte[1];
		byte arCmdRet[] = printerSetting.MakeComm(7, (isDuple?1:0), 0, arCmd);
		bRet = (port.WriteData(arCmdRet, arCmd[0]) != -1);

		return bRet;
	}


	/**
	 * Description :Print curve text, if the model supports it.
	 * @param printMode : curve print mode
	 * @param radian : The maximum radian of the curved characters
	 * @param printString : Print Curve String
	 * @return false or true
	 */

	public boolean PRTPrintCurveText(int printMode,int radian,String printString){
		boolean result = false;
		if(HP.CapPrintCurveText(GetPrinterName())) {
			try {
				byte[] codes = printString.getBytes(Language);
				// Layout: a 5-byte header, the encoded text, then a 0x00 terminator.
				byte[] content = new byte[5 + codes.length + 1];
				content[0] = 0x1D; // gs
				content[1] = 0x22; // "
				content[2] = (byte) printMode;
				// Radian as little-endian bytes. Example: 300 gives 0x2C, 0x01.
				content[3] = (byte) ((radian) % 256);
				content[4] = (byte) ((radian) / 256);
				int offset = 5;
				for (int i = 0; i < codes.length; i++) {
					content[offset++] = codes[i];
				}
				// print-ending
				content[content.length - 1] = 0x00; //"\0"
				if (port.WriteData(content, content.length) != -1) {
					result = true;
				}
			} catch (UnsupportedEncodingException e) {
			}}
		return result;
	}

	/**
	 * Description :Print horizontal lines, fewer than 8.
	 * @param lineSum : the number of horizontal lines
	 * @param Lines : two values per line, each sent as two bytes
	 * @return false or true
	 */

	public boolean PRTPrintHLines(int lineSum,int[] Lines){

		boolean result = false;

		// lineSum must be 0 to 7, and Lines must hold at least lineSum*2 values.
		if(HP.CapPrintHLine(GetPrinterName())&&(lineSum>=0)&&(lineSum<8)) {

			// Each line takes two values of two bytes each. Example: 2 lines give 3+8 = 11 bytes.
			byte[] content = new byte[3 + (lineSum * 4)];
			content[0] = 0x1D; // gs
			content[1] = 0x27; // 27
			content[2] = (byte)lineSum;
			int offset = 3;
			for (int i = 0; i < lineSum*2; i++) {
				content[offset++] = (byte)(Lines[i] % 256);
				content[offset++] = (byte)(Lines[i] / 256);
			}
			if (port.WriteData(content, content.length) != -1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Description : Whether the model supports black mark printing.
	 *
	 * @return false or true
	 */

	public boolean PRTCapBKPrintMode()
	{
		return HP.CapPrintBK(GetPrinterName());
	}

	/**
	 * Description : Whether the model supports horizontal line printing.
	 *
	 * @return false or true
	 */

	public boolean PRTCapPrintHLine()
	{
		return HP.CapPrintHLine(GetPrinterName());
	}

	public boolean PRTCapPrintCurveText()
	{
		return HP.CapPrintCurveText(GetPrinterName());
	}

	public boolean PRTCapPrintMiniFont()
	{
		return HP.CapPrintMiniFont(GetPrinterName());
	}

	/**
	 * Description : Enter black mark print mode, if the model supports it.
	 *
	 * @param markOffset : begin offset
	 * @param posOffset : end offset
	 * @return false or true
	 */

	public boolean PRTEnterBKPrintMode(int markOffset, int posOffset) {

		boolean result = false;
		Log.i(TAG, "EnterBKPrintMode...");
		if (HP.CapPrintBK(GetPrinterName())) {

			// Each offset keeps only 9 bits: the low byte plus bit 8. Example: 300 gives 0x2C,
			// 0x01; 600 gives 0x58, 0x00.
			byte[] bytes = new byte[]{0x1B, 0x36, (byte) ((markOffset) & 0xFF), (byte) (((markOffset) & 0x100) >>> 8), (byte) ((posOffset) & 0xFF), (byte) (((posOffset) & 0x100) >>> 8)};
			Log.i(TAG, "PrintMode: begin:" + String.format("%04d", markOffset) + "   end:" + String.format("%04d", posOffset));
			Log.i(TAG, "PrintModeCMD:" + String.format("%02d", bytes[0]) + "  " + String.format("%02d", bytes[0]) + "  "
					+ String.format("%02d", bytes[1]) + "  " + String.format("%02d", bytes[2]) + "  " + String.format("%02d", bytes[3])
					+ "  " + String.format("%02d", bytes[4]) + "  " + String.format("%02d", bytes[5]));
			if (port.WriteData(bytes, bytes.length) != -1) {
				result = true;
				Log.i(TAG, "EnterBKPrintMode successful...");
			}
		}
		return result;
	}

	/**
	 * Description : Exit black mark print mode, if the model supports it.
	 *
	 * @return false or true
	 */
	public boolean PRTExitBKPrintMode() {

		boolean result = false;
		if (HP.CapPrintBK(GetPrinterName())) {

			byte[] bytes = new byte[]{0x1B, 0x37};
			if (port.WriteData(bytes, bytes.length) != -1) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Field Description:Cap Full Cutter Or Half Cutter;
	 */
	public boolean  PRTCapPaperCut(){

		return HP.CapPaperCut(GetPrinterName());

	}

	/**
	 * Field Description: Cut the paper, full cut or partial cut.
	 */
	public boolean PRTPaperCut(boolean fullCut){
		boolean result;
		byte[] content = new byte[3];
		content[0] = 0x1D;
		content[1] = 0x56;
		// Byte 2 is 0 for a full cut and 1 for a partial cut. The model's cutter support is not
		// checked here.
		if(fullCut){
			content[2] = 0x00;
			if (port.WriteData(content, content.length) == -1) {
				result = false;
			}else{result = true;}
		}else{
			content[2] = 0x01;
			if (port.WriteData(content, content.length) == -1) {
				result = false;}else{
				result = true;}
		}
		return result;
	}

	public boolean PRTCapPrintBarcode()
	{
		return HP.CapPrintBarcode(GetPrinterName());
	}

	public boolean PRTCapPrintBarcode2()
	{
		return HP.CapPrintBarcode2(GetPrinterName());
	}

	/**
	 * Description: Print goods with bar code.
	 *
	 * @param type   Bar code type.
	 * @param width  Bar code ModulesWidth, 1 to 4, default 2.
	 * @param height Bar code Height, default 36.
	 * @param align  Bar code HRI position, 0 to 2, default 2.
	 * @param code   Bar code code.
	 */

	public boolean PRTPrintBarcode(int type, int width, int height, int align, String code)
	{
		Log.d(TAG, "PrintBarcode...");

		boolean result = false;

		int ModulesWidth = width;

		// Widths outside 1 to 4 fall back to 2.
		if (ModulesWidth <= 0 || ModulesWidth > 4) {
			ModulesWidth = 2;
		}

		byte[] arDataCh = new byte[1];
		byte[] arDataChRet = printerSetting.MakeComm(10, ModulesWidth, 0, arDataCh);
		// Each command is sent only after the previous one succeeded. The debug dump reads three
		// bytes, so each MakeComm result must be at least 3 bytes long.
		if (port.WriteData(arDataChRet, arDataCh[0]) != -1) {
			System.out.println("BTP_barWidth " + arDataChRet.length);
			for (int i = 0; i < 3; i++) {
				int ab = 0xFF & arDataChRet[i];
				System.out.print(Integer.toHexString(ab) + " ");
			}
			System.out.println();

			int mHeight = height;
			if (mHeight <= 0) {
				mHeight = 36;
			}
			byte[] arDataCh2 = new byte[1];
			byte[] arDataChRet2 = printerSetting.MakeComm(11, mHeight, 0, arDataCh2);
			if (port.WriteData(arDataChRet2, arDataCh2[0]) != -1) {
				System.out.println("BTP_barHeight " + arDataChRet2.length);
				for (int i = 0; i < 3; i++) {
					int ab = 0xFF & arDataChRet2[i];
					System.out.print(Integer.toHexString(ab) + " ");
				}
				System.out.println();

				int tmpAlign = align;
				// HRI positions outside 0 to 2 fall back to 2.
				if (tmpAlign < 0 || tmpAlign > 2) {
					tmpAlign = 2;
				}
				byte[] arDataCh3 = new byte[1];
				byte[] arDataChRet3 = printerSetting.MakeComm(12, tmpAlign, 0, arDataCh3);
				if (port.WriteData(arDataChRet3, arDataCh3[0]) != -1) {
					System.out.println("BTP_barHRI " + arDataChRet3.length);
					for (int i = 0; i < 3; i++) {
						int ab = 0xFF & arDataChRet3[i];
						System.out.print(Integer.toHexString(ab) + " ");
					}
					System.out.println();

					byte[] arDataCh4 = new byte[1];
					// The length passed is the character count of code.
					byte[] arDataChRet4 = printerSetting.MakeComm(8, type, code.length(), arDataCh4);
					if (port.WriteData(arDataChRet4, arDataCh4[0]) != -1) {
						System.out.println("BTP_barCode " + arDataChRet4.length);
						for (int i = 0; i < 3; i++) {
							int ab = 0xFF & arDataChRet4[i];
							System.out.print(Integer.toHexString(ab) + " ");
						}
						System.out.println();

						// The data is encoded with the platform default charset, not Language.
						byte[] codedata = code.getBytes();
						if (port.WriteData(codedata, codedata.length) != -1) {
							System.out.println("BTP_barSTR " + codedata.length);
							for (int i = 0; i < codedata.length; i++) {
								int ab = 0xFF & codedata[i];
								System.out.print(Integer.toHexString(ab) + " ");
							}
							System.out.println();
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

}

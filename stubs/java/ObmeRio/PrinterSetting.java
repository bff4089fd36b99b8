// Stand-in for the HPRT printer SDK's command builder (PrinterSetting), which no registry serves.
package ObmeRio;

/**
 * Builds the ESC/POS bytes of one printer command. MakeComm returns the command and puts its
 * length in len[0]; the returned array is never shorter than 3 bytes.
 */
public class PrinterSetting
{
	public PrinterSetting()
	{
	}

	/**
	 * @param cmd 0 reset, 1 feed n dots, 2 left margin, 3 print area width, 4 reverse colours,
	 *            5 line space (p2 1: default), 6 align, 7 double strike, 8 barcode of type p1 with
	 *            p2 bytes to follow, 10 barcode width, 11 barcode height, 12 barcode text position,
	 *            13 print mode (MakeFormat), 17 rotate 90 degrees
	 */
	public byte[] MakeComm(int cmd, int p1, int p2, byte[] len)
	{
		byte[] c;
		switch (cmd) {
		case 0: c = new byte[]{0x1b, 0x40}; break;
		case 1: c = new byte[]{0x1b, 0x4a, (byte) p1}; break;
		case 2: c = new byte[]{0x1d, 0x4c, (byte) (p1 % 256), (byte) (p1 / 256)}; break;
		case 3: c = new byte[]{0x1d, 0x57, (byte) (p1 % 256), (byte) (p1 / 256)}; break;
		case 4: c = new byte[]{0x1d, 0x42, (byte) p1}; break;
		case 5: c = p2 == 1 ? new byte[]{0x1b, 0x32} : new byte[]{0x1b, 0x33, (byte) p1}; break;
		case 6: c = new byte[]{0x1b, 0x61, (byte) p1}; break;
		case 7: c = new byte[]{0x1b, 0x47, (byte) p1}; break;
		case 8: c = new byte[]{0x1d, 0x6b, (byte) p1, (byte) p2}; break;
		case 10: c = new byte[]{0x1d, 0x77, (byte) p1}; break;
		case 11: c = new byte[]{0x1d, 0x68, (byte) p1}; break;
		case 12: c = new byte[]{0x1d, 0x48, (byte) p1}; break;
		case 13: c = new byte[]{0x1b, 0x21, (byte) p1}; break;
		case 17: c = new byte[]{0x1b, 0x56, (byte) p1}; break;
		default: c = new byte[0]; break;
		}
		len[0] = (byte) c.length;
		if (c.length < 3) {
			byte[] r = new byte[3];
			System.arraycopy(c, 0, r, 0, c.length);
			return r;
		}
		return c;
	}

	// ESC ! bits: bold 0x08, double height 0x10, double width 0x20, underline 0x80; italic has
	// no ESC ! bit and is sent as the emphasised form.
	public int MakeFormat(boolean isBold, boolean isItalic, boolean isUnderline, boolean isDoubleWidth, boolean isDoubleHeight)
	{
		int n = 0;
		if (isBold || isItalic) n |= 0x08;
		if (isDoubleHeight) n |= 0x10;
		if (isDoubleWidth) n |= 0x20;
		if (isUnderline) n |= 0x80;
		return n;
	}
}

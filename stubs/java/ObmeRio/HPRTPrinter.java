// Stand-in for the HPRT printer SDK's model table (HPRTPrinter), which no registry serves.
package ObmeRio;

/**
 * What each printer model supports. Models are compared ignoring case; an unknown or null model
 * supports only the plain ESC/POS commands.
 */
public class HPRTPrinter
{
	private static final String[] MODELS = {"MPT58", "MPT80", "TP801", "TP805", "POS58A PRINTER", "LGP-58II"};

	public HPRTPrinter()
	{
	}

	public String GetSDKSupportPrinter()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MODELS.length; i++) {
			sb.append(i > 0 ? "," : "").append(MODELS[i]);
		}
		return sb.toString();
	}

	private static boolean isModel(String model, String prefix)
	{
		return model != null && model.toUpperCase().startsWith(prefix);
	}

	// MPT models take the GS k 0x20 form of the 2D barcode, the others GS ( k.
	public String GetPrintBarcode2Type(String model)
	{
		return isModel(model, "MPT") ? "MPT" : "TP";
	}

	// 1: status asked with DLE EOT 1; 0: with ESC v.
	public int GetPrinterStateCodeType(String model)
	{
		return isModel(model, "TP") ? 1 : 0;
	}

	// Status byte of a printer that has paper and no error.
	public int GetPrinterNormalStateCode(String model)
	{
		return 0x00;
	}

	// 80 mm printers print bitmaps in bands of 24 dots.
	public boolean CapRead24Rows(String model)
	{
		return isModel(model, "TP80") || isModel(model, "MPT80");
	}

	public boolean CapPrintBarcode(String model)
	{
		return true;
	}

	public boolean CapPrintBarcode2(String model)
	{
		return isModel(model, "TP") || isModel(model, "MPT");
	}

	public boolean CapPrintCurveText(String model)
	{
		return isModel(model, "TP80");
	}

	public boolean CapPrintHLine(String model)
	{
		return isModel(model, "TP80");
	}

	public boolean CapPrintBK(String model)
	{
		return isModel(model, "TP80");
	}

	public boolean CapPrintMiniFont(String model)
	{
		return isModel(model, "TP80") || isModel(model, "MPT");
	}

	// Models with a cutter.
	public boolean CapPaperCut(String model)
	{
		return isModel(model, "TP80") || isModel(model, "LGP-58II");
	}
}

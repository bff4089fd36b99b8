package com.solritro.food.pages;

/**
 * Choice of the printer's port, by the names SmartPrinter and PRTAndroidPrint take: USB,
 * Bluetooth, WiFi. Handed back under PrinterSetting.PARAMS_CONNECT_TYPE.
 */
public class PrinterConnectType extends PrinterNames {

	/**
	 * PrinterSetting.showValues compares these spellings literally, and PrintTag passes them to
	 * SmartPrinter as the port. Renaming one loses its device lookup.
	 */
	public static final String[] TYPES = { "USB", "Bluetooth", "WiFi" };

	@Override
	protected String[] getItems() {
		return TYPES;
	}

	@Override
	protected String getResultKey() {
		return PrinterSetting.PARAMS_CONNECT_TYPE;
	}

	@Override
	protected int getTitleId() {
		return R.string.printer_connect_type;
	}

	@Override
	public String getClassName() {
		return "PrinterConnectType";
	}
}

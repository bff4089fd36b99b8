package com.solritro.food.inc;

/**
 * Server addresses. All of them hang off one base address, read once at class init from the
 * Java system property "food.server" (default http://127.0.0.1:8765/, the stub server on this
 * machine); set the property before this class is first used. Paths below the base:
 * chain (main API), two (news and heartbeat), pay (pay callbacks), leshua (Leshua order query
 * and barcode images), pages/interface/authno/ (authorisation codes and password checks).
 */
public class Ini {

	/** proyect type: logs of some services are written only when true **/
	public static final Boolean isTest = Config.isTest;

	private static final String _API_SERVER = withSlash(System.getProperty("food.server", "http://127.0.0.1:8765/"));

	public static final String _API_SERVER_CHAIN = _API_SERVER + "chain";
	public static final String _API_SERVER_TWO = _API_SERVER + "two";
	public static final String _API_PAY_CALLBACK_URL = _API_SERVER + "pay";
	public static final String _API_LESHUA_ORDER_URL = _API_SERVER + "leshua";
	public static final String _API_AUTHNO_URL = _API_SERVER + "pages/interface/authno/";

	private static String withSlash(String pUrl) {
		// Only one "/" is added; a base already ending in "/" is kept as it is.
		return pUrl.endsWith("/") ? pUrl : pUrl + "/";
	}
}

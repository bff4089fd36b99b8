package com.solritro.food.libs;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import android.content.Context;
import android.content.pm.PackageManager;

import com.solritro.food.inc.Config;
import com.solritro.food.inc.Ini;
import com.solritro.food.pages.lib.PreferenceValues;

/**
 * Static helpers shared by the pages.
 *
 * Requests to the app server (Ini._API_SERVER_CHAIN and the other Ini addresses):
 *   GET  <server>?act=<act>&p=<p>&sign=<sign>
 *   POST <server> with the body act=<act>&p=<p>&sign=<sign> (x-www-form-urlencoded)
 * p is a JSON object, URL-encoded as UTF-8 (the callers encode it themselves, or getP does);
 * getP(map) writes the map's keys in sorted order.
 * sign = lower-case hex MD5 of the UTF-8 text "act=" + act + "&p=" + json + "&key=" + _SIGN_KEY,
 * where json is p before URL encoding (what a server reads back after decoding the parameter).
 *
 * Pay app and Leshua signs: the map's entries sorted by key, each as "k=v&", then "key=<key>",
 * MD5 in upper-case hex.
 */
public class Function {

	/** key shared with the app server for getSign **/
	private static final String _SIGN_KEY = "YOUR_API_SIGN_KEY";

	/**
	 * One generator is shared by the random digits of order and member numbers.
	 */
	private static final Random RANDOM = new Random();

	//* version *//
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Falls back to the built-in version when the package lookup fails.
		return Config._VERSION_CODE;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return Config._VERSION;
	}

	//* server request *//
	public static String getSign(String act, String p) {
		// act and p are joined with no escaping, so p must be the same unencoded JSON text that
		// the server will decode from the request.
		return MD5.md5("act=" + act + "&p=" + p + "&key=" + _SIGN_KEY);
	}

	public static String getSign(String act, Map<String, ?> map) {
		return getSign(act, getJson(map));
	}

	/**
	 * The map as a JSON object with sorted keys, URL-encoded.
	 */
	public static String getP(Map<String, ?> map) {
		return urlEncode(getJson(map));
	}

	public static String getHttpGetUrl(String act, String p, String sign) {
		return getHttpGetUrl(act, Ini._API_SERVER_CHAIN, p, sign);
	}

	public static String getHttpGetUrl(String act, String server, String p, String sign) {
		return server + "?" + getPostParam(act, p, sign);
	}

	public static String getPostParam(String act, String p, String sign) {
		return "act=" + act + "&p=" + p + "&sign=" + sign;
	}

	private static String getJson(Map<String, ?> map) {
		// The TreeMap sorts the keys, so equal maps always give the same JSON text and so the same
		// sign. A null key throws here.
		return new JSONObject(new TreeMap<String, Object>(map)).toString();
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Java always supports UTF-8, so the unencoded fallback does not run in practice.
		return s;
	}

	//* pay app (Leshua) *//
	public static String getPayAppSign(Map<String, ?> map, String key) {
		return getMapSign(map, key);
	}

	/**
	 * Sign of the data the pay app returns, checked against its openpos_sign.
	 */
	public static String getPayAppResSign(Map<String, ?> map, String key) {
		return getMapSign(map, key);
	}

	public static String getLeshuaOrderSignByThirdOrderId(Map<String, ?> map) {
		return getMapSign(map, Config._YEAHKA_KEY_SIGN);
	}

	public static String getLeshuaOrderSignP(Map<String, ?> map) {
		return getP(map);
	}

	public static String getLeshuaOrderHttpGetUrl(String act, String p, String sign) {
		return getHttpGetUrl(act, Ini._API_LESHUA_ORDER_URL, p, sign);
	}

	/**
	 * Form fields asking Ini._API_LESHUA_ORDER_URL for the image of an EAN-13 or EAN-8 code:
	 * act=getBarcodeImage, code, type (EAN13 or EAN8 from the length) and the sign of code and
	 * type.
	 */
	public static List<NameValuePair> getBarcodeImageNameValuePare(String barcode, int length) {
		Map<String, String> map = new TreeMap<String, String>();
		map.put("code", barcode);
		// Any length other than 8 is sent as EAN13.
		map.put("type", length == 8 ? "EAN8" : "EAN13");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("act", "getBarcodeImage"));
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		params.add(new BasicNameValuePair("sign", getMapSign(map, Config._YEAHKA_KEY_SIGN)));
		return params;
	}

	private static String getMapSign(Map<String, ?> map, String key) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
			// Values are written with toString and no escaping, and a null value appears as
			// "null". For example {b=2, a=1} with key K digests "a=1&b=2&key=K".
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		sb.append("key=").append(key);
		return MD5.md5(sb.toString()).toUpperCase();
	}

	//* date and time *//
	public static String getDateTime() {
		return getDateTime(0, null);
	}

	public static String getDateTime(int type) {
		return getDateTime(type, null);
	}

	/**
	 * The time c (now when null) as text: 0 "yyyy-MM-dd HH:mm:ss", 1 "yyyy-MM-dd",
	 * 2 "yyyyMMdd", 3 "yyyyMMddHHmmss", 5 "HH:mm:ss"; any other type as 0.
	 */
	public static String getDateTime(int type, Calendar c) {
		String format;
		switch (type) {
		case 1: format = "yyyy-MM-dd"; break;
		case 2: format = "yyyyMMdd"; break;
		case 3: format = "yyyyMMddHHmmss"; break;
		case 5: format = "HH:mm:ss"; break;
		default: format = "yyyy-MM-dd HH:mm:ss"; break;
		}
		if (c == null) c = Calendar.getInstance();
		// SimpleDateFormat is not thread-safe, so a fresh one per call lets threads call this at
		// once. It uses the device's default time zone.
		return new SimpleDateFormat(format).format(c.getTime());
	}

	/**
	 * Now less the given days, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDataTime(int days) {
		Calendar c = Calendar.getInstance();
		// Negative days move forward, e.g. -1 gives this time tomorrow.
		c.add(Calendar.DAY_OF_MONTH, -days);
		return getDateTime(0, c);
	}

	/**
	 * 0 when time1 is not earlier than time2, 1 when it is. Times are "yyyy-MM-dd HH:mm:ss";
	 * others compare as text.
	 */
	public static int compareTime(String time1, String time2) {
		int diff;
		try {
			diff = Long.compare(parseTime(time1), parseTime(time2));
		} catch (ParseException e) {
			// The text fallback orders same-width formats such as "yyyyMMdd" correctly. A null
			// time compares as "null".
			diff = ("" + time1).compareTo("" + time2);
		}
		// Equal times give 0, so on a tie getMaxTime returns time1 and getMinTime returns time2.
		return diff >= 0 ? 0 : 1;
	}

	public static String getMaxTime(String time1, String time2) {
		return compareTime(time1, time2) == 0 ? time1 : time2;
	}

	public static String getMinTime(String time1, String time2) {
		return compareTime(time1, time2) == 0 ? time2 : time1;
	}

	/**
	 * {days, hours, minutes} from start to end, each "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd";
	 * {0, 0, 0} when either cannot be read.
	 */
	public static int[] getTimeBetween(String start, String end) {
		long ms;
		try {
			ms = parseTime(end) - parseTime(start);
		} catch (ParseException e) {
			e.printStackTrace();
			return new int[]{0, 0, 0};
		}
		long day = 24 * 60 * 60 * 1000L;
		// The remainders keep hours below 24 and minutes below 60. For example, 90061000 ms (1
		// day, 1 h, 1 min, 1 s) gives {1, 1, 1}. Seconds are dropped, and an end before start
		// gives negative parts.
		return new int[]{(int) (ms / day), (int) (ms % day / (60 * 60 * 1000L)), (int) (ms % (60 * 60 * 1000L) / (60 * 1000L))};
	}

	private static long parseTime(String time) throws ParseException {
		if (time == null) throw new ParseException("null", 0);
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			// The long pattern is tried first because parse reads only a prefix, so "yyyy-MM-dd"
			// would accept the full text and lose the time. A date alone reads as midnight.
			return new SimpleDateFormat("yyyy-MM-dd").parse(time).getTime();
		}
	}

	/**
	 * Config._SHIFTNO_AM before noon, Config._SHIFTNO_PM from noon.
	 */
	public static String getShiftNo() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? Config._SHIFTNO_AM : Config._SHIFTNO_PM;
	}

	//* numbers *//
	/**
	 * A local order number: "yyyyMMddHHmmss" and 4 random digits.
	 */
	public static String getOrderNo() {
		// Uniqueness rests only on the second and 4 random digits, so two calls in one second can
		// give the same number.
		return getDateTime(3, null) + String.format("%04d", RANDOM.nextInt(10000));
	}

	/**
	 * pre, then id, then getOrderNo().
	 */
	public static String getOrderNo(String pre, int id) {
		return pre + id + getOrderNo();
	}

	/**
	 * A member card number: pre, then id, then "yyMMddHHmmss" and 2 random digits.
	 */
	public static String getMemNo(String pre, int id) {
		// substring(2) drops the first two year digits of the yyyyMMddHHmmss text.
		return pre + id + getDateTime(3, null).substring(2) + String.format("%02d", RANDOM.nextInt(100));
	}

	/**
	 * The receipt list number to use next on the given day: the stored one when it was stored
	 * for that day (PreferenceValues.setOrderListNo), else 1.
	 */
	public static int getOrderListNo(Context context, String date) {
		String stored = PreferenceValues.getOrderListNo(context);
		if (stored != null) {
			String[] parts = stored.split(",");
			// The stored value must be "<date>,<number>". Another day, another shape or a
			// non-numeric count all restart at 1.
			if (parts.length == 2 && parts[0].equals(date) && ValidData.validInt(parts[1])) {
				return Integer.valueOf(parts[1]);
			}
		}
		return 1;
	}

	//* format *//
	/**
	 * A quantity with up to 3 decimals and no trailing zeros, e.g. 2.0 gives "2", 1.250 "1.25".
	 */
	public static String getFormatAmount(double amount) {
		// DecimalFormat rounds half even to 3 places and takes the decimal separator from the
		// default locale.
		return new DecimalFormat("0.###").format(amount);
	}

	/**
	 * As getFormatAmount(double) for a number; any other text comes back unchanged.
	 */
	public static String getFormatAmount(String amount) {
		return formatNumber(amount, "0.###");
	}

	/**
	 * A price with up to 2 decimals and no trailing zeros, e.g. "12.50" gives "12.5", "3.00"
	 * "3"; any other text comes back unchanged.
	 */
	public static String getFormatPrice(String price) {
		return formatNumber(price, "0.##");
	}

	/**
	 * A discount with no trailing zeros, e.g. "8.0" gives "8", "8.5" stays "8.5".
	 */
	public static String getFormatDiscountInt(String discount) {
		return formatNumber(discount, "0.##");
	}

	private static String formatNumber(String number, String pattern) {
		try {
			// A null number becomes the text "null", which fails to parse, so null comes back.
			return new DecimalFormat(pattern).format(Double.valueOf(("" + number).trim()));
		} catch (NumberFormatException e) {
			return number;
		}
	}

	//* device *//
	/**
	 * The first IPv4 address of this device that is not a loopback one, or "".
	 */
	public static String getLocalIPAddress() throws SocketException {
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements()) {
			Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				// IPv6 addresses are skipped. When there are several IPv4 addresses, interface
				// order decides which one is returned.
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		return "";
	}

	/**
	 * Account that may close the app from the login screen without a check, from the system
	 * properties food.virtualMobile and food.virtualPassword; empty (so matching no input)
	 * when unset.
	 */
	public static String getVirtualMobile() {
		return System.getProperty("food.virtualMobile", "");
	}

	public static String getVirtualPassword() {
		return System.getProperty("food.virtualPassword", "");
	}
}

// Stand-in for the shop's back-end (which cannot be had): its database, held in memory.
// Tables are lists of org.json rows whose columns are the app's local database columns
// (DT_MerchantUser rows have mu_user, mu_password, ...). Loaded from seed.json at start.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's tables.
 *
 * Tables named DT_* and ST_* mirror the app's local tables of the same name and are what
 * iniDataDowanLoad hands out. Tables named SV_* are the server's own (privileges, store
 * settings, counters) and are never handed out.
 *
 * Whoever changes a row that the app downloads calls touch(row), so the row's *_freshtime is
 * newer than what the app has and its next incremental download picks it up.
 *
 * Not thread-safe by itself: StubServer runs one request at a time.
 */
public class DataStore {

	/** System property naming the seed file to load instead of seed.json. */
	public static final String SEED_PROPERTY = "stubserver.seed";

	private final Map<String, List<JSONObject>> mTables = new LinkedHashMap<String, List<JSONObject>>();

	/**
	 * The seed, looked for in this order: the file named by the system property stubserver.seed,
	 * the file stubs/server/seed.json under the working directory, the class path resource
	 * seed.json.
	 */
	public static DataStore loadSeed() throws IOException, JSONException {
		String prop = System.getProperty(SEED_PROPERTY);
		if (prop != null && prop.length() > 0) {
			return fromJson(read(new FileInputStream(prop)));
		}
		File file = new File("stubs/server/seed.json");
		if (file.isFile()) {
			return fromJson(read(new FileInputStream(file)));
		}
		InputStream in = DataStore.class.getClassLoader().getResourceAsStream("seed.json");
		if (in == null) {
			throw new IOException("seed.json not found (set -D" + SEED_PROPERTY + "=<file>)");
		}
		return fromJson(read(in));
	}

	/**
	 * Data from seed text: {"tables": {"DT_X": [row, ...], ...}}. Keys starting with "_" (at the
	 * top or inside "tables") are comments.
	 */
	public static DataStore fromJson(String text) throws JSONException {
		DataStore data = new DataStore();
		JSONObject tables = new JSONObject(text).getJSONObject("tables");
		Iterator<String> names = tables.keys();
		while (names.hasNext()) {
			String name = names.next();
			if (name.startsWith("_")) {
				continue;
			}
			JSONArray rows = tables.getJSONArray(name);
			List<JSONObject> list = data.table(name);
			for (int i = 0; i < rows.length(); i++) {
				list.add(rows.getJSONObject(i));
			}
		}
		return data;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The live list of a table's rows; an unknown table is created empty. */
	public List<JSONObject> table(String name) {
		List<JSONObject> rows = mTables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			mTables.put(name, rows);
		}
		return rows;
	}

	public boolean hasTable(String name) {
		return mTables.containsKey(name);
	}

	public Set<String> tableNames() {
		return mTables.keySet();
	}

	/**
	 * Rows whose columns equal the given values, as text: select("DT_MerchantUser", "mu_user", "13800000001").
	 * Reads hold the store's lock, which the server holds while it answers, so a test may poll while requests run.
	 */
	public synchronized List<JSONObject> select(String table, Object... colValues) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (matches(row, colValues)) {
				found.add(row);
			}
		}
		return found;
	}

	/** The first row select would give, or null. */
	public synchronized JSONObject first(String table, Object... colValues) {
		for (JSONObject row : table(table)) {
			if (matches(row, colValues)) {
				return row;
			}
		}
		return null;
	}

	/** Appends the row to the table and returns it. */
	public JSONObject insert(String table, JSONObject row) {
		table(table).add(row);
		return row;
	}

	/** One more than the largest number in the column (1 for an empty table). */
	public int nextId(String table, String column) {
		int max = 0;
		for (JSONObject row : table(table)) {
			max = Math.max(max, num(row, column));
		}
		return max + 1;
	}

	/**
	 * The rows of a table that belong to one merchant and store: *_merchantid equal to merchantid,
	 * and, when the table has a *_storeid column, *_storeid equal to storeid or 0 (rows of the
	 * whole merchant). DT_CompanyInfo is the merchant itself (ci_id); DT_MerchantStore is the store
	 * itself (ms_id).
	 */
	public List<JSONObject> forStore(String table, int merchantid, int storeid) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (belongs(table, row, merchantid, storeid)) {
				found.add(row);
			}
		}
		return found;
	}

	/** Whether a row belongs to the merchant and store, as forStore decides. */
	public static boolean belongs(String table, JSONObject row, int merchantid, int storeid) {
		if (table.equals("DT_CompanyInfo")) {
			return num(row, "ci_id") == merchantid;
		}
		if (table.equals("DT_MerchantStore")) {
			return num(row, "ms_merchantid") == merchantid && num(row, "ms_id") == storeid;
		}
		String merchantCol = column(row, "_merchantid");
		String storeCol = column(row, "_storeid");
		if (merchantCol != null && num(row, merchantCol) != merchantid) {
			return false;
		}
		if (storeCol != null && num(row, storeCol) != storeid && num(row, storeCol) != 0) {
			return false;
		}
		return true;
	}

	/** The row's first column whose name ends with the suffix, or null. */
	public static String column(JSONObject row, String suffix) {
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.endsWith(suffix)) {
				return key;
			}
		}
		return null;
	}

	/** Sets every *_freshtime column of the row to now, so the app's next download takes the row. */
	public static void touch(JSONObject row) {
		String now = now();
		List<String> cols = new ArrayList<String>();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.endsWith("_freshtime")) {
				cols.add(key);
			}
		}
		for (String col : cols) {
			put(row, col, now);
		}
	}

	/** The row's newest *_freshtime value, or "" when it has none. */
	public static String freshtime(JSONObject row) {
		String max = "";
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.endsWith("_freshtime")) {
				String v = str(row, key);
				if (v.compareTo(max) > 0) {
					max = v;
				}
			}
		}
		return max;
	}

	/** Whether each column named in colValues (name, value, name, value, ...) equals its value as text. */
	public static boolean matches(JSONObject row, Object... colValues) {
		for (int i = 0; i + 1 < colValues.length; i += 2) {
			if (!str(row, String.valueOf(colValues[i])).equals(String.valueOf(colValues[i + 1]))) {
				return false;
			}
		}
		return true;
	}

	/** A column as text; "" when missing or null. Whole numbers come without ".0". */
	public static String str(JSONObject row, String col) {
		Object v = row == null ? null : row.opt(col);
		if (v == null || v == JSONObject.NULL) {
			return "";
		}
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
			return String.valueOf(((Double) v).longValue());
		}
		return String.valueOf(v);
	}

	/** A column as a whole number; 0 when missing or not a number. */
	public static int num(JSONObject row, String col) {
		return (int) dbl(row, col);
	}

	/** A column as a number; 0 when missing or not a number. */
	public static double dbl(JSONObject row, String col) {
		try {
			return Double.parseDouble(str(row, col).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** put without the checked exception (org.json only throws it for NaN and infinite numbers). */
	public static JSONObject put(JSONObject row, String col, Object value) {
		try {
			row.put(col, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(col + " = " + value, e);
		}
		return row;
	}

	/** A copy of the row without null values (the app would store them as the text "null"). */
	public static JSONObject copy(JSONObject row) {
		JSONObject c = new JSONObject();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object v = row.opt(key);
			if (v != null && v != JSONObject.NULL) {
				put(c, key, v);
			}
		}
		return c;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss", the app's time format. */
	public static String now() {
		return date("yyyy-MM-dd HH:mm:ss");
	}

	/** Now in the given SimpleDateFormat pattern. */
	public static String date(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** Lower-case hex MD5 of the UTF-8 text, as com.solritro.food.libs.MD5.md5 makes it. */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(("" + s).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

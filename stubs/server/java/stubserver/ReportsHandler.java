// Stand-in for the shop's back-end (which cannot be had): the report tables of the app's part
// "reports" and the act cashierPortLeft, computed from the orders, purchases, allocations,
// pre-sales and stock the server holds.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report tables handed out through iniDataDowanLoad (StartHandler calls report for every table
 * isReport names), worked out on each request; a request's prodcode (product reports, search
 * by product) keeps only that product's items:
 *
 * Range reports, downtable "TABLE|BEGIN|CURSOR|END|TYPE" (BEGIN included, END excluded, both
 * "yyyy-MM-dd"; TYPE "0" by day, "2" by month): [total, count, rows from CURSOR, totals], the
 * totals an array of one object (an object for DT_TotalSellOrderPay):
 *   DT_TotalSale          sales by day: ts_statdate, ts_totalamount2, ts_totalprice, ts_purchaseprice, ts_grossprofit, ts_grossrate
 *   DT_TotalSellOrderRank sales by product: td_prodname, td_totalamount, td_sellprice, td_purchaseprice, td_grossprofit, td_whamount
 *   DT_TotalEmployeeSale  sales by salesperson: es_salesperson, staffname, mu_contact, mu_mobile, es_totalcount, es_totalamount, es_totalprice, es_purchaseprice, es_grossrate
 *   DT_TotalSellOrderPay  sales by day and pay type: td_statdate, td_amount, td_totalprice, td_paytype_N
 *   DT_TotalPurchaseDetail purchases by product: tp_prodname, tp_totalamount, tp_totalprice, tp_totalcount, tp_overstockamount, tp_ocupyprice
 * Daily tables, downtable "TABLE|SINCE|CURSOR|TYPE" (SINCE "" for all days, else the days with
 * something newer than SINCE): [total, count, rows]:
 *   DT_TotalReturn (returned orders), DT_TotalBatch (wholesale orders), DT_TotalProduct (items
 *   sold), DT_TotalAdvanceSale (DT_AdvanceSales), DT_TotalPrepare (DT_ProductPurchase, io 1),
 *   DT_TotalAllot (DT_ReserveAllocation, io = ra_type), DT_TotalWarehouse (the store's stock in
 *   DT_Warehouse, wh_amount and its value at wh_buyprice: no history is kept, so one row dated
 *   today, the day of its freshtime).
 *
 * Sales are the DT_ProductSellOrder rows of state 200 (as AsynchronousSales stores them) of
 * types 0 (retail), 1 (wholesale) and 5 (group); type 2 are returns. An item's cost is the
 * store's DT_Warehouse wh_buyprice of the product, its stock the sum of wh_amount.
 */
public class ReportsHandler implements Handler {

	static final String[] RANGE = {"DT_TotalSale", "DT_TotalSellOrderRank", "DT_TotalEmployeeSale", "DT_TotalSellOrderPay", "DT_TotalPurchaseDetail"};
	static final String[] DAILY = {"DT_TotalReturn", "DT_TotalBatch", "DT_TotalProduct", "DT_TotalAdvanceSale", "DT_TotalPrepare", "DT_TotalAllot", "DT_TotalWarehouse"};

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("cashierPortLeft")) {
			cashierPortLeft(p, out);
			return true;
		}
		return false;
	}

	/** Whether iniDataDowanLoad must hand the table out through report. */
	public static boolean isReport(String table) {
		for (String t : RANGE) if (t.equals(table)) return true;
		for (String t : DAILY) if (t.equals(table)) return true;
		return false;
	}

	/** The answer for one report table; f is its downtable part split at "|". */
	public static JSONArray report(DataStore data, String table, int merchantid, int storeid, String[] f, String prodcode) throws JSONException {
		int cursor = f.length > 2 ? (int) number(f[2]) : 0;
		boolean range = false;
		for (String t : RANGE) if (t.equals(table)) range = true;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Object totals;
		if (range) {
			String beg = f.length > 1 ? f[1].trim() : "";
			String end = f.length > 3 ? f[3].trim() : "";
			boolean month = f.length > 4 && f[4].trim().startsWith("2");
			totals = range(data, table, merchantid, storeid, beg, end, month, prodcode == null ? "" : prodcode.trim(), rows);
		} else {
			String since = f.length > 1 ? f[1].trim() : "";
			daily(data, table, merchantid, storeid, since, rows);
			totals = null;
		}
		JSONArray items = new JSONArray();
		for (int i = Math.max(cursor, 0); i < rows.size() && items.length() < StartHandler.PAGE_SIZE; i++) {
			items.put(rows.get(i));
		}
		JSONArray a = new JSONArray();
		a.put(rows.size());
		a.put(items.length());
		a.put(items);
		if (totals != null) a.put(totals);
		return a;
	}

	//* sales *//

	/** The store's completed sales orders (types 0, 1, 5) or, with returns, its returned orders. */
	static List<JSONObject> orders(DataStore data, int merchantid, int storeid, boolean returns) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : data.forStore("DT_ProductSellOrder", merchantid, storeid)) {
			if (o.has("so_valid") && DataStore.num(o, "so_valid") == 0) continue;
			if (DataStore.num(o, "so_state") != 200) continue;
			int type = DataStore.num(o, "so_ordertype");
			if (returns ? type == 2 : (type == 0 || type == 1 || type == 5)) found.add(o);
		}
		return found;
	}

	static List<JSONObject> details(DataStore data, JSONObject order) {
		return data.select("DT_ProductSellOrderDetail", "sd_merchantid", DataStore.num(order, "so_merchantid"),
				"sd_storeid", DataStore.num(order, "so_storeid"), "sd_orderid", DataStore.str(order, "so_orderid"));
	}

	static JSONObject pay(DataStore data, JSONObject order) {
		return data.first("DT_ProductSellOrderPay", "sp_merchantid", DataStore.num(order, "so_merchantid"),
				"sp_storeid", DataStore.num(order, "so_storeid"), "sp_orderid", DataStore.str(order, "so_orderid"));
	}

	/** The product's cost price at the store (DT_Warehouse wh_buyprice), 0 when unknown. */
	static double cost(DataStore data, int merchantid, int storeid, String prodsn, String prodcode) {
		for (JSONObject w : data.forStore("DT_Warehouse", merchantid, storeid)) {
			if ((prodsn.length() > 0 && DataStore.str(w, "wh_prodsn").equals(prodsn)) || (prodsn.length() == 0 && DataStore.str(w, "wh_prodcode").equals(prodcode))) {
				return DataStore.dbl(w, "wh_buyprice");
			}
		}
		return 0;
	}

	/** The product's stock at the store (sum of DT_Warehouse wh_amount). */
	static double stock(DataStore data, int merchantid, int storeid, String prodsn, String prodcode) {
		double sum = 0;
		for (JSONObject w : data.forStore("DT_Warehouse", merchantid, storeid)) {
			if ((prodsn.length() > 0 && DataStore.str(w, "wh_prodsn").equals(prodsn)) || (prodsn.length() == 0 && DataStore.str(w, "wh_prodcode").equals(prodcode))) {
				sum += DataStore.dbl(w, "wh_amount");
			}
		}
		return sum;
	}

	/** "yyyy-MM-dd" of a time text. */
	static String day(String time) {
		return time.length() >= 10 ? time.substring(0, 10) : time;
	}

	static boolean inRange(String time, String beg, String end) {
		String d = day(time);
		return (beg.length() == 0 || d.compareTo(beg) >= 0) && (end.length() == 0 || d.compareTo(end) < 0);
	}

	static double round(double v, int places) {
		return new java.math.BigDecimal(v).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/** Fills rows with the range report and gives its totals. */
	private static Object range(DataStore data, String table, int merchantid, int storeid, String beg, String end, boolean month, String prodcode, List<JSONObject> rows) throws JSONException {
		if (table.equals("DT_TotalPurchaseDetail")) {
			return purchaseDetail(data, merchantid, storeid, beg, end, prodcode, rows);
		}
		// key (day, month, product or salesperson) -> sums
		Map<String, double[]> sums = new TreeMap<String, double[]>();
		Map<String, String> names = new LinkedHashMap<String, String>();
		double[] all = new double[16];
		for (JSONObject o : orders(data, merchantid, storeid, false)) {
			String time = DataStore.str(o, "so_addtime");
			if (!inRange(time, beg, end)) continue;
			String date = month ? day(time).substring(0, 7) : day(time);
			double price = DataStore.dbl(o, "so_totalprice");
			double amount = 0, purchase = 0, lines = 0;
			for (JSONObject d : details(data, o)) {
				if (prodcode.length() > 0 && !prodcode.equals(DataStore.str(d, "sd_prodcode")) && !prodcode.equals(DataStore.str(d, "sd_prodsn"))) continue;
				double n = DataStore.dbl(d, "sd_sellamount");
				double c = n * cost(data, merchantid, storeid, DataStore.str(d, "sd_prodsn"), DataStore.str(d, "sd_prodcode"));
				double line = n * DataStore.dbl(d, "sd_paidprice");
				amount += n;
				purchase += c;
				lines += line;
				if (table.equals("DT_TotalSellOrderRank")) {
					String key = DataStore.str(d, "sd_prodsn") + "|" + DataStore.str(d, "sd_prodcode");
					names.put(key, DataStore.str(d, "sd_prodname"));
					add(sums, key, n, line, c, 0);
				}
			}
			if (prodcode.length() > 0) {
				if (amount == 0) continue;
				price = lines;
			}
			if (table.equals("DT_TotalSale")) {
				add(sums, date, amount, price, purchase, 1);
			} else if (table.equals("DT_TotalEmployeeSale")) {
				add(sums, DataStore.str(o, "so_salesperson"), amount, price, purchase, 1);
			} else if (table.equals("DT_TotalSellOrderPay")) {
				JSONObject pay = pay(data, o);
				double[] s = add(sums, date, amount, price, purchase, 1);
				int type = pay != null ? DataStore.num(pay, "sp_paytype") : DataStore.num(o, "so_paytype");
				if (type >= 0 && type <= 10) s[4 + type] += price;
				all[0] += pay != null ? DataStore.dbl(pay, "sp_cardprice") : 0;
				if (type == 0) all[1] += price;
			}
		}
		double amountSum = 0, priceSum = 0, purchaseSum = 0, countSum = 0;
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			double[] s = e.getValue();
			amountSum += s[0];
			priceSum += s[1];
			purchaseSum += s[2];
			countSum += s[3];
			JSONObject r = new JSONObject();
			if (table.equals("DT_TotalSale")) {
				r.put("ts_statdate", e.getKey());
				r.put("ts_totalamount2", round(s[0], 3));
				r.put("ts_totalprice", round(s[1], 2));
				r.put("ts_purchaseprice", round(s[2], 2));
				r.put("ts_grossprofit", round(s[1] - s[2], 2));
				r.put("ts_grossrate", s[1] == 0 ? 0 : round((s[1] - s[2]) / s[1], 4));
			} else if (table.equals("DT_TotalSellOrderRank")) {
				String[] k = e.getKey().split("\\|", -1);
				r.put("td_prodname", names.get(e.getKey()));
				r.put("td_totalamount", round(s[0], 3));
				r.put("td_sellprice", round(s[1], 2));
				r.put("td_purchaseprice", round(s[2], 2));
				r.put("td_grossprofit", round(s[1] - s[2], 2));
				r.put("td_whamount", round(stock(data, merchantid, storeid, k[0], k[1]), 3));
			} else if (table.equals("DT_TotalEmployeeSale")) {
				JSONObject user = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", e.getKey());
				r.put("es_salesperson", e.getKey());
				r.put("staffname", DataStore.str(user, "mu_contact"));
				r.put("mu_contact", DataStore.str(user, "mu_contact"));
				r.put("mu_mobile", DataStore.str(user, "mu_mobile"));
				r.put("es_totalcount", (int) s[3]);
				r.put("es_totalamount", round(s[0], 3));
				r.put("es_totalprice", round(s[1], 2));
				r.put("es_purchaseprice", round(s[2], 2));
				r.put("es_grossrate", s[1] == 0 ? 0 : round((s[1] - s[2]) / s[1], 4));
			} else {
				r.put("td_statdate", e.getKey());
				r.put("td_amount", (int) s[3]);
				r.put("td_sellamount", round(s[0], 3));
				r.put("td_totalprice", round(s[1], 2));
				for (int t = 0; t <= 10; t++) r.put("td_paytype_" + t, round(s[4 + t], 2));
			}
			rows.add(r);
		}
		if (table.equals("DT_TotalSellOrderRank")) {
			java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(DataStore.dbl(b, "td_totalamount"), DataStore.dbl(a, "td_totalamount"));
				}
			});
		}
		JSONObject t = new JSONObject();
		if (table.equals("DT_TotalSale")) {
			t.put("ts_totalamount_sum", round(amountSum, 3));
			t.put("ts_totalprice_sum", round(priceSum, 2));
			t.put("ts_purchaseprice_sum", round(purchaseSum, 2));
			t.put("ts_grossprofit_sum", round(priceSum - purchaseSum, 2));
		} else if (table.equals("DT_TotalSellOrderRank")) {
			t.put("td_totalamount_sum", round(amountSum, 3));
			t.put("td_totalprice_sum", round(priceSum, 2));
			t.put("td_purchaseprice_sum", round(purchaseSum, 2));
		} else if (table.equals("DT_TotalEmployeeSale")) {
			t.put("es_totalcount_sum", (int) countSum);
			t.put("es_totalprice_sum", round(priceSum, 2));
		} else {
			t.put("td_amount_sum", (int) countSum);
			t.put("td_sellamount_sum", round(amountSum, 3));
			t.put("td_totalprice_sum", round(priceSum, 2));
			t.put("td_totalprice_sum_card", round(all[0], 2));
			t.put("td_totalprice_sum_0", round(all[1], 2));
			return t;
		}
		return new JSONArray().put(t);
	}

	/** sums[key] += (amount, price, purchase, count); returns the key's sums. */
	private static double[] add(Map<String, double[]> sums, String key, double amount, double price, double purchase, int count) {
		double[] s = sums.get(key);
		if (s == null) {
			s = new double[16];
			sums.put(key, s);
		}
		s[0] += amount;
		s[1] += price;
		s[2] += purchase;
		s[3] += count;
		return s;
	}

	/** Purchases (DT_ProductPurchase pp_buydate in range) by product. */
	private static Object purchaseDetail(DataStore data, int merchantid, int storeid, String beg, String end, String prodcode, List<JSONObject> rows) throws JSONException {
		Map<String, double[]> sums = new TreeMap<String, double[]>();
		Map<String, JSONObject> first = new LinkedHashMap<String, JSONObject>();
		for (JSONObject pp : data.forStore("DT_ProductPurchase", merchantid, storeid)) {
			String time = DataStore.str(pp, "pp_buydate").length() > 0 ? DataStore.str(pp, "pp_buydate") : DataStore.str(pp, "pp_addtime");
			if (!inRange(time, beg, end)) continue;
			String key = DataStore.str(pp, "pp_prodcode");
			if (prodcode.length() > 0 && !prodcode.equals(key)) continue;
			double n = DataStore.dbl(pp, "pp_buyamount");
			add(sums, key, n, n * DataStore.dbl(pp, "pp_buyprice"), 0, 1);
			if (!first.containsKey(key)) first.put(key, pp);
		}
		double amountSum = 0, priceSum = 0, ocupySum = 0;
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			double[] s = e.getValue();
			JSONObject pp = first.get(e.getKey());
			double stock = stock(data, merchantid, storeid, "", e.getKey());
			double ocupy = stock * DataStore.dbl(pp, "pp_buyprice");
			amountSum += s[0];
			priceSum += s[1];
			ocupySum += ocupy;
			JSONObject r = new JSONObject();
			r.put("tp_prodname", DataStore.str(pp, "pp_prodname"));
			r.put("tp_totalamount", round(s[0], 3));
			r.put("tp_totalprice", round(s[1], 2));
			r.put("tp_totalcount", (int) s[3]);
			r.put("tp_overstockamount", round(stock, 3));
			r.put("tp_ocupyprice", round(ocupy, 2));
			rows.add(r);
		}
		JSONObject t = new JSONObject();
		t.put("tp_totalamount_sum", round(amountSum, 3));
		t.put("tp_totalprice_sum", round(priceSum, 2));
		t.put("tp_ocupyprice_sum", round(ocupySum, 2));
		return new JSONArray().put(t);
	}

	//* daily tables *//

	/** One source record of a daily table: its time, io, amount, price and freshtime. */
	private static void daily(DataStore data, String table, int merchantid, int storeid, String since, List<JSONObject> rows) throws JSONException {
		// key "day|io" -> amount, price; and the newest time of that day
		Map<String, double[]> sums = new TreeMap<String, double[]>();
		Map<String, String> fresh = new LinkedHashMap<String, String>();
		if (table.equals("DT_TotalReturn") || table.equals("DT_TotalBatch") || table.equals("DT_TotalProduct")) {
			boolean returns = table.equals("DT_TotalReturn");
			for (JSONObject o : orders(data, merchantid, storeid, returns)) {
				if (table.equals("DT_TotalBatch") && DataStore.num(o, "so_ordertype") != 1) continue;
				double amount = 0;
				for (JSONObject d : details(data, o)) amount += Math.abs(DataStore.dbl(d, "sd_sellamount"));
				collect(sums, fresh, DataStore.str(o, "so_addtime"), DataStore.freshtime(o), 0, amount, Math.abs(DataStore.dbl(o, "so_totalprice")));
			}
		} else if (table.equals("DT_TotalAdvanceSale")) {
			for (JSONObject a : data.forStore("DT_AdvanceSales", merchantid, storeid)) {
				collect(sums, fresh, DataStore.str(a, "as_addtime"), DataStore.freshtime(a), 0, DataStore.dbl(a, "as_sellamount"), DataStore.dbl(a, "as_totalprice"));
			}
		} else if (table.equals("DT_TotalPrepare")) {
			for (JSONObject pp : data.forStore("DT_ProductPurchase", merchantid, storeid)) {
				String time = DataStore.str(pp, "pp_buydate").length() > 0 ? DataStore.str(pp, "pp_buydate") : DataStore.str(pp, "pp_addtime");
				double n = DataStore.dbl(pp, "pp_buyamount");
				collect(sums, fresh, time, DataStore.str(pp, "pp_addtime"), 1, n, n * DataStore.dbl(pp, "pp_buyprice"));
			}
		} else if (table.equals("DT_TotalAllot")) {
			for (JSONObject ra : data.forStore("DT_ReserveAllocation", merchantid, storeid)) {
				if (ra.has("ra_valid") && DataStore.num(ra, "ra_valid") == 0) continue;
				String time = DataStore.str(ra, "ra_allocationtime").length() > 0 ? DataStore.str(ra, "ra_allocationtime") : DataStore.str(ra, "ra_addtime");
				double n = DataStore.dbl(ra, "ra_reserve");
				collect(sums, fresh, time, DataStore.freshtime(ra), DataStore.num(ra, "ra_type"), n, n * DataStore.dbl(ra, "ra_buyprice"));
			}
		} else if (table.equals("DT_TotalWarehouse")) {
			String now = DataStore.now();
			for (JSONObject w : data.forStore("DT_Warehouse", merchantid, storeid)) {
				double n = DataStore.dbl(w, "wh_amount");
				collect(sums, fresh, now, now, 0, n, n * DataStore.dbl(w, "wh_buyprice"));
			}
		}
		String p = table.equals("DT_TotalReturn") ? "tr_" : table.equals("DT_TotalBatch") ? "tb_" : table.equals("DT_TotalProduct") || table.equals("DT_TotalPrepare") ? "tp_" : table.equals("DT_TotalWarehouse") ? "tw_" : "ta_";
		boolean io = table.equals("DT_TotalPrepare") || table.equals("DT_TotalAllot");
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			String ft = fresh.get(e.getKey());
			if (since.length() > 0 && !since.startsWith("0000") && ft.compareTo(since) <= 0) continue;
			String[] k = e.getKey().split("\\|");
			double[] s = e.getValue();
			JSONObject r = new JSONObject();
			r.put(p + "id", Integer.parseInt(k[0].replace("-", "")) * 10 + Integer.parseInt(k[1]));
			r.put(p + "merchantid", merchantid);
			r.put(p + "storeid", storeid);
			r.put(p + "statdate", k[0]);
			if (io) r.put(p + "io", Integer.parseInt(k[1]));
			r.put(p + "totalamount", (int) Math.round(s[0]));
			if (!table.equals("DT_TotalProduct")) r.put(p + "totalamount2", round(s[0], 3));
			if (!table.equals("DT_TotalProduct")) r.put(p + "totalprice", round(s[1], 2));
			r.put(p + "valid", 1);
			r.put(p + "freshtime", ft);
			r.put(p + "addtime", ft);
			rows.add(r);
		}
		java.util.Collections.reverse(rows);
	}

	private static void collect(Map<String, double[]> sums, Map<String, String> fresh, String time, String freshtime, int io, double amount, double price) {
		String d = day(time);
		if (d.length() < 10) return;
		String key = d + "|" + io;
		double[] s = sums.get(key);
		if (s == null) {
			s = new double[2];
			sums.put(key, s);
		}
		s[0] += amount;
		s[1] += price;
		String ft = freshtime.length() > 0 ? freshtime : time;
		String old = fresh.get(key);
		if (old == null || ft.compareTo(old) > 0) fresh.put(key, ft);
	}

	//* cashierPortLeft *//

	/**
	 * p (TotalSellOrderPayDetial): merchantid, storeid, statdate ("yyyy-MM-dd"), timebegin and
	 * timeend (hours, timeend included), cursor, max.
	 * mesg: [total, count, [{is_statdate, is_integraltime (hour), is_totalamount (orders), is_totalprice}, ...]]
	 * of the store's sales of that day, one row per hour with sales.
	 */
	private void cashierPortLeft(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String statdate = p.optString("statdate", "").trim();
		int begin = p.optInt("timebegin", 0);
		int end = p.optInt("timeend", 24);
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (statdate.length() == 0) {
			out.fail("请选择日期");
			return;
		}
		Map<Integer, double[]> hours = new TreeMap<Integer, double[]>();
		for (JSONObject o : orders(data, merchantid, storeid, false)) {
			String time = DataStore.str(o, "so_addtime");
			if (!day(time).equals(statdate) || time.length() < 13) continue;
			int hour = (int) number(time.substring(11, 13));
			if (hour < begin || hour > end) continue;
			double[] s = hours.get(hour);
			if (s == null) {
				s = new double[2];
				hours.put(hour, s);
			}
			s[0] += 1;
			s[1] += DataStore.dbl(o, "so_totalprice");
		}
		int cursor = Math.max(p.optInt("cursor", 0), 0);
		int max = p.optInt("max", 24);
		JSONArray items = new JSONArray();
		int i = 0;
		for (Map.Entry<Integer, double[]> e : hours.entrySet()) {
			if (i++ < cursor || items.length() >= max) continue;
			JSONObject r = new JSONObject();
			r.put("is_statdate", statdate);
			r.put("is_integraltime", String.valueOf(e.getKey()));
			r.put("is_totalamount", (int) e.getValue()[0]);
			r.put("is_totalprice", round(e.getValue()[1], 2));
			items.put(r);
		}
		out.ok(new JSONArray().put(hours.size()).put(items.length()).put(items));
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

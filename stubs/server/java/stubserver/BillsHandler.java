// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "bills"
// (sales orders, returns and exchanges, wholesale orders, pre-sale orders).
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts of part "bills", on the orders AsynchronousSales stored (DT_ProductSellOrder, its Pay and
 * Detail rows) and on DT_AdvanceSales:
 * querySaleIdInfobyday (SalesBill), querySaleIdInfo (SalesBillDetail, Returns, WholeOrderDetail),
 * delSaleIdInfobyday and ExceptionOrderVerification (SalesBillDetail; its membershipCardPay and
 * statusquery are CounterHandler's, the same acts as the cash counter's), returnGoods
 * (ReturnsProduct, ReturnsProductAll), queryReturnGoodsList, querySwitchGoodsList (ReturnsBill), queryReturnGoodsDetail (ReturnBill_Detil), querySaleList
 * (WholeSale), queryAdvance (PreSales), advance (PreSaleNew), queryAdvanceInfo and chgAdvanceState
 * (PreSaleDetail).
 *
 * Order types (so_ordertype, as ProductSellOrder names them): 0 sale, 1 wholesale, 2 return,
 * 3 exchange, 5 group-buy. A deleted order keeps its rows with so_valid 0.
 *
 * Server-only tables: SV_ReturnOrder (ro_merchantid, ro_storeid, ro_orderid: the return order,
 * ro_oldorderid: the sale it returns).
 */
public class BillsHandler implements Handler {

	public static final int TYPE_SALE = 0;
	public static final int TYPE_WHOLE = 1;
	public static final int TYPE_RETURN = 2;
	public static final int TYPE_CHANGE = 3;
	public static final int TYPE_GROUP = 5;

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("querySaleIdInfobyday")) {
			querySaleIdInfobyday(p, out);
		} else if (act.equals("querySaleIdInfo")) {
			querySaleIdInfo(p, out);
		} else if (act.equals("delSaleIdInfobyday")) {
			delSaleIdInfobyday(p, out);
		} else if (act.equals("ExceptionOrderVerification")) {
			exceptionOrderVerification(p, out);
		} else if (act.equals("returnGoods")) {
			returnGoods(p, out);
		} else if (act.equals("queryReturnGoodsList")) {
			queryReturnList(p, out, TYPE_RETURN);
		} else if (act.equals("querySwitchGoodsList")) {
			queryReturnList(p, out, TYPE_CHANGE);
		} else if (act.equals("queryReturnGoodsDetail")) {
			queryReturnGoodsDetail(p, out);
		} else if (act.equals("querySaleList")) {
			querySaleList(p, out);
		} else if (act.equals("queryAdvance")) {
			queryAdvance(p, out);
		} else if (act.equals("advance")) {
			advance(p, out);
		} else if (act.equals("queryAdvanceInfo")) {
			queryAdvanceInfo(p, out);
		} else if (act.equals("chgAdvanceState")) {
			chgAdvanceState(p, out);
		} else {
			return false;
		}
		return true;
	}

	//* helpers *//

	/** The first of the keys that p has, as text ("" when none). The pages name the same field differently. */
	static String opt(JSONObject p, String... keys) {
		for (String k : keys) {
			if (p.has(k) && !p.isNull(k)) {
				return p.optString(k, "").trim();
			}
		}
		return "";
	}

	static int optInt(JSONObject p, int def, String... keys) {
		String s = opt(p, keys);
		try {
			return s.length() == 0 ? def : (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double optDouble(JSONObject p, double def, String... keys) {
		String s = opt(p, keys);
		try {
			return s.length() == 0 ? def : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static int merchant(JSONObject p) {
		return optInt(p, 0, "OS_MERCHANTID", "merchantid", "AS_MERCHANTID", "SO_MERCHANTID");
	}

	private static int storeid(JSONObject p) {
		return optInt(p, 0, "OS_STOREID", "storeid", "AS_STOREID", "SO_STOREID");
	}

	/** The store's valid order with this id, or null. */
	private static JSONObject order(DataStore data, int merchantid, int storeid, String orderid) {
		for (JSONObject o : data.select("DT_ProductSellOrder", "so_merchantid", merchantid, "so_storeid", storeid, "so_orderid", orderid)) {
			if (!o.has("so_valid") || DataStore.num(o, "so_valid") != 0) {
				return o;
			}
		}
		return null;
	}

	private static List<JSONObject> details(DataStore data, int merchantid, int storeid, String orderid) {
		return data.select("DT_ProductSellOrderDetail", "sd_merchantid", merchantid, "sd_storeid", storeid, "sd_orderid", orderid);
	}

	/** Valid orders of the store of one type, newest first. */
	private static List<JSONObject> orders(DataStore data, int merchantid, int storeid, int type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : data.select("DT_ProductSellOrder", "so_merchantid", merchantid, "so_storeid", storeid, "so_ordertype", type)) {
			if (!o.has("so_valid") || DataStore.num(o, "so_valid") != 0) {
				found.add(o);
			}
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				int c = DataStore.str(b, "so_addtime").compareTo(DataStore.str(a, "so_addtime"));
				return c != 0 ? c : DataStore.num(b, "so_id") - DataStore.num(a, "so_id");
			}
		});
		return found;
	}

	/** rows[cursor .. cursor+max) (max 0 or less: all). */
	private static <T> List<T> page(List<T> rows, int cursor, int max) {
		int from = Math.max(0, Math.min(cursor, rows.size()));
		int to = max <= 0 ? rows.size() : Math.min(rows.size(), from + max);
		return rows.subList(from, to);
	}

	private static boolean storeOk(DataStore data, int merchantid, int storeid, Reply out) {
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return false;
		}
		return true;
	}

	//* sales orders *//

	/**
	 * p: OS_MERCHANTID, OS_STOREID, OS_ORDERTYPE (0 sales, 5 group-buy), OS_MAX, OS_CURSOR, and
	 * OS_ORDERID when searching, or OS_BEGDATE and OS_ENDDATE (TotalSellOrderPayDetial: one hour,
	 * both included). Today's orders of the type (with OS_ORDERID: the orders of any day whose id
	 * contains it; with OS_BEGDATE: those added from OS_BEGDATE to OS_ENDDATE), newest first.
	 * mesg: [{so_orderid, so_salesperson, so_totalprice, so_amount, so_addtime}, ...]; the first
	 * row also carries totalorder, totalprice and totalamount over all matching orders.
	 */
	private void querySaleIdInfobyday(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String search = opt(p, "OS_ORDERID");
		String today = DataStore.date("yyyy-MM-dd");
		String beg = opt(p, "OS_BEGDATE");
		String end = opt(p, "OS_ENDDATE");
		List<JSONObject> found = new ArrayList<JSONObject>();
		double totalprice = 0;
		double totalamount = 0;
		for (JSONObject o : orders(data, merchantid, storeid, optInt(p, 0, "OS_ORDERTYPE"))) {
			String addtime = DataStore.str(o, "so_addtime");
			if (search.length() > 0 ? DataStore.str(o, "so_orderid").contains(search)
					: beg.length() > 0 ? addtime.compareTo(beg) >= 0 && addtime.compareTo(end) <= 0 : addtime.startsWith(today)) {
				found.add(o);
				totalprice += DataStore.dbl(o, "so_totalprice");
				totalamount += DataStore.dbl(o, "so_sellamount");
			}
		}
		JSONArray rows = new JSONArray();
		for (JSONObject o : page(found, optInt(p, 0, "OS_CURSOR"), optInt(p, 30, "OS_MAX"))) {
			JSONObject r = new JSONObject();
			if (rows.length() == 0) {
				r.put("totalorder", found.size());
				r.put("totalprice", round2(totalprice));
				r.put("totalamount", totalamount);
			}
			r.put("so_orderid", DataStore.str(o, "so_orderid"));
			r.put("so_salesperson", DataStore.str(o, "so_salesperson"));
			r.put("so_totalprice", DataStore.str(o, "so_totalprice"));
			r.put("so_amount", DataStore.str(o, "so_sellamount"));
			r.put("so_addtime", DataStore.str(o, "so_addtime"));
			rows.put(r);
		}
		out.ok(rows);
	}

	/**
	 * p: OS_MERCHANTID, OS_STOREID, OS_ORDERID; with OS_OPTYPE "1" also OS_MAX and OS_CURSOR over
	 * the order's lines. A sale, wholesale or group-buy order (not a return).
	 * With OS_OPTYPE 1 (SalesBillDetail, Returns) mesg is [header, line, ...]: the header has tot
	 * (lines of the order), cur (lines in this answer) and the order's fields (salesperson,
	 * totalprice, so_sellprice, sd_subtotal_sum (the lines' subtotals), sellamount, paytype,
	 * paysubtype, paysuctime, member, remark, fraction, cash, card, balance, coupon, memdiscount,
	 * authdiscount, usedintegral, integralprice, paidprice, cashchange, mch_id, payorderid,
	 * client_orderid).
	 * Without it (WholeOrderDetail) mesg is [line, ...], every line also carrying those fields.
	 * A line: sd_prodname, sd_prodcode, sd_prodsn, sd_costprice, sd_sellprice, sd_wholeprice,
	 * sd_wholeamount, sd_paidprice (per unit), sd_subtotal (paid price times amount), sd_discount,
	 * sd_amount (amount sold), sd_unit.
	 */
	private void querySaleIdInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String orderid = opt(p, "OS_ORDERID", "orderid");
		JSONObject o = orderid.length() == 0 ? null : order(data, merchantid, storeid, orderid);
		int type = o == null ? -1 : DataStore.num(o, "so_ordertype");
		if (o == null || type == TYPE_RETURN || type == TYPE_CHANGE) {
			out.fail("没有此销售单");
			return;
		}
		JSONObject pay = data.first("DT_ProductSellOrderPay", "sp_merchantid", merchantid, "sp_storeid", storeid, "sp_orderid", orderid);
		List<JSONObject> lines = details(data, merchantid, storeid, orderid);
		JSONObject header = header(o, pay, lines);
		JSONArray rows = new JSONArray();
		if (opt(p, "OS_OPTYPE").equals("1")) {
			List<JSONObject> part = page(lines, optInt(p, 0, "OS_CURSOR"), optInt(p, 30, "OS_MAX"));
			header.put("tot", lines.size());
			header.put("cur", part.size());
			rows.put(header);
			for (JSONObject d : part) {
				rows.put(line(d, new JSONObject()));
			}
		} else {
			for (JSONObject d : lines) {
				rows.put(line(d, new JSONObject(header.toString())));
			}
		}
		out.ok(rows);
	}

	private static JSONObject header(JSONObject o, JSONObject pay, List<JSONObject> lines) throws JSONException {
		JSONObject h = new JSONObject();
		double sum = 0;
		for (JSONObject d : lines) {
			sum += subtotal(d);
		}
		h.put("salesperson", DataStore.str(o, "so_salesperson"));
		h.put("totalprice", DataStore.str(o, "so_totalprice"));
		h.put("so_sellprice", DataStore.dbl(o, "so_sellprice"));
		h.put("sd_subtotal_sum", round2(sum));
		h.put("sellamount", DataStore.str(o, "so_sellamount"));
		h.put("paytype", DataStore.num(o, "so_paytype"));
		h.put("paysubtype", DataStore.num(pay, "sp_paysubtype"));
		h.put("paysuctime", pay != null ? DataStore.str(pay, "sp_paysuctime") : DataStore.str(o, "so_paytime"));
		h.put("member", DataStore.str(o, "so_member"));
		h.put("remark", DataStore.str(o, "so_remark"));
		h.put("fraction", DataStore.dbl(o, "so_fraction"));
		h.put("cash", DataStore.dbl(pay, "sp_cashprice"));
		h.put("card", DataStore.dbl(pay, "sp_cardprice"));
		h.put("balance", DataStore.dbl(pay, "sp_balance"));
		h.put("coupon", DataStore.dbl(pay, "sp_coupon"));
		h.put("memdiscount", o.has("so_memberdiscount") ? DataStore.dbl(o, "so_memberdiscount") : 1);
		h.put("authdiscount", o.has("so_authdiscount") ? DataStore.str(o, "so_authdiscount") : "1");
		h.put("usedintegral", DataStore.dbl(pay, "sp_usedintegral"));
		h.put("integralprice", DataStore.dbl(pay, "sp_integralprice"));
		h.put("paidprice", pay != null ? DataStore.dbl(pay, "sp_paidprice") : DataStore.dbl(o, "so_paidprice"));
		h.put("cashchange", DataStore.dbl(pay, "sp_cashchange"));
		h.put("mch_id", DataStore.str(pay, "sp_thirdmerchantid"));
		h.put("payorderid", DataStore.str(pay, "sp_payorder"));
		h.put("client_orderid", DataStore.str(pay, "sp_apporderid"));
		return h;
	}

	private static JSONObject line(JSONObject d, JSONObject r) throws JSONException {
		r.put("sd_prodname", DataStore.str(d, "sd_prodname"));
		r.put("sd_prodcode", DataStore.str(d, "sd_prodcode"));
		r.put("sd_prodsn", DataStore.str(d, "sd_prodsn"));
		r.put("sd_costprice", d.has("sd_costprice") ? DataStore.str(d, "sd_costprice") : "0");
		r.put("sd_sellprice", DataStore.str(d, "sd_sellprice"));
		r.put("sd_wholeprice", DataStore.str(d, "sd_wholeprice"));
		r.put("sd_wholeamount", DataStore.str(d, "sd_wholeamount"));
		r.put("sd_paidprice", DataStore.str(d, "sd_paidprice"));
		r.put("sd_subtotal", subtotal(d));
		r.put("sd_discount", d.has("sd_discount") ? DataStore.dbl(d, "sd_discount") : 1);
		r.put("sd_amount", DataStore.str(d, "sd_sellamount"));
		r.put("sd_unit", DataStore.num(d, "sd_unit"));
		return r;
	}

	private static double subtotal(JSONObject d) {
		return round2(DataStore.dbl(d, "sd_paidprice") * DataStore.dbl(d, "sd_sellamount"));
	}

	/** p: merchantid, storeid, orderid. Deletes the order (so_valid 0, its rows touched so the app's next download drops them). */
	private void delSaleIdInfobyday(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String orderid = opt(p, "orderid", "OS_ORDERID");
		JSONObject o = orderid.length() == 0 ? null : order(data, merchantid, storeid, orderid);
		if (o == null) {
			out.fail("订单不存在");
			return;
		}
		DataStore.put(o, "so_valid", 0);
		DataStore.touch(o);
		for (JSONObject d : details(data, merchantid, storeid, orderid)) {
			DataStore.touch(d);
		}
		out.ok(orderid);
	}

	/**
	 * p: SO_MERCHANTID, SO_STOREID, SO_ORDERID, SO_STATUS (200: paid), SO_PAYTYPE, SO_PAYTIME and
	 * the payment (SO_TOTALPRICE, SO_CASHPRICE, SO_PAIDPRICE, SO_CARDPRICE, SO_INTEGRALPRICE,
	 * SO_USEDINTEGRAL, SO_FRACTION, SO_CASHCHANGE, SO_MEMBER, SO_PAYORDERID, MATCH_ID,
	 * CLIENT_ORDER_ID). Puts the verified state on the uploaded order, its lines and payment.
	 * -4 when the order already has that state.
	 */
	private void exceptionOrderVerification(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String orderid = opt(p, "SO_ORDERID");
		JSONObject o = orderid.length() == 0 ? null : order(data, merchantid, storeid, orderid);
		if (o == null) {
			out.fail("订单不存在");
			return;
		}
		int status = optInt(p, 200, "SO_STATUS");
		if (DataStore.num(o, "so_state") == status) {
			out.fail(-4, "订单已核实");
			return;
		}
		String paytime = opt(p, "SO_PAYTIME");
		if (paytime.length() == 0) {
			paytime = DataStore.now();
		}
		DataStore.put(o, "so_state", status);
		DataStore.put(o, "so_paytype", optInt(p, DataStore.num(o, "so_paytype"), "SO_PAYTYPE"));
		DataStore.put(o, "so_paytime", paytime);
		DataStore.put(o, "so_suctime", paytime);
		DataStore.touch(o);
		for (JSONObject d : details(data, merchantid, storeid, orderid)) {
			DataStore.put(d, "sd_state", status);
			DataStore.touch(d);
		}
		JSONObject pay = data.first("DT_ProductSellOrderPay", "sp_merchantid", merchantid, "sp_storeid", storeid, "sp_orderid", orderid);
		if (pay != null) {
			DataStore.put(pay, "sp_state", status);
			DataStore.put(pay, "sp_paytype", optInt(p, DataStore.num(pay, "sp_paytype"), "SO_PAYTYPE"));
			DataStore.put(pay, "sp_paysuctime", paytime);
			DataStore.put(pay, "sp_payorder", opt(p, "SO_PAYORDERID"));
			DataStore.touch(pay);
		}
		out.ok(orderid);
	}

	//* returns *//

	/**
	 * p: merchantid, storeid, oper, deviceid, orderid (the sale), remark, totalprice (refund), and
	 * prodlist [{prodsn, prodcode, amount, price}]. Each amount must be more than 0 and at most
	 * what is left of that product on the sale after earlier returns. Stores a return order
	 * (so_ordertype 2, state 200, amounts and prices positive) with its lines, and links it to
	 * the sale in SV_ReturnOrder. mesg: the return order's id.
	 */
	private void returnGoods(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String oldid = opt(p, "orderid");
		JSONObject sale = oldid.length() == 0 ? null : order(data, merchantid, storeid, oldid);
		if (sale == null || DataStore.num(sale, "so_ordertype") == TYPE_RETURN || DataStore.num(sale, "so_ordertype") == TYPE_CHANGE) {
			out.fail("没有此销售单");
			return;
		}
		JSONArray prods = p.optJSONArray("prodlist");
		if (prods == null || prods.length() == 0) {
			out.fail("请选择退货商品");
			return;
		}
		Map<String, Double> left = returnable(data, merchantid, storeid, oldid);
		Map<String, JSONObject> soldLine = new LinkedHashMap<String, JSONObject>();
		for (JSONObject d : details(data, merchantid, storeid, oldid)) {
			soldLine.put(DataStore.str(d, "sd_prodsn"), d);
		}
		double total = 0;
		double amountAll = 0;
		for (int i = 0; i < prods.length(); i++) {
			JSONObject item = prods.getJSONObject(i);
			String sn = item.optString("prodsn", "");
			double amount = item.optDouble("amount", 0);
			if (!soldLine.containsKey(sn)) {
				out.fail("销售单中没有此商品");
				return;
			}
			if (!(amount > 0)) {
				out.fail("退货数量必须大于0");
				return;
			}
			if (amount > left.get(sn) + 1e-9) {
				out.fail(DataStore.str(soldLine.get(sn), "sd_prodname") + "可退数量为" + DataStore.str(new JSONObject().put("n", left.get(sn)), "n"));
				return;
			}
			left.put(sn, left.get(sn) - amount);
			total += amount * DataStore.dbl(soldLine.get(sn), "sd_paidprice");
			amountAll += amount;
		}
		total = round2(total);
		String now = DataStore.now();
		String returnid = DataStore.date("yyyyMMddHHmmss") + String.format("%02d", data.table("SV_ReturnOrder").size() % 100);
		JSONObject o = new JSONObject();
		o.put("so_id", data.nextId("DT_ProductSellOrder", "so_id"));
		o.put("so_merchantid", merchantid);
		o.put("so_storeid", storeid);
		o.put("so_orderid", returnid);
		o.put("so_ordertype", TYPE_RETURN);
		o.put("so_state", 200);
		o.put("so_salesperson", DataStore.str(sale, "so_salesperson"));
		o.put("so_operuser", opt(p, "oper"));
		o.put("so_sellamount", amountAll);
		o.put("so_totalprice", total);
		o.put("so_paidprice", total);
		o.put("so_paytype", DataStore.num(sale, "so_paytype"));
		o.put("so_member", DataStore.str(sale, "so_member"));
		o.put("so_remark", opt(p, "remark"));
		o.put("so_paytime", now);
		o.put("so_addtime", now);
		o.put("so_push", 1);
		o.put("so_valid", 1);
		o.put("so_freshtime", now);
		data.insert("DT_ProductSellOrder", o);
		for (int i = 0; i < prods.length(); i++) {
			JSONObject item = prods.getJSONObject(i);
			JSONObject sold = soldLine.get(item.optString("prodsn", ""));
			JSONObject d = new JSONObject();
			d.put("sd_id", data.nextId("DT_ProductSellOrderDetail", "sd_id"));
			d.put("sd_merchantid", merchantid);
			d.put("sd_storeid", storeid);
			d.put("sd_orderid", returnid);
			for (String col : new String[] {"sd_prodsn", "sd_prodcode", "sd_prodname", "sd_unit", "sd_prodtype", "sd_sellprice", "sd_paidprice", "sd_discount"}) {
				d.put(col, sold.opt(col) == null ? "" : sold.get(col));
			}
			d.put("sd_sellamount", item.optDouble("amount", 0));
			d.put("sd_state", 200);
			d.put("sd_addtime", now);
			d.put("sd_push", 1);
			d.put("sd_freshtime", now);
			data.insert("DT_ProductSellOrderDetail", d);
		}
		JSONObject link = new JSONObject();
		link.put("ro_merchantid", merchantid);
		link.put("ro_storeid", storeid);
		link.put("ro_orderid", returnid);
		link.put("ro_oldorderid", oldid);
		data.insert("SV_ReturnOrder", link);
		out.ok(returnid);
	}

	/** prodsn -> amount of the sale not yet returned. */
	private static Map<String, Double> returnable(DataStore data, int merchantid, int storeid, String oldid) {
		Map<String, Double> left = new LinkedHashMap<String, Double>();
		for (JSONObject d : details(data, merchantid, storeid, oldid)) {
			String sn = DataStore.str(d, "sd_prodsn");
			left.put(sn, (left.containsKey(sn) ? left.get(sn) : 0) + DataStore.dbl(d, "sd_sellamount"));
		}
		for (JSONObject link : data.select("SV_ReturnOrder", "ro_merchantid", merchantid, "ro_storeid", storeid, "ro_oldorderid", oldid)) {
			if (order(data, merchantid, storeid, DataStore.str(link, "ro_orderid")) == null) {
				continue;
			}
			for (JSONObject d : details(data, merchantid, storeid, DataStore.str(link, "ro_orderid"))) {
				String sn = DataStore.str(d, "sd_prodsn");
				if (left.containsKey(sn)) {
					left.put(sn, left.get(sn) - DataStore.dbl(d, "sd_sellamount"));
				}
			}
		}
		return left;
	}

	/**
	 * p: merchantid, storeid, max, cursor, and searchstr when searching (matches the order id, the
	 * sold order's id, or a product's code, barcode or name). The return (type 2) or exchange
	 * (type 3) orders, newest first. mesg: [total, rows in this answer, [row, ...]], a row:
	 * so_orderid, so_oldorderid, so_salesperson, sd_prodname (the names joined by ","), sd_prodsn,
	 * sd_prodcode (the first line's), so_ordertype, so_paytype, so_totalprice, totalprice,
	 * so_sellamount, so_freshtime.
	 */
	private void queryReturnList(JSONObject p, Reply out, int type) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String search = opt(p, "searchstr");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject o : orders(data, merchantid, storeid, type)) {
			String id = DataStore.str(o, "so_orderid");
			JSONObject link = data.first("SV_ReturnOrder", "ro_merchantid", merchantid, "ro_storeid", storeid, "ro_orderid", id);
			String oldid = DataStore.str(link, "ro_oldorderid");
			StringBuilder names = new StringBuilder();
			boolean hit = search.length() == 0 || id.contains(search) || oldid.contains(search);
			List<JSONObject> lines = details(data, merchantid, storeid, id);
			for (JSONObject d : lines) {
				names.append(names.length() > 0 ? "," : "").append(DataStore.str(d, "sd_prodname"));
				hit = hit || DataStore.str(d, "sd_prodcode").equals(search) || DataStore.str(d, "sd_prodsn").equals(search)
						|| DataStore.str(d, "sd_prodname").contains(search);
			}
			if (!hit) {
				continue;
			}
			JSONObject r = new JSONObject();
			r.put("so_orderid", id);
			r.put("so_oldorderid", oldid);
			r.put("so_salesperson", DataStore.str(o, "so_salesperson"));
			r.put("sd_prodname", names.toString());
			r.put("sd_prodsn", lines.isEmpty() ? "" : DataStore.str(lines.get(0), "sd_prodsn"));
			r.put("sd_prodcode", lines.isEmpty() ? "" : DataStore.str(lines.get(0), "sd_prodcode"));
			r.put("so_ordertype", DataStore.str(o, "so_ordertype"));
			r.put("so_paytype", DataStore.str(o, "so_paytype"));
			r.put("so_totalprice", DataStore.str(o, "so_totalprice"));
			r.put("totalprice", DataStore.str(o, "so_paidprice"));
			r.put("so_sellamount", DataStore.str(o, "so_sellamount"));
			r.put("so_freshtime", DataStore.str(o, "so_freshtime"));
			rows.add(r);
		}
		List<JSONObject> part = page(rows, optInt(p, 0, "cursor"), optInt(p, 30, "max"));
		JSONArray a = new JSONArray();
		a.put(rows.size());
		a.put(part.size());
		a.put(new JSONArray(part));
		out.ok(a);
	}

	/**
	 * p: merchantid, storeid, orderid (a return or exchange order). mesg: its lines [{so_paytype,
	 * so_totalprice, sd_sellamount, sd_prodname, sd_prodcode, sd_prodsn, sd_unit}, ...].
	 */
	private void queryReturnGoodsDetail(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String orderid = opt(p, "orderid");
		JSONObject o = orderid.length() == 0 ? null : order(data, merchantid, storeid, orderid);
		if (o == null || (DataStore.num(o, "so_ordertype") != TYPE_RETURN && DataStore.num(o, "so_ordertype") != TYPE_CHANGE)) {
			out.fail("没有此退换单");
			return;
		}
		JSONArray rows = new JSONArray();
		for (JSONObject d : details(data, merchantid, storeid, orderid)) {
			JSONObject r = new JSONObject();
			r.put("so_paytype", DataStore.str(o, "so_paytype"));
			r.put("so_totalprice", DataStore.str(o, "so_totalprice"));
			r.put("sd_sellamount", DataStore.str(d, "sd_sellamount"));
			r.put("sd_prodname", DataStore.str(d, "sd_prodname"));
			r.put("sd_prodcode", DataStore.str(d, "sd_prodcode"));
			r.put("sd_prodsn", DataStore.str(d, "sd_prodsn"));
			r.put("sd_unit", DataStore.str(d, "sd_unit"));
			rows.put(r);
		}
		out.ok(rows);
	}

	//* wholesale *//

	/**
	 * p: OS_MERCHANTID, OS_STOREID, OS_SALESPERSON, OS_STARTDATE, OS_ENDDATE ("" for any),
	 * OS_MAX, OS_CURSOR. The wholesale orders (type 1), newest first. mesg: [{so_orderid,
	 * so_salesperson, so_totalprice, so_amount, so_addtime}, ...].
	 */
	private void querySaleList(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String person = opt(p, "OS_SALESPERSON");
		String start = opt(p, "OS_STARTDATE");
		String end = opt(p, "OS_ENDDATE");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : orders(data, merchantid, storeid, TYPE_WHOLE)) {
			String addtime = DataStore.str(o, "so_addtime");
			if ((person.length() == 0 || DataStore.str(o, "so_salesperson").equals(person))
					&& (start.length() == 0 || addtime.compareTo(start) >= 0)
					&& (end.length() == 0 || addtime.compareTo(end) <= 0)) {
				found.add(o);
			}
		}
		JSONArray rows = new JSONArray();
		for (JSONObject o : page(found, optInt(p, 0, "OS_CURSOR"), optInt(p, 30, "OS_MAX"))) {
			JSONObject r = new JSONObject();
			r.put("so_orderid", DataStore.str(o, "so_orderid"));
			r.put("so_salesperson", DataStore.str(o, "so_salesperson"));
			r.put("so_totalprice", DataStore.str(o, "so_totalprice"));
			r.put("so_amount", DataStore.str(o, "so_sellamount"));
			r.put("so_addtime", DataStore.str(o, "so_addtime"));
			rows.put(r);
		}
		out.ok(rows);
	}

	//* pre-sale (advance) orders: DT_AdvanceSales *//

	/**
	 * p: AS_MERCHANTID, AS_STOREID, AS_MAX, AS_CURSOR (the page), AS_ORDERSTATUS (200 finished, 0 not
	 * finished, absent: all), AS_STARTDATE, AS_ENDDATE. Newest first. mesg: [{as_orderid,
	 * as_state, as_operuser, as_prodname, as_prodcode, as_likecode, as_addtime, as_totalprice,
	 * as_advancepay, as_restpay (total less deposit), as_amount}, ...].
	 */
	private void queryAdvance(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String status = opt(p, "AS_ORDERSTATUS");
		String start = opt(p, "AS_STARTDATE");
		String end = opt(p, "AS_ENDDATE");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject a : data.select("DT_AdvanceSales", "as_merchantid", merchantid, "as_storeid", storeid)) {
			int state = DataStore.num(a, "as_state");
			String addtime = DataStore.str(a, "as_addtime");
			if ((status.length() == 0 || (status.equals("200") ? state == 200 : state != 200))
					&& (start.length() == 0 || addtime.compareTo(start) >= 0)
					&& (end.length() == 0 || addtime.compareTo(end) <= 0)) {
				found.add(a);
			}
		}
		Collections.reverse(found);
		JSONArray rows = new JSONArray();
		for (JSONObject a : page(found, optInt(p, 0, "AS_CURSOR") * optInt(p, 30, "AS_MAX"), optInt(p, 30, "AS_MAX"))) {
			JSONObject r = new JSONObject();
			for (String col : new String[] {"as_orderid", "as_operuser", "as_prodname", "as_prodcode", "as_likecode", "as_addtime"}) {
				r.put(col, DataStore.str(a, col));
			}
			r.put("as_state", DataStore.num(a, "as_state"));
			r.put("as_totalprice", DataStore.dbl(a, "as_totalprice"));
			r.put("as_advancepay", DataStore.dbl(a, "as_advancepay"));
			r.put("as_restpay", round2(DataStore.dbl(a, "as_totalprice") - DataStore.dbl(a, "as_advancepay")));
			r.put("as_amount", DataStore.dbl(a, "as_floatamount"));
			rows.put(r);
		}
		out.ok(rows);
	}

	/**
	 * p: AS_MERCHANTID, AS_STOREID, OPER, AS_ORDERID (a batch number from getBatchNum), AS_SALES,
	 * AS_PRODNAME, AS_PRODCODE (a similar product's code: as_likecode), AS_PAYTYPE (0 cash, 3 bank
	 * card), AS_AMOUNT, AS_TOTALPRICE, AS_DEPOSIT, AS_SUPPLIER, AS_REMARK. Stores a new pre-sale
	 * order (state 0) of which the deposit is paid. Refused: no order id or one already used, no
	 * product name, an amount or total not above 0, a deposit above the total. mesg: the order id.
	 */
	private void advance(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		String orderid = opt(p, "AS_ORDERID");
		double amount = optDouble(p, 0, "AS_AMOUNT");
		double total = optDouble(p, 0, "AS_TOTALPRICE");
		double deposit = optDouble(p, 0, "AS_DEPOSIT");
		if (orderid.length() == 0 || data.first("DT_AdvanceSales", "as_merchantid", merchantid, "as_orderid", orderid) != null) {
			out.fail("预售单号无效");
			return;
		}
		if (opt(p, "AS_PRODNAME").length() == 0 || !(amount > 0) || !(total > 0)) {
			out.fail("预售单数据不完整");
			return;
		}
		if (deposit < 0 || deposit > total + 1e-9) {
			out.fail("订金不能大于总价");
			return;
		}
		String now = DataStore.now();
		int paytype = optInt(p, 0, "AS_PAYTYPE");
		JSONObject a = new JSONObject();
		a.put("as_id", data.nextId("DT_AdvanceSales", "as_id"));
		a.put("as_merchantid", merchantid);
		a.put("as_storeid", storeid);
		a.put("as_state", 0);
		a.put("as_orderid", orderid);
		a.put("as_operuser", opt(p, "OPER"));
		a.put("as_salesperson", opt(p, "AS_SALES"));
		a.put("as_prodname", opt(p, "AS_PRODNAME"));
		a.put("as_prodcode", "");
		a.put("as_likecode", opt(p, "AS_PRODCODE"));
		a.put("as_paytype", paytype);
		a.put("as_advancepay", round2(deposit));
		a.put("as_paidprice", round2(deposit));
		a.put("as_cashprice", paytype == 0 ? round2(deposit) : 0);
		a.put("as_totalprice", round2(total));
		a.put("as_discount", 1);
		a.put("as_sellamount", (int) Math.round(amount));
		a.put("as_floatamount", amount);
		a.put("as_supplier", optInt(p, 0, "AS_SUPPLIER"));
		a.put("as_remark", opt(p, "AS_REMARK"));
		a.put("as_memo", "");
		a.put("as_paytime", now);
		a.put("as_addtime", now);
		data.insert("DT_AdvanceSales", a);
		out.ok(orderid);
	}

	/**
	 * p: AS_MERCHANTID, AS_STOREID, AS_ORDERID. mesg: [the order's row] (the columns of
	 * DT_AdvanceSales, as_sellamount the amount, as_freshtime the time of its last change).
	 */
	private void queryAdvanceInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		JSONObject a = data.first("DT_AdvanceSales", "as_merchantid", merchantid, "as_storeid", storeid, "as_orderid", opt(p, "AS_ORDERID"));
		if (a == null) {
			out.fail("没有此预售单");
			return;
		}
		JSONObject r = new JSONObject();
		for (String col : new String[] {"as_orderid", "as_operuser", "as_salesperson", "as_prodname", "as_prodcode", "as_likecode",
				"as_remark", "as_memo", "as_addtime", "as_paytime"}) {
			r.put(col, DataStore.str(a, col));
		}
		for (String col : new String[] {"as_state", "as_ordertype", "as_wholeamount", "as_supplier", "as_paytype"}) {
			r.put(col, DataStore.num(a, col));
		}
		for (String col : new String[] {"as_advancepay", "as_paidprice", "as_totalprice", "as_discount", "as_wholeprice", "as_costprice"}) {
			r.put(col, DataStore.dbl(a, col));
		}
		r.put("as_sellamount", DataStore.dbl(a, "as_floatamount"));
		String fresh = DataStore.str(a, "as_suctime");
		r.put("as_freshtime", fresh.length() > 0 ? fresh : DataStore.str(a, "as_addtime"));
		out.ok(new JSONArray().put(r));
	}

	/**
	 * p: AS_MERCHANTID, AS_STOREID, AS_ORDERID, AS_SALES, AS_PRODCODE, AS_AMOUNT, "AS_FINALPAY "
	 * and "AS_TOTALPRICE " (PreSaleDetail sends these two keys with a trailing space).
	 * Without a product code the goods are in (state 5); with one the customer has paid the rest
	 * and taken them (state 200, as_prodcode set, paid price the total). A finished order is
	 * refused.
	 */
	private void chgAdvanceState(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = merchant(p);
		int storeid = storeid(p);
		if (!storeOk(data, merchantid, storeid, out)) {
			return;
		}
		JSONObject a = data.first("DT_AdvanceSales", "as_merchantid", merchantid, "as_storeid", storeid, "as_orderid", opt(p, "AS_ORDERID"));
		if (a == null) {
			out.fail("没有此预售单");
			return;
		}
		if (DataStore.num(a, "as_state") == 200) {
			out.fail("该预售单已完成");
			return;
		}
		String prodcode = opt(p, "AS_PRODCODE");
		String now = DataStore.now();
		if (prodcode.length() == 0) {
			DataStore.put(a, "as_state", 5);
		} else {
			DataStore.put(a, "as_state", 200);
			DataStore.put(a, "as_prodcode", prodcode);
			DataStore.put(a, "as_paidprice", DataStore.dbl(a, "as_totalprice"));
			DataStore.put(a, "as_paytime", now);
		}
		DataStore.put(a, "as_suctime", now);
		out.ok(opt(p, "AS_ORDERID"));
	}

	private static double round2(double d) {
		return Math.round(d * 100) / 100.0;
	}
}

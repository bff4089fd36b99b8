// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "members"
// (members, member types, recharge, member accounts, consumption and the member reports).
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts of part "members":
 * addMember, chgMemberInfo (MemberOperate, MemberManager: DT_MerchantMember; MM_OPTYPE 1 deletes);
 * memberRecharge (RechargeAccounts); queryRecharge (MemberQueryRecharge); queryMemConsumption
 * (MemberQueryConsumption: the member's sold items, from DT_ProductSellOrder/-Detail whose
 * so_member is the card number); addMemberType, chgMemberType (MemberTypeSetting, MemberType:
 * DT_MemberType; valid 0 deletes); chgMemberTypeInfo (BasicInfoMemberSetting); and
 * iniDataDowanLoad of the member report tables DT_TotalMemberSaving, DT_TotalMemberPaying and
 * DT_TotalMember (MemberReportParent through StatisticsList), worked out from the data.
 *
 * Server-only tables: SV_MemberRecharge (mw_id, mw_merchantid, mw_storeid, mw_cardno, mw_orderid,
 * mw_totalprice, mw_paytype, mw_operuser, mw_addtime, ...: one recharge); the balances are
 * CounterHandler's SV_MemberAccount (payments from them SV_MemberCardPay); queryMemberaccount is
 * CounterHandler's.
 */
public class MembersHandler implements Handler {

	/** The member report tables this handler works out (asked before StartHandler's download). */
	static final String[] REPORT_TABLES = {"DT_TotalMemberSaving", "DT_TotalMemberPaying", "DT_TotalMember"};

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("addMember")) {
			addMember(p, out);
		} else if (act.equals("chgMemberInfo")) {
			chgMemberInfo(p, out);
		} else if (act.equals("memberRecharge")) {
			memberRecharge(p, out);
		} else if (act.equals("queryRecharge")) {
			queryRecharge(p, out);
		} else if (act.equals("queryMemConsumption")) {
			queryMemConsumption(p, out);
		} else if (act.equals("addMemberType")) {
			addMemberType(p, out);
		} else if (act.equals("chgMemberType")) {
			chgMemberType(p, out);
		} else if (act.equals("chgMemberTypeInfo")) {
			chgMemberTypeInfo(p, out);
		} else if (act.equals("iniDataDowanLoad") && isReportDownload(p.optString("downtable", ""))) {
			reportDownload(p, out);
		} else {
			return false;
		}
		return true;
	}

	//* shared, for other handlers too *//

	/** The valid member of the merchant with the card number, or null. */
	public static JSONObject member(DataStore data, int merchantid, String cardno) {
		JSONObject m = data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_cardno", cardno);
		return m == null || DataStore.num(m, "mm_valid") != 1 ? null : m;
	}

	/** The member card's stored-value account (CounterHandler's SV_MemberAccount), created with balance 0. */
	static JSONObject account(DataStore data, int merchantid, String cardno) {
		JSONObject a = data.first("SV_MemberAccount", "mc_merchantid", merchantid, "mc_cardno", cardno);
		if (a == null) {
			a = new JSONObject();
			DataStore.put(a, "mc_merchantid", merchantid);
			DataStore.put(a, "mc_cardno", cardno);
			DataStore.put(a, "mc_balance", 0.0);
			data.insert("SV_MemberAccount", a);
		}
		return a;
	}

	private static JSONObject fresh(String now) {
		return DataStore.put(new JSONObject(), "freshtime", now);
	}

	//* members *//

	/** p: MM_MERCHANTID, MM_STOREID, MM_OPERUSER, MM_MEMBER, MM_MOBILE, MM_CARDNO, MM_LEVEL, ... mesg {mm_cardno, freshtime}. */
	private void addMember(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("MM_MERCHANTID", 0);
		int storeid = p.optInt("MM_STOREID", 0);
		String name = p.optString("MM_MEMBER", "").trim();
		String mobile = p.optString("MM_MOBILE", "").trim();
		String cardno = p.optString("MM_CARDNO", "").trim();
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (name.length() == 0 || mobile.length() == 0 || cardno.length() == 0) {
			out.fail(-2, "会员姓名、手机号码和卡号不能为空");
			return;
		}
		if (data.first("DT_MemberType", "mt_merchantid", merchantid, "mt_level", p.optInt("MM_LEVEL", 0), "mt_valid", 1) == null) {
			out.fail("会员类型不存在");
			return;
		}
		if (data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_cardno", cardno) != null) {
			out.fail("会员卡号已存在");
			return;
		}
		if (data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_mobile", mobile, "mm_valid", 1) != null) {
			out.fail("该手机号码已是会员");
			return;
		}
		String now = DataStore.now();
		JSONObject m = new JSONObject();
		m.put("mm_id", data.nextId("DT_MerchantMember", "mm_id"));
		java.util.Iterator<String> keys = p.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.startsWith("MM_")) {
				m.put(key.toLowerCase(), p.get(key));
			}
		}
		m.put("mm_buyamount", 0);
		m.put("mm_lastbuydate", "0000-00-00 00:00:00");
		m.put("mm_addtime", now);
		m.put("mm_freshtime", now);
		data.insert("DT_MerchantMember", m);
		JSONObject mesg = fresh(now);
		mesg.put("mm_cardno", cardno);
		out.ok(mesg);
	}

	/** Columns chgMemberInfo may change (MM_ keys). */
	static final String[] MEMBER_COLUMNS = {"MM_MEMBER", "MM_CONTACT", "MM_SEX", "MM_MOBILE", "MM_BIRTHDAY", "MM_LEVEL",
			"MM_REMARK", "MM_HAPPYBIRTHDAY_TIPS", "MM_TOTALSCORE", "MM_VALIDSCORE", "MM_OPERUSER"};

	/** p: MM_MERCHANTID, MM_CARDNO, MM_OPTYPE (0 change, 1 delete) and the changed MM_ columns. mesg {freshtime}. */
	private void chgMemberInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("MM_MERCHANTID", 0);
		String cardno = p.optString("MM_CARDNO", "").trim();
		JSONObject m = member(data, merchantid, cardno);
		if (m == null) {
			out.fail("会员不存在");
			return;
		}
		String now = DataStore.now();
		if (p.optInt("MM_OPTYPE", 0) == 1) {
			m.put("mm_valid", 0);
		} else {
			String mobile = p.optString("MM_MOBILE", DataStore.str(m, "mm_mobile")).trim();
			if (mobile.length() == 0 || p.optString("MM_MEMBER", DataStore.str(m, "mm_member")).trim().length() == 0) {
				out.fail(-2, "会员姓名和手机号码不能为空");
				return;
			}
			for (JSONObject other : data.select("DT_MerchantMember", "mm_merchantid", merchantid, "mm_mobile", mobile, "mm_valid", 1)) {
				if (other != m) {
					out.fail("该手机号码已是会员");
					return;
				}
			}
			for (String col : MEMBER_COLUMNS) {
				if (p.has(col)) {
					m.put(col.toLowerCase(), p.get(col));
				}
			}
		}
		m.put("mm_freshtime", now);
		out.ok(fresh(now));
	}

	/**
	 * p: merchantid, storeid, oper, deviceid, cardno, cli (recharge order id), price, paytype
	 * (0 cash, 3 Leshua card, 5 other card), match_id, match_order_id, client_order_id.
	 * An order already stored answers as before without charging twice.
	 * mesg {mc_balance, mw_orderid, mw_addtime}.
	 */
	private void memberRecharge(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String cardno = p.optString("cardno", "").trim();
		String orderid = p.optString("cli", "").trim();
		double price = p.optDouble("price", 0);
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		JSONObject m = member(data, merchantid, cardno);
		if (m == null) {
			out.fail("会员不存在");
			return;
		}
		if (orderid.length() == 0) {
			out.fail(-2, "缺少充值单号");
			return;
		}
		if (!(price > 0) || price > 100000) {
			out.fail(-2, "充值金额错误");
			return;
		}
		JSONObject w = data.first("SV_MemberRecharge", "mw_merchantid", merchantid, "mw_orderid", orderid);
		if (w == null) {
			w = new JSONObject();
			w.put("mw_id", data.nextId("SV_MemberRecharge", "mw_id"));
			w.put("mw_merchantid", merchantid);
			w.put("mw_storeid", storeid);
			w.put("mw_cardno", cardno);
			w.put("mw_mobile", DataStore.str(m, "mm_mobile"));
			w.put("mw_orderid", orderid);
			w.put("mw_totalprice", price);
			w.put("mw_paytype", p.optInt("paytype", 0));
			w.put("mw_operuser", p.optString("oper", ""));
			w.put("mw_deviceid", p.optString("deviceid", ""));
			w.put("mw_matchid", p.optString("match_id", ""));
			w.put("mw_matchorderid", p.optString("match_order_id", ""));
			w.put("mw_clientorderid", p.optString("client_order_id", ""));
			w.put("mw_addtime", DataStore.now());
			data.insert("SV_MemberRecharge", w);
			JSONObject a = account(data, merchantid, cardno);
			a.put("mc_balance", Math.round((DataStore.dbl(a, "mc_balance") + price) * 100) / 100.0);
		}
		JSONObject mesg = new JSONObject();
		mesg.put("mc_balance", DataStore.dbl(account(data, merchantid, cardno), "mc_balance"));
		mesg.put("mw_orderid", orderid);
		mesg.put("mw_addtime", DataStore.str(w, "mw_addtime"));
		out.ok(mesg);
	}

	/** Rows per page of queryRecharge. */
	static int RECHARGE_PAGE = 20;

	/** p: merchantid, cardno, cursor (rows already received). mesg [{mw_addtime, mw_orderid, mw_totalprice, mw_paytype}], newest first; [{}] when none. */
	private void queryRecharge(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		String cardno = p.optString("cardno", "").trim();
		int cursor = Math.max(p.optInt("cursor", 0), 0);
		if (data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_cardno", cardno) == null) {
			out.fail("会员不存在");
			return;
		}
		List<JSONObject> rows = data.select("SV_MemberRecharge", "mw_merchantid", merchantid, "mw_cardno", cardno);
		sortDesc(rows, "mw_addtime");
		JSONArray arr = new JSONArray();
		for (int i = cursor; i < rows.size() && arr.length() < RECHARGE_PAGE; i++) {
			JSONObject r = rows.get(i);
			JSONObject o = new JSONObject();
			o.put("mw_addtime", DataStore.str(r, "mw_addtime"));
			o.put("mw_orderid", DataStore.str(r, "mw_orderid"));
			o.put("mw_totalprice", String.format("%.2f", DataStore.dbl(r, "mw_totalprice")));
			o.put("mw_paytype", DataStore.num(r, "mw_paytype"));
			arr.put(o);
		}
		out.ok(arr.length() == 0 ? "[{}]" : arr);
	}

	/** p: merchantid, cardno. mesg [{sd_addtime, sd_orderid, sd_prodname, sd_sellprice, sd_sellamount}], newest first; [{}] when none. */
	private void queryMemConsumption(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		String cardno = p.optString("cardno", "").trim();
		if (cardno.length() == 0 || data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_cardno", cardno) == null) {
			out.fail("会员不存在");
			return;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject order : data.select("DT_ProductSellOrder", "so_merchantid", merchantid, "so_member", cardno)) {
			if (DataStore.str(order, "so_valid").equals("0")) {
				continue;
			}
			rows.addAll(data.select("DT_ProductSellOrderDetail", "sd_merchantid", merchantid,
					"sd_orderid", DataStore.str(order, "so_orderid")));
		}
		sortDesc(rows, "sd_addtime");
		JSONArray arr = new JSONArray();
		for (JSONObject r : rows) {
			JSONObject o = new JSONObject();
			o.put("sd_addtime", DataStore.str(r, "sd_addtime"));
			o.put("sd_orderid", DataStore.str(r, "sd_orderid"));
			o.put("sd_prodname", DataStore.str(r, "sd_prodname"));
			o.put("sd_sellprice", String.format("%.2f", DataStore.dbl(r, "sd_paidprice")));
			o.put("sd_sellamount", DataStore.str(r, "sd_sellamount"));
			arr.put(o);
		}
		out.ok(arr.length() == 0 ? "[{}]" : arr);
	}

	/** Newest first by the time column; rows of the same time, the one stored last first. */
	private static void sortDesc(List<JSONObject> rows, final String col) {
		Collections.reverse(rows);
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return DataStore.str(b, col).compareTo(DataStore.str(a, col));
			}
		});
	}

	//* member types *//

	/** p: merchantid, storeid, member (name), level, miniconsume, return, discount (0..1]. mesg {freshtime}. */
	private void addMemberType(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String name = p.optString("member", "").trim();
		int level = p.optInt("level", 0);
		double discount = p.optDouble("discount", 0);
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (name.length() == 0 || level <= 0) {
			out.fail(-2, "会员类型名称和等级不能为空");
			return;
		}
		if (!(discount > 0) || discount > 1) {
			out.fail(-2, "会员折扣错误");
			return;
		}
		if (data.first("DT_MemberType", "mt_merchantid", merchantid, "mt_level", level, "mt_valid", 1) != null) {
			out.fail("该会员级别已存在");
			return;
		}
		String now = DataStore.now();
		JSONObject t = new JSONObject();
		t.put("mt_merchantid", merchantid);
		t.put("mt_storeid", storeid);
		t.put("mt_name", name);
		t.put("mt_discount", discount);
		t.put("mt_level", level);
		t.put("mt_miniconsume", p.optDouble("miniconsume", 0));
		t.put("mt_return", p.optDouble("return", 0));
		t.put("mt_operuser", p.optString("oper", ""));
		t.put("mt_addtime", now);
		t.put("mt_valid", 1);
		t.put("mt_freshtime", now);
		data.insert("DT_MemberType", t);
		out.ok(fresh(now));
	}

	/** p: merchantid, level, member, miniconsume, return, discount, valid (0 deletes: refused while members have the level). mesg {freshtime}. */
	private void chgMemberType(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int level = p.optInt("level", 0);
		JSONObject t = data.first("DT_MemberType", "mt_merchantid", merchantid, "mt_level", level, "mt_valid", 1);
		if (t == null) {
			out.fail("会员类型不存在");
			return;
		}
		String now = DataStore.now();
		if (p.optInt("valid", 1) == 0) {
			if (data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_level", level, "mm_valid", 1) != null) {
				out.fail("该会员类型下还有会员，不能删除");
				return;
			}
			t.put("mt_valid", 0);
		} else {
			String name = p.optString("member", "").trim();
			double discount = p.optDouble("discount", 0);
			if (name.length() == 0) {
				out.fail(-2, "会员类型名称不能为空");
				return;
			}
			if (!(discount > 0) || discount > 1) {
				out.fail(-2, "会员折扣错误");
				return;
			}
			t.put("mt_name", name);
			t.put("mt_discount", discount);
			t.put("mt_miniconsume", p.optDouble("miniconsume", 0));
			t.put("mt_return", p.optDouble("return", 0));
		}
		t.put("mt_freshtime", now);
		out.ok(fresh(now));
	}

	/** p: MT_MERCHANTID, MT_LEVEL, MT_MEMBER (name), MT_DISCOUNT (0..1]. mesg {freshtime}. */
	private void chgMemberTypeInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("MT_MERCHANTID", 0);
		JSONObject t = data.first("DT_MemberType", "mt_merchantid", merchantid, "mt_level", p.optInt("MT_LEVEL", 0), "mt_valid", 1);
		String name = p.optString("MT_MEMBER", "").trim();
		double discount = p.optDouble("MT_DISCOUNT", 0);
		if (t == null) {
			out.fail("会员类型不存在");
			return;
		}
		if (name.length() == 0 || !(discount > 0) || discount > 1) {
			out.fail(-2, "会员类型名称或折扣错误");
			return;
		}
		String now = DataStore.now();
		t.put("mt_name", name);
		t.put("mt_discount", discount);
		t.put("mt_freshtime", now);
		out.ok(fresh(now));
	}

	//* member reports *//

	private static boolean isReportDownload(String downtable) {
		boolean any = false;
		for (String part : downtable.split(";")) {
			if (part.trim().length() == 0) {
				continue;
			}
			String table = part.split("\\|", -1)[0].trim();
			if (!java.util.Arrays.asList(REPORT_TABLES).contains(table)) {
				return false;
			}
			any = true;
		}
		return any;
	}

	/**
	 * downtable "TABLE|BEGIN|CURSOR|END|TYPE;" (StatisticsList): TYPE 0 by day (BEGIN and END
	 * "yyyy-MM-dd", both included), 1 by month (BEGIN and END the first day of the first and last
	 * month). Rows newest first:
	 * DT_TotalMemberSaving {ms_statdate, ms_storename, ms_totalamount recharges, ms_totalprice},
	 * DT_TotalMemberPaying {mp_statdate, mp_storename, mp_totalamount items, mp_totalprice} of the
	 * orders of members, DT_TotalMember {tm_statdate, tm_totalAmount members, tm_totalBalance} as
	 * they stood at the end of each day or month of the range.
	 */
	private void reportDownload(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String downtable = p.optString("downtable", "");
		JSONObject store = StartHandler.store(data, merchantid, storeid);
		if (store == null) {
			out.fail("店铺不存在");
			return;
		}
		if (!StartHandler.validCheckSign(data, merchantid, storeid, p.optString("oper", ""), downtable, p.optString("checksign", ""))) {
			out.fail(-2, "校验码错误");
			return;
		}
		String storename = DataStore.str(store, "ms_storename");
		JSONObject m = new JSONObject();
		for (String part : downtable.split(";")) {
			if (part.trim().length() == 0) {
				continue;
			}
			String[] f = part.split("\\|", -1);
			String table = f[0].trim();
			String begin = f.length > 1 ? f[1].trim() : "";
			String end = f.length > 3 ? f[3].trim() : "";
			boolean month = f.length > 4 && f[4].trim().equals("1");
			int cursor = 0;
			try {
				cursor = f.length > 2 && f[2].trim().length() > 0 ? Integer.parseInt(f[2].trim()) : 0;
			} catch (NumberFormatException e) {
				out.fail(-2, "下载参数错误: " + part);
				return;
			}
			List<String> keys = periods(begin, end, month);
			if (keys == null) {
				out.fail(-2, "日期格式错误");
				return;
			}
			List<JSONObject> rows;
			if (table.equals("DT_TotalMemberSaving")) {
				rows = saving(data, merchantid, storeid, storename, keys, month);
			} else if (table.equals("DT_TotalMemberPaying")) {
				rows = paying(data, merchantid, storeid, storename, keys, month);
			} else {
				rows = members(data, merchantid, keys, month);
			}
			JSONArray items = new JSONArray();
			for (int i = cursor; i < rows.size() && items.length() < StartHandler.PAGE_SIZE; i++) {
				items.put(rows.get(i));
			}
			JSONArray a = new JSONArray();
			a.put(rows.size());
			a.put(items.length());
			a.put(items);
			m.put(table, a);
		}
		out.ok(m);
	}

	/** The days ("yyyy-MM-dd") or months ("yyyy-MM") from begin to end, newest first; null on a bad date. */
	private static List<String> periods(String begin, String end, boolean month) {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat key = new SimpleDateFormat(month ? "yyyy-MM" : "yyyy-MM-dd");
		List<String> list = new ArrayList<String>();
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(in.parse(begin.length() >= 10 ? begin.substring(0, 10) : begin));
			Date last = in.parse(end.length() >= 10 ? end.substring(0, 10) : end);
			String lastKey = key.format(last);
			for (int n = 0; n < 1000 && key.format(c.getTime()).compareTo(lastKey) <= 0; n++) {
				list.add(0, key.format(c.getTime()));
				c.add(month ? Calendar.MONTH : Calendar.DATE, 1);
			}
		} catch (ParseException e) {
			return null;
		}
		return list;
	}

	private static String periodOf(String time, boolean month) {
		return time.length() < (month ? 7 : 10) ? "" : time.substring(0, month ? 7 : 10);
	}

	private static List<JSONObject> saving(DataStore data, int merchantid, int storeid, String storename, List<String> keys, boolean month) throws JSONException {
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (String k : keys) {
			sums.put(k, null);
		}
		for (JSONObject w : data.select("SV_MemberRecharge", "mw_merchantid", merchantid, "mw_storeid", storeid)) {
			String k = periodOf(DataStore.str(w, "mw_addtime"), month);
			if (sums.containsKey(k)) {
				double[] s = sums.get(k) == null ? new double[2] : sums.get(k);
				s[0] += 1;
				s[1] += DataStore.dbl(w, "mw_totalprice");
				sums.put(k, s);
			}
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			if (e.getValue() != null) {
				JSONObject r = new JSONObject();
				r.put("ms_statdate", e.getKey());
				r.put("ms_storename", storename);
				r.put("ms_totalamount", (int) e.getValue()[0]);
				r.put("ms_totalprice", String.format("%.2f", e.getValue()[1]));
				rows.add(r);
			}
		}
		return rows;
	}

	private static List<JSONObject> paying(DataStore data, int merchantid, int storeid, String storename, List<String> keys, boolean month) throws JSONException {
		Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
		for (String k : keys) {
			sums.put(k, null);
		}
		for (JSONObject o : data.select("DT_ProductSellOrder", "so_merchantid", merchantid, "so_storeid", storeid)) {
			String k = periodOf(DataStore.str(o, "so_addtime"), month);
			if (DataStore.str(o, "so_member").length() == 0 || DataStore.str(o, "so_valid").equals("0") || !sums.containsKey(k)) {
				continue;
			}
			double[] s = sums.get(k) == null ? new double[2] : sums.get(k);
			s[0] += DataStore.dbl(o, "so_sellamount");
			s[1] += DataStore.dbl(o, "so_paidprice");
			sums.put(k, s);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<String, double[]> e : sums.entrySet()) {
			if (e.getValue() != null) {
				JSONObject r = new JSONObject();
				r.put("mp_statdate", e.getKey());
				r.put("mp_storename", storename);
				r.put("mp_totalamount", e.getValue()[0]);
				r.put("mp_totalprice", String.format("%.2f", e.getValue()[1]));
				rows.add(r);
			}
		}
		return rows;
	}

	/**
	 * Members added up to each period's end, and the stored value then: today's balances
	 * (SV_MemberAccount) less the recharges after the period, plus the card payments
	 * (SV_MemberCardPay) after it.
	 */
	private static List<JSONObject> members(DataStore data, int merchantid, List<String> keys, boolean month) throws JSONException {
		double now = 0;
		for (JSONObject a : data.select("SV_MemberAccount", "mc_merchantid", merchantid)) {
			now += DataStore.dbl(a, "mc_balance");
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String k : keys) {
			int count = 0;
			double balance = now;
			for (JSONObject mm : data.select("DT_MerchantMember", "mm_merchantid", merchantid, "mm_valid", 1)) {
				if (periodOf(DataStore.str(mm, "mm_addtime"), month).compareTo(k) <= 0) {
					count++;
				}
			}
			for (JSONObject w : data.select("SV_MemberRecharge", "mw_merchantid", merchantid)) {
				if (periodOf(DataStore.str(w, "mw_addtime"), month).compareTo(k) > 0) {
					balance -= DataStore.dbl(w, "mw_totalprice");
				}
			}
			for (JSONObject mp : data.select("SV_MemberCardPay", "mp_merchantid", merchantid)) {
				if (periodOf(DataStore.str(mp, "mp_addtime"), month).compareTo(k) > 0) {
					balance += DataStore.dbl(mp, "mp_amount");
				}
			}
			JSONObject r = new JSONObject();
			r.put("tm_statdate", k);
			r.put("tm_totalAmount", count);
			r.put("tm_totalBalance", String.format("%.2f", balance));
			rows.add(r);
		}
		return rows;
	}
}

// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "counter"
// (cash counter: member balance and member-card payment, cash box log, shift, sale tickets to
// print) and the stand-in of the third-party payment services (WeChat, Alipay, Leshua).
package stubserver;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts of part "counter":
 * queryMemberaccount (SaleCenterActionBar: the member's balance), membershipCardPay (SaleAccount:
 * pay from the member's balance), RecordAppCashboxOp (OpenMoneyBox: the cash-box log), handOver
 * (Shifts: going on shift and handing over), queryHandOver (ShiftsView), querySaleListToPrint
 * (PrintCenter), sendPayValidCode (LeshouIntentService).
 *
 * Server-only tables: SV_MemberAccount (mc_merchantid, mc_cardno, mc_balance: the member's
 * stored value), SV_MemberCardPay (mp_merchantid, mp_orderid, mp_cardno, mp_amount, mp_addtime:
 * payments from it), SV_CashboxLog (cl_merchantid, cl_storeid, cl_manager, cl_oper, cl_deviceid,
 * cl_addtime), SV_PayValidCode (vc_merchantid, vc_mobile, vc_code). Shifts are DT_Shift rows:
 * sf_valid 1 on shift, 200 handed over.
 *
 * Third-party payment is a billing service: wxmicropay, wxswepted, querypaystate, aliMicropay,
 * aliMicropayQuery, aliMicropayCancel (path /pay) and statusquery (path /leshua) answer that the
 * order is not paid, unless a test has called setPaid with one of the order's ids.
 */
public class CounterHandler implements Handler {

	private static final Set<String> sPaid = new HashSet<String>();
	private static final Random sRandom = new Random();

	/** A test's own call: the payment service reports the order (any of its ids) as paid. */
	public static void setPaid(String orderid) {
		synchronized (sPaid) {
			sPaid.add(orderid);
		}
	}

	public static void clearPaid() {
		synchronized (sPaid) {
			sPaid.clear();
		}
	}

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("queryMemberaccount")) {
			queryMemberaccount(p, out);
		} else if (act.equals("membershipCardPay")) {
			membershipCardPay(p, out);
		} else if (act.equals("RecordAppCashboxOp")) {
			recordAppCashboxOp(p, out);
		} else if (act.equals("handOver")) {
			handOver(p, out);
		} else if (act.equals("queryHandOver")) {
			queryHandOver(p, out);
		} else if (act.equals("querySaleListToPrint")) {
			querySaleListToPrint(p, out);
		} else if (act.equals("sendPayValidCode")) {
			sendPayValidCode(p, out);
		} else if (act.equals("wxmicropay") || act.equals("wxswepted") || act.equals("querypaystate")
				|| act.equals("aliMicropay") || act.equals("aliMicropayQuery") || act.equals("aliMicropayCancel")) {
			thirdPartyPay(p, out);
		} else if (act.equals("statusquery")) {
			leshuaOrder(p, out);
		} else {
			return false;
		}
		return true;
	}

	/** The member (by card number, else by mobile) and its account, created with balance 0. */
	private static JSONObject account(DataStore data, int merchantid, String cardno) {
		JSONObject a = data.first("SV_MemberAccount", "mc_merchantid", merchantid, "mc_cardno", cardno);
		if (a == null) {
			a = new JSONObject();
			DataStore.put(a, "mc_merchantid", merchantid);
			DataStore.put(a, "mc_cardno", cardno);
			DataStore.put(a, "mc_balance", 0);
			data.insert("SV_MemberAccount", a);
		}
		return a;
	}

	private static JSONObject member(DataStore data, int merchantid, String cardno, String mobile) {
		JSONObject m = cardno.length() > 0 ? data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_cardno", cardno, "mm_valid", 1) : null;
		if (m == null && mobile.length() > 0) {
			m = data.first("DT_MerchantMember", "mm_merchantid", merchantid, "mm_mobile", mobile, "mm_valid", 1);
		}
		return m;
	}

	/** p: merchantid, storeid, cardno, mobile. mesg: [{mc_cardno, mc_balance}]. */
	private void queryMemberaccount(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		JSONObject m = member(out.data(), merchantid, p.optString("cardno").trim(), p.optString("mobile").trim());
		if (m == null) {
			out.fail("会员不存在");
			return;
		}
		JSONObject a = account(out.data(), merchantid, DataStore.str(m, "mm_cardno"));
		JSONObject o = new JSONObject();
		DataStore.put(o, "mc_cardno", DataStore.str(a, "mc_cardno"));
		DataStore.put(o, "mc_balance", String.format("%.2f", DataStore.dbl(a, "mc_balance")));
		out.ok(new JSONArray().put(o));
	}

	/**
	 * p: merchantid, storeid, oper, cli (order id), pty (pay type), cdp (amount from the balance),
	 * mem (card number). An order already paid answers success again without a second payment.
	 * mesg: {"balance": balance left}.
	 */
	private void membershipCardPay(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		String orderid = p.optString("cli").trim();
		String cardno = p.optString("mem").trim();
		double amount = p.optDouble("cdp", 0);
		if (orderid.length() == 0 || Double.isNaN(amount) || amount < 0) {
			out.fail("参数错误");
			return;
		}
		if (member(data, merchantid, cardno, "") == null) {
			out.fail("会员不存在");
			return;
		}
		JSONObject a = account(data, merchantid, cardno);
		if (data.first("SV_MemberCardPay", "mp_merchantid", merchantid, "mp_orderid", orderid) == null) {
			double balance = DataStore.dbl(a, "mc_balance");
			if (balance + 0.001 < amount) {
				out.fail("会员余额不足");
				return;
			}
			DataStore.put(a, "mc_balance", Math.round((balance - amount) * 100) / 100.0);
			JSONObject pay = new JSONObject();
			DataStore.put(pay, "mp_merchantid", merchantid);
			DataStore.put(pay, "mp_orderid", orderid);
			DataStore.put(pay, "mp_cardno", cardno);
			DataStore.put(pay, "mp_amount", amount);
			DataStore.put(pay, "mp_addtime", DataStore.now());
			data.insert("SV_MemberCardPay", pay);
		}
		out.ok(new JSONObject().put("balance", DataStore.dbl(a, "mc_balance")));
	}

	/** p: merchantid, storeid, manager (who allowed it), oper, deviceid. */
	private void recordAppCashboxOp(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", p.optString("manager"), "mu_valid", 1) == null) {
			out.fail("授权人不存在");
			return;
		}
		JSONObject log = new JSONObject();
		DataStore.put(log, "cl_merchantid", merchantid);
		DataStore.put(log, "cl_storeid", storeid);
		DataStore.put(log, "cl_manager", p.optString("manager"));
		DataStore.put(log, "cl_oper", p.optString("oper"));
		DataStore.put(log, "cl_deviceid", p.optString("deviceid"));
		DataStore.put(log, "cl_addtime", DataStore.now());
		data.insert("SV_CashboxLog", log);
		out.ok("记录成功");
	}

	/** The user's newest DT_Shift row at the store, or null. */
	private static JSONObject lastShift(DataStore data, int merchantid, int storeid, String oper) {
		List<JSONObject> rows = data.select("DT_Shift", "sf_merchantid", merchantid, "sf_storeid", storeid, "sf_operuser", oper);
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}

	/**
	 * p: OPER, DEVICEID, SF_MERCHANTID, SF_STOREID, SF_VALID (1 going on shift, 200 handing over),
	 * SF_SHIFTNO, SF_CURTIME, SF_CURAMOUNT (cash float), and on hand-over SF_NEXTUSER and the
	 * shift's SF_INVOICE, SF_CASHAMOUNT, SF_BANKAMOUNT, SF_DISAMOUNT, SF_ALLAMOUNT.
	 */
	private void handOver(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = p.optInt("SF_MERCHANTID");
		int storeid = p.optInt("SF_STOREID");
		String oper = p.optString("OPER");
		int valid = p.optInt("SF_VALID");
		if (StartHandler.store(data, merchantid, storeid) == null
				|| data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", oper, "mu_valid", 1) == null) {
			out.fail("用户不存在");
			return;
		}
		JSONObject last = lastShift(data, merchantid, storeid, oper);
		boolean onShift = last != null && DataStore.num(last, "sf_valid") == 1;
		String now = DataStore.now();
		if (valid == 1) {
			if (onShift) {
				out.ok("已当班");
				return;
			}
			JSONObject s = new JSONObject();
			DataStore.put(s, "sf_id", data.nextId("DT_Shift", "sf_id"));
			DataStore.put(s, "sf_merchantid", merchantid);
			DataStore.put(s, "sf_storeid", storeid);
			DataStore.put(s, "sf_valid", 1);
			DataStore.put(s, "sf_operuser", oper);
			DataStore.put(s, "sf_nextuser", "");
			DataStore.put(s, "sf_machine", p.optString("DEVICEID"));
			DataStore.put(s, "sf_shiftno", p.optString("SF_SHIFTNO"));
			String[] zero = {"sf_invoice", "sf_giftamount", "sf_bankamount", "sf_cashamount", "sf_disamount", "sf_allamount"};
			for (String col : zero) {
				DataStore.put(s, col, 0);
			}
			DataStore.put(s, "sf_currmount", p.optDouble("SF_CURAMOUNT", 0));
			DataStore.put(s, "sf_curtime", p.optString("SF_CURTIME", now));
			DataStore.put(s, "sf_shifttime", "");
			DataStore.put(s, "sf_memo", "");
			DataStore.put(s, "sf_remark", "");
			DataStore.put(s, "sf_addtime", now);
			DataStore.put(s, "sf_freshtime", now);
			data.insert("DT_Shift", s);
			out.ok("当班成功");
		} else if (valid == 200) {
			String next = p.optString("SF_NEXTUSER").trim();
			if (!onShift) {
				out.fail("没有未交班的班次");
			} else if (data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", next, "mu_valid", 1) == null) {
				out.fail("接班人不存在");
			} else {
				DataStore.put(last, "sf_valid", 200);
				DataStore.put(last, "sf_nextuser", next);
				String[] cols = {"SF_INVOICE", "SF_CASHAMOUNT", "SF_BANKAMOUNT", "SF_DISAMOUNT", "SF_ALLAMOUNT"};
				for (String col : cols) {
					DataStore.put(last, col.toLowerCase(), p.optDouble(col, 0));
				}
				DataStore.put(last, "sf_shifttime", now);
				DataStore.put(last, "sf_freshtime", now);
				out.ok("交班成功");
			}
		} else {
			out.fail("参数错误");
		}
	}

	/** p: OPER, SF_MERCHANTID, SF_STOREID. mesg: [the user's newest shift]. */
	private void queryHandOver(JSONObject p, Reply out) {
		JSONObject s = lastShift(out.data(), p.optInt("SF_MERCHANTID"), p.optInt("SF_STOREID"), p.optString("OPER"));
		if (s == null) {
			out.fail("没有交接班信息");
			return;
		}
		JSONObject o = new JSONObject();
		String[] cols = {"sf_nextuser", "sf_shiftno", "sf_invoice", "sf_giftamount", "sf_bankamount", "sf_cashamount",
				"sf_disamount", "sf_allamount", "sf_curtime"};
		for (String col : cols) {
			DataStore.put(o, col, DataStore.str(s, col));
		}
		DataStore.put(o, "sf_curamount", DataStore.str(s, "sf_currmount"));
		DataStore.put(o, "sf_status", DataStore.str(s, "sf_valid"));
		out.ok(new JSONArray().put(o));
	}

	/**
	 * p: OPER, DEVICEID, OS_MERCHANTID, OS_STOREID, OS_FRESHTIME. mesg: [{freshtime}, order, ...]:
	 * the store's paid sales (state 200) newer than OS_FRESHTIME, each with its so_orderdetail.
	 */
	private void querySaleListToPrint(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("OS_MERCHANTID");
		int storeid = p.optInt("OS_STOREID");
		String since = p.optString("OS_FRESHTIME");
		JSONArray list = new JSONArray().put(new JSONObject().put("freshtime", DataStore.now()));
		String[] cols = {"so_orderid", "so_addtime", "so_totalprice", "so_amount", "so_operuser", "so_salesperson",
				"so_paytype", "so_ordertype", "so_paytime", "so_fraction", "so_debtprice", "so_debtpstat", "so_remark"};
		for (JSONObject o : data.select("DT_ProductSellOrder", "so_merchantid", merchantid, "so_storeid", storeid, "so_state", 200)) {
			if (DataStore.str(o, "so_addtime").compareTo(since) <= 0) {
				continue;
			}
			JSONObject r = new JSONObject();
			for (String col : cols) {
				DataStore.put(r, col, DataStore.str(o, col));
			}
			DataStore.put(r, "so_amount", DataStore.str(o, "so_sellamount"));
			DataStore.put(r, "totalprice", DataStore.str(o, "so_sellprice"));
			DataStore.put(r, "fraction", DataStore.str(o, "so_fraction"));
			DataStore.put(r, "mm_cardno", DataStore.str(o, "so_member"));
			DataStore.put(r, "member", "");
			DataStore.put(r, "memdiscount", DataStore.str(o, "so_memberdiscount"));
			DataStore.put(r, "cash", DataStore.str(o, "so_cashprice"));
			DataStore.put(r, "card", DataStore.dbl(o, "so_totalprice") - DataStore.dbl(o, "so_cashprice"));
			DataStore.put(r, "paytype", DataStore.str(o, "so_paytype"));
			DataStore.put(r, "paysuctime", DataStore.str(o, "so_paytime"));
			DataStore.put(r, "authdiscount", DataStore.str(o, "so_authdiscount"));
			DataStore.put(r, "usedintegral", "0");
			DataStore.put(r, "integralprice", "0");
			DataStore.put(r, "paidprice", DataStore.str(o, "so_paidprice"));
			DataStore.put(r, "cashchange", DataStore.dbl(o, "so_paidprice") - DataStore.dbl(o, "so_totalprice"));
			DataStore.put(r, "totaldebtprice", DataStore.str(o, "so_debtprice"));
			DataStore.put(r, "mch_id", "");
			DataStore.put(r, "payorderid", DataStore.str(o, "so_apporderid"));
			JSONArray detail = new JSONArray();
			for (JSONObject d : data.select("DT_ProductSellOrderDetail", "sd_orderid", DataStore.str(o, "so_orderid"))) {
				detail.put(new JSONObject(d.toString()));
			}
			DataStore.put(r, "so_orderdetail", detail.toString());
			list.put(r);
		}
		out.ok(list);
	}

	/** p: merchantid, storeid, mobile. mesg: the 6-digit code sent to the mobile. */
	private void sendPayValidCode(JSONObject p, Reply out) {
		String mobile = p.optString("mobile");
		if (mobile.length() == 0) {
			out.fail("手机号为空");
			return;
		}
		String code = String.format("%06d", sRandom.nextInt(1000000));
		JSONObject c = new JSONObject();
		DataStore.put(c, "vc_merchantid", p.optInt("merchantid"));
		DataStore.put(c, "vc_mobile", mobile);
		DataStore.put(c, "vc_code", code);
		out.data().insert("SV_PayValidCode", c);
		out.ok(code);
	}

	private static boolean isPaid(JSONObject p, String... keys) {
		synchronized (sPaid) {
			for (String key : keys) {
				String id = p.optString(key);
				if (id.length() > 0 && sPaid.contains(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The key the app signs Leshua requests with (Config._YEAHKA_KEY_SIGN). */
	public static final String LESHUA_KEY = System.getProperty("stubserver.leshuaKey", "YOUR_YEAHKA_SIGN_KEY");

	/** A request without p: its sign is StubServer.mapSign of its other parameters. */
	private static boolean signedByLeshuaKey(Reply out) {
		java.util.Map<String, String> map = new java.util.TreeMap<String, String>(out.params());
		map.remove("act");
		String sign = map.remove("sign");
		return sign != null && sign.equalsIgnoreCase(StubServer.mapSign(map, LESHUA_KEY));
	}

	/** WeChat and Alipay: not paid unless a test set the order paid. */
	private void thirdPartyPay(JSONObject p, Reply out) throws JSONException {
		if (isPaid(p, "orderid", "app_orderid", "out_trade_no", "client_order_id")) {
			String id = p.optString("orderid");
			out.ok(new JSONObject().put("mch_id", "stub").put("transaction_id", "T" + id).put("out_trade_no", id).put("mesg", "支付成功"));
		} else {
			out.fail(0, new JSONObject().put("mesg", "用户未支付").toString());
		}
	}

	/**
	 * Leshua order query: not paid unless a test set the order paid; then state 5, its pay order id
	 * and the bank slip's data, amount in fen: the bank card part of the order's pay row (by its pay
	 * order id, else by its order id).
	 */
	private void leshuaOrder(JSONObject p, Reply out) throws JSONException {
		if (!out.isSigned() && !signedByLeshuaKey(out)) {
			out.fail(-2, "签名错误");
			return;
		}
		if (!isPaid(p, "third_order_id", "leshua_order_id")) {
			out.fail("订单未支付");
			return;
		}
		JSONObject pay = out.data().first("DT_ProductSellOrderPay", "sp_apporderid", p.optString("third_order_id", p.optString("leshua_order_id")));
		if (pay == null) {
			pay = out.data().first("DT_ProductSellOrderPay", "sp_orderid", p.optString("third_order_id"));
		}
		JSONObject o = new JSONObject();
		o.put("state", "5");
		o.put("pay_order_id", p.optString("leshua_order_id", p.optString("third_order_id")));
		o.put("pinpad_id", "STUB0001");
		o.put("F_card_bank", "STUB BANK");
		o.put("card_id", "6222020000000000000");
		o.put("transaction_id", p.optString("leshua_order_id", p.optString("third_order_id")));
		o.put("reference_number", "000000000001");
		o.put("trade_date", DataStore.now());
		o.put("amount", pay == null ? "0" : String.valueOf(Math.round(DataStore.dbl(pay, "sp_cardprice") * 100)));
		o.put("card_holder_sign", "");
		out.ok(o);
	}
}

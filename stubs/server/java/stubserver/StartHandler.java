// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "start"
// (log in, device id, data download, heartbeat, upload of sales, batch numbers).
package stubserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts of part "start":
 * loginByEmployee (Login), getEquId and iniDataDowanLoad (InitData, DownLoadDatas,
 * DownLoadSingleData), HeartbeatDetection and AsynchronousSales (NewsService), getBatchNum
 * (PageFunction.getOrderNo and the pages that ask for a batch number the same way).
 *
 * Server-only tables it reads: SV_UserPriv (pu_merchantid, pu_user, pu_moduleid, pu_menuid: the
 * rights loginByEmployee hands out as mu_priv), SV_StoreConfig (sc_merchantid, sc_storeid, sc_prt
 * receipt copies, sc_roundup rounding to 0.1), SV_AppVersion (av_versioncode, newest app version);
 * and its own SV_DeviceToken (dt_deviceid, dt_token: push token of each device) and SV_BatchNum
 * (batch number counters). The user's shift state comes from the newest DT_Shift row of the user
 * at the store (sf_valid; 0 when none).
 */
public class StartHandler implements Handler {

	/**
	 * The salt of the password hash the app keeps in DT_MerchantUser.mu_password:
	 * md5(md5(typed password) + salt), see Login._clickCancel. The server keeps the same hash.
	 */
	public static final String PASS_SALT = "LOGIN_PASS_SALT_PLACEHOLDER";

	/** Rows per page of iniDataDowanLoad (a test may lower it to exercise paging). */
	public static int PAGE_SIZE = 200;

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("loginByEmployee")) {
			loginByEmployee(p, out);
		} else if (act.equals("getEquId")) {
			getEquId(p, out);
		} else if (act.equals("iniDataDowanLoad")) {
			iniDataDowanLoad(p, out);
		} else if (act.equals("HeartbeatDetection")) {
			heartbeatDetection(p, out);
		} else if (act.equals("AsynchronousSales")) {
			asynchronousSales(p, out);
		} else if (act.equals("getBatchNum")) {
			getBatchNum(p, out);
		} else {
			return false;
		}
		return true;
	}

	//* shared checks, for other handlers too *//

	/** The hash the server keeps in mu_password for the password the app sends (md5 of the typed one). */
	public static String passwordHash(String sentPassword) {
		return DataStore.md5(sentPassword + PASS_SALT);
	}

	/**
	 * The login key loginByEmployee hands out (the app keeps it as loginkey and signs its
	 * checksign with it). It is worked out from the user's data, so it stays the same across
	 * server restarts until the password changes.
	 */
	public static String loginKey(int merchantid, String user, String passwordHash) {
		return DataStore.md5("stub-login|" + merchantid + "|" + user + "|" + passwordHash);
	}

	/**
	 * Whether checksign is md5("MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid +
	 * "&MU_DOWNTABLE=" + downtable + "&KEY=" + the login key of user oper), as the app's
	 * downloads and reports sign it.
	 */
	public static boolean validCheckSign(DataStore data, int merchantid, int storeid, String oper, String downtable, String checksign) {
		JSONObject user = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", oper);
		if (user == null || checksign == null) {
			return false;
		}
		String key = loginKey(merchantid, oper, DataStore.str(user, "mu_password"));
		String src = "MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid + "&MU_DOWNTABLE=" + downtable + "&KEY=" + key;
		return checksign.equalsIgnoreCase(DataStore.md5(src));
	}

	/** The valid store row of the merchant, or null. */
	public static JSONObject store(DataStore data, int merchantid, int storeid) {
		JSONObject store = data.first("DT_MerchantStore", "ms_merchantid", merchantid, "ms_id", storeid);
		if (store == null || DataStore.num(store, "ms_valid") == 0) {
			return null;
		}
		return store;
	}

	//* loginByEmployee *//

	/**
	 * p: user, password (md5 of the typed one), merchantid, storeid, flag (1 on a device without
	 * local data: merchantid then holds the user name and storeid is ""), deviceid, devicetoken,
	 * appversion, appos, platform, oper.
	 * Failure states as Login.getLoginFailTips reads them: -2 parameters, -3 service expired,
	 * -4 no such user, -5 wrong password, -6 user disabled, -10 no such store, -11 user not of this
	 * store, -99 the device belongs to another merchant.
	 */
	private void loginByEmployee(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		String user = p.optString("user", "").trim();
		String password = p.optString("password", "").trim();
		int flag = p.optInt("flag", 1);
		if (user.length() == 0 || password.length() == 0) {
			out.fail(-2, "账号或密码为空");
			return;
		}
		List<JSONObject> users = data.select("DT_MerchantUser", "mu_user", user);
		if (users.isEmpty()) {
			out.fail(-4, "账号不存在");
			return;
		}
		String hash = passwordHash(password);
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject u : users) {
			if (hash.equals(DataStore.str(u, "mu_password"))) {
				matching.add(u);
			}
		}
		if (matching.isEmpty()) {
			out.fail(-5, "密码错误");
			return;
		}
		JSONObject u = null;
		int merchantid;
		int storeid;
		if (flag == 0) {
			// The device already holds this merchant's and store's data.
			merchantid = p.optInt("merchantid", 0);
			storeid = p.optInt("storeid", 0);
			for (JSONObject m : matching) {
				if (DataStore.num(m, "mu_merchantid") == merchantid) {
					u = m;
					break;
				}
			}
			if (u == null) {
				out.fail(-99, "该设备已绑定其他店铺");
				return;
			}
			if (DataStore.num(u, "mu_storeid") != storeid && DataStore.num(u, "mu_usertype") != 1) {
				out.fail(-11, "该门店没有此账号");
				return;
			}
		} else {
			for (JSONObject m : matching) {
				if (DataStore.num(m, "mu_valid") == 1) {
					u = m;
					break;
				}
			}
			if (u == null) {
				u = matching.get(0);
			}
			merchantid = DataStore.num(u, "mu_merchantid");
			storeid = DataStore.num(u, "mu_storeid");
		}
		if (DataStore.num(u, "mu_valid") != 1) {
			out.fail(-6, "账号已停用");
			return;
		}
		JSONObject store = store(data, merchantid, storeid);
		JSONObject company = data.first("DT_CompanyInfo", "ci_id", merchantid);
		if (store == null || company == null || DataStore.num(company, "ci_valid") == 0 && company.has("ci_valid")) {
			out.fail(-10, "店铺不存在");
			return;
		}
		String deviceid = p.optString("deviceid", "");
		if (deviceid.length() > 0) {
			JSONObject device = data.first("DT_VirtualDevice", "vd_deviceid", deviceid);
			if (device != null && DataStore.num(device, "vd_merchantid") != merchantid) {
				out.fail(-99, "该设备已绑定其他店铺");
				return;
			}
		}
		int expire = expireDays(store, company);
		if (expire < 0) {
			out.fail(-3, "服务已过期");
			return;
		}

		DataStore.put(u, "mu_lastlogin", DataStore.now());

		JSONObject config = data.first("SV_StoreConfig", "sc_merchantid", merchantid, "sc_storeid", storeid);
		JSONArray priv = new JSONArray();
		for (JSONObject r : data.select("SV_UserPriv", "pu_merchantid", merchantid, "pu_user", user)) {
			JSONObject o = new JSONObject();
			o.put("pu_moduleid", DataStore.str(r, "pu_moduleid"));
			o.put("pu_menuid", DataStore.str(r, "pu_menuid"));
			priv.put(o);
		}
		int version = 0;
		for (JSONObject v : data.table("SV_AppVersion")) {
			version = Math.max(version, DataStore.num(v, "av_versioncode"));
		}

		JSONObject m = new JSONObject();
		m.put("key", loginKey(merchantid, user, hash));
		m.put("merchantid", merchantid);
		m.put("storeid", storeid);
		m.put("usertype", DataStore.num(u, "mu_usertype"));
		m.put("post", DataStore.str(u, "mu_post"));
		m.put("password", DataStore.str(u, "mu_password"));
		m.put("serverIp", company.has("ci_serverip") ? DataStore.str(company, "ci_serverip") : "127.0.0.1");
		m.put("expire", expire);
		m.put("version", version);
		m.put("backcode", 0);
		m.put("valid", DataStore.str(store, "ms_valid"));
		m.put("agentid", DataStore.num(company, "ci_agentid"));
		m.put("freeday", 0);
		m.put("serviceday", 0);
		m.put("dsn", deviceNo(data, merchantid, storeid, deviceid));
		m.put("stm", System.currentTimeMillis() / 1000);
		m.put("prt", config != null && config.has("sc_prt") ? DataStore.num(config, "sc_prt") : 1);
		m.put("mu_roundup", config != null ? DataStore.num(config, "sc_roundup") : 0);
		m.put("shift", shiftState(data, merchantid, storeid, user));
		m.put("mu_priv", priv);
		out.ok(m);
	}

	/**
	 * Days of service left: to the store's ms_validdate, else the company's ci_expiration, counting
	 * today (a service ending today leaves 1 day); negative once past; 10000 when neither is set.
	 */
	static int expireDays(JSONObject store, JSONObject company) {
		String end = DataStore.str(store, "ms_validdate");
		if (end.length() == 0 || end.startsWith("0000")) {
			end = DataStore.str(company, "ci_expiration");
		}
		if (end.length() == 0 || end.startsWith("0000")) {
			return 10000;
		}
		Date endDate;
		try {
			endDate = new SimpleDateFormat("yyyy-MM-dd").parse(end.length() >= 10 ? end.substring(0, 10) : end);
		} catch (ParseException e) {
			return 10000;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long days = Math.round((endDate.getTime() - today.getTimeInMillis()) / 86400000.0);
		return days < 0 ? -1 : (int) (days + 1);
	}

	/** sf_valid of the user's newest DT_Shift row at the store (1 on shift), 0 when there is none. */
	private static int shiftState(DataStore data, int merchantid, int storeid, String user) {
		JSONObject last = null;
		for (JSONObject s : data.select("DT_Shift", "sf_merchantid", merchantid, "sf_storeid", storeid, "sf_operuser", user)) {
			if (last == null || DataStore.num(s, "sf_id") >= DataStore.num(last, "sf_id")) {
				last = s;
			}
		}
		return last == null ? 0 : DataStore.num(last, "sf_valid");
	}

	/** The device's number among the store's devices, two digits ("01" for the first); "" when unknown. */
	private static String deviceNo(DataStore data, int merchantid, int storeid, String deviceid) {
		if (deviceid.length() == 0) {
			return "";
		}
		int n = 0;
		for (JSONObject d : data.select("DT_VirtualDevice", "vd_merchantid", merchantid, "vd_storeid", storeid)) {
			n++;
			if (DataStore.str(d, "vd_deviceid").equals(deviceid)) {
				return n < 10 ? "0" + n : "" + n;
			}
		}
		return "";
	}

	//* getEquId *//

	/**
	 * p: merchantid, storeid, oper, devicetoken, appversion, appos. Hands out the store's device
	 * for this push token, or registers a new device. mesg: vd_merchantid, vd_storeid,
	 * vd_deviceid, vd_bindtype, vd_valid, vd_addtime, vd_bindtime.
	 */
	private void getEquId(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String oper = p.optString("oper", "");
		String token = p.optString("devicetoken", "");
		if (store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		JSONObject user = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", oper);
		if (user == null || DataStore.num(user, "mu_valid") != 1) {
			out.fail("操作员不存在");
			return;
		}
		JSONObject device = null;
		if (token.length() > 0) {
			for (JSONObject t : data.select("SV_DeviceToken", "dt_token", token)) {
				device = data.first("DT_VirtualDevice", "vd_merchantid", merchantid, "vd_storeid", storeid, "vd_deviceid", DataStore.str(t, "dt_deviceid"), "vd_valid", 1);
				if (device != null) {
					break;
				}
			}
		}
		if (device == null) {
			int id = data.nextId("DT_VirtualDevice", "vd_id");
			String now = DataStore.now();
			device = new JSONObject();
			device.put("vd_id", id);
			device.put("vd_merchantid", merchantid);
			device.put("vd_storeid", storeid);
			// Five characters, as the app's *_deviceid columns (varchar(5)) take.
			device.put("vd_deviceid", String.valueOf(10000 + id));
			device.put("vd_bindtype", 0);
			device.put("vd_valid", 1);
			device.put("vd_addtime", now);
			device.put("vd_bindtime", now);
			data.insert("DT_VirtualDevice", device);
			if (token.length() > 0) {
				JSONObject t = new JSONObject();
				t.put("dt_deviceid", device.get("vd_deviceid"));
				t.put("dt_token", token);
				data.insert("SV_DeviceToken", t);
			}
		}
		JSONObject m = new JSONObject();
		for (String col : new String[] {"vd_merchantid", "vd_storeid", "vd_deviceid", "vd_bindtype", "vd_valid", "vd_addtime", "vd_bindtime"}) {
			m.put(col, device.get(col));
		}
		out.ok(m);
	}

	//* iniDataDowanLoad *//

	/** Tables of the first download (downtable ""), in the order the app stores them. */
	static final String[] INITIAL_TABLES = {"DT_CompanyInfo", "DT_MerchantStore", "DT_MerchantUser"};

	/**
	 * p: merchantid, storeid, deviceid, oper, downtable, checksign, appversion, appos.
	 * downtable is "" for the first download (the merchant, the store and its staff), else one or
	 * more "TABLE|FRESHTIME|OFFSET|TYPE;" (FRESHTIME "" for all rows, else only rows with a newer
	 * *_freshtime; OFFSET "" for the first page, else the rows already received).
	 * checksign: see validCheckSign (InitData signs with an empty downtable, so that is accepted
	 * too).
	 * mesg: {"TABLE": [total rows, rows in this answer, [row, ...]], ...}. A full download leaves
	 * out rows whose *_valid is 0; an incremental one sends them so the app deletes them.
	 */
	private void iniDataDowanLoad(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String oper = p.optString("oper", "");
		String deviceid = p.optString("deviceid", "");
		String downtable = p.optString("downtable", "");
		String checksign = p.optString("checksign", "");
		if (store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (!validCheckSign(data, merchantid, storeid, oper, downtable, checksign)
				&& !validCheckSign(data, merchantid, storeid, oper, "", checksign)) {
			out.fail(-2, "校验码错误");
			return;
		}
		if (deviceid.length() > 0) {
			JSONObject device = data.first("DT_VirtualDevice", "vd_deviceid", deviceid);
			if (device == null || DataStore.num(device, "vd_merchantid") != merchantid || DataStore.num(device, "vd_valid") != 1) {
				out.fail("设备未注册");
				return;
			}
		}
		JSONObject m = new JSONObject();
		if (downtable.trim().length() == 0) {
			for (String table : INITIAL_TABLES) {
				m.put(table, page(data, table, merchantid, storeid, "", 0));
			}
		} else {
			for (String part : downtable.split(";")) {
				if (part.trim().length() == 0) {
					continue;
				}
				String[] f = part.split("\\|", -1);
				String table = f[0].trim();
				if (ReportsHandler.isReport(table)) { m.put(table, ReportsHandler.report(data, table, merchantid, storeid, f, p.optString("prodcode", ""))); continue; }
				String freshtime = f.length > 1 ? f[1].trim() : "";
				int offset = 0;
				if (f.length > 2 && f[2].trim().length() > 0) {
					try {
						offset = Integer.parseInt(f[2].trim());
					} catch (NumberFormatException e) {
						out.fail(-2, "下载参数错误: " + part);
						return;
					}
				}
				m.put(table, page(data, table, merchantid, storeid, freshtime, offset));
			}
		}
		out.ok(m);
	}

	/** [total, count, rows] of one table for the store, from offset, at most PAGE_SIZE rows. */
	private static JSONArray page(DataStore data, String table, int merchantid, int storeid, String freshtime, int offset) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		boolean downloadable = (table.startsWith("DT_") || table.startsWith("ST_")) && data.hasTable(table);
		if (downloadable) {
			boolean full = freshtime.length() == 0 || freshtime.startsWith("0000");
			for (JSONObject row : data.table(table)) {
				if (!DataStore.belongs(table, row, merchantid, storeid)
						&& !(table.equals("DT_MerchantUser") && DataStore.num(row, "mu_merchantid") == merchantid && DataStore.num(row, "mu_usertype") == 1)) {
					continue;
				}
				if (full) {
					String validCol = DataStore.column(row, "_valid");
					if (validCol != null && DataStore.num(row, validCol) == 0) {
						continue;
					}
				} else if (DataStore.freshtime(row).compareTo(freshtime) <= 0) {
					continue;
				}
				rows.add(row);
			}
		}
		JSONArray items = new JSONArray();
		for (int i = Math.max(offset, 0); i < rows.size() && items.length() < PAGE_SIZE; i++) {
			items.put(DataStore.copy(rows.get(i)));
		}
		JSONArray a = new JSONArray();
		a.put(rows.size());
		a.put(items.length());
		a.put(items);
		return a;
	}

	//* HeartbeatDetection *//

	/** p: merchantid, storeid, deviceid, oper, appversion, appos. state 1 while the store and device are in service; mesg the server time. */
	private void heartbeatDetection(JSONObject p, Reply out) {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String deviceid = p.optString("deviceid", "");
		if (store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (deviceid.length() > 0) {
			JSONObject device = data.first("DT_VirtualDevice", "vd_deviceid", deviceid);
			if (device == null || DataStore.num(device, "vd_merchantid") != merchantid || DataStore.num(device, "vd_valid") != 1) {
				out.fail("设备未注册");
				return;
			}
		}
		out.ok(DataStore.now());
	}

	//* AsynchronousSales *//

	/**
	 * p (NewsService.pushOrderToServer): merchantid, storeid, deviceid, oper and the order in short
	 * keys (cli order id, per, ort, frm, sta, pdp, top, fra, sep, sem, auc, aud, mem, lvl, mdc, mmo,
	 * mrk, aat), its payment (csp, cap, inp, usi, csc, pod, tmd, tpo, ptp, ptm, aft, apt, pst, ble,
	 * cpn, cid) and prodlist: [{psn, dsp, dpp, dsm, dis, dad, dac, gft, wpr, wam, cus, mbl, mat}]
	 * where mat is "type;code;amount;price:discount|..." for the item's materials.
	 * Stored as DT_ProductSellOrder, DT_ProductSellOrderPay, DT_ProductSellOrderDetail and
	 * DT_MertailSellOrderDetail rows (columns of the app's tables of those names; product and
	 * material names from the server's DT_ProductDetail and DT_MaterialDetail). An order already stored answers success without a copy.
	 * A paid order (sta 200) of a member (mem) adds pdp to the member's mm_buyamount, its whole
	 * yuan to mm_totalscore and mm_validscore (less usi, the points used) and sets mm_lastbuydate.
	 * mesg: the order id.
	 */
	private void asynchronousSales(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid", 0);
		int storeid = p.optInt("storeid", 0);
		String deviceid = p.optString("deviceid", "");
		String oper = p.optString("oper", "");
		String orderid = p.optString("cli", "").trim();
		JSONArray prods = p.optJSONArray("prodlist");
		if (store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (orderid.length() == 0 || prods == null || prods.length() == 0) {
			out.fail("订单数据不完整");
			return;
		}
		if (data.first("DT_ProductSellOrder", "so_merchantid", merchantid, "so_storeid", storeid, "so_orderid", orderid) != null) {
			out.ok(orderid);
			return;
		}
		String now = DataStore.now();

		JSONObject order = new JSONObject();
		order.put("so_id", data.nextId("DT_ProductSellOrder", "so_id"));
		order.put("so_merchantid", merchantid);
		order.put("so_storeid", storeid);
		order.put("so_orderid", orderid);
		order.put("so_salesperson", p.optString("per", ""));
		order.put("so_operuser", oper);
		order.put("so_ordertype", p.optInt("ort", 0));
		order.put("so_orderfrom", p.optString("frm", "0"));
		order.put("so_state", p.optInt("sta", 0));
		order.put("so_paidprice", p.optDouble("pdp", 0));
		order.put("so_totalprice", p.optDouble("top", 0));
		order.put("so_fraction", p.optDouble("fra", 0));
		order.put("so_sellprice", p.optDouble("sep", 0));
		order.put("so_sellamount", p.optDouble("sem", 0));
		order.put("so_cashprice", p.optDouble("csp", 0));
		order.put("so_paytype", p.optInt("ptp", 0));
		order.put("so_paytime", p.optString("ptm", ""));
		order.put("so_apporderid", p.optString("tpo", ""));
		order.put("so_authcode", p.optString("auc", ""));
		order.put("so_authdiscount", p.optDouble("aud", 0));
		order.put("so_member", p.optString("mem", ""));
		order.put("so_level", p.optInt("lvl", 0));
		order.put("so_memberdiscount", p.optDouble("mdc", 0));
		order.put("so_memo", p.optString("mmo", ""));
		order.put("so_remark", p.optString("mrk", ""));
		order.put("so_addtime", p.optString("aat", now));
		order.put("so_push", 1);
		order.put("so_valid", 1);
		order.put("so_freshtime", now);
		data.insert("DT_ProductSellOrder", order);

		JSONObject pay = new JSONObject();
		pay.put("sp_id", data.nextId("DT_ProductSellOrderPay", "sp_id"));
		pay.put("sp_merchantid", merchantid);
		pay.put("sp_storeid", storeid);
		pay.put("sp_orderid", orderid);
		pay.put("sp_deviceid", deviceid);
		pay.put("sp_operuser", oper);
		pay.put("sp_state", p.optInt("sta", 0));
		pay.put("sp_totalprice", p.optDouble("top", 0));
		pay.put("sp_paidprice", p.optDouble("pdp", 0));
		pay.put("sp_fraction", p.optDouble("fra", 0));
		pay.put("sp_cashprice", p.optDouble("csp", 0));
		pay.put("sp_cardprice", p.optDouble("cap", 0));
		pay.put("sp_integralprice", p.optDouble("inp", 0));
		pay.put("sp_usedintegral", p.optInt("usi", 0));
		pay.put("sp_cashchange", p.optDouble("csc", 0));
		pay.put("sp_payorder", p.optString("pod", ""));
		pay.put("sp_thirdmerchantid", p.optString("tmd", ""));
		pay.put("sp_apporderid", p.optString("tpo", ""));
		pay.put("sp_paytype", p.optInt("ptp", 0));
		pay.put("sp_paysubtype", p.optInt("pst", 0));
		pay.put("sp_paysuctime", p.optString("ptm", ""));
		pay.put("sp_balance", p.optDouble("ble", 0));
		pay.put("sp_coupon", p.optDouble("cpn", 0));
		pay.put("sp_couponid", p.optString("cid", ""));
		pay.put("sp_addtime", p.optString("apt", now));
		pay.put("sp_push", 1);
		pay.put("sp_freshtime", now);
		data.insert("DT_ProductSellOrderPay", pay);

		for (int i = 0; i < prods.length(); i++) {
			JSONObject item = prods.getJSONObject(i);
			String prodsn = item.optString("psn", "");
			JSONObject prod = null;
			for (JSONObject r : data.forStore("DT_ProductDetail", merchantid, storeid)) {
				if (DataStore.str(r, "pd_prodsn").equals(prodsn)) {
					prod = r;
					break;
				}
			}
			int sdId = data.nextId("DT_ProductSellOrderDetail", "sd_id");
			JSONObject d = new JSONObject();
			d.put("sd_id", sdId);
			d.put("sd_merchantid", merchantid);
			d.put("sd_storeid", storeid);
			d.put("sd_orderid", orderid);
			d.put("sd_prodsn", prodsn);
			d.put("sd_prodcode", DataStore.str(prod, "pd_prodcode"));
			d.put("sd_prodname", DataStore.str(prod, "pd_prodname"));
			d.put("sd_unit", DataStore.num(prod, "pd_unit"));
			d.put("sd_prodtype", DataStore.num(prod, "pd_prodtype"));
			d.put("sd_sellprice", item.optDouble("dsp", 0));
			d.put("sd_paidprice", item.optDouble("dpp", 0));
			d.put("sd_sellamount", item.optDouble("dsm", 0));
			d.put("sd_discount", item.optDouble("dis", 0));
			d.put("sd_authdiscount", item.optDouble("dad", 0));
			d.put("sd_authcode", item.optString("dac", ""));
			d.put("sd_gift", item.optInt("gft", 0));
			d.put("sd_wholeprice", item.optDouble("wpr", 0));
			d.put("sd_wholeamount", item.optDouble("wam", 0));
			d.put("sd_state", p.optInt("sta", 0));
			d.put("sd_addtime", p.optString("aat", now));
			d.put("sd_push", 1);
			d.put("sd_freshtime", now);
			data.insert("DT_ProductSellOrderDetail", d);

			String mat = item.optString("mat", "");
			for (String one : mat.split("\\|")) {
				String[] f = one.split(";");
				if (f.length < 4) {
					continue;
				}
				String[] priceDiscount = f[3].split(":");
				JSONObject material = data.first("DT_MaterialDetail", "md_merchantid", merchantid, "md_materialcode", f[1]);
				JSONObject ms = new JSONObject();
				ms.put("ms_id", data.nextId("DT_MertailSellOrderDetail", "ms_id"));
				ms.put("ms_merchantid", merchantid);
				ms.put("ms_storeid", storeid);
				ms.put("ms_orderid", orderid);
				ms.put("ms_deviceid", deviceid);
				ms.put("ms_assid", sdId);
				ms.put("ms_materialtype", number(f[0]));
				ms.put("ms_materialcode", f[1]);
				ms.put("ms_materialname", DataStore.str(material, "md_materialname"));
				ms.put("ms_unit", DataStore.num(material, "md_unit"));
				ms.put("ms_sellamount", number(f[2]));
				ms.put("ms_sellprice", number(priceDiscount[0]));
				ms.put("ms_discount", priceDiscount.length > 1 ? number(priceDiscount[1]) : 1);
				ms.put("ms_state", p.optInt("sta", 0));
				ms.put("ms_addtime", p.optString("aat", now));
				ms.put("ms_push", 1);
				ms.put("ms_valid", 1);
				ms.put("ms_freshtime", now);
				data.insert("DT_MertailSellOrderDetail", ms);
			}
		}
		// a paid member order: the member's purchases and points (a point a whole yuan paid, less the points used)
		JSONObject member = MembersHandler.member(data, merchantid, p.optString("mem", "").trim());
		if (member != null && p.optInt("sta", 0) == 200) {
			int points = (int) p.optDouble("pdp", 0);
			member.put("mm_totalscore", DataStore.num(member, "mm_totalscore") + points);
			member.put("mm_validscore", DataStore.num(member, "mm_validscore") + points - p.optInt("usi", 0));
			member.put("mm_buyamount", Math.round((DataStore.dbl(member, "mm_buyamount") + p.optDouble("pdp", 0)) * 100) / 100.0);
			member.put("mm_lastbuydate", p.optString("aat", now));
			member.put("mm_freshtime", now);
		}
		out.ok(orderid);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	//* getBatchNum *//

	/**
	 * p: OS_MERCHANTID, OS_STOREID, OS_TYPE, oper, deviceid. mesg: a new batch (order) number,
	 * today's "yyyyMMdd", the store id in 4 digits and the store's number of the day in 4 digits,
	 * e.g. "2024030700010001"; the pages keep it while it starts with today's date.
	 */
	private void getBatchNum(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("OS_MERCHANTID", 0);
		int storeid = p.optInt("OS_STOREID", 0);
		if (store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		String day = DataStore.date("yyyyMMdd");
		JSONObject counter = data.first("SV_BatchNum", "bn_merchantid", merchantid, "bn_storeid", storeid);
		if (counter == null) {
			counter = new JSONObject();
			counter.put("bn_merchantid", merchantid);
			counter.put("bn_storeid", storeid);
			counter.put("bn_date", day);
			counter.put("bn_seq", 0);
			data.insert("SV_BatchNum", counter);
		}
		if (!DataStore.str(counter, "bn_date").equals(day)) {
			counter.put("bn_date", day);
			counter.put("bn_seq", 0);
		}
		int seq = DataStore.num(counter, "bn_seq") + 1;
		counter.put("bn_seq", seq);
		out.ok(day + String.format("%04d", storeid % 10000) + String.format("%04d", seq));
	}
}

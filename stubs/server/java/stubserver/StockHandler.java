// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "stock"
// (purchase, suppliers, stock adjustment, picking, transfers, delivery).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts of part "stock":
 * addRestock (Purchase: a purchase batch, kept in SV_Restock and, for the reports, DT_ProductPurchase, adds to DT_Warehouse);
 * queryHistoricalStockInfo, queryBatchStockInfo (PurchaseHistory, PurchaseHistoryDetails: the
 * batches and the lines of one batch); querySupplierInfo, addSupplier, chgSupplierInfo
 * (SupplierNew, Supplier: DT_SupplierDetail; valid 0 deletes); stockAdjust (ReserveAdjustNew: sets
 * a product's DT_Warehouse amount); QryProdWarehouse (PickingNewInput, TransferNewInput,
 * RestoreList: a store's stock of one product in one house); applyGoods (PickingNew,
 * PickingNewService, TransferNew: order lines in SV_Prepare, status 0); queryApplyGoodsList (the
 * orders of a type the store applies for or prepares); queryMoveGoodsInfo (the lines of one
 * order); chgMoveGoodsInfo (TransferDetail: the preparing store's answer per line; the order
 * becomes status 200 and agreed amounts move from the preparing to the applying store).
 * getBatchNum and iniDataDowanLoad (DT_Warehouse, DT_SupplierDetail) are StartHandler's.
 */
public class StockHandler implements Handler {

	static final String RESTOCK = "SV_Restock";
	static final String PREPARE = "SV_Prepare";

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("addRestock")) {
			addRestock(p, out);
		} else if (act.equals("queryHistoricalStockInfo")) {
			queryHistoricalStockInfo(p, out);
		} else if (act.equals("queryBatchStockInfo")) {
			queryBatchStockInfo(p, out);
		} else if (act.equals("querySupplierInfo")) {
			querySupplierInfo(p, out);
		} else if (act.equals("addSupplier")) {
			addSupplier(p, out);
		} else if (act.equals("chgSupplierInfo")) {
			chgSupplierInfo(p, out);
		} else if (act.equals("stockAdjust")) {
			stockAdjust(p, out);
		} else if (act.equals("QryProdWarehouse")) {
			qryProdWarehouse(p, out);
		} else if (act.equals("applyGoods")) {
			applyGoods(p, out);
		} else if (act.equals("queryApplyGoodsList")) {
			queryApplyGoodsList(p, out);
		} else if (act.equals("queryMoveGoodsInfo")) {
			queryMoveGoodsInfo(p, out);
		} else if (act.equals("chgMoveGoodsInfo")) {
			chgMoveGoodsInfo(p, out);
		} else {
			return false;
		}
		return true;
	}

	/** A store's stock row of one product in one house, made (amount 0) when missing. */
	static JSONObject warehouse(DataStore data, int merchantid, int storeid, String prodcode, String prodsn, String prodname, int houseid) {
		JSONObject row = data.first("DT_Warehouse", "wh_merchantid", merchantid, "wh_storeid", storeid,
				"wh_prodcode", prodcode, "wh_prodsn", prodsn, "wh_houseid", houseid, "wh_valid", 1);
		if (row == null) {
			row = new JSONObject();
			DataStore.put(row, "wh_id", data.nextId("DT_Warehouse", "wh_id"));
			DataStore.put(row, "wh_merchantid", merchantid);
			DataStore.put(row, "wh_storeid", storeid);
			DataStore.put(row, "wh_valid", 1);
			DataStore.put(row, "wh_amount", 0);
			DataStore.put(row, "wh_reserve", 0);
			DataStore.put(row, "wh_prodcode", prodcode);
			DataStore.put(row, "wh_prodsn", prodsn);
			DataStore.put(row, "wh_prodname", prodname);
			DataStore.put(row, "wh_houseid", houseid);
			DataStore.put(row, "wh_housename", houseid == 2 ? "货架" : "默认仓库");
			DataStore.put(row, "wh_buyno", "");
			DataStore.put(row, "wh_buyprice", 0);
			DataStore.put(row, "wh_unitid", 1);
			DataStore.put(row, "wh_addtime", DataStore.now());
			data.insert("DT_Warehouse", row);
		}
		return row;
	}

	static void addAmount(JSONObject wh, double amount) {
		double v = DataStore.dbl(wh, "wh_amount") + amount;
		DataStore.put(wh, "wh_amount", v);
		DataStore.put(wh, "wh_reserve", (int) Math.round(v));
		DataStore.touch(wh);
	}

	private static String storeName(DataStore data, int storeid) {
		JSONObject s = data.first("DT_MerchantStore", "ms_id", storeid);
		return s == null ? "" : DataStore.str(s, "ms_storename");
	}

	/** Rows of a list from index cursor, at most max (max <= 0: all). */
	private static JSONArray page(List<JSONObject> rows, int cursor, int max) {
		JSONArray arr = new JSONArray();
		for (int i = Math.max(cursor, 0); i < rows.size() && (max <= 0 || arr.length() < max); i++) {
			arr.put(rows.get(i));
		}
		return arr;
	}

	//* purchase *//

	private void addRestock(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PP_MERCHANTID");
		int storeid = p.optInt("PP_STOREID");
		String buyno = p.optString("PP_BUYNO", "");
		JSONArray prods = p.optJSONArray("PRODUCT");
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (buyno.equals("") || buyno.equals("null")) {
			out.fail("批次号不能为空");
			return;
		}
		if (prods == null || prods.length() == 0) {
			out.fail("没有采购商品");
			return;
		}
		if (data.first(RESTOCK, "pp_merchantid", merchantid, "pp_storeid", storeid, "pp_buyno", buyno) != null) {
			out.fail("批次号已存在");
			return;
		}
		for (int i = 0; i < prods.length(); i++) {
			JSONObject it = prods.getJSONObject(i);
			if (it.optDouble("PP_BUYAMOUNT", 0) <= 0) {
				out.fail("采购数量必须大于0：" + it.optString("PP_PRODNAME"));
				return;
			}
		}
		String now = DataStore.now();
		for (int i = 0; i < prods.length(); i++) {
			JSONObject it = prods.getJSONObject(i);
			JSONObject row = new JSONObject();
			row.put("pp_merchantid", merchantid);
			row.put("pp_storeid", storeid);
			row.put("pp_buyno", buyno);
			row.put("pp_prodcode", it.optString("PP_PRODCODE"));
			row.put("pp_prodsn", it.optString("PP_PRODSN"));
			row.put("pp_prodname", it.optString("PP_PRODNAME"));
			row.put("pp_amount", it.optDouble("PP_BUYAMOUNT", 0));
			row.put("pp_buyprice", it.optDouble("PP_BUYPRICE", 0));
			row.put("pp_supplier", it.optString("PP_SUPPLIER", ""));
			String date = it.optString("PP_BUYDATE", "");
			row.put("pp_buydate", date.length() >= 10 ? date : now);
			row.put("pp_addtime", now);
			data.insert(RESTOCK, row);
			JSONObject bought = new JSONObject(row.toString());
			bought.put("pp_buyamount", bought.remove("pp_amount"));
			data.insert("DT_ProductPurchase", bought);
			int house = it.optInt("PP_WAREHOUSE", 1);
			JSONObject wh = warehouse(data, merchantid, storeid, row.getString("pp_prodcode"), row.getString("pp_prodsn"),
					row.getString("pp_prodname"), house <= 0 ? 1 : house);
			DataStore.put(wh, "wh_buyno", buyno);
			DataStore.put(wh, "wh_buyprice", row.getDouble("pp_buyprice"));
			addAmount(wh, row.getDouble("pp_amount"));
		}
		out.ok("采购成功");
	}

	private void queryHistoricalStockInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PP_MERCHANTID");
		int storeid = p.optInt("PP_STOREID");
		String buyno = p.optString("PP_BUYNO", "");
		String start = p.optString("PP_STARTDATE", "");
		String end = p.optString("PP_ENDDATE", "");
		Map<String, JSONObject> batches = new LinkedHashMap<String, JSONObject>();
		for (JSONObject r : data.select(RESTOCK, "pp_merchantid", merchantid, "pp_storeid", storeid)) {
			String no = DataStore.str(r, "pp_buyno");
			String day = DataStore.str(r, "pp_addtime").substring(0, 10);
			if (!buyno.equals("") && !no.contains(buyno)) continue;
			if (start.length() >= 10 && day.compareTo(start.substring(0, 10)) < 0) continue;
			if (end.length() >= 10 && day.compareTo(end.substring(0, 10)) > 0) continue;
			JSONObject b = batches.get(no);
			if (b == null) {
				b = new JSONObject();
				b.put("pp_buyno", no);
				b.put("pp_amount", 0.0);
				b.put("pp_totalprice", 0.0);
				b.put("pp_addtime", DataStore.str(r, "pp_addtime"));
				batches.put(no, b);
			}
			b.put("pp_amount", b.getDouble("pp_amount") + DataStore.dbl(r, "pp_amount"));
			b.put("pp_totalprice", Math.round((b.getDouble("pp_totalprice")
					+ DataStore.dbl(r, "pp_amount") * DataStore.dbl(r, "pp_buyprice")) * 100) / 100.0);
		}
		List<JSONObject> rows = new ArrayList<JSONObject>(batches.values());
		java.util.Collections.reverse(rows); // newest first
		out.ok(page(rows, p.optInt("PP_CURSOR") * p.optInt("PP_MAX"), p.optInt("PP_MAX"))); // PP_CURSOR: the page
	}

	private void queryBatchStockInfo(JSONObject p, Reply out) throws JSONException {
		List<JSONObject> rows = out.data().select(RESTOCK, "pp_merchantid", p.optInt("PP_MERCHANTID"),
				"pp_storeid", p.optInt("PP_STOREID"), "pp_buyno", p.optString("PP_BUYNO", ""));
		out.ok(page(rows, p.optInt("PP_CURSOR") * p.optInt("PP_MAX"), p.optInt("PP_MAX"))); // PP_CURSOR: the page
	}

	//* suppliers *//

	static final String[] SUPPLIER_FIELDS = {"supplier", "contact", "sex", "mobile", "phone", "fax", "qqmsn", "wechat",
		"zipcode", "address", "buscard", "icon", "bank", "bankown", "bankno", "remark", "valid"};

	private void querySupplierInfo(JSONObject p, Reply out) {
		JSONObject row = out.data().first("DT_SupplierDetail", "sd_merchantid", p.optInt("merchantid"), "sd_id", p.optInt("id"));
		if (row == null || DataStore.num(row, "sd_valid") != 1) {
			out.fail("供应商不存在");
			return;
		}
		out.ok(new JSONArray().put(DataStore.copy(row)));
	}

	private static boolean nameTaken(DataStore data, int merchantid, int storeid, String name, int exceptId) {
		for (JSONObject r : data.select("DT_SupplierDetail", "sd_merchantid", merchantid, "sd_storeid", storeid, "sd_valid", 1)) {
			if (DataStore.str(r, "sd_supplier").equals(name) && DataStore.num(r, "sd_id") != exceptId) {
				return true;
			}
		}
		return false;
	}

	private void addSupplier(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("supplier", "").trim();
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (name.equals("")) {
			out.fail("供应商名称不能为空");
			return;
		}
		if (nameTaken(data, merchantid, storeid, name, 0)) {
			out.fail("供应商名称已存在");
			return;
		}
		JSONObject row = new JSONObject();
		row.put("sd_id", data.nextId("DT_SupplierDetail", "sd_id"));
		row.put("sd_merchantid", merchantid);
		row.put("sd_storeid", storeid);
		for (String f : SUPPLIER_FIELDS) {
			if (p.has(f)) row.put("sd_" + f, p.get(f));
		}
		row.put("sd_valid", 1);
		row.put("sd_addtime", DataStore.now());
		DataStore.touch(row);
		data.insert("DT_SupplierDetail", row);
		out.ok(new JSONObject().put("sd_id", row.getInt("sd_id")).put("sd_freshtime", DataStore.freshtime(row)));
	}

	private void chgSupplierInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		JSONObject row = data.first("DT_SupplierDetail", "sd_merchantid", merchantid, "sd_id", p.optInt("id"));
		if (row == null || DataStore.num(row, "sd_valid") != 1) {
			out.fail("供应商不存在");
			return;
		}
		if (p.has("supplier")) {
			String name = p.optString("supplier", "").trim();
			if (name.equals("")) {
				out.fail("供应商名称不能为空");
				return;
			}
			if (nameTaken(data, merchantid, DataStore.num(row, "sd_storeid"), name, DataStore.num(row, "sd_id"))) {
				out.fail("供应商名称已存在");
				return;
			}
		}
		for (String f : SUPPLIER_FIELDS) {
			if (p.has(f)) row.put("sd_" + f, p.get(f));
		}
		DataStore.touch(row);
		out.ok(new JSONObject().put("sd_freshtime", DataStore.freshtime(row)));
	}

	//* stock *//

	private void stockAdjust(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("WH_MERCHANTID");
		int storeid = p.optInt("WH_STOREID");
		String code = p.optString("WH_PRODCODE", "");
		String sn = p.optString("WH_PRODSN", "");
		if (!p.has("WH_AMOUNT") || p.optDouble("WH_AMOUNT", -1) < 0) {
			out.fail("调整数量不正确");
			return;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : data.select("DT_Warehouse", "wh_merchantid", merchantid, "wh_storeid", storeid,
				"wh_prodcode", code, "wh_prodsn", sn, "wh_valid", 1)) {
			rows.add(r);
		}
		if (rows.isEmpty()) {
			out.fail("商品没有库存记录");
			return;
		}
		// the app adjusts the shop's sales house (2, as ReserveAdjustList sends it); a product kept
		// only in another house has that row adjusted
		JSONObject r = rows.get(0);
		for (JSONObject x : rows) {
			if (DataStore.num(x, "wh_houseid") == 2) r = x;
		}
		addAmount(r, p.getDouble("WH_AMOUNT") - DataStore.dbl(r, "wh_amount"));
		DataStore.put(r, "wh_memo", p.optString("WH_REMARK", ""));
		out.ok(new JSONObject().put("freshtime", DataStore.freshtime(r)).put("orderid", p.optString("WH_ORDERID", "")));
	}

	private void qryProdWarehouse(JSONObject p, Reply out) throws JSONException {
		int houseid = p.optInt("houseid", 0);
		double amount = 0;
		for (JSONObject r : out.data().select("DT_Warehouse", "wh_merchantid", p.optInt("merchantid"), "wh_storeid", p.optInt("storeid"),
				"wh_prodcode", p.optString("prodcode", ""), "wh_prodsn", p.optString("prodsn", ""), "wh_valid", 1)) {
			if (houseid <= 0 || DataStore.num(r, "wh_houseid") == houseid) {
				amount += DataStore.dbl(r, "wh_amount");
			}
		}
		out.ok(new JSONArray().put(new JSONObject().put("wh_amount", amount)));
	}

	//* picking and transfers: SV_Prepare holds one row per order line *//

	private void applyGoods(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PP_MERCHANTID");
		int storeid = p.optInt("PP_STOREID");
		String orderid = p.optString("PP_ORDERID", "");
		int applyStore = p.optInt("PP_APPLY_STOREID");
		JSONArray prods = p.optJSONArray("prod");
		if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail("店铺不存在");
			return;
		}
		if (orderid.equals("") || orderid.equals("null")) {
			out.fail("单号不能为空");
			return;
		}
		if (prods == null || prods.length() == 0) {
			out.fail("没有商品");
			return;
		}
		JSONObject old = data.first(PREPARE, "pp_merchantid", merchantid, "pp_orderid", orderid);
		// lines of one order may come in several calls (PickingNewService), never after it was answered
		if (old != null && (DataStore.num(old, "pp_status") != 0 || DataStore.num(old, "pp_apply_storeid") != applyStore)) {
			out.fail("单号已使用");
			return;
		}
		for (int i = 0; i < prods.length(); i++) {
			JSONObject it = prods.getJSONObject(i);
			if (it.optDouble("PP_AMOUNT", 0) <= 0) {
				out.fail("数量必须大于0：" + it.optString("PP_PRODNAME"));
				return;
			}
			if (it.optInt("PP_PREPARE_STOREID") == applyStore) {
				out.fail("调入和调出店铺不能相同");
				return;
			}
		}
		String now = DataStore.now();
		for (int i = 0; i < prods.length(); i++) {
			JSONObject it = prods.getJSONObject(i);
			int prepareStore = it.optInt("PP_PREPARE_STOREID");
			JSONObject row = new JSONObject();
			row.put("pp_merchantid", merchantid);
			row.put("pp_orderid", orderid);
			row.put("pp_type", p.optInt("PP_TYPE"));
			row.put("pp_status", 0);
			row.put("pp_agree", 0);
			row.put("pp_applyuser", p.optString("PP_APPLYUSER", ""));
			row.put("pp_apply_storeid", applyStore);
			String applyName = p.optString("PP_APPLY_STORENAME", "");
			row.put("pp_apply_storename", applyName.equals("") ? storeName(data, applyStore) : applyName);
			row.put("pp_prepare_storeid", prepareStore);
			String prepareName = it.optString("PP_PREPARE_STORENAME", "");
			row.put("pp_prepare_storename", prepareName.equals("") || prepareName.equals("null") ? storeName(data, prepareStore) : prepareName);
			row.put("pp_prodcode", it.optString("PP_PRODCODE"));
			row.put("pp_prodsn", it.optString("PP_PRODSN"));
			row.put("pp_prodname", it.optString("PP_PRODNAME"));
			row.put("pp_amount", it.optDouble("PP_AMOUNT"));
			row.put("pp_real_amount", 0);
			row.put("pp_remark", "");
			row.put("pp_addtime", old != null ? DataStore.str(old, "pp_addtime") : now);
			row.put("pp_freshtime", now);
			data.insert(PREPARE, row);
		}
		out.ok(orderid);
	}

	private void queryApplyGoodsList(JSONObject p, Reply out) throws JSONException {
		int merchantid = p.optInt("PP_MERCHANTID");
		int storeid = p.optInt("PP_STOREID");
		int type = p.optInt("PP_TYPE");
		String orderid = p.optString("PP_ORDERID", "");
		Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
		for (JSONObject r : out.data().select(PREPARE, "pp_merchantid", merchantid, "pp_type", type)) {
			if (DataStore.num(r, "pp_apply_storeid") != storeid && DataStore.num(r, "pp_prepare_storeid") != storeid) continue;
			if (p.has("PP_STATUS") && DataStore.num(r, "pp_status") != p.optInt("PP_STATUS")) continue;
			String no = DataStore.str(r, "pp_orderid");
			if (!orderid.equals("") && !no.equals(orderid)) continue;
			JSONObject o = orders.get(no);
			if (o == null) {
				o = new JSONObject();
				for (String c : new String[] {"pp_orderid", "pp_apply_storeid", "pp_apply_storename", "pp_prepare_storeid",
						"pp_prepare_storename", "pp_addtime", "pp_freshtime", "pp_status", "pp_applyuser"}) {
					o.put(c, r.get(c));
				}
				o.put("pp_amount", 0.0);
				orders.put(no, o);
			}
			o.put("pp_amount", o.getDouble("pp_amount") + DataStore.dbl(r, "pp_amount"));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>(orders.values());
		java.util.Collections.reverse(rows); // newest first
		out.ok(page(rows, p.optInt("PP_CURSOR"), p.optInt("PP_MAX")));
	}

	private void queryMoveGoodsInfo(JSONObject p, Reply out) {
		JSONArray arr = new JSONArray();
		for (JSONObject r : out.data().select(PREPARE, "pp_merchantid", p.optInt("PP_MERCHANTID"), "pp_orderid", p.optString("PP_ORDERID", ""))) {
			arr.put(DataStore.copy(r));
		}
		if (arr.length() == 0) {
			out.fail("单据不存在");
			return;
		}
		out.ok(arr);
	}

	private void chgMoveGoodsInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PP_MERCHANTID");
		int storeid = p.optInt("PP_STOREID");
		List<JSONObject> lines = data.select(PREPARE, "pp_merchantid", merchantid, "pp_orderid", p.optString("PP_ORDERID", ""));
		JSONArray prods = p.optJSONArray("prod");
		if (lines.isEmpty()) {
			out.fail("单据不存在");
			return;
		}
		if (DataStore.num(lines.get(0), "pp_status") != 0) {
			out.fail("单据已审核");
			return;
		}
		if (DataStore.num(lines.get(0), "pp_prepare_storeid") != storeid) {
			out.fail("只有调出店铺可以审核");
			return;
		}
		if (prods == null || prods.length() == 0) {
			out.fail("没有商品");
			return;
		}
		String now = DataStore.now();
		for (int i = 0; i < prods.length(); i++) {
			JSONObject it = prods.getJSONObject(i);
			for (JSONObject r : lines) {
				if (!DataStore.str(r, "pp_prodcode").equals(it.optString("PP_PRODCODE"))
						|| !DataStore.str(r, "pp_prodsn").equals(it.optString("PP_PRODSN"))) continue;
				boolean agree = it.optInt("PP_STATUS") == 1;
				double real = agree ? it.optDouble("PP_AMOUNT", 0) : 0;
				r.put("pp_agree", agree ? 1 : -1);
				r.put("pp_real_amount", real);
				r.put("pp_remark", it.optString("PP_REMARK", ""));
				if (real > 0) {
					String code = DataStore.str(r, "pp_prodcode"), sn = DataStore.str(r, "pp_prodsn"), name = DataStore.str(r, "pp_prodname");
					addAmount(warehouse(data, merchantid, storeid, code, sn, name, 1), -real);
					addAmount(warehouse(data, merchantid, DataStore.num(r, "pp_apply_storeid"), code, sn, name, 1), real);
				}
			}
		}
		for (JSONObject r : lines) {
			r.put("pp_status", 200);
			r.put("pp_freshtime", now);
		}
		out.ok("审核成功");
	}
}

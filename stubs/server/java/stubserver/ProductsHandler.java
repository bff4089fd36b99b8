// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part "products"
// (products, product and material categories, materials, barcode attributes and barcodes).
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * Acts of part "products":
 * addProd, delProd, chgProdInfo (ProductNew, ProductList, ProductEdit: DT_ProductDetail with
 * DT_ProductBaseInfo and DT_Barcodes); addProdClass, chgProdClass (SelectCategoryOne/Two/Three:
 * DT_ProductType); addRawMaterials, chgRawMaterials, delAccessories (MaterialNew, MaterialEdit,
 * NewMaterial: DT_MaterialDetail); addRawMaterialsClass, chgRawMaterialsClass
 * (SelectMaterialCategory, SelectPreferenceCategory: DT_MaterialType); addBracodeAttr
 * (BarcodePropertySetting, SelectBarcodeValue: DT_BarcodeSetting); createBracode
 * (BarcodeGenerate: DT_Barcodes); getBarcodeImage (BarcodePrint, on the leshua path: the picture
 * of a barcode, a base64 PNG).
 *
 * A deleted row stays with its *_valid set to 0 and a new freshtime, so the next download of
 * another device drops it too.
 */
public class ProductsHandler implements Handler {

	/** Digits of each barcode attribute's value in a generated barcode: attribute 1 has 3, the others 2. */
	static int ruleWidth(int rulekey) {
		return rulekey == 1 ? 3 : 2;
	}

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		if (act.equals("addProd")) {
			addProd(p, out);
		} else if (act.equals("delProd")) {
			delProd(p, out);
		} else if (act.equals("chgProdInfo")) {
			chgProdInfo(p, out);
		} else if (act.equals("addProdClass")) {
			addProdClass(p, out);
		} else if (act.equals("chgProdClass")) {
			chgProdClass(p, out);
		} else if (act.equals("addRawMaterials")) {
			addRawMaterials(p, out);
		} else if (act.equals("chgRawMaterials")) {
			chgRawMaterials(p, out);
		} else if (act.equals("delAccessories")) {
			delAccessories(p, out);
		} else if (act.equals("addRawMaterialsClass")) {
			addRawMaterialsClass(p, out);
		} else if (act.equals("chgRawMaterialsClass")) {
			chgRawMaterialsClass(p, out);
		} else if (act.equals("addBracodeAttr")) {
			addBracodeAttr(p, out);
		} else if (act.equals("createBracode")) {
			createBracode(p, out);
		} else if (act.equals("getBarcodeImage")) {
			getBarcodeImage(out);
		} else {
			return false;
		}
		return true;
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			o.put(String.valueOf(kv[i]), kv[i + 1]);
		}
		return o;
	}

	/** The whole number in the text; 0 when it is none. */
	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A valid row of the table for the merchant and store whose columns equal the values. */
	private static JSONObject valid(DataStore data, String table, String validCol, int merchantid, int storeid, Object... colValues) {
		for (JSONObject row : data.select(table, colValues)) {
			if (DataStore.belongs(table, row, merchantid, storeid) && DataStore.num(row, validCol) == 1) {
				return row;
			}
		}
		return null;
	}

	/** One more than the largest number in the column among the merchant's rows. */
	private static int nextNumber(DataStore data, String table, String merchantCol, int merchantid, String column) {
		int max = 0;
		for (JSONObject row : data.select(table, merchantCol, merchantid)) {
			max = Math.max(max, DataStore.num(row, column));
		}
		return max + 1;
	}

	/** The EAN-13 check digit of 12 digits. */
	static int ean13Check(String digits12) {
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			int d = digits12.charAt(i) - '0';
			sum += i % 2 == 0 ? d : d * 3;
		}
		return (10 - sum % 10) % 10;
	}

	/** A new in-store EAN-13 code (prefix 2) that no valid row of the table has in the column. */
	private static String newCode(DataStore data, String table, String column, int merchantid) {
		int n = data.table(table).size() + 1;
		while (true) {
			String base = String.format("2%02d%09d", merchantid % 100, n);
			String code = base + ean13Check(base);
			if (data.first(table, column, code) == null) {
				return code;
			}
			n++;
		}
	}

	//* products *//

	/**
	 * p: merchantid, storeid, prodname, prodcode ("" when the server is to assign one), prodtype,
	 * produnit, prodattr1..6 ("name:value:id:"), sellprice ("" without a fixed price), discount,
	 * onsale, batchsale, batchprice, batchamount, gift, cheaptype, oper.
	 * mesg: {PD_PRODCODE, PD_PRODSN}.
	 */
	private void addProd(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("prodname", "").trim();
		String code = p.optString("prodcode", "").trim();
		if (name.length() == 0) {
			out.fail("商品名称不能为空");
			return;
		}
		if (code.length() > 0 && valid(data, "DT_ProductDetail", "pd_valid", merchantid, storeid, "pd_prodcode", code) != null) {
			out.fail("商品条码已存在");
			return;
		}
		if (code.length() == 0) {
			code = newCode(data, "DT_ProductDetail", "pd_prodcode", merchantid);
		}
		String sn = String.valueOf(nextNumber(data, "DT_ProductDetail", "pd_merchantid", merchantid, "pd_prodsn") + 100000);
		String now = DataStore.now();
		String sellprice = p.optString("sellprice", "");
		boolean fix = sellprice.length() > 0;
		JSONObject pd = obj("pd_id", data.nextId("DT_ProductDetail", "pd_id"), "pd_merchantid", merchantid, "pd_storeid", storeid,
				"pd_valid", 1, "pd_prodname", name, "pd_prodcode", code, "pd_prodsn", sn,
				"pd_prodtype", p.optInt("prodtype"), "pd_unit", p.optInt("produnit"), "pd_sales", p.optInt("onsale", 1),
				"pd_fixprice", fix ? 1 : 0, "pd_fixuser", fix ? p.optString("oper", "") : "",
				"pd_sellprice", fix ? p.optDouble("sellprice", 0) : 0, "pd_discount", p.optDouble("discount", 1),
				"pd_whole", p.optInt("batchsale"), "pd_wholeprice", p.optDouble("batchprice", 0),
				"pd_wholeamount", p.optDouble("batchamount", 0), "pd_gift", p.optInt("gift"),
				"pd_cheaptype", p.optInt("cheaptype"), "pd_addtime", now, "pd_freshtime", now);
		data.insert("DT_ProductDetail", pd);
		JSONObject pb = obj("pb_id", data.nextId("DT_ProductBaseInfo", "pb_id"), "pb_merchantid", merchantid, "pb_storeid", storeid,
				"pb_prodcode", code, "pb_prodsn", sn, "pb_valid", 1, "pb_prodname", name, "pb_addtime", now, "pb_freshtime", now);
		for (int i = 1; i <= 6; i++) {
			String[] attr = p.optString("prodattr" + i, "").split(":");
			boolean has = attr.length >= 2 && attr[0].length() > 0;
			pb.put("pb_attrkey" + i, has ? attr[0] : "");
			pb.put("pb_attrval" + i, has ? attr[1] : "");
			pb.put("pb_attrid" + i, has && attr.length >= 3 ? toInt(attr[2]) : 0);
		}
		data.insert("DT_ProductBaseInfo", pb);
		data.insert("DT_Barcodes", obj("bc_id", data.nextId("DT_Barcodes", "bc_id"), "bc_merchantid", merchantid, "bc_storeid", storeid,
				"bc_prodcode", code, "bc_prodsn", sn, "bc_prodname", name, "bc_valid", 1, "bc_operuser", p.optString("oper", ""),
				"bc_addtime", now, "bc_freshtime", now));
		out.ok(obj("PD_PRODCODE", code, "PD_PRODSN", sn));
	}

	/**
	 * p: PD_MERCHANTID, PD_STOREID, ATTR [{PD_PRODCODE, PD_PRODSN}] (code and SN "-1": all the
	 * store's products). mesg: {pt_freshtime}.
	 */
	private void delProd(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PD_MERCHANTID");
		int storeid = p.optInt("PD_STOREID");
		JSONArray attr = p.optJSONArray("ATTR");
		if (attr == null || attr.length() == 0) {
			out.fail("请选择要删除的商品");
			return;
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < attr.length(); i++) {
			JSONObject a = attr.getJSONObject(i);
			String code = a.optString("PD_PRODCODE");
			String sn = a.optString("PD_PRODSN");
			for (JSONObject pd : data.forStore("DT_ProductDetail", merchantid, storeid)) {
				if (DataStore.num(pd, "pd_valid") == 1 && (code.equals("-1") && sn.equals("-1")
						|| DataStore.str(pd, "pd_prodcode").equals(code) && DataStore.str(pd, "pd_prodsn").equals(sn))) {
					rows.add(pd);
				}
			}
		}
		if (rows.isEmpty()) {
			out.fail("商品不存在");
			return;
		}
		for (JSONObject pd : rows) {
			String code = DataStore.str(pd, "pd_prodcode");
			String sn = DataStore.str(pd, "pd_prodsn");
			pd.put("pd_valid", 0);
			DataStore.touch(pd);
			for (JSONObject pb : data.select("DT_ProductBaseInfo", "pb_merchantid", merchantid, "pb_prodcode", code, "pb_prodsn", sn)) {
				pb.put("pb_valid", 0);
				DataStore.touch(pb);
			}
			for (JSONObject bc : data.select("DT_Barcodes", "bc_merchantid", merchantid, "bc_prodcode", code, "bc_prodsn", sn)) {
				bc.put("bc_valid", 0);
				DataStore.touch(bc);
			}
		}
		out.ok(obj("pt_freshtime", DataStore.now()));
	}

	/**
	 * p: merchantid, storeid, prodcode, prodsn, oper; only what changed of prodtype, produnit,
	 * discount, sellprice (which fixes the price), onsale, batchsale, batchprice, batchamount.
	 */
	private void chgProdInfo(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		JSONObject pd = valid(data, "DT_ProductDetail", "pd_valid", p.optInt("merchantid"), p.optInt("storeid"),
				"pd_prodcode", p.optString("prodcode"), "pd_prodsn", p.optString("prodsn"));
		if (pd == null) {
			out.fail("商品不存在");
			return;
		}
		String[][] cols = {{"prodtype", "pd_prodtype"}, {"produnit", "pd_unit"}, {"discount", "pd_discount"},
				{"sellprice", "pd_sellprice"}, {"onsale", "pd_sales"}, {"batchsale", "pd_whole"},
				{"batchprice", "pd_wholeprice"}, {"batchamount", "pd_wholeamount"}};
		for (String[] c : cols) {
			if (p.has(c[0])) {
				pd.put(c[1], p.get(c[0]));
			}
		}
		if (p.has("sellprice")) {
			pd.put("pd_fixprice", 1);
			pd.put("pd_fixuser", p.optString("oper", ""));
		}
		DataStore.touch(pd);
		out.ok(obj("freshtime", DataStore.freshtime(pd)));
	}

	//* product categories *//

	/** p: merchantid, storeid, parentid, level, name, oper. mesg: {pt_typeid, freshtime}. */
	private void addProdClass(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("name", "").trim();
		int parentid = p.optInt("parentid");
		if (name.length() == 0) {
			out.fail("类别名称不能为空");
			return;
		}
		if (valid(data, "DT_ProductType", "pt_valid", merchantid, storeid, "pt_parentid", parentid, "pt_name", name) != null) {
			out.fail("类别名称已存在");
			return;
		}
		int typeid = nextNumber(data, "DT_ProductType", "pt_merchantid", merchantid, "pt_typeid");
		String now = DataStore.now();
		data.insert("DT_ProductType", obj("pt_id", data.nextId("DT_ProductType", "pt_id"), "pt_merchantid", merchantid,
				"pt_storeid", storeid, "pt_valid", 1, "pt_parentid", parentid, "pt_level", p.optInt("level"),
				"pt_name", name, "pt_typeid", typeid, "pt_operuser", p.optString("oper", ""), "pt_addtime", now,
				"pt_freshtime", now));
		out.ok(obj("pt_typeid", typeid, "freshtime", now));
	}

	/** p: merchantid, storeid, typeid, parentid, level, valid (0 deletes it and its subcategories). */
	private void chgProdClass(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		JSONObject pt = valid(data, "DT_ProductType", "pt_valid", merchantid, p.optInt("storeid"), "pt_typeid", p.optInt("typeid"));
		if (pt == null) {
			out.fail("类别不存在");
			return;
		}
		if (p.has("name") && p.optString("name").trim().length() > 0) {
			pt.put("pt_name", p.optString("name").trim());
		}
		if (p.has("valid") && p.optInt("valid") == 0) {
			invalidateTypes(data, "DT_ProductType", "pt", merchantid, pt);
		}
		DataStore.touch(pt);
		out.ok(obj("freshtime", DataStore.now()));
	}

	/** Sets *_valid 0 on the type and, for three-level types, on every type under it. */
	private static void invalidateTypes(DataStore data, String table, String pre, int merchantid, JSONObject type) throws JSONException {
		type.put(pre + "_valid", 0);
		DataStore.touch(type);
		for (JSONObject child : data.select(table, pre + "_merchantid", merchantid, pre + "_parentid", DataStore.num(type, pre + "_typeid"))) {
			if (DataStore.num(child, pre + "_valid") == 1 && DataStore.num(type, pre + "_typeid") != 0) {
				invalidateTypes(data, table, pre, merchantid, child);
			}
		}
	}

	//* materials *//

	/**
	 * p: merchantid, storeid, materialname, materialcode ("" when the server is to assign one),
	 * materialtype, unit, costprice, sellprice, oper. mesg: {MD_MATERIALCODE, freshtime}.
	 */
	private void addRawMaterials(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("materialname", "").trim();
		String code = p.optString("materialcode", "").trim();
		if (name.length() == 0) {
			out.fail("原料名称不能为空");
			return;
		}
		if (code.length() > 0 && valid(data, "DT_MaterialDetail", "md_valid", merchantid, storeid, "md_materialcode", code) != null) {
			out.fail("原料编码已存在");
			return;
		}
		if (code.length() == 0) {
			code = newCode(data, "DT_MaterialDetail", "md_materialcode", merchantid);
		}
		String now = DataStore.now();
		data.insert("DT_MaterialDetail", obj("md_id", data.nextId("DT_MaterialDetail", "md_id"), "md_merchantid", merchantid,
				"md_storeid", storeid, "md_materialcode", code, "md_materialname", name, "md_valid", 1,
				"md_materialtype", p.optInt("materialtype"), "md_unit", p.optInt("unit"),
				"md_sellprice", p.optDouble("sellprice", 0), "md_costprice", p.optDouble("costprice", 0),
				"md_discount", 1, "md_sales", 1, "md_addtime", now, "md_freshtime", now));
		out.ok(obj("MD_MATERIALCODE", code, "freshtime", now));
	}

	/** p: merchantid, storeid, materialcode, materialname, unit, sellprice, materialtype, onsale, valid. */
	private void chgRawMaterials(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		JSONObject md = valid(data, "DT_MaterialDetail", "md_valid", p.optInt("merchantid"), p.optInt("storeid"),
				"md_materialcode", p.optString("materialcode"));
		if (md == null) {
			out.fail("原料不存在");
			return;
		}
		if (p.optString("materialname", "").trim().length() == 0) {
			out.fail("原料名称不能为空");
			return;
		}
		md.put("md_materialname", p.optString("materialname").trim());
		md.put("md_unit", p.optInt("unit", DataStore.num(md, "md_unit")));
		md.put("md_sellprice", p.optDouble("sellprice", DataStore.dbl(md, "md_sellprice")));
		md.put("md_materialtype", p.optInt("materialtype", DataStore.num(md, "md_materialtype")));
		md.put("md_sales", p.optInt("onsale", DataStore.num(md, "md_sales")));
		md.put("md_valid", p.optInt("valid", 1));
		DataStore.touch(md);
		out.ok(obj("freshtime", DataStore.freshtime(md)));
	}

	/** p: merchantid, storeid, attr [{md_prodcode}] (code "-1": all the store's materials). mesg: {freshtime}. */
	private void delAccessories(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		JSONArray attr = p.optJSONArray("attr");
		if (attr == null || attr.length() == 0) {
			out.fail("请选择要删除的原料");
			return;
		}
		int n = 0;
		for (int i = 0; i < attr.length(); i++) {
			String code = attr.getJSONObject(i).optString("md_prodcode");
			for (JSONObject md : data.forStore("DT_MaterialDetail", p.optInt("merchantid"), p.optInt("storeid"))) {
				if (DataStore.num(md, "md_valid") == 1 && (code.equals("-1") || DataStore.str(md, "md_materialcode").equals(code))) {
					md.put("md_valid", 0);
					DataStore.touch(md);
					n++;
				}
			}
		}
		if (n == 0) {
			out.fail("原料不存在");
			return;
		}
		out.ok(obj("freshtime", DataStore.now()));
	}

	/** p: merchantid, storeid, deviceid, name, oper. mesg: {mt_typeid, freshtime}. */
	private void addRawMaterialsClass(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("name", "").trim();
		if (name.length() == 0) {
			out.fail("类别名称不能为空");
			return;
		}
		if (valid(data, "DT_MaterialType", "mt_valid", merchantid, storeid, "mt_name", name) != null) {
			out.fail("类别名称已存在");
			return;
		}
		int typeid = nextNumber(data, "DT_MaterialType", "mt_merchantid", merchantid, "mt_typeid");
		String now = DataStore.now();
		data.insert("DT_MaterialType", obj("mt_id", data.nextId("DT_MaterialType", "mt_id"), "mt_merchantid", merchantid,
				"mt_storeid", storeid, "mt_valid", 1, "mt_name", name, "mt_typeid", typeid, "mt_parentid", 0, "mt_level", 0,
				"mt_deviceid", p.optString("deviceid", ""), "mt_operuser", p.optString("oper", ""), "mt_addtime", now,
				"mt_freshtime", now));
		out.ok(obj("mt_typeid", typeid, "freshtime", now));
	}

	/** p: merchantid, storeid, typeid, oldname, newname (renames when not empty and different), valid (0 deletes). */
	private void chgRawMaterialsClass(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		JSONObject mt = valid(data, "DT_MaterialType", "mt_valid", p.optInt("merchantid"), p.optInt("storeid"), "mt_typeid", p.optInt("typeid"));
		if (mt == null) {
			out.fail("类别不存在");
			return;
		}
		String newname = p.optString("newname", "").trim();
		if (newname.length() > 0 && !newname.equals(p.optString("oldname", "").trim())) {
			mt.put("mt_name", newname);
		}
		if (p.optInt("valid", 1) == 0) {
			mt.put("mt_valid", 0);
		}
		DataStore.touch(mt);
		out.ok(obj("freshtime", DataStore.freshtime(mt)));
	}

	//* barcodes *//

	/**
	 * p: PD_MERCHANTID, PD_STOREID, OPER, PD_PRODATTR "meaning:rule key:value name". The value gets
	 * the next number of its attribute. mesg: {bs_barcode}.
	 */
	private void addBracodeAttr(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PD_MERCHANTID");
		int storeid = p.optInt("PD_STOREID");
		String[] attr = p.optString("PD_PRODATTR", "").split(":", -1);
		if (attr.length != 3 || attr[2].trim().length() == 0 || toInt(attr[1]) < 1
				|| toInt(attr[1]) > 6) {
			out.fail("条码属性格式错误");
			return;
		}
		int rulekey = toInt(attr[1]);
		String name = attr[2].trim();
		int max = 0;
		for (JSONObject bs : data.forStore("DT_BarcodeSetting", merchantid, storeid)) {
			if (DataStore.num(bs, "bs_valid") == 1 && DataStore.num(bs, "bs_rulekey") == rulekey) {
				if (DataStore.str(bs, "bs_name").equals(name)) {
					out.fail("条码属性已存在");
					return;
				}
				max = Math.max(max, DataStore.num(bs, "bs_barcode"));
			}
		}
		int barcode = max + 1;
		if (String.valueOf(barcode).length() > ruleWidth(rulekey)) {
			out.fail("条码属性已满");
			return;
		}
		String now = DataStore.now();
		data.insert("DT_BarcodeSetting", obj("bs_id", data.nextId("DT_BarcodeSetting", "bs_id"), "bs_merchantid", merchantid,
				"bs_storeid", storeid, "bs_valid", 1, "bs_rulekey", rulekey, "bs_rulename", attr[0].trim(),
				"bs_barcode", String.valueOf(barcode), "bs_name", name, "bs_operuser", p.optString("OPER", ""),
				"bs_addtime", now, "bs_freshtime", now));
		out.ok(obj("bs_barcode", String.valueOf(barcode)));
	}

	/**
	 * p: PD_MERCHANTID, PD_STOREID, OPER, bracode [{BR_KEY 1..6, BR_VALUE}]: a value's number, or -1
	 * for every value of that attribute. Each combination gives one 13-digit code (attribute 1 in 3
	 * digits, the others in 2) in DT_Barcodes; codes that exist already are skipped, and when all
	 * exist the act fails. mesg: {BARCODE (the first new code), FRESHTIME}.
	 */
	private void createBracode(JSONObject p, Reply out) throws JSONException {
		DataStore data = out.data();
		int merchantid = p.optInt("PD_MERCHANTID");
		int storeid = p.optInt("PD_STOREID");
		JSONArray keys = p.optJSONArray("bracode");
		if (keys == null || keys.length() != 6) {
			out.fail("条码规则错误");
			return;
		}
		List<String[]> codes = new ArrayList<String[]>();
		codes.add(new String[] {"", ""});
		for (int i = 0; i < keys.length(); i++) {
			JSONObject k = keys.getJSONObject(i);
			int rulekey = k.optInt("BR_KEY");
			String value = k.optString("BR_VALUE", "0");
			List<String[]> values = new ArrayList<String[]>();
			for (JSONObject bs : data.forStore("DT_BarcodeSetting", merchantid, storeid)) {
				if (DataStore.num(bs, "bs_valid") == 1 && DataStore.num(bs, "bs_rulekey") == rulekey
						&& (value.equals("-1") || DataStore.num(bs, "bs_barcode") == toInt(value))) {
					values.add(new String[] {DataStore.str(bs, "bs_barcode"), DataStore.str(bs, "bs_name")});
				}
			}
			if (values.isEmpty()) {
				values.add(new String[] {value.equals("-1") ? "0" : value, ""});
			}
			List<String[]> next = new ArrayList<String[]>();
			for (String[] c : codes) {
				for (String[] v : values) {
					String digits = String.format("%0" + ruleWidth(rulekey) + "d", toInt(v[0]));
					next.add(new String[] {c[0] + digits, (c[1] + " " + v[1]).trim()});
				}
			}
			codes = next;
		}
		String now = DataStore.now();
		String first = null;
		for (String[] c : codes) {
			if (valid(data, "DT_Barcodes", "bc_valid", merchantid, storeid, "bc_prodcode", c[0]) != null) {
				continue;
			}
			data.insert("DT_Barcodes", obj("bc_id", data.nextId("DT_Barcodes", "bc_id"), "bc_merchantid", merchantid,
					"bc_storeid", storeid, "bc_prodcode", c[0], "bc_prodname", c[1], "bc_valid", 1, "bc_from", 1,
					"bc_operuser", p.optString("OPER", ""), "bc_addtime", now, "bc_freshtime", now));
			if (first == null) {
				first = c[0];
			}
		}
		if (first == null) {
			out.fail("条码已存在");
			return;
		}
		out.ok(obj("BARCODE", first, "FRESHTIME", now));
	}

	/**
	 * Parameters code (8 or 13 digits) and type (EAN8 / EAN13); mesg: the barcode's picture as the
	 * label printer takes it (stPrintData): a base64 1-bit BMP, at most 255 dots each way.
	 */
	private void getBarcodeImage(Reply out) throws Exception {
		String code = out.param("code");
		String type = out.param("type");
		if (code == null || out.param("sign") == null || !code.matches("\\d{8}|\\d{13}")) {
			out.fail("条码错误");
			return;
		}
		BarcodeFormat format = "EAN8".equals(type) ? BarcodeFormat.EAN_8 : BarcodeFormat.EAN_13;
		BitMatrix m;
		try {
			m = new MultiFormatWriter().encode(code, format, 240, 80);
		} catch (IllegalArgumentException e) {
			// not a valid EAN check digit: printed as Code 128
			m = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 240, 80);
		}
		out.ok(Base64.getEncoder().encodeToString(bmp(m)));
	}

	/** A 1-bit BMP of the matrix (62-byte header, palette 0 black, 1 white; rows bottom-up). */
	static byte[] bmp(BitMatrix m) {
		int w = Math.min(m.getWidth(), 255);
		int h = Math.min(m.getHeight(), 255);
		int row = (w + 31) / 32 * 4;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(62 + row * h).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(62 + row * h).putInt(0).putInt(62);
		b.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 1).putInt(0).putInt(row * h)
				.putInt(2835).putInt(2835).putInt(2).putInt(2);
		b.putInt(0x00000000).putInt(0x00FFFFFF);
		for (int y = h - 1; y >= 0; y--) {
			byte[] line = new byte[row];
			java.util.Arrays.fill(line, (byte) 0xFF);
			for (int x = 0; x < w; x++) {
				if (m.get(x, y)) {
					line[x / 8] &= (byte) ~(0x80 >> (x % 8));
				}
			}
			b.put(line);
		}
		return b.array();
	}
}

// Stand-in for the shop's back-end (which cannot be had): the acts of the app's part
// "chain-settings" (chain shops, staff and posts, settings, updates, uploads).
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts of part "chain-settings":
 * queryBranchList, openBranch, delBranch, chgBranchInfo (Shops, ShopsNew, SelectShops, NewStore,
 * StoreEdit); queryEmployeeList, queryEmployeeInfo, addEmployee, chgEmployeeInfo (Staff, StaffNew1,
 * StaffEdit1, StoreEdit; queryEmployeeInfo with a password is the manager check of OpenMoneyBox);
 * queryPostList, addPost (SelectPosts); addUser, editUser, delUser (StaffIncrease, StaffManage);
 * AddElebalance (SysSetting); getVersion, versionInfo, downloadApk (VersionUpdate, UpdateApp);
 * uploadFile (UploadData, UploadLog, UploadDbFile); register, leshuaLogin (ShareLoginReturn, the
 * third-party sign-in: a plain stand-in); queryauthno (SaleView: an authorisation code of the
 * merchant and store, DT_AuthorizationCode with az_valid 1), chkpwd (LeshuaSetting: the app user's
 * password), both on path /pages/interface/authno/ without p.
 *
 * Stores are DT_MerchantStore rows (ms_valid 0 once deleted), staff DT_MerchantUser rows (mu_valid
 * 0 once deleted), their rights SV_UserPriv, posts DT_RolesConfig. Server-only tables it keeps:
 * SV_BranchLimit (bl_merchantid, bl_storeid, bl_isallot, bl_allotnum: a shop's default allot
 * count), SV_AppVersion (av_versioncode, av_versionname, av_info: the versions on offer; none in
 * the seed), SV_Upload (up_merchantid, up_storeid, up_user, up_deviceid, up_date, up_flag, up_file,
 * up_time), SV_LeshuaAccount (la_leshuaid, la_mobile, la_company, la_merchantid).
 */
public class ChainSettingsHandler implements Handler {

	/** Type of the merchant's owner (DT_MerchantUser.mu_usertype), who may open and close shops. */
	private static final int USERTYPE_OWNER = 1;
	/** Type of a shop's manager, the account openBranch makes. */
	private static final int USERTYPE_MANAGER = 2;

	private DataStore data;

	@Override
	public boolean handle(String act, JSONObject p, Reply out) throws Exception {
		data = out.data();
		if (act.equals("queryBranchList")) {
			queryBranchList(p, out);
		} else if (act.equals("openBranch")) {
			openBranch(p, out);
		} else if (act.equals("delBranch")) {
			delBranch(p, out);
		} else if (act.equals("chgBranchInfo")) {
			chgBranchInfo(p, out);
		} else if (act.equals("queryEmployeeList")) {
			queryEmployeeList(p, out);
		} else if (act.equals("queryEmployeeInfo")) {
			queryEmployeeInfo(p, out);
		} else if (act.equals("addEmployee")) {
			addEmployee(p, out);
		} else if (act.equals("chgEmployeeInfo")) {
			chgEmployeeInfo(p, out);
		} else if (act.equals("queryPostList")) {
			queryPostList(p, out);
		} else if (act.equals("addPost")) {
			addPost(p, out);
		} else if (act.equals("addUser")) {
			addUser(p, out);
		} else if (act.equals("editUser")) {
			editUser(p, out);
		} else if (act.equals("delUser")) {
			delUser(p, out);
		} else if (act.equals("AddElebalance")) {
			addElebalance(p, out);
		} else if (act.equals("getVersion")) {
			getVersion(p, out);
		} else if (act.equals("versionInfo")) {
			versionInfo(p, out);
		} else if (act.equals("downloadApk")) {
			downloadApk(p, out);
		} else if (act.equals("uploadFile")) {
			uploadFile(p, out);
		} else if (act.equals("register")) {
			register(p, out);
		} else if (act.equals("leshuaLogin")) {
			leshuaLogin(p, out);
		} else if (act.equals("queryauthno")) {
			queryauthno(p, out);
		} else if (act.equals("chkpwd")) {
			chkpwd(p, out);
		} else {
			return false;
		}
		return true;
	}

	//* shops *//

	private List<JSONObject> validStores(int merchantid) {
		return data.select("DT_MerchantStore", "ms_merchantid", merchantid, "ms_valid", 1);
	}

	private JSONObject store(int merchantid, int storeid) {
		return data.first("DT_MerchantStore", "ms_merchantid", merchantid, "ms_id", storeid, "ms_valid", 1);
	}

	private JSONObject user(String user) {
		return data.first("DT_MerchantUser", "mu_user", user, "mu_valid", 1);
	}

	private boolean isOwner(int merchantid, String oper) {
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", oper, "mu_valid", 1);
		return u != null && DataStore.num(u, "mu_usertype") == USERTYPE_OWNER;
	}

	private boolean storeNameTaken(int merchantid, String name, int exceptStoreid) {
		for (JSONObject s : validStores(merchantid)) {
			if (DataStore.str(s, "ms_storename").equals(name) && DataStore.num(s, "ms_id") != exceptStoreid) {
				return true;
			}
		}
		return false;
	}

	private void setLimit(int merchantid, int storeid, int isallot, int allotnum) {
		JSONObject l = data.first("SV_BranchLimit", "bl_merchantid", merchantid, "bl_storeid", storeid);
		if (l == null) {
			l = data.insert("SV_BranchLimit", new JSONObject());
			DataStore.put(l, "bl_merchantid", merchantid);
			DataStore.put(l, "bl_storeid", storeid);
		}
		DataStore.put(l, "bl_isallot", isallot);
		DataStore.put(l, "bl_allotnum", isallot == 1 ? allotnum : 0);
	}

	private void queryBranchList(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		JSONArray list = new JSONArray();
		for (JSONObject s : validStores(merchantid)) {
			int storeid = DataStore.num(s, "ms_id");
			JSONObject limit = data.first("SV_BranchLimit", "bl_merchantid", merchantid, "bl_storeid", storeid);
			JSONObject o = new JSONObject();
			DataStore.put(o, "ms_merchantid", merchantid);
			DataStore.put(o, "ms_storeid", storeid);
			DataStore.put(o, "ms_storename", DataStore.str(s, "ms_storename"));
			DataStore.put(o, "ms_contact", DataStore.str(s, "ms_contact"));
			DataStore.put(o, "ms_mobile", DataStore.str(s, "ms_mobile"));
			DataStore.put(o, "ms_phone", DataStore.str(s, "ms_phone"));
			DataStore.put(o, "ms_address", DataStore.str(s, "ms_address"));
			DataStore.put(o, "ms_limit_num", limit == null ? 0 : DataStore.num(limit, "bl_allotnum"));
			list.put(o);
		}
		out.ok(list);
	}

	/** A new shop with its manager's account (the shop's mobile and password). */
	private void openBranch(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		String name = p.optString("storename").trim();
		String mobile = p.optString("mobile").trim();
		String password = p.optString("password");
		if (!isOwner(merchantid, p.optString("oper"))) {
			out.fail("只有商户老板可以新建店铺");
		} else if (name.length() == 0 || mobile.length() == 0 || password.length() == 0) {
			out.fail("店铺名称、登录账号和密码不能为空");
		} else if (storeNameTaken(merchantid, name, 0)) {
			out.fail("店铺名称已存在");
		} else if (data.first("DT_MerchantUser", "mu_user", mobile) != null) {
			out.fail("该登录账号已被使用");
		} else {
			String now = DataStore.now();
			int storeid = data.nextId("DT_MerchantStore", "ms_id");
			JSONObject s = new JSONObject();
			DataStore.put(s, "ms_id", storeid);
			DataStore.put(s, "ms_merchantid", merchantid);
			DataStore.put(s, "ms_valid", 1);
			DataStore.put(s, "ms_storetype", 0);
			DataStore.put(s, "ms_storename", name);
			DataStore.put(s, "ms_contact", p.optString("contact"));
			DataStore.put(s, "ms_mobile", mobile);
			DataStore.put(s, "ms_address", p.optString("address"));
			DataStore.put(s, "ms_addtime", now);
			data.insert("DT_MerchantStore", s);
			setLimit(merchantid, storeid, p.optInt("isallot"), p.optInt("allotnum"));

			JSONObject u = newUser(merchantid, storeid, mobile, password);
			DataStore.put(u, "mu_usertype", USERTYPE_MANAGER);
			DataStore.put(u, "mu_contact", p.optString("contact"));
			DataStore.put(u, "mu_post", "店长");
			// The manager gets the rights of the owner who opened the shop.
			for (JSONObject r : data.select("SV_UserPriv", "pu_merchantid", merchantid, "pu_user", p.optString("oper"))) {
				setPriv(merchantid, mobile, DataStore.num(r, "pu_moduleid"), DataStore.num(r, "pu_menuid"));
			}
			JSONObject m = new JSONObject();
			DataStore.put(m, "ms_storeid", storeid);
			out.ok(m);
		}
	}

	/** Closes a shop and its staff's accounts; the owner's own shop stays. */
	private void delBranch(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		JSONObject s = store(merchantid, storeid);
		JSONObject oper = user(p.optString("oper"));
		if (!isOwner(merchantid, p.optString("oper"))) {
			out.fail("只有商户老板可以删除店铺");
		} else if (s == null) {
			out.fail("店铺不存在");
		} else if (oper != null && DataStore.num(oper, "mu_storeid") == storeid) {
			out.fail("不能删除当前登录的店铺");
		} else {
			DataStore.put(s, "ms_valid", 0);
			DataStore.touch(s);
			for (JSONObject u : data.select("DT_MerchantUser", "mu_merchantid", merchantid, "mu_storeid", storeid)) {
				DataStore.put(u, "mu_valid", 0);
				DataStore.touch(u);
			}
			out.ok("删除店铺成功");
		}
	}

	private void chgBranchInfo(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String name = p.optString("storename").trim();
		JSONObject s = store(merchantid, storeid);
		if (s == null) {
			out.fail("店铺不存在");
		} else if (name.length() == 0) {
			out.fail("店铺名称不能为空");
		} else if (storeNameTaken(merchantid, name, storeid)) {
			out.fail("店铺名称已存在");
		} else {
			DataStore.put(s, "ms_storename", name);
			DataStore.put(s, "ms_contact", p.optString("contact"));
			DataStore.put(s, "ms_address", p.optString("address"));
			DataStore.touch(s);
			setLimit(merchantid, storeid, p.optInt("isallot"), p.optInt("allotnum"));
			// The shop's manager account is the shop's mobile; a new password goes to it.
			JSONObject u = user(p.optString("mobile"));
			if (u != null) {
				DataStore.put(u, "mu_contact", p.optString("contact"));
				if (p.optString("password").length() > 0) {
					DataStore.put(u, "mu_password", StartHandler.passwordHash(p.optString("password")));
				}
				DataStore.touch(u);
			}
			out.ok("修改店铺信息成功");
		}
	}

	//* staff *//

	private JSONObject newUser(int merchantid, int storeid, String user, String password) {
		String now = DataStore.now();
		JSONObject u = new JSONObject();
		DataStore.put(u, "mu_id", data.nextId("DT_MerchantUser", "mu_id"));
		DataStore.put(u, "mu_merchantid", merchantid);
		DataStore.put(u, "mu_storeid", storeid);
		DataStore.put(u, "mu_valid", 1);
		DataStore.put(u, "mu_user", user);
		DataStore.put(u, "mu_usertype", 0);
		DataStore.put(u, "mu_mobile", user);
		DataStore.put(u, "mu_password", StartHandler.passwordHash(password));
		DataStore.put(u, "mu_purview", "");
		DataStore.put(u, "mu_sex", 0);
		DataStore.put(u, "mu_addtime", now);
		DataStore.put(u, "mu_officedate", now.substring(0, 10));
		DataStore.put(u, "mu_isoffice", 1);
		DataStore.put(u, "mu_freshtime", now);
		return data.insert("DT_MerchantUser", u);
	}

	private void setPriv(int merchantid, String user, int moduleid, int menuid) {
		JSONObject r = data.first("SV_UserPriv", "pu_merchantid", merchantid, "pu_user", user, "pu_moduleid", moduleid);
		if (r == null) {
			r = data.insert("SV_UserPriv", new JSONObject());
			DataStore.put(r, "pu_merchantid", merchantid);
			DataStore.put(r, "pu_user", user);
			DataStore.put(r, "pu_moduleid", moduleid);
		}
		DataStore.put(r, "pu_menuid", menuid);
	}

	/** powers: [{MU_MODULEID, MU_MENUID}], as StaffNew1 and StaffEdit1 send them. */
	private void setPowers(int merchantid, String user, JSONArray powers) {
		for (int i = 0; powers != null && i < powers.length(); i++) {
			JSONObject o = powers.optJSONObject(i);
			if (o != null) {
				setPriv(merchantid, user, o.optInt("MU_MODULEID"), o.optInt("MU_MENUID"));
			}
		}
	}

	/** The fields the staff pages send (contact, sex, post, phone, email), onto the account row. */
	private void setStaffFields(JSONObject u, JSONObject p) {
		int merchantid = DataStore.num(u, "mu_merchantid");
		int storeid = DataStore.num(u, "mu_storeid");
		DataStore.put(u, "mu_contact", p.optString("contact"));
		DataStore.put(u, "mu_sex", p.optInt("sex"));
		DataStore.put(u, "mu_post", p.optString("post"));
		DataStore.put(u, "mu_phone", p.optString("phone"));
		DataStore.put(u, "mu_email", p.optString("email"));
		JSONObject role = data.first("DT_RolesConfig", "rc_merchantid", merchantid, "rc_storeid", storeid, "rc_role", p.optString("post"), "rc_valid", 1);
		if (role == null) {
			role = data.first("DT_RolesConfig", "rc_merchantid", merchantid, "rc_role", p.optString("post"), "rc_valid", 1);
		}
		DataStore.put(u, "mu_roleid", role == null ? 0 : DataStore.num(role, "rc_roleid"));
	}

	private static JSONObject staffItem(JSONObject u) {
		JSONObject o = new JSONObject();
		DataStore.put(o, "mu_user", DataStore.str(u, "mu_user"));
		DataStore.put(o, "mu_contact", DataStore.str(u, "mu_contact"));
		DataStore.put(o, "mu_post", DataStore.str(u, "mu_post"));
		DataStore.put(o, "mu_officedate", DataStore.str(u, "mu_officedate"));
		DataStore.put(o, "mu_merchantid", DataStore.num(u, "mu_merchantid"));
		DataStore.put(o, "mu_storeid", DataStore.num(u, "mu_storeid"));
		return o;
	}

	/** One page (MU_CURSOR rows in, MU_MAX rows) of a shop's staff; storeid 0: every shop's. */
	private void queryEmployeeList(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		int cursor = Math.max(0, p.optInt("MU_CURSOR"));
		int max = p.optInt("MU_MAX", 10);
		List<JSONObject> staff = new ArrayList<JSONObject>();
		for (JSONObject u : data.select("DT_MerchantUser", "mu_merchantid", merchantid, "mu_valid", 1)) {
			if (storeid == 0 || DataStore.num(u, "mu_storeid") == storeid) {
				staff.add(u);
			}
		}
		JSONArray list = new JSONArray();
		for (int i = cursor; i < staff.size() && (max <= 0 || i < cursor + max); i++) {
			list.put(staffItem(staff.get(i)));
		}
		out.ok(list);
	}

	/**
	 * One account with its rights (mu_privi). validkey must be the caller's login key; a password,
	 * when sent, must be the account's (the manager check before the cash box opens).
	 */
	private void queryEmployeeInfo(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		JSONObject oper = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", p.optString("oper"), "mu_valid", 1);
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", p.optString("user"), "mu_valid", 1);
		if (oper == null || !p.optString("validkey").equals(
				StartHandler.loginKey(merchantid, DataStore.str(oper, "mu_user"), DataStore.str(oper, "mu_password")))) {
			out.fail("登录已失效，请重新登录");
		} else if (u == null) {
			out.fail("员工不存在");
		} else if (p.optString("password").length() > 0
				&& !StartHandler.passwordHash(p.optString("password")).equals(DataStore.str(u, "mu_password"))) {
			out.fail("密码错误");
		} else {
			JSONObject o = staffItem(u);
			DataStore.put(o, "mu_sex", DataStore.num(u, "mu_sex"));
			DataStore.put(o, "mu_usertype", DataStore.num(u, "mu_usertype"));
			JSONArray privi = new JSONArray();
			for (JSONObject r : data.select("SV_UserPriv", "pu_merchantid", merchantid, "pu_user", DataStore.str(u, "mu_user"))) {
				JSONObject pr = new JSONObject();
				DataStore.put(pr, "pu_moduleid", DataStore.str(r, "pu_moduleid"));
				DataStore.put(pr, "pu_menuid", DataStore.str(r, "pu_menuid"));
				privi.put(pr);
			}
			DataStore.put(o, "mu_privi", privi);
			out.ok(new JSONArray().put(o));
		}
	}

	private void addEmployee(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String user = p.optString("user").trim();
		if (store(merchantid, storeid) == null) {
			out.fail("店铺不存在");
		} else if (user.length() == 0 || p.optString("password").length() == 0) {
			out.fail("登录账号和密码不能为空");
		} else if (data.first("DT_MerchantUser", "mu_user", user) != null) {
			out.fail("该登录账号已被使用");
		} else {
			JSONObject u = newUser(merchantid, storeid, user, p.optString("password"));
			setStaffFields(u, p);
			setPowers(merchantid, user, p.optJSONArray("powers"));
			out.ok("新增员工成功");
		}
	}

	/** mu_valid 0 deletes the account; otherwise the sent fields, password and powers change. */
	private void chgEmployeeInfo(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		String user = p.optString("user");
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", user, "mu_valid", 1);
		if (u == null) {
			out.fail("员工不存在");
		} else if (p.has("mu_valid") && p.optInt("mu_valid") == 0) {
			if (DataStore.num(u, "mu_usertype") == USERTYPE_OWNER || user.equals(p.optString("oper"))) {
				out.fail("不能删除该员工");
			} else {
				DataStore.put(u, "mu_valid", 0);
				DataStore.touch(u);
				out.ok("删除员工成功");
			}
		} else {
			if (p.has("contact")) {
				setStaffFields(u, p);
			}
			if (p.optString("password").length() > 0) {
				DataStore.put(u, "mu_password", StartHandler.passwordHash(p.optString("password")));
			}
			setPowers(merchantid, user, p.optJSONArray("powers"));
			DataStore.touch(u);
			out.ok("修改员工信息成功");
		}
	}

	//* posts *//

	private void queryPostList(JSONObject p, Reply out) {
		JSONArray list = new JSONArray();
		for (JSONObject r : data.select("DT_RolesConfig", "rc_merchantid", p.optInt("merchantid"), "rc_valid", 1)) {
			int storeid = DataStore.num(r, "rc_storeid");
			if (storeid == 0 || storeid == p.optInt("storeid")) {
				JSONObject o = new JSONObject();
				DataStore.put(o, "rc_roleid", DataStore.num(r, "rc_roleid"));
				DataStore.put(o, "rc_role", DataStore.str(r, "rc_role"));
				list.put(o);
			}
		}
		out.ok(list);
	}

	private void addPost(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		int storeid = p.optInt("storeid");
		String role = p.optString("role").trim();
		boolean taken = false;
		for (JSONObject r : data.select("DT_RolesConfig", "rc_merchantid", merchantid, "rc_role", role, "rc_valid", 1)) {
			taken |= DataStore.num(r, "rc_storeid") == 0 || DataStore.num(r, "rc_storeid") == storeid;
		}
		if (role.length() == 0) {
			out.fail("职位名称不能为空");
		} else if (taken) {
			out.fail("职位已存在");
		} else {
			int roleid = data.nextId("DT_RolesConfig", "rc_roleid");
			JSONObject r = new JSONObject();
			DataStore.put(r, "rc_merchantid", merchantid);
			DataStore.put(r, "rc_storeid", storeid);
			DataStore.put(r, "rc_roleid", roleid);
			DataStore.put(r, "rc_valid", 1);
			DataStore.put(r, "rc_role", role);
			DataStore.put(r, "rc_addtime", DataStore.now());
			DataStore.put(r, "rc_remark", p.optString("remark"));
			DataStore.put(r, "rc_freshtime", DataStore.now());
			data.insert("DT_RolesConfig", r);
			JSONObject m = new JSONObject();
			DataStore.put(m, "rc_roleid", roleid);
			out.ok(m);
		}
	}

	//* the older staff acts of StaffIncrease and StaffManage *//

	private void addUser(JSONObject p, Reply out) {
		int merchantid = p.optInt("merchantid");
		String user = p.optString("user").trim();
		if (user.length() == 0 || data.first("DT_MerchantUser", "mu_user", user) != null) {
			out.fail("该登录账号已被使用");
		} else {
			JSONObject u = newUser(merchantid, p.optInt("storeid"), user, p.optString("password"));
			DataStore.put(u, "mu_contact", p.optString("contact"));
			DataStore.put(u, "mu_post", p.optString("post"));
			DataStore.put(u, "mu_purview", p.optString("purview"));
			out.ok(DataStore.num(u, "mu_id") + "," + DataStore.str(u, "mu_password"));
		}
	}

	private void editUser(JSONObject p, Reply out) {
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", p.optInt("merchantid"), "mu_id", p.optInt("id"), "mu_valid", 1);
		if (u == null) {
			out.fail("员工不存在");
		} else {
			DataStore.put(u, "mu_contact", p.optString("contact"));
			DataStore.put(u, "mu_post", p.optString("post"));
			DataStore.put(u, "mu_purview", p.optString("purview"));
			if (p.optString("password").length() > 0) {
				DataStore.put(u, "mu_password", StartHandler.passwordHash(p.optString("password")));
			}
			DataStore.touch(u);
			out.ok("修改成功");
		}
	}

	private void delUser(JSONObject p, Reply out) {
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", p.optInt("MERCHANTID"), "mu_user", p.optString("MOBILE"), "mu_valid", 1);
		if (u == null) {
			out.fail("员工不存在");
		} else if (p.optString("MOBILE").equals(p.optString("USER")) || DataStore.num(u, "mu_usertype") == USERTYPE_OWNER) {
			out.fail("不能删除该员工");
		} else {
			DataStore.put(u, "mu_valid", 0);
			DataStore.touch(u);
			out.ok("删除成功");
		}
	}

	//* settings *//

	/** A barcode rule of the store's electronic scale; one rule per preset flag. */
	private void addElebalance(JSONObject p, Reply out) {
		int merchantid = p.optInt("MERCHANTID");
		int storeid = p.optInt("STOREID");
		String preset = p.optString("PRESET");
		if (preset.length() == 0 || p.optString("BARKEY").length() == 0) {
			out.fail("请选择标记位和规则");
		} else if (data.first("DT_StoreElebalance", "se_merchantid", merchantid, "se_storeid", storeid, "se_preset", preset, "se_valid", 1) != null) {
			out.fail("该标记位的条码组码规则已存在");
		} else {
			String now = DataStore.now();
			JSONObject r = new JSONObject();
			DataStore.put(r, "se_id", data.nextId("DT_StoreElebalance", "se_id"));
			DataStore.put(r, "se_merchantid", merchantid);
			DataStore.put(r, "se_storeid", storeid);
			DataStore.put(r, "se_valid", 1);
			DataStore.put(r, "se_addtime", now);
			DataStore.put(r, "se_preset", preset);
			DataStore.put(r, "se_barcode_key", p.optString("BARKEY"));
			DataStore.put(r, "se_brand", p.optString("BRAND"));
			DataStore.put(r, "se_barcode_val", p.optString("BARVAL"));
			DataStore.put(r, "se_barcode_remark", p.optString("REMARK"));
			DataStore.put(r, "se_freshtime", now);
			data.insert("DT_StoreElebalance", r);
			JSONObject m = new JSONObject();
			DataStore.put(m, "freshtime", now);
			out.ok(m);
		}
	}

	//* versions *//

	private JSONObject newestVersion() {
		JSONObject newest = null;
		for (JSONObject v : data.table("SV_AppVersion")) {
			if (newest == null || DataStore.num(v, "av_versioncode") > DataStore.num(newest, "av_versioncode")) {
				newest = v;
			}
		}
		return newest;
	}

	/** "code_name" of a version newer than the one sent; state 0 when the app is up to date. */
	private void getVersion(JSONObject p, Reply out) {
		JSONObject v = newestVersion();
		if (v == null || DataStore.num(v, "av_versioncode") <= p.optInt("version")) {
			out.fail("已是最新版本");
		} else {
			out.ok(DataStore.num(v, "av_versioncode") + "_" + DataStore.str(v, "av_versionname"));
		}
	}

	/** "name|what is new" of the version asked for, or of the newest when it is not known. */
	private void versionInfo(JSONObject p, Reply out) {
		JSONObject v = data.first("SV_AppVersion", "av_versioncode", p.optInt("version"));
		if (v == null) {
			v = newestVersion();
		}
		if (v == null) {
			out.fail("没有可更新的版本");
		} else {
			out.ok(DataStore.str(v, "av_versionname") + "|" + DataStore.str(v, "av_info"));
		}
	}

	/** The package itself: this stand-in serves its version's description as the file's text. */
	private void downloadApk(JSONObject p, Reply out) {
		JSONObject v = data.first("SV_AppVersion", "av_versioncode", p.optInt("version"));
		if (v == null) {
			out.fail("没有可更新的版本");
		} else {
			out.ok("Leshou_Food " + DataStore.str(v, "av_versionname"));
		}
	}

	//* uploads *//

	/** Records one uploaded file (log or database archive) of a device. */
	private void uploadFile(JSONObject p, Reply out) {
		String file = "";
		// The file comes as a multipart body; its name is in the part's Content-Disposition.
		for (Map.Entry<String, String> e : out.params().entrySet()) {
			String text = e.getKey() + "=" + e.getValue();
			int i = text.indexOf("filename=\"");
			if (i >= 0) {
				int end = text.indexOf('"', i + 10);
				file = end > i ? text.substring(i + 10, end) : "";
				break;
			}
		}
		if (file.length() == 0) {
			out.fail("没有收到文件");
			return;
		}
		JSONObject r = new JSONObject();
		DataStore.put(r, "up_merchantid", p.optInt("merchantid"));
		DataStore.put(r, "up_storeid", p.optInt("storeid"));
		DataStore.put(r, "up_user", p.optString("username"));
		DataStore.put(r, "up_deviceid", p.optString("deviceid"));
		DataStore.put(r, "up_date", p.optString("date"));
		DataStore.put(r, "up_flag", p.optInt("flag"));
		DataStore.put(r, "up_file", file);
		DataStore.put(r, "up_time", DataStore.now());
		data.insert("SV_Upload", r);
		out.ok("上传成功");
	}

	//* third-party sign-in (plain stand-in) *//

	/** Registers a Leshua account's shop; state 0 when the mobile is already registered. */
	private void register(JSONObject p, Reply out) {
		String mobile = p.optString("mobile").trim();
		if (mobile.length() == 0 || data.first("SV_LeshuaAccount", "la_mobile", mobile) != null) {
			out.fail("此号码已经注册");
		} else {
			JSONObject r = new JSONObject();
			DataStore.put(r, "la_leshuaid", p.optString("leshuaid"));
			DataStore.put(r, "la_mobile", mobile);
			DataStore.put(r, "la_company", p.optString("company"));
			DataStore.put(r, "la_merchantid", 0);
			data.insert("SV_LeshuaAccount", r);
			out.ok("0," + mobile);
		}
	}

	/** "merchantid,mobile" of a registered Leshua account. */
	private void leshuaLogin(JSONObject p, Reply out) {
		JSONObject r = data.first("SV_LeshuaAccount", "la_leshuaid", p.optString("leshuaid"));
		if (r == null) {
			out.fail("未注册");
		} else {
			out.ok(DataStore.num(r, "la_merchantid") + "," + DataStore.str(r, "la_mobile"));
		}
	}

	//* authno service *//

	private void queryauthno(JSONObject p, Reply out) {
		if (data.first("DT_AuthorizationCode", "az_merchantid", p.optInt("MERCHANTID"), "az_storeid", p.optInt("STOREID"),
				"az_authorcode", p.optString("AUTHNO"), "az_valid", 1) == null) {
			out.fail("授权码验证失败：授权码不存在或已失效。");
		} else {
			out.ok("");
		}
	}

	/**
	 * USER's PASSWORD (md5 of the typed one); SIGN is md5("USER=..&MERCHANTID=..&STOREID=..&PASSWORD=..
	 * &KEY=" + the user's login key). States as LeshuaSetting.getErrorTips reads them.
	 */
	private void chkpwd(JSONObject p, Reply out) {
		int merchantid = p.optInt("MERCHANTID");
		int storeid = p.optInt("STOREID");
		String user = p.optString("USER");
		String pass = p.optString("PASSWORD");
		JSONObject u = data.first("DT_MerchantUser", "mu_merchantid", merchantid, "mu_user", user);
		if (u == null) {
			out.fail(-4, "账号未注册");
		} else if (DataStore.num(u, "mu_valid") != 1) {
			out.fail(-6, "账户失效");
		} else if (!p.optString("SIGN").equalsIgnoreCase(DataStore.md5("USER=" + user + "&MERCHANTID=" + merchantid + "&STOREID="
				+ storeid + "&PASSWORD=" + pass + "&KEY=" + StartHandler.loginKey(merchantid, user, DataStore.str(u, "mu_password"))))) {
			out.fail(-7, "签名验证错误");
		} else if (StartHandler.store(data, merchantid, storeid) == null) {
			out.fail(-8, "店铺无效");
		} else if (!StartHandler.passwordHash(pass).equals(DataStore.str(u, "mu_password"))) {
			out.fail(-5, "密码错误");
		} else {
			out.ok("");
		}
	}
}

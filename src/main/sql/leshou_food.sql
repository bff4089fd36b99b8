-- Schema of the app's local database, res/raw/leshou_food. DatabaseHelper and DBManager copy that file
-- into place on first start (as leshou_food.s3db, and as <table>.s3db for the per-table download copies).
-- All tables are empty.
--
-- Rebuild, from /work/main:
--   rm -f src/main/res/raw/leshou_food && python3 -c "import sqlite3; c = sqlite3.connect('src/main/res/raw/leshou_food'); c.executescript(open('src/main/sql/leshou_food.sql').read()); c.commit(); c.close()"
--
-- Version: this is the schema at database version 5 (DatabaseHelper._VERSION), i.e. already the result
-- of UpdateDbFile.version2..version5, not the version-1 schema those migrations start from.
-- Why: on a fresh install PreferenceValues.getDbVersion has no stored value and returns 1, so getDb()
-- runs upGrde(1 -> 5) on the copied file. Every step of version2..version5 first checks
-- (checkColumnExists2 / isTableExists) whether its column or table is already there, so on this file
-- they all find it and change nothing. A version-1 file would be correct only if that upgrade really
-- runs; it does not after getDb() deletes and re-copies a file that lacks DT_MerchantStore once the
-- version is already 5 in memory or in the preferences. The migration columns below use the
-- migrations' own definitions, so a fresh install and an upgraded install have the same columns.
-- PRAGMA user_version is left at 0: the code keeps its version in the preferences, and
-- SQLiteOpenHelper only calls the empty onCreate on a version-0 file and then stamps it 5.
--
-- Columns are the ones the app reads or writes (SQL strings, ContentValues keys, getColumnIndex names).
-- Types follow how the code reads them: int(11) for getInt, decimal(11,2)/(11,3) for getDouble (prices /
-- quantities), varchar for getString, datetime for *time/*date. Columns other than the migrations' are
-- nullable and have defaults (0, 1 for *_valid, 1.00 for *discount, '' and '0000-00-00 00:00:00'), so
-- rows inserted with only some columns read back without nulls.
-- Server rows are inserted as they come (JSON key = column): DownLoadDataExtend filters them with
-- FilterTableColumns, but DownLoadSingleData inserts them unfiltered into the per-table copies, so a
-- column the server sends that is missing here fails that download.


-- DT_AdvanceSales: pages/sql/AdvanceSales.
CREATE TABLE [DT_AdvanceSales] (
  [as_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [as_merchantid] int(11) DEFAULT 0,
  [as_storeid] int(11) DEFAULT 0,
  [as_state] int(11) DEFAULT 0,
  [as_orderid] varchar(255) DEFAULT (''),
  [as_operuser] varchar(255) DEFAULT (''),
  [as_salesperson] varchar(255) DEFAULT (''),
  [as_prodname] varchar(255) DEFAULT (''),
  [as_prodcode] varchar(255) DEFAULT (''),
  [as_buyno] varchar(255) DEFAULT (''),
  [as_paytype] int(11) DEFAULT 0,
  [as_costprice] decimal(11,2) DEFAULT (0.00),
  [as_advancepay] decimal(11,2) DEFAULT (0.00),
  [as_paidprice] decimal(11,2) DEFAULT (0.00),
  [as_cashprice] decimal(11,2) DEFAULT (0.00),
  [as_totalprice] decimal(11,2) DEFAULT (0.00),
  [as_discount] decimal(11,2) DEFAULT (1.00),
  [as_wholeprice] decimal(11,2) DEFAULT (0.00),
  [as_wholeamount] int(11) DEFAULT 0,
  [as_floatwhole] decimal(11,2) DEFAULT (0.00),
  [as_amounttype] int(11) DEFAULT 0,
  [as_sellamount] int(11) DEFAULT 0,
  [as_floatamount] decimal(11,3) DEFAULT (0.000),
  [as_paytime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [as_suctime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [as_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [as_member] varchar(255) DEFAULT (''),
  [as_supplier] int(11) DEFAULT 0,
  [as_likecode] varchar(255) DEFAULT (''),
  [as_memo] varchar(255) DEFAULT (''),
  [as_remark] varchar(255) DEFAULT (''),
  [as_ordertype] int(11) DEFAULT 0
);

-- DT_AuthorizationCode: pages/sql/AuthorizationCode.
CREATE TABLE [DT_AuthorizationCode] (
  [az_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [az_merchantid] int(11) DEFAULT 0,
  [az_storeid] int(11) DEFAULT 0,
  [az_valid] int(11) DEFAULT 1,
  [az_authorcode] varchar(255) DEFAULT (''),
  [az_operuser] varchar(255) DEFAULT (''),
  [az_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_BarcodeAttr: pages/sql/BarcodeAttr.
CREATE TABLE [DT_BarcodeAttr] (
  [ba_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ba_merchantid] int(11) DEFAULT 0,
  [ba_storeid] int(11) DEFAULT 0,
  [ba_prodcode] varchar(255) DEFAULT (''),
  [ba_attrkey] varchar(255) DEFAULT (''),
  [ba_attval] varchar(255) DEFAULT (''),
  [ba_valid] int(11) DEFAULT 1,
  [ba_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ba_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_BarcodeRule: pages/sql/BarcodeRule.
CREATE TABLE [DT_BarcodeRule] (
  [br_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [br_merchantid] int(11) DEFAULT 0,
  [br_storeid] int(11) DEFAULT 0,
  [br_tcid] int(11) DEFAULT 0,
  [br_check] int(11) DEFAULT 0,
  [br_key] int(11) DEFAULT 0,
  [br_operuser] varchar(255) DEFAULT (''),
  [br_name] varchar(255) DEFAULT (''),
  [br_length] int(11) DEFAULT 0,
  [br_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [br_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [br_remark] varchar(255) DEFAULT ('')
);

-- DT_BarcodeSetting: pages/sql/BarcodeSetting.
CREATE TABLE [DT_BarcodeSetting] (
  [bs_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [bs_merchantid] int(11) DEFAULT 0,
  [bs_storeid] int(11) DEFAULT 0,
  [bs_tcid] int(11) DEFAULT 0,
  [bs_valid] int(11) DEFAULT 1,
  [bs_rulekey] int(11) DEFAULT 0,
  [bs_rulename] varchar(255) DEFAULT (''),
  [bs_barcode] varchar(255) DEFAULT (''),
  [bs_name] varchar(255) DEFAULT (''),
  [bs_operuser] varchar(255) DEFAULT (''),
  [bs_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [bs_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [bs_remark] varchar(255) DEFAULT ('')
);

-- DT_Barcodes: pages/sql/Barcodes (+ WarehouseJoinBarcodes, ProductDetailJoinBarcodes, Pur_newSQL).
CREATE TABLE [DT_Barcodes] (
  [bc_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [bc_merchantid] int(11) DEFAULT 0,
  [bc_storeid] int(11) DEFAULT 0,
  [bc_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [bc_prodcode] varchar(255) DEFAULT (''),
  [bc_prodname] varchar(255) DEFAULT (''),
  [bc_valid] int(11) DEFAULT 1,
  [bc_from] int(11) DEFAULT 0,
  [bc_prodsn] varchar(255) DEFAULT (''),
  [bc_operuser] varchar(255) DEFAULT (''),
  [bc_remark] varchar(255) DEFAULT (''),
  [bc_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [bc_namestyle] varchar(255) DEFAULT (''),
  [bc_namecolor] varchar(255) DEFAULT (''),
  [bc_namesize] varchar(255) DEFAULT (''),
  [bc_barcodestyle] varchar(255) DEFAULT (''),
  [bc_barcodecolor] varchar(255) DEFAULT (''),
  [bc_barcodesize] varchar(255) DEFAULT (''),
  [bc_barcodeone] varchar(255) DEFAULT (''),
  [bc_barcodetwo] varchar(255) DEFAULT (''),
  [bc_barcodethree] varchar(255) DEFAULT (''),
  [bc_nameone] varchar(255) DEFAULT (''),
  [bc_nametwo] varchar(255) DEFAULT (''),
  [bc_namethree] varchar(255) DEFAULT ('')
);

-- DT_CompanyInfo: pages/sql/CompanyInfo.
CREATE TABLE [DT_CompanyInfo] (
  [ci_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ci_merchantid] int(11) DEFAULT 0,
  [ci_valid] int(11) DEFAULT 1,
  [ci_company] varchar(255) DEFAULT (''),
  [ci_companytype] varchar(255) DEFAULT (''),
  [ci_signcode] varchar(255) DEFAULT (''),
  [ci_signamount] decimal(11,2) DEFAULT (0.00),
  [ci_signdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ci_contact] varchar(255) DEFAULT (''),
  [ci_sex] int(11) DEFAULT 0,
  [ci_mobile] varchar(255) DEFAULT (''),
  [ci_phone] varchar(255) DEFAULT (''),
  [ci_fax] varchar(255) DEFAULT (''),
  [ci_email] varchar(255) DEFAULT (''),
  [ci_address] varchar(255) DEFAULT (''),
  [ci_serverip] varchar(255) DEFAULT (''),
  [ci_contractimg] varchar(255) DEFAULT (''),
  [ci_software] int(11) DEFAULT 0,
  [ci_effective] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ci_expiration] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ci_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ci_relus] varchar(255) DEFAULT (''),
  [ci_describe] varchar(255) DEFAULT ('')
);

-- DT_FeedBack: pages/sql/FeedBacks.
CREATE TABLE [DT_FeedBack] (
  [fb_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [fb_merchantid] int(11) DEFAULT 0,
  [fb_storeid] int(11) DEFAULT 0,
  [fb_type] int(11) DEFAULT 0,
  [fb_isread] int(11) DEFAULT 0,
  [fb_content] varchar(255) DEFAULT (''),
  [fb_user] varchar(255) DEFAULT (''),
  [fb_contact] varchar(255) DEFAULT (''),
  [fb_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_GrouponDetail: pages/sql/GrouponDetail.
CREATE TABLE [DT_GrouponDetail] (
  [gd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [gd_merchantid] int(11) DEFAULT 0,
  [gd_storeid] int(11) DEFAULT 0,
  [gd_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [gd_valid] int(11) DEFAULT 1,
  [gd_totalamount2] decimal(11,3) DEFAULT (0.000),
  [gd_totalprice] decimal(11,2) DEFAULT (0.00),
  [gd_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [gd_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [gd_orderfrom] varchar(255) DEFAULT ('')
);

-- DT_IntegralWater: pages/sql/IntegralWater.
CREATE TABLE [DT_IntegralWater] (
  [iw_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [iw_merchantid] int(11) DEFAULT 0,
  [iw_storeid] int(11) DEFAULT 0,
  [iw_cardno] varchar(255) DEFAULT (''),
  [iw_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [iw_orderid] varchar(255) DEFAULT (''),
  [iw_valid] int(11) DEFAULT 1,
  [iw_integral] int(11) DEFAULT 0,
  [iw_watertype] int(11) DEFAULT 0,
  [iw_accumulation] int(11) DEFAULT 0,
  [iw_validtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [iw_remark] varchar(255) DEFAULT ('')
);

-- DT_MaterialDetail: pages/sql/MaterialDetail.
CREATE TABLE [DT_MaterialDetail] (
  [md_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [md_merchantid] int(11) DEFAULT 0,
  [md_storeid] int(11) DEFAULT 0,
  [md_materialcode] varchar(255) DEFAULT (''),
  [md_materialname] varchar(255) DEFAULT (''),
  [md_valid] int(11) DEFAULT 1,
  [md_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [md_materialtype] int(11) DEFAULT 0,
  [md_unit] int(11) DEFAULT 0,
  [md_sellprice] decimal(11,2) DEFAULT (0.00),
  [md_discount] decimal(11,2) DEFAULT (1.00),
  [md_deviceid] varchar(255) DEFAULT (''),
  [md_costprice] decimal(11,2) DEFAULT (0.00),
  [md_gift] int(11) DEFAULT 0,
  [md_cheaptype] int(11) DEFAULT 0,
  [md_describe] varchar(255) DEFAULT (''),
  [md_memo] varchar(255) DEFAULT (''),
  [md_sales] int(11) DEFAULT 0,
  [md_keywords] int(11) DEFAULT 0,
  [md_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_MaterialType: pages/sql/MaterialType.
CREATE TABLE [DT_MaterialType] (
  [mt_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [mt_merchantid] int(11) DEFAULT 0,
  [mt_storeid] int(11) DEFAULT 0,
  [mt_valid] int(11) DEFAULT 1,
  [mt_name] varchar(255) DEFAULT (''),
  [mt_typeid] int(11) DEFAULT 0,
  [mt_parentid] int(11) DEFAULT 0,
  [mt_level] int(11) DEFAULT 0,
  [mt_deviceid] varchar(255) DEFAULT (''),
  [mt_operuser] varchar(255) DEFAULT (''),
  [mt_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mt_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_MemberDiscount: pages/sql/MemberDiscount.
CREATE TABLE [DT_MemberDiscount] (
  [md_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [md_merchantid] int(11) DEFAULT 0,
  [md_storeid] int(11) DEFAULT 0,
  [md_type] int(11) DEFAULT 0,
  [md_item] varchar(255) DEFAULT (''),
  [md_title] varchar(255) DEFAULT (''),
  [md_valid] int(11) DEFAULT 1,
  [md_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [md_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_MemberType: pages/sql/MemberType.
CREATE TABLE [DT_MemberType] (
  [mt_merchantid] int(11) DEFAULT 0,
  [mt_storeid] int(11) DEFAULT 0,
  [mt_name] varchar(255) DEFAULT (''),
  [mt_discount] decimal(11,2) DEFAULT (1.00),
  [mt_level] int(11) DEFAULT 0,
  [mt_miniconsume] decimal(11,2) DEFAULT (0.00),
  [mt_return] decimal(11,2) DEFAULT (0.00),
  [mt_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mt_valid] int(11) DEFAULT 1,
  [mt_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mt_operuser] int(11) DEFAULT 0
);

-- DT_MerchantLimit: pages/sql/MerchantLimit.
-- Written by NewStore, StoreEdit and ShopsNew through MerchantLimit.
CREATE TABLE [DT_MerchantLimit] (
  [ml_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ml_merchantid] int(11) DEFAULT 0,
  [ml_storeid] int(11) DEFAULT 0,
  [ml_limit_type] int(11) DEFAULT 0,
  [ml_limit_num] int(11) DEFAULT 0,
  [ml_limit_count] int(11) DEFAULT 0,
  [ml_valid] int(11) DEFAULT 1,
  [ml_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ml_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_MerchantMember: pages/sql/MerchantMember.
CREATE TABLE [DT_MerchantMember] (
  [mm_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [mm_merchantid] int(11) DEFAULT 0,
  [mm_storeid] int(11) DEFAULT 0,
  [mm_valid] int(11) DEFAULT 1,
  [mm_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_level] int(11) DEFAULT 0,
  [mm_mobile] varchar(255) DEFAULT (''),
  [mm_member] varchar(255) DEFAULT (''),
  [mm_cardno] varchar(255) DEFAULT (''),
  [mm_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_operuser] varchar(255) DEFAULT (''),
  [mm_contact] varchar(255) DEFAULT (''),
  [mm_sex] int(11) DEFAULT 0,
  [mm_phone] varchar(255) DEFAULT (''),
  [mm_email] varchar(255) DEFAULT (''),
  [mm_zipcode] varchar(255) DEFAULT (''),
  [mm_address] varchar(255) DEFAULT (''),
  [mm_idtype] int(11) DEFAULT 0,
  [mm_idno] varchar(255) DEFAULT (''),
  [mm_birthday] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_totalscore] int(11) DEFAULT 0,
  [mm_validscore] int(11) DEFAULT 0,
  [mm_lastbuydate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_buyamount] decimal(11,2) DEFAULT (0.00),
  [mm_effective] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_expiration] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mm_happybirthday_tips] int(11) DEFAULT 0,
  [mm_remark] varchar(255) DEFAULT ('')
);

-- DT_MerchantStore: pages/sql/MerchantStore.
CREATE TABLE [DT_MerchantStore] (
  [ms_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ms_merchantid] int(11) DEFAULT 0,
  [ms_valid] int(11) DEFAULT 1,
  [ms_storetype] int(11) DEFAULT 0,
  [ms_storename] varchar(255) DEFAULT (''),
  [ms_contact] varchar(255) DEFAULT (''),
  [ms_sex] int(11) DEFAULT 0,
  [ms_mobile] varchar(255) DEFAULT (''),
  [ms_phone] varchar(255) DEFAULT (''),
  [ms_fax] varchar(255) DEFAULT (''),
  [ms_email] varchar(255) DEFAULT (''),
  [ms_qqmsn] varchar(255) DEFAULT (''),
  [ms_wechatgh] varchar(255) DEFAULT (''),
  [ms_qrcodegh] varchar(255) DEFAULT (''),
  [ms_zipcode] varchar(255) DEFAULT (''),
  [ms_opentime] varchar(255) DEFAULT (''),
  [ms_address] varchar(255) DEFAULT (''),
  [ms_operatetime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ms_validdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ms_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ms_describe] varchar(255) DEFAULT (''),
  [ms_relus] varchar(255) DEFAULT (''),
  [ms_paymeshid] varchar(255) DEFAULT (''),
  [ms_paykey] varchar(255) DEFAULT (''),
  [ms_payuser] varchar(255) DEFAULT (''),
  [ms_paypass] varchar(255) DEFAULT ('')
);

-- DT_MerchantUser: pages/sql/MerchantUser.
-- mu_roleid is written by StaffEdit1 (MerchantUser.update with StaffNewHeadView.getEditInfo).
CREATE TABLE [DT_MerchantUser] (
  [mu_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [mu_merchantid] int(11) DEFAULT 0,
  [mu_storeid] int(11) DEFAULT 0,
  [mu_valid] int(11) DEFAULT 1,
  [mu_user] varchar(255) DEFAULT (''),
  [mu_usertype] int(11) DEFAULT 0,
  [mu_contact] varchar(255) DEFAULT (''),
  [mu_post] varchar(255) DEFAULT (''),
  [mu_roleid] int(11) DEFAULT 0,
  [mu_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mu_mobile] varchar(255) DEFAULT (''),
  [mu_password] varchar(255) DEFAULT (''),
  [mu_purview] varchar(255) DEFAULT (''),
  [mu_sex] int(11) DEFAULT 0,
  [mu_phone] varchar(255) DEFAULT (''),
  [mu_email] varchar(255) DEFAULT (''),
  [mu_qqmsn] varchar(255) DEFAULT (''),
  [mu_zipcode] varchar(255) DEFAULT (''),
  [mu_address] varchar(255) DEFAULT (''),
  [mu_idtype] int(11) DEFAULT 0,
  [mu_idno] varchar(255) DEFAULT (''),
  [mu_officedate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mu_goofdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [mu_isoffice] int(11) DEFAULT 0,
  [mu_addip] varchar(255) DEFAULT (''),
  [mu_validkey] varchar(255) DEFAULT (''),
  [mu_lastlogin] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_MertailSellOrderDetail: pages/sql/MertailSellOrderDetail.
-- Columns and index exactly as UpdateDbFile.version4 creates them.
CREATE TABLE [DT_MertailSellOrderDetail] (
  [ms_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
  [ms_merchantid] int(11) NOT NULL DEFAULT 0,
  [ms_storeid] int(11) NOT NULL DEFAULT 0,
  [ms_deviceid] varchar(5) NOT NULL DEFAULT (''),
  [ms_orderid] varchar(32) NOT NULL DEFAULT (''),
  [ms_assid] int(11) NOT NULL DEFAULT 0,
  [ms_state] int(11) NOT NULL DEFAULT 0,
  [ms_materialtype] int(11) NOT NULL DEFAULT 0,
  [ms_materialname] varchar(200) NOT NULL DEFAULT (''),
  [ms_materialcode] varchar(32) NOT NULL DEFAULT (''),
  [ms_gift] int(11) NOT NULL DEFAULT 0,
  [ms_unit] int(11) NOT NULL DEFAULT 0,
  [ms_costprice] decimal(11,2) NOT NULL DEFAULT (0.00),
  [ms_sellprice] decimal(11,2) NOT NULL DEFAULT (0.00),
  [ms_paidprice] decimal(11,2) NOT NULL DEFAULT (0.00),
  [ms_discount] decimal(11,2) NOT NULL DEFAULT (1.00),
  [ms_sellamount] decimal(11,3) NOT NULL DEFAULT (0.000),
  [ms_isauthor] int(11) NOT NULL DEFAULT 0,
  [ms_attribute] varchar(200) NOT NULL DEFAULT (''),
  [ms_authcode] varchar(10) NOT NULL DEFAULT (''),
  [ms_authdiscount] decimal(11,2) NOT NULL DEFAULT (1.00),
  [ms_addtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [ms_freshtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [ms_memo] varchar(255) NOT NULL DEFAULT (''),
  [ms_valid] int(11) NOT NULL DEFAULT 1,
  [ms_push] int(11) NOT NULL DEFAULT 0
);
CREATE INDEX [MertailSellOrderDetail] ON [DT_MertailSellOrderDetail]([ms_merchantid], [ms_storeid], [ms_orderid]   DESC);

-- DT_PictureInfo: pages/sql/PictureInfo.
CREATE TABLE [DT_PictureInfo] (
  [pi_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pi_merchantid] int(11) DEFAULT 0,
  [pi_storeid] int(11) DEFAULT 0,
  [pi_picfrom] int(11) DEFAULT 0,
  [pi_fromid] int(11) DEFAULT 0,
  [pi_default] int(11) DEFAULT 0,
  [pi_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pi_operuser] varchar(255) DEFAULT (''),
  [pi_picname] varchar(255) DEFAULT (''),
  [pi_picsrc] varchar(255) DEFAULT (''),
  [pi_pictype] int(11) DEFAULT 0,
  [pi_synchronous] int(11) DEFAULT 0,
  [pi_picdesc] varchar(255) DEFAULT ('')
);

-- DT_ProductAttr: pages/sql/ProductAttr.
CREATE TABLE [DT_ProductAttr] (
  [pa_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pa_merchantid] int(11) DEFAULT 0,
  [pa_storeid] int(11) DEFAULT 0,
  [pa_valid] int(11) DEFAULT 1,
  [pa_prodname] varchar(255) DEFAULT (''),
  [pa_prodcode] varchar(255) DEFAULT (''),
  [pa_attrkey] varchar(255) DEFAULT (''),
  [pa_attrvalue] varchar(255) DEFAULT (''),
  [pa_is_barcode] int(11) DEFAULT 0,
  [pa_prodsn] varchar(255) DEFAULT (''),
  [pa_attrpos] int(11) DEFAULT 0,
  [pa_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pa_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_ProductBaseInfo: pages/sql/ProductBaseInfo.
CREATE TABLE [DT_ProductBaseInfo] (
  [pb_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pb_merchantid] int(11) DEFAULT 0,
  [pb_storeid] int(11) DEFAULT 0,
  [pb_prodcode] varchar(255) DEFAULT (''),
  [pb_prodsn] varchar(255) DEFAULT (''),
  [pb_valid] int(11) DEFAULT 1,
  [pb_prodname] varchar(255) DEFAULT (''),
  [pb_attrid1] int(11) DEFAULT 0,
  [pb_attrid2] int(11) DEFAULT 0,
  [pb_attrid3] int(11) DEFAULT 0,
  [pb_attrid4] int(11) DEFAULT 0,
  [pb_attrid5] int(11) DEFAULT 0,
  [pb_attrid6] int(11) DEFAULT 0,
  [pb_attrkey1] varchar(255) DEFAULT (''),
  [pb_attrval1] varchar(255) DEFAULT (''),
  [pb_attrkey2] varchar(255) DEFAULT (''),
  [pb_attrval2] varchar(255) DEFAULT (''),
  [pb_attrkey3] varchar(255) DEFAULT (''),
  [pb_attrval3] varchar(255) DEFAULT (''),
  [pb_attrkey4] varchar(255) DEFAULT (''),
  [pb_attrval4] varchar(255) DEFAULT (''),
  [pb_attrkey5] varchar(255) DEFAULT (''),
  [pb_attrval5] varchar(255) DEFAULT (''),
  [pb_attrkey6] varchar(255) DEFAULT (''),
  [pb_attrval6] varchar(255) DEFAULT (''),
  [pb_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pb_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_ProductDetail: pages/sql/ProductDetail (+ the *Join* classes, InventoryNewSql).
-- pd_buyno is referenced only by WarehouseJoinProductDetail.query (pd_buyno = wh_buyno); the last twelve
-- columns are the ones UpdateDbFile.version4 adds, with its definitions.
CREATE TABLE [DT_ProductDetail] (
  [pd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pd_merchantid] int(11) DEFAULT 0,
  [pd_storeid] int(11) DEFAULT 0,
  [pd_valid] int(11) DEFAULT 1,
  [pd_fixprice] int(11) DEFAULT 0,
  [pd_sales] int(11) DEFAULT 0,
  [pd_prodname] varchar(255) DEFAULT (''),
  [pd_prodcode] varchar(255) DEFAULT (''),
  [pd_prodsn] varchar(255) DEFAULT (''),
  [pd_sellprice] decimal(11,2) DEFAULT (0.00),
  [pd_discount] decimal(11,2) DEFAULT (1.00),
  [pd_unit] int(11) DEFAULT 0,
  [pd_prodtype] int(11) DEFAULT 0,
  [pd_gift] int(11) DEFAULT 0,
  [pd_wholeprice] decimal(11,2) DEFAULT (0.00),
  [pd_wholeamount] decimal(11,3) DEFAULT (0.000),
  [pd_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pd_fixuser] varchar(255) DEFAULT (''),
  [pd_cheaptype] int(11) DEFAULT 0,
  [pd_describe] varchar(255) DEFAULT (''),
  [pd_memo] varchar(255) DEFAULT (''),
  [pd_whole] int(11) DEFAULT 0,
  [pd_color] varchar(255) DEFAULT (''),
  [pd_size] varchar(255) DEFAULT (''),
  [pd_style] varchar(255) DEFAULT (''),
  [pd_stathit] int(11) DEFAULT 0,
  [pd_statsale] int(11) DEFAULT 0,
  [pd_statcomment] int(11) DEFAULT 0,
  [pd_keywords] int(11) DEFAULT 0,
  [pd_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pd_prodinitial] varchar(255) DEFAULT (''),
  [pd_attribute] varchar(255) DEFAULT (''),
  [pd_picture] int(11) DEFAULT 0,
  [pd_prodimg] varchar(255) DEFAULT (''),
  [pd_saleheat] decimal(11,2) DEFAULT (0.00),
  [pd_buyno] varchar(32) DEFAULT (''),
  [pd_quicksell] INTEGER(11) NOT NULL DEFAULT 0,
  [pd_marketing] INTEGER(11) NOT NULL DEFAULT 0,
  [pd_innerpackage] INTEGER(11) NOT NULL DEFAULT 0,
  [pd_innerprodcode] varchar(32) NOT NULL DEFAULT (''),
  [pd_innerprodsn] varchar(32) NOT NULL DEFAULT (''),
  [pd_prodspec] INTEGER(11) NOT NULL DEFAULT 0,
  [pd_bindflag] INTEGER(11) NOT NULL DEFAULT 0,
  [pd_bindamount] DECIMAL(11,3) DEFAULT 0.000 NOT NULL,
  [pd_bindprodsn] varchar(512) NOT NULL DEFAULT (''),
  [pd_cheapprice] DECIMAL(11,2) DEFAULT 0.00 NOT NULL,
  [pd_cheapbegtime] DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [pd_cheapendtime] DATETIME NOT NULL DEFAULT ('0000-00-00 00:00:00')
);

-- DT_ProductInventory: pages/sql/ProductInventory.
-- pi_type is the column UpdateDbFile.version2 adds, with its definition.
CREATE TABLE [DT_ProductInventory] (
  [pi_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pi_merchantid] int(11) DEFAULT 0,
  [pi_storeid] int(11) DEFAULT 0,
  [pi_valid] int(11) DEFAULT 1,
  [pi_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pi_orderid] varchar(255) DEFAULT (''),
  [pi_operuser] varchar(255) DEFAULT (''),
  [pi_state] int(11) DEFAULT 0,
  [pi_amount] decimal(11,3) DEFAULT (0.000),
  [pi_starttime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pi_endtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pi_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pi_remark] varchar(255) DEFAULT (''),
  [pi_type] INTEGER(11) NOT NULL DEFAULT 0
);

-- DT_ProductInventoryDetail: pages/sql/ProductInventoryDetail.
CREATE TABLE [DT_ProductInventoryDetail] (
  [id_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [id_merchantid] int(11) DEFAULT 0,
  [id_storeid] int(11) DEFAULT 0,
  [id_prodcode] varchar(255) DEFAULT (''),
  [id_orderid] varchar(255) DEFAULT (''),
  [id_reserve] decimal(11,3) DEFAULT (0.000),
  [id_realnum] decimal(11,3) DEFAULT (0.000),
  [id_freserve] decimal(11,3) DEFAULT (0.000),
  [id_frealnum] decimal(11,3) DEFAULT (0.000),
  [id_rreserve] decimal(11,3) DEFAULT (0.000),
  [id_rrealnum] decimal(11,3) DEFAULT (0.000),
  [id_prodsn] varchar(255) DEFAULT (''),
  [id_invtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [id_valid] int(11) DEFAULT 1,
  [id_operuser] varchar(255) DEFAULT (''),
  [id_prodname] varchar(255) DEFAULT (''),
  [id_inventory] int(11) DEFAULT 0,
  [id_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [id_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [id_remark] varchar(255) DEFAULT ('')
);

-- DT_ProductMarketing: pages/sql/ProductMarketing.
-- Columns and index exactly as UpdateDbFile.version4 creates them.
CREATE TABLE [DT_ProductMarketing] (
  [pm_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
  [pm_merchantid] int(11) NOT NULL DEFAULT 0,
  [pm_storeid] int(11) NOT NULL DEFAULT 0,
  [pm_deviceid] varchar(5) NOT NULL DEFAULT (''),
  [pm_marketingtype] int(11) NOT NULL DEFAULT 0,
  [pm_marketingname] varchar(32) NOT NULL DEFAULT (''),
  [pm_masterprodcode] varchar(32) NOT NULL DEFAULT (''),
  [pm_masterprodsn] varchar(100) NOT NULL DEFAULT (''),
  [pm_masterprodname] varchar(255) NOT NULL DEFAULT (''),
  [pm_marketprodunit] int(11) NOT NULL DEFAULT 0,
  [pm_sellprice] decimal(11,2) NOT NULL DEFAULT (0.00),
  [pm_slaveprodcode] varchar(32) NOT NULL DEFAULT (''),
  [pm_slaveprodsn] varchar(100) NOT NULL DEFAULT (''),
  [pm_slaveprodname] varchar(255) NOT NULL DEFAULT (''),
  [pm_slaveprodunit] int(11) NOT NULL DEFAULT 0,
  [pm_slavesellprice] decimal(11,2) NOT NULL DEFAULT (0.00),
  [pm_amount] decimal(11,3) NOT NULL DEFAULT (0.000),
  [pm_begdate] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [pm_enddate] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [pm_valid] int(11) NOT NULL DEFAULT 0,
  [pm_addtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00'),
  [pm_freshtime] datetime NOT NULL DEFAULT ('0000-00-00 00:00:00')
);
CREATE INDEX [pm_merchantid] ON [DT_ProductMarketing]([pm_merchantid], [pm_storeid], [pm_masterprodcode], [pm_masterprodsn]   DESC);

-- DT_ProductPurchase: pages/sql/ProductPurchase.
CREATE TABLE [DT_ProductPurchase] (
  [pp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pp_merchantid] int(11) DEFAULT 0,
  [pp_storeid] int(11) DEFAULT 0,
  [pp_prodcode] varchar(255) DEFAULT (''),
  [pp_fixprice] int(11) DEFAULT 0,
  [pp_buyno] varchar(255) DEFAULT (''),
  [pp_prodname] varchar(255) DEFAULT (''),
  [pp_fixuser] varchar(255) DEFAULT (''),
  [pp_fixtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pp_operuser] varchar(255) DEFAULT (''),
  [pp_unit] int(11) DEFAULT 0,
  [pp_buyprice] decimal(11,2) DEFAULT (0.00),
  [pp_amounttype] int(11) DEFAULT 0,
  [pp_buyamount] decimal(11,3) DEFAULT (0.000),
  [pp_floatamount] decimal(11,3) DEFAULT (0.000),
  [pp_buydate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pp_supplier] varchar(255) DEFAULT (''),
  [pp_billimg] varchar(255) DEFAULT (''),
  [pp_remark] varchar(255) DEFAULT (''),
  [pp_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pp_buycount] int(11) DEFAULT 0
);

-- DT_ProductSellOrder: pages/sql/ProductSellOrder.
-- The last five columns are the ones UpdateDbFile.version2/version3 add, with their definitions.
CREATE TABLE [DT_ProductSellOrder] (
  [so_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [so_merchantid] int(11) DEFAULT 0,
  [so_storeid] int(11) DEFAULT 0,
  [so_state] int(11) DEFAULT 0,
  [so_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [so_orderid] varchar(255) DEFAULT (''),
  [so_ordertype] int(11) DEFAULT 0,
  [so_salesperson] varchar(255) DEFAULT (''),
  [so_sellamount] decimal(11,3) DEFAULT (0.000),
  [so_totalprice] decimal(11,2) DEFAULT (0.00),
  [so_costprice] decimal(11,2) DEFAULT (0.00),
  [so_paidprice] decimal(11,2) DEFAULT (0.00),
  [so_fraction] decimal(11,2) DEFAULT (0.00),
  [so_sellprice] decimal(11,2) DEFAULT (0.00),
  [so_authdiscount] decimal(11,2) DEFAULT (1.00),
  [so_operuser] varchar(255) DEFAULT (''),
  [so_paytype] int(11) DEFAULT 0,
  [so_member] varchar(255) DEFAULT (''),
  [so_memo] varchar(255) DEFAULT (''),
  [so_orderfrom] varchar(255) DEFAULT (''),
  [so_title] varchar(255) DEFAULT (''),
  [so_cashprice] decimal(11,2) DEFAULT (0.00),
  [so_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [so_paytime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [so_suctime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [so_authcode] varchar(255) DEFAULT (''),
  [so_remark] varchar(255) DEFAULT (''),
  [so_debtpstat] int(11) DEFAULT 0,
  [so_debtprice] decimal(11,2) DEFAULT (0.00),
  [so_apporderid] varchar(32) NOT NULL DEFAULT (''),
  [so_push] INTEGER(11) NOT NULL DEFAULT 0,
  [so_level] INTEGER(11) NOT NULL DEFAULT 0,
  [so_memberdiscount] DECIMAL(11,2) DEFAULT 1.00 NOT NULL,
  [so_valid] INTEGER(11) NOT NULL DEFAULT 1
);

-- DT_ProductSellOrderDetail: pages/sql/ProductSellOrderDetail.
-- The last two columns are the ones UpdateDbFile.version2/version3 add, with their definitions.
CREATE TABLE [DT_ProductSellOrderDetail] (
  [sd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [sd_merchantid] int(11) DEFAULT 0,
  [sd_storeid] int(11) DEFAULT 0,
  [sd_orderid] varchar(255) DEFAULT (''),
  [sd_prodcode] varchar(255) DEFAULT (''),
  [sd_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sd_costprice] decimal(11,2) DEFAULT (0.00),
  [sd_buyno] varchar(255) DEFAULT (''),
  [sd_state] int(11) DEFAULT 0,
  [sd_sellamount] decimal(11,3) DEFAULT (0.000),
  [sd_sellprice] decimal(11,2) DEFAULT (0.00),
  [sd_paidprice] decimal(11,2) DEFAULT (0.00),
  [sd_discount] decimal(11,2) DEFAULT (1.00),
  [sd_memo] varchar(255) DEFAULT (''),
  [sd_prodtype] int(11) DEFAULT 0,
  [sd_prodname] varchar(255) DEFAULT (''),
  [sd_prodsn] varchar(255) DEFAULT (''),
  [sd_gift] int(11) DEFAULT 0,
  [sd_unit] int(11) DEFAULT 0,
  [sd_wholeprice] decimal(11,2) DEFAULT (0.00),
  [sd_wholeamount] decimal(11,3) DEFAULT (0.000),
  [sd_isauthor] int(11) DEFAULT 0,
  [sd_attribute] varchar(255) DEFAULT (''),
  [sd_authcode] varchar(255) DEFAULT (''),
  [sd_authdiscount] decimal(11,2) DEFAULT (1.00),
  [sd_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sd_apporderid] varchar(32) NOT NULL DEFAULT (''),
  [sd_push] INTEGER(11) NOT NULL DEFAULT 0
);

-- DT_ProductSellOrderPay: pages/sql/ProductSellOrderPay.
-- sp_filed1 is written by SaleAccount (JSON of the order totals); the last ten columns are the ones
-- UpdateDbFile.version3/version5 add, with their definitions.
CREATE TABLE [DT_ProductSellOrderPay] (
  [sp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [sp_merchantid] int(11) DEFAULT 0,
  [sp_storeid] int(11) DEFAULT 0,
  [sp_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sp_orderid] varchar(255) DEFAULT (''),
  [sp_state] int(11) DEFAULT 0,
  [sp_operuser] varchar(255) DEFAULT (''),
  [sp_paytype] int(11) DEFAULT 0,
  [sp_totalprice] decimal(11,2) DEFAULT (0.00),
  [sp_fraction] decimal(11,2) DEFAULT (0.00),
  [sp_cashprice] decimal(11,2) DEFAULT (0.00),
  [sp_paidprice] decimal(11,2) DEFAULT (0.00),
  [sp_integralprice] decimal(11,2) DEFAULT (0.00),
  [sp_usedintegral] decimal(11,2) DEFAULT (0.00),
  [sp_cashchange] decimal(11,2) DEFAULT (0.00),
  [sp_channeltype] int(11) DEFAULT 0,
  [sp_title] varchar(255) DEFAULT (''),
  [sp_content] varchar(255) DEFAULT (''),
  [sp_payorder] varchar(255) DEFAULT (''),
  [sp_paysuctime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sp_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sp_checked] int(11) DEFAULT 0,
  [sp_filed1] varchar(512) DEFAULT (''),
  [sp_deviceid] varchar(5) NOT NULL DEFAULT (''),
  [sp_cardprice] DECIMAL(11,2) DEFAULT 0.00 NOT NULL,
  [sp_thirdmerchantid] varchar(32) NOT NULL DEFAULT (''),
  [sp_apporderid] varchar(32) NOT NULL DEFAULT (''),
  [sp_push] INTEGER(11) NOT NULL DEFAULT 0,
  [sp_paystate] INTEGER(11) NOT NULL DEFAULT 0,
  [sp_balance] DECIMAL(11,2) DEFAULT 0.00 NOT NULL,
  [sp_paysubtype] INTEGER(11) NOT NULL DEFAULT 0,
  [sp_coupon] DECIMAL(11,2) DEFAULT 0.00 NOT NULL,
  [sp_couponid] varchar(255) NOT NULL DEFAULT ('')
);

-- DT_ProductType: pages/sql/ProductType.
CREATE TABLE [DT_ProductType] (
  [pt_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pt_merchantid] int(11) DEFAULT 0,
  [pt_storeid] int(11) DEFAULT 0,
  [pt_valid] int(11) DEFAULT 1,
  [pt_parentid] int(11) DEFAULT 0,
  [pt_level] int(11) DEFAULT 0,
  [pt_name] varchar(255) DEFAULT (''),
  [pt_typeid] int(11) DEFAULT 0,
  [pt_operuser] varchar(255) DEFAULT (''),
  [pt_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pt_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_PushMessage: pages/sql/PushMessage.
CREATE TABLE [DT_PushMessage] (
  [pm_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [pm_merchantid] int(11) DEFAULT 0,
  [pm_storeid] int(11) DEFAULT 0,
  [pm_valid] int(11) DEFAULT 1,
  [pm_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [pm_msgtypeid] int(11) DEFAULT 0,
  [pm_msgtitle] varchar(255) DEFAULT (''),
  [pm_count] decimal(11,2) DEFAULT (0.00),
  [pm_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_ReserveAdjust: pages/sql/ReserveAdjust.
CREATE TABLE [DT_ReserveAdjust] (
  [ra_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ra_merchantid] int(11) DEFAULT 0,
  [ra_storeid] int(11) DEFAULT 0,
  [ra_valid] int(11) DEFAULT 1,
  [ra_reserve] int(11) DEFAULT 0,
  [ra_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ra_prodcode] varchar(255) DEFAULT (''),
  [ra_inventoryno] varchar(255) DEFAULT (''),
  [ra_prodsn] varchar(255) DEFAULT (''),
  [ra_orderid] varchar(255) DEFAULT (''),
  [ra_buyno] varchar(255) DEFAULT (''),
  [ra_operuser] varchar(255) DEFAULT (''),
  [ra_prodname] varchar(255) DEFAULT (''),
  [ra_unit] int(11) DEFAULT 0,
  [ra_issale] int(11) DEFAULT 0,
  [ra_adjustaccount] decimal(11,3) DEFAULT (0.000),
  [ra_reserveamount] decimal(11,3) DEFAULT (0.000),
  [ra_realamount] decimal(11,3) DEFAULT (0.000),
  [ra_remark] varchar(255) DEFAULT (''),
  [ra_adjustime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ra_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_ReserveAllocation: pages/sql/ReserveAllocation.
CREATE TABLE [DT_ReserveAllocation] (
  [ra_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ra_merchantid] int(11) DEFAULT 0,
  [ra_storeid] int(11) DEFAULT 0,
  [ra_valid] int(11) DEFAULT 1,
  [ra_prodcode] varchar(255) DEFAULT (''),
  [ra_type] int(11) DEFAULT 0,
  [ra_fromid] varchar(255) DEFAULT (''),
  [ra_buyno] varchar(255) DEFAULT (''),
  [ra_orderid] varchar(255) DEFAULT (''),
  [ra_operuser] varchar(255) DEFAULT (''),
  [ra_prodname] varchar(255) DEFAULT (''),
  [ra_prodsn] varchar(255) DEFAULT (''),
  [ra_unit] int(11) DEFAULT 0,
  [ra_buyprice] decimal(11,2) DEFAULT (0.00),
  [ra_reserve] int(11) DEFAULT 0,
  [ra_inreserve] int(11) DEFAULT 0,
  [ra_remark] varchar(255) DEFAULT (''),
  [ra_allocationtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ra_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ra_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_RoleModule: pages/sql/RoleModule.
CREATE TABLE [DT_RoleModule] (
  [rm_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [rm_merchantid] int(11) DEFAULT 0,
  [rm_storeid] int(11) DEFAULT 0,
  [rm_moduleid] int(11) DEFAULT 0,
  [rm_roleid] int(11) DEFAULT 0,
  [rm_valid] int(11) DEFAULT 1,
  [rm_remark] varchar(255) DEFAULT (''),
  [rm_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [rm_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_RolesConfig: pages/sql/RolesConfig.
-- rc_remark and rc_freshtime are written by SelectPosts (RolesConfig.insert).
CREATE TABLE [DT_RolesConfig] (
  [rc_merchantid] int(11) DEFAULT 0,
  [rc_storeid] int(11) DEFAULT 0,
  [rc_roleid] int(11) DEFAULT 0,
  [rc_valid] int(11) DEFAULT 1,
  [rc_role] varchar(255) DEFAULT (''),
  [rc_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [rc_remark] varchar(255) DEFAULT (''),
  [rc_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_Shift: pages/sql/Shift.
CREATE TABLE [DT_Shift] (
  [sf_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [sf_merchantid] int(11) DEFAULT 0,
  [sf_storeid] int(11) DEFAULT 0,
  [sf_operuser] varchar(255) DEFAULT (''),
  [sf_valid] int(11) DEFAULT 1,
  [sf_machine] varchar(255) DEFAULT (''),
  [sf_shiftno] varchar(255) DEFAULT (''),
  [sf_invoice] int(11) DEFAULT 0,
  [sf_giftamount] decimal(11,2) DEFAULT (0.00),
  [sf_bankamount] decimal(11,2) DEFAULT (0.00),
  [sf_cashamount] decimal(11,2) DEFAULT (0.00),
  [sf_disamount] decimal(11,2) DEFAULT (0.00),
  [sf_allamount] decimal(11,2) DEFAULT (0.00),
  [sf_currmount] decimal(11,2) DEFAULT (0.00),
  [sf_curtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sf_shifttime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sf_memo] varchar(255) DEFAULT (''),
  [sf_remark] varchar(255) DEFAULT (''),
  [sf_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_StoreElebalance: pages/sql/StoreElebalance.
CREATE TABLE [DT_StoreElebalance] (
  [se_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [se_merchantid] int(11) DEFAULT 0,
  [se_storeid] int(11) DEFAULT 0,
  [se_valid] int(11) DEFAULT 1,
  [se_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [se_preset] varchar(255) DEFAULT (''),
  [se_barcode_key] varchar(255) DEFAULT (''),
  [se_deviceid] varchar(255) DEFAULT (''),
  [se_brand] varchar(255) DEFAULT (''),
  [se_barcode_val] varchar(255) DEFAULT (''),
  [se_barcode_remark] varchar(255) DEFAULT (''),
  [se_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_SupplierDetail: pages/sql/SupplierDetail.
CREATE TABLE [DT_SupplierDetail] (
  [sd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [sd_merchantid] int(11) DEFAULT 0,
  [sd_storeid] int(11) DEFAULT 0,
  [sd_supplier] varchar(255) DEFAULT (''),
  [sd_contact] varchar(255) DEFAULT (''),
  [sd_mobile] varchar(255) DEFAULT (''),
  [sd_bank] varchar(255) DEFAULT (''),
  [sd_bankown] varchar(255) DEFAULT (''),
  [sd_bankno] varchar(255) DEFAULT (''),
  [sd_valid] int(11) DEFAULT 1,
  [sd_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sd_sex] int(11) DEFAULT 0,
  [sd_phone] varchar(255) DEFAULT (''),
  [sd_fax] varchar(255) DEFAULT (''),
  [sd_qqmsn] varchar(255) DEFAULT (''),
  [sd_wechat] varchar(255) DEFAULT (''),
  [sd_zipcode] varchar(255) DEFAULT (''),
  [sd_address] varchar(255) DEFAULT (''),
  [sd_buscard] varchar(255) DEFAULT (''),
  [sd_icon] varchar(255) DEFAULT (''),
  [sd_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [sd_remark] varchar(255) DEFAULT ('')
);

-- DT_TableConfig: pages/sql/TableConfig.
-- Holds each downloaded table's last fresh time (tc_tablename -> tc_freshtime), read by TableFreshtime
-- and DownLoadDataService.
CREATE TABLE [DT_TableConfig] (
  [tc_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tc_merchantid] int(11) DEFAULT 0,
  [tc_storeid] int(11) DEFAULT 0,
  [tc_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tc_tablename] varchar(255) DEFAULT (''),
  [tc_valid] int(11) DEFAULT 1,
  [tc_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalAdvanceSale: pages/sql/TotalAdvanceSale.
CREATE TABLE [DT_TotalAdvanceSale] (
  [ta_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ta_merchantid] int(11) DEFAULT 0,
  [ta_storeid] int(11) DEFAULT 0,
  [ta_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ta_totalamount] int(11) DEFAULT 0,
  [ta_totalprice] decimal(11,2) DEFAULT (0.00),
  [ta_amounttype] int(11) DEFAULT 0,
  [ta_valid] int(11) DEFAULT 1,
  [ta_totalamount2] decimal(11,3) DEFAULT (0.000),
  [ta_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ta_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalAllot: pages/sql/TotalAllot.
CREATE TABLE [DT_TotalAllot] (
  [ta_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ta_merchantid] int(11) DEFAULT 0,
  [ta_storeid] int(11) DEFAULT 0,
  [ta_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ta_io] int(11) DEFAULT 0,
  [ta_totalamount] int(11) DEFAULT 0,
  [ta_amounttype] int(11) DEFAULT 0,
  [ta_valid] int(11) DEFAULT 1,
  [ta_totalamount2] decimal(11,3) DEFAULT (0.000),
  [ta_totalprice] decimal(11,2) DEFAULT (0.00),
  [ta_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ta_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalBatch: pages/sql/TotalBatch.
CREATE TABLE [DT_TotalBatch] (
  [tb_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tb_merchantid] int(11) DEFAULT 0,
  [tb_storeid] int(11) DEFAULT 0,
  [tb_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tb_totalamount] int(11) DEFAULT 0,
  [tb_totalprice] decimal(11,2) DEFAULT (0.00),
  [tb_amounttype] int(11) DEFAULT 0,
  [tb_valid] int(11) DEFAULT 1,
  [tb_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tb_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tb_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalExchange: pages/sql/TotalExchange.
CREATE TABLE [DT_TotalExchange] (
  [te_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [te_merchantid] int(11) DEFAULT 0,
  [te_storeid] int(11) DEFAULT 0,
  [te_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [te_totalamount] int(11) DEFAULT 0,
  [te_totalprice] decimal(11,2) DEFAULT (0.00),
  [te_amounttype] int(11) DEFAULT 0,
  [te_valid] int(11) DEFAULT 1,
  [te_totalamount2] decimal(11,3) DEFAULT (0.000),
  [te_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [te_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalGroupon: pages/sql/TotalGroupon.
CREATE TABLE [DT_TotalGroupon] (
  [tg_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tg_merchantid] int(11) DEFAULT 0,
  [tg_storeid] int(11) DEFAULT 0,
  [tg_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tg_valid] int(11) DEFAULT 1,
  [tg_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tg_totalprice] decimal(11,2) DEFAULT (0.00),
  [tg_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tg_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalPrepare: pages/sql/TotalPrepare.
CREATE TABLE [DT_TotalPrepare] (
  [tp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tp_merchantid] int(11) DEFAULT 0,
  [tp_storeid] int(11) DEFAULT 0,
  [tp_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_totalamount] int(11) DEFAULT 0,
  [tp_io] int(11) DEFAULT 0,
  [tp_amounttype] int(11) DEFAULT 0,
  [tp_valid] int(11) DEFAULT 1,
  [tp_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tp_totalprice] decimal(11,2) DEFAULT (0.00),
  [tp_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalProduct: pages/sql/TotalProduct.
CREATE TABLE [DT_TotalProduct] (
  [tp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tp_merchantid] int(11) DEFAULT 0,
  [tp_storeid] int(11) DEFAULT 0,
  [tp_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_totalamount] int(11) DEFAULT 0,
  [tp_amounttype] int(11) DEFAULT 0,
  [tp_valid] int(11) DEFAULT 1,
  [tp_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalPurchase: pages/sql/TotalPurchase.
CREATE TABLE [DT_TotalPurchase] (
  [tp_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tp_merchantid] int(11) DEFAULT 0,
  [tp_storeid] int(11) DEFAULT 0,
  [tp_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_amounttype] int(11) DEFAULT 0,
  [tp_valid] int(11) DEFAULT 1,
  [tp_totalamount] int(11) DEFAULT 0,
  [tp_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tp_totalprice] decimal(11,2) DEFAULT (0.00),
  [tp_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tp_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalReturn: pages/sql/TotalReturn.
CREATE TABLE [DT_TotalReturn] (
  [tr_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tr_merchantid] int(11) DEFAULT 0,
  [tr_storeid] int(11) DEFAULT 0,
  [tr_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tr_totalamount] int(11) DEFAULT 0,
  [tr_totalprice] decimal(11,2) DEFAULT (0.00),
  [tr_valid] int(11) DEFAULT 1,
  [tr_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tr_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tr_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalSale: pages/sql/TotalSale and pages/sql/DT_TotalSale.
CREATE TABLE [DT_TotalSale] (
  [ts_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ts_merchantid] int(11) DEFAULT 0,
  [ts_storeid] int(11) DEFAULT 0,
  [ts_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ts_totalamount] int(11) DEFAULT 0,
  [ts_totalprice] decimal(11,2) DEFAULT (0.00),
  [ts_amounttype] int(11) DEFAULT 0,
  [ts_valid] int(11) DEFAULT 1,
  [ts_totalamount2] decimal(11,3) DEFAULT (0.000),
  [ts_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ts_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalSellProd: pages/sql/TotalSellProd.
CREATE TABLE [DT_TotalSellProd] (
  [ts_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ts_merchantid] int(11) DEFAULT 0,
  [ts_storeid] int(11) DEFAULT 0,
  [ts_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ts_totalamount] decimal(11,3) DEFAULT (0.000),
  [ts_prodsn] varchar(255) DEFAULT (''),
  [ts_valid] int(11) DEFAULT 1,
  [ts_totalprice] decimal(11,2) DEFAULT (0.00),
  [ts_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [ts_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TradeConfig: pages/sql/TradeConfig.
CREATE TABLE [DT_TradeConfig] (
  [tc_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tc_merchantid] int(11) DEFAULT 0,
  [tc_storeid] int(11) DEFAULT 0,
  [tc_valid] int(11) DEFAULT 1,
  [tc_tradename] varchar(255) DEFAULT (''),
  [tc_tradeid] int(11) DEFAULT 0,
  [tc_diy_barcode] int(11) DEFAULT 0,
  [tc_tcid] int(11) DEFAULT 0,
  [tc_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tc_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_VirtualDevice: pages/sql/VirtualDevice.
-- vd_id is the key by the naming rule of the other tables; VirtualDevice.getContentValues reads "vi_id"
-- (only if the cursor has it), which no query selects.
CREATE TABLE [DT_VirtualDevice] (
  [vd_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [vd_merchantid] int(11) DEFAULT 0,
  [vd_storeid] int(11) DEFAULT 0,
  [vd_deviceid] varchar(255) DEFAULT (''),
  [vd_bindtype] int(11) DEFAULT 0,
  [vd_valid] int(11) DEFAULT 1,
  [vd_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [vd_bindtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_Warehouse: pages/sql/Warehouse (+ WarehouseJoin*, InventoryNewSql).
CREATE TABLE [DT_Warehouse] (
  [wh_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [wh_merchantid] int(11) DEFAULT 0,
  [wh_storeid] int(11) DEFAULT 0,
  [wh_valid] int(11) DEFAULT 1,
  [wh_amount] decimal(11,3) DEFAULT (0.000),
  [wh_prodcode] varchar(255) DEFAULT (''),
  [wh_prodsn] varchar(255) DEFAULT (''),
  [wh_houseid] int(11) DEFAULT 0,
  [wh_prodname] varchar(255) DEFAULT (''),
  [wh_addtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [wh_freserve] int(11) DEFAULT 0,
  [wh_buyno] varchar(32) DEFAULT (''),
  [wh_buyprice] decimal(11,2) DEFAULT (0.00),
  [wh_reserve] int(11) DEFAULT 0,
  [wh_rreserve] int(11) DEFAULT 0,
  [wh_housename] varchar(255) DEFAULT (''),
  [wh_unitid] int(11) DEFAULT 0,
  [wh_memo] varchar(255) DEFAULT (''),
  [wh_freshtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- DT_TotalWarehouse: pages/sql/TotalWarehouse (its _TABLE, the name DownLoadDatas downloads and
-- DT_TableConfig keys on).
CREATE TABLE [DT_TotalWarehouse] (
  [tw_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [tw_merchantid] int(11) DEFAULT 0,
  [tw_storeid] int(11) DEFAULT 0,
  [tw_statdate] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tw_amounttype] int(11) DEFAULT 0,
  [tw_valid] int(11) DEFAULT 1,
  [tw_totalamount] int(11) DEFAULT 0,
  [tw_totalamount2] decimal(11,3) DEFAULT (0.000),
  [tw_totalprice] decimal(11,2) DEFAULT (0.00),
  [tw_freshtime] datetime DEFAULT ('0000-00-00 00:00:00'),
  [tw_addtime] datetime DEFAULT ('0000-00-00 00:00:00')
);

-- ST_CheapType: pages/sql/CheapType.
-- ct_id is the key by the naming rule of the other tables; the code itself keys rows on ct_type.
CREATE TABLE [ST_CheapType] (
  [ct_id] INTEGER PRIMARY KEY AUTOINCREMENT,
  [ct_type] int(11) DEFAULT 0,
  [ct_value] varchar(255) DEFAULT (''),
  [ct_name] varchar(255) DEFAULT ('')
);

-- ST_MerchantLimitConf: pages/sql/MerchantLimitConf.
-- Only lc_id is referenced (MerchantLimitConf.queryByLcId, which nothing calls).
CREATE TABLE [ST_MerchantLimitConf] (
  [lc_id] INTEGER PRIMARY KEY AUTOINCREMENT
);

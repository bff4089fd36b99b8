/*
 * Holds app-wide values in public static fields. Some are mutable alert flags and counters shared
 * by any code that reads or writes them. Others are fixed codes for payment methods, order and
 * debt states, member levels, validity flags, point actions, permissions and printer filters. No
 * logic runs here; the only derived values are the service URLs, built from isTest when the class
 * loads.
 */
package com.solritro.food.inc;

public class Config {

	/** local cmm start **/
	
	// local cmm alert 报警提示
	public static boolean newsOfRestoreUp = false;
	/**
	 * Each alert group pairs a flag, a number, a count that starts at -1 so it differs from any
	 * real count of zero or more, and a boxed Boolean that starts true.
	 */
	public static int up = 0;
	public static int restore_count_up = -1;
	public static Boolean retcount_up = true;//判断是否是第一次请求
	
	public static boolean newsOfRestoreDown = false;
	public static int down = 0;
	public static int restore_count_down = -1;
	public static Boolean retcount_down = true;//判断是否是第一次请求
	
	public static boolean coldSale = false;
	public static int cold = 0;
	public static int sale_count_cold = -1;
	public static Boolean retcount_sale_cold = true;//判断是否是第一次请求
	
	public static boolean hotSale = false;
	public static int hot = 0;
	public static int sale_count_hot = -1;
	public static Boolean retcount_sale_hot = true;//判断是否是第一次请求
	
	public static boolean undefine = false;
	public static int undefineNumber = 0;
	public static boolean upload = false;
	public static int uploadDay = 0;
	
	
	public static boolean updatePrice = false;
	public static int updateNumber = 0;
	
	public static boolean updateVersion = false;
	/** local cmm end **/
	
	/** proyect type **/
	public static final Boolean isTest = false; //yes -> test ,  no -> normal
	
	/** yeahka id **/
	public static final int _YEAHKA_ID_APP_TENPAY = 1;
	public static final int _YEAHKA_ID_APP_MOBILE = 2;
	public static final int _YEAHKA_ID_APP_GAME = 3;
	

	

	// leshua url
	public static final String _URL_LESHUA = "http://www.yeahka.com/";
	public static final String _URL_LSALE =_URL_LESHUA;
	/**
	 * isTest is a constant false, so the ternary adds no "test." prefix to the host; setting it
	 * true prefixes both this URL and the next.
	 */
	public static final String _URL_LSALE_REGISTER = "http://"+(isTest?"test.":"")+"www.vendor.example/reg_pad.php";
	public static final String _URL_LSALE_FORGET = "http://"+(isTest?"test.":"")+"www.vendor.example/s_forget.php";
	
	public static final String _VERSION = "2.1.4";
	public static final int _VERSION_CODE = 40;
	public static final int _VERSION_LEVEL = 0;//1 - 专享版 ， 0 - 公开版
	
	public static final String _YEAHKA_KEY_SIGN = "YOUR_YEAHKA_SIGN_KEY";
	
	public static final int LESHUA_PAY_TYPE_INIT = 0;
	public static final int LESHUA_PAY_TYPE_WECHAT = 1;
	public static final int LESHUA_PAY_TYPE_ALIPAY = 2;
	
	/**
	 * The attribute sizes are not final, so code can change these limits at runtime.
	 */
	public static int _ATTR_HOLD_SIZE = 2;
	public static int _ATTR_MAX_SIZE = 10;
	public static int _ATTR_MIN_SIZE = 4;
	public static int _ATTR_VAL_SIZE = 99;
	
	/** prop **/
	public static final int _MEMBER_LEFEL_COMM = 1;
	public static final int _MEMBER_LEFEL_SILVER = 2;
	public static final int _MEMBER_LEFEL_GOLD = 3;
	
	public static final int _COMPANY_VALID_NO = 0;
	public static final int _COMPANY_VALID_OK = 1;
	
	public static final int _CHEAP_VALID_NO = 0;
	public static final int _CHEAP_VALID_OK = 1;
	
	public static final int _STORE_VALID_NO = 0;
	public static final int _STORE_VALID_OK = 1;
	
	public static final int _MEMBER_VALID_NO = 0;
	public static final int _MEMBER_VALID_OK = 1;
	
	public static final int _INTEGRAL_VALID_NO = 0;
	public static final int _INTEGRAL_VALID_OK = 1;
	
	public static final int _INTEGRAL_DEFAULT = 0;
	public static final int _INTEGRAL_ORDER = 1;
	public static final int _INTEGRAL_DIXIANJIN = 2;
	public static final int _INTEGRAL_DUIHUAN = 3;
	public static final int _INTEGRAL_EDIT = 4;
	public static final int _INTEGRAL_EDIT_SUB = 5;
	
	/**
	 * Failure states are negative (cancel -1, refund -2, exception -3, server push -10), success
	 * is 200, and the other states are 0, 1 and 3; 2 is not assigned.
	 */
	public static final int _ORDER_STATE_CANCEL = -1;
	public static final int _ORDER_STATE_REFUND = -2;
	public static final int _ORDER_STATE_EXCEPTION = -3;
	public static final int _ORDER_STATE_SUCCESS = 200;
	public static final int _ORDER_STATE_INIT = 0;
	public static final int _ORDER_STATE_PAUSE = 1;
	public static final int _ORDER_STATE_PAY = 3;
	public static final int _ORDER_STATE_PUSH_SERVER = -10;
	
	/**
	 * Payment codes run from 0 to 9 and then from 11 to 13; 10 is not assigned.
	 */
	public static final int _ORDER_PAY_CASH = 0;//现金
	public static final int _ORDER_PAY_ONLINE = 1;//在线支付（掌上付云通道）
	public static final int _ORDER_PAY_LESHUA = 2;//POS机刷卡
	public static final int _ORDER_PAY_BANKCARD = 3;//银联闪付
	public static final int _ORDER_PAY_MANY = 4;//多种支付
	public static final int _ORDER_PAY_BANKCARD_OTHER = 5;//其他刷卡
	public static final int _ORDER_PAY_SCANNER_WECHAT = 6;//微信扫条码
	public static final int _ORDER_PAY_SCANNER_ALIPAY = 7;//支付宝扫条码
	public static final int _ORDER_PAY_WECHAT_CARD = 8;//微信卡券
	public static final int _ORDER_PAY_ALIPAY_CARD = 9;//支付宝卡券
	public static final int _ORDER_PAY_ONLINE_BANK = 11;//网银支付
	public static final int _ORDER_PAY_ONLINE_WECHAT = 12;//微信支付
	public static final int _ORDER_PAY_ONLINE_ALIPAY = 13;//支付宝支付
	
	/**
	 * As with order states, 200 marks success and the negative value marks an ended state.
	 */
	public static final int _ORDER_PAY_DEBTPSTAT_NO = 0;//不是挂单
	public static final int _ORDER_PAY_DEBTPSTAT_ING = 1;//未结算
	public static final int _ORDER_PAY_DEBTPSTAT_PAST = -1;//已过期
	public static final int _ORDER_PAY_DEBTPSTAT_OK = 200;//挂单成功
	
	/** app XUC 功能区日期范围 **/
	public static int _DAYS_FREE_USER = 30;
	
	/** main commission **/
	public static final int _COMMISSION_QTXS = 1;//前台销售
	/**
	 * Each main permission is a distinct power of two, so a combined mask stays decodable: 1 | 4 |
	 * 16 = 21 means front-desk sales, stock management and reports.
	 */
	public static final int _COMMISSION_SPJH = 2;//商品进货
	public static final int _COMMISSION_KCGL = 4;//库存管理
	public static final int _COMMISSION_REPORT = 16;//报表
	public static final int _COMMISSION_MORE = 8;//更多
	
	/** day commission **/
	public static final String _SHIFTNO_AM = "早班";//早班
	public static final String _SHIFTNO_PM = "晚班";//晚班
	
	/** init **/
	public static int _INIT_STORE_LENGTH = 8;
	
	/** printer begin **/
	public static int _PM_FILTER_ALL = 0;
	/**
	 * The printer filter and back/return codes are public and not final, unlike the codes above,
	 * so they can be reassigned at runtime.
	 */
	public static int _PM_FILTER_UNFIX = 1;
	public static int _PM_FILTER_FIX = 2;
	
	public static int _PM_BACK_ONE = 0;
	public static int _PM_RETURN_ONE = 1;
    /** printer end **/
}

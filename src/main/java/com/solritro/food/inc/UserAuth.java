/*
 * Holds process-wide session state in static fields: the login flag and info bundle, unlock
 * password, lock-screen flag, a second info bundle, scale index, version and expiry values,
 * printer-prompt flags, foreground and shift state, and one shared printer object. setLogin and
 * loginOut reset most of this state before changing the session, and loginOut then opens the Login
 * activity through toLogin. The printer-prompt flags live in one string of '0'/'1' characters
 * indexed by the WPRINTER_INDEX constants; isWarnPrinter reads that string and setWarnPrinter
 * rebuilds it. isWarnPrinter uses mContext, which comes from setContext or validToLogin.
 */
package com.solritro.food.inc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solritro.food.pages.Login;
import com.solritro.food.pages.R;
import com.solritro.food.pages.lib.PrinterSalesTicket;

public class UserAuth {
	
	/**
	 * Positions in the warnPrinter flag string; each constant selects one character.
	 */
	public static final int WPRINTER_INDEX_SALE = 0; //销售小票
	public static final int WPRINTER_INDEX_WHOLE = 1;
	public static final int WPRINTER_INDEX_BARCODE = 2; //bar码  
	public static final int WPRINTER_INDEX_BARCODELIST = 3; //bar码列表
	public static final int WPRINTER_INDEX_PRINTTAG = 4; //打印标签
	public static final int WPRINTER_INDEX_RETURNS = 5; //退货单
	public static final int WPRINTER_INDEX_PRESALE = 6;
	public static final int WPRINTER_INDEX_BILLDETAIL = 7; //单据明细
	public static final int WPRINTER_INDEX_MEMBER = 8;
	public static final int WPRINTER_INDEX_SALESBILL = 9;
	public static final int WPRINTER_INDEX_TOTALSELL = 10;
	
	public static final String REFERER_YEAHKA = "yeahka";
	
	private static Boolean loginStatus = false; //用户登录状态
	private static String unLockPass = ""; //解锁密码
	private static Boolean isLockScreen = false; //锁屏状态
	private static String purchasemd5 = "";
	private static Context mContext;
	private static Bundle loginInfo = new Bundle(); //存放登录信息
	private static Bundle leshuaInfo = new Bundle(); //存放乐刷支付信息
	private static int mPcppNum = -1; //电子磅的下标
	private static int version = 0; //版本
	private static int versionState = 0; //版本状态
	/**
	 * Default value; resetExpireDays restores it, and both initValue and loginOut call
	 * resetExpireDays.
	 */
	private static int expireDays = 10000;
	private static int validExpireDays = 0;
	/**
	 * warnPrinter starts with 11 characters, more than this length, so setWarnPrinter adds no
	 * padding unless the string is shorter than 9.
	 */
	private static int warnPrinterLen = 9; //提示打印机位长度
	private static String warnPrinter = "11111111111"; //提示打印机状态，每一位对应一种单据，0不提示，1提示
	/**
	 * Stays -1 until setForeground or removeForeground sets it to 1 or 0.
	 */
	private static int isForeground = -1; //app是否为前台
	private static Boolean shareLoginState = false;

	private static int shiftState;//上下班状态

	/**
	 * destroyPrinter closes this printer's connections but keeps the reference, so the reset paths
	 * also set it to null.
	 */
	private static PrinterSalesTicket mPrinter = null;
	private static Boolean mPrinterReset = true;
	

	/**
	 * Leaves loginInfo, lock state, foreground, shift and prompt flags alone. destroyPrinter runs
	 * twice, directly and through setPrinterReset(true), and mPrinter is cleared last so
	 * getPrinter returns null afterwards.
	 */
	public static void initValue() {
		setLoginStatus(false);
		setUnLockPass("");
		setPurchaseMd5("");
		cleanLeShuaInfo();
		setPcppNum(-1);
		clearVersion();
		resetExpireDays();
		resetValidExpireDays();
		destroyPrinter();
		setPrinterReset(true);
		mPrinter = null;
	}
	
	public static void setContext(Context context) {
		mContext = context;
	}

	// 设置用户登录信息
	public static Boolean setLogin(Bundle userInfo) {
		// Everything is reset first, so a bundle lacking user, merchantid or storeid leaves the
		// session logged out while loginInfo still holds the previous bundle; the return value is
		// the new login flag.
		initValue();
		if (userInfo.containsKey("user") 
				&& userInfo.containsKey("merchantid") 
				&& userInfo.containsKey("storeid")) {
			
			// The caller's bundle is kept by reference, so later changes to it show through
			// getLoginInfo.
			loginInfo = userInfo;
			setLoginStatus(true);
		}	
		return validLogin();
	}

	// 判断用户是否登录
	public static Boolean validLogin(){
		return loginStatus;
	}
	
	// 未登录则跳转到登录界面
	public static void validToLogin(Activity activity){
		// Does nothing when already logged in or when activity is null.
		if( ! loginStatus && activity != null ) {
			// Keeps an application context for isWarnPrinter, which passes mContext to
			// PrinterSalesTicket.getPrinterInfo, in case setContext was never called.
			if ( mContext == null ) {
				mContext = activity.getApplicationContext();
			}
			toLogin(activity);	
		}
	}
	
	// 跳转到登录界面
	public static void toLogin(Activity activity){		
		Intent intent = new Intent( activity, Login.class );
        intent.putExtra( "com.solritro.food.pages.WindowFrame.class_key", "Login" );
        // REORDER_TO_FRONT brings an existing Login activity forward instead of stacking a new
        // one; the transition has no enter animation and plays goout_right on exit.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, R.anim.goout_right);
	}
	
	// 设置登录状态
	public static void setLoginStatus(Boolean login){
		loginStatus = login;
	}
	
	public static void setUnLockPass(String pass) {
		unLockPass = pass;
	}
	
	// 获取当前登录信息
	public static Bundle getLoginInfo() {
		return loginInfo;
	}
	
	// 判断当前锁屏状态
	public static Boolean getIsLock() {
		return isLockScreen;
	}
	
	// 设置锁屏状态
	public static void setLockState(Boolean state){
		isLockScreen = state;
	}
	
	// 获取解锁密码
	public static String getUnLockPass() {
		return unLockPass;
	}
	
	// 清除登录状态，清空登录信息
	public static void loginOut(Activity activity) {
		// A fresh bundle replaces loginInfo. Unlike initValue, this leaves unLockPass, the scale
		// index and validExpireDays unchanged.
		loginInfo = new Bundle();
		setLoginStatus(false);
		cleanLeShuaInfo();
		setPurchaseMd5("");
		clearVersion();
		resetExpireDays();
		destroyPrinter();
		setPrinterReset(true);
		mPrinter = null;
		toLogin(activity);
	}
	
	// 设置乐刷Info信息
	public static void setLeshuaInfo(Bundle lsInfo){
		leshuaInfo = lsInfo;
	}
	
	// 获取乐刷Info信息
	public static Bundle getLeshuaInfo(){
		return leshuaInfo;
	}
	
	// 乐刷Info信息正确性
	public static Boolean validLeShuaInfo(){
		// A missing key or a non-Boolean value counts as invalid, so the empty bundle left by
		// cleanLeShuaInfo gives false.
		if (leshuaInfo.containsKey("status") && leshuaInfo.get("status") instanceof Boolean) {
			return leshuaInfo.getBoolean("status");
		}
		return false;
	}
	
	// 清空乐刷Info
	public static void cleanLeShuaInfo(){
		// Clears the bundle in place, so any caller holding the bundle given to setLeshuaInfo or
		// returned by getLeshuaInfo sees it emptied too.
		leshuaInfo.clear();
	}
	
	// 设置最后一次md5
	public static void setPurchaseMd5(String md5) {
		purchasemd5 = md5;
	}
	
	// 获取最后一次md5
	public static String getPurchaseMd5() {
		return purchasemd5;
	}
    
    // 设置电子磅的下标
    public static void setPcppNum(int pcppNum) {
    	mPcppNum = pcppNum;
    }
    
    // 获取电子磅的下标
    public static int getPcppNum() {
    	return mPcppNum;
    }
    
    // 设置版本信息
    public static void setVersion(int vsion) {
		version = vsion;
	}
	
    // 设置版本状态
	public static void setVersionState(int state) {
		versionState = state;
	}
	
	// 获取版本信息
	public static int getVersion() {
		return version;
	}
	
	// 获取版本状态
	public static int getVersionState() {
		return versionState;
	}
	
	// 清除version信息
	public static void clearVersion() {
		setVersion(0);
		setVersionState(0);
	}
	
	// 设置过期天数
	public static void setExpireDays(int days) {
		expireDays = days;
	}
	
	// 设置有效期
	public static void setValidExpireDays(int days) {
		validExpireDays = days;
	}
	
	// 获取过期天数
	public static int getExpireDays() {
		return expireDays;
	}
	
	// 获取有效期
	public static int getValidExpireDays() {
		return validExpireDays;
	}
	
	// 重置过期天数
	public static void resetExpireDays() {
		setExpireDays(10000);
	}
	
	// 重置有效期
	public static void resetValidExpireDays() {
		setValidExpireDays(0);
	}
	
	// 是否提示打印机
	public static boolean isWarnPrinter(int warnIndex){
		// Starts from prompting; only the checks below turn it off.
		boolean flag = true;

		// Printer info with more than one entry suppresses the prompt. Otherwise the flag
		// character decides, and an index past the end, such as 12 against 11 characters, keeps
		// the default true.
		String strPrinterInfo[] = PrinterSalesTicket.getPrinterInfo(mContext);
		if (strPrinterInfo != null && strPrinterInfo.length > 1) {
			flag = false;
		} else {
			if(warnPrinter.length() > warnIndex){
				// For example, index 2 on "11011111111" reads "0", so no prompt.
				String isWarnPrinter = warnPrinter.substring(warnIndex, warnIndex+1);
				if (!isWarnPrinter.equals("1")) {
					flag = false;
				}
			}
		}
		return flag;
	}

	// 是否提示打印机
	public static Boolean isWarnPrinter(){
		return isWarnPrinter(WPRINTER_INDEX_SALE);
	}
	
	// 关闭提示
	public static void closeWarnPrinter(){
		setWarnPrinter(false, WPRINTER_INDEX_SALE);
	}
	
	// 关闭提示
	public static void closeWarnPrinter(int warnIndex) {
		setWarnPrinter(false, warnIndex);
	}
	
	// 打开提示
	public static void openWarnPrinter() {
		setWarnPrinter(true, WPRINTER_INDEX_SALE);
	}
	
	// 打开提示
	public static void openWarnPrinter(int warnIndex) {
		setWarnPrinter(true, warnIndex);
	}
	
	/**
	 * Rebuilds warnPrinter with the character at warnIndex set to '1' or '0'. For example, false
	 * at index 2 turns "11111111111" into "11011111111".
	 */
	private static void setWarnPrinter(Boolean isSet, int warnIndex) {
		String strIsSet = "0";
		if(isSet){
			strIsSet = "1";
		}
		String newWarnPrinter = "";
		// Rebuilds the string character by character; a warnIndex outside the string leaves
		// every flag unchanged.
		for (int i = 0; i < warnPrinter.length(); i++) {
			if(i == warnIndex){
				newWarnPrinter += strIsSet;
			}else {
				newWarnPrinter += warnPrinter.substring(i, i+1);
			}
		}
		// Pads with '1' up to warnPrinterLen. With the 11-character default the offset is 9 - 11 =
		// -2 and nothing is added; a 7-character string would gain two '1's.
		int offset = warnPrinterLen - warnPrinter.length();
		if(offset > 0){
			for (int i = 0; i < offset; i++) {
				newWarnPrinter += "1";
			}
		}
		warnPrinter = newWarnPrinter;
	}
	
	// 获取app是否前台状态
	public static int isForeground() {
		return isForeground;
	}
	
	// 设置前台
	public static void setForeground(){
		isForeground = 1;
	}
	
	// 移除前台
	public static void removeForeground(){
		isForeground = 0;
	}
	
	// 设置共享登录状态
	public static void setShareLoginState(Boolean loginState) {
		shareLoginState = loginState;
	}
	
	// 获取共享登录状态
	public static Boolean getShareLoginState() {
		return shareLoginState;
	}

	//设置上下班状态
	public static void setShiftState(int state){
		shiftState = state;
	}
	
	public static int getShiftState(){
		return shiftState;
	}
	
	public static void setPrinter(PrinterSalesTicket printer) {
		mPrinter = printer;
	}
	
	public static PrinterSalesTicket getPrinter() {
		return mPrinter;
	}
	
	public static void destroyPrinter() {
		// No-op when no printer is set.
		if(mPrinter != null){
			mPrinter.destoryUsbDeviceBroadcastReceiver();
			mPrinter.destoryConnect();
		}
	}
	
	public static void setPrinterReset(Boolean reset) {
		// A reset first closes the current printer's receiver and connection; false only updates
		// the flag.
		if(reset){
			destroyPrinter();
		}
		mPrinterReset = reset;
	}
	
	public static Boolean getPrinterReset() {
		return mPrinterReset;
	} 
	
}

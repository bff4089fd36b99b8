/*
 * Static validators for form input strings. Most compile a regex and require matches() to cover
 * the whole input, then return a Boolean. Some return false for null, while others call methods on
 * the argument directly and so need a non-null value. validPositiveInt, validNegativeInt and
 * validMerchantid build on validInt or validDigits. Three validators share one markup pattern
 * whose result is inverted.
 */
package com.solritro.food.libs;

import android.annotation.SuppressLint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ValidData{


	//是否为数字
	public static Boolean validDigits( String pDigits )
	{
		Boolean bolIsOK = false;
		if (pDigits != null) {
			// \d+ needs at least one digit, so an empty string is false, and null is false without
			// reaching the regex.
			Pattern p = Pattern.compile("^\\d+$");
			Matcher m = p.matcher(pDigits);
			bolIsOK = m.matches();
			if(bolIsOK){
				bolIsOK =  pDigits.length()>0;
			}
		}
		return bolIsOK;
	}

	//是否为正负整数（不支持0开头字段）
	public static Boolean validInt( String pId )
	{
		Boolean bolIsOK = false;
		// Optional sign, then a nonzero first digit: "-12" and "+7" pass, while "0" and "007"
		// fail.
		Pattern p = Pattern.compile("^[-+]{0,1}[1-9]\\d*$");
		Matcher m = p.matcher(pId);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pId.length()>0;
		}
		return bolIsOK;
	}

	//是否为正整数（不支持0开头字段）
	public static Boolean validPositiveInt( String pId )
	{
		Boolean bolIsOK = validInt(pId);
		// A leading minus is rejected, so both "7" and "+7" pass.
		if(bolIsOK && pId.indexOf("-")!=0){
			bolIsOK =  pId.length()>0;
		}else{
			bolIsOK =  false;
		}
		return bolIsOK;
	}

	//是否为负整数
	public static Boolean validNegativeInt( String pId )
	{
	    Boolean bolIsOK = validInt(pId);
		// validInt only allows '-' as the first character, so any '-' found means the number is
		// negative.
		if(bolIsOK && pId.indexOf("-")!=-1){
			bolIsOK =  pId.length()>0;
		}else{
			bolIsOK =  false;
		}
		return bolIsOK;
	}

	//是否为Product code
	public static Boolean validProductCode( String pCode )
	{
		Boolean bolIsOK = false;
		// Accepts 1 to 30 ASCII letters or digits, in either case.
		Pattern p = Pattern.compile("^(?i)[a-z\\d]{1,30}$");
		Matcher m = p.matcher(pCode);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pCode.length()>0;
		}
		return bolIsOK;
	}

	//是否为Buy No
	public static Boolean validBuyNo( String pBuyno )
	{
		Boolean bolIsOK = false;
		// Exactly 6 to 12 digits: "123456" passes and "12345" fails.
		Pattern p = Pattern.compile("^\\d{6,12}$");
		Matcher m = p.matcher(pBuyno);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pBuyno.length()>0;
		}
		return bolIsOK;
	}

	//是否为价格  0.99
	public static Boolean validPrice( String pPrice )
	{
		Boolean bolIsOK = false;
		// The integer part is 0 or up to nine digits with no leading zero, followed by an optional
		// 1–2 decimals: "0.99" passes, "012" and "1.999" fail.
		Pattern p = Pattern.compile("^(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$");
		Matcher m = p.matcher(pPrice);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pPrice.length()>0;
		}
		return bolIsOK;
	}
	//是否为价格  0.99 可正可负
	public static Boolean validPriceTwo( String pPrice )
	{
		Boolean bolIsOK = false;
		Pattern p = Pattern.compile("^[-+]{0,1}(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,2}){0,1}$");
		Matcher m = p.matcher(pPrice);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pPrice.length()>0;
		}
		return bolIsOK;
	}

	//是否为数量  0.999
	public static Boolean validAmount( String pAmount )
	{
		Boolean bolIsOK = false;
		// Same shape as validPriceTwo but with up to three decimals, so "-1.125" passes.
		Pattern p = Pattern.compile("^[-+]{0,1}(0|([1-9]{1}\\d{0,8}))(\\.\\d{1,3}){0,1}$");
		Matcher m = p.matcher(pAmount);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pAmount.length()>0;
		}
		return bolIsOK;
	}

	//是否为折扣 0.XX
	public static Boolean validDiscount( String pPrice )
	{
		Boolean bolIsOK = false;
		// One leading digit, 0 or 1, with up to two decimals: "0.85" and "1" pass, and so does
		// "1.5".
		Pattern p = Pattern.compile("^[0-1](\\.\\d{1,2}){0,1}$");
		Matcher m = p.matcher(pPrice);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pPrice.length()>0;
		}
		return bolIsOK;
	}

	//是否为百分比（1-100）
	public static Boolean validPercent( String pPercent )
	{
		Boolean bolIsOK = false;
		// Because matches() must cover the whole input, either branch is enough: "100" or 1 to 99
		// pass, while "0" and "101" fail.
		Pattern p = Pattern.compile("^(100)|([1-9]\\d{0,1})$");
		Matcher m = p.matcher(pPercent);
		bolIsOK = m.matches();
		if(bolIsOK){
			bolIsOK =  pPercent.length()>0;
		}
		return bolIsOK;
	}

	//是否为产品名称
	//不允许为空
	//不允许有符号<或者&lt ;
	//不允许有符号>或者&gt ;
	public static Boolean validProductName( String pProdName )
	{
		Boolean bolIsOK = false;

		// Rejects text containing "<" or "&lt;" (with any number of "amp;") that is later followed
		// by ">" or "&gt;"; a lone "<" passes.
		Pattern p = Pattern.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
		Matcher m = p.matcher(pProdName);
		bolIsOK = m.matches();
		// Valid only when the markup pattern does not match: "a<b>" fails, but "a < b" has no
		// closing '>' and passes.
		bolIsOK =  (!bolIsOK);
		if(bolIsOK){
			bolIsOK =  pProdName.length()>0;
		}
		
		return bolIsOK;
	}

	//是否为产品描述
	public static Boolean validDescription( String pDesc )
	{
		Boolean bolIsOK = false;

		Pattern p = Pattern.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
		Matcher m = p.matcher(pDesc);
		bolIsOK = m.matches();
		bolIsOK =  (!bolIsOK);
		if(bolIsOK){
			bolIsOK =  pDesc.length()>0;
		}
		
		return bolIsOK;
	}
	
	//是否为用户名
	public static Boolean validUser( String pUser )
	{
		Boolean bolIsOK = false;
		if (pUser != null) {
			// Exactly eleven digits.
			Pattern p = Pattern.compile("^\\d{11}$");
			Matcher m = p.matcher(pUser);
			bolIsOK = m.matches();
			if(bolIsOK){
				bolIsOK =  pUser.length()>0;
			}
		}
		return bolIsOK;
	}

	//是否为密码
	public static Boolean validPass( String pPass )
	{
		Boolean bolIsOK = false;
		if (pPass != null) {	
			// Same inverted markup test as the product name, with null giving false.
			Pattern p = Pattern.compile("(?i)[\\s\\S]*(<|&(amp;)*lt;)[\\s\\S]*(>|&(amp;)*gt;)[\\s\\S]*");
			Matcher m = p.matcher(pPass);
			bolIsOK = m.matches();
			bolIsOK =  (!bolIsOK);
			if(bolIsOK){
				bolIsOK =  pPass.length()>0;
			}
		}
		return bolIsOK;
	}

	//是否为merchantid
	public static Boolean validMerchantid( String pMerchantid )
	{
		Boolean bolIsOK = false;
		if (pMerchantid != null && validDigits(pMerchantid)) {
			bolIsOK =  pMerchantid.length()>0;
		}
		return bolIsOK;
	}

	//是否为邮件地址
	public static Boolean validEmail( String pEmail )
	{
		Boolean bolIsOK = false;
		if (pEmail != null) {
			Pattern p = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$");
			Matcher m = p.matcher(pEmail);
			bolIsOK = m.matches();
			if(bolIsOK){
				bolIsOK =  pEmail.length()>0;
			}
		}
		return bolIsOK;
	}

	//是否为手机号码
	public static Boolean validMobile( String pMobile )
	{
		Boolean bolIsOK = false;
		if (pMobile != null) {
			// Three-digit prefix, then eight digits, eleven in total. The class [^4,\D] allows
			// 150–159 except 154.
			Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(14[57])|(17[678]))\\d{8}$");
			Matcher m = p.matcher(pMobile);
			bolIsOK = m.matches();
			if(bolIsOK){
				bolIsOK =  pMobile.length()>0;
			}
		}
		return bolIsOK;
	}
	//判断输入的SQL语句
	//true代表正常的SQL语句
	//select ; from ； update ;delete;where
	@SuppressLint("DefaultLocale")
    public static Boolean validCodeIndectChar( String pText ){
		Boolean bolIsOK = false;
		String injectStr="\",',*,%,\u201c,\u2018,?,\uff1f";
		String sql= ",select,from,update,delect,where,";
		String tt=injectStr+sql;
		// Splitting on commas yields the quote-like characters, '*', '%', the question marks and
		// the keywords as separate tokens.
		String[] inject = tt.split(",");
		 // Lowercasing makes keyword hits case-insensitive, so "Selection" is rejected because it
		 // contains "select".
		 pText = pText.toLowerCase();
		for (int i = 0; i < inject.length; i++) {
				// The first token found anywhere gives false and stops the loop; if no token is
				// found, every pass sets true, so an empty text returns true.
				if(pText.indexOf(inject[i])>=0){
					bolIsOK=false;
					break;
				}
				else{
					bolIsOK=true;
				}
		 }
		return bolIsOK;
	}
	
	//判断输入内容的非法字符
	//true代表正常
	public static Boolean validIndectChar( String pText ){
		Boolean bolIsOK = false;
		String injectStr="\",),',*,%";
		// Tokens are the double quote, ')', the single quote, '*' and '%'; "50%" gives false. No
		// lowercasing is done, and pText must be non-null.
		String[] inject = injectStr.split(",");
		for (int i = 0; i < inject.length; i++) {
				if(pText.indexOf(inject[i])>=0){
					bolIsOK=false;
					break;
				}
				else{
					bolIsOK=true;
				}
		 }
		return bolIsOK;
	}
}

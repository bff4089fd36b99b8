/*
 * Parses 8- or 13-character scale barcodes against a table of configured prefixes. The constructor
 * builds a map from prefix to barcode key and a comma-joined prefix string. isBalanceBarcode uses
 * that string to test whether a barcode's leading one or two characters are a known prefix. parse
 * then splits the barcode into prefix, weight, amount or count, and check digit, and stores them
 * in fields that the getters read. Every parse clears the previous result first, so the getters
 * only ever reflect the latest barcode.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.util.Log;

import com.solritro.food.pages.sql.StoreElebalance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseStoreElebalance {
	
	private String TAG = "ParseStoreElebalance";
	private Boolean isLog = true;
	public static final int BC_LEN_8 = 8;
	public static final int BC_LEN_13 = 13;
	/**
	 * Keyed by preset prefix; each value is a fresh copy holding just the prefix and its barcode
	 * key, which parse13 reads to choose the layout of the last ten digits.
	 */
	private Map<String,ContentValues> mElebalances;
	private String prefixes;
	private String mBarcode;
	private String prefix;
	private String checkDigit;
	private String mKey;
	private String weight;
	private String amount;
	private double amountValue;
	private String count;
	private double countValue;
	
	public ParseStoreElebalance(List<ContentValues> elebalances){
		// A null or empty list leaves the map and prefixes null, so every isBalanceBarcode check
		// returns false.
		if( elebalances==null || elebalances.size()<=0 ){
			return ;
		}
		mElebalances = mElebalances!=null? mElebalances:new HashMap<String,ContentValues>();
		String f ;
		String key;
		ContentValues item ;
		for( int i=0,len=elebalances.size();i<len;i++ ){
			f = elebalances.get(i).getAsString( "se_preset" ).trim();
			key = elebalances.get(i).getAsString( "se_barcode_key" ).trim();
			// Blank presets are skipped, and so are presets already in the list, so the first row
			// for a prefix wins.
			if( f==null || f.equals("") || hasF(f)>=0 ){
				continue ;
			}
			item = new ContentValues();
			item.put( "se_preset" , f );
			item.put( "se_barcode_key" , key );
			mElebalances.put( f , item );
			// comma separated list of all known barcode prefixes
			prefixes = prefixes!=null&&!prefixes.equals("") ? prefixes+","+f : f ;
		}
		logE(TAG, "ParseStoreElebalance mFs = "+prefixes );
		logE(TAG, "ParseStoreElebalance balances" + mElebalances);
	}
	
	/**
	 * Clears every parse result, including the stored barcode, so nothing from an earlier barcode
	 * leaks into the getters.
	 */
	public void resetInit(){
		mKey = null ;
		mBarcode = null ;
		prefix = null ;
		weight = null ;
		count = null ;
		countValue = 0 ;
		amount = null ;
		amountValue = 0 ;
		checkDigit = null ;
	}
	
	public Boolean parse( String barcode ){
		resetInit();
		mBarcode = barcode ;
		// Dispatches on exact length without trimming, unlike isBalanceBarcode, so the barcode
		// must be non-null and already trimmed.
		if( barcode.length()==BC_LEN_8 ){
			return parse8( barcode );
		} else if( barcode.length()==BC_LEN_13 ){
			return parse13( barcode );
		}
		return true ;
	}
	
	private Boolean parse8( String BCStr ){
		if( BCStr.length()==BC_LEN_8 ){
			// Layout is one prefix character, six weight characters and one check digit;
			// "20012345" gives prefix "2", weight "001234", check "5". Weight stays a string.
			prefix = BCStr.substring( 0, 1 );
			weight = BCStr.substring( prefix.length(), BCStr.length()-1 );
			checkDigit = BCStr.substring( BCStr.length()-1 ) ;
			logE(TAG, "parse8 mF = "+prefix);
			logE(TAG, "parse8 mC = "+checkDigit);
			logE(TAG, "parse8 mW = "+weight);
			return true ;
		}
		return false ;
	}
	
	private Boolean parse13( String BCStr ){
		if( BCStr.length()==BC_LEN_13 ){
			// Layout is a two-character prefix, five weight digits, five amount or count digits
			// and a check digit (2+5+5+1 = 13). For example, "2112345006789" gives prefix "21",
			// weight "12345", next five "00678", check "9".
			prefix = BCStr.substring( 0, 2 );
			checkDigit = BCStr.substring( BCStr.length()-1 ) ;
			mKey = mElebalances.get(prefix).getAsString( "se_barcode_key" );
			// Under key 13_1, "00678" becomes amount 6.78. Under key 13_2 it becomes count 0.678.
			// With any other key, only the prefix, check digit and key are set.
			if( mKey.equals( StoreElebalance.VALUE_BARCODE_KEY_13_1 ) ){
				weight = BCStr.substring( prefix.length(), prefix.length()+5 );
				amount = BCStr.substring( prefix.length()+weight.length(), prefix.length()+weight.length()+5 );
				amountValue = parseDouble( true , amount , 5 );
			} else if( mKey.equals( StoreElebalance.VALUE_BARCODE_KEY_13_2 ) ){
				weight = BCStr.substring( prefix.length(), prefix.length()+5 );
				count = BCStr.substring( prefix.length()+weight.length(), prefix.length()+weight.length()+5 );
				countValue = parseDouble( false , count , 5 );
			}
			logE(TAG, "parse13 mF = "+prefix);
			logE(TAG, "parse13 mC = "+checkDigit);
			logE(TAG, "parse13 mKey = "+mKey);
			logE(TAG, "parse13 mW = "+weight);
			logE(TAG, "parse13 mE = "+amount);
			logE(TAG, "parse13 mDE = "+amountValue);
			logE(TAG, "parse13 mN = "+count);
			logE(TAG, "parse13 mDN = "+countValue);
			return true ;
		}
		return true ;
	}
	
	/**
	 * A true flag selects the two-decimal reading, false the three-decimal one.
	 */
	private double parseDouble( Boolean isE , String d , int len ){
		return isE? parseDoubleE( d , len ) : parseDoubleN( d , len );
	}
	
	// five digits read as a value with two decimals, leading zeros dropped
	private double parseDoubleE( String d , int len ){
		// For example, "12345" becomes 123.45 and "01234" becomes 12.34. A length other than 5, or
		// a shorter string, yields 0.
		if( len==5 && d.length()>=len ){
			String one = d.substring( 0, 1 );
			String two = d.substring( 1, 2 );
			String three = d.substring( 2, 3 );
			String four = d.substring( 3, 4 );
			String five = d.substring( 4, 5 );
			String newD = "";
			if( one.equals("0") ){
				if( two.equals("0") ){
					newD = three+"."+four+five ;
				}else{
					newD = two+three+"."+four+five ;
				}
			}else{
				newD = one+two+three+"."+four+five ;
			}
			return Double.valueOf( newD );
		}
		return 0 ;
	}
	
	// five digits read as a value with three decimals, a leading zero dropped
	private double parseDoubleN( String d , int len ){
		// For example, "12345" becomes 12.345 and "01234" becomes 1.234. Any input that fails the
		// length check yields 0.
		if( len==5 && d.length()>=len ){
			String one = d.substring( 0, 1 );
			String two = d.substring( 1, 2 );
			String three = d.substring( 2, 3 );
			String four = d.substring( 3, 4 );
			String five = d.substring( 4, 5 );
			String newD = "";
			if( one.equals("0") ){
				newD = two+"."+three+four+five ;
			}else{
				newD = one+two+"."+three+four+five ;
			}
			return Double.valueOf( newD );
		}
		return 0 ;
	}
	
	public Boolean isBalanceBarcode( String BCStr ){
		logE(TAG, "isBalanceBarcode");
		if( BCStr==null ) return false;
		BCStr = BCStr.trim();
		// Null gives false. Trimmed lengths other than 8 or 13 also give false.
		return BCStr.length()==BC_LEN_8? isBalanceBarcode8( BCStr ) : ( BCStr.length()==BC_LEN_13? isBalanceBarcode13( BCStr ) : false );
	}
	
	public Boolean isBalanceBarcode8( String BCStr ){
		logE(TAG, "isBalanceBarcode8 mFs = "+prefixes);
		if( prefixes != null ){
			// 8-character barcodes match on a one-character prefix, and 13-character ones match on
			// two characters.
			String f = BCStr.substring( 0, 1 );
			return hasF(f)>=0;
		}
		return false ;
	}
	
	public Boolean isBalanceBarcode13( String BCStr ){
		logE(TAG, "isBalanceBarcode13 mFs = "+prefixes);
		if( prefixes != null ){
			String f = BCStr.substring( 0, 2 );
			logE(TAG, "isBalanceBarcode13 f = "+f);
			return hasF(f)>=0;
		}
		return false ;
	}
	
	// position of the prefix in the known prefix list, -1 if absent
	private int hasF( String f ){
		logE(TAG, "hasF f = "+f);
		logE(TAG, "hasF mFs = "+prefixes);
		// Wrapping both sides in commas forces whole-entry matches: with prefixes "21,2",
		// searching ",2," in ",21,2," finds index 3, while "1" gives -1.
		return prefixes != null? ("," + prefixes + ",").indexOf("," + f + ",") : -1 ;
	}
	
	public String getBarcode(){
		return mBarcode ;
	}
	
	public String getF(){
		return prefix ;
	}
	
	public String getKey(){
		return mKey ;
	}
	
	public String getW(){
		return weight ;
	}
	
	public String getE(){
		return amount ;
	}
	
	public double getDE(){
		return amountValue ;
	}
	
	public String getN(){
		return count ;
	}
	
	public double getDN(){
		return countValue ;
	}
	
	/**
	 * isE and isN reflect the key from the last 13-character parse; after an 8-character parse
	 * both are false because resetInit cleared the key.
	 */
	public Boolean isE(){
		return ( this.mKey!=null && this.mKey.equals( StoreElebalance.VALUE_BARCODE_KEY_13_1 ) );
	}
	
	public Boolean isN(){
		return ( this.mKey!=null && this.mKey.equals( StoreElebalance.VALUE_BARCODE_KEY_13_2 ) );
	}
	
	public Boolean isW(){
		return (this.mBarcode!=null&&this.mBarcode.length()==BC_LEN_8);
	}
	
	/**
	 * Logs at error level whenever isLog is set, which it is from construction.
	 */
	public void logE( String tag , String log ){
		if( isLog ){
			Log.e( tag , log );
		}
	}

}

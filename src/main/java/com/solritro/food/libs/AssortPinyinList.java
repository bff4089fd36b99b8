package com.solritro.food.libs;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Groups names by the first letter of their pinyin (A-Z); names that start with anything else go
 * into the group "#".
 */
public class AssortPinyinList {

	/**
	 * Each added name goes into the group getFirstChar gives it, so the only groups are "A" to "Z"
	 * and "#".
	 */
	private HashList<String,String> hashList = new HashList<String,String>(new KeySort<String,String>(){
		public String getKey(String value) {
			return getFirstChar(value);
		}
	});

	/**
	 * The upper-case first letter of the value's pinyin, e.g. "苹果" gives "P" and "tea" gives
	 * "T"; "#" when it does not start with a letter or a Chinese character.
	 */
	public String getFirstChar(String value){
		String firstChar = "#";
		if(value == null || value.length() == 0)
			return firstChar;
		char first = value.charAt(0);
		String pinyin = null;
		try{
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			// A character with several readings gives several spellings, and only the first is
			// used. A non-Chinese character gives null, so the character itself is kept.
			String[] all = PinyinHelper.toHanyuPinyinStringArray(first, format);
			if(all != null && all.length > 0)
				pinyin = all[0];
		}catch(BadHanyuPinyinOutputFormatCombination e){
			pinyin = null;
		}
		if(pinyin != null && pinyin.length() > 0){
			first = pinyin.charAt(0);
		}
		// Upper-casing here lets a Latin letter such as "t" land in "T". Digits and symbols stay
		// outside A-Z and go to "#".
		first = Character.toUpperCase(first);
		if(first >= 'A' && first <= 'Z')
			firstChar = String.valueOf(first);
		return firstChar;
	}

	public HashList<String,String> getHashList(){
		return hashList;
	}
}

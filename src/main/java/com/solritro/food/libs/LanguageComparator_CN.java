package com.solritro.food.libs;

import java.util.Comparator;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class LanguageComparator_CN implements Comparator<String> {

	private HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public LanguageComparator_CN(){
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		// Tone numbers make same-spelling characters order by tone, e.g. "ma1" before "ma3".
		format.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
	}

	/**
	 * Orders strings by their pinyin, character by character: a Chinese character counts as its
	 * pinyin with the tone number (so "苹果" comes before "香蕉"), any other character as itself,
	 * ignoring case.
	 */
	public int compare(String o1, String o2){
		// A null string throws NullPointerException. Pinyin is rebuilt on every comparison, so a
		// sort converts each name many times.
		return toPinyin(o1).compareTo(toPinyin(o2));
	}

	private String toPinyin(String s){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			String[] all = null;
			try{
				all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			}catch(BadHanyuPinyinOutputFormatCombination e){
				all = null;
			}
			if(all != null && all.length > 0)
				sb.append(all[0]);
			else
				sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}
}

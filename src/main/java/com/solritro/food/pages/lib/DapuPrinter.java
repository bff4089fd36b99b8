package com.solritro.food.pages.lib;

/**
 * 大谱(蓝牙)打印机的文本排版：返回带ESC/POS格式指令的字符串，按58mm纸一行32个半角字符排列。
 * 商品行分三栏：条码(14) 数量(到第22列) 金额(右对齐到第32列)，中文按两个半角宽计算。
 */
public class DapuPrinter {
	private static final int LINE_WIDTH = 32;		// 一行可打印的半角字符数
	private static final int CODE_WIDTH = 14;		// 条码栏宽
	private static final int AMOUNT_END = 22;		// 数量栏结束列

	private static final String ESC_NORMAL = "\u001b!\u0000";		// 正常字体
	private static final String ESC_LEFT = "\u001ba\u0000";			// 左对齐
	private static final String ESC_CENTER = "\u001ba\u0001";		// 居中
	private static final String ESC_DOUBLE = "\u001b!\u0030";		// 倍宽倍高
	private static final String ESC_BOLD = "\u001b!\u0008";			// 加粗

	/** 普通文本 */
	public static String printText(String text) {
		return ESC_LEFT + ESC_NORMAL + text;
	}

	/** 小票抬头：居中加粗 */
	public static String printTitleTop(String text) {
		return ESC_CENTER + ESC_BOLD + text + ESC_NORMAL + ESC_LEFT;
	}

	/** 标题(店名、结束语)：居中倍宽倍高 */
	public static String printTitle(String text) {
		return ESC_CENTER + ESC_DOUBLE + text + ESC_NORMAL + ESC_LEFT;
	}

	/** 条码栏：补空格到栏宽，超宽时换行后从数量栏开始 */
	public static String getProdcodePrintStr(String prodcode) {
		int width = getWidth(prodcode);
		if (width >= CODE_WIDTH) {
			return prodcode + "\n" + spaces(CODE_WIDTH);
		}
		return prodcode + spaces(CODE_WIDTH - width);
	}

	/** 数量栏：接在prodcode之后，补空格到第22列(至少一个空格) */
	public static String getAmountPrintStr(String prodcode, String amount) {
		int used = getWidth(lastLine(prodcode)) + getWidth(amount);
		return amount + spaces(Math.max(1, AMOUNT_END - used));
	}

	/** 金额栏：接在prodcode和amount之后，右对齐到行尾(至少一个空格) */
	public static String getPricePrintStr(String prodcode, String amount, String price) {
		int used = getWidth(lastLine(prodcode + amount)) + getWidth(price);
		return spaces(Math.max(1, LINE_WIDTH - used)) + price;
	}

	private static String lastLine(String text) {
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	/** 打印宽度：中文及全角字符算2，其它算1 */
	private static int getWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += text.charAt(i) > 0xff ? 2 : 1;
		}
		return width;
	}

	private static String spaces(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}
}

/*
 * Inherits the whole page; only the name returned by ClassName differs.
 */
package com.solritro.food.pages;

/**
 * 门店查看--退货统计：与ReportReturnData相同的页面，数据按Staff中选中的门店读取
 */
public class ChainReportReturnData extends ReportReturnData {

	@Override
	String ClassName() {
		return "ChainReportReturnData";
	}
}

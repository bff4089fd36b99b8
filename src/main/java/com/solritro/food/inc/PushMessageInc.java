/*
 * Maps message type ids to notification titles. The static block registers each id through put,
 * which stores two entries: the id as text with a title holding a "*" count placeholder, and the
 * negated id with a title without a count. getTitle turns a missing id into an empty string.
 */
package com.solritro.food.inc;

import java.util.HashMap;
import java.util.Map;

/**
 * ====================================================
 * 推送消息类型
 * ====================================================
 * 消息类型id对应的标题，标题里的*换成条数；
 * 条数为-1时按负的类型id取标题（不带条数）
 * ====================================================
 */
public class PushMessageInc {

	/**
	 * Keys are ids as decimal text, positive and negative, e.g. "3000120" and "-3000120".
	 */
	public static final Map<String, String> MSG_TITLE = new HashMap<String, String>();

	static {
		put(3000120, "人员列表");
		put(3000123, "人员状态修改");
		put(30001230, "人员信息修改");
		put(30001231, "人员新增");
		put(3000130, "角色权限列表");
		put(3000133, "权限配置");
		put(3000140, "商品列表");
		put(3000143, "基础商品信息列表");
		put(3000153, "商品新增");
		put(3000154, "商品详情");
		put(3000160, "商品类目");
		put(3000162, "商品基础信息添加");
		put(3000163, "商品详细信息");
		put(3000165, "库存调整");
		put(30001620, "商品基础信息修改");
		put(3000167, "配图设置");
		put(3000168, "商品图片修改");
		put(3000180, "供应商列表");
		put(3000183, "供应商信息");
		put(30001830, "供应商信息修改");
		put(3000190, "仓库管理");
		put(3000200, "订单请求");
		put(3000201, "预售单");
		put(3000203, "订单查询");
		put(3000205, "移动设备开台支付");
		put(3000206, "支付订单结果");
		put(3000224, "库存调整记录");
		put(3000230, "会员列表");
		put(3000232, "会员信息修改");
		put(30002320, "会员添加");
		put(3000240, "会员类型列表");
		put(3000242, "会员等级添加");
		put(3000250, "条码规则列表");
		put(3000251, "条码设置");
		put(3000252, "条码列表");
		put(3000253, "标签新增");
		put(3000254, "条码设置状态");
		put(3000260, "班次查询");
		put(3000261, "班次记录");
	}

	private static void put(int msgTypeId, String name) {
		// E.g. put(3000120, "人员列表") stores "3000120" as "人员列表有*条更新" and "-3000120" as "人员列表有更新"; a
		// repeated id overwrites the earlier titles.
		MSG_TITLE.put("" + msgTypeId, name + "有*条更新");
		MSG_TITLE.put("" + (msgTypeId * -1), name + "有更新");
	}

	public static String getTitle(int msgTypeId) {
		String title = MSG_TITLE.get("" + msgTypeId);
		return title == null ? "" : title;
	}
}

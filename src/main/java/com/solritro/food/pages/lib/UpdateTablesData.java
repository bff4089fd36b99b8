/*
 * Turns a numeric message type id into the local tables it touches, then refreshes those tables
 * from the server. update() takes the names from getTableNames, converts each with
 * DownLoadDatas.getAcStr and runs one DownLoadDatas download with the given freshtime. The outcome
 * is copied into the caller's ResultClass. Ids that getTableNames does not list give no tables and
 * a failure result.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.os.Handler;

import com.solritro.food.pages.sql.AdvanceSales;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.MemberType;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductAttr;
import com.solritro.food.pages.sql.ProductBaseInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.pages.sql.RolesConfig;
import com.solritro.food.pages.sql.Shift;
import com.solritro.food.pages.sql.SupplierDetail;
import com.solritro.food.pages.sql.Warehouse;

public class UpdateTablesData{
	
	/**
	 * Handed to each DownLoadDatas created in update.
	 */
	private Context mContext = null;
	
	
	public UpdateTablesData(Context context){
		mContext = context;
	}

	/**
	 * Each case returns a new array, and several ids share the same set. Any id not listed falls
	 * through to the final return and gives null, which update reports as an error.
	 */
	public String[] getTableNames(int msgtypeid){
		String[] tableNames = null;
		switch(msgtypeid){
			case 3000120://人员列表
				tableNames = new String[]{MerchantUser.getTableName()};
				return tableNames;
			case 3000123://状态修改
				tableNames = new String[]{MerchantUser.getTableName()};
				return tableNames;
			case 30001230://人员信息修改
				tableNames = new String[]{MerchantUser.getTableName()};
				return tableNames;
			case 30001231://人员新增
				tableNames = new String[]{MerchantUser.getTableName()};
				return tableNames;
			case 3000130://角色权限列表
				tableNames = new String[]{RolesConfig.getTableName()};
				return tableNames;
			case 3000133://权限配置
				tableNames = new String[]{RolesConfig.getTableName()};
				return tableNames;
			// Product list ids refresh the three product tables together with Warehouse.
			case 3000140://商品列表
				tableNames = new String[]{ProductAttr.getTableName(),ProductBaseInfo.getTableName(),
					ProductDetail.getTableName(),Warehouse.getTableName()};
				return tableNames;
			case 3000143://基础商品信息列表
				tableNames = new String[]{ProductAttr.getTableName(),ProductBaseInfo.getTableName(),
					ProductDetail.getTableName(),Warehouse.getTableName()};
				return tableNames;
			// Product creation and detail ids refresh the same three product tables without
			// Warehouse.
			case 3000153://商品新增
				tableNames = new String[]{ProductAttr.getTableName(),ProductBaseInfo.getTableName(),
					ProductDetail.getTableName()};
				return tableNames;
			// Unlike its neighbours, this id refreshes only the barcode settings table.
			case 3000154://商品详情
				tableNames = new String[]{BarcodeSetting.getTableName()};
				return tableNames;
			case 3000160://商品类目
				tableNames = new String[]{ProductType.getTableName()};
				return tableNames;
			case 3000162://商品基础信息添加
				tableNames = new String[]{ProductType.getTableName()};
				return tableNames;
			case 3000163://商品详细信息
				tableNames = new String[]{ProductAttr.getTableName(),ProductBaseInfo.getTableName(),
					ProductDetail.getTableName()};
				return tableNames;
			case 3000165://库存调整
				tableNames = new String[]{ProductDetail.getTableName()};
				return tableNames;
			case 30001620://商品基础信息修改
				tableNames = new String[]{ProductType.getTableName()};
				return tableNames;
			case 3000167://配图设置
				tableNames = new String[]{PictureInfo.getTableName()};
				return tableNames;
			case 3000168://成功修改图片
				tableNames = new String[]{ProductAttr.getTableName(),ProductBaseInfo.getTableName(),
					ProductDetail.getTableName(),Warehouse.getTableName()};
				return tableNames;
			case 3000180://供应商列表
				tableNames = new String[]{SupplierDetail.getTableName()};
				return tableNames;
			case 3000183://供应商信息查看
				tableNames = new String[]{SupplierDetail.getTableName()};
				return tableNames;
			case 30001830://供应商信息修改
				tableNames = new String[]{SupplierDetail.getTableName()};
				return tableNames;
			case 3000190://仓库管理
				tableNames = new String[]{Warehouse.getTableName()};
				return tableNames;
			// Order ids always refresh the order table and its detail table together.
			case 3000200://订单请求
				tableNames = new String[]{ProductSellOrder.getTableName(),ProductSellOrderDetail.getTableName()};
				return tableNames;
			case 3000201://预售单
				tableNames = new String[]{AdvanceSales.getTableName()};
				return tableNames;
			case 3000203://订单查询
				tableNames = new String[]{ProductSellOrder.getTableName(),ProductSellOrderDetail.getTableName()};
				return tableNames;
			case 3000205://美味支付移动设备开台支付
				tableNames = new String[]{ProductSellOrder.getTableName(),ProductSellOrderDetail.getTableName()};
				return tableNames;
			case 3000206://美味支付下载订单结果
				tableNames = new String[]{ProductSellOrder.getTableName(),ProductSellOrderDetail.getTableName()};
				return tableNames;
			case 3000224://库存调整记录
				tableNames = new String[]{ReserveAdjust.getTableName()};
				return tableNames;
			case 3000230://会员列表
				tableNames = new String[]{MerchantMember.getTableName()};
				return tableNames;
			case 3000232://会员信息修改
				tableNames = new String[]{MerchantMember.getTableName()};
				return tableNames;
			case 30002320://会员添加
				tableNames = new String[]{MerchantMember.getTableName()};
				return tableNames;
			case 3000240://会员类型列表
				tableNames = new String[]{MemberType.getTableName()};
				return tableNames;
			case 3000242://添加会员等级
				tableNames = new String[]{MemberType.getTableName()};
				return tableNames;
			case 3000250://条码规则列表
				tableNames = new String[]{BarcodeRule.getTableName()};
				return tableNames;
			case 3000251://新增/修改条码设置
				tableNames = new String[]{BarcodeSetting.getTableName()};
				return tableNames;
			case 3000252://条码列表
				tableNames = new String[]{Barcodes.getTableName()};
				return tableNames;
			case 3000253://标签新增
				tableNames = new String[]{BarcodeSetting.getTableName()};
				return tableNames;
			case 3000254://设置状态
				tableNames = new String[]{BarcodeSetting.getTableName()};
				return tableNames;
			case 3000260://班次查询
				tableNames = new String[]{Shift.getTableName()};
				return tableNames;
			case 3000261://班次记录
				tableNames = new String[]{Shift.getTableName()};
				return tableNames;
		}
		return tableNames;
	}

	/**
	 * Writes into the result it was given and returns that same object. mHandler is passed on to
	 * DownLoadDatas.
	 */
	public BasicFragment.ResultClass update(BasicFragment.ResultClass result,
		Handler mHandler,int msgtypeid,String freshtime){
		String[] tables= getTableNames(msgtypeid);
		String[] ac_tables;
		DownLoadDatas downLoadDatas;
		DownLoadDatas.ResultClass downLoadResult;
		if(tables != null){
			// Keeps the same order as tables, so key i belongs to table i.
			ac_tables = new String[tables.length];
			for(int i = 0;i < tables.length;i++){
				ac_tables[i] = DownLoadDatas.getAcStr(tables[i]);
			}
			downLoadDatas = new DownLoadDatas(mContext);
			downLoadDatas.setHandler(mHandler);
			//普通更新
			downLoadResult = downLoadDatas.downLoadResult(ac_tables, freshtime);
			//返回结果
			result.result = downLoadResult.result;
			result.mesg = downLoadResult.mesg;
			return result;
		}else{
			result.result = false;
			result.mesg = "消息类型错误";
			return result;
		}
	}
}

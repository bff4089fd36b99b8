/*
 * Prints a member recharge detail slip, one block per ContentValues row, showing order id, time,
 * amount and payment type. The constructor prints immediately when both the rows and the ticket
 * configuration are non-null. sendPrint then picks one of three paths. When isBlue() is true,
 * printBlueShift builds string records for PrintLooper. Otherwise a SmartPrinter is needed: when
 * isHejie() is true, label/value lines go out through sendPrintShifts, and in the remaining case
 * sendPrintGPShifts lays out text by coordinates. Amounts pass through the activity, which must be
 * a MemberQueryRecharge, and payment codes are turned into text by MemberManager.getPaytype.
 */
package com.solritro.food.pages;

import android.app.Activity;
import android.content.ContentValues;

import com.solritro.food.libs.Function;
import com.solritro.food.pages.lib.DapuPrinter;
import com.solritro.food.pages.lib.PrintLooper;
import com.solritro.food.pages.lib.PrinterSalesTicket;
import com.solritro.food.pages.lib.SmartPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * 充值打印
 * 
 */
public class MemberPrintRecharge {
	private List<ContentValues> mPrint;
	private Activity mActivity;
	
	private PrinterSalesTicket mPrinterSalesTicket;
	
	/**
	 * Top-left origin of the coordinate layout. Lines advance y by 34, or by 63 after the title.
	 */
	private static final int printY = 40;
	private static final int printX = 40;
	private SmartPrinter mSmartPrinter = null;
	public MemberPrintRecharge(Activity activity,List<ContentValues> data,PrinterSalesTicket mPrinterSalesTicket){
		this.mPrint = data;
		this.mActivity = activity;
		this.mPrinterSalesTicket = mPrinterSalesTicket;
		if(data!=null&&mPrinterSalesTicket!=null){
			sendPrint();
		}
	}
	
	/**
	 * 发送打印
	 */
	private void sendPrint(){
		if(mActivity != null && mActivity.getApplicationContext() != null){
			if(mPrinterSalesTicket!=null){
				if(mPrinterSalesTicket.isBlue()){
					printBlueShift();
				}else {
					mSmartPrinter = mPrinterSalesTicket.getSmartPrinter();
					if(mSmartPrinter==null){
						return;
					}
					if(mSmartPrinter.isHejie()){
						sendPrintShifts();
					}else{
						sendPrintGPShifts();
					}
				}
				try
			    {
			      // Blocks the constructing thread for one second after any print path returns.
			      Thread.sleep(1000L);
			    }
			    catch (InterruptedException e)
			    {
			      e.printStackTrace();
			    }
			}
		}
	}
	
	/**
	  * 盖普打印方法
	  * @return 是否打印成功
	  */
	public Boolean sendPrintGPShifts(){
		boolean isPrin = false;
		if(mPrinterSalesTicket!=null){
			mSmartPrinter = mPrinterSalesTicket.getSmartPrinter();
			int y = printY;
			String type = "会员充值明细单";
			// Title centred at half the remaining width: 7 CJK chars measure 128, leaving 284, so
			// x = 142.
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft(type) / 2f), y, type);
			y = y + 63;
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				mSmartPrinter.WriteData(printX,y,"充值单号"+":"+ cv.getAsString("mw_orderid"));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"充值时间"+":"+ cv.getAsString("mw_addtime"));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"金额(元):" + getFormat( cv.getAsDouble("mw_totalprice")));
				y = y + 34;
				// mw_paytype is read as Integer and turned into display text by getPaytype; a
				// missing key passes null.
				mSmartPrinter.WriteData(printX,y,"充值方式:" + MemberManager.getPaytype(cv.getAsInteger("mw_paytype")));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"");
				y = y + 34;
			}
			y = y + 34;
			y = y + 34;
			String xiexie = "谢谢惠顾";
			// Positioned from the title's width, so the closing line starts at x = 142, like the
			// title.
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft(type) / 2f), y, xiexie);
			y = y + 34;
			y = y + 34;
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft("") / 2f), y, "");
			y = y + 53;
			mSmartPrinter.WriteData(printX,y," ");
			// Pixel height divided by ceil(412/56) = 8, rounded up. With one row y reaches 462, so
			// 58 is passed to SetParams.
			y = (int) Math.ceil(y / Math.ceil(getPrintWidth() / 56f));
			mSmartPrinter.SetParams(printX,printY,56,y,56,0);
			// A DoPrint result of 0 is taken as success.
			isPrin  = mSmartPrinter.DoPrint()==0;
			mSmartPrinter.setIsPrintFinish(true);
		}
		return isPrin;
	}
	
	/**
	 * 合杰一体机打印方法
	 */
	public void sendPrintShifts(){
		if(mPrinterSalesTicket!=null){
			mSmartPrinter = mPrinterSalesTicket.getSmartPrinter();
			String content = "会员充值明细单";
			mSmartPrinter.sendPrintShiftscontert(content);
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				// Each row is four label/value calls, and the trailing "\n" on the payment line
				// separates the blocks.
				mSmartPrinter.sendPrintShifts("消费单号:", cv.getAsString("mw_orderid") + "");
				mSmartPrinter.sendPrintShifts("消费时间:", cv.getAsString("mw_addtime"));
				mSmartPrinter.sendPrintShifts("金额(元):", getFormat( cv.getAsDouble("mw_totalprice")));
				mSmartPrinter.sendPrintShifts("充值方式:", MemberManager.getPaytype(cv.getAsInteger("mw_paytype")) + "\n");
			}
			content = "谢谢惠顾";
			mSmartPrinter.sendPrintShiftscontert(content);
			mSmartPrinter.sendPrintShifts("\n\n", "");
		}
	}
	
	/**
	 * 大谱打印
	 */
	private void printBlueShift(){
		if(mPrinterSalesTicket!=null){
			List<String> record = new ArrayList<String>();
			// 组装简单的打印内容
			record.add(DapuPrinter.printText("\n"));
			String content = "客户充值明细单\n\n\n";
			record.add(DapuPrinter.printTitleTop(content));
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				record.add("充值单号:"+cv.getAsString("mw_orderid")
						+ "\n");
				record.add(DapuPrinter.printText("充值时间:" + cv.getAsString("mw_addtime") + "\n"));
				record.add(DapuPrinter.printText("金额(元):"+ getFormat( cv.getAsDouble("mw_totalprice")) + "\n"));
				record.add(DapuPrinter.printText("充值方式:"+MemberManager.getPaytype(cv.getAsInteger("mw_paytype")) + "\n\n"));
			}
			content = "谢谢惠顾\n\n\n\n\n";
			record.add(DapuPrinter.printTitle(content));
			// The records are handed to PrintLooper as recharge-record data with module 6, and
			// initLooper must precede the static print call.
			PrintLooper loop = new PrintLooper();
			loop.setIsOpenMoneyBox(false);
			loop.setRechargeRecordData(record.toArray(new String[record.size()]));
			loop.setModule(6);
			PrintLooper.initLooper(loop, true);
			PrintLooper.print();
		}
	}
	
	
	private String getFormat(double d){
		// Casts the activity to MemberQueryRecharge, so another type throws ClassCastException;
		// then rounds with formatDouble and formats with getFormatPrice.
		return Function.getFormatPrice(((MemberQueryRecharge)mActivity).formatDouble(d));
	}
	 /**
	  * 预判断获取排版位置
	  * @param content:名称
	  * @return 剩余宽度
	  */
	 private static int getPaddingLeft(String content) {
			// Width left after the text estimate, halved by callers for centring.
			return getPrintWidth() - getStringWidth(content);
		}
	    
	    /**
	     * 返回打印纸分辨率
	     * @return 打印宽度
	     */
	    private static int getPrintWidth() {
	            // Fixed paper width in dots, shared by centring and the height conversion.
	            return 412;
	    }
	    
	    /**
		 * @param content
		 *            :需要计算的字符串
		 * @return 返回字符串的长度
		 */
	    public static int getStringWidth(String content) {
	        // Counts 12 per non-CJK char and 24 per CJK or full-width char, then subtracts 40. For
	        // example "会员" gives 48-40 = 8.
	        int len = 0;
	        char[] cTemp = content.toCharArray();
	        for (int i = 0; i < content.length(); i++)
	        {
	            if (!isChinese(cTemp[i]))
	            {
	            	 android.util.Log.e("getStringWidth", "12 + " + cTemp[i]);
	                len += 12;
	            }  else {
	                len += 24;
	                android.util.Log.e("getStringWidth", "24 + " + cTemp[i]);
	            }
	        }
	        return (len - 40);
	    }
	    
	    /**
		 * @param c
		 *            :需要判断的字符
		 * @return 中文字符或全角标点时返回true
		 */
	    public static boolean isChinese(char c)
	    {
	      // Membership in any of these blocks makes getStringWidth count the character at double
	      // width.
	      Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
	      return ( (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
	        (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) ||
	        (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
	        (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) ||
	        (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) ||
	        (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ));
	    }
}

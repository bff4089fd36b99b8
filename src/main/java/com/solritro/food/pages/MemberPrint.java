/*
 * Prints a member consumption detail slip, one block per ContentValues row, showing order id,
 * time, product name, quantity and price. The constructor prints immediately when both the rows
 * and the ticket configuration are non-null. sendPrint then picks one of three printer paths. When
 * isBlue() is true, printBlueShift builds string records for PrintLooper. Otherwise a SmartPrinter
 * is needed: when isHejie() is true, label/value lines go through sendPrintShifts, and in the
 * remaining case sendPrintGPShifts writes text at pixel coordinates. Prices pass through the
 * activity, which must be a MemberQueryConsumption.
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
 * 会员打印
 * 
 */
public class MemberPrint {
	private List<ContentValues> mPrint;
	private Activity mActivity;
	
	private PrinterSalesTicket mPrinterSalesTicket;
	
	/**
	 * Top-left origin of the coordinate layout. Each text line then advances y by 34, or by 63
	 * after the title.
	 */
	private static final int printY = 40;
	private static final int printX = 40;
	private SmartPrinter mSmartPrinter = null;
	public MemberPrint(Activity activity,List<ContentValues> data,PrinterSalesTicket mPrinterSalesTicket){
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
			      // Blocks whichever thread constructed this object for one second after any of
			      // the three paths returns.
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
			String type = "会员消费明细单";
			// Centres the title at half the remaining width: 7 CJK chars give 7*24-40 = 128,
			// 412-128 = 284, and 284/2 gives x = 142.
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft(type) / 2f), y, type);
			y = y + 63;
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				mSmartPrinter.WriteData(printX,y,"消费单号"+":" + cv.getAsString("sd_orderid"));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"消费时间"+":" + cv.getAsString("sd_addtime"));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"商品名称:" + cv.getAsString("sd_prodname"));
				y = y + 34;
				// getFormatAmount receives the bare quantity here, as on the other paths.
				mSmartPrinter.WriteData(printX,y,"数量:" + Function.getFormatAmount(cv.getAsDouble("sd_sellamount")) + "   "
				+ "金额(元):" +getFormat( cv.getAsDouble("sd_sellprice")));
				y = y + 34;
				mSmartPrinter.WriteData(printX,y,"");
				y = y + 34;
			}
			y = y + 34;
			y = y + 34;
			String xiexie = "谢谢惠顾";
			// The x position comes from the title's width, not this text's, so the closing line
			// starts at the same x as the title.
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft(type) / 2f), y, xiexie);
			y = y + 34;
			y = y + 34;
			// An empty string measures -40, so the padding is 452 and x = 226.
			mSmartPrinter.WriteData((int) Math.ceil(getPaddingLeft("") / 2f), y, "");
			y = y + 53;
			mSmartPrinter.WriteData(printX,y," ");
			// Converts the pixel height into units of ceil(412/56) = 8. With one row y reaches 462
			// here, which gives ceil(462/8) = 58, passed to SetParams.
			y = (int) Math.ceil(y / Math.ceil(getPrintWidth() / 56f));
			mSmartPrinter.SetParams(printX,printY,56,y,56,0);
			// A DoPrint result of 0 counts as success; any other value returns false.
			isPrin = mSmartPrinter.DoPrint()==0;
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
			String content = "会员消费明细单";
			// The heading and closing line use sendPrintShiftscontert, and fields use label/value
			// calls; the "\n" after the price field separates one row's block from the next.
			mSmartPrinter.sendPrintShiftscontert(content);
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				mSmartPrinter.sendPrintShifts("消费单号:", cv.getAsString("sd_orderid") + "");
				mSmartPrinter.sendPrintShifts("消费时间:", cv.getAsString("sd_addtime"));
				mSmartPrinter.sendPrintShifts("商品名称:", cv.getAsString("sd_prodname") + "");
				mSmartPrinter.sendPrintShifts("数量:", Function.getFormatAmount(cv.getAsDouble("sd_sellamount")) + "   "
				+ "金额(元):" +getFormat( cv.getAsDouble("sd_sellprice")) + "\n");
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
			List<String> record = new ArrayList<>();
			// 组装简单的打印内容
			record.add(DapuPrinter.printText("\n"));
			String content = "客户消费明细单\n\n\n";
			record.add(DapuPrinter.printTitleTop(content));
			for (int i = 0; mPrint != null && i < mPrint.size(); i++) {
				ContentValues cv = mPrint.get(i);
				record.add(DapuPrinter.printText("消费单号:" + cv.getAsString("sd_orderid")
						+ "\n"));
				record.add(DapuPrinter.printText("消费时间:"
						+ cv.getAsString("sd_addtime") + "\n"));
				record.add(DapuPrinter.printText("商品名称:" + cv.getAsString("sd_prodname")
						+ "\n"));
				record.add(DapuPrinter.printText("数量:"
						+ Function.getFormatAmount(cv
								.getAsDouble("sd_sellamount"))
						+ "   "));
				record.add(DapuPrinter.printText("金额(元):"
						+ getFormat( cv.getAsDouble("sd_sellprice")) + "\n\n"));
			}
			content = "谢谢惠顾\n\n\n\n\n";
			record.add(DapuPrinter.printTitle(content));
			// The records go to PrintLooper as cost-record data with module 7. initLooper must
			// register the looper before the static print call.
			PrintLooper loop = new PrintLooper();
			loop.setIsOpenMoneyBox(false);
			loop.setCostRecordData(record.toArray(new String[record.size()]));
			loop.setModule(7);
			PrintLooper.initLooper(loop, true);
			PrintLooper.print();
		}
	}
	
	
	private String getFormat(double d){
		// Casts the activity, so any other activity type throws ClassCastException; the value is
		// rounded by formatDouble, then formatted by getFormatPrice.
		return Function.getFormatPrice(((MemberQueryConsumption)mActivity).formatDouble(d));
	}
	 /**
	  * 预判断获取排版位置
	  * @param content:名称
	  * @return 剩余宽度
	  */
	 private static int getPaddingLeft(String content) {
			// Remaining horizontal space after the estimated text width, which callers halve to
			// centre text.
			return getPrintWidth() - getStringWidth(content);
		}
	    
	    /**
	     * 返回打印纸分辨率
	     * @return 打印宽度
	     */
	    private static int getPrintWidth() {
	            // Fixed paper width in printer dots, used for centring and for the height
	            // conversion.
	            return 412;
	    }
	    
	    /**
		 * @param content
		 *            :需要计算的字符串
		 * @return 返回字符串的长度
		 */
	    public static int getStringWidth(String content) {
	        // Estimates printed width at 12 per non-CJK char and 24 per CJK or full-width char,
	        // minus 40. For example "AB" gives 24-40 = -16, and an empty string gives -40. Each
	        // character is logged.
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
	        return len - 40;
	    }
	    
	    /**
		 * @param c
		 *            :需要判断的字符
		 * @return 中文字符或全角标点时返回true
		 */
	    public static boolean isChinese(char c)
	    {
	      // True for CJK ideographs and the listed punctuation and width-form blocks, so any char
	      // in them is measured at 24 rather than 12.
	      Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
	      return ( (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
	        (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) ||
	        (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
	        (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) ||
	        (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) ||
	        (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ));
	    }
}

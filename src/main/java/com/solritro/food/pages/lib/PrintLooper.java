/*
 * Queues print jobs and runs them one after another on the printer returned by
 * UserAuth.getPrinter(). A caller creates an instance, sets its module code and the matching data
 * through the setters, and adds it with initLooper(loop, true). print() then drains the shared
 * static queue and dispatches each job by module to PrinterSalesTicket calls. The static mPosition
 * doubles as a running flag: -1 means idle, and 0 or more means a drain loop is active. A print()
 * call made while a loop is active returns at once, and the active loop picks up the new jobs.
 * After a job prints, clearData releases its data unless that has been turned off.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.util.Log;

import com.solritro.food.inc.UserAuth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 配置需打印的内容，并在更新的内容完成后同一依次之行打印
 */
public class PrintLooper {

	/**
	 * These codes are compared in print(). MODULE_CASHDATA_SALEORDER has no branch there, so such
	 * a job is dequeued without printing anything.
	 */
	public static final int MODULE_SALEORDER = 1;      //销售小票
	public static final int MODULE_CASHDATA_SALEORDER = 2;    //现金快速下单小票
	public static final int MODULE_SHIFT = 3;          //交班小票
	public static final int MODULE_RECHARGE = 4;       //充值小票
	public static final int MODULE_BANKORDER = 5;      //银行订单
	public static final int MODULE_RECHARGERECORD = 6; //充值记录
	public static final int MODULE_COSTRECORD = 7;     //消费记录
	public static final int MODULE_EXCHANGES = 8;      //兑换记录
	public static final int MODULE_RETURN = 9;         //退货记录

	/**
	 * 打印模式
	 */

	private int mModule;
	public void setModule( int value ) {
		this.mModule = value;
	}
	public int getModule() {
		return mModule;
	}

	/**
	 * Shared FIFO queue of pending jobs, created lazily in initLooper and accessed only inside
	 * that synchronized method.
	 */
	private static List<PrintLooper> mLoopList;
	/**
	 * -1 while idle. print() sets it to 0 on start, each dequeue increments it, and an empty queue
	 * resets it to -1, which ends the loop.
	 */
	private static int mPosition = -1;
	private String mOrderid = "";
	private Boolean isOpenMoneyBox = false;
	/**
	 * Defaults to true. Setting it false keeps the job's data after printing, so the caller can
	 * still use the same objects.
	 */
	private Boolean isClearData = true;
	private ContentValues mSaleOrder;
	private LinkedHashMap<String , ContentValues> mSaleProduct;
	private String[] mShiftOrder;
	private String mLeshuaOrderStr;
	private String mLeshuaMerchant_id;
	private String mLeshuaOrder_id;
	private String[] mRechargeData;
	private String[] mRechargeRecordData;
	private String[] mCostRecordData;
	private String[] mExchangeData;
	private String[] mReturnData;


	private static final String TAG = "PrintLooper";
	private final static Boolean isLog = false;

	public void setOrderid(String mOrderid) {
		this.mOrderid = mOrderid;
	}

	public void setIsOpenMoneyBox(Boolean isOpenMoneyBox){
		this.isOpenMoneyBox = isOpenMoneyBox;
	}

	public void setIsClearData(Boolean isClearData){
		this.isClearData = isClearData;
	}

	/**
	 * 设置在打印时将要用到的数据
	 * @param order
	 * @param products
	 */
	public void setSaleOrder(ContentValues order, LinkedHashMap<String , ContentValues> products){
		// Stores the caller's references directly, so clearData later empties the same
		// ContentValues and map objects the caller passed in.
		this.mSaleOrder = order;
		this.mSaleProduct = products;
	}

	public void setShiftOrder(String[] shift){
		this.mShiftOrder = shift;
	}

	public void setLeshuaOrderStr(String leshuaOrder){
		this.mLeshuaOrderStr = leshuaOrder;
	}
	public void setLeshuaIds(String leposMerchantid, String leposOrderid) {
	    this.mLeshuaMerchant_id = leposMerchantid;
	    this.mLeshuaOrder_id = leposOrderid;
    }

	public void setRecharge(String[] recharge){
		this.mRechargeData = recharge;
	}

	public void setRechargeRecordData(String[] rechargerecord){
		this.mRechargeRecordData = rechargerecord;
	}
	public void setCostRecordData(String[] costRecord){
		this.mCostRecordData = costRecord;
	}
	public void setExchangeData(String[] ExchangeData){
		this.mExchangeData = ExchangeData;
	}
	public void setReturnData(String[] ReturnData){
		this.mReturnData = ReturnData;
	}

	public void clearData(){
		// Both collections are emptied before being dropped, which also empties them for any other
		// holder of the same references.
		if(this.isClearData){
			if(this.mSaleOrder != null){
				this.mSaleOrder.clear();
				this.mSaleOrder = null;
			}
			if(this.mSaleProduct != null){
				this.mSaleProduct.clear();
				this.mSaleProduct = null;
			}
			this.mShiftOrder = null;
			this.mLeshuaOrderStr = null;
			this.mLeshuaMerchant_id = null;
			this.mLeshuaOrder_id = null;
			this.mRechargeData = null;
			this.mRechargeRecordData = null;
			this.mCostRecordData = null;
			this.mExchangeData = null;
			this.mReturnData = null;
		}

	}

	//打印交班单
	private static void printShift_blue(PrinterSalesTicket mPrinterSalesTicket, String[] shift){
		// Each string is sent in order, one send call per element. A half cut follows only on
		// printers that report cutting support; a null or empty array prints nothing.
		if(mPrinterSalesTicket != null && shift != null && shift.length > 0){
			for(int n=0; n<shift.length; n++){
				mPrinterSalesTicket.send(shift[n]);
			}
			if(mPrinterSalesTicket.isCutPrinter())
				mPrinterSalesTicket.sendKnifeHalf();
		}
	}

	//打印充值小票
	private static void printRecharge_blue(PrinterSalesTicket mPrinterSalesTicket, Boolean isOpenMoneyBox, String[] recharge){
		if(mPrinterSalesTicket != null && recharge != null && recharge.length > 0){
			// The money box opens once per job, before any text is sent.
			if(isOpenMoneyBox)
				mPrinterSalesTicket.operMoneyBox();
			for(int n=0; n<recharge.length; n++){
				mPrinterSalesTicket.send(recharge[n]);
			}
			if(mPrinterSalesTicket.isCutPrinter())
				mPrinterSalesTicket.sendKnifeHalf();
		}
	}
	//打印充值记录
	private static void printRechargeRecord_blue(PrinterSalesTicket mPrinterSalesTicket, String[] rechargeRecord){
		if(mPrinterSalesTicket != null && rechargeRecord != null && rechargeRecord.length > 0){
			for(int n=0; n<rechargeRecord.length; n++){
				mPrinterSalesTicket.send(rechargeRecord[n]);
			}
			if(mPrinterSalesTicket.isCutPrinter())
				mPrinterSalesTicket.sendKnifeHalf();
		}
	}
	//打印消费记录
	private static void printCostRecord_blue(PrinterSalesTicket mPrinterSalesTicket, String[] costRecord){
		if(mPrinterSalesTicket != null && costRecord != null && costRecord.length > 0){
			for(int n=0; n<costRecord.length; n++){
				mPrinterSalesTicket.send(costRecord[n]);
			}
			if(mPrinterSalesTicket.isCutPrinter())
				mPrinterSalesTicket.sendKnifeHalf();
		}
	}
	
	//打印兑换小票
	private static void printExchange_blue(PrinterSalesTicket mPrinterSalesTicket, Boolean isOpenMoneyBox, String[] exchange){
		if(mPrinterSalesTicket != null && exchange != null && exchange.length > 0){
			if(isOpenMoneyBox)
				mPrinterSalesTicket.operMoneyBox();
			
			// Prints two identical copies, each ended by its own half cut when supported, while
			// the money box opens only once before both. A 3-line array gives 6 send calls.
			for (int i = 0; i < 2; i++) {
                for(int n=0; n<exchange.length; n++){
                    mPrinterSalesTicket.send(exchange[n]);
                }
                if(mPrinterSalesTicket.isCutPrinter())
                    mPrinterSalesTicket.sendKnifeHalf();
            }
		}
	}
	
	//打印退货小票
	private static void printReturn_blue(PrinterSalesTicket mPrinterSalesTicket, Boolean isOpenMoneyBox, String[] returns){
		if(mPrinterSalesTicket != null && returns != null && returns.length > 0){
			if(isOpenMoneyBox)
				mPrinterSalesTicket.operMoneyBox();
			
			// Uses the same two-copy pattern as the exchange ticket.
			for (int i = 0; i < 2; i++) {
                for(int n=0; n<returns.length; n++){
                    mPrinterSalesTicket.send(returns[n]);
                }
                if(mPrinterSalesTicket.isCutPrinter())
                    mPrinterSalesTicket.sendKnifeHalf();
            }
		}
	}

	/**添加打印任务，或取出队列中的下一个打印任务**/
	synchronized public static PrintLooper initLooper(PrintLooper loop, Boolean isAdd) {
		// Synchronized on the class so that adding to and removing from the shared list cannot
		// interleave.
		if(mLoopList == null){
			mLoopList = new ArrayList<PrintLooper>();
		}
		if(isAdd){
			mLoopList.add(loop);
		}else{
			// On dequeue, a negative position or an empty queue resets the position to -1 and
			// returns the passed loop (null from print()), which is how print() knows to stop.
			if(mPosition < 0||mLoopList.size()<=0){
				mPosition = -1;
			}else{
				// Takes the oldest job, so jobs print in the order they were added.
				loop = mLoopList.get(0);
				mLoopList.remove(0);
				mPosition ++;
			}
		}
		return loop;
	}

	public static void print() {
		// Starts a drain loop only when idle; otherwise the active loop will reach newly queued
		// jobs.
		if(mPosition < 0){
			// Moving from -1 to 0 marks the looper busy before the first dequeue, because
			// initLooper refuses to dequeue while the position is negative. With jobs A and B
			// queued, the position goes to 1 after A and 2 after B. The empty queue then sets it
			// to -1 and returns null, which breaks the loop.
			mPosition ++;
			while(mPosition >= 0){
				logE(TAG, "print mPosition = "+mPosition);
				PrintLooper loop = initLooper(null , false);
				if(loop != null){
				    PrinterSalesTicket mPrinterSalesTicket = UserAuth.getPrinter() ;
					// When no printer is available or it is not open, the dequeued job is dropped
					// without printing and without clearData.
					if( mPrinterSalesTicket != null && mPrinterSalesTicket.isOpenPrinter()){
						if(loop.getModule() == MODULE_SALEORDER){
							// The order id is set on the printer before sendPrint, which receives
							// the money box flag, the order and the product map.
							mPrinterSalesTicket.setOrderid(loop.mOrderid);
							mPrinterSalesTicket.sendPrint(loop.isOpenMoneyBox, loop.mSaleOrder, loop.mSaleProduct);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_BANKORDER){
							mPrinterSalesTicket.setLeshuaIds(loop.mLeshuaMerchant_id, loop.mLeshuaOrder_id);
							mPrinterSalesTicket.printLeshuaOrder(loop.mLeshuaOrderStr);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_RECHARGE){
							printRecharge_blue(mPrinterSalesTicket, loop.isOpenMoneyBox, loop.mRechargeData);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_RECHARGERECORD){
							printRechargeRecord_blue(mPrinterSalesTicket, loop.mRechargeRecordData);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_COSTRECORD){
							printCostRecord_blue(mPrinterSalesTicket, loop.mCostRecordData);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_EXCHANGES){
							printExchange_blue(mPrinterSalesTicket, loop.isOpenMoneyBox, loop.mExchangeData);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_RETURN){
							printReturn_blue(mPrinterSalesTicket, loop.isOpenMoneyBox, loop.mReturnData);
							loop.clearData();
						}
						else if(loop.getModule() == MODULE_SHIFT){
							printShift_blue(mPrinterSalesTicket, loop.mShiftOrder);
							loop.clearData();
						}
						try {
						    // A 50 ms pause between jobs, taken only after a job ran on an open
						    // printer.
						    Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
					}
				}else{
					// Null means the queue was empty and the position is already back to -1.
					break;
				}
			}
		}
	}

	private static void logE( String TAG, String msg ) {
		// isLog is a constant false, so nothing is logged.
		if (isLog)
			Log.e(TAG, msg);
	}
}

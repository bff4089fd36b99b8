/*
 * Drives one of two USB receipt printer handles through a single set of calls and lays out sale,
 * shift and bank-card receipts for them. The constructor picks the handle from the port type and
 * model name. Every later method checks which handle is non-null, and usually whether its port is
 * open, before forwarding to it, so calls with no recognised printer fall through without
 * printing. The gp handle takes content through AddText and AddBitmap, and its output is started
 * by DoPrint. The hj handle writes each piece at once, usually followed by feed and reset calls.
 * Sale receipts from sendPrint and the shift slips go only to the hj handle, which is static and
 * so shared by every instance.
 */
package com.solritro.food.pages.lib;

import ObmeRio.PRTAndroidPrint;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DoubleMethod;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.LSLog;
import com.solritro.food.libs.ValidData;
import com.solritro.food.pages.sql.ProductSellOrder;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartPrinter {
    private GP3120TL gp_printer;
    private DapuPrinter dp_printer;
    /**
     * Static, so all SmartPrinter instances share it: constructing any instance sets it to null,
     * and closeSmartPrinter on any instance closes it for the others.
     */
    private static PRTAndroidPrint hj_printer;

    private static final String TAG = "SmartPrinter";
    /**
     * Last open state read from the gp or hj handle by OpenPort or IsOpen; it is not updated
     * anywhere else.
     */
    private boolean bPrinterStatus;
    private Context context;

    /**
     * Printed only as the merchant-name line of the bank-card receipt; stays empty until
     * SetStoreName is called.
     */
    private String strStoreName = "";//商店名称
    /**
     * Boxed flag that every exit of sendPrint sets to true; callers can clear it through
     * setIsPrintFinish before a print and poll getIsPrintFinish afterwards.
     */
    private Boolean isPrintFinish = false;//打印是否完成

    /**
     * A handle is created only for the port type "USB" with one of four model names; port types
     * are compared case-sensitively. Any other combination leaves every handle null, and each
     * method then takes its no-printer path.
     */
    public SmartPrinter(Context context, String strPortType, String strPrinterName) {//获取打印机句柄(类型、参数等)
        this.context = context;
        bPrinterStatus = false;
        gp_printer = null;
        hj_printer = null;
        dp_printer = null;
        Log.e(TAG, "54--Line" + strPortType + strPrinterName);
        if (strPortType.equals("Bluetooth")) {

        } else if (strPortType.equals("USB")) {
            // Model names are matched ignoring case, so "GP3120TL" and "gp3120tl" both select the
            // gp handle.
            if (strPrinterName.equalsIgnoreCase("gp3120tl") ||
                    strPrinterName.equalsIgnoreCase("gp3120tn")) {
                gp_printer = new GP3120TL(context);
            } else if (strPrinterName.equalsIgnoreCase("pos58a printer") ||
                    strPrinterName.equalsIgnoreCase("lgp-58ii")) {
                Log.e(TAG, "64==========pos58a printer  lgp-58ii");
                hj_printer = new PRTAndroidPrint(context, strPortType, strPrinterName);
            }
        } else if (strPortType.equals("WiFi")) {

        }
    }

    /**
     * The open result is stored in bPrinterStatus, but the method returns true in every case, so
     * callers must check IsOpen() to learn whether the port really opened.
     */
    public boolean OpenPort() {
        if (gp_printer != null) {
            bPrinterStatus = gp_printer.OpenPort("");
        } else if (hj_printer != null) {
            bPrinterStatus = hj_printer.OpenPort("");
        }

        return true;
    }

    /**
     * Label geometry is forwarded only to the gp handle; the hj handle ignores it. Returns true
     * whatever happens.
     */
    public boolean SetParams(int StartX, int StartY, int Size_Width, int Size_Height,
                             int Gap_Width, int Gap_Height) {
        if (gp_printer != null) {
            gp_printer.SetParams(StartX, StartY,
                    Size_Width, Size_Height, Gap_Width, Gap_Height);
        } else if (hj_printer != null) {
        }
        return true;
    }

    /**
     * The USB vendor and product ids go only to the gp handle; returns true in every case.
     */
    public boolean InitDevice(int vendor_id, int product_id) {
        if (gp_printer != null) {
            gp_printer.InitDevice(vendor_id, product_id);
        } else if (hj_printer != null) {
        }
        return true;
    }

    public boolean SetStoreName(String storeName) {
        strStoreName = storeName;
        return true;
    }

    /**
     * Asks the active handle for its live state and also refreshes bPrinterStatus from it; returns
     * false when no handle exists.
     */
    public boolean IsOpen() {
        boolean rst = false;
        if (gp_printer != null) {
            bPrinterStatus = gp_printer.IsOpen();
            rst = bPrinterStatus;
        } else if (hj_printer != null) {
            bPrinterStatus = hj_printer.IsOpen();
            rst = bPrinterStatus;
        } else if (dp_printer != null) {
            Log.e(TAG, "IsOpen→→→→→→→→");
            rst = bPrinterStatus;
        }
        return rst;
    }

    /**
     * 打开钱箱
     *
     * @return true 仅当GP打印机打开钱箱成功
     */
    public boolean OpenMoneyBox() {
        // Success is reported only on the gp path, where a driver result of 0 means the drawer
        // command succeeded.
        if (gp_printer != null) {
            int ret = gp_printer.OpenMoneyBox();
            return ret == 0;
        } else if (hj_printer != null) {


            // The raw command bytes are written without any result check, so this path falls
            // through and returns false.
            byte[] cmd = {0x1b, 0x70, 1, 0x10, 10};
            hj_printer.WriteData(cmd, cmd.length);
        }
        return false;
    }

    /**
     * Places the text at (pos_X, pos_Y) through gp_printer.AddText only when the gp port is open;
     * the result is 0 in every case.
     */
    public int WriteData(int pos_X, int pos_Y, String Data) {

        if (gp_printer != null && gp_printer.IsOpen()) {
            gp_printer.AddText(Data, pos_X, pos_Y);

        } else if (hj_printer != null) {
            if (hj_printer.IsOpen()) {

            }
        }

        return 0;
    }

    /**
     * Data is a Base64-encoded image. The gp handle receives the encoded string as-is, while the
     * hj handle decodes it and prints the bitmap at once.
     */
    public int WriteBmp(int pos_X, int pos_Y, String Data) {

        if (gp_printer != null && gp_printer.IsOpen()) {
            gp_printer.AddBitmap(Data, pos_X, pos_Y);

        } else if (hj_printer != null) {
            if (hj_printer.IsOpen()) {
                // Base64.decode throws IllegalArgumentException on malformed input, and that
                // exception is not caught here.
                byte[] bmppic = Base64.decode(Data, Base64.DEFAULT);
                Bitmap mbmp = BitmapFactory.decodeByteArray(bmppic, 0, bmppic.length);
                hj_printer.PRTPrintBitmap(mbmp, 5);
            }
        }

        return 0;
    }

    /**
     * Sends raw bytes; only the first intDataLength bytes are meant for the hj handle, while the
     * gp handle is given the whole array as text.
     */
    public int WriteData(byte[] Data, int intDataLength) {
        if (gp_printer != null && gp_printer.IsOpen()) {
            // new String(byte[]) decodes with the platform default charset, so the bytes must
            // already be in that encoding for the gp text to read correctly.
            String strPrintData = new String(Data);
            gp_printer.AddText(strPrintData);

        } else if (hj_printer != null && hj_printer.IsOpen()) {
            hj_printer.WriteData(Data, intDataLength);
            // Each hj write is followed by a feed and a reset, so consecutive calls print as
            // separate blocks.
            hj_printer.PRTFeedLines(50);
            hj_printer.PRTReset();
        }

        return 0;
    }

    /**
     * 带打印类型
     *
     * @param Data          打印数据
     * @param intDataLength 数据长度
     * @param intDataType   0-文本类型  1-位图类型  2持卡人存根  3商户存根
     * @return
     */
    public int WriteData(byte[] Data, int intDataLength, int intDataType) {

        // Types 0 and 1 print directly; types 2 and 3 treat Data as a JSON transaction and print a
        // bank-card receipt; any other value prints nothing. The result is 0 in every case.
        if (intDataType == 0) {
            return WriteData(Data, intDataLength);
        } else if (intDataType == 1) {

            if (gp_printer != null && gp_printer.IsOpen()) {
                String strPrintData = new String(Data);
                gp_printer.AddBitmap(strPrintData);

            } else if (hj_printer != null && hj_printer.IsOpen()) {
                // Unlike WriteBmp, these bytes are the encoded image file itself, not Base64 text.
                Bitmap print_bitmap = BitmapFactory.decodeByteArray(Data, 0, intDataLength);
                hj_printer.PRTPrintBitmap(print_bitmap, 5);
            }
        } else if (intDataType == 2 || intDataType == 3) {
            // The boolean result of PrintLeshuaBank is discarded, so a failed receipt still
            // returns 0.
            PrintLeshuaBank(Data, intDataType == 2 ? "持卡人存根" : "商户存根");
        }

        return 0;
    }

    /**
     * For the gp handle this starts output of the content added through AddText and AddBitmap; the
     * other handles do nothing here.
     */
    public int DoPrint() {
        if (gp_printer != null && gp_printer.IsOpen()) {
            gp_printer.DoPrint();

        } else if (hj_printer != null && hj_printer.IsOpen()) {
        } else if (dp_printer != null) {

        }

        return 0;
    }

    /**
     * Same as DoPrint() but passes a copy count to the gp handle.
     */
    public int DoPrint(int nCopy) {
        if (gp_printer != null && gp_printer.IsOpen()) {
            gp_printer.DoPrint(nCopy);
        } else if (hj_printer != null) {
            if (hj_printer.IsOpen()) {
            }

        }

        return 0;
    }

    /**
     * Prints an already decoded Bitmap, only on the hj handle.
     */
    public int WriteData(Bitmap print_bitmap) {
        if (gp_printer != null && gp_printer.IsOpen()) {

        } else if (hj_printer != null && hj_printer.IsOpen()) {
            hj_printer.PRTPrintBitmap(print_bitmap, 5);
        }

        return 0;
    }

    /**
     * 重置渲染的打印Data,数据渲染时使用
     */
    public int resetData() {
        // Returns the gp driver's result, or -1 when there is no open gp handle.
        int rst = -1;
        if (gp_printer != null && gp_printer.IsOpen()) {
            rst = gp_printer.resetData();
        }
        return rst;
    }

    /**
     * 打印乐刷银行卡小票，第一行为“商户名：”
     */
    private boolean PrintLeshuaBank(byte[] Data, String strRemark) {
        // Builds one label line per field from the JSON object under "mesg" and sends each line to
        // whichever handle is open. On the hj handle every line is GBK-encoded, written, fed and
        // reset. A JSONException stops printing mid-receipt, leaves the lines already sent on
        // paper, and still returns true. Only an encoding failure returns false.
        try {
            String jsonText = new String(Data);
            JSONObject json = new JSONObject(jsonText);
            // Every field read below uses getString, so a missing key throws JSONException and
            // ends the receipt at that point.
            JSONObject data = json.getJSONObject("mesg");

            String strLine = new StringBuilder("商户名：").append(strStoreName).toString();
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strLine);
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                // GBK bytes are needed because the hj handle takes raw bytes, and the labels
                // contain Chinese text.
                byte[] cctvalue_gbk = strLine.getBytes("GBK");
                // Only the merchant-name and amount lines get a PRTFormatString call; every other
                // line is written with the state left by the preceding PRTReset.
                hj_printer.PRTSetLineSpace(100);
                hj_printer.PRTFormatString(false, true, false, false, false);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            // The same StringBuffer is cleared with delete(0, length) before each new label, so
            // the lines never carry text from the line before.
            StringBuffer strBuffer = new StringBuffer("机具号：");
            strBuffer.append(data.getString("pinpad_id"));
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("银  行：");
            strBuffer.append(data.getString("F_card_bank"));
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            StringBuffer strCardNo = new StringBuffer(data.getString("card_id"));
            // Characters at indices 6 to 11 are masked. For example "6222021234567890" becomes
            // "622202******7890". card_id needs at least 12 characters, or StringBuffer.replace
            // throws StringIndexOutOfBoundsException, which is not caught here.
            strCardNo.replace(6, 12, "******");
            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("卡  号：");
            strBuffer.append(strCardNo);
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }


            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("流水号：");
            strBuffer.append(data.getString("transaction_id"));
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("参考号：");
            strBuffer.append(data.getString("reference_number"));
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("交易时间：");
            strBuffer.append(data.getString("trade_date"));
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            //交易金额：
            // 金额以分为单位，除以100换算成元
            StringBuffer strAmount = new StringBuffer(data.getString("amount"));
            // p stays 0 when ValidData.validPrice rejects the string, so the line then shows
            // "0.00".
            double p = 0;
            if (ValidData.validPrice(strAmount.toString())) {
                // Example: amount "1234" gives 1234 / 100 = 12.34, and DecimalFormat("0.00")
                // prints "12.34"; "5" gives 0.05.
                p = Double.valueOf(strAmount.toString()) / 100;
            }
            StringBuffer strAmount1 = new StringBuffer(new DecimalFormat("0.00").format(p));

            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("交易金额：");
            strBuffer.append(strAmount1);
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.PRTFormatString(false, true, false, false, false);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            strBuffer.delete(0, strBuffer.length());
            strBuffer.append("备  注：");
            strBuffer.append(strRemark);
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(strBuffer.toString());
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = strBuffer.toString().getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            String signatureLabel = "持卡人签名：";
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddText(signatureLabel);
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] cctvalue_gbk = signatureLabel.getBytes("GBK");
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }

            // 签名图片为Base64编码
            String strSign = data.getString("card_holder_sign");
            // The gp handle gets the Base64 signature string with a value of 140; the hj handle
            // decodes it to a Bitmap and prints it.
            if (gp_printer != null && gp_printer.IsOpen()) {
                gp_printer.AddBitmap(strSign, 140);
            } else if (hj_printer != null && hj_printer.IsOpen()) {
                byte[] bmppic = Base64.decode(strSign, Base64.DEFAULT);
                Bitmap mbmp = BitmapFactory.decodeByteArray(bmppic, 0, bmppic.length);
                hj_printer.PRTPrintBitmap(mbmp, 1);
                hj_printer.PRTFeedLines(50);
                hj_printer.PRTReset();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 打印文件
     *
     * @param FilePath 文件路径
     * @return false  GP打印机打印文件失败
     */
    public boolean PrintFile(String FilePath) {
        // Returns false only when the gp driver gives a non-zero result; with an hj handle or no
        // handle the result is true.
        if (gp_printer != null && gp_printer.IsOpen()) {
            int ret = gp_printer.PrintFile(FilePath);
            return ret == 0;
        } else if (hj_printer != null) {
            if (hj_printer.IsOpen()) {
            }
        }

        return true;
    }

    /**
     * 获得当前打印机的类型
     *
     * @return true 当前使用的是合结
     */
    public boolean isHejie() {
        // Because hj_printer is static, this reports whether any instance currently holds an hj
        // handle, not only this one.
        if (hj_printer != null)
            return true;
        return false;
    }


    //===========================以下为打印销售小票===========================
    private static final String printCodePage = "gb2312";//打印编码格式
    /**
     * Line-space and feed constants shared by the sale and shift receipts below.
     */
    private static final int printLineSpace_Happy = 40;//打印行间距
    private static final int printFeed_O = 20;//输出空白行数
    private static final int printFeed_20 = 20;
    private static final int printFeed_40 = 40;
    private static final int printFeed_50 = 50;

    /**
     * Purpose : 打印换班小票
     */
    public Boolean sendPrintShifts(String name, String number) {

        // Uses hj_printer without a null check, so it needs an hj handle (isHejie() true) or it
        // throws NullPointerException. Encoding errors are swallowed, and the result is true in
        // every case.
        try {
            hj_printer.PRTReset();
            // The same code page is assigned to Language and used to encode each string, so the
            // bytes sent match the setting given to the handle.
            hj_printer.Language = printCodePage;
            String shifts = name + number;
            byte[] cctvalue_gbk = shifts.getBytes(printCodePage);
            hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
            hj_printer.PRTSetLineSpace(printLineSpace_Happy);
            hj_printer.PRTFeedLines(35);
        } catch (UnsupportedEncodingException e) {
        }
        return true;
    }

    /**
     * Prints one centered line using getPrintAlignCenterText. It has the same hj-only precondition
     * as sendPrintShifts and also returns true in every case.
     */
    public Boolean sendPrintShiftscontert(String type) {

        try {
            hj_printer.PRTReset();
            hj_printer.Language = printCodePage;
            String shifts1 = getPrintAlignCenterText(type);
            byte[] cctvalue_gbk = shifts1.getBytes(printCodePage);
            hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
            hj_printer.PRTSetLineSpace(printLineSpace_Happy);
            hj_printer.PRTFeedLines(printFeed_50);
        } catch (UnsupportedEncodingException e) {
        }
        return true;
    }

    // isOpenMoneyBox    是否打开钱箱
    public Boolean sendPrint(Boolean isOpenMoneyBox, ContentValues orders, LinkedHashMap<String, ContentValues> products) {
        // Empty or missing order or product data aborts before touching the printer, but still
        // marks printing as finished.
        if (orders == null || orders.size() == 0 || products == null || products.size() == 0) {
            isPrintFinish = true;
            return false;
        }

        // Only the hj handle can print sale receipts; the gp path falls through to the final
        // return false.
        if (hj_printer != null) {
            if (!hj_printer.IsOpen()) {
                isPrintFinish = true;
                return false;
            }

            try {
                hj_printer.PRTReset();

                hj_printer.Language = printCodePage;
                // Counts the blocks sent to the printer, one per feed step; it sets how long the
                // method waits at the end.
                int printFeedCount = 0;

                //1.是否开钱箱
                if (isOpenMoneyBox) {
                    // The raw command bytes are sent first, so the drawer command reaches the
                    // printer before any receipt text.
                    byte[] cmd = {0x1b, 0x70, 1, 0x10, 10};
                    hj_printer.WriteData(cmd, cmd.length);
                    hj_printer.PRTFeedLines(printFeed_20);
                    hj_printer.PRTReset();

                    printFeedCount++;
                }

                //2.店面名称、订单号、店员名、订单日期
                String shop = orders.getAsString("storename");        // storename
                String contact = orders.getAsString("contact");
                String orderid = orders.getAsString("orderid");
                String orderlistno = "";
                // orderlistno starts with its own newline, so when the key is absent the header
                // below begins directly with the order-number line.
                if (orders.containsKey("orderlistno")) {
                    orderlistno = "\n序号：" + orders.getAsInteger("orderlistno");
                }

                String paytime;
                // When the order has no paytime, the current time from Function.getDateTime(0,
                // null) is printed instead.
                if (orders.containsKey("paytime")) {
                    paytime = orders.getAsString("paytime");
                } else {
                    paytime = Function.getDateTime(0, null);
                }

                // DapuPrinter.printTitle lays out the store name. It is written alone and then
                // fed, and the two increments count both the write and the feed.
                byte[] cctvalue_gbk = DapuPrinter.printTitle(shop).getBytes(printCodePage);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                printFeedCount++;
                hj_printer.PRTFeedLines(printFeed_50);
                printFeedCount++;
                hj_printer.PRTReset();

                // Sequence number, order id, staff name and time go out as one gb2312-encoded
                // block.
                cctvalue_gbk = (orderlistno + "\n单号：" + orderid + "\n员工：" + contact + "\n时间：" + paytime).getBytes(printCodePage);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);

                hj_printer.PRTSetLineSpace(printLineSpace_Happy);
                hj_printer.PRTFeedLines(25);
                printFeedCount++;
                hj_printer.PRTReset();

                //3.商品相关信息(商品名称、条码、单价、数量(重量)、金额、商品折扣、做法等)
                String items = "\n商品          数量    金额(元)";
                cctvalue_gbk = items.getBytes(printCodePage);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(printFeed_O);
                printFeedCount++;

                // memdiscount is read before the product loop but printed only in the member
                // section near the end.
                double memDisc = orders.getAsDouble("memdiscount");

                // 商品
                // pd_prodname		商品名称
                // pd_prodcode		商品编码
                // pd_material		做法
                // pd_amount		商品数量   、对于称重商品为重量
                // pd_sellprice		商品零售价
                // pd_discount		折扣(商品独立折扣 )
                boolean isWhole = orders.getAsInteger("ordertype") == ProductSellOrder.VALUE_ORDERTYPE_WHOLE;//是否批发
                // Collects every product's lines so that the whole list is sent in one write after
                // the loop.
                StringBuffer strbuffer = new StringBuffer();
                // LinkedHashMap keeps insertion order, so products print in the order they were
                // put into the map.
                String[] keys = products.keySet().toArray(new String[products.size()]);

                for (int i = 0; i < keys.length; i++) {
                    ContentValues product = products.get(keys[i]);
                    String prodname = product.getAsString("pd_prodname");
                    String prodcode = product.getAsString("pd_prodcode");//条码长度大于13位时截取前9个字符
                    // Over-long codes are cut by codeHandle and then padded by
                    // DapuPrinter.getProdcodePrintStr, so the amount and price columns that follow
                    // start at a fixed position.
                    prodcode = DapuPrinter.getProdcodePrintStr(("" + codeHandle(prodcode)).trim());
                    double sellamount = product.getAsDouble("pd_amount");//数量
                    String sellAmount = DapuPrinter.getAmountPrintStr(prodcode, Function.getFormatAmount(sellamount));//数量

                    double sellprice = product.getAsDouble("pd_sellprice");
                    double authDiscount = 1;
                    if (product.containsKey("authdiscount")) {
                        authDiscount = product.getAsDouble("authdiscount");
                    }
                    double discount = product.getAsDouble("pd_discount");//小数型
                    // The item discount pd_discount is combined with the optional per-item
                    // authdiscount, which defaults to 1 when absent.
                    discount = DoubleMethod.mul(discount, authDiscount);
                    double wholeprice = product.getAsDouble("pd_wholeprice");//小数型
                    double payprice;
                    // Wholesale orders print pd_wholeprice as the unit price and ignore both
                    // discounts; retail orders use the sell price combined with the discount.
                    if (isWhole) {
                        payprice = wholeprice;
                    } else {
                        payprice = DoubleMethod.mul(sellprice, discount);//单价=卖价*折扣
                    }
                    // An optional preparation fee is added to the unit price before it is
                    // multiplied by the quantity, so the fee counts once per unit.
                    if (product.containsKey("pd_materialfee")) {
                        payprice = DoubleMethod.add(payprice, product.getAsDouble("pd_materialfee"));
                    }
                    String materials = "";
                    if (product.containsKey("pd_material")) {
                        String materialStr = product.getAsString("pd_material");
                        if (materialStr != null && !materialStr.equals("")) {
                            try {
                                // pd_material is a JSON array. Each element adds one line with the
                                // preparation name and its amount, each starting with "\n " so it
                                // appears indented under the product.
                                JSONArray jsonArr = new JSONArray(materialStr);
                                JSONObject jsonObj;
                                String materialname;
                                double materialamount;
                                for (int m = 0; m < jsonArr.length(); m++) {
                                    jsonObj = jsonArr.getJSONObject(m);
                                    materialname = jsonObj.getString("md_materialname");
                                    materials += "\n " + DapuPrinter.getProdcodePrintStr(materialname.toString().trim());
                                    materialamount = jsonObj.getDouble("md_amount");
                                    materials += DapuPrinter.getAmountPrintStr(" " + materialname, Function.getFormatAmount(materialamount));

                                }
                            } catch (JSONException e) {
                                // On malformed material JSON, the lines built before the error are
                                // kept and the product still prints.
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        //金额
                        String priceStr = new DecimalFormat("0.00").format(payprice * sellamount);
                        priceStr = DapuPrinter.getPricePrintStr(prodcode, sellAmount, priceStr);
                        strbuffer.append("\n")
                                .append(prodname).append("\n")
                                .append(prodcode)
                                .append(sellAmount)
                                .append(priceStr)
                                .append(materials).append("\n");
                    } catch (IllegalArgumentException iae) {
                        // A product whose line cannot be built is skipped, and the rest of the
                        // receipt continues.
                        continue;
                    }
                }
                // The product block uses a tighter line space of 10, unlike the 40 used for the
                // other text blocks.
                hj_printer.PRTReset();
                cctvalue_gbk = strbuffer.toString().getBytes(printCodePage);
                hj_printer.PRTSetLineSpace(10);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(printFeed_40);
                printFeedCount++;


                //4.订单相关信息(总数量、订单金额、整单折扣、抹零、现金、找零、收款方式、积分兑换;会员相关:会员名称、会员折扣、会员余额等)
                double orderprice = orders.getAsDouble("payprice");//实付金额
                double fraction = orders.getAsDouble("fraction");//抹零
                double bankfee = orders.getAsDouble("yhkPrice");//银行卡、会员储值卡
                double scorefee = orders.getAsDouble("dhPrice");//积分兑换
                double xjfee = orders.getAsDouble("xjPrice");//现金

                // balancePrice and couponPrice are optional and default to 0, which keeps their
                // lines off the receipt.
                double balancefee;//会员储值卡消费
                if (orders.containsKey("balancePrice")) {
                    balancefee = orders.getAsDouble("balancePrice");//储值
                } else {
                    balancefee = 0;
                }

                double couponfee;//卡券消费
                if (orders.containsKey("couponPrice")) {
                    couponfee = orders.getAsDouble("couponPrice");//卡券
                } else {
                    couponfee = 0;
                }

                // A missing cardno becomes "null" when concatenated, and replace turns that into
                // an empty string, so member is empty whenever there is no card.
                String member = ("" + orders.getAsString("cardno")).replace("null", "");//会员号
                String total = "总数量：" + Function.getFormatAmount(orders.getAsDouble("sellamount"));//数量
                total += "\n订单金额(元)：" + new DecimalFormat("0.00").format(orderprice);//实付(优惠)金额
                // The order discount line appears only when authdiscount is present in the order.
                if (orders.containsKey("authdiscount")) {
                    double orderdiscount = orders.getAsDouble("authdiscount");//订单折扣
                    total += "\n整单折扣：" + new DecimalFormat("0.00").format(orderdiscount);//整单折扣
                }
                total += "\n抹零(元)：" + new DecimalFormat("0.00").format(fraction);//抹零
                // With cash paid, paytype 4 prints xjPrice as the cash amount. Every other paytype
                // prints getprice, the amount tendered, followed by the change in fracPrice.
                if (xjfee > 0) {
                    double getprice = orders.getAsDouble("getprice");
                    double fracPrice = orders.getAsDouble("fracPrice");
                    if (orders.getAsInteger("paytype") == 4) {
                        total += "\n现金(元)：" + new DecimalFormat("0.00").format(xjfee);//现金
                    } else {
                        total += "\n现金(元)：" + new DecimalFormat("0.00").format(getprice);//现金
                    }
                    total += "\n找零(元)：" + new DecimalFormat("0.00").format(fracPrice);//找零
                }
                // The same yhkPrice value is labelled as stored-value card for paytype 2 and as
                // bank card for paytypes 3, 4 and 5; for any other paytype it is not printed.
                if (bankfee > 0) {
                    if (orders.getAsInteger("paytype") == 2) {
                        total += "\n会员储值卡消费(元)：" + new DecimalFormat("0.00").format(bankfee);//会员卡
                    } else if (orders.getAsInteger("paytype") == 3 || orders.getAsInteger("paytype") == 5 || orders.getAsInteger("paytype") == 4) {
                        total += "\n银行卡(元)：" + new DecimalFormat("0.00").format(bankfee);//银行卡
                    }
                }
                // paytype 2 has printed its stored-value charge as the bank-fee field above
                if (balancefee > 0 && orders.getAsInteger("paytype") != 2) {
                    total += "\n会员储值卡消费(元)：" + new DecimalFormat("0.00").format(balancefee);//储值
                }
                if (couponfee > 0) {
                    total += "\n卡券消费(元)：" + new DecimalFormat("0.00").format(couponfee);//卡券
                }
                // Paytypes 6 to 9 each add one line with the whole paid amount under that payment
                // method's label; other paytypes add nothing here.
                if (orders.getAsInteger("paytype") == 6) {
                    total += "\n微信付款码(元)：" + new DecimalFormat("0.00").format(orderprice);//微信付款码
                } else if (orders.getAsInteger("paytype") == 8) {
                    total += "\n微信扫码付(元)：" + new DecimalFormat("0.00").format(orderprice);//微信扫码
                } else if (orders.getAsInteger("paytype") == 7) {
                    total += "\n支付宝付款码(元)：" + new DecimalFormat("0.00").format(orderprice);//支付宝付款码
                } else if (orders.getAsInteger("paytype") == 9) {
                    total += "\n支付宝扫码付(元)：" + new DecimalFormat("0.00").format(orderprice);//支付宝扫码
                }
                if (scorefee > 0) {
                    total += "\n积分兑换(元)：" + new DecimalFormat("0.00").format(scorefee);//积分兑换
                }
                // Member name, pre-discount amount and balance are each optional; the member
                // discount line always prints once a card number exists.
                if (!member.equals("")) {
                    //cardno为空时会返回null字符串，不能直接判断为空
                    if (orders.containsKey("member")) {
                        total += "\n会员：" + orders.getAsString("member");//会员名
                    }
                    if (orders.containsKey("noMemDiscPrice")) {
                        total += "\n会员折前金额：" + new DecimalFormat("0.00").format(orders.getAsDouble("noMemDiscPrice"));//会员折前金额
                    }
                    total += "\n会员折扣：" + new DecimalFormat("0.00").format(memDisc);//会员折扣
                    if (orders.containsKey("validBalance")) {
                        total += "\n会员余额：" + new DecimalFormat("0.00").format(orders.getAsDouble("validBalance"));
                    }
                }

                // All totals and payment lines are sent as one block.
                hj_printer.PRTReset();
                cctvalue_gbk = total.getBytes(printCodePage);
                hj_printer.PRTSetLineSpace(printLineSpace_Happy);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTFeedLines(printFeed_50);
                printFeedCount++;

                //5.打印店面地址、联系电话
                String mobile = "" + orders.getAsString("mobile");        // mobile
                String phone = "" + orders.getAsString("phone");        // phone
                String address = "" + orders.getAsString("address");    // address
                hj_printer.PRTReset();
                // The mobile number is used only when phone is an empty string.
                cctvalue_gbk = ("\n电话：" + (phone.equals("") ? mobile : phone) + "\n地址：" + address + "\n").getBytes(printCodePage);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTSetLineSpace(printLineSpace_Happy);
                hj_printer.PRTFeedLines(printFeed_20);
                printFeedCount++;

                //6.结束语
                hj_printer.PRTReset();
                // Closing text is centered by padding it with spaces, and a long feed of 150
                // follows it.
                cctvalue_gbk = (getPrintAlignCenterText("谢谢惠顾") + "\n").getBytes(printCodePage);
                hj_printer.WriteData(cctvalue_gbk, cctvalue_gbk.length);
                hj_printer.PRTSetLineSpace(printLineSpace_Happy);
                hj_printer.PRTFeedLines(150);
                printFeedCount++;


                // After every successful print, one entry goes to PrinterSalesTicket.txt with the
                // login ids (left blank when a key is missing), the order id, the drawer flag and
                // the connection state.
                LSLog mLSLog = LSLog.getInstance();
                mLSLog.setLogPathFileName("PrinterSalesTicket.txt");
                Bundle info = UserAuth.getLoginInfo();
                mLSLog.append("Merchantid -> " + ((info != null && info.containsKey("merchantid")) ? info.getInt("merchantid") : ""));
                mLSLog.append("Storeid -> " + ((info != null && info.containsKey("storeid")) ? info.getInt("storeid") : ""));
                mLSLog.append("User -> " + ((info != null && info.containsKey("user")) ? info.getString("user") : ""));
                mLSLog.append("Deviceid -> " + ((info != null && info.containsKey("deviceid")) ? info.getString("deviceid") : ""));
                mLSLog.append("orderid -> " + orderid);
                mLSLog.append("isOpenMoneyBox -> " + isOpenMoneyBox);
                // IsOpen() queries the handle again and also refreshes bPrinterStatus.
                mLSLog.append("isConnected -> " + IsOpen());
                mLSLog.append("printer -> PRTAndroidPrint");
                mLSLog.append("result -> finish");
                mLSLog.doWrite();

                // 按发送次数等待打印机处理完
                long millis = 1500 + (printFeedCount * 100);
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
            }

            // Also reached after an UnsupportedEncodingException, which is swallowed, so a receipt
            // cut short by an encoding error still returns true.
            isPrintFinish = true;
            return true;
        }

        // Reached when there is no hj handle.
        isPrintFinish = true;
        return false;
    }


    /**
     * 把字符居中对齐
     */
    private static String getPrintAlignCenterText(String text) {
        // Left-pads text with spaces so that it appears centered on a line assumed to be 192
        // pixels wide, with each space counted as 6 pixels. The text is measured with a default
        // Paint, not with the printer's font.
        Paint p = new Paint();
        // For example, text measuring 48 px leaves ceil((192 - 48) / 6) = 24 spaces, and half of
        // that, 12, is added on the left.
        float printWidth = 192;//打印纸一行最大的宽度
        float spaceLen = 6;//以空格长短为单位
        int alignCenterInt;
        /*******************获取一行可容纳空格的字符数量[start]**********************/
        /*求出text占的宽度(像素单位)*/
        float strtWidth = p.measureText(text);
        /*打印纸一行剩余可打印空格字符数量*/
        double alignCenterCount = Math.ceil((printWidth - strtWidth) / spaceLen);// 使用math.ceil()向上取整
		/*******************获取一行可容纳空格的字符数量[end]**********************/
		/*******************把字符居中对齐[start]*********************************/
        alignCenterInt = (int) Math.ceil(alignCenterCount / 2.0);// 左侧补一半空格，向上取整
        // When the text is wider than 192 px the count is zero or negative, so no padding is added
        // and the text is returned unchanged.
        for (int i = 0; i < alignCenterInt; i++) {
            text = " " + text;
        }

		/*******************把字符居中对齐[end]***********************************/
        return text;
    }

    /**
     * Lets the caller reset the flag to false before starting a print, then wait for sendPrint to
     * set it back to true.
     */
    public void setIsPrintFinish(Boolean isFinish) {
        isPrintFinish = isFinish;
    }

    public Boolean getIsPrintFinish() {
        return isPrintFinish;
    }


    /**
     * 释放打印机对象
     */
    public Boolean closeSmartPrinter() {
        // Only the hj handle gets a CloseProt call before it is released. The gp handle is just
        // set to null, and because hj_printer is static, this also releases the handle for other
        // instances.
        if (hj_printer != null) {
            hj_printer.CloseProt();
            hj_printer = null;
        } else if (gp_printer != null) {
            gp_printer = null;
        }
        return true;
    }

    /**
     * 注销BroadcastReceiver
     */
    public void destoryUsbDeviceBroadcastReceiver() {
        // Forwarded only while the gp port is open; in any other state nothing is unregistered.
        if (gp_printer != null && gp_printer.IsOpen()) {
            gp_printer.destoryUsbDeviceBroadcastReceiver();
        }
    }

    public List<HashMap<String, Integer>> getDeviceIds() {
        // Returns a new empty list when there is no gp handle, so callers never receive null here.
        return (gp_printer != null) ? gp_printer.getDeviceIds() : new ArrayList<>();
    }

    /**
     * 处理条码长度大于13位问题
     */
    private String codeHandle(String prodcode) {
        // Codes longer than 13 characters keep their first 9 characters plus "...". For example, a
        // 14-character code becomes 12 characters; codes of 13 characters or fewer are returned
        // unchanged.
        if (prodcode.length() > 13)
            return prodcode.substring(0, 9) + "...";
        else
            return prodcode;
    }
}

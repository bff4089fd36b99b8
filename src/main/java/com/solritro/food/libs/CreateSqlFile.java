/*
 * Exports the app's database as one text file of INSERT statements on external storage, and keeps
 * an existing export only when it passes a content check. execute drives the sequence. It checks
 * for the file and creates it if needed, or deletes and recreates it when isOk rejects the current
 * contents, and then write fills it. write gets its text from getDBData, which queries a fixed
 * list of tables in order and turns each row into an INSERT through getSqlStr, separated by a
 * marker string. An MD5 digest frames the text on both sides, and all file access goes through the
 * one path built from mSdpath, mPath and mFilename.
 */
package com.solritro.food.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Environment;

import com.solritro.food.pages.sql.AdvanceSales;
import com.solritro.food.pages.sql.AuthorizationCode;
import com.solritro.food.pages.sql.BarcodeRule;
import com.solritro.food.pages.sql.BarcodeSetting;
import com.solritro.food.pages.sql.Barcodes;
import com.solritro.food.pages.sql.CheapType;
import com.solritro.food.pages.sql.CompanyInfo;
import com.solritro.food.pages.sql.FeedBacks;
import com.solritro.food.pages.sql.IntegralWater;
import com.solritro.food.pages.sql.MemberDiscount;
import com.solritro.food.pages.sql.MerchantMember;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.MerchantUser;
import com.solritro.food.pages.sql.PictureInfo;
import com.solritro.food.pages.sql.ProductDetail;
import com.solritro.food.pages.sql.ProductInventory;
import com.solritro.food.pages.sql.ProductInventoryDetail;
import com.solritro.food.pages.sql.ProductPurchase;
import com.solritro.food.pages.sql.ProductSellOrder;
import com.solritro.food.pages.sql.ProductSellOrderDetail;
import com.solritro.food.pages.sql.ProductType;
import com.solritro.food.pages.sql.ReserveAdjust;
import com.solritro.food.pages.sql.ReserveAllocation;
import com.solritro.food.pages.sql.Shift;
import com.solritro.food.pages.sql.SupplierDetail;
import com.solritro.food.pages.sql.Warehouse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

public class CreateSqlFile {
	/**
	 * Root of external storage with a trailing slash, set once in the constructor; the full file
	 * path is always mSdpath + mPath + mFilename.
	 */
	private String mSdpath;
	private Context mContext;
	private String mFilename;
	/**
	 * Subdirectory under external storage; it carries its own trailing slash so the file name can
	 * be appended directly.
	 */
	private String mPath = "com.leshou/";
	/**
	 * Assigned only when getDBData runs; nothing reads it before that.
	 */
	private DatabaseHelper databaseHelper;

	/**
	 * The storage root is resolved once here, so every later file operation on this object uses
	 * the same directory.
	 */
	public CreateSqlFile(Context context, String fielname) {
		this.mFilename = fielname;
		this.mContext = context;
		mSdpath = Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * Returns true only when the file exists at the end. A missing file is created and written. An
	 * existing file is kept as is when isOk accepts it; otherwise it is deleted, recreated and
	 * rewritten. Because write deletes the file on an IOException, the final existence check turns
	 * a failed write into false.
	 */
	public Boolean execute() {
		if (!isFileExist()) {
			createFile();
			if (!isFileExist())
				return false;

			write();
		}else{
			if(!isOk()){
				delete();
				createFile();
				if (!isFileExist())
					return false;

				// The file was just deleted and recreated empty, so write, which opens it in
				// append mode, yields only the fresh export.
				write();
			}
		}
		if(!isFileExist()){
			return false;
		}
		return true;
	}

	/**
	 * Existence is the only test; an empty or partly written file also counts as present.
	 */
	private boolean isFileExist() {
		File file = new File(mSdpath + mPath + mFilename);
		return file.exists();
	}

	/**
	 * Failures in mkdirs or createNewFile are swallowed; callers detect them only through the
	 * isFileExist check that follows.
	 */
	private void createFile() {

		File file = new File(mSdpath + mPath);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
			}
		}

		File dataFile = new File(mSdpath + mPath + mFilename);
		if (!dataFile.exists()) {
			try {
				dataFile.createNewFile();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Writes one line of the form digest, separator, data, separator, digest, followed by a
	 * newline. The digest is the MD5 of the data with a constant suffix appended, so the same
	 * database content always yields the same digest.
	 */
	public void write() {
		// 最基本的写入
        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            // Opened in append mode, so calling write on a file that already has content adds a
            // second record after it instead of replacing it.
            fw = new FileWriter(mSdpath + mPath + mFilename, true);// 文件不存在则建立相应文件
            // 根据FileWriter对象生成缓冲区的对象
            bw = new BufferedWriter(fw);
            // The whole export is built in memory as one string before the first byte is written.
            StringBuffer tmp = getDBData();
            String str = tmp.toString();
            String md5 = MD5.md5(str + "MD5_SALT_PLACEHOLDER");
            bw.write(md5 + "#@|^*^|@#");
            bw.write(str);
            bw.write("#@|^*^|@#" +md5);
            bw.newLine();
            bw.flush();
            bw.close();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if(null != bw )
                    bw.close();
                if(null != fw )
                    fw.close();

            } catch (IOException e1) {
            }
            // On an IOException the partial file is removed, so execute sees no file and returns
            // false instead of keeping a truncated export.
            if(isFileExist()){
                delete();
            }
        }
    }

    /**
     * Builds one INSERT per ContentValues row, each followed by the {_LESHOUSQL_} marker, and
     * returns them concatenated; an empty list gives an empty buffer. Column names and values are
     * built in the same keySet loop, so they stay in matching order whatever order the set
     * iterates in.
     */
    private StringBuffer getSqlStr(List<ContentValues> list, String tablename){

        StringBuffer sqlBuf = new StringBuffer();
        for(ContentValues row : list){
            Set<String> keySet = row.keySet();
            String columnNames = "";
            String columnValues = "";

            for(String keyName : keySet){
                // A comma is added only when the list already has text, so the first column gets
                // no leading comma: keys a and b give "a,b".
                columnNames = columnNames + (columnNames.length() > 0 ? "," : "") + keyName;

                columnValues = columnValues + (columnValues.length() > 0 ? "," : "");

                // In DT_MerchantStore the payment columns listed here are exported as empty
                // strings instead of their stored values. The key is tested with a trailing comma
                // against the comma-terminated list, so ms_paykey matches "ms_paykey,".
                if(tablename.equals("DT_MerchantStore") && "ms_paymeshid,ms_paykey,ms_payuser,ms_paypass,".indexOf(keyName + ",") >=0 ){
                    columnValues = columnValues + "''";
                } else if (row.get(keyName) instanceof Integer) {
                    columnValues = columnValues + row.getAsString(keyName);
                } else if (row.get(keyName) instanceof Long) {
                    columnValues = columnValues + row.getAsLong(keyName);
                } else if (row.get(keyName) instanceof Double) {
                    columnValues = columnValues + row.getAsDouble(keyName);
                } else if (row.get(keyName) instanceof Float) {
                    columnValues = columnValues + row.getAsFloat(keyName);
                } else if (row.get(keyName) instanceof Short) {
                    columnValues = columnValues + row.getAsShort(keyName);
                } else if (row.get(keyName) == null) {
                    columnValues = columnValues + "NULL";
                } else if (row.get(keyName) instanceof byte[]) {
                    // Byte arrays become hex blob literals, for example X'1FA0'.
                    columnValues = columnValues + toBlobLiteral(row.getAsByteArray(keyName));
                } else {
                    // Every other value, strings included, is rendered as text and escaped into a
                    // quoted literal.
                    columnValues = columnValues + toSqlLiteral(String.valueOf(row.getAsString(keyName)));
                }
            }
            String sqlStr = "INSERT INTO "+ tablename +" ("+ columnNames +") VALUES ("+ columnValues +")";
            // The marker follows every statement, including the last one; getDBData strips the
            // final marker.
            sqlStr = sqlStr + "{_LESHOUSQL_}";
            sqlBuf.append(sqlStr);
        }
        return sqlBuf;
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so O'Neil
     * becomes 'O''Neil'. Any marker text inside the value is then split into two concatenated
     * literals: 'a{_LESHOUSQL_}b' becomes 'a{_LESHOU' || 'SQL_}b'. That evaluates to the same
     * string but no longer contains the marker that separates statements.
     */
    private static String toSqlLiteral(String value) {
        // 字符串常量转义单引号，并拆开语句分隔符，避免被当作语句边界
        return DatabaseUtils.sqlEscapeString(value).replace("{_LESHOUSQL_}", "{_LESHOU' || 'SQL_}");
    }

    /**
     * Emits an SQLite blob literal with two uppercase hex digits per byte; an empty array gives
     * X''.
     */
    private static String toBlobLiteral(byte[] value) {
        final char[] hex = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("X'");
        for (byte b : value) {
            // Masking with 0x0f after the shift drops the sign bits of a negative byte. (byte)0xA0
            // is -96, -96 >> 4 is -6, and -6 & 0x0f is 10, giving 'A'; the low half gives '0'.
            sb.append(hex[(b >> 4) & 0x0f]).append(hex[b & 0x0f]);
        }
        return sb.append("'").toString();
    }

    /**
     * Tables are exported in a fixed order, from company, store and user data through to the
     * barcode tables, and their statements appear in the output in exactly this order. Each table
     * passes through getSqlStr, so every statement ends with the marker until the last one is cut
     * off below.
     */
    private StringBuffer getDBData(){

        StringBuffer tmp = new StringBuffer();

        // One shared helper supplies the database handle for every query below.
        databaseHelper = DatabaseManager.getInstance(mContext);

        // 商铺信息
        List<ContentValues> company = CompanyInfo.query(databaseHelper.getDb());
        tmp.append(getSqlStr(company, CompanyInfo.getTableName()));

        List<ContentValues> store = MerchantStore.query(databaseHelper.getDb());
        tmp.append(getSqlStr(store, MerchantStore.getTableName()));

        List<ContentValues> user = MerchantUser.query(databaseHelper.getDb());
        tmp.append(getSqlStr(user, MerchantUser.getTableName()));

        List<ContentValues> cheapType = CheapType.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(cheapType, CheapType.getTableName()));

        // 供应商
        List<ContentValues> supplier = SupplierDetail.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(supplier, SupplierDetail.getTableName()));

        // 产品类型
        List<ContentValues> productType = ProductType.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(productType, ProductType.getTableName()));

        // 采购记录
        List<ContentValues> purchase = ProductPurchase.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(purchase, ProductPurchase.getTableName()));

        // 商品资料
        List<ContentValues> product = ProductDetail.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(product, ProductDetail.getTableName()));

        List<ContentValues> house = Warehouse.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(house, Warehouse.getTableName()));

        List<ContentValues> reserve = ReserveAllocation.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(reserve, ReserveAllocation.getTableName()));

        List<ContentValues> reserveAjust = ReserveAdjust.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(reserveAjust, ReserveAdjust.getTableName()));

        List< ContentValues> order = ProductSellOrder.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(order, ProductSellOrder.getTableName()));

        List< ContentValues> orderDetail = ProductSellOrderDetail.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(orderDetail, ProductSellOrderDetail.getTableName()));

        List< ContentValues> advanceSales = AdvanceSales.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(advanceSales, AdvanceSales.getTableName()));

        List< ContentValues> shift = Shift.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(shift, Shift.getTableName()));

        List< ContentValues> member = MerchantMember.query(databaseHelper.getDb());
        tmp.append(getSqlStr(member, MerchantMember.getTableName()));
        //积分
        List<ContentValues> integral = IntegralWater.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(integral, IntegralWater.getTableName()));

        List< ContentValues> discount = MemberDiscount.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(discount, MemberDiscount.getTableName()));

        List< ContentValues> productInventory = ProductInventory.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(productInventory, ProductInventory.getTableName()));

        List< ContentValues> productInventoryDetail = ProductInventoryDetail.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(productInventoryDetail, ProductInventoryDetail.getTableName()));

        List<ContentValues> authorizationCode = AuthorizationCode.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(authorizationCode, AuthorizationCode.getTableName()));

        List<ContentValues> feedback = FeedBacks.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(feedback, FeedBacks.getTableName()));

        List<ContentValues> pictureInfo = PictureInfo.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(pictureInfo, PictureInfo.getTableName()));
        // 条码规则配置
        List<ContentValues> barcodeRule = BarcodeRule.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(barcodeRule, BarcodeRule.getTableName()));

        List<ContentValues> barcodeSetting = BarcodeSetting.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(barcodeSetting, BarcodeSetting.getTableName()));

        List<ContentValues> barcodes = Barcodes.queryAll(databaseHelper.getDb());
        tmp.append(getSqlStr(barcodes, Barcodes.getTableName()));

        String tmpStr = tmp.toString();
        // Cuts the marker after the final statement, so the marker sits only between statements:
        // two statements give "INSERT ...{_LESHOUSQL_}INSERT ...".
        tmpStr = tmpStr.substring(0, tmpStr.length() - "{_LESHOUSQL_}".length());

        StringBuffer tmp1 = new StringBuffer();
        tmp1.append(tmpStr);
        return tmp1;
    }

    /**
     * Reads the file as UTF-8 and joins its lines with no separator, so line breaks, including the
     * one write adds at the end, are dropped. Returns null when the file is missing or when an
     * exception is caught while opening or reading it.
     */
    public String readFile() {
        if(isFileExist()){
            File file = new File(mSdpath + mPath + mFilename);

            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                InputStream in2 = new BufferedInputStream(in);

                BufferedReader br = null; //用于包装InputStreamReader,提高处理性能。因为BufferedReader有缓冲的，而InputStreamReader没有。
                try {
                    br = new BufferedReader(new InputStreamReader(in2,"UTF-8"));
                    StringBuffer tmp = new StringBuffer();
                    String str = "";
                    try {
                        while(str != null){
                            str = br.readLine();
                            if(str !=null){
                                tmp.append(str);
                            }
                        }
                        br.close();
                        in.close();
                        return tmp.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true only when the file text, split at ";", has at least two pieces and the first
     * two are equal; a single piece gives false.
     */
    private Boolean isOk(){
        String str = readFile();
        String strarr[]= str.split(";");
        if(strarr.length < 2){
            return false;
        }

        if(!strarr[0].equals(strarr[1])){
            return false;
        }

        return true;
    }

    /**
     * The result of File.delete is ignored; execute relies on its own later existence checks.
     */
    private void delete() {
        File file = new File(mSdpath + mPath + mFilename);
        file.delete();
    }
}

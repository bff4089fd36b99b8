/*
 * Collects the app's .log entry into a zip and uploads it, in the same way the database file is
 * uploaded. doUpload calls moveLog, then upload. When the .log folder exists under _DB_PATH2,
 * moveLog first zips the internal _DB_PATH logs into it and then zips that folder. Otherwise it
 * zips the internal entry alone. upload builds the signed request from the login session or the
 * local store tables, sends log.zip from _DB_PATH2 if present and otherwise from _DB_PATH, deletes
 * it and returns whether the reply's state is 1.
 */
package com.solritro.food.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.DatabaseHelper;
import com.solritro.food.libs.DatabaseManager;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.JsonParser;
import com.solritro.food.libs.NetworkUtils;
import com.solritro.food.libs.UploadFile;
import com.solritro.food.libs.ZipUtils;
import com.solritro.food.pages.sql.MerchantStore;
import com.solritro.food.pages.sql.VirtualDevice;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadLog {
	
	private Context mContext;
	
	public UploadLog(Context context){
		mContext = context;
	}
	
	public Boolean doUpload(){
		if(moveLog()){
			return upload();
		}
		return false;
	}
	
	/**
	 * Drops ".txt", then every dot, before adding ".zip", so ".log" becomes "log.zip".
	 */
	private String getZipFile(String FILE_NAME){
		String name = FILE_NAME.replace(".txt","").replace(".","")+".zip";
		return name;
	}
	
	public boolean isFileExist(String FILE_NAME) {
		File file = new File(getPath()+ FILE_NAME);
		return file.exists();
	}
	
	public boolean isSdFileExist(String FILE_NAME){
		File file = new File(getSdPath()+FILE_NAME);
		return file.exists();
	}
	
	private String getPath(){
		return DatabaseHelper._DB_PATH;
	}
	
	private String getSdPath(){
		return DatabaseHelper._DB_PATH2;
	}
	
	/**
	 * Writes the internal logs as a zip inside the SD-side .log folder, at _DB_PATH2 +
	 * ".log/log.zip", so the following zipSdFile takes them in.
	 */
	private void zipToSdFile(String FILE_NAME){
		try {
			ZipUtils.ZipFolder(getPath()+FILE_NAME, getSdPath()+".log/"+FILE_NAME.replace(".txt","").replace(".","")+".zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void zipFile(String FILE_NAME){
		try {
			ZipUtils.ZipFolder(getPath()+FILE_NAME, getPath()+FILE_NAME.replace(".txt","").replace(".","")+".zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void zipSdFile(String FILE_NAME){
		try {
			ZipUtils.ZipFolder(getSdPath()+FILE_NAME, getSdPath()+FILE_NAME.replace(".txt","").replace(".","")+".zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order matters: internal logs go into the SD folder before that folder is zipped, and a log
	 * found only internally is zipped where it lies.
	 */
	private Boolean moveLog(){
		Boolean isD = false;
		String FILE_NAME = ".log";
		if(isSdFileExist(FILE_NAME)){
			if(isFileExist(FILE_NAME)){//内部目录也有日志，先压缩到SD卡日志目录
				zipToSdFile(FILE_NAME);
			}
			zipSdFile(FILE_NAME);
			// Success is judged by the zip existing, since zip errors are only printed.
			if(isSdFileExist(getZipFile(FILE_NAME))){
				isD = true;
			}
		}else{
			if(isFileExist(FILE_NAME)){
				zipFile(FILE_NAME);
				if(isFileExist(getZipFile(FILE_NAME))){
					isD = true;
				}
			}
		}
		return isD;
	}
	
	private Boolean upload(){
		if(mContext == null){
			return false;
		}
		
		if(!NetworkUtils.isConnectInternet(mContext)){
			return false;
		}
		
		String act = "uploadFile";
		int merchantid = 0;
		String username = "";
		int storeid = 0;
		String deviceid = "";
		String date = "";
		// Logged in: identity comes from the session.
		if(UserAuth.validLogin()){
			Bundle login = UserAuth.getLoginInfo();
			merchantid = login.getInt("merchantid");
			username = login.getString("user");
			storeid = login.getInt("storeid");
			deviceid = login.getString("deviceid");
			date = Function.getDateTime(1);
		}else{
			// Without a session, identity comes from the first MerchantStore row and the stored
			// device id, with 0 or empty values if there are none; the database is released on
			// every path.
			try{
				DatabaseHelper dh = DatabaseManager.getInstance(mContext);
				
				List<ContentValues> msQuery = MerchantStore.query(dh.getDb());
				if(msQuery.size() > 0){
					merchantid = msQuery.get(0).getAsInteger("ms_merchantid");
					storeid = msQuery.get(0).getAsInteger("ms_id");
					username = msQuery.get(0).getAsString("ms_mobile");
				}
				deviceid = VirtualDevice.queryDeviceid(dh.getDb());
				DatabaseManager.dbDestory();
			}catch(SQLiteException e){
				DatabaseManager.dbDestory();
			}catch(SQLException e){
				DatabaseManager.dbDestory();
			}
			date = Function.getDateTime(1, null);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", merchantid);
		map.put("username", username);
		map.put("storeid", storeid);
		map.put("date", date);
		map.put("flag", 1);
		map.put("deviceid", deviceid);

		String API_SERVER_CHAIN = Ini._API_SERVER_CHAIN;
		String p = Function.getP(map);
		String sign = Function.getSign(act, map);
    	String param = "act="+act+"&p="+p+"&sign="+sign+"&r="+Math.random();
		
		String FILE_NAME = ".log";
		// isD picks the _DB_PATH2 zip over the _DB_PATH one for both the upload and the delete.
		Boolean isD = isSdFileExist(getZipFile(FILE_NAME));
		if(isD || isFileExist(getZipFile(FILE_NAME))){
			UploadFile uploadFile = new UploadFile((isD?getSdPath():getPath())+getZipFile(FILE_NAME));	
			uploadFile.setSDPATH("");
			String res = uploadFile.uploadFile2(API_SERVER_CHAIN+"?"+param);
			Log.e("UploadLog", "upload result = "+res);
			Bundle bRet = JsonParser.parseHttpRes(res);
			File fle = new File((isD?getSdPath():getPath())+getZipFile(FILE_NAME));
			// Deleted whatever the reply says, so a failed upload is retried only after moveLog
			// zips again.
			fle.delete();
			return bRet.getInt("state")==1;
		}
		return false;
	}

}

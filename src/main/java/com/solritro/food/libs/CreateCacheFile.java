/*
 * Writes and reads one text file under external storage, whose path joins the storage root, a
 * fixed base directory, an optional extra directory and a file name in that order. execute writes
 * data only when the file is missing or holds nothing but whitespace, recreating it in the latter
 * case; addData appends without that check. createFile makes the directories and file on demand
 * and swallows its failures, so callers re-check existence afterwards. readFile returns the whole
 * content with line breaks removed, and isOk treats a missing, unreadable or blank file as
 * incomplete.
 */
package com.solritro.food.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CreateCacheFile {
	private String mSdpath;
	private String mFilename;
	private String mPath = "com.leshou/";
	private String mExpandPath = "";
//------------------------------------------------------------
//保存路径为：
//        com.leshou/expandpath/filename
//            expandpath为扩展路径，会在com.leshou目录下自动创建相应的目录。
//------------------------------------------------------------	
	
	public CreateCacheFile(String filename){
		// The storage root is captured once here; the other path parts come from setExpandPath and
		// setFileName.
		mFilename = filename;
//		获取sd卡路径
		mSdpath = Environment.getExternalStorageDirectory() + "/";
	}

	public void setExpandPath(String expandPath){
		// Null or blank input puts the file straight in the base directory; otherwise the trimmed
		// value gets a slash, so " logs " becomes "logs/".
		if((expandPath == null) || expandPath.trim().equals("")){
			mExpandPath = "";
		}else {
			
			mExpandPath = expandPath.trim() +"/";
		}
	}
	
	public void setFileName(String filename){
		mFilename = filename;
	}
	
	/**
	 * Returns whether the file exists at the end. A file with non-blank content is kept and data
	 * is not written; a blank one is deleted, recreated and written. A failed write deletes the
	 * file, so the final check returns false.
	 */
	public Boolean execute(String data){

		if (!isFileExist() ){
//			文件不存在，则创建文件
			 createFile();
			 if (!isFileExist()){
				 return false;
			 }else{
					write(data);	
			 }
		}else {
//			文件存在，需要检测是否写完整了
			if(!isOk()){
//				如果不完整则删除该文件，重新创建
				delete();
				createFile();
				if (!isFileExist()){
					return false;
				}else{
					write(data);	
			 	}
			}
		}
		 if(!isFileExist()){
			 return false; 
		 }
		 return true;
	}
	/**
	 * Appends data with no trailing newline. Returns true once the file exists, even if addWrite
	 * then fails, since addWrite only logs its errors.
	 */
	public Boolean addData(String data){
		if (!isFileExist() ){
//			文件不存在，则创建文件
			 createFile();
			 if (!isFileExist()){
				 return false;
		 	}
		}
		addWrite(data);
		return true;
	}
	
	public void addWrite(String conent){
//       以追加方式写入文件
		BufferedWriter out = null;
        String strFilePath = mSdpath + mPath + mExpandPath + mFilename;
        try {
            // The true flag opens the file in append mode, so each call adds to the end.
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(strFilePath,true)));
            out.write(conent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}
	
	//判断文件是否存在
    private boolean isFileExist(){	
    	    File file=new File(mSdpath + mPath + mExpandPath + mFilename);
    	    return file.exists();   
    }
    
    //创建文件
    private void createFile(){
    //创建目录
        File path=new File(mSdpath + mPath + mExpandPath);
        // mkdirs creates every missing parent; its result and any exception are ignored.
        if(!path.exists()){
        	try{
         	   path.mkdirs();
        	}catch(Exception e){
        		
        	}
        }
        File file=new File(mSdpath + mPath + mExpandPath + mFilename);
        if(!file.exists()){
        	try{
				file.createNewFile();
			} catch (Exception e) {
			}
        }
    }
    
    //写数据
	public void write(String data){
		 FileWriter fw=null;
		 BufferedWriter bw=null;
	     try {
	         // Also opens in append mode, and unlike addWrite, this method adds a newline after
	         // data.
	         fw = new FileWriter(mSdpath + mPath + mExpandPath + mFilename,true);   
	         bw = new BufferedWriter(fw) ;   
	         bw.write(data);
	         bw.newLine();
	         bw.flush() ;   
	         bw.close() ; 
	         fw.close() ;
	     } catch (IOException e) {
	         e.printStackTrace();
	         try {
	        	 if(bw != null){
	        		 bw.close() ; 
	        	 }
	        	 if(fw != null){
	        		 fw.close() ; 
	        	 }	
	         } catch (IOException e1) {
	         }
	            //出错，删除文件
	            if(isFileExist()){
	            	delete();
	            }		
	    }      
	}
	
	/**
	 * Returns null when the file is missing or cannot be opened, decoded or read.
	 */
	public String readFile(){
        InputStreamReader inputStreamReader = null;
        if(isFileExist()){ 
        	File file = new File(mSdpath + mPath + mExpandPath + mFilename);
            InputStream ins=null;   
            try {   
                    ins = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {   
                    e.printStackTrace();  
                    return null;
            }   

            try {   
                    inputStreamReader = new InputStreamReader(ins,"UTF-8"); 
            } catch (UnsupportedEncodingException e) {   
                    e.printStackTrace();   
                    return null;
            } 
            BufferedReader br = new BufferedReader(inputStreamReader);       
            StringBuffer tmp=new StringBuffer();
            String str = null;   
            try {   
                    // readLine drops line separators, so lines are joined directly: "a\nb" reads
                    // back as "ab".
                    while ((str = br.readLine()) != null) {   
                    tmp.append(str);
                    }   
                    br.close();   
                    ins.close();   
                    return tmp.toString(); 
            } catch (IOException e) {   
                    e.printStackTrace();   
            }   
        }
		return null;		
	}

	//判断文件是否完整：读， 并判断是否为空
	private Boolean isOk(){
		String result=readFile();
		 // Whitespace-only content, such as a single newline left by write, counts as incomplete.
		 if((result == null)||(result.isEmpty())||(result.trim().length()<=0)){
			 return false;
		 }else{
			 return true;
		 }
	}
	
	//删除文件
	private void delete(){
		File file=new File(mSdpath + mPath + mExpandPath + mFilename);  
		file.delete();
	}
}

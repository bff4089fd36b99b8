/*
 * Works with files under the external storage root, which is captured when the object is built;
 * every name argument is a path relative to that root. write2SDFromInput copies a stream into a
 * new file, readFile returns a file's text, and the other methods wrap single File calls.
 */
package com.solritro.food.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FileUtils {
    private String SDPATH;
	public  String getSDPATH(){
		 return SDPATH;
	}
	
	private int bufferSize = 4 * 1024;
	public FileUtils() {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
		
	}
	
	 
	/**
	 * If the file already exists createNewFile returns false without error, and the existing file
	 * is returned.
	 */
	public File createSDFile(String fileName) throws IOException{
		
	    File file = new File(SDPATH + fileName);
	    file.createNewFile();
	    return file;
	}	
	
	/**
	 * mkdir creates only the last segment, so "a/b" is not created when "a" is missing; the result
	 * is ignored.
	 */
	public File createSDDir(String dirName){
		
	    File dir = new File(SDPATH + dirName);
	    dir.mkdir();
	    return dir;
	}
	
	public boolean isFileExist(String fileName){
		
	    File file = new File(SDPATH + fileName);
	    return file.exists();
	}
		
	/**
	 * The file is created on the first non-empty read, so an empty stream creates nothing and
	 * returns null. path is joined to fileName directly and so must end with a separator, as in
	 * "img/" plus "a.png". On any exception the partial file is deleted and null is returned.
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input)  {  
	    File file = null;  
	    OutputStream output = null;  
	    try {  
	        int count = 0;
	        byte buffer[] = new byte[bufferSize];  
	        while((count = input.read(buffer))>0){
	        	if(file==null && output==null){
	        		createSDDir(path);
	        		file = createSDFile(path + fileName);  
	        		output = new FileOutputStream(file);
	        	} 
	            output.write(buffer, 0, count);  
	        }
	        if(output!=null){
	        	output.flush();
	        }  
	    } catch (Exception e) {  
	    	e.printStackTrace();  
	    	if (file != null) {
	    		file.delete();
	    		file = null;
	    	}
	    } finally {  
	        try {  
	            if (output != null) {  
	                output.close();  
	            }  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }  
	    }  
	    return file;  
	}

	/**
	 * Lines are joined without separators, so "a\nb" reads as "ab". Returns null when the file is
	 * missing or reading fails.
	 */
	public String readFile(String fileName) {  
		String read = null;
		if(isFileExist(fileName)){
			File f = new File(SDPATH + fileName);
			
			try{  
					InputStream in = new BufferedInputStream (new FileInputStream(f));   
					try {
						BufferedReader br = new BufferedReader(new InputStreamReader(in,"utf-8")); 
				        StringBuffer tmp = new StringBuffer();
				        String line = null;
				        
		                while((line=br.readLine())!=null){  
		                    tmp.append(line);  
		                }  
		                read = tmp.toString();
		                br.close();
						in.close();
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

		    } catch (FileNotFoundException e){  
		    	e.printStackTrace();
		    }
		}
	    return read;  
	}  
	
	
	/**
	 * False when the file is missing or the delete fails.
	 */
	public Boolean delete(String fileName){
		boolean delete = false;
		if(isFileExist(fileName)){
			File file = new File(SDPATH + fileName);
			delete = file.delete();
	    }
		return delete;
	}
	
	
	
	
}

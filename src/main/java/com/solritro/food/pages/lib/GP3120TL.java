/*
 * Queues label items, then builds one byte buffer for a label printer and sends it over a USB bulk
 * transfer using the connection and endpoint inherited from UsbDeviceManager. The Add methods
 * append stPrintData items to m_PrintList, add their byte length to m_PrintLength and may move the
 * vertical cursor m_Y. DoReview writes a header of setup lines, then each item's bytes in
 * insertion order, then a PRINT line with the copy count. It then restores the cursor, size and
 * gap from the p_ defaults and empties the queue, so each job is built only once. PrintFile sends
 * a file's raw bytes, and OpenMoneyBox sends a fixed command.
 */
package com.solritro.food.pages.lib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*  标签打印机  */

public class GP3120TL extends UsbDeviceManager  
{	  
	/**
	 * m_X and m_Y are the working cursor that the Add methods read and advance; the p_ fields hold
	 * the defaults that DoReview restores after every job.
	 */
	private int m_X = 20;
	private int m_Y = 20;
	private int p_X = 20;
	private int p_Y = 20;
	
	private int m_Size_Width = 40; //mm
	private int m_Size_Height = 50;
	private int p_Size_Width = 40; //mm
	private int p_Size_Height = 50;
	
	/**
	 * DoReview writes only m_Gap_Height into the GAP line.
	 */
	private int m_Gap_Width = 40; //mm
	private int m_Gap_Height = 3;
	private int p_Gap_Width = 40; //mm
	private int p_Gap_Height = 3;
	
	private int m_Direction = 0;
	
	private String m_Font = "TSS24.BF2";
	/**
	 * Running byte total of the queued items; DoReview sizes its buffer from it, so every add must
	 * increase it by exactly the item's length().
	 */
	private int m_PrintLength = 0;	//all data length
	private int m_iFirstOne = 0;		//first one
	private int m_nCopy = 1;
	private ArrayList<stPrintData> m_PrintList = new ArrayList<stPrintData>();
	
	public GP3120TL(Context contex)
	{
		super(contex);
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////
    /// Setting
    public int SetParams(int X, int Y, String font)
    {
        // This moves only the working cursor, which DoReview resets to p_X and p_Y, so the
        // position lasts for one job.
        m_X = X;
        m_Y = Y;
        m_Font = font;
        return 0;
    }
    
    /// Setting 
    public boolean SetParams(int StartX,int StartY,int Size_Width,int Size_Height,	int Gap_Width,int Gap_Height)
    {
    	// This sets both the working values and their p_ copies, making them the defaults that
    	// DoReview restores after each print.
    	m_X = StartX;
        m_Y = StartY;
        
        m_Size_Width = Size_Width;
        m_Size_Height = Size_Height;
        
        m_Gap_Width = Gap_Width;
        m_Gap_Height = Gap_Height;
    	
    	p_X = StartX;
        p_Y = StartY;
        
        p_Size_Width = Size_Width;
        p_Size_Height = Size_Height;
        
        p_Gap_Width = Gap_Width;
        p_Gap_Height = Gap_Height;
    	
    	return true;
    }  
        
    //////////////////////////////////////////////////////////////////////////////////
    ///Add item
    public int AddText(String strData)
    {    	
    	// The first item after a reset is created with type 4 and the rest with type 0.
    	// m_iFirstOne returns to 0 in DoReview and in resetData.
    	if(0 == m_iFirstOne)
    	{
    		// With the default m_Y of 20, the first text goes at Y 20 and the cursor moves to 70;
    		// the next texts go at 70, 105, 140 and so on.
    		stPrintData m_stPrintData = new stPrintData(4,m_X,m_Y,m_PrintList.size(),strData);    	
    		m_PrintList.add(m_stPrintData);    
    		m_PrintLength += m_stPrintData.length();    	
    		m_Y += 50;
    		++m_iFirstOne;
    		return 0;
    	}
    	    	
    	stPrintData m_stPrintData = new stPrintData(0,m_X,m_Y,m_PrintList.size(),strData);    	
		m_PrintList.add(m_stPrintData);    
		m_PrintLength += m_stPrintData.length();    	
		m_Y += 35;
    	return 0;
    } 
    
	///Add item with coordinate 
    public int AddText(String strData,int Pos_X,int Pos_Y)
    { 
    	// The item uses the given position, but m_Y still advances (24 for the first item, 20
    	// after that), which shifts later items placed at the cursor.
    	if(0 == m_iFirstOne)
    	{
    		stPrintData m_stPrintData = new stPrintData(4,Pos_X,Pos_Y,m_PrintList.size(),strData);    	
    		m_PrintList.add(m_stPrintData);    
    		m_PrintLength += m_stPrintData.length();    	
    		m_Y += 24;
    		++m_iFirstOne;
    		return 0;
    	}
    	
    	stPrintData m_stPrintData = new stPrintData(0,Pos_X,Pos_Y,m_PrintList.size(),strData);
    	m_PrintList.add(m_stPrintData);   
    	m_PrintLength += m_stPrintData.length();    	
    	m_Y += 20;
        return 0;
    }  
    
    /// 增加图片	
    public int AddBitmap(String sbm)
    {
    	// Bitmaps leave m_Y and m_iFirstOne unchanged, so the first text added after them is still
    	// created with type 4.
    	stPrintData m_stPrintData = new stPrintData(1,m_X,m_Y,m_PrintList.size(),sbm);    	
		m_PrintList.add(m_stPrintData);   
		m_PrintLength += m_stPrintData.length();
    	
    	return 0;
    }
    
    public int AddBitmap(String sbm,int Pos_X)
    {
    	stPrintData m_stPrintData = new stPrintData(1,Pos_X,m_Y,m_PrintList.size(),sbm);    	
		m_PrintList.add(m_stPrintData);   
		m_PrintLength += m_stPrintData.length();
    	return 0;
    }
    
    public int AddBitmap(String sbm,int Pos_X,int Pos_Y)
    {
    	stPrintData m_stPrintData = new stPrintData(1,Pos_X,Pos_Y,m_PrintList.size(),sbm);    	
		m_PrintList.add(m_stPrintData);   
		m_PrintLength += m_stPrintData.length();
    	return 0;
    }
    
    ////设置标签尺寸
    public int SetSize(int iWidth,int iHeight)
    {
    	// DoReview restores p_Size_Width and p_Size_Height afterwards, so this size applies to the
    	// next job only.
    	m_Size_Width = iWidth;
    	m_Size_Height = iHeight;
    	return 0;
    }
    
    public int SetGap(int iWidth,int iHeight)
    {
    	// Like SetSize, this lasts until the next DoReview restores the p_Gap values.
    	m_Gap_Width = iWidth;
    	m_Gap_Height = iHeight;
    	return 0;
    }
    
    public int SetDirection(int iDirect)
    {
    	// DoReview does not restore m_Direction, so it stays in effect for later jobs.
    	m_Direction = iDirect;
    	return 0;
    }
        
    /// 打开钱箱
    public int OpenMoneyBox()
    {
    	byte cmdMoneyBox[]={0x1B, 0x70, 0x01, 0x10, 0x0D, 0x0A};
		// The call uses a 1000 ms timeout; -1 means not every byte was accepted.
		int sent = m_UsbDeviceConnection.bulkTransfer(m_sendEndpoint, cmdMoneyBox, cmdMoneyBox.length, 1000); 

		 if (sent!=cmdMoneyBox.length) 
			 return -1;
		 return 0;
    }  
    

    public byte[] DoReview()
    {
    	/////////////////////////////////////////////////
        ///一些初始化设置
    	String m_strCls = "";
    	
    	// Each header line ends in CRLF. With the defaults the lines read "SIZE 40 mm, 50 mm" and
    	// "GAP 3 mm,0 mm".
    	m_strCls += "DENSITY 6\r\n";
    	m_strCls += "DIRECTION "+ Integer.toString(m_Direction) +",0\r\n";    	
    	m_strCls += "SIZE " + Integer.toString(m_Size_Width) +" mm"+", "+Integer.toString(m_Size_Height)+" mm\r\n";
    	m_strCls += "GAP " + Integer.toString(m_Gap_Height) + " mm,0 mm\r\n";
    	m_strCls += "CLS\r\n";
    	byte[] m_bCls =  m_strCls.getBytes();
    	
    	/////////////////////////////////////////////////
    	///打印
    	String m_strPrint = "PRINT 1,"+Integer.toString(m_nCopy)+"\r\n";
    	byte[] m_bPrint =  m_strPrint.getBytes();
    	
    	// The buffer is sized exactly: header bytes, the item total and the PRINT line, with no
    	// slack for items whose getBytes() differs from length().
    	int m_iPrintLen = m_bCls.length + m_bPrint.length + m_PrintLength;
    	byte[] m_bPrintBuff = new byte[m_iPrintLen];
    	
    	int CountPos = 0;
    	System.arraycopy(m_bCls,0,m_bPrintBuff,CountPos,m_bCls.length); 
    	CountPos += m_bCls.length;
    	
    	for(int iIndex = 0,size = m_PrintList.size(); iIndex < size; ++iIndex)
    	{
    		stPrintData m_stPrintData = m_PrintList.get(iIndex);
    		// Items are copied in list order right after the header, at the running offset
    		// CountPos.
    		System.arraycopy(m_stPrintData.getBytes(),0,m_bPrintBuff,CountPos,m_stPrintData.length()); 
        	CountPos += m_stPrintData.length();
    	}
    	
    	////最后打印命令
    	System.arraycopy(m_bPrint,0,m_bPrintBuff,CountPos,m_bPrint.length); 
    	
    	//////////////////////////////////////////////////////////
    	///打印完成
    	m_X = p_X;
        m_Y = p_Y;
        
        m_Size_Width = p_Size_Width;
        m_Size_Height = p_Size_Height;
        
        m_Gap_Width = p_Gap_Width;
        m_Gap_Height = p_Gap_Height;
        
        m_iFirstOne = 0;
        
        m_PrintLength = 0;
        m_PrintList.clear();
               
    	return m_bPrintBuff;
    	
    }
      
    ////打印
    public int DoPrint()
    {
    	// The job is built and cleared before the connection check, so with no connection the
    	// queued items are discarded and -1 is returned.
    	byte[] m_bPrintBuff = DoReview();
    	
		if((m_UsbDeviceConnection == null)||(m_sendEndpoint == null))
			return -1;
		
		// Success needs the whole buffer accepted within 5000 ms; a short transfer returns -1.
		int sent = m_UsbDeviceConnection.bulkTransfer(m_sendEndpoint, m_bPrintBuff, m_bPrintBuff.length, 5000);
		if (sent!=m_bPrintBuff.length) 			
			return -1;
		return 0;   	
    }
    
    public int DoPrint(int nCopy)
    {
    	// The copy count persists for later DoPrint() calls until resetData sets it back to 1.
    	m_nCopy = nCopy;
    	return DoPrint();
    }
    
    
    ///打印文件
    public int PrintFile(String FilePath)
    {
        int byteread=0;
        // The whole file is read into memory and sent unchanged. It is not wrapped in a header or
        // PRINT line.
        File bmpFile = new File(FilePath);
        InputStream is;
        try 
        {
			is = new FileInputStream(bmpFile);
        } 
        catch (FileNotFoundException e1) 
        {
			e1.printStackTrace();
			return -1;
		}
        long length = bmpFile.length();
        // The file length is cast to int, so the buffer size follows the file size.
        byte fileData[] = new byte[(int) length];
        try 
        {
			// read may return fewer bytes than asked, so the loop continues until the buffer is
			// full or the stream ends. If it ends early, the remaining bytes stay zero.
			while (byteread < fileData.length) 
			{   
				int numRead = is.read(fileData, byteread, fileData.length - byteread);
				if (numRead < 0) 
				{    
					break;   
			    }
				byteread += numRead;
			}
		}
        catch (IOException e) 
        {				
			e.printStackTrace();
			return -1;
		}

        // The connection is checked only after the file has been read, so a missing file returns
        // -1 before any USB check.
        if((m_UsbDeviceConnection == null)||(m_sendEndpoint == null))
			return -1;
        int sent = m_UsbDeviceConnection.bulkTransfer(m_sendEndpoint, fileData, fileData.length, 5000);				            
		if (sent!=fileData.length) 
			return -1;
    	return 0;
    }
    
    
    /////保存文件
    private int SaveFile(byte[] m_bPrintBuff)
    {
		// The pattern uses hh (12-hour) with no AM/PM field, so a morning and an evening save at
		// the same clock time get the same name.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");
		String filename = simpleDateFormat.format(new Date()) + ".txt";
		
		// Returns -1 without writing when external storage is not mounted.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return -1;
		
		File file = new File(Environment.getExternalStorageDirectory() + File.separator
				+ filename);
		
		System.out.println(file.getPath());
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
			
		FileOutputStream out;
		try {
			// Opening the stream creates the file or truncates an existing one.
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}

		try {
			out.write(m_bPrintBuff);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;    	
    }
    
    
    ////清空打印数据，份数恢复为1
    public int resetData()
    {
    	// Clears the queued items, the copy count, m_PrintLength and the first-item flag. The
    	// cursor stays as it is.
    	if(this.m_PrintList!=null)
    	{
    		this.m_PrintList.clear();
    	}else{
    		this.m_PrintList = new ArrayList<stPrintData>();
    	}
    	
		this.m_nCopy = 1;
		this.m_PrintLength = 0;
		this.m_iFirstOne = 0;
		
    	return 0;
    }
    
}

/*
 * Builds the byte command for one print item from a type code, coordinates and a string, and
 * stores it in m_buffer for length and getBytes. Types 0 and 4 make TEXT lines, 1 turns a Base64
 * BMP into a BITMAP line, 2 is raw Base64-decoded bytes, and 3 is raw text. Any other type, or a
 * GBK encoding failure, leaves m_buffer null.
 */
package com.solritro.food.pages.lib;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class stPrintData {
	private int m_iType;
	private byte[] m_buffer;

	/**
	 * 
	 * @param type
	 *            0:text 1:bmp(Base64加密)
	 * @param X
	 *            X坐标
	 * @param Y
	 *            Y坐标
	 * @param size
	 *            未使用
	 * @param buff
	 */
	public stPrintData(int type, int X, int Y, int size, String buff) {
		String m_strTemp;
		m_iType = type;
		if (m_iType == 0) {
			// A default-charset byte count that differs from the character count means multibyte
			// characters are present. Those get the "TSS24.BF2" font and GBK bytes; plain text
			// gets font "2" and default bytes.
			if (buff.getBytes().length != buff.length()) {
				try {
					m_strTemp = "TEXT " + Integer.toString(X) + "," + Integer.toString(Y) +
							"," + "\"TSS24.BF2\"" + ",0,1,1," + "\"" + buff + "\"" + "\r\n";
					m_buffer = m_strTemp.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				m_strTemp = "TEXT " + Integer.toString(X) + "," + Integer.toString(Y) +
						"," + "\"2\"" + ",0,1,1," + "\"" + buff + "\"" + "\r\n";
						m_buffer = m_strTemp.getBytes();
			}
		}
		else if(m_iType == 1){
			byte[] BmpData = Base64.decode(buff, Base64.DEFAULT);
			byte[] bitmapSize= new byte[4];
			byte[] bmpFileSize= new byte[4];
			// The width, height and image-data size are read as little-endian ints at BMP header
			// offsets 18, 22 and 34.
			System.arraycopy(BmpData, 18, bitmapSize, 0, 4);
			int iWidth = ((bitmapSize[3]&0xff)<<24) + ((bitmapSize[2]&0xff)<<16) + ((bitmapSize[1]&0xff)<<8) + (bitmapSize[0]&0xff);
			System.arraycopy(BmpData, 34, bmpFileSize, 0, 4);
			int FileSize = (bmpFileSize[3]&0xff)*256*256*256 + (bmpFileSize[2]&0xff)*256*256 + (bmpFileSize[1]&0xff)*256 + (bmpFileSize[0]&0xff);//bmp图形数据的大小
			System.arraycopy(BmpData, 22, bitmapSize, 0, 4);
			int iHight = ((bitmapSize[3]&0xff)<<24) + ((bitmapSize[2]&0xff)<<16) + ((bitmapSize[1]&0xff)<<8) + (bitmapSize[0]&0xff);
			
			// Bytes per row, rounded up to a multiple of 4, e.g. 1500/100 = 15 becomes 16, while
			// 1600/100 = 16 stays.
			int iLineNum = FileSize / iHight;
			if(iLineNum % 4 != 0){
				iLineNum = (iLineNum / 4 + 1) * 4;
			}
			
			String m_strTemp1 = "BITMAP " + Integer.toString(X) + "," + Integer.toString(Y) +
					"," + String.valueOf(iLineNum) + "," + String.valueOf(iHight) + ",0,";
			String m_strTemp2 = "\r\n";
			byte[] sendData1 = m_strTemp1.getBytes();
			byte[] sendData2 = m_strTemp2.getBytes();
			
			// The buffer holds the command prefix, then the pixel data without its first 62 bytes,
			// then CRLF, which is placed at the end.
			m_buffer = new byte[sendData1.length+BmpData.length+sendData2.length-62];
			System.arraycopy(sendData1, 0, m_buffer, 0, sendData1.length);
			int iBuffIndex = sendData1.length;
			
			//右移值
			byte[] ShiftArray = new byte[4];
			System.arraycopy(BmpData, 10, ShiftArray, 0, 4);
			int shiftValue = (ShiftArray[3]*256*256*256 + ShiftArray[2]*256*256 +
								(ShiftArray[1]&0xff)*256 + ShiftArray[0]) & 0xff;
			
			int Length = FileSize / iHight;	//每行长度
			int Dump = Length * 8 - iWidth;	//需要补位的点数
			int Num = Dump / 8;				//单字节全补数
			int Mask = Dump % 8;			//最后补位的位数
			// Rows are copied from the last stored row to the first, so the output starts with the
			// image's top row.
			for(int i = iHight - 1; i >= 0; i--){
				for(int j = 0; j < Length; j++){	//逐行复制，BMP数据自下而上存储
					m_buffer[((iHight-i-1)*Length)+iBuffIndex+j] = BmpData[i * Length + j + 62];
				}
				int k = 1;
				// Sets whole trailing padding bytes to 0xff, then ORs the next byte with 2^Mask -
				// 1 to set its low Mask bits. For width 124 and Length 16: Dump 4, Num 0, Mask 4,
				// so the last byte gets 0x0F ORed in.
				for(k = 1; k <= Num; k++){			//高位补1
					m_buffer[((iHight-i-1) * Length) + iBuffIndex + Length - k] = (byte) (BmpData[i * Length + Length - k +62] | 0xff);
				}
				int a = (int) Math.pow(2, Mask);
				m_buffer[((iHight-i-1)*Length)+iBuffIndex+Length-k] = (byte) (BmpData[i*Length+Length-k+62] | a - 1);
			}
			System.arraycopy(sendData2, 0, m_buffer, sendData1.length+BmpData.length-62, sendData2.length);
		}
		else if (m_iType == 2){
			m_buffer = Base64.decode(buff, Base64.DEFAULT);
		}
		else if (m_iType == 3){
			if (buff.getBytes().length != buff.length()) {
				try {
					m_buffer = buff.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				m_buffer = buff.getBytes();
			}			
		}
		else if (m_iType == 4){
			// Same as type 0 except that the numeric field before the text is 2 instead of 1.
			if (buff.getBytes().length != buff.length()) {
				try {
					m_strTemp = "TEXT " + Integer.toString(X) + "," + Integer.toString(Y) +
							"," + "\"TSS24.BF2\"" + ",0,1,2," + "\"" + buff + "\"" + "\r\n";
					m_buffer = m_strTemp.getBytes("GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else {
				m_strTemp = "TEXT " + Integer.toString(X) + "," + Integer.toString(Y) +
						"," + "\"2\"" + ",0,1,2," + "\"" + buff + "\"" + "\r\n";
						m_buffer = m_strTemp.getBytes();
			}
		}
	}

	/**
	 * Combines four bytes with b[0] in the highest position.
	 */
	public int byteToInt2(byte[] b) {
		return ((((int) b[0]) << 24) + (((int) b[1]) << 16) + (((int) b[2]) << 8) + b[3]);
	}

	/**
	 * Throws if m_buffer was never set, as happens for an unknown type or an encoding failure.
	 */
	public int length() {
		return m_buffer.length;
	}

	public byte[] getBytes() {
		return m_buffer;
	}

	/**
	 * 获取数据类型
	 * 
	 * @return 0:text 1:bmp(Base64加密)
	 */
	public int getDataType() {
		return m_iType;
	}
}

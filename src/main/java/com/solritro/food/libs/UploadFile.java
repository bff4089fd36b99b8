/*
 * Builds a single-part multipart/form-data body by hand and returns the whole reply as text. The
 * body is the opening boundary line, the part headers, the raw file bytes copied in 4 KB chunks,
 * then the closing boundary. SDPATH is put before every file name, so isFileExist and uploadFile2
 * both depend on it being set before the call.
 */
package com.solritro.food.libs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to a URL as a multipart/form-data POST (form field "file") and gives back the
 * reply body. The file name is read below SDPATH, the external storage root unless setSDPATH
 * changes it (pass "" for an absolute path).
 */
public class UploadFile {
	private static final String BOUNDARY = "----LeshouUploadBoundary";
	private static final String LINE_END = "\r\n";

	private String SDPATH;
	private String fileName;
	private int bufferSize = 4 * 1024;

	public UploadFile(String fileName) {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
		this.fileName = fileName;
	}

	public void setSDPATH(String path) {
		SDPATH = path;
	}

	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * Returns the reply body, or "" when the file is missing or the request fails.
	 */
	public String uploadFile2(String actionUrl) {
		// The same SDPATH + fileName path is checked here, so a missing file returns "" without
		// opening any connection.
		File file = new File(SDPATH + fileName);
		if (!file.exists()) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		HttpURLConnection conn = null;
		InputStream fis = null;
		BufferedReader reader = null;
		try {
			conn = (HttpURLConnection) new URL(actionUrl).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.writeBytes("--" + BOUNDARY + LINE_END);
			// Written as UTF-8 bytes rather than with writeBytes, because writeBytes keeps only
			// the low byte of each char and would garble non-ASCII file names.
			ds.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END)
					.getBytes("UTF-8"));
			ds.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
			fis = new FileInputStream(file);
			byte[] buffer = new byte[bufferSize];
			int length;
			while ((length = fis.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}
			// The closing delimiter needs a line break of its own before it, and the trailing "--"
			// marks the end of the whole body.
			ds.writeBytes(LINE_END + "--" + BOUNDARY + "--" + LINE_END);
			ds.flush();
			ds.close();

			// Reading the input stream sends the request and waits for the reply. Line breaks are
			// dropped, so a multi-line reply comes back joined into one string.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return sb.toString();
	}
}

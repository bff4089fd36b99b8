package com.solritro.food.libs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a file, or a folder with everything below it, into one zip archive.
 */
public class ZipUtils {

	/**
	 * srcFileString may name a file or a folder; a folder's entries keep their paths below the
	 * folder's own name. An existing archive at zipFileString is replaced.
	 */
	public static void ZipFolder(String srcFileString, String zipFileString) throws Exception {
		File srcFile = new File(srcFileString);
		if (!srcFile.exists()) {
			throw new IOException("not found: " + srcFileString);
		}
		File zipFile = new File(zipFileString);
		// Creates any missing folders for the archive. A bare file name has no parent, so nothing
		// is created.
		if (zipFile.getParentFile() != null) {
			zipFile.getParentFile().mkdirs();
		}
		ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// Entry names start with the source's own name, e.g. packing folder logs gives
			// "logs/a.txt".
			ZipFiles(srcFile, srcFile.getName(), outZip, zipFile);
			outZip.finish();
		} finally {
			// close runs even on failure, which leaves a partly written archive at zipFileString.
			outZip.close();
		}
	}

	private static void ZipFiles(File file, String entryName, ZipOutputStream outZip, File zipFile) throws Exception {
		if (file.isFile()) {
			// The archive itself may sit inside the folder being packed; it is skipped.
			if (file.getCanonicalPath().equals(zipFile.getCanonicalPath())) {
				return;
			}
			outZip.putNextEntry(new ZipEntry(entryName));
			FileInputStream inputStream = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					outZip.write(buffer, 0, len);
				}
			} finally {
				inputStream.close();
			}
			outZip.closeEntry();
		} else {
			String[] fileList = file.list();
			// Each folder gets its own entry ending in "/", so empty folders are kept too.
			outZip.putNextEntry(new ZipEntry(entryName + "/"));
			outZip.closeEntry();
			// list() gives null when the folder cannot be read. Only its empty folder entry is
			// then written.
			if (fileList == null) {
				return;
			}
			for (int i = 0; i < fileList.length; i++) {
				// Entry names always use "/", whatever the platform's separator is.
				ZipFiles(new File(file, fileList[i]), entryName + "/" + fileList[i], outZip, zipFile);
			}
		}
	}
}
